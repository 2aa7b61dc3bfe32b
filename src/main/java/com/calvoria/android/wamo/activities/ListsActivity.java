/*
 * Shows the item lists of one owner: the signed-in user when the intent has no "user" extra,
 * otherwise that extra user, along with the owner's profile panel, following and follower counts,
 * and a follow button. onCreate wires views and click handlers. Each onResume runs
 * getUserAndInitialiseUI on a worker from the multi-thread executor. That call refreshes the owner
 * through the user service and, on its first pass only, builds the list adapter. Code on worker
 * threads changes views only by posting to the application's UI handler. The canUnfollow flag,
 * read once from the extra, joins the owner's follow state in deciding whether the follow button
 * gives way to the following/followers buttons.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.OwnListsAdapter;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.adapters.UserListsAdapter;
import com.calvoria.android.wamo.activities.base.BaseListViewActivity;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class ListsActivity extends BaseListViewActivity {
    @InjectView(R.id.pageNameText)
    private TextView pageNameText;
    @InjectView(R.id.userProfile)
    private SimpleDraweeView userProfile;
    @InjectView(R.id.userInfoPanel)
    private RelativeLayout userInfoPanel;
    @InjectView(R.id.navigationCreateList)
    private ImageButton navigationCreateList;
    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;
    @InjectView(R.id.userFullName)
    private TextView userFullName;
    @InjectView(R.id.userName)
    private TextView userName;
    @InjectView(R.id.bio)
    private TextView bio;
    @InjectView(R.id.separator)
    private TextView separator;
    @InjectView(R.id.follows)
    private TextView follows;
    @InjectView(R.id.userAction)
    private ImageButton userAction;
    @InjectView(R.id.userActionText)
    private TextView userActionText;
    @InjectView(R.id.leftButtonContainer)
    private RelativeLayout leftButtonContainer;
    @InjectView(R.id.rightButtonContainer)
    private RelativeLayout rightButtonContainer;
    @InjectView(R.id.verifiedDescription)
    private TextView verifiedDescription;
    @InjectView(R.id.verifiedUserImageOverlay)
    private ImageView verifiedUserImageOverlay;
    @InjectView(R.id.userActionButton)
    private RelativeLayout userActionButton;
    @InjectView(R.id.personFollowingFollowersButtons)
    private LinearLayout personFollowingFollowersButtons;
    /**
     * Defaults to true and is overridden only by a non-null extra user whose getCanUnfollow() is
     * non-null. When false, showHideFollowerFollowingButton hides the follow button whatever the
     * owner's state.
     */
    private boolean canUnfollow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_lists);
        // Both containers hold children with the same ids (rightButtonText, counter,
        // peopleButton), so each lookup is made inside its container rather than on the activity,
        // to reach the right copy.
        FlipperButton followingButton = (FlipperButton) leftButtonContainer.findViewById(R.id.followingButton);
        FlipperButton followersButton = (FlipperButton) rightButtonContainer.findViewById(R.id.followersButton);
        ((TextView) leftButtonContainer.findViewById(R.id.rightButtonText)).setText(R.string.following);
        ((TextView) rightButtonContainer.findViewById(R.id.rightButtonText)).setText(R.string.followed);
        // The same bold style is passed for the selected and normal states, so the count is bold
        // either way, and calling this before setSelected below changes nothing.
        changeButtonTextStyle(followingButton, R.id.leftCount, R.style.default_text_style_bold, R.style.default_text_style_bold);
        changeButtonTextStyle(followersButton, R.id.rightCount, R.style.default_text_style_bold, R.style.default_text_style_bold);
        ((TextView) rightButtonContainer.findViewById(R.id.counter)).setText(R.string.followed);
        followingButton.setSelected(true);
        followersButton.setSelected(true);
        // The "user" extra is read again in getRefreshedUser and getUserAndInitialiseUI; here it
        // only feeds canUnfollow and the page title.
        User user = (User) getIntent().getSerializableExtra("user");
        if (user != null) {
            canUnfollow = user.getCanUnfollow() == null ? true : user.getCanUnfollow();
        }
        setPageTitle(user);
        viewHelper.hookUpBackButton(navigationBack, this);
        navigationCreateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHelper.startActivity(NewListActivity.class);
            }
        });
        leftButtonContainer.findViewById(R.id.peopleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left container opens FollowingFollowersActivity with command SHOW_FOLLOWING and
                // the right one with SHOW_FOLLOWERS. The intent's "user" extra is forwarded as is,
                // even when null.
                startActivity(new Intent(ListsActivity.this, FollowingFollowersActivity.class)
                        .putExtra("user", getIntent().getSerializableExtra("user"))
                        .putExtra("command", RequestCodes.SHOW_FOLLOWING));
            }
        });
        rightButtonContainer.findViewById(R.id.peopleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ListsActivity.this, FollowingFollowersActivity.class)
                        .putExtra("user", getIntent().getSerializableExtra("user"))
                        .putExtra("command", RequestCodes.SHOW_FOLLOWERS));
            }
        });
        // The owner is read from the button's tag, which refreshUserPanel and initAnotherUserLists
        // set. The follow call runs inside a progress-bar task, off the UI thread.
        userAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                User user = (User) button.getTag();
                final Integer userId = user.getId();
                activityHelper.startTaskWithProgressBar(ListsActivity.this, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            // The task does nothing when the button is already selected, meaning
                            // the owner is already followed.
                            if (!button.isSelected()) {
                                userService.follow(getCurrentUser(), userId);
                                // setSelectedOnUIThread and then onActionButtonSelectedChanged
                                // post to the same UI handler in that order. The label therefore
                                // reads the new selected state. refreshUserInfoAndList in between
                                // re-reads the owner and posts the panel update with the server's
                                // follow state.
                                setSelectedOnUIThread(button, true);
                                refreshUserInfoAndList();
                                onActionButtonSelectedChanged();
                            }
                        } catch (final Exception e) {
                            // The exception is passed to viewHelper.handleException on another
                            // executor thread, not on this task's thread.
                            WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    viewHelper.handleException(e);
                                }
                            });
                        }
                        return null;
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The signed-in check runs before the load starts. The progress bar shown next is hidden
        // by the worker once loading ends.
        activityHelper.requireSignedInUser(this);
        activityHelper.showProgressBarOnTop(this);

        // Loading runs off the UI thread because it makes service calls. The progress bar is
        // hidden after a ServiceException as well as after success.
        WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getUserAndInitialiseUI();
                } catch (ServiceException e) {
                    e.printStackTrace();
                    viewHelper.handleException(e);
                }
                activityHelper.hideProgressBarOnTop(ListsActivity.this);
            }
        });
    }

    /**
     * The text view is searched among the children of the button's parent, and nothing happens
     * when it is absent. selectedState or normalState is applied according to the button's
     * selected state at the time of the call.
     */
    private void changeButtonTextStyle(View button, int textId, int selectedState, int normalState) {
        TextView buttonText = (TextView) ((View) button.getParent()).findViewById(textId);
        if (buttonText != null) {
            if (button.isSelected()) {
                buttonText.setTextAppearance(button.getContext(), selectedState);
            } else {
                buttonText.setTextAppearance(button.getContext(), normalState);
            }
        }
    }

    /**
     * An extra that is null or the current user is replaced by the application's current user, so
     * that instance is the one refreshed. The owner is refreshed with the current user as the
     * viewer, and the counts are then posted to the UI.
     */
    private User getRefreshedUser() throws ServiceException {
        User user = (User) getIntent().getSerializableExtra("user");
        if (user == null || user.isCurrentUser()) {
            user = getCurrentUser();
        }
        userService.refreshUser(user, getCurrentUser());
        setFollowingFollowersCount(user);
        return user;
    }

    private User getCurrentUser() {
        return WamoApplication.instance().getCurrentUser();
    }

    /**
     * Called from worker threads, so the counter views are set only inside the posted runnable.
     */
    private void setFollowingFollowersCount(final User user) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ((TextView) leftButtonContainer.findViewById(R.id.counter)).setText(String.valueOf(user.getFollowingCount()));
                ((TextView) rightButtonContainer.findViewById(R.id.counter)).setText(String.valueOf(user.getFollowerCount()));
            }
        });
    }

    /**
     * Runs on the follow task's worker thread. A ServiceException from the refresh skips both the
     * panel update and the adapter refresh.
     */
    private void refreshUserInfoAndList() {
        try {
            User user = getRefreshedUser();
            refreshUserPanel(user);
            if (listAdapter != null) {
                listAdapter.refresh();
            }
        } catch (ServiceException e) {
            viewHelper.handleException(e);
        }
    }

    /**
     * The photo is replaced only when the owner has a URL; otherwise the current image stays. The
     * selected state is reset from isCurrentUserFollowing. onActionButtonSelectedChanged posts its
     * own runnable, which runs after this one and so sees that state.
     */
    private void refreshUserPanel(final User user) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (user.getProfilePhotoUrl() != null) {
                    userProfile.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
                }
                userFullName.setText(user.getFullName());
                bio.setText(user.getBio());
                userAction.setTag(user);
                userAction.setSelected(user.isCurrentUserFollowing());
                onActionButtonSelectedChanged();
                showHideFollowerFollowingButton(user);
            }
        });
    }

    /**
     * True only when the current user doesn't already follow the owner and the owner isn't the
     * current user.
     */
    private boolean canFollow(User user) {
        return !user.isCurrentUserFollowing() && !user.isCurrentUser();
    }

    private void showHideFollowerFollowingButton(final User user) {
        // && binds tighter, so this reads !canUnfollow || (user != null && !canFollow(user)). For
        // example, with canUnfollow true and an owner already followed, canFollow is false and the
        // follow button is hidden. Nothing here shows it again.
        if (!canUnfollow || user != null && !canFollow(user)) {
            userActionButton.setVisibility(View.GONE);
            personFollowingFollowersButtons.setVisibility(View.VISIBLE);
        }
    }

    private void setSelectedOnUIThread(final ImageButton button, final boolean selected) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                button.setSelected(selected);
            }
        });
    }

    private void setPageTitle(User user) {
        // The owner is resolved before posting because the extra may be null. The title is "my
        // lists" for the current user and "people" otherwise.
        final User listOwner = user == null ? getCurrentUser() : user;
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listOwner.isCurrentUser()) {
                    viewHelper.setPageName(pageNameText, R.string.my_lists);
                } else {
                    viewHelper.setPageName(pageNameText, R.string.people);
                }
            }
        });
    }

    /**
     * When the adapter already exists, as on later resumes, only the panel is refreshed. Otherwise
     * a null extra builds OwnListsAdapter over the current user's lists. Any non-null extra, even
     * one that is the current user, takes the other-user branch with UserListsAdapter.
     */
    private void getUserAndInitialiseUI() throws ServiceException {
        if (listAdapter != null) {
            refreshUserPanel(getRefreshedUser());
        } else {
            User user = (User) getIntent().getSerializableExtra("user");
            final User listOwner;
            if (user == null) {
                user = getRefreshedUser();
                listOwner = user;
                // getPage() and total are members of PagedModelSource. Each call fetches the page
                // of lists they select.
                PagedModelSource<ItemListWithItemIds> listSource = new PagedModelSource<ItemListWithItemIds>() {
                    @Override
                    public ItemListWithItemIds[] call() throws Exception {
                        return listService.getLists(listOwner, this.getPage(), this.total);
                    }
                };
                // The callable handed to OwnListsAdapter refreshes and returns the application's
                // current user whenever the adapter invokes it.
                listAdapter = new OwnListsAdapter(listSource, userService, viewHelper,
                        new Callable<User>() {
                            @Override
                            public User call() throws Exception {
                                User currentUser = getCurrentUser();
                                userService.refreshUser(currentUser);
                                return currentUser;
                            }
                        });
            } else {
                listOwner = user;
                initAnotherUserLists(user);
                PagedModelSource<ItemListWithItemIds> listSource = new PagedModelSource<ItemListWithItemIds>() {
                    @Override
                    public ItemListWithItemIds[] call() throws Exception {
                        // For another owner, the current user is also passed as the viewer of the
                        // lists.
                        return listService.getLists(listOwner, getCurrentUser(), this.getPage(), this.total);
                    }
                };

                listAdapter = new UserListsAdapter<>(listSource, viewHelper, null);
            }
            setListAdapter(listAdapter);
        }
    }

    private User initAnotherUserLists(final User user) {
        // The profile is refreshed on the calling worker thread; all view changes below run on
        // the UI thread.
        try {
            // A ServiceException here is reported, but the panel below is still filled from
            // whatever the user object holds.
            userService.refreshUser(user, getCurrentUser());
            setFollowingFollowersCount(user);
        } catch (ServiceException e) {
            viewHelper.handleException(e);
        }
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                navigationCreateList.setVisibility(View.GONE);
                userInfoPanel.setVisibility(View.VISIBLE);
                if (user.getProfilePhotoUrl() != null) {
                    userProfile.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
                }
                // For a verified owner, the overlay is shown and tapping the photo animates the
                // verification text. It fades in over 1000 ms. The fade-out starts at a 2500 ms
                // offset and lasts 1000 ms, so the text is fully shown from 1000 to 2500 ms and
                // gone at 3500 ms.
                if (user.isVerified()) {
                    verifiedUserImageOverlay.setVisibility(View.VISIBLE);
                    userProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(1000);

                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            fadeOut.setStartOffset(2500);
                            fadeOut.setDuration(1000);

                            // false lets each child keep its own interpolator, decelerating in and
                            // accelerating out.
                            AnimationSet animation = new AnimationSet(false);
                            animation.addAnimation(fadeIn);
                            animation.addAnimation(fadeOut);
                            animation.setRepeatCount(1);
                            verifiedDescription.startAnimation(animation);
                        }
                    });
                }
                userFullName.setText(user.getFullName());
                bio.setText(user.getBio());
                userName.setText("@" + user.getUserName());
                // The "follows you" parts appear only when the viewed owner follows the current
                // user and isn't the current user.
                if (!user.isCurrentUser() && user.isFollowingCurrentUser()) {
                    separator.setVisibility(View.VISIBLE);
                    follows.setVisibility(View.VISIBLE);
                }
                userAction.setTag(user);
                userAction.setSelected(user.isCurrentUserFollowing());
                onActionButtonSelectedChanged();
                showHideFollowerFollowingButton(user);
                // refreshUserPanel posts another runnable that repeats the photo, name, bio, tag
                // and selected-state updates made above.
                refreshUserPanel(user);
            }
        });
        return user;
    }

    /**
     * The label reflects userAction's selected state when the posted runnable runs, not when this
     * is called. Callers therefore post setSelected before calling it.
     */
    private void onActionButtonSelectedChanged() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (userAction.isSelected()) {
                    userActionText.setText(R.string.unfollow);
                } else {
                    userActionText.setText(R.string.follow);
                }
            }
        });
    }
}

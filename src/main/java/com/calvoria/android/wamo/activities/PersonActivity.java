/*
 * Shows the public profile of the user passed as the "user" extra and lets the current user follow
 * them. A UserLoader started through the support LoaderManager fetches fresh data for that user's
 * id. onLoadFinished then fills in the name, bio, photo and verified badge, and decides whether to
 * show the follow button, the follower counters or the own-profile button. The follow tap calls
 * userService.follow in an AsyncTask, then forces the loader to reload and refreshes the lists
 * fragment. Without a user extra no loader or listeners are set up.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.loaders.UserLoader;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.fragments.MyListsFragment;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectView;

public class PersonActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<User> {

    @InjectView(R.id.leftButtonContainer)
    private RelativeLayout leftButtonContainer;

    @InjectView(R.id.rightButtonContainer)
    private RelativeLayout rightButtonContainer;

    @InjectView(R.id.userProfileButton)
    private RelativeLayout userProfileButton;

    @InjectView(R.id.myPublicProfile)
    private ImageButton myPublicProfile;

    @InjectView(R.id.userProfile)
    private SimpleDraweeView userProfile;

    @InjectView(R.id.userAction)
    private ImageButton userAction;

    @InjectView(R.id.userActionButton)
    private RelativeLayout userActionButton;

    @InjectView(R.id.userFullName)
    private TextView userFullName;

    @InjectView(R.id.userName)
    private TextView userName;

    @InjectView(R.id.bio)
    private TextView bio;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.userActionText)
    private TextView userActionText;

    @InjectView(R.id.verifiedDescription)
    private TextView verifiedDescription;

    @InjectView(R.id.verifiedUserImageOverlay)
    private ImageView verifiedUserImageOverlay;

    @InjectView(R.id.separator)
    private TextView separator;

    @InjectView(R.id.follows)
    private TextView follows;

    @InjectView(R.id.personFollowingFollowersButtons)
    private LinearLayout personFollowingFollowersButtons;

    @Inject
    private IUserService userService;

    /**
     * The profile from the intent; its id feeds the loader and the follow call, and the follow
     * task sets its following flag.
     */
    private User user;
    /**
     * Stays null when no user extra was given, which onResume checks.
     */
    private Loader<User> userLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_person);

        viewHelper.hookUpBackButton(navigationBack, this);
        viewHelper.setPageName(pageNameText, R.string.people);

        user = (User) getIntent().getSerializableExtra("user");

        if (user != null) {

            // Registers this activity as the callbacks, so onCreateLoader builds the UserLoader
            // and onLoadFinished receives its result; the same id appears in the onLoaderReset
            // log.
            userLoader = getSupportLoaderManager().initLoader(991560000, null, this);

            leftButtonContainer.findViewById(R.id.peopleButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes on the intent's user extra rather than the field, along with
                    // SHOW_FOLLOWING; the right-hand button below sends SHOW_FOLLOWERS.
                    startActivity(new Intent(PersonActivity.this, FollowingFollowersActivity.class).putExtra("user", getIntent().getSerializableExtra("user")).putExtra("command", RequestCodes.SHOW_FOLLOWING));
                }
            });

            ((TextView) leftButtonContainer.findViewById(R.id.rightButtonText)).setText(R.string.following);

            rightButtonContainer.findViewById(R.id.peopleButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PersonActivity.this, FollowingFollowersActivity.class).putExtra("user", getIntent().getSerializableExtra("user")).putExtra("command", RequestCodes.SHOW_FOLLOWERS));

                }
            });

            ((TextView) rightButtonContainer.findViewById(R.id.rightButtonText)).setText(R.string.followed);

            userAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ImageButton button = (ImageButton) v;
                    // Read here on the main thread and handed to doInBackground as params[0].
                    final Integer userId = user.getId();

                    AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {

                        private Exception exception;

                        @Override
                        protected Void doInBackground(final Integer... params) {
                            try {
                                userService.follow(WamoApplication.instance().getCurrentUser(), params[0]);
                                // Reached only when follow did not throw.
                                user.setCurrentUserFollowing(true);

                            } catch (ServiceException e) {
                                // Kept for onPostExecute, which runs on the main thread and
                                // reports it through viewHelper.
                                exception = e;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void result) {
                            if (exception != null) {
                                viewHelper.handleException(exception);
                            } else {
                                // A reload lets onLoadFinished redraw from fresh data; when that
                                // data reports the current user as following, the follow button
                                // gives way to the counters.
                                userLoader.forceLoad();
                                refreshList();

                            }
                            button.setEnabled(true);
                        }
                    };

                    // Selected acts as a once-only latch. The first tap marks the button selected
                    // and disabled and starts the task. onPostExecute re-enables it but leaves it
                    // selected, so later taps skip this branch whether the follow worked or not.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        v.setEnabled(false);
                        asyncTask.execute(userId);
                    }
                }
            });

            myPublicProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PersonActivity.this, MyProfileActivity.class));
                }
            });

            // All three stay hidden until onLoadFinished picks which to show; INVISIBLE keeps
            // their layout space.
            personFollowingFollowersButtons.setVisibility(View.INVISIBLE);
            userActionButton.setVisibility(View.INVISIBLE);
            userProfileButton.setVisibility(View.INVISIBLE);

            userActionText.setText(R.string.follow);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // the loader only exists when a user was passed in
        if (userLoader != null && userLoader.isStarted()) {
            // Reloads each time the screen returns to the foreground, once the loader has started.
            userLoader.forceLoad();
        }
    }

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        // Only reached through initLoader in onCreate, which runs only when user is set.
        return new UserLoader(this, userService, user.getId());
    }

    @Override
    public void onLoadFinished(Loader<User> loader, User user) {

        // The user parameter here is the freshly loaded one and shadows the field. A failed load
        // (null) leaves the screen as it is.
        if (user == null) return;
        if (user.getProfilePhotoUrl() != null) {
            userProfile.setImageURI(Uri.parse(user.getProfilePhotoUrl()));
        }

        // Only verified profiles get the badge and a photo tap that fades the description in and
        // out.
        if (user.isVerified()) {

            verifiedUserImageOverlay.setVisibility(View.VISIBLE);

            userProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);

                    alphaIn.setInterpolator(new DecelerateInterpolator());
                    alphaIn.setDuration(1000);

                    AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
                    alphaOut.setInterpolator(new AccelerateInterpolator());
                    alphaOut.setStartOffset(2500);
                    alphaOut.setDuration(1000);

                    // Passing false lets each fade keep its own interpolator. Traced through: the
                    // text fades in from 0 to 1000 ms, stays visible, then fades out from 2500 to
                    // 3500 ms.
                    AnimationSet animation = new AnimationSet(false);
                    animation.addAnimation(alphaIn);
                    animation.addAnimation(alphaOut);
                    animation.setRepeatCount(1);

                    verifiedDescription.startAnimation(animation);
                }
            });

        }

        userFullName.setText(user.getFullName());
        bio.setText(user.getBio());

        userName.setText("@" + user.getUserName());

        // The follows-you marks show only on another user's profile, and only when that user
        // follows the current one.
        if (!WamoApplication.instance().getCurrentUser().getId().equals(user.getId()) && user.isFollowingCurrentUser()) {
            separator.setVisibility(View.VISIBLE);
            follows.setVisibility(View.VISIBLE);
        }

        // There are three cases. If the current user already follows this user, the counters show
        // and the follow button hides. On the current user's own profile, the profile button shows
        // and the page is retitled. Anyone else gets the follow button.
        if (user.isCurrentUserFollowing()) {

            userActionButton.setVisibility(View.GONE);
            personFollowingFollowersButtons.setVisibility(View.VISIBLE);

            ((TextView) leftButtonContainer.findViewById(R.id.counter)).setText(String.valueOf(user.getFollowingCount()));
            ((TextView) rightButtonContainer.findViewById(R.id.counter)).setText(String.valueOf(user.getFollowerCount()));

        } else {

            if (user.getId().intValue() == WamoApplication.instance().getCurrentUser().getId().intValue()) {
                userProfileButton.setVisibility(View.VISIBLE);
                pageNameText.setText(R.string.pageTitleMyPublicProfile);
            } else {
                userActionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<User> listLoader) {
        // A reset only logs; the views keep what was last shown.
        Log.e(this.getClass().getCanonicalName(), "loader reset:" + listLoader.getId());
    }

    private void refreshList() {
        // The fragment may be absent from the layout, in which case nothing is refreshed.
        MyListsFragment listsFragment = (MyListsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMyLists);

        if (listsFragment != null) {
            listsFragment.followingListsOwner(true);
        }
    }
}

/*
 * Shows one item passed in as the serialized "item" extra and lets the viewer act on it: edit,
 * delete, copy to lists, recommend, report, mark as bought, browse its link, comment and share.
 * onCreate reads the item, builds the "more" popup menu from ownership and wires every button.
 * onResume reloads an owned item in a background task and then posts all view updates to the UI
 * handler. The item image is loaded through Fresco, and the share button appears only once that
 * image is set. The inner ShareHelper writes the fetched image bytes to a file and builds a
 * chooser around it. Comment callbacks refresh the comments fragment, which in turn calls back to
 * update the title and the report button and to scroll down.
 */
package com.calvoria.android.wamo.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.activities.helpers.FrescoHelper;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.enums.ShareRecipient;
import com.calvoria.android.wamo.fragments.CommentsFragment;
import com.calvoria.android.wamo.helpers.NewCommentHelper;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Implements both comment callbacks: NewCommentHelper calls onCommentAdded after a post, and
 * CommentsFragment calls commentsRefreshed after reloading its list.
 */
public class ViewItemActivity extends BaseActivity implements NewCommentHelper.CallbackInterface, CommentsFragment.CallbackInterface {


    @InjectView(R.id.item_scroll_view)
    ScrollView itemScrollView;

    @InjectResource(R.string.price_format)
    private String priceFormat;

    @InjectView(R.id.itemPrice)
    private TextView itemPrice;

    @InjectView(R.id.itemName)
    private TextView itemName;

    @InjectView(R.id.emotionButtons)
    private LinearLayout emotionButtons;

    @InjectView(R.id.emotionButtonContainer)
    private RelativeLayout emotionButtonContainer;

    @InjectView(R.id.itemLocation)
    private TextView itemLocation;

    @InjectView(R.id.itemDescription)
    private TextView itemDescription;

    @InjectView(R.id.itemImage)
    private SimpleDraweeView itemImage;

    @InjectView(R.id.navigationItemMore)
    private ImageButton topMoreButton;

    @InjectView(R.id.navigationItemShare)
    private ImageButton topShareButton;

    @InjectView(R.id.report_button_layout)
    private RelativeLayout reportButtonLayout;

    @InjectView(R.id.report_button_title)
    private TextView reportButtonTitle;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.alternatePageNameText)
    private TextView pageName;

    @InjectView(R.id.belongsTo)
    private RelativeLayout belongsTo;

    @InjectView(R.id.belongsToUser)
    private RelativeLayout belongsToUser;

    @InjectView(R.id.buttonBoughtIt)
    private Button boughtItButton;

    @InjectView(R.id.browseItemButton)
    private Button browseItemButton;

    @InjectView(R.id.commentsTitle)
    private TextView commentsTitle;

    /**
     * Filled by resolveMenuItems from the inflated popup. configMoreOptions dereferences all four,
     * so resolveMenuItems must run first, as buildMoreMenu does.
     */
    private MenuItem editOption;
    private MenuItem deleteOption;
    private MenuItem shareOption;
    private MenuItem addToListOption;
    private PopupMenu morePopupMenu;

    @Inject
    private IItemService itemService;

    @Inject
    private ICommentService commentService;

    @Inject
    private IUserService userService;

    @InjectView(R.id.add_comment)
    private EditText commentEntryView;
    /**
     * Set once in onCreate. onResume changes this same object in place through updateFrom, so
     * every listener and ShareHelper sees the refreshed data.
     */
    private Item item;
    /**
     * Starts from the intent extra and is set true after a successful comment. Once true it is not
     * cleared, so each later refresh also scrolls to the bottom.
     */
    private Boolean scrollToLastComment = false;
    /**
     * Returns false for any subject. It is passed as both callbacks when the owner's user view is
     * built.
     */
    private ObjectCallback<Object, Boolean> emptyCallback = new ObjectCallback<Object, Boolean>() {
        @Override
        public Boolean call(Object subject) throws Exception {
            return false;
        }
    };
    /**
     * Created near the end of onCreate, after the item check, because its field initializers read
     * the item and the current user.
     */
    ShareHelper shareHelper;

    /**
     * The share button starts hidden (see onCreate). It is revealed only here, once Fresco has set
     * the final image, so a share can only start after imageRequest has been built.
     */
    private ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
            topShareButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Built by downloadItemImage. ShareHelper.saveImage passes it to FrescoHelper to get the image
     * bytes.
     */
    private ImageRequest imageRequest;

    /**
     * Valid only after onCreate has assigned item.
     */
    public int getItemId() {
        return item.getId();
    }

    /**
     * Returns true for every click, including ids not listed, so the popup always treats the click
     * as handled.
     */
    private PopupMenu.OnMenuItemClickListener getMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_option:
                        handleEditMenuOption();
                        break;
                    case R.id.delete_option:
                        handleDeleteMenuOption();
                        break;
                    case R.id.add_to_list_option:
                        handleAddToListMenuOption();
                        break;
                    case R.id.share_option:
                        handleShareMenuOption();
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Only ever turns the title on. With zero comments it leaves the current visibility unchanged.
     */
    private void updateCommentsTitleVisibility() {
        if (item.getCommentsCount() > 0) {
            commentsTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from onResume and after each comments refresh, so both views follow the latest comment
     * count.
     */
    private void updateDisplayedDetails() {
        updateCommentsTitleVisibility();
        updateReportButtonTitleAndVisibility();
    }

    private void handleEditMenuOption() {
        Intent intent = new Intent(getApplicationContext(), EditItemActivity.class);
        intent.putExtra("activity_mode", ActivityMode.EDIT);
        intent.putExtra("item", item);
        startActivity(intent);
    }

    private void handleShareMenuOption() {
        startActivity(new Intent(this, RecommendActivity.class).putExtra("recommend", item));
    }

    /**
     * The yes handler deletes synchronously inside the click. On success it closes the dialog and
     * the activity; on ServiceException it shows the error and the activity stays open.
     */
    private void handleDeleteMenuOption() {
        DialogInterface.OnClickListener dialogYesClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    itemService.deleteItem(currentUser(), item);
                    dialog.dismiss();
                    finish();
                } catch (ServiceException e) {
                    viewHelper.handleException(e);
                }
            }
        };

        DialogInterface.OnClickListener dialogNoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.are_you_sure_delete_item))
                .setPositiveButton(getResources().getString(R.string.yes), dialogYesClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogNoClickListener).show();

    }

    /**
     * An unrated item cannot be added to lists; the viewer gets a message instead, with the true
     * flag passed to showMessage.
     */
    private void handleAddToListMenuOption() {
        if (item.hasBeenRated()) {
            Intent intent = new Intent(getApplicationContext(), AddItemToListsActivity.class);
            intent.putExtra("item", item);
            startActivity(intent);
        } else {
            viewHelper.showMessage(getResources().getString(R.string.item_must_be_rated_before_copying), true);
        }
    }

    /**
     * Matches inflated entries by id. Ids outside the four cases are ignored, and a field whose id
     * is absent from the menu keeps its previous value.
     */
    private void resolveMenuItems(PopupMenu popup) {
        Menu menu = popup.getMenu();
        for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            switch (menuItem.getItemId()) {
                case R.id.edit_option:
                    editOption = menuItem;
                    break;
                case R.id.delete_option:
                    deleteOption = menuItem;
                    break;
                case R.id.add_to_list_option:
                    addToListOption = menuItem;
                    break;
                case R.id.share_option:
                    shareOption = menuItem;
                    break;
            }
        }
    }


    /**
     * The owner sees edit and delete and no add-to-list, while anyone else sees the reverse. Share
     * is always shown, and the emotion buttons are hidden only for the owner.
     */
    private void configMoreOptions() {
        editOption.setVisible(isOwnedByMe());
        deleteOption.setVisible(isOwnedByMe());
        shareOption.setVisible(true);
        addToListOption.setVisible(!isOwnedByMe());
        if (isOwnedByMe()) {
            emotionButtons.setVisibility(View.GONE);
        } else {
            emotionButtons.setVisibility(View.VISIBLE);
        }

    }

    private boolean isOwnedByMe() {
        return item.isOwnedBy(currentUser());
    }

    /**
     * The order matters: the menu must be inflated before its items can be resolved, and resolved
     * before configMoreOptions uses the fields.
     */
    private PopupMenu buildMoreMenu() {
        PopupMenu moreMenu = new PopupMenu(this, topMoreButton);
        moreMenu.inflate(R.menu.item_more_options);
        moreMenu.setOnMenuItemClickListener(getMenuListener());
        resolveMenuItems(moreMenu);
        configMoreOptions();
        return moreMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_view_item);
        viewHelper.hookUpBackButton(navigationBack, this);

        // A missing extra finishes the activity and returns at once, so nothing below runs with a
        // null item.
        item = (Item) getIntent().getSerializableExtra("item");

        if (item == null) {
            finish();
            return;
        }

        scrollToLastComment = isScrollToLastCommentRequested();
        // Built once here. onResume only touches emotionButtons and does not rebuild the menu.
        morePopupMenu = buildMoreMenu();

        topMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopupMenu.show();
            }
        });

        topShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The IOException comes from saveImage. It is shown, and no chooser opens.
                    startActivity(shareHelper.createShareItemIntent(ViewItemActivity.this));
                } catch (IOException e) {
                    viewHelper.handleException(e);
                }
            }
        });

        // Kept hidden until controllerListener sees the final image.
        this.topShareButton.setVisibility(View.GONE);

        // The owner panel is shown only when the viewer is not the owner. It is fetched
        // synchronously here.
        if (!isOwnedByMe()) {
            showOwnerDetails(item.getUserId());
        }

        boughtItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemAsBought(v);
            }
        });

        this.browseItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = item.getUrl();
                if (!url.toLowerCase(Locale.UK).startsWith("http://") && !url.toLowerCase(Locale.UK).startsWith("https://")) {
                    url = "http://" + url;
                }
                startActivity(new Intent(ViewItemActivity.this,
                        BrowseWebActivity.class).setData(Uri.parse(url)));
            }
        });

        // Confirms before reporting. The no button has a null listener, so it only closes the
        // dialog; a report failure is shown through viewHelper.
        reportButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener dialogYesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            itemService.reportItem(currentUser(), item);
                        } catch (ServiceException e) {
                            viewHelper.handleException(e);
                        }
                    }
                };

                final Resources res = getResources();

                AlertDialog.Builder builder = new AlertDialog.Builder(ViewItemActivity.this);
                builder.setMessage(res.getString(R.string.report_this_item));
                String yes = res.getString(android.R.string.yes);
                builder.setPositiveButton(yes, dialogYesClickListener);
                String no = res.getString(android.R.string.no);
                builder.setNegativeButton(no, null);
                builder.show();
            }
        });

        // Must come after the null item check: ShareHelper's field initializers call currentUser()
        // and read item.getId().
        shareHelper = new ShareHelper();

        // The helper is given the comment service, current user, item and this activity, and
        // reports each post back through onCommentAdded.
        commentEntryView.setOnEditorActionListener(new NewCommentHelper(commentService, WamoApplication.instance().getCurrentUser(), item, this));

        ListView commentsListView = getCommentsFragment().getListView();
        // Rows that carry a User under R.id.user_tag open that person's page. Rows without the tag
        // do nothing.
        commentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object tag = view.getTag(R.id.user_tag);
                if (tag != null) {
                    Intent i = new Intent(ViewItemActivity.this, PersonActivity.class);
                    i.putExtra("user", (User) tag);
                    startActivity(i);
                }
            }
        });

    }

    /**
     * Hidden only when the viewer owns the item and there are no comments. An owner with comments
     * sees the "Report these comments" title, and any other viewer sees the layout's default
     * title.
     */
    private void updateReportButtonTitleAndVisibility() {
        if (isOwnedByMe() && item.getCommentsCount() <= 0) {
            reportButtonLayout.setVisibility(View.GONE);
        } else {
            reportButtonLayout.setVisibility(View.VISIBLE);

            if (isOwnedByMe())
                reportButtonTitle.setText("Report these comments");
        }
    }

    /**
     * A missing "scroll_to_last_comment" key gives false. A present value is cast to Boolean.
     */
    private Boolean isScrollToLastCommentRequested() {
        Object scroll = getIntent().getExtras().get("scroll_to_last_comment");
        scroll = scroll == null ? false : scroll;
        return (Boolean) scroll;
    }

    /**
     * On success the owner's view is added without its follow button and the panel is shown. On
     * ServiceException the panel keeps its current state and the error is shown.
     */
    private void showOwnerDetails(Integer ownersUserId) {
        try {
            User owner = userService.getUser(currentUser(), ownersUserId);
            View v = viewHelper.createUserView(owner, emptyCallback, emptyCallback, null);
            v.findViewById(R.id.followButton).setVisibility(View.GONE);
            belongsToUser.addView(v);
            belongsTo.setVisibility(View.VISIBLE);

        } catch (ServiceException e) {
            viewHelper.handleException(e);
        }
    }

    private User currentUser() {
        return WamoApplication.instance().getCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Price, location and description are hidden first, so nothing from the intent data shows
        // until the posted update fills them in.
        emotionButtons.setVisibility(isOwnedByMe() ? View.GONE : View.VISIBLE);
        itemPrice.setVisibility(View.GONE);
        itemLocation.setVisibility(View.GONE);
        itemDescription.setVisibility(View.GONE);
        updateDisplayedDetails();

        // The callable reloads only an item the viewer owns; any other item is shown from the
        // intent data.
        activityHelper.startTaskWithProgressBar(this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (isOwnedByMe()) {
                    try {
                        Item latestItem = itemService.getItem(currentUser(), item.getId());
                        // Copies the fresh values into the existing object rather than replacing
                        // the reference held by listeners and ShareHelper.
                        item.updateFrom(latestItem);
                    } catch (ServiceException e) {
                        viewHelper.handleException(e);
                        // A failed reload shows the error, closes the screen and returns before
                        // any view update is posted.
                        finish();
                        return null;
                    }
                }
                // All view changes are posted to the UI handler instead of being made inside
                // call().
                WamoApplication.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadItemImage();

                        itemImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ViewItemActivity.this, FullScreenActivity.class);
                                intent.putExtra("item", item);
                                startActivity(intent);
                            }
                        });

                        viewHelper.setPageName(pageName, item.getTitle());
                        viewHelper.hookUpEmotionButtons(emotionButtonContainer, item);
                        itemName.setText(item.getTitle());
                        browseItemButton.setVisibility(item.hasUrl() ? View.VISIBLE : View.GONE);


                        // A price is shown as "£" followed by the value, and location is set
                        // INVISIBLE so it keeps its space. The location checks below then make it
                        // VISIBLE when there is a location.
                        if (item.getPrice() != null) {
                            itemPrice.setVisibility(View.VISIBLE);
                            itemPrice.setText("£" + item.getPrice());
                            itemLocation.setVisibility(View.INVISIBLE);
                        }

                        if (stringHasContent(item.getLocation())) {
                            itemLocation.setVisibility(View.VISIBLE);
                            itemLocation.setText(item.getLocation().trim());
                        }

                        if (stringHasContent(item.getLocation())) {
                            itemLocation.setVisibility(View.VISIBLE);
                            itemLocation.setText(item.getLocation().trim());
                        }

                        // Description and location are shown trimmed, and only when
                        // stringHasContent accepts them.
                        if (stringHasContent(item.getDescription())) {
                            itemDescription.setVisibility(View.VISIBLE);
                            itemDescription.setText(item.getDescription().trim());
                        }
                    }
                });

                return null;
            }
        });

    }

    /**
     * Reuses the view's old controller and attaches controllerListener, so the share button
     * appears once the image is set.
     */
    private void downloadItemImage() {
        imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(item.getImageUrl()))
                .build();
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemImage.getController());

        controller.setImageRequest(imageRequest);
        controller = controller.setControllerListener(this.controllerListener);
        itemImage.setController(controller.build());
    }

    /**
     * Called only from onPostExecute after a successful buy. It updates the field button and sets
     * its fixed text.
     */
    private void setItemBought() {
        boughtItButton.setEnabled(false);
        boughtItButton.setText("This item has been bought");
    }

    /**
     * Disables the tapped button at once so it cannot be tapped again while the request runs. On
     * failure the error is only logged and the button stays disabled.
     */
    private void setItemAsBought(View view) {
        Button boughtItButton = (Button) view;
        boughtItButton.setEnabled(false);

        AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b;
                try {
                    itemService.buyItem(currentUser(), item.getId());
                    b = true;
                } catch (ServiceException e) {
                    Log.e(ViewItemActivity.this.getClass().getCanonicalName(), "Exception caught whille buying item:" + item.getId(), e);
                    b = false;
                }

                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    setItemBought();
                }
            }
        };

        aTask.execute();

    }

    /**
     * On failure nothing changes and the typed text stays. On success the flag is set before the
     * refresh, so commentsRefreshed scrolls to the new comment.
     */
    @Override
    public void onCommentAdded(Boolean success, Item item, EditText commentEntryView) {
        if (success) {
            scrollToLastComment = true;
            getCommentsFragment().refreshComments();
            if (commentEntryView.length() > 0) {
                commentEntryView.getText().clear();
            }
        }
    }

    private CommentsFragment getCommentsFragment() {
        return (CommentsFragment) getSupportFragmentManager().findFragmentById(R.id.comments_fragment);
    }

    /**
     * The scroll is posted to the scroll view so it runs after the refreshed list has been laid
     * out.
     */
    @Override
    public void commentsRefreshed() {
        updateDisplayedDetails();
        if (scrollToLastComment) {
            itemScrollView.post(new Runnable() {
                @Override
                public void run() {
                    itemScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

    }

    /**
     * Sharing runs in three steps: write the fetched image to a file, build a chooser around an
     * email intent carrying that file, then add a labeled intent for each Twitter or Facebook app
     * found.
     */
    private class ShareHelper {
        /**
         * Set by saveImage. Each intent takes its stream URI from this file, so saveImage must run
         * before any intent is built.
         */
        private File f;
        private Resources res = getResources();
        private String username = currentUser().getUserName();
        /**
         * Fields initialize in order: res and username must be set before this call, because
         * shareUrl() reads both.
         */
        private String shareUrl = shareUrl();

        @NonNull
        private String temporaryFilename() {
            // A fixed name at the root of external storage, so each share overwrites the previous
            // file.
            return Environment.getExternalStorageDirectory() + File.separator + "item image.jpg";
        }

        private void saveImage(Context context) throws IOException {
            byte[] imageByteArray = FrescoHelper.getImageAsByteArray(imageRequest, context);

            f = new File(temporaryFilename());
            // createNewFile returns false when the file already exists. The stream below then
            // truncates and rewrites it. An IOException reaches the share button, which shows it
            // and opens no chooser.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                // Null when Fresco has not finished the fetch: the file is then left empty.
                if (imageByteArray != null) fo.write(imageByteArray);
            } finally {
                fo.close();
            }
        }

        private String defaultShareMessage() {
            String message = res.getString(R.string.default_share_item_message);
            // The default message takes the URL and then the username; the Twitter one below takes
            // them in the reverse order.
            return String.format(message, shareUrl, username);
        }

        private String twitterMessage() {
            String message = res.getString(R.string.default_twitter_share_item_message);
            return String.format(message, username, shareUrl);
        }

        private String shareUrl() {
            String url = res.getString(R.string.default_share_url);

            // The format gets "r", "i=" plus the item id, and the username; an item id of 42 gives
            // "i=42".
            return String.format(url, "r", "i=" + item.getId(), username);
        }

        /**
         * The message/rfc822 type limits this intent to mail apps. createShareItemIntent adds the
         * image stream to it later.
         */
        private Intent emailIntent() {
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, defaultShareMessage());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, defaultShareItemSubject());
            emailIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            emailIntent.setType("message/rfc822");
            return emailIntent;
        }

        private String defaultShareItemSubject() {
            String subject = res.getString(R.string.default_share_item_subject);
            return String.format(subject, item.getTitle());
        }

        /**
         * Only TWITTER gets text. Any other recipient gets an empty string.
         */
        private String specificShareMessage(ShareRecipient resourceType) {
            String message = "";
            switch (resourceType) {
                case TWITTER:
                    message = twitterMessage();
                    break;

            }
            return message;
        }

        private Intent resourceSpecificIntent(ResolveInfo ri) {
            final String packageName = ri.activityInfo.packageName;
            final ComponentName component = new ComponentName(packageName, ri.activityInfo.name);
            Intent resourceSpecificIntent = new Intent();
            resourceSpecificIntent.setComponent(component);
            resourceSpecificIntent.setAction(Intent.ACTION_SEND);
            resourceSpecificIntent.setType("image/*");
            resourceSpecificIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            final String message = specificShareMessage(ShareRecipient.supportedRecipient(packageName));
            resourceSpecificIntent.putExtra(Intent.EXTRA_TEXT, message);
            resourceSpecificIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            return resourceSpecificIntent;
        }

        public Intent createShareItemIntent(Context context) throws IOException {
            // Writes the image first so f is set before either kind of intent uses it.
            saveImage(context);
            final PackageManager pm = getPackageManager();

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("*/*");

            Intent emailIntent = emailIntent();
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

            Intent openInChooser = Intent.createChooser(emailIntent, "Share this item");
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<LabeledIntent> extraIntentsList = new ArrayList<LabeledIntent>();
            for (ResolveInfo ri : resInfo) {

                String packageName = ri.activityInfo.packageName;
                // An EMAIL match pins the email intent to that package, so with several mail apps
                // the last one found wins. TWITTER and FACEBOOK apps each become a labeled extra
                // entry, and other apps are skipped.
                switch (ShareRecipient.supportedRecipient(packageName)) {
                    case EMAIL:
                        emailIntent.setPackage(packageName);
                        break;
                    case TWITTER:
                    case FACEBOOK:
                        Intent resourceSpecificIntent = resourceSpecificIntent(ri);
                        extraIntentsList.add(new LabeledIntent(resourceSpecificIntent, packageName, ri.loadLabel(pm), ri.icon));
                        break;
                    default:
                        // No share option for the app
                }
            }
            LabeledIntent[] extraIntents = extraIntentsList.toArray(new LabeledIntent[extraIntentsList.size()]);
            // The labeled intents are shown in the chooser beside the email intent.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            return openInChooser;
        }
    }
}

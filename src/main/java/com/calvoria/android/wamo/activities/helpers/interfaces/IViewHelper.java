package com.calvoria.android.wamo.activities.helpers.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calvoria.android.wamo.activities.adapters.ObjectCallback;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.FacebookFriend;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.views.FlipperButton;

import java.util.List;
import java.util.concurrent.Callable;

/*
 *  Assists with configuring common view components
 */
public interface IViewHelper {
    /**
     * Displays the specified message as an error or information and
     * makes messageView visible
     *
     * @param message         The message to display
     * @param showLongMessage
     */
    void showMessage(String message, boolean showLongMessage);

    /**
     * Displays the specified message as an error or information and
     * makes messageView visible
     *
     * @param resourceId      The resource Id of the message to display
     * @param showLongMessage
     */
    void showMessage(int resourceId, boolean showLongMessage);

    /**
     * Starts a new activity of the specified type
     *
     * @param activityClass The Class of the activity to start
     */
    void startActivity(Class<? extends Activity> activityClass);

    /**
     * Starts a new activity of the specified type
     *
     * @param intent
     */
    void startActivity(Intent intent);

    /**
     * Builds a list row view from the given layout.
     */
    View generateListItem(int layoutId);

    /**
     * Hooks up listeners to the provided flipper buttons so that pressing them flips the provided ViewFlipper
     * to the page that corresponds to the index of the button in the specified collection
     *
     * @param viewFlipper The ViewFlipper to move
     * @param buttons     The buttons that flip (includes the page order)
     */
    IViewHelper hookUpFlipperButtons(ViewFlipper viewFlipper, List<FlipperButton> buttons);

    /**
     * Hooks up a back button to the activity
     *
     * @param backButtonImage Reference to the backButtonImage on the activity
     * @param activity        Reference to the current activity
     */
    IViewHelper hookUpBackButton(ImageButton backButtonImage, Activity activity);

    /**
     * Text that describes a list for the given rating.
     */
    String getListDescriptionForRating(Rating rating);

    /**
     * Formats an item count as text for display.
     */
    String numOfItemsForDisplay(int count);

    /**
     * Sets the emotion icon for rating on imageView; the icon comes from
     * getEmotionIconIdForRating.
     */
    void showEmotionIconForRating(ImageView imageView, Rating rating);

    /**
     * Drawable resource id of the emotion icon for rating.
     */
    int getEmotionIconIdForRating(Rating rating);

    /**
     * Ties field to view for form submission. It returns this helper so calls can be chained.
     */
    IViewHelper markFormFieldToSubmit(TextView field, View view);

    /**
     * Clears the text of every view given; passing no views does nothing.
     */
    void clearTextViews(TextView... textViews);

    /**
     * Each create method builds a new view. The matching populate method fills an existing view,
     * which may be recycled, and returns it.
     */
    View createAssignItemToListsView(ItemList list);

    /**
     * listIds holds the ids of the lists to show as selected, used to fill the assign view.
     */
    View populateAssignItemToListsView(ItemList list, View view, int[] listIds);

    /**
     * showOriginalWhenBlank controls whether the field gets its original text back when the user
     * leaves it blank.
     */
    IViewHelper prepareFormField(EditText field, boolean showOriginalWhenBlank);

    /**
     * numberItems is the item count shown on the row.
     */
    View createListView(int listImageResourceID, String listName, int numberItems, String ownerUsername);

    /**
     * selectingLists controls whether listView offers a select button; buttonCallback runs when it
     * is tapped.
     */
    View createListView(int listImageResourceID, String imageUrl, String listName, int numberItems, ItemListWithItemIds list, View listView, boolean selectingLists, Callable<Void> buttonCallback);

    /**
     * action runs when the user picks the list.
     */
    View createListView(ItemListWithItemIds itemList, Callable<Void> action);

    /**
     * dismissCommand runs when the user dismisses the row.
     */
    View createDismissableItemView(ItemList list, Callable<Void> dismissCommand);

    /**
     * Fills view for list and returns it; action runs when the list is chosen.
     */
    View populateListView(ItemListWithItemIds list, View view, Callable<Void> action);

    /**
     * Fills view so that list is shown as selectable.
     */
    View populateSelectListView(ItemListWithItemIds list, View view);

    /**
     * Fills view for list; dismissCommand runs when the row is dismissed.
     */
    View populateDismissableItemView(ItemList list, View view, Callable<Void> dismissCommand);

    /**
     * selectedCallback and unselectedCallback are called back with the friend when the user selects
     * or unselects them.
     */
    View createFacebookUserView(FacebookFriend friend, ObjectCallback<Object, Boolean> selectedCallback, ObjectCallback<Object, Boolean> unselectedCallback);

    /**
     * userView may be a recycled row of layout layoutId. The follow button starts selected when
     * alreadyFollowing is true.
     */
    View populateUserView(int layoutId, User user, boolean alreadyFollowing, ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback, Callable<Void> buttonCallback, View userView);

    /**
     * Same contract as populateUserView, but the row is for a Facebook friend.
     */
    View populateFacebookUserView(FacebookFriend friend, boolean alreadySelected, ObjectCallback<Object, Boolean> selectedCallback, ObjectCallback<Object, Boolean> unselectedCallback, Callable<Void> buttonCallback, View userView);

    /**
     * Determines the screen width, in pixels
     *
     * @return The screen width of the current display
     */
    int getScreenWidth();

    /**
     * Determines the screen height, in pixels
     *
     * @return The screen height of the current display
     */
    int getScreenHeight();

    /**
     * The smaller of getScreenWidth and getScreenHeight.
     */
    int getMinScreenDimension();

    /**
     * Converts density-independent pixels to pixels for the context's display density.
     */
    int pxForDp(Context context, int dp);

    /**
     * The inverse of pxForDp.
     */
    int dpForPx(Context context, int px);

    /**
     * Default quality used when compressing images.
     */
    int getDefaultImageQuality();

    /**
     * Default decode options for loading bitmaps.
     */
    BitmapFactory.Options getDefaultBitmapOptions();

    /**
     * Builds a new view for item; populateItemView fills an existing one.
     */
    View createItemView(Item item);

    /**
     * Fills view with the data of item and returns it.
     */
    View populateItemView(Item item, View view);

    /**
     * Wires the rating buttons in view to rate item through the given itemService.
     */
    IViewHelper hookUpEmotionButtons(IItemService itemService, View view, Item item);

    /**
     * Wires the rating buttons in view for item.
     */
    IViewHelper hookUpEmotionButtons(View view, Item item);

    /**
     * ratingChanged runs after the user changes the rating of item.
     */
    IViewHelper hookUpEmotionButtons(View view, Item item, Callable<Void> ratingChanged);

    /**
     * Determines whether the string has content
     */
    boolean stringHasContent(String message);

    /**
     * Prepares a text field to have a value
     *
     * @param field The field to mark as requiring a value
     */
    IViewHelper prepareFormField(EditText field);

    /**
     * Prepares a text field to be a password
     *
     * @param field The field to prepare
     */
    IViewHelper preparePasswordField(EditText field);

    /**
     * Determines which action should be taken based on the provided exception
     *
     * @param exception The exception to handle
     */
    IViewHelper handleException(Exception exception);

    /**
     * Shows the page name in title and reports it to the tracker.
     * @param title    The view that shows the page name
     * @param pageName Preferably .xml file string (resource ID)
     */
    IViewHelper setPageName(TextView title, int pageName);

    /**
     * @see IViewHelper#setPageName(TextView, int)
     */
    IViewHelper setPageName(TextView title, String pageName);

    /**
     * Populates a view for the specified object
     */
    View populateChallengeView(Challenge challenge, View view);

    /**
     * Creates a view for the specified object
     */
    View createChallengeView(Challenge challenge);

    /**
     * Populates a view for the specified object
     */
    View populateMyRewardView(MyReward reward, View view, Callable<Void> dismissCommand);

    /**
     * Creates a view for the specified object
     */
    View createMyRewardView(MyReward reward);

    /**
     * Creates a view for the specified object
     */
    View createRecommendedListView(RecommendedItemList itemList, Callable<Void> callable);

    /**
     * Populates a view for the specified object
     */
    View populateRecommendedListView(RecommendedItemList itemList, View view, Callable<Void> callable);

    /**
     * Populates a view for the specified object
     */
    View populateRecommendedItemView(RecommendedItem recommendedItem, View view, Callable<Void> callable);

    /**
     * Creates a view for the specified object
     */
    View createRecommendedItemView(RecommendedItem recommendedItem, Callable<Void> callable);

    /**
     * Shows number as the item count on view.
     */
    void changeListItemNumber(int number, View view);

    /**
     * Row shown after the last page of a stream.
     */
    View createEndOfStreamView();

    /**
     * Switches the selected state of view on or off.
     */
    void setViewSelected(View view, boolean selected);

    /**
     * Wires the follow buttons in view; returns this helper for chaining.
     */
    IViewHelper hookUpFollowButtons(View view);

    /**
     * Builds a list row without a position index.
     */
    View generateListItem();

    /**
     * Creates a view for a user object that has a checkbox to select or unselect the user
     */
    View createUserView(User user, ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback, Callable<Void> buttonCallback);
}

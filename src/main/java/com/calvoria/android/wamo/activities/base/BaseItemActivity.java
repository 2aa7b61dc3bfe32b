/*
 * Backs the shared item form screen. onCreate inflates screen_add_item, records the starting text
 * of each field as its default, and wires the list picker button. Subclasses supply item.
 * updateItemProperties copies the checked form values into item, treating a field that still
 * equals its default as not filled in. It throws ValidationException with a user-facing message on
 * the first rule that is broken. The list picker sends item's current list ids to
 * AssignItemToListActivity, and onActivityResult writes the returned ids back into item.
 */
package com.calvoria.android.wamo.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.AssignItemToListActivity;
import com.calvoria.android.wamo.activities.exceptions.ValidationException;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Base activity for the item form screen.
 */
public abstract class BaseItemActivity extends BaseActivity {

    @InjectView(R.id.navigationBack)
    protected ImageButton backButton;

    @InjectView(R.id.pageNameText)
    protected TextView pageName;

    @Inject
    protected IItemService itemService;

    @Inject
    private IListService listService;

    @Inject
    private IUserService userService;

    @InjectView(R.id.itemImage_bitmap)
    protected ImageView itemImageBitmap;

    @InjectView(R.id.itemImage)
    protected SimpleDraweeView itemImage;

    @InjectView(R.id.itemTitle)
    protected EditText itemTitle;

    @InjectView(R.id.emotionButtonContainer)
    protected ViewGroup emotionButtonContainer;

    @InjectView(R.id.itemDescription)
    protected EditText itemDescription;

    @InjectView(R.id.itemLocation)
    protected EditText itemLocation;

    @InjectView(R.id.itemPrice)
    protected EditText itemPrice;

    @InjectView(R.id.itemWebAddress)
    protected EditText itemWebAddress;

    @Inject
    protected IConnectivityHelper connectivityHelper;

    @InjectView(R.id.addItemButton)
    protected Button saveItem;

    @InjectView(R.id.location_row)
    protected LinearLayout locationRow;

    @InjectView(R.id.price_row)
    protected LinearLayout priceRow;

    /**
     * Injected from the same addItemButton id as saveItem, so both fields refer to one view.
     */
    @InjectView(R.id.addItemButton)
    protected Button saveItemButton;

    @InjectView(R.id.listDropDown)
    protected View listDropDown;

    /**
     * Messages used in ValidationException when the title check or the rating check fails.
     */
    @InjectResource(R.string.please_enter_the_title)
    private String pleaseEnterTitle;

    @InjectResource(R.string.please_rate_the_item)
    private String pleaseRateTheItem;

    @InjectView(R.id.scrollView)
    protected ScrollView scrollView;


    @InjectView(R.id.showListsButton)
    private Button showListsButton;

    /**
     * Text each field held right after the layout was inflated. A field still equal to its default
     * counts as not filled in. Only the web address default is visible to subclasses.
     */
    protected String defaultItemWebAddress;

    private String defaultItemTitle;

    private String defaultItemDescription;

    private String defaultItemLocation;

    private String defaultItemPrice;

    /**
     * Entity the form edits. A subclass must assign it before the list button is pressed or
     * updateItemProperties runs, because both dereference it without a null check.
     */
    protected Item item;


    protected AtomicBoolean listsBeingLoaded = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_add_item);
        // These reads come after setContentView because the injected views belong to that layout.
        defaultItemTitle = itemTitle.getText().toString().trim();
        defaultItemDescription = itemDescription.getText().toString().trim();
        defaultItemLocation = itemLocation.getText().toString().trim();
        defaultItemPrice = itemPrice.getText().toString().trim();
        defaultItemWebAddress = itemWebAddress.getText().toString().trim();
        // Each prepareFormField call returns the helper, so the whole setup is one chained call
        // that ends with the page title.
        this.viewHelper
                .prepareFormField(itemTitle)
                .prepareFormField(itemDescription)
                .prepareFormField(itemPrice)
                .prepareFormField(itemLocation)
                .prepareFormField(itemWebAddress)
                .hookUpBackButton(backButton, this)
                .setPageName(pageName, R.string.add_item);
        itemImage.requestFocus();
        showListsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent extras take an int array rather than a HashSet, so the ids are copied in
                // the set's iteration order. ASSIGN_ITEM_TO_LISTS is matched in onActivityResult.
                Intent intent = new Intent(getBaseContext(), AssignItemToListActivity.class);
                // item must already be set here. An item in no lists sends an empty array.
                HashSet<Integer> listIds = item.getListIds();
                int listIdsArray[] = new int[listIds.size()];
                int i = 0;
                for (int id : listIds) {
                    listIdsArray[i++] = id;
                }
                intent.putExtra("list", listIdsArray);
                intent.putExtra("activity_mode", ActivityMode.EDIT);
                startActivityForResult(intent, RequestCodes.ASSIGN_ITEM_TO_LISTS);
            }
        });
    }

    /**
     * Writes the form into item in a fixed order: rating, title, description, price, location, web
     * address. It stops at the first broken rule by throwing ValidationException with a message
     * for the user, so fields checked earlier have already been written to item.
     */
    protected void updateItemProperties() throws ValidationException {
        if (item.getRating() == null) {
            throw new ValidationException(pleaseRateTheItem);
        }
        // Trimming happens before every "..." is removed. "Wine..." becomes "Wine" (4 characters,
        // accepted), while "Ok..." becomes "Ok" (2 characters, rejected by the 3 to 50 bound).
        String itemTitleString = itemTitle.getText().toString().trim().replaceAll("\\.\\.\\.", "");
        boolean isTitleEntered =
                (
                        !defaultItemTitle.equals(itemTitleString) &&
                                stringHasContent(itemTitleString) &&
                                itemTitleString.length() >= 3 &&
                                itemTitleString.length() <= 50
                );

        if (isTitleEntered) {
            item.setTitle(itemTitleString);
        } else {
            throw new ValidationException(pleaseEnterTitle);
        }

        // An untouched or blank description is stored as an empty string. Otherwise its length is
        // capped by the integer resource max_item_description_length.
        String itemDescriptionString = itemDescription.getText().toString().trim();
        boolean isDescriptionEntered =
                (
                        !defaultItemDescription.equals(itemDescriptionString) &&
                                stringHasContent(itemDescriptionString)
                );
        if (isDescriptionEntered) {
            isDescriptionEntered =
                    (
                            itemDescriptionString.length() >= 0 &&
                                    itemDescriptionString.length() <= getResources().getInteger(R.integer.max_item_description_length)
                    );
            if (isDescriptionEntered) {
                item.setDescription(itemDescriptionString);
            } else {
                throw new ValidationException("The Description must be less than " + String.valueOf(getResources().getInteger(R.integer.max_item_description_length)) + " characters.");
            }
        } else {
            item.setDescription("");
        }

        // The text is parsed only to check that it is a number, then stored as typed: "12.50" is
        // kept as "12.50", while "12,50" fails Float.parseFloat. Unlike the other fields, a price
        // left blank or at its default leaves item's existing price unchanged.
        String itemPriceString = itemPrice.getText().toString().trim();
        boolean isPriceEntered =
                (!defaultItemPrice.equals(itemPriceString) &&
                        stringHasContent(itemPriceString));
        if (isPriceEntered) {
            try {
                Float.parseFloat(itemPriceString);
            } catch (NumberFormatException nfe) {
                throw new ValidationException("Price should be a number.");
            }
            item.setPrice(itemPriceString);
        }

        // A location of up to 50 characters is stored. An untouched or blank one becomes an empty
        // string.
        String itemLocationString = itemLocation.getText().toString().trim();
        boolean isLocationEntered =
                (
                        !defaultItemLocation.equals(itemLocationString) &&
                                stringHasContent(itemLocationString)
                );

        if (isLocationEntered) {
            isLocationEntered = itemLocationString.length() >= 0 && itemLocationString.length() <= 50;
            if (isLocationEntered) {
                item.setLocation(itemLocationString);
            } else {
                throw new ValidationException("The Location must be less than 50 characters.");
            }
        } else {
            item.setLocation("");
        }
        // Both length bounds are inclusive: "a.io" (4 characters) is rejected and "ab.io" (5) is
        // accepted. An untouched or blank address is stored as an empty string.
        String url = itemWebAddress.getText().toString().trim();
        boolean isWebAddressEntered =
                (!defaultItemWebAddress.equals(url) &&
                        stringHasContent(url));

        if (isWebAddressEntered) {
            isWebAddressEntered = url.length() >= 5 && url.length() <= 2000;
            if (isWebAddressEntered) {
                item.setUrl(url);
            } else {
                throw new ValidationException("The URL must be between 5 and 2000 characters");
            }
        } else {
            item.setUrl("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the list-assignment result (ASSIGN_ITEM_TO_LISTS) is handled. A missing "list" array leaves
        // memberships as they were; otherwise it replaces them all.
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCodes.ASSIGN_ITEM_TO_LISTS) {
                // On RESULT_OK the returned Intent must carry extras, since getExtras() is
                // dereferenced here without a check.
                int[] listIdsInt = data.getExtras().getIntArray("list");
                if (listIdsInt != null) {
                    item.removeAllLists();
                    for (int i : listIdsInt) {
                        item.addToList(i);
                    }
                }
            }
        }
    }
}

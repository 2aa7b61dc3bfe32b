/*
 * Collects a new item from a cropped picture plus an optional web address, page title and image
 * URL taken from the launching intent, and hands it to AssignItemToListActivity in create mode.
 * The picture lives as JPEG bytes in this screen's own intent under "cropped_image".
 * onActivityResult replaces those bytes when the camera screen returns, and onResume, which
 * Android runs after onActivityResult, decodes them into the image view and into item. On save the
 * bitmap is compressed back to bytes and removed from item, so the next screen gets the item and
 * the picture as separate extras.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseItemActivity;
import com.calvoria.android.wamo.activities.exceptions.ValidationException;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.utils.StringUtil;

import java.io.ByteArrayOutputStream;

public class NewItemActivity extends BaseItemActivity {

    private Challenge challenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Created before super.onCreate so the field is already set during base setup; the emotion
        // buttons hooked up below bind to this same object.
        item = new Item();
        super.onCreate(savedInstanceState);

        viewHelper.hookUpEmotionButtons(emotionButtonContainer, item);

        challenge = (Challenge) getIntent().getSerializableExtra("challenge");

        // These three extras are optional; a null one leaves its text field or item property
        // untouched.
        String webAddress = (String) getIntent().getExtras().get("web_address");
        String imageUrl = (String) getIntent().getExtras().get("image_url");

        String titleFromPage = (String) getIntent().getExtras().get("item_title");

        locationRow.setVisibility(View.GONE);
        priceRow.setVisibility(View.GONE);

        if (titleFromPage != null) {
            itemTitle.setText(StringUtil.limit(titleFromPage, 50));
        }

        if (webAddress != null) {
            itemWebAddress.setText(webAddress);
            // This may be replaced on save by prepareItemToBeSent, which rereads the text field.
            item.setUrl(webAddress);
        }

        if (imageUrl != null) {
            item.setImageUrl(imageUrl);
        }

        item.setUserId(WamoApplication.instance().getCurrentUser().getId());

        listDropDown.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Screens started with a web address just cancel. Otherwise back reopens the
                // camera screen under PROVIDE_CROPPED_PICTURE, which onActivityResult handles.
                if (getIntent().getExtras().get("web_address") != null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    startActivityForResult(new Intent(getBaseContext(), GrabFromCameraActivity.class), RequestCodes.PROVIDE_CROPPED_PICTURE);
                }
            }
        });

        saveItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // A ValidationException here jumps to the catch below, so nothing is
                    // compressed or sent.
                    prepareItemToBeSent();

                    Intent intent = new Intent(NewItemActivity.this, AssignItemToListActivity.class);

                    Bitmap itemBitmap = item.getImage();
                    // Null once an earlier tap has sent the picture on; onResume sets it again.
                    if (itemBitmap == null) return;

                    ByteArrayOutputStream itemImageOutputStream = new ByteArrayOutputStream();
                    // The picture travels only as JPEG bytes. The bitmap is taken off the image
                    // view and recycled right after compressing, so it is never drawn again.
                    itemBitmap.compress(Bitmap.CompressFormat.JPEG, viewHelper.getDefaultImageQuality(), itemImageOutputStream);
                    itemImageBitmap.setImageBitmap(null);
                    itemBitmap.recycle();

                    intent.putExtra("cropped_image", itemImageOutputStream.toByteArray());
                    // Cleared so the item extra carries no bitmap; the picture travels only in the
                    // byte extra.
                    item.setImage(null);

                    intent.putExtra("item", item);
                    intent.putExtra("activity_mode", ActivityMode.CREATE);
                    intent.putExtra("challenge", challenge);

                    startActivity(intent);

                } catch (ValidationException e) {
                    viewHelper.handleException(e);
                }
            }
        });

        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(NewItemActivity.this, FullScreenActivity.class);

                // The full-screen view gets the item without its bitmap, plus the current bytes
                // from this screen's intent, which onActivityResult may have replaced.
                item.setImage(null);

                intent.putExtra("item", item);

                byte[] imageData = (byte[]) getIntent().getExtras().get("cropped_image");

                intent.putExtra("cropped_image", imageData);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no byte array under "cropped_image" there is nothing to show, so the screen closes.
        Object imageData = getIntent().getExtras().get("cropped_image");

        if (getIntent().getExtras() != null && imageData instanceof byte[]) {
            displayItemImage((byte[]) imageData);
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RequestCodes.PROVIDE_CROPPED_PICTURE: {
                if (resultCode == RESULT_OK) {
                    byte[] imageData = (byte[]) data.getExtras().get("cropped_image");

                    // The picture is stored here rather than shown; the onResume that follows
                    // decodes it.
                    getIntent().putExtra("cropped_image", imageData);
                    data.removeExtra("cropped_image");

                } else {
                    // Leaving the camera screen without a picture closes this screen as well.
                    finish();
                }

                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void displayItemImage(byte[] imageData) {
        // decodeByteArray returns null for bytes it cannot decode; item then holds no image, and
        // the save tap returns early.
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        itemImageBitmap.setImageBitmap(image);
        itemImageBitmap.setScaleType(ImageView.ScaleType.CENTER_CROP);

        item.setImage(image);
    }

    private void prepareItemToBeSent() throws ValidationException {

        updateItemProperties();

        if (itemWebAddress.isEnabled()) {
            String itemUrlString = itemWebAddress.getText().toString().trim();
            // Text equal to defaultItemWebAddress after trimming means no URL, so a field left at
            // the default stores null, while " abc " stores "abc". A disabled field keeps whatever
            // URL item already has.
            item.setUrl((defaultItemWebAddress.equals(itemUrlString)) ? null : itemUrlString);
        }
    }
}

/*
 * Backs the shared create and edit screen for an item list. onCreate inflates screen_new_list,
 * records the starting title and description text, and wires three pickers: picture, visibility
 * type and group members. The picture and member pickers start other activities; onActivityResult
 * stores their results in list and groupMemberIds. updateListProperties then copies the checked
 * form values into list, and cleanUpAfterSave clears the image on the UI thread after saving.
 * Subclasses supply list before calling onCreate.
 */
package com.calvoria.android.wamo.activities.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.AssignListToUserActivity;
import com.calvoria.android.wamo.activities.GrabFromCameraActivity;
import com.calvoria.android.wamo.activities.exceptions.ValidationException;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.enums.RequestCodes;
import com.calvoria.android.wamo.services.interfaces.IListService;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class BaseItemListActivity extends BaseActivity {

    @Inject
    protected IListService listService;

    @InjectView(R.id.addPhoto)
    private ImageView addPhoto;

    @InjectView(R.id.newListName)
    protected EditText listName;

    @InjectView(R.id.newListDescription)
    protected EditText listDescription;

    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;

    @InjectView(R.id.edit_list_buttons_container)
    protected LinearLayout editButtonsContainer;

    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectView(R.id.radioGroupListSelector)
    protected RadioGroup listTypeSelector;

    @InjectView(R.id.addPictureButton)
    private Button addPictureButton;

    @InjectView(R.id.buttonAssignUsersToList)
    private Button buttonAssignUsersToList;

    @InjectView(R.id.photo)
    protected SimpleDraweeView profileView;

    @InjectView(R.id.deleteListButton)
    protected Button deleteListButton;

    @InjectView(R.id.saveListButton)
    protected Button saveListButton;

    @InjectView(R.id.add_friends_button_container)
    private LinearLayout add_friends_button_container;

    @InjectResource(R.string.please_enter_the_title)
    private String pleaseEnterTitle;

    /**
     * Starting layout text of the two fields. A field still equal to it counts as empty.
     */
    private String defaultListTitle;

    private String defaultListDescription;

    /**
     * Ids returned by AssignListToUserActivity. This stays null until that screen returns and is
     * saved as the list's current recommendations.
     */
    protected int[] groupMemberIds;

    /**
     * Stays null unless a subclass assigns it. Most handlers below dereference it without a check.
     */
    protected ItemList list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_new_list);
        defaultListTitle = listName.getText().toString().trim();
        defaultListDescription = listDescription.getText().toString().trim();
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GrabFromCameraActivity.class);
                startActivityForResult(intent, RequestCodes.PROVIDE_CROPPED_PICTURE);
            }
        });

        // A subclass assigns list before calling this onCreate. Without one the screen is finishing.
        if (list == null || list.getImageUrl() == null) {
            addPhoto.setVisibility(View.VISIBLE);
        } else {
            addPhoto.setVisibility(View.GONE);
        }
        // Colours update even without a list, but the list's visibility only changes when one
        // exists. Only the group option shows the add-friends buttons.
        listTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSelectionColours(group, checkedId);
                if (list != null) {
                    handleRadioButtonAction(checkedId);
                }
            }

            private void handleRadioButtonAction(int checkedId) {
                switch (checkedId) {
                    case R.id.public_list_selector:
                        list.makePublic();
                        add_friends_button_container.setVisibility(View.GONE);
                        break;
                    case R.id.private_list_selector:
                        list.makePrivate();
                        add_friends_button_container.setVisibility(View.GONE);
                        break;
                    case R.id.group_list_selector:
                        list.makeGroup();
                        add_friends_button_container.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // Every child of the group is cast to RadioButton, so the group must hold only radio
            // buttons. The checked one gets white text and the rest get black.
            private void updateSelectionColours(RadioGroup group, int checkedId) {
                RadioButton selected = (RadioButton) group.findViewById(checkedId);
                for (int i = 0; i < group.getChildCount(); ++i) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton == selected) {
                        radioButton.setTextColor(Color.WHITE);
                    } else {
                        radioButton.setTextColor(Color.BLACK);
                    }
                }
            }
        });
        buttonAssignUsersToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), AssignListToUserActivity.class);
                // groupMemberIds may still be null here and is passed as is. The result returns
                // under ASSIGN_LIST_TO_USERS.
                intent.putExtra("list", groupMemberIds);
                startActivityForResult(intent, RequestCodes.ASSIGN_LIST_TO_USERS);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCodes.PROVIDE_CROPPED_PICTURE) {
                // The cropped picture arrives as a byte array under "cropped_image". It is removed
                // from the Intent once read, then decoded and set both on the view and on the
                // list.
                byte[] byteArray = data.getExtras().getByteArray("cropped_image");
                data.removeExtra("cropped_image");
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                profileView.setImageBitmap(bmp);
                list.setImage(bmp);
                addPhoto.setVisibility(View.GONE);
            } else if (requestCode == RequestCodes.ASSIGN_LIST_TO_USERS) {
                // Replaces the whole member set. A result without the "list" extra sets it to
                // null.
                groupMemberIds = data.getExtras().getIntArray("list");
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == RequestCodes.PROVIDE_CROPPED_PICTURE) {
            // Cancelling the picture screen clears any image previously attached to the list.
            list.setImage(null);
        }
    }

    /**
     * Posts to the UI handler, so this can be called from a background thread after saving. The
     * view and the list image are cleared later, on the UI thread.
     */
    protected void cleanUpAfterSave() {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                profileView.setImageBitmap(null);
                list.setImage(null);
            }
        });
    }

    /**
     * The title is required. When it is blank or still the default, list's title is set to null
     * before the exception is thrown. An untouched description becomes null rather than an empty
     * string, and groupMemberIds, possibly null, is copied as the recommendations.
     */
    protected void updateListProperties() throws ValidationException {
        String listTitle = listName.getText().toString().trim();
        boolean titleEntered =
                (
                        !defaultListTitle.equals(listTitle) &&
                                stringHasContent(listTitle)
                );
        list.setTitle(titleEntered ? listTitle : null);
        if (!titleEntered) {
            throw new ValidationException(pleaseEnterTitle);
        }
        String listDescriptionString = listDescription.getText().toString().trim();
        boolean isDescriptionEntered =
                (!defaultListDescription.equals(listDescriptionString) &&
                        stringHasContent(listDescriptionString));
        list.setDescription(isDescriptionEntered ? listDescriptionString : null);
        list.setCurrentListRecommendations(groupMemberIds);
    }
}

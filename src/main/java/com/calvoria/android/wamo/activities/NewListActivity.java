/*
 * Creates a new item list from a form and, when group members are set, recommends it to them. The
 * list object is made before super.onCreate, and the form fields, list type selector and
 * groupMemberIds come from the base class. Tapping add runs the whole save in a Callable through
 * startTaskWithProgressBar. The list properties are copied from the form, the list is created for
 * the current user, and the returned id is used for the recommendation; the screen then cleans up,
 * shows a notice and finishes.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseItemListActivity;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.util.concurrent.Callable;

import roboguice.inject.InjectView;

public class NewListActivity extends BaseItemListActivity {

    @InjectView(R.id.newListName)
    private EditText newListName;

    @InjectView(R.id.newListDescription)
    private EditText newListDescription;

    @InjectView(R.id.saveButtonContainer)
    private RelativeLayout addListButtonContainer;

    @Inject
    private IListService listService;

    @InjectView(R.id.photo)
    private SimpleDraweeView profileView;

    @InjectView(R.id.addListButton)
    private Button addListButton;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        list = new ItemList();

        super.onCreate(savedInstanceState);

        // The base form fields listName and listDescription are prepared here, not the newListName
        // and newListDescription fields injected in this class.
        viewHelper.setPageName(pageNameText, R.string.new_list).prepareFormField(listName).prepareFormField(listDescription).hookUpBackButton(navigationBack, this);

        // New lists start as public.
        listTypeSelector.check(R.id.public_list_selector);
        addListButtonContainer.setVisibility(View.VISIBLE);

        addListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startTaskWithProgressBar(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Any exception thrown in these steps ends the Callable early, so no
                        // recommendation, notice or finish follows.
                        updateListProperties();

                        int listId = listService.createList(WamoApplication.instance().getCurrentUser(), list);

                        if (groupMemberIds != null) {
                            // Each id becomes a User carrying only that id; ids {4, 9} give two
                            // users with ids 4 and 9. A null array skips this, while an empty one
                            // still calls recommendList with no users.
                            User[] usersInGroup = new User[groupMemberIds.length];
                            int i = 0;
                            for (int userId : groupMemberIds) {
                                User u = new User();
                                u.setId(userId);
                                usersInGroup[i++] = u;
                            }
                            listService.recommendList(WamoApplication.instance().getCurrentUser(), listId, usersInGroup);
                        }
                        cleanUpAfterSave();

                        viewHelper.showMessage(R.string.create_list_notification, false);
                        finish();
                        return null;
                    }
                });
            }
        });
    }

}

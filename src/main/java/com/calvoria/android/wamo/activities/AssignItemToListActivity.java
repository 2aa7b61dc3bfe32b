/*
 * Picks target lists for an item in one of two modes, given by the "activity_mode" intent extra.
 * In EDIT mode the OK button returns the fragment's selected list ids to the caller as an int
 * array result. In CREATE mode the item passed in gets its cropped image decoded and attached in
 * onCreate; OK then copies the selection into the item and saves it in an AsyncTask. The task
 * saves online or offline according to connectivity at that moment, and on success clears back to
 * the challenges screen when a "challenge" extra was given, otherwise to the home screen.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.fragments.ListOfListsFragment;
import com.calvoria.android.wamo.fragments.SelectableFragment;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;

import java.util.HashSet;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class AssignItemToListActivity extends BaseActivity
{
    /**
     * Set only in CREATE mode; in EDIT mode it stays null, and the EDIT branch of the OK handler
     * never reads it.
     */
    private Item item;
    /**
     * Optional; its only use is to choose the screen to return to after a successful CREATE save.
     */
    private Challenge challenge;

    @Inject
    protected IItemService itemService;

    @Inject
    protected IConnectivityHelper connectivityHelper;

    @Inject
    protected IListService listService;

    @InjectResource(R.string.item_has_been_added)
    protected String itemAddedMessage;

    @InjectResource(R.string.item_has_been_added_offline)
    protected String itemAddedOfflineMessage;

    @InjectView(R.id.navigationCreateList)
    private ImageButton buttonCreateList;

    @InjectView(R.id.buttonOk)
    protected Button buttonOk;

    @InjectView(R.id.offLineWarning)
    private TextView offLineWarning;

    @InjectView(R.id.pageNameText)
    protected TextView pageNameText;

    @InjectView(R.id.navigationBack)
    protected ImageButton navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_assign_item_to_list);
        this.viewHelper.hookUpBackButton(navigationBack, this);

        challenge = (Challenge)getIntent().getSerializableExtra("challenge");
        final ActivityMode activityMode = (ActivityMode)getIntent().getSerializableExtra("activity_mode");

        // A missing mode fails fast, since every later branch is chosen by comparing against
        // CREATE or EDIT.
        if(activityMode == null)
        {
            throw new IllegalArgumentException("activityMode cannot be null.");
        }

        // The warning reflects connectivity at creation only. The save task checks again, so the
        // warning can be out of date by the time OK is pressed.
        if(connectivityHelper.isInternetConnectionProvided())
        {
            offLineWarning.setVisibility(View.GONE);
        }
        else
        {
            offLineWarning.setVisibility(View.VISIBLE);
        }

        if(activityMode == ActivityMode.CREATE)
        {
            item = (Item)this.getIntent().getSerializableExtra("item");
            viewHelper.setPageName(pageNameText, R.string.select_list);

            if(item == null)
            {
                throw new IllegalArgumentException("item cannot be null.");
            }

            // CREATE needs a "cropped_image" byte array, and a missing one throws at
            // bitmapData.length. decodeByteArray returns null for bytes it cannot decode, and the
            // item then holds that null as its image.
            final byte[] bitmapData = getIntent().getExtras().getByteArray("cropped_image");
            Bitmap image = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            item.setImage(image);
        }

        // Both modes set the same page title; EDIT needs nothing more here because it reads no
        // item.
        if(activityMode == ActivityMode.EDIT)
        {
            viewHelper.setPageName(pageNameText, R.string.select_list);
        }

        ListOfListsFragment listFragment = (ListOfListsFragment)getSupportFragmentManager().findFragmentById(R.id.listFragment);
        listFragment.customButtonResourceId = R.drawable.selector_radio;

        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);

                // The two modes are exclusive, so at most one of the two blocks below runs per
                // click.
                if(activityMode == ActivityMode.EDIT)
                {
                    if(fragment instanceof SelectableFragment)
                    {
                        SelectableFragment selectableFragment = (SelectableFragment)fragment;
                        final HashSet<Integer> checkedIds = selectableFragment.getSelectedIds();
                        // Intent extras take a primitive int[], so the boxed set is unboxed into
                        // an array of the same size. For example, selection {4, 9} yields a
                        // two-element array in HashSet order.
                        int[] checkedIdsArray = new int[checkedIds.size()];

                        int counter = 0;
                        for (int itemListId : checkedIds)
                        {
                            checkedIdsArray[counter++] = itemListId;
                        }

                        Intent intent = new Intent().putExtra("list", checkedIdsArray);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

                if(activityMode == ActivityMode.CREATE)
                {
                    // The button is disabled so a second tap cannot start a second save while one
                    // runs. onPostExecute re-enables it whether the save worked or not.
                    buttonOk.setEnabled(false);

                    // If the fragment is not selectable, the item keeps whatever list ids it
                    // arrived with and is saved with those.
                    if(fragment instanceof SelectableFragment)
                    {
                        SelectableFragment selectableFragment = (SelectableFragment)fragment;
                        final HashSet<Integer> checkedIds = selectableFragment.getSelectedIds();

                        // A refused save leaves the picker open; a retry sends only what is ticked now.
                        item.removeAllLists();
                        for (int itemListId : checkedIds)
                        {
                            item.addToList(itemListId);
                        }
                    }

                    final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(final Void... params)
                        {
                            try
                            {
                                // Connectivity is read again here, on the background thread, so
                                // the online or offline path matches the state at save time rather
                                // than the warning shown in onCreate.
                                if(connectivityHelper.isInternetConnectionProvided())
                                {
                                    itemService.addItem(WamoApplication.instance().getCurrentUser(), item);
                                    viewHelper.showMessage(itemAddedMessage, true);
                                }
                                else
                                {
                                    itemService.addItemOffline(WamoApplication.instance().getCurrentUser(), item);
                                    viewHelper.showMessage(itemAddedOfflineMessage, true);
                                }
                            }
                            catch (ServiceException ex)
                            {
                                // The user sees the error and stays here to try again.
                                viewHelper.handleException(ex);
                                return false;
                            }

                            return true;
                        }

                        @Override
                        protected void onPostExecute(final Boolean result)
                        {
                            // Runs on the UI thread after doInBackground and undoes the addView
                            // done just before execute.
                            rootViewGroup.removeView(progressIndicator);
                            buttonOk.setEnabled(true);

                            // On false the screen stays open with the button enabled, so the user
                            // can change the selection and try again.
                            if(result)
                            {
                                if(challenge != null)
                                {
                                    Intent intent = new Intent(AssignItemToListActivity.this, ChallengesActivity.class);
                                    // CLEAR_TOP closes the activities above an existing instance
                                    // of the target in the back stack, so this screen does not
                                    // remain behind it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                                else
                                {
                                    Intent intent = new Intent(AssignItemToListActivity.this, HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    };

                    // Removing first keeps addView from failing on a view that already has a
                    // parent, in case the indicator is still attached.
                    rootViewGroup.removeView(progressIndicator);
                    rootViewGroup.addView(progressIndicator);

                    task.execute((Void)null);
                }
            }
        });

        buttonCreateList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Starts list creation as a plain activity, not for a result, so nothing in this
                // class reads what it creates.
                Intent intent = new Intent(AssignItemToListActivity.this, NewListActivity.class);
                startActivity(intent);
            }
        });
    }
}

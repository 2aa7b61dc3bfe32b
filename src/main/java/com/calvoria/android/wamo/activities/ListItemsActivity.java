/*
 * Shows the items of a list passed in the intent. A More popup offers edit, follow, unfollow or
 * report, depending on whether the list has a positive id and whether the current user owns it. A
 * list without such an id is treated as an emotion list: its title names a Rating, and its items
 * come in pages from getItemsOfEmotionList. The adapter is built once, inside a progress-bar
 * background task in onResume; for ordinary lists the copy loaded by the adapter then replaces the
 * local list, and the title is posted to the UI. Follow and unfollow also run in the background
 * and then reconfigure the menu on the UI thread.
 */
package com.calvoria.android.wamo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.adapters.EmotionItemsAdapter;
import com.calvoria.android.wamo.activities.adapters.ItemsAdapter;
import com.calvoria.android.wamo.activities.adapters.PagedModelSource;
import com.calvoria.android.wamo.activities.base.BaseListViewActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.exceptions.UnauthorizedToViewAListException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class ListItemsActivity extends BaseListViewActivity {

    /**
     * Taken from the "list" extra, and possibly replaced in onResume by the copy that the
     * ItemsAdapter loaded.
     */
    private ItemList list;

    @InjectView(R.id.pageNameText)
    private TextView pageNameText;

    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    private PopupMenu morePopupMenu;

    /**
     * These are filled by resolveMenuItems; configMoreOptions assumes that has already run.
     */
    private MenuItem editOption;
    private MenuItem followOption;
    private MenuItem unFollowOption;
    private MenuItem reportOption;

    @InjectView(R.id.navigationItemMore)
    private ImageButton topMoreButton;

    /**
     * Starts true and is set to false on the UI thread when loading the list throws
     * UnauthorizedToViewAListException.
     */
    private AtomicBoolean authorizedToViewTheList = new AtomicBoolean(true);

    /**
     * The same test in onResume separates stored lists from emotion lists, which have a null or
     * non-positive id.
     */
    private boolean isValidList() {
        return list.getId() != null && list.getId() > 0;
    }

    private boolean isMyList() {
        return list.isOwnedBy(WamoApplication.instance().getCurrentUser());
    }

    /**
     * The owner sees only edit. Anyone else sees report plus exactly one of follow or unfollow,
     * chosen by the follow flag. A list without a valid id hides the More button instead;
     * INVISIBLE keeps its space in the layout.
     */
    private void configMoreOptions() {

        if (isValidList()) {
            if (isMyList()) {
                editOption.setVisible(true);
                followOption.setVisible(false);
                unFollowOption.setVisible(false);
                reportOption.setVisible(false);

            } else {
                editOption.setVisible(false);
                followOption.setVisible(!list.getCurrentUserFollowsList());
                unFollowOption.setVisible(list.getCurrentUserFollowsList());
                reportOption.setVisible(true);
            }
        } else {
            topMoreButton.setVisibility(View.INVISIBLE);
        }
    }

    private PopupMenu.OnMenuItemClickListener getMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.edit_option:
                        handleEditMenuOption();
                        break;

                    // Follow falls through to unfollow, so one handler receives both and branches
                    // on the item id.
                    case R.id.follow_option:

                    case R.id.unfollow_option:
                        handleFollowUnfollowMenuOptions(menuItem.getItemId());
                        break;

                    case R.id.report_option:
                        handleReportMenuOption();
                        break;
                }
                // Returning true marks every click as handled, including ids that no case matches.
                return true;
            }
        };
    }

    private void handleReportMenuOption() {
        DialogInterface.OnClickListener dialogYesClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // This runs in the dialog's click callback on the UI thread, not through
                    // startTaskWithProgressBar like follow and unfollow.
                    listService.reportList(WamoApplication.instance().getCurrentUser(), list);

                } catch (ServiceException exception) {
                    viewHelper.handleException(exception);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        builder.setMessage("Report this list");
        builder.setPositiveButton(getResources().getString(android.R.string.yes), dialogYesClickListener);
        // With a null listener, No just dismisses the dialog.
        builder.setNegativeButton(getResources().getString(android.R.string.no), null);

        builder.show();
    }

    private void handleFollowUnfollowMenuOptions(final int menuItemId) {
        activityHelper.startTaskWithProgressBar(this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    if (menuItemId == R.id.follow_option) {
                        listService.followList(WamoApplication.instance().getCurrentUser(), list);
                        // The local flag changes only after the service call returns without
                        // throwing, so a failed request leaves the menu as it was.
                        list.setCurrentUserFollowsList(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                configMoreOptions();
                                Toast.makeText(ListItemsActivity.this, R.string.list_follow_notification, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        listService.unfollowList(WamoApplication.instance().getCurrentUser(), list);
                        list.setCurrentUserFollowsList(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                configMoreOptions();
                                Toast.makeText(ListItemsActivity.this, R.string.list_unfollow_notification, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (ServiceException exception) {
                    // On failure the flag keeps its old value and the menu is not reconfigured.
                    exception.printStackTrace();
                    viewHelper.handleException(exception);
                }
                return null;
            }
        });
    }

    private void handleEditMenuOption() {

        Intent editListIntent = new Intent(getApplicationContext(), EditListActivity.class);
        editListIntent.putExtra("list", list);
        startActivity(editListIntent);
    }

    /**
     * Matches each inflated item by id to its field; an item whose id has no case is left
     * unreferenced.
     */
    private void resolveMenuItems(PopupMenu popup) {
        Menu menu = popup.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                case R.id.edit_option:
                    editOption = item;
                    break;

                case R.id.follow_option:
                    followOption = item;
                    break;

                case R.id.unfollow_option:
                    unFollowOption = item;
                    break;

                case R.id.report_option:
                    reportOption = item;
                    break;
            }
        }
    }

    private PopupMenu buildMoreMenu() {
        PopupMenu moreMenu = new PopupMenu(this, topMoreButton);
        moreMenu.inflate(R.menu.list_more_options);
        moreMenu.setOnMenuItemClickListener(getMenuListener());

        resolveMenuItems(moreMenu);
        // This must run after resolveMenuItems, since configMoreOptions uses the menu item fields
        // it sets.
        configMoreOptions();

        return moreMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_list_items);

        list = (ItemList) getIntent().getSerializableExtra("list");

        // finish() inside onCreate means onStart and onResume are not called, so onResume never
        // sees a null list.
        if (list == null) {
            finish();
        } else {

            morePopupMenu = buildMoreMenu();

            topMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    morePopupMenu.show();
                }
            });
            viewHelper.hookUpBackButton(navigationBack, this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        activityHelper.startTaskWithProgressBar(this, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The adapter is built only on the first resume; later resumes just refresh the
                // list copy and the title.
                if (listAdapter == null) {

                    if (list.getId() != null && list.getId() > 0) {
                        Callable<ItemList> listSource = new Callable<ItemList>() {
                            @Override
                            public ItemList call() throws Exception {
                                try {
                                    return listService.getList(WamoApplication.instance().getCurrentUser(), list.getUserId(), list.getId());
                                } catch (UnauthorizedToViewAListException exception) {
                                    // The flag is updated on the UI thread, and the exception is
                                    // rethrown so the adapter's loading still fails.
                                    WamoApplication.getUiHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            authorizedToViewTheList.set(false);
                                        }
                                    });
                                    throw exception;
                                }
                            }
                        };

                        listAdapter = new ItemsAdapter(listSource, viewHelper);
                    } else {
                        // The title, upper-cased in the default locale, must match a Rating
                        // constant name exactly; otherwise valueOf throws IllegalArgumentException
                        // and no adapter is set.
                        final Rating rating = Rating.valueOf(list.getTitle().toUpperCase(Locale.getDefault()));

                        list.setDescription(viewHelper.getListDescriptionForRating(rating));

                        PagedModelSource<Item> listSource = new PagedModelSource<Item>() {
                            @Override
                            public Item[] call() throws Exception {
                                // The page number and total come from PagedModelSource's own state
                                // on each call.
                                return listService.getItemsOfEmotionList(WamoApplication.instance().getCurrentUser(),
                                        list.getUserId(), rating, getPage(), total);
                            }
                        };
                        listAdapter = new EmotionItemsAdapter(listSource, viewHelper, list);
                    }

                    setListAdapter(listAdapter);
                }

                // Only ItemsAdapter exposes a loaded list. When it returns one, that copy replaces
                // the local list so the title shown follows the server data.
                if (listAdapter instanceof ItemsAdapter) {
                    ItemList newList = ((ItemsAdapter) listAdapter).getList();
                    if (newList != null) {
                        list = newList;
                    }

                }
                updateListDataOnUI(list);

                return null;
            }
        });

    }

    /**
     * The parameter hides the field, so the runnable uses the list passed in, even if the field is
     * reassigned later.
     */
    private void updateListDataOnUI(final ItemList list) {
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                pageNameText.setText(list.getTitle().toUpperCase(Locale.getDefault()));
            }
        });
    }
}

/*
 * Base for the app's screens. It wires up sign-in checks, analytics sessions, a toolbar with a
 * bottom-style menu and submenu, and notification badges. onCreate records the display metrics and
 * the content root. onStart starts the Flurry and Google Analytics sessions, configures the
 * toolbar and finds the submenu. onResume registers the badge-refresh receiver, which onPause
 * unregisters, stores the current main menu option and creates the hints controller once. The
 * inner MenuHelper uses displayMetrics, subMenu and hintsController from these callbacks, so its
 * width, toggling and hint code relies on onCreate, onStart and onResume having run first.
 */
package com.calvoria.android.wamo.activities.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.NewItemActivity;
import com.calvoria.android.wamo.activities.helpers.HintsController;
import com.calvoria.android.wamo.activities.helpers.NotificationHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IActivityHelper;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.enums.MenuOption;
import com.calvoria.android.wamo.enums.RequestCodes;

import java.util.concurrent.Callable;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectResource;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends RoboActionBarActivity {
    /**
     * Applied with FlurryAgent.setReportLocation before each session starts in onStart.
     */
    @InjectResource(R.bool.FlurryReportLocation)
    private boolean flurryReportLocation;

    @Inject
    protected IActivityHelper activityHelper;
    @Inject
    protected IViewHelper viewHelper;

    protected FlurryAgent flurry;
    protected View progressIndicator;
    protected final NotificationHelper notificationHelper = new NotificationHelper();
    /**
     * Subclasses clear this in their constructor to skip the sign-in check that onCreate and
     * onResume would otherwise run.
     */
    protected boolean loggedInUserRequired = true;

    /**
     * Built during construction; its width and submenu code reads the outer activity's
     * displayMetrics and subMenu, so it is only usable once onCreate and onStart have run.
     */
    private final MenuHelper menuHelper = new MenuHelper(this);

    /**
     * Registered in onResume and unregistered in onPause, so badge refresh broadcasts only reach
     * the screen while it is in the foreground.
     */
    private final BroadcastReceiver handleBadgeUpdateRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            notificationHelper.showNotificationBadges();
        }
    };

    private final BroadcastReceiver handleDeepLink = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };

    /**
     * Created in onResume only when the layout has a menu_components container; the menu action
     * views' click and long-click listeners call into it.
     */
    private HintsController hintsController;

    protected ViewGroup rootViewGroup;

    /**
     * Looked up again in each onStart; it stays null when the layout has no submenu view.
     */
    public LinearLayout subMenu;

    protected DisplayMetrics displayMetrics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent, so it is not shown until something attaches it.
        progressIndicator = LayoutInflater.from(this).inflate(R.layout.overlay_progress, null);
        // The content frame that onStart searches for the submenu; by then subclasses have set
        // their layout.
        rootViewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

        if (loggedInUserRequired) {
            activityHelper.requireSignedInUser(BaseActivity.this);
        }

        // Kept for getMenuItemWidth, which divides the screen width among the menu items.
        Display display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
    }

    /**
     * Screens outside the menu or reached through a submenu option leave the stored selection
     * alone, so the last main screen stays highlighted.
     */
    private void updateSelectedMenuItem() {
        final MenuOption option = MenuOption.containing(getClass());

        if (option != null && option.isMainOption()) {
            WamoApplication.saveSelectedMenuItem(option.getOptionId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is repeated here so that a screen the user comes back to checks the sign-in
        // state again.
        if (loggedInUserRequired) {
            activityHelper.requireSignedInUser(BaseActivity.this);
        }

        final IntentFilter filter = new IntentFilter("com.calvoria.android.wamo.refreshBadges");
        LocalBroadcastManager.getInstance(this).registerReceiver(handleBadgeUpdateRequest, filter);

        updateSelectedMenuItem();

        RelativeLayout menuComponents = (RelativeLayout)findViewById(R.id.menu_components);
        // The null check limits the controller to one instance per activity, even though onResume
        // runs many times.
        if(menuComponents != null && hintsController == null) {
            hintsController = new HintsController(menuComponents, menuHelper.getMenuItemWidth());
        }

        // A submenu left open is closed whenever the screen comes back to the foreground; subMenu
        // is already set because onStart runs before onResume.
        menuHelper.hideSubmenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(handleBadgeUpdateRequest);
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.setReportLocation(flurryReportLocation);
        FlurryAgent.onStartSession(this, getBaseContext().getString(R.string.flurryKey));

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Runs on every start, so the submenu button listeners are attached again each time.
        create_menu();

        subMenu = (LinearLayout) rootViewGroup.findViewById(R.id.submenu);
    }

    private void create_menu() {
        Toolbar menu_bar = (Toolbar) findViewById(R.id.menu_bar);
        // Layouts without a menu_bar toolbar skip both the toolbar setup and the submenu setup.
        if (menu_bar != null) {
            configureSubmenu();
            setSupportActionBar(menu_bar);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void configureSubmenu() {
        for (MenuOption submenuOption : MenuOption.submenuOptions) {
            configureSubmenuButton(submenuOption);
        }
    }

    private void configureSubmenuButton(final MenuOption submenuOption) {
        // The layout is expected to contain a Button whose id is each submenu option's id.
        Button grabButton = (Button) findViewById(submenuOption.getOptionId());

        grabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GRAB_ITEM is matched in onActivityResult, which forwards the result to
                // NewItemActivity.
                startActivityForResult(new Intent(getBaseContext(), submenuOption.getOptionClass()), RequestCodes.GRAB_ITEM);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void startActivity(final Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; for GRAB_ITEM the returned Intent, with its
        // extras, is redirected to NewItemActivity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCodes.GRAB_ITEM:
                    startActivity(data.setClass(getBaseContext(), NewItemActivity.class));
            }
        }
    }

    protected void removeAllSubViewsFrom(final ViewGroup container) {
        // Posted to the UI handler so callers may be on any thread; the removal happens later, not
        // before this method returns.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });
    }

    protected void showProgressBarOnTop() {
        activityHelper.showProgressBarOnTop(this);
    }

    protected void hideProgressBarOnTop() {
        activityHelper.hideProgressBarOnTop(this);
    }

    protected boolean stringHasContent(final String content) {
        return viewHelper.stringHasContent(content);
    }

    protected void startTaskWithProgressBar(final Callable<Void> callable) {
        activityHelper.startTaskWithProgressBar(this, callable);
    }

    protected void hideView(final View view) {
        // Posted like removeAllSubViewsFrom, so the view becomes gone only after queued UI work
        // has run.
        WamoApplication.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    protected void setViewSelected(final View view, final boolean selected) {
        viewHelper.setViewSelected(view, selected);
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only touches that no view consumed reach this method; each press toggles the action bar,
        // and returning true consumes every such event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleActionBar();
        }

        return true;
    }

    private void toggleActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order matters: configure_menu_actions stores the menu that highlightSelectedMenuItem
        // later loops over.
        getMenuInflater().inflate(R.menu.menu_items, menu);
        menuHelper.configure_menu_actions(menu);

        notificationHelper.resolveNotificationWrappers(getBaseContext(), menu);
        notificationHelper.showNotificationBadges();
        menuHelper.highlightSelectedMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    private class MenuHelper {
        private final Context context;
        private Menu menu;

        public MenuHelper(Context context) {
            this.context = context;
        }

        /**
         * Adapts menuItemSelected for popup menus and returns true to mark the click as handled.
         */
        public PopupMenu.OnMenuItemClickListener getMenuListener() {
            return new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    menuItemSelected(item);
                    return true;
                }
            };
        }

        private ViewGroup.LayoutParams getMenuItemParams() {
            final int itemWidth = getMenuItemWidth();
            return new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Every action view gets the same width of a fifth of the screen; menu items without an
         * action view get no width and no listeners.
         */
        private void configure_menu_actions(Menu menu) {
            this.menu = menu;
            final ViewGroup.LayoutParams params = getMenuItemParams();

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);


                final View itemChooser = item.getActionView();

                if (itemChooser != null) {
                    itemChooser.setLayoutParams(params);

                    itemChooser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Taps are ignored while a hint is on screen.
                            if(!hintsController.isHintsViewVisible()) {
                                menuItemSelected(item);
                            }
                        }
                    });

                    // Copies the loop index so the listener can use this item's menu position.
                    final int ordinal = i;

                    itemChooser.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            hintsController.showHint(ordinal);
                            // Returning false leaves the long press unconsumed, so releasing the
                            // finger can still deliver a click, which the listener above ignores
                            // while the hint is visible.
                            return false;
                        }
                    });
                }
            }
        }

        public void hideSubmenu() {
            if (subMenu != null) {
                subMenu.setVisibility(View.GONE);
            }
        }

        public void highlightSelectedMenuItem() {
            highlightSelectedMenuItem(WamoApplication.getSelectedMenu_item());
        }

        /**
         * Marks only the image of the item whose id matches as selected; with id 5, item 5's
         * menu_image is selected and every other one is cleared.
         */
        private void highlightSelectedMenuItem(final int menuItemId) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                final View actionView = item.getActionView();

                if (actionView != null) {
                    ImageView menu_image = (ImageView) actionView.findViewById(R.id.menu_image);

                    if (menu_image != null) {
                        menu_image.setSelected(item.getItemId() == menuItemId);
                    }
                }
            }
        }

        private void menuItemSelected(final MenuItem item) {
            // Every menu item id is expected to map to a MenuOption.
            final MenuOption option = MenuOption.containing(item.getItemId());

            // A main option saves itself as the selection, opens its screen and closes this one;
            // any other option toggles the submenu.
            if (option.isMainOption()) {
                WamoApplication.saveSelectedMenuItem(option.getOptionId());
                startActivity(new Intent(getBaseContext(), option.getOptionClass()));
                finish();
            } else if (BaseActivity.this.subMenu.getVisibility() == View.VISIBLE) {
                //hide submenu
                BaseActivity.this.subMenu.setVisibility(View.GONE);
                highlightSelectedMenuItem();
            } else {
                //show submenu
                BaseActivity.this.subMenu.setVisibility(View.VISIBLE);
                // While the submenu is open, the option that opened it is the highlighted one;
                // closing it brings back the saved main selection.
                highlightSelectedMenuItem(option.getOptionId());
            }
        }


        public int getMenuItemWidth() {
            // Integer division: a 1080-pixel-wide screen gives 216-pixel items, and 1084 pixels
            // also gives 216.
            int screenWidth = displayMetrics.widthPixels;
            return screenWidth / 5;
        }
    }
}

/*
 * Exercises the home toolbar menu, the grab submenu, the long-press hint pager, the first-visit
 * help overlays, and the notification badges, all under Robolectric against the app's local
 * database. home() signs a user in and marks the brands screen as shown, so HomeActivity starts
 * without redirecting to the brands picker. menuButton and tapMenu reach each item's action view
 * and click it, then drain the main looper so posted work runs. Several tests start a fresh
 * activity after an action to prove a flag was stored. The stored state is read back from the
 * application row with id 1 through DatabaseHelper.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.DatabaseHelper;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.ChallengesActivity;
import com.calvoria.android.wamo.activities.GalleryCroppingActivity;
import com.calvoria.android.wamo.activities.GrabFromCameraActivity;
import com.calvoria.android.wamo.activities.GrabFromWebActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.MyListsActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Hint;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.INotificationCountService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

/** Y5 main menu and grab submenu, Y6 hints, Y7 help overlays, Y8 notification badges. */
public class MenuTest extends AppTestBase {

    /**
     * The signed-in user is not returned; tests that need it read it from
     * WamoApplication.instance().getCurrentUser().
     */
    private HomeActivity home() throws Exception {
        signedInUser("anna");
        WamoApplication.instance().setBrandsScreenShown(true);
        return start(HomeActivity.class);
    }

    private View menuButton(Activity screen, int itemId) {
        // Menu items are custom action views, so clicks go to the view returned here, not through
        // the menu item. The assert fails fast when the item has no action view.
        View button = ((Toolbar) screen.findViewById(R.id.menu_bar)).getMenu().findItem(itemId).getActionView();
        assertTrue(button != null);
        return button;
    }

    private void tapMenu(Activity screen, int itemId) {
        menuButton(screen, itemId).performClick();
        // Idling the main looper runs work the click posted, such as the activity start that
        // startedClass checks next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String startedClass(Activity screen) {
        // Gives null when nothing was started, which the hint test uses to show that a tap was
        // ignored.
        Intent next = nextStarted(screen);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mainOptionsOpenTheirScreensAndTheGrabSubmenuOpensTheThreeGrabs() throws Exception {
        HomeActivity home = home();
        tapMenu(home, R.id.challenges_menu_item);
        assertEquals(ChallengesActivity.class.getName(), startedClass(home));
        // A main option both starts its screen and finishes home, and the chosen id is kept as the
        // selected menu item.
        assertTrue(home.isFinishing());
        assertEquals(R.id.challenges_menu_item, WamoApplication.getSelectedMenu_item());

        // A new home is started because the previous one is finishing.
        home = start(HomeActivity.class);
        tapMenu(home, R.id.my_lists_menu_item);
        assertEquals(MyListsActivity.class.getName(), startedClass(home));

        home = start(HomeActivity.class);
        View submenu = home.findViewById(R.id.submenu);
        assertEquals(View.GONE, submenu.getVisibility());
        // The grab item toggles the submenu instead of starting a screen, so home stays open.
        tapMenu(home, R.id.grab_menu_item);
        assertEquals(View.VISIBLE, submenu.getVisibility());
        assertFalse(home.isFinishing());
        Class<?>[] grabs = {GalleryCroppingActivity.class, GrabFromCameraActivity.class, GrabFromWebActivity.class};
        int[] buttons = {R.id.submenu_grab_from_roll, R.id.submenu_grab_from_camera, R.id.submenu_grab_from_web};
        // The three buttons match the three grab screens by index; each must be started for a
        // result with request code 206.
        for (int i = 0; i < 3; i++) {
            click(home, buttons[i]);
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(grabs[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(206, started.requestCode);
        }
        // A second tap on the grab item hides the submenu again.
        tapMenu(home, R.id.grab_menu_item);
        assertEquals(View.GONE, submenu.getVisibility());
    }

    @Test
    public void longPressShowsTheHintsWhichPageAndCloseAndTheAdvicePanelClosesForGood() throws Exception {
        HomeActivity home = home();
        View advice = home.findViewById(R.id.hints_advice);
        assertEquals(View.VISIBLE, advice.getVisibility());
        click(home, R.id.hints_advice_close_button);
        assertEquals(View.GONE, advice.getVisibility());
        // Closing the advice panel stores hintAdviceShown in the application row, which is why the
        // panel stays gone on the restart at the end.
        assertTrue(new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1).isHintAdviceShown());

        View hints = home.findViewById(R.id.hints_container);
        assertEquals(View.GONE, hints.getVisibility());
        // A long press, not a tap, opens the pager at the hint for that item; for grab that is
        // page 3 of 5.
        menuButton(home, R.id.grab_menu_item).performLongClick();
        assertEquals(View.VISIBLE, hints.getVisibility());
        assertEquals(Hint.GRAB.title, text(home, R.id.hint_title));
        assertEquals("3 of 5", text(home, R.id.page_indicator));

        // A menu tap is ignored while a hint shows.
        tapMenu(home, R.id.challenges_menu_item);
        assertEquals(null, startedClass(home));

        // Next steps forward in hint order. On the last page, Next is disabled, and Previous then
        // goes back to page 4.
        click(home, R.id.hint_next_button);
        assertEquals(Hint.CONNECTIONS.title, text(home, R.id.hint_title));
        click(home, R.id.hint_next_button);
        assertEquals(Hint.LISTS.title, text(home, R.id.hint_title));
        assertFalse(home.findViewById(R.id.hint_next_button).isEnabled());
        click(home, R.id.hint_previous_button);
        assertEquals("4 of 5", text(home, R.id.page_indicator));
        click(home, R.id.hint_close_button);
        assertEquals(View.GONE, hints.getVisibility());

        // Long-pressing the home stream item opens the first hint, where Previous is disabled.
        menuButton(home, R.id.home_stream_menu_item).performLongClick();
        assertEquals(Hint.HOME.title, text(home, R.id.hint_title));
        assertFalse(home.findViewById(R.id.hint_previous_button).isEnabled());

        // The advice panel does not come back.
        home = start(HomeActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.hints_advice).getVisibility());
    }

    @Test
    public void helpOverlaysShowUntilDoNotShowMeAgainIsStored() throws Exception {
        signedInUser("anna");
        // Granted up front for the camera grab screen, the third screen in the loop.
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        Class<?>[] screens = {ChallengesActivity.class, GrabFromWebActivity.class, GrabFromCameraActivity.class};
        int[] titles = {R.string.challenges, R.string.grab_from_web, R.string.grab_from_camera_help_title};
        // Each screen is started three times: the overlay is visible at first, visible again after
        // OK, and gone after the do-not-show link.
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<Activity>) screens[i]);
            View overlay = screen.findViewById(R.id.overlay);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // The help title is the screen's title string in upper case, so the expected text is
            // built the same way.
            assertEquals(screen.getString(titles[i]).toUpperCase(), text(screen, R.id.helpTitle));

            click(screen, R.id.okButton); // OK hides it for now only
            assertEquals(View.GONE, overlay.getVisibility());
            screen = start((Class<Activity>) screens[i]);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.overlay).getVisibility());

            click(screen, R.id.doNotShowMeLink);
            assertEquals(View.GONE, screen.findViewById(R.id.overlay).getVisibility());
            screen = start((Class<Activity>) screens[i]);
            assertEquals(View.GONE, screen.findViewById(R.id.overlay).getVisibility());
        }
        // The three overlay flags are read from the stored application row, not from memory.
        WamoApplication stored = new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1);
        assertTrue(stored.isChallengesOverlayShown());
        assertTrue(stored.isGrabFromWebOverlayShown());
        assertTrue(stored.isCameraOverlayShown());
    }

    @Test
    public void unseenCountSinceADateUnderALocaleWithOtherDigits() throws Exception {
        User bob = signedInUser("bob");
        User anna = signedInUser("anna");
        users().follow(bob, anna.getId());
        Locale locale = Locale.getDefault();
        // An Arabic (Egypt) default locale is set around the count query and restored in finally,
        // so later tests keep the original locale. The count must come out the same under a locale
        // that writes digits differently.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // Date(0) is the epoch, so the one follow made above counts as unseen.
            assertEquals(1, service(INotificationCountService.class).getUnseenFollowersCount(anna, new Date(0)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void badgesShowTheUnseenCountsHideZeroAndRefreshOnTheBroadcast() throws Exception {
        IUserService users = RoboGuice.getInjector(app()).getInstance(IUserService.class);
        User bob = signedInUser("bob");
        User carl = signedInUser("carl");
        HomeActivity home = home();
        User anna = WamoApplication.instance().getCurrentUser();
        users.follow(bob, anna.getId());

        View challenges = menuButton(home, R.id.challenges_menu_item).findViewById(R.id.challengesNotificationWrapper);
        View people = menuButton(home, R.id.connections_menu_item).findViewById(R.id.peopleNotificationWrapper);
        View listsBadge = menuButton(home, R.id.my_lists_menu_item).findViewById(R.id.listsNotificationWrapper);
        // Badges refresh on this local broadcast action; waitFor polls until both the people and
        // challenges badges are visible.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.calvoria.android.wamo.refreshBadges"));
        waitFor("badges", () -> people.getVisibility() == View.VISIBLE && challenges.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) people.findViewById(R.id.numberOfEvents)).getText().toString());
        // Challenges and my rewards together, as the app's own list service counts them.
        IListService lists = RoboGuice.getInjector(app()).getInstance(IListService.class);
        // The expected challenges count uses the same list service calls for page 1, whose third
        // argument receives a total. The badge must show the sum of both totals.
        AtomicInteger open = new AtomicInteger(), prizes = new AtomicInteger();
        lists.getChallenges(anna, 1, open);
        lists.getMyRewards(anna, 1, prizes);
        assertEquals(String.valueOf(open.get() + prizes.get()), ((TextView) challenges.findViewById(R.id.numberOfEvents)).getText().toString());
        // The lists badge has nothing to count here and stays hidden.
        assertEquals(View.GONE, listsBadge.getVisibility());

        users.follow(carl, anna.getId());
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.calvoria.android.wamo.refreshBadges"));
        // A second follower plus another broadcast must raise the people count from 1 to 2.
        waitFor("refreshed badge", () -> "2".equals(((TextView) people.findViewById(R.id.numberOfEvents)).getText().toString()));

        // Seen challenges no longer count.
        WamoApplication.instance().updateLastChallengeSeen();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.calvoria.android.wamo.refreshBadges"));
        // After challenges are marked seen, their count on the next refresh hides that badge.
        waitFor("challenges badge hidden", () -> challenges.getVisibility() == View.GONE);
    }
}

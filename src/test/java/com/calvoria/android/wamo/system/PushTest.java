/*
 * Tests push handling and deep links. Broadcasts carrying a JSON payload under the com.parse.Data
 * extra become notifications, and an opened push starts a chain of activities down to the item
 * screen. push builds such an intent restricted to the app package, and notifications reads what
 * the shadow notification manager holds. In the chain, DeepLinkActivity parses the path and hands
 * an item id to DeepLinkItemActivity, which loads the item and opens ViewItemActivity; each link
 * finishes itself. The last test checks that a connectivity broadcast starts the background
 * service only when a network is present.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.DeepLinkActivity;
import com.calvoria.android.wamo.activities.DeepLinkItemActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.BackgroundApiService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;

import java.util.List;

import roboguice.RoboGuice;

/** Y9 a push arrives, Y10 a push is opened (deep link to an item), Y12 a connectivity change. */
public class PushTest extends AppTestBase {

    private Intent push(String action, String json) {
        // setPackage keeps the broadcast within the app's own receivers; the payload goes in the
        // extra that the push receiver reads.
        return new Intent(action).setPackage(app().getPackageName()).putExtra("com.parse.Data", json);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushShowsANotificationWithTheTapInvitationAndRefreshesTheBadges() throws Exception {
        User bob = signedInUser("bob");
        signedInUser("anna");
        User anna = WamoApplication.instance().getCurrentUser();
        WamoApplication.instance().setBrandsScreenShown(true);
        HomeActivity home = start(HomeActivity.class);
        View people = ((Toolbar) home.findViewById(R.id.menu_bar)).getMenu()
                .findItem(R.id.connections_menu_item).getActionView().findViewById(R.id.peopleNotificationWrapper);
        // The first count (0) is set even on a hidden badge.
        waitFor("first badge count", () -> "0".equals(((TextView) people.findViewById(R.id.numberOfEvents)).getText().toString()));
        assertEquals(View.GONE, people.getVisibility());

        RoboGuice.getInjector(app()).getInstance(IUserService.class).follow(bob, anna.getId());
        // A payload with a link gets the tap invitation appended to its alert text, as the
        // expected text shows.
        app().sendBroadcast(push("com.parse.push.intent.RECEIVE", "{\"alert\":\"bob follows you\",\"link\":\"/item/7\"}"));
        waitFor("notification", () -> notifications().size() == 1);
        assertEquals("bob follows you - Tap here to see it",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor("badge after the push", () -> people.getVisibility() == View.VISIBLE);

        // Without a link the alert text is shown unchanged, and a second push adds a second
        // notification instead of replacing the first.
        app().sendBroadcast(push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hello\"}"));
        waitFor("second notification", () -> notifications().size() == 2);
        // anyMatch is used so the check does not rely on the order of the notification list.
        assertTrue(notifications().stream().anyMatch(n ->
                "Hello".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
    }

    @Test
    public void openedPushWithAnItemLinkOpensThatItem() throws Exception {
        User bob = signedInUser("bob");
        Item item = new Item().setTitle("Red lamp");
        RoboGuice.getInjector(app()).getInstance(IItemService.class).addItem(bob, item);
        signedInUser("anna");

        // The OPEN action with an item link must start DeepLinkActivity with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
        // non-activity context.
        app().sendBroadcast(push("com.parse.push.intent.OPEN",
                "{\"alert\":\"bob grabbed a lamp\",\"link\":\"/item/" + item.getId() + "\"}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Each captured intent is replayed into a real activity, following the chain one step at a
        // time.
        DeepLinkActivity link = start(DeepLinkActivity.class, open);
        assertTrue(link.isFinishing());
        Intent itemScreen = shadowOf(app()).getNextStartedActivity();
        assertEquals(DeepLinkItemActivity.class.getName(), itemScreen.getComponent().getClassName());
        // The number after /item/ becomes the item_id extra; the default of -1 would show that it
        // is missing.
        assertEquals((int) item.getId(), itemScreen.getIntExtra("item_id", -1));

        DeepLinkItemActivity loader = start(DeepLinkItemActivity.class, itemScreen);
        // Polled until the loader finishes. Its started intent must then carry the loaded item and
        // ask to scroll to the last comment.
        waitFor("item loaded", loader::isFinishing);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewItemActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Red lamp", ((Item) view.getSerializableExtra("item")).getTitle());
        assertTrue(view.getBooleanExtra("scroll_to_last_comment", false));
    }

    @Test
    public void linkWhoseItemIsNoNumberClosesWithoutOpeningAnything() throws Exception {
        signedInUser("anna");
        // A non-numeric segment after /item/ makes DeepLinkActivity finish without starting
        // anything.
        DeepLinkActivity link = start(DeepLinkActivity.class,
                new Intent(app(), DeepLinkActivity.class).putExtra("deep_linking_path", "/item/lamp"));
        assertTrue(link.isFinishing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void linkToAnItemThatCannotBeLoadedClosesWithoutOpeningIt() throws Exception {
        signedInUser("anna");
        // No item in this test was given id 999, so loading fails and the loader finishes without
        // starting ViewItemActivity.
        Intent itemScreen = new Intent(app(), DeepLinkItemActivity.class).putExtra("item_id", 999);
        DeepLinkItemActivity loader = start(DeepLinkItemActivity.class, itemScreen);
        waitFor("load failed", loader::isFinishing);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void connectivityChangeWithANetworkTellsTheBackgroundServiceInternetIsAvailable() {
        shadowOf(app()).clearStartedServices();
        // Offline, the connectivity broadcast must not start any service. Online, the same
        // broadcast sends INTERNET_AVAILABLE to BackgroundApiService.
        setOnline(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedService());

        setOnline(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundApiService.class.getName(), service.getComponent().getClassName());
        assertEquals(BackgroundApiService.Commands.INTERNET_AVAILABLE, service.getSerializableExtra("command"));
    }
}

/*
 * Exercises the new-item flow. NewItemActivity is started with the grabbed picture bytes, web
 * address and page title. The user rates and describes the item, and Save hands an Item to
 * AssignItemToListActivity, whose OK button saves it to the ticked lists and goes home.
 * describedItem() runs the first half, so the saving tests start straight at the picker. Online,
 * the item reaches the server at once. Offline, it leaves as a BackgroundApiService command, which
 * the test runs by hand, first while offline and then after a connectivity broadcast.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.receivers.ConnectivityChangeReceiver;
import com.calvoria.android.wamo.services.BackgroundApiService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** I5 describe and rate a new item, I6 save it into a list online and queued offline. */
public class NewItemTest extends ItemsTestBase {

    /**
     * Longer than 50 characters: its first 50 end at "cushions,", and that is where the screen
     * cuts the title and adds "...".
     */
    private static final String PAGE_TITLE =
            "Solid oak three-seater garden bench with cushions, free delivery | Shop";

    private NewItemActivity newItem() throws Exception {
        // These are the three extras a grab screen passes on: the cropped JPEG, the page address
        // and the page title.
        Intent grabbed = new Intent(app(), NewItemActivity.class)
                .putExtra("cropped_image", jpeg(300, 300))
                .putExtra("web_address", "http://127.0.0.1/bench.html")
                .putExtra("item_title", PAGE_TITLE);
        return start(NewItemActivity.class, grabbed);
    }

    /** Fills in the new item and taps Save: the list picker's intent. */
    private Intent describedItem() throws Exception {
        NewItemActivity screen = newItem();
        // A rating is the one thing Save insists on here; the save-twice test shows the
        // description may also be left empty.
        tap(screen.findViewById(R.id.emotionButtonContainer), Rating.WANT);
        type(screen, R.id.itemDescription, "Seats three.");
        click(screen, R.id.addItemButton);
        Intent picker = nextStarted(screen);
        assertStarted(AssignItemToListActivity.class, picker);
        return picker;
    }

    @Test
    public void newItemIsDescribedWithThePageTitleCutAndRated() throws Exception {
        signedInUser("anna");
        NewItemActivity screen = newItem();
        // Worked cut: the first 50 characters of PAGE_TITLE, "Solid oak three-seater garden bench
        // with cushions,", followed by "...".
        assertEquals("Solid oak three-seater garden bench with cushions,...", text(screen, R.id.itemTitle));
        assertEquals("http://127.0.0.1/bench.html", text(screen, R.id.itemWebAddress));
        // An item grabbed from a web page shows neither location nor price rows.
        assertEquals(View.GONE, screen.findViewById(R.id.location_row).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.price_row).getVisibility());

        // Save with no rating stops at the rating prompt.
        click(screen, R.id.addItemButton);
        waitForToast(app().getString(R.string.please_rate_the_item));
        tap(screen.findViewById(R.id.emotionButtonContainer), Rating.LOVE);
        assertTrue(screen.findViewById(Rating.LOVE.getButtonContainerId()).findViewById(R.id.emotionButton).isSelected());
        // A title of only spaces counts as blank, so Save stops at the title prompt and starts
        // nothing.
        type(screen, R.id.itemTitle, "  ");
        click(screen, R.id.addItemButton);
        waitForToast(app().getString(R.string.please_enter_the_title));
        assertEquals(null, nextStarted(screen));

        // The cut title is typed back, ellipsis included.
        type(screen, R.id.itemTitle, PAGE_TITLE.substring(0, 50) + "...");
        type(screen, R.id.itemDescription, "Seats three.");
        click(screen, R.id.addItemButton);
        Intent picker = nextStarted(screen);
        assertStarted(AssignItemToListActivity.class, picker);
        assertEquals(ActivityMode.CREATE, picker.getSerializableExtra("activity_mode"));
        Item item = (Item) picker.getSerializableExtra("item");
        // The saved title loses the trailing "..." the screen added; the 50 characters end in a
        // comma, so trim leaves them unchanged.
        assertEquals(PAGE_TITLE.substring(0, 50).trim(), item.getTitle());
        assertEquals("Seats three.", item.getDescription());
        assertEquals(Rating.LOVE, item.getRating());
        assertEquals("http://127.0.0.1/bench.html", item.getUrl());
        // The picture bytes travel to the picker beside the item, as their own extra.
        assertNotNull(picker.getByteArrayExtra("cropped_image"));
    }

    @Test
    public void saveTappedTwiceSendsThePictureOnOnceAndLeavesNoRecycledBitmapShown() throws Exception {
        signedInUser("anna");
        NewItemActivity screen = newItem();
        tap(screen.findViewById(R.id.emotionButtonContainer), Rating.WANT);
        click(screen, R.id.addItemButton);
        // The second tap must not start a second picker.
        click(screen, R.id.addItemButton);
        assertStarted(AssignItemToListActivity.class, nextStarted(screen));
        assertEquals(null, nextStarted(screen));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.itemImage_bitmap)).getDrawable();
        // Passes when no bitmap is shown at all, but a bitmap still on screen must not have been
        // recycled after Save handed the picture on.
        assertFalse(shown != null && shown.getBitmap() != null && shown.getBitmap().isRecycled());
    }

    @Test
    public void newItemIsSavedOnTheServerInTheChosenListThenHome() throws Exception {
        signedInUser("anna");
        // Wish list, created first, is row 0 of the picker, and Garden is row 1, which
        // pick(picker, 1) relies on.
        list("Wish list");
        int garden = list("Garden");
        AssignItemToListActivity picker = start(AssignItemToListActivity.class, describedItem());
        // While online, the offline warning stays hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.offLineWarning).getVisibility());
        pick(picker, 1);
        click(picker, R.id.buttonOk);

        waitFor("home", () -> shadowOf(picker).peekNextStartedActivity() != null);
        waitForToast(app().getString(R.string.item_has_been_added));
        Intent home = nextStarted(picker);
        assertStarted(HomeActivity.class, home);
        // CLEAR_TOP makes home close the screens of this flow that sit above it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Item[] saved = lists().getList(me(), garden).getItems();
        assertEquals(1, saved.length);
        assertEquals(PAGE_TITLE.substring(0, 50).trim(), saved[0].getTitle());
        assertEquals(Rating.WANT, saved[0].getRating());
        // The uploaded picture comes back as an address under the test server's /images/ path.
        assertTrue(saved[0].getImageUrl().startsWith(server.baseUrl() + "/images/"));
    }

    @Test
    public void newItemTheServerRefusesStaysOnThePickerAndARetryGoesToTheListTickedNow() throws Exception {
        signedInUser("anna");
        int garden = list("Garden");
        int shed = list("Shed");
        AssignItemToListActivity picker = start(AssignItemToListActivity.class, describedItem());
        pick(picker, 0);
        // Deleting the ticked Garden list on the server makes the save fail.
        ItemList gone = new ItemList();
        gone.setId(garden);
        lists().deleteList(me(), gone);
        click(picker, R.id.buttonOk);
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("can't add to"));
        // The test waits for OK to be enabled again, so a retry can be tapped.
        waitFor("the button back", () -> picker.findViewById(R.id.buttonOk).isEnabled());
        assertEquals(null, shadowOf(picker).peekNextStartedActivity());

        // Row 0 is tapped again to untick Garden, then row 1 ticks Shed; the retry must land in
        // Shed alone.
        pick(picker, 0);
        pick(picker, 1);
        click(picker, R.id.buttonOk);
        waitFor("home", () -> shadowOf(picker).peekNextStartedActivity() != null);
        assertEquals(1, lists().getList(me(), shed).getItems().length);
    }

    @Test
    public void newItemMadeOfflineIsQueuedAndSentWhenTheConnectionReturns() throws Exception {
        signedInUser("anna");
        int garden = list("Garden");
        AssignItemToListActivity picker = start(AssignItemToListActivity.class, describedItem());
        pick(picker, 0);
        // The connection goes off only after the rows were loaded online.
        setOnline(false);
        click(picker, R.id.buttonOk);
        waitFor("home", () -> shadowOf(picker).peekNextStartedActivity() != null);
        waitForToast(app().getString(R.string.item_has_been_added_offline));
        assertStarted(HomeActivity.class, nextStarted(picker));

        // The offline save leaves the app as a started service intent, not as a server call.
        Intent queued = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundApiService.Commands.NEW_TASK, queued.getSerializableExtra("command"));
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and delivers the command itself.
        ServiceController<BackgroundApiService> service = Robolectric.buildService(BackgroundApiService.class, queued).create();
        // Flags 0, start id 1; while still offline the item stays queued, so Garden remains empty.
        service.startCommand(0, 1);
        assertEquals(0, lists().getList(me(), garden).getItems().length);

        setOnline(true);
        // The receiver is called directly with a connectivity broadcast, and it starts the service
        // with INTERNET_AVAILABLE.
        new ConnectivityChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent available = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundApiService.Commands.INTERNET_AVAILABLE, available.getSerializableExtra("command"));
        // The same service controller takes the second command with start id 2, as a running
        // service would.
        service.withIntent(available).startCommand(0, 2);
        // The success toast marks the queued item as sent; the server check follows.
        waitFor("the queued item", () -> ShadowToast.getTextOfLatestToast().contains("is successfully added"));
        Item[] saved = lists().getList(me(), garden).getItems();
        assertEquals(1, saved.length);
        assertEquals(Rating.WANT, saved[0].getRating());
    }
}

/*
 * Drives ViewItemActivity on an item that Bob owns and Anna views. bobsBench() saves the bench as
 * Bob with price, place, description, address and image, then signs Anna in and fetches the item
 * as her. Each test opens the screen through view() and checks one action on both the screen and
 * the test server: rating counts, raters, delete, copy, share, browse, report, full screen and
 * bought. yes() and dialogMessage() act on the latest AlertDialog, so each must follow the tap
 * that opens that dialog.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** I7 view, I8 rate, I9 raters, I11 delete, I12 copy, I13 share, I14 browse, I15 report, I16 full screen, I17 bought. */
public class ViewItemTest extends ItemsTestBase {

    /**
     * Set by bobsBench(), so they hold users only after it has run.
     */
    private User bob;
    private User anna;

    /** Bob's garden bench on the server; Anna is signed in. */
    private Item bobsBench() throws Exception {
        bob = signedInUser("bob");
        Item bench = new Item();
        bench.setTitle("Garden bench");
        bench.setRating(Rating.LOVE);
        bench.setUserId(bob.getId());
        bench.setPrice("120");
        bench.setLocation("Leeds");
        bench.setDescription("Solid oak.");
        bench.setUrl("127.0.0.1/bench.html");
        bench.setImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        items().addItem(bob, bench);
        // Signing Anna in last makes her the current user for the screens that follow.
        anna = signedInUser("anna");
        // The item is fetched as Anna, so its ratings and ownership are seen from her side.
        return items().getItem(anna, bench.getId());
    }

    private void yes() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View buttons(ViewItemActivity screen) {
        return screen.findViewById(R.id.emotionButtonContainer);
    }

    private static String count(View root, Rating rating) {
        // Reads the counter inside one rating's container, as every rating uses the same counter
        // id.
        return text(root.findViewById(rating.getButtonContainerId()), R.id.emotionButtonCounter);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void itemShowsItsDetailsOwnerAndImagePlaceholder() throws Exception {
        ViewItemActivity screen = view(bobsBench());
        assertEquals("Garden bench", text(screen, R.id.itemName));
        // The price is stored as "120" and shown with a pound sign in front.
        assertEquals("£120", text(screen, R.id.itemPrice));
        assertEquals("Leeds", text(screen, R.id.itemLocation));
        assertEquals("Solid oak.", text(screen, R.id.itemDescription));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.browseItemButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.belongsTo).getVisibility());
        assertEquals("bob Tester", text(screen, R.id.personName));
        // Fresco can't load images here: the placeholder stays and so the share icon stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.navigationItemShare).getVisibility());
        // Bob's own LOVE rating is the one LOVE counted.
        assertEquals("1", count(buttons(screen), Rating.LOVE));
    }

    @Test
    public void ratingAndUnratingSomeoneElsesItemMovesTheCountsOnTheServerToo() throws Exception {
        Item bench = bobsBench();
        ViewItemActivity screen = view(bench);
        tap(buttons(screen), Rating.WANT);
        // Anna's WANT tap shows at once as a count of 1.
        assertEquals("1", count(buttons(screen), Rating.WANT));
        tap(buttons(screen), Rating.LOVE);
        // A second rating moves Anna's vote: WANT drops back to 0, and LOVE goes from Bob's 1 to
        // 2.
        assertEquals("0", count(buttons(screen), Rating.WANT));
        assertEquals("2", count(buttons(screen), Rating.LOVE));
        // The server is updated apart from the screen, so the test waits for it before reading the
        // server count.
        waitFor("the rating", () -> rating(bench) == Rating.LOVE);
        assertEquals(2, items().getItem(anna, bench.getId()).getEmotionCount(Rating.LOVE));

        // Tapping the selected rating again clears it: LOVE falls back to 1 and the button is
        // deselected.
        tap(buttons(screen), Rating.LOVE);
        assertEquals("1", count(buttons(screen), Rating.LOVE));
        assertFalse(buttons(screen).findViewById(Rating.LOVE.getButtonContainerId()).findViewById(R.id.emotionButton).isSelected());
        // Once cleared, Anna's rating comes back from the server as INDIFFERENT.
        waitFor("the cleared rating", () -> rating(bench) == Rating.INDIFFERENT);
        assertEquals(1, items().getItem(anna, bench.getId()).getEmotionCount(Rating.LOVE));
    }

    private Rating rating(Item item) {
        try {
            return items().getItem(anna, item.getId()).getRating();
        } catch (ServiceException e) {
            // Rethrown unchecked so that rating() can serve inside a waitFor condition.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void ratersOfAnItemAreListedAndCanBeFollowed() throws Exception {
        ViewItemActivity screen = view(bobsBench());
        // It is the counter button beside the rating, not the rating button, that opens the
        // raters.
        buttons(screen).findViewById(Rating.LOVE.getButtonContainerId()).findViewById(R.id.emotionCounterButton).performClick();
        Intent raters = nextStarted(screen);
        assertStarted(EmotionUserListActivity.class, raters);
        assertEquals(Rating.LOVE, raters.getSerializableExtra("rating"));

        EmotionUserListActivity list = start(EmotionUserListActivity.class, raters);
        assertEquals("LOVE", text(list, R.id.pageNameText));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitFor("the raters", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && rows.getAdapter().getItem(0) instanceof User);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("bob Tester", text(row, R.id.listName));
        row.findViewById(R.id.rightButton).performClick();
        waitForToast("You are now following user @bob");
        assertTrue(users().getUser(anna, bob.getId()).isCurrentUserFollowing());
    }

    @Test
    public void ownerDeletesTheItem() throws Exception {
        Item bench = bobsBench();
        // Bob is made current and the item is fetched as him, so the screen shows his own item.
        WamoApplication.instance().setCurrentUser(bob);
        bench = items().getItem(bob, bench.getId());
        ViewItemActivity screen = view(bench);
        // Own item with no comments: nothing to report.
        assertEquals(View.GONE, screen.findViewById(R.id.report_button_layout).getVisibility());
        // The owner gets no rating buttons on his own item.
        assertEquals(View.GONE, screen.findViewById(R.id.emotionButtons).getVisibility());
        menu(screen, R.id.delete_option);
        assertEquals(app().getString(R.string.are_you_sure_delete_item), dialogMessage());
        yes();
        assertTrue(screen.isFinishing());
        try {
            // Reading a deleted item must throw; the empty catch below marks that as the pass.
            items().getItem(bob, bench.getId());
            fail("the item is still on the server");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void someoneElsesItemIsCopiedIntoMyListOnceRated() throws Exception {
        Item bench = bobsBench();
        int garden = list("Garden");
        ViewItemActivity screen = view(bench);
        menu(screen, R.id.add_to_list_option);
        // Copying someone else's item needs Anna's own rating first; without one, only a toast
        // shows.
        waitForToast(app().getString(R.string.item_must_be_rated_before_copying));
        assertEquals(null, nextStarted(screen));

        tap(buttons(screen), Rating.NEED);
        menu(screen, R.id.add_to_list_option);
        Intent copy = nextStarted(screen);
        assertStarted(AddItemToListsActivity.class, copy);
        AddItemToListsActivity picker = start(AddItemToListsActivity.class, copy);
        // Row 0 is Garden, Anna's only list.
        pick(picker, 0);
        click(picker, R.id.saveAndReturnButton);
        waitFor("the copy", picker::isFinishing);
        Item[] copied = lists().getList(anna, garden).getItems();
        assertEquals(1, copied.length);
        assertEquals("Garden bench", copied[0].getTitle());
        // The copy belongs to Anna, not to Bob.
        assertEquals(anna.getId(), copied[0].getUserId());
    }

    @Test
    public void shareOffersTheItemTextAndImageFile() throws Exception {
        Item bench = bobsBench();
        ViewItemActivity screen = view(bench);
        // The icon shows once Fresco has the image, which it can't load here: tap it anyway.
        screen.findViewById(R.id.navigationItemShare).performClick();
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Garden bench on WAMO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject uses the item title, and the text carries a share link with the item id and
        // the sharer's username.
        assertEquals("Have a look at this on WAMO: http://localhost:8480/r?i=" + bench.getId() + "&u=anna (shared by anna)",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a file named "item image.jpg".
        assertTrue(file.getPath().endsWith("item image.jpg"));
    }

    @Test
    public void shareThatCannotWriteTheImageFileSaysSoAndOpensNoChooser() throws Exception {
        ViewItemActivity screen = view(bobsBench());
        // Storage that can't take the file: a folder stands where it goes.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "item image.jpg").mkdirs());
        screen.findViewById(R.id.navigationItemShare).performClick();
        // The failure shows the generic error toast.
        assertEquals(app().getString(R.string.unknown_api_error), toast());
        assertEquals(null, nextStarted(screen));
    }

    @Test
    public void browseOpensTheItemsWebAddress() throws Exception {
        ViewItemActivity screen = view(bobsBench());
        click(screen, R.id.browseItemButton);
        Intent browse = nextStarted(screen);
        assertStarted(BrowseWebActivity.class, browse);
        assertEquals("http://127.0.0.1/bench.html", browse.getDataString());
        BrowseWebActivity browser = start(BrowseWebActivity.class, browse);
        assertEquals("http://127.0.0.1/bench.html",
                shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl());
    }

    @Test
    public void browseAddsTheSchemeToADomainStartingWithHttp() throws Exception {
        Item bench = bobsBench();
        // The address is changed only on the local copy handed to view(), not on the server.
        bench.setUrl("httpbin.org/bench");
        ViewItemActivity screen = view(bench);
        click(screen, R.id.browseItemButton);
        assertEquals("http://httpbin.org/bench", nextStarted(screen).getDataString());
    }

    @Test
    public void reportAsksThenReportsTheItem() throws Exception {
        Item bench = bobsBench();
        ViewItemActivity screen = view(bench);
        click(screen, R.id.report_button_layout);
        assertEquals(app().getString(R.string.report_this_item), dialogMessage());
        yes();
        // reportsOf takes false for an item, where the list tests pass true for a list.
        waitFor("the report", () -> server.reportsOf(false, bench.getId()) == 1);
    }

    @Test
    public void imageOpensFullScreenAndCloses() throws Exception {
        ViewItemActivity screen = view(bobsBench());
        click(screen, R.id.itemImage);
        Intent full = nextStarted(screen);
        assertStarted(FullScreenActivity.class, full);
        FullScreenActivity image = start(FullScreenActivity.class, full);
        click(image, R.id.closeButton);
        assertTrue(image.isFinishing());

        // A NewItemActivity given only picture bytes opens that picture full screen as well.
        NewItemActivity newItem = start(NewItemActivity.class,
                new Intent(app(), NewItemActivity.class).putExtra("cropped_image", jpeg(300, 300)));
        click(newItem, R.id.itemImage);
        FullScreenActivity own = start(FullScreenActivity.class, nextStarted(newItem));
        ImageView shown = (ImageView) own.findViewById(R.id.fullscreen_image_bitmap);
        waitFor("the image", () -> shown.getDrawable() != null);
        // 300 is the width of the JPEG passed in, so the picture reaches the full screen at its
        // own size.
        assertEquals(300, shown.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void boughtItMarksTheItemBought() throws Exception {
        Item bench = bobsBench();
        ViewItemActivity screen = view(bench);
        click(screen, R.id.buttonBoughtIt);
        Button bought = (Button) screen.findViewById(R.id.buttonBoughtIt);
        // The button text changes only once the server has answered.
        waitFor("bought", () -> "This item has been bought".equals(bought.getText().toString()));
        assertFalse(bought.isEnabled());
        assertTrue(items().getItem(anna, bench.getId()).isBought());
    }
}

/*
 * Helpers the item tests share on top of AppTestBase. They create lists and items on the test
 * server, open screens with the extras those screens read, and drive the more menu, the rating
 * buttons and the list picker. Every helper that touches the server acts as WamoApplication's
 * current user, so a test must sign someone in before calling them. item() and list() hand back
 * what later steps need: the saved item, carrying the id addItem gave it, and the new list's id.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import java.io.ByteArrayOutputStream;
import org.robolectric.shadows.ShadowActivity;

/** Helpers shared by the item tests. */
abstract class ItemsTestBase extends AppTestBase {

    /**
     * The current user is read afresh on each call, so after a test switches users with
     * setCurrentUser, later helpers act for the new user.
     */
    User me() {
        return WamoApplication.instance().getCurrentUser();
    }

    /**
     * Returns the id from createList, which tests keep so they can read the list again or delete
     * it.
     */
    int list(String title) throws Exception {
        ItemList list = new ItemList();
        list.setTitle(title);
        return lists().createList(me(), list);
    }

    Item item(String title, Rating rating) throws Exception {
        Item item = new Item();
        item.setTitle(title);
        item.setRating(rating);
        item.setUserId(me().getId());
        // A 20 by 20 bitmap gives addItem an image to upload with the item.
        item.setImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        items().addItem(me(), item);
        // The bitmap is dropped once the item is saved, so the item that is returned, and later
        // put into an Intent extra by view(), carries no image.
        item.setImage(null);
        return item;
    }

    ViewItemActivity view(Item item) {
        ViewItemActivity screen = start(ViewItemActivity.class, new Intent(app(), ViewItemActivity.class).putExtra("item", item));
        // The screen fills itemName only once it holds the item, so non-empty text there marks the
        // screen as ready.
        waitFor("the item", () -> text(screen, R.id.itemName).length() > 0);
        return screen;
    }

    void menu(ViewItemActivity screen, int option) {
        click(screen, R.id.navigationItemMore);
        // The popup is a private field of the screen, so it is read by reflection.
        android.support.v7.widget.PopupMenu more = org.robolectric.util.ReflectionHelpers.getField(screen, "morePopupMenu");
        // The option must be visible before it is performed, so a test fails here when the screen
        // hides that option for this item or user.
        assertTrue(more.getMenu().findItem(option).isVisible());
        more.getMenu().performIdentifierAction(option, 0);
        // idle lets the work posted by the menu action run before the test checks its effects.
        idle();
    }

    /** A signed-in screen with the app's bottom menu. */
    MyListsActivity menuScreen() {
        // The brands-screen flag is set before the start, so the screen is created with that
        // screen already marked as shown.
        WamoApplication.instance().setBrandsScreenShown(true);
        return start(MyListsActivity.class);
    }

    /** Taps Grab in the bottom menu, then a submenu option: the screen started for result 206. */
    Intent grab(Activity screen, int option) {
        Toolbar bar = (Toolbar) screen.findViewById(R.id.menu_bar);
        // Grab is the action view of a toolbar item, so the test clicks that view rather than the
        // menu item itself.
        bar.getMenu().findItem(R.id.grab_menu_item).getActionView().performClick();
        click(screen, option);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The grab screen must be started for a result with request code 206; a plain start fails
        // this check.
        assertEquals(206, started.requestCode);
        nextStarted(screen);
        return started.intent;
    }

    static void assertStarted(Class<?> type, Intent intent) {
        // Compares class names, so the intent must carry an explicit component.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static void tap(android.view.View root, Rating rating) {
        // Every rating has its own container, and each holds a view with the same emotionButton
        // id, so the search starts at that rating's container.
        root.findViewById(rating.getButtonContainerId()).findViewById(R.id.emotionButton).performClick();
    }

    /** The tick button of the list at that row of the picker, once loaded. */
    android.widget.ImageButton listButton(android.support.v4.app.FragmentActivity picker, int row) {
        android.widget.ListView rows = ((android.support.v4.app.ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.listFragment)).getListView();
        // The wait asks for more than row + 1 entries, one past the row itself. With two lists,
        // picking row 1 relies on a count of 3.
        waitFor("the lists", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > row + 1);
        // The row view is built fresh from the adapter, so the row need not be on screen.
        android.view.View view = rows.getAdapter().getView(row, null, rows);
        // The first visible ImageButton in the row is taken as its tick button.
        return (android.widget.ImageButton) find(view, v -> v instanceof android.widget.ImageButton && v.getVisibility() == android.view.View.VISIBLE);
    }

    void pick(android.support.v4.app.FragmentActivity picker, int row) {
        listButton(picker, row).performClick();
    }

    static byte[] jpeg(int width, int height) throws Exception {
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is RGB with no alpha channel, a form that ImageIO's JPEG writer accepts.
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}

/*
 * Tests editing an existing item the way a user reaches it: the item's view screen opens the
 * editor from its menu, the editor starts the list picker for a result, and the test hands the
 * picker's result back to the editor before saving. Both tests sign a user in first. After the
 * editor finishes, each test reads the item back from the store under that user to check what was
 * saved. The second test starts the editor directly while offline, so it does not go through the
 * item screen.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.enums.ActivityMode;
import com.calvoria.android.wamo.enums.Rating;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** I10 edit an item: the changes are saved, and the list picker shows the lists already chosen (B16). */
public class EditItemTest extends ItemsTestBase {

    /**
     * Follows the user's path from the item's own screen through the edit menu option. It asserts
     * that the fired intent targets EditItemActivity, then starts the editor with that same
     * intent, so the editor gets whatever extras the item screen put on it.
     */
    private EditItemActivity editFromItsScreen(Item item) {
        ViewItemActivity screen = view(item);
        menu(screen, R.id.edit_option);
        Intent edit = nextStarted(screen);
        assertStarted(EditItemActivity.class, edit);
        return start(EditItemActivity.class, edit);
    }

    /** Taps the Lists button: the picker, started for result 204 in EDIT mode. */
    private ShadowActivity.IntentForResult openPicker(EditItemActivity edit) {
        click(edit, R.id.showListsButton);
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        // Robolectric records a start-for-result in its plain started-activity queue as well.
        // Draining it here keeps a later plain-start check from picking up this picker.
        nextStarted(edit);
        assertEquals(204, picker.requestCode);
        assertEquals(ActivityMode.EDIT, picker.intent.getSerializableExtra("activity_mode"));
        return picker;
    }

    @Test
    public void editedTitleAndChosenListAreSavedAndThePickerShowsTheChosenList() throws Exception {
        signedInUser("bob");
        int garden = list("Garden");
        Item bench = item("Garden bench", Rating.LOVE);
        EditItemActivity edit = editFromItsScreen(bench);
        assertEquals("Garden bench", text(edit, R.id.itemTitle));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.listDropDown).getVisibility());

        // The first picker is started from the editor's own request intent, so the checks run
        // against what the editor actually sends.
        ShadowActivity.IntentForResult first = openPicker(edit);
        AssignItemToListActivity picker = start(AssignItemToListActivity.class, first.intent);
        // Before any choice is made, the first list row is not selected.
        assertTrue(!listButton(picker, 0).isSelected());
        pick(picker, 0);
        click(picker, R.id.buttonOk);
        assertTrue(picker.isFinishing());
        // The result must be delivered by hand under Robolectric. Passing the original request
        // intent lets receiveResult match it to request code 204.
        shadowOf(edit).receiveResult(first.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // A second picker, started from the editor's next request, shows row 0 selected. This
        // means the choice made in the first picker survived the round trip.
        AssignItemToListActivity again = start(AssignItemToListActivity.class, openPicker(edit).intent);
        assertTrue(listButton(again, 0).isSelected());

        type(edit, R.id.itemTitle, "Oak garden bench");
        click(edit, R.id.addItemButton);
        // The item is read back only after the editor has finished, so the check sees the
        // completed save.
        waitFor("the save", edit::isFinishing);
        Item saved = items().getItem(me(), bench.getId());
        assertEquals("Oak garden bench", saved.getTitle());
        assertTrue(saved.getListIds().contains(garden));
    }

    @Test
    public void editOpenedWhileTheItemCouldNotBeFetchedStillSavesTheChanges() throws Exception {
        signedInUser("bob");
        Item bench = item("Garden bench", Rating.LOVE);
        // The editor is created while offline, so fetching the item cannot succeed. Going back
        // online before the save checks that the edit still goes through with the item passed in
        // the extras.
        setOnline(false);
        EditItemActivity edit = start(EditItemActivity.class, new Intent(app(), EditItemActivity.class)
                .putExtra("item", bench).putExtra("activity_mode", ActivityMode.EDIT));
        setOnline(true);

        type(edit, R.id.itemTitle, "Oak garden bench");
        click(edit, R.id.addItemButton);
        waitFor("the save", edit::isFinishing);
        assertEquals("Oak garden bench", items().getItem(me(), bench.getId()).getTitle());
    }
}

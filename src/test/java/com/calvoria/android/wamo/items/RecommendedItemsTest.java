/*
 * Checks the recommended-items tab of MyListsActivity. Bob adds an item and recommends it to Anna,
 * which raises Anna's unseen-lists badge to 1. Anna then opens the tab and sees the row with the
 * item and its sender, and the badge drops to 0. Dismissing the row through its confirmation
 * dialog removes the recommendation on the server and the row from the screen.
 */
package com.calvoria.android.wamo.items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.*;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.NotificationBadgeType;
import com.calvoria.android.wamo.enums.Rating;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** I18 items recommended to me: shown on the fourth tab of My Lists, the badge cleared, dismissed. */
public class RecommendedItemsTest extends ItemsTestBase {

    /**
     * Looks only at child views the ListView has laid out and returns the first holding a
     * removeButton, which marks a recommendation row; null means none is shown yet.
     */
    private View row(ListView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.removeButton) != null) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void recommendedItemIsShownClearsTheBadgeAndCanBeDismissed() throws Exception {
        User bob = signedInUser("bob");
        Item bench = item("Garden bench", Rating.LOVE);
        User anna = signedInUser("anna");
        // The recommendation must be made as Bob, so Bob is made current for the call and Anna is
        // restored after it.
        WamoApplication.instance().setCurrentUser(bob);
        items().recommendItem(bob, bench.getId(), new User[] {anna});
        WamoApplication.instance().setCurrentUser(anna);
        // The unseen count is read before the screen opens, so the later 0 is the screen's doing.
        assertEquals(1, WamoApplication.instance().getNumberOfUnseen(NotificationBadgeType.LISTS));
        Thread.sleep(1000); // the badge counts from the second last seen

        MyListsActivity screen = menuScreen();
        // The recommended items are the fourth tab of My Lists.
        click(screen, R.id.recommended_items);
        ListView rows = (ListView) screen.findViewById(R.id.my_lists_recommended).findViewById(R.id.list);
        waitFor("the recommended item", () -> row(rows) != null);
        View row = row(rows);
        assertEquals("Garden bench", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        // The row names the sender with an @ before the username.
        assertEquals("From: @bob", ((TextView) row.findViewById(R.id.userName)).getText().toString());
        assertEquals(0, WamoApplication.instance().getNumberOfUnseen(NotificationBadgeType.LISTS));

        row.findViewById(R.id.removeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Dismiss this Recommendation?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Anna's first page of recommendations on the server is empty after the dismissal.
        assertEquals(0, items().getRecommendItems(anna, 1, new AtomicInteger()).length);
        // One entry stays in the adapter after the row goes, and it is not a recommendation row.
        waitFor("the row gone", () -> rows.getAdapter().getCount() == 1 && row(rows) == null);
    }
}

/*
 * Robolectric tests of HomeActivity's two item streams: "my" stream, which holds items from the
 * people the user follows, and the stream of everyone's items. Items, comments and follows are
 * created through the app's services for several signed-in users before the activity starts.
 * waitForRow polls until an item appears in the list adapter, scrolls it into view in steps the
 * way a finger would, and returns the row view that is bound to it. The row tests then press the
 * row's parts and check either the Intent that is started or the state held by the services, and
 * they look the row up again after any change that rebinds it.
 */
package com.calvoria.android.wamo.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.EmotionUserListActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.interfaces.ICommentService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;
import org.robolectric.Shadows;



/** T1 the home streams, T2 acting on a stream row. */
public class HomeStreamsTest extends AppTestBase {

    /**
     * The returned Item is the same object passed to the service, and later code reads its id from
     * it.
     */
    private Item addItem(User owner, String title, Rating rating) throws Exception {
        Item item = new Item();
        item.setTitle(title);
        item.setRating(rating);
        service(IItemService.class).addItem(owner, item);
        return item;
    }

    private ListView stream(HomeActivity home, int fragment) {
        // The stream's view id resolves straight to a ListView, so the fragment id itself is the
        // list.
        return (ListView) home.findViewById(fragment);
    }

    /** The position of the item with that title in the stream, or -1. */
    private int position(ListView stream, String title) {
        for (int i = 0; i < stream.getAdapter().getCount(); i++) {
            // Adapter entries that are not Items are skipped. Positions still count them, which
            // keeps the result usable as an adapter position.
            if (stream.getAdapter().getItem(i) instanceof Item && title.equals(((Item) stream.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls as a finger does (setSelection would mark the row and its buttons selected). */
    private void scrollTo(ListView stream, int position) {
        // Each step scrolls half the list height (500 px on a 1000 px list) towards the target,
        // and the loop stops once the target is between the first and last visible positions.
        // After 200 steps it gives up without failing, which leaves the check in waitForRow to
        // catch a target that was never reached.
        for (int i = 0; i < 200 && (position < stream.getFirstVisiblePosition() || position > stream.getLastVisiblePosition()); i++) {
            stream.scrollListBy((position < stream.getFirstVisiblePosition() ? -1 : 1) * stream.getHeight() / 2);
            // Idling the main looper lets the list lay out, bind rows and fire its scroll
            // callbacks after each step.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Scrolls the stream to the item's row once it is loaded. */
    private View waitForRow(ListView stream, String title) {
        waitFor("the row of " + title, () -> position(stream, title) >= 0);
        int position = position(stream, title);
        scrollTo(stream, position);
        // Child views are indexed from the first visible position. For example, item 15 with row
        // 12 first visible is child 3.
        View row = stream.getChildAt(position - stream.getFirstVisiblePosition());
        // Checking the title guards against a row bound to a different item once rows are
        // recycled.
        assertEquals(title, text(row, R.id.productName));
        return row;
    }

    private HomeActivity home() {
        // The flag must be set before the activity starts so it is already in place when
        // HomeActivity starts.
        WamoApplication.instance().setBrandsScreenShown(true);
        return start(HomeActivity.class);
    }

    @Test
    public void myWamoShowsTheFollowedPeoplesItemsAndBeInspiredEveryones() throws Exception {
        User bob = signedInUser("bob");
        Item shoes = addItem(bob, "Red shoes", Rating.LOVE);
        service(ICommentService.class).postComment(new Comment(bob, "Love these"), shoes);
        User carl = signedInUser("carl");
        addItem(carl, "Green hat", Rating.WANT);
        User anna = signedInUser("anna");
        // Anna follows bob only, so bob's item belongs in her own stream and carl's item does not.
        service(IUserService.class).follow(anna, bob.getId());

        HomeActivity home = home();
        ListView mine = stream(home, R.id.myStreamFragment);
        View row = waitForRow(mine, "Red shoes");
        assertEquals(-1, position(mine, "Green hat"));
        assertEquals("bob Tester", text(row, R.id.ownerName));
        assertEquals("@bob", text(row, R.id.username));
        assertEquals("Love these", text(row, R.id.latest_comment_text));
        assertEquals("(1)", text(row, R.id.comment_count));
        // The love counter shows 1, from bob's own LOVE rating of his item.
        assertEquals("1", text(row.findViewById(R.id.love_button_container), R.id.emotionButtonCounter));

        click(home, R.id.wamoStreamButton);
        ListView everyone = stream(home, R.id.wamoStreamFragment);
        assertTrue(everyone.isShown());
        View hat = waitForRow(everyone, "Green hat");
        assertEquals("carl Tester", text(hat, R.id.ownerName));
        // Carl's item has no comments, so its latest-comment area is gone instead of showing
        // empty.
        assertEquals(View.GONE, hat.findViewById(R.id.latest_comment).getVisibility());
        assertTrue(position(everyone, "Red shoes") >= 0);
    }

    @Test
    public void scrollingToTheEndOfAStreamLoadsItsNextPage() throws Exception {
        User carl = signedInUser("carl");
        // Twenty-one items are more than the first page loads, so the oldest, "Thing 1", needs a
        // second page.
        for (int i = 1; i <= 21; i++) {
            addItem(carl, "Thing " + i, Rating.NEED);
        }
        signedInUser("anna");
        // As on a device: in touch mode a stream loads its next page only when its end is shown.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HomeActivity home = home();
        click(home, R.id.wamoStreamButton);
        ListView everyone = stream(home, R.id.wamoStreamFragment);
        waitForRow(everyone, "Thing 21");
        // Scrolling to the last adapter entry shows the stream's end, which is what triggers the
        // next page in touch mode.
        scrollTo(everyone, everyone.getAdapter().getCount() - 1);
        View oldest = waitForRow(everyone, "Thing 1");
        assertEquals("carl Tester", text(oldest, R.id.ownerName));
        // Twenty-two adapter entries for 21 items means one entry in the full stream is not an
        // Item.
        assertEquals(22, everyone.getAdapter().getCount());
    }

    @Test
    public void aStreamRowOpensTheItemItsCommentsTheOwnerAndTheRatersAndTakesARatingAndAComment() throws Exception {
        User bob = signedInUser("bob");
        Item shoes = addItem(bob, "Red shoes", Rating.LOVE);
        service(ICommentService.class).postComment(new Comment(bob, "Love these"), shoes);
        User anna = signedInUser("anna");
        service(IUserService.class).follow(anna, bob.getId());
        HomeActivity home = home();
        View row = waitForRow(stream(home, R.id.myStreamFragment), "Red shoes");

        row.findViewById(R.id.itemImage).performClick();
        Intent next = nextStarted(home);
        assertEquals(ViewItemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(shoes.getId(), ((Item) next.getSerializableExtra("item")).getId());
        // Opening the item from its image must not ask the item screen to scroll to the latest
        // comment, whereas opening it from the comment must.
        assertTrue(!next.hasExtra("scroll_to_last_comment"));
        row.findViewById(R.id.latest_comment).performClick();
        next = nextStarted(home);
        assertEquals(ViewItemActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("scroll_to_last_comment", false));

        row.findViewById(R.id.photo).performClick();
        next = nextStarted(home);
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob.getId(), ((User) next.getSerializableExtra("user")).getId());

        View love = row.findViewById(R.id.love_button_container);
        // The counter beside an emotion opens the list of users who gave that rating, with the
        // rating passed as an extra.
        love.findViewById(R.id.emotionCounterButton).performClick();
        next = nextStarted(home);
        assertEquals(EmotionUserListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Rating.LOVE, next.getSerializableExtra("rating"));

        row.findViewById(R.id.want_button_container).findViewById(R.id.emotionButton).performClick();
        // Rating is applied through the service asynchronously, so the test polls the service
        // until anna's rating reads WANT.
        waitFor("the rating", () -> rating(anna, shoes) == Rating.WANT);
        assertEquals("1", text(row.findViewById(R.id.want_button_container), R.id.emotionButtonCounter));

        EditText box = (EditText) row.findViewById(R.id.add_comment);
        box.setText("Where from?");
        // The IME Done action submits the comment, as the keyboard's Done key does.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Comment[] comments = service(ICommentService.class).getComments(anna, shoes.getId());
        assertEquals("Where from?", comments[comments.length - 1].text);
        // After posting, the box must be cleared.
        assertEquals("", box.getText().toString());
        // The stream rebinds after the comment, so the row is fetched again and the old view is no
        // longer used.
        row = waitForRow(stream(home, R.id.myStreamFragment), "Red shoes");
        // The username field now shows anna, as author of the latest comment, where it showed bob
        // before.
        assertEquals("@anna", text(row, R.id.username));
        assertEquals("Where from?", text(row, R.id.latest_comment_text));
        assertEquals("(2)", text(row, R.id.comment_count));
    }

    @Test
    public void offlineARatingFromAStreamRowSaysNoInternet() throws Exception { // B23
        User bob = signedInUser("bob");
        addItem(bob, "Red shoes", Rating.LOVE);
        User anna = signedInUser("anna");
        service(IUserService.class).follow(anna, bob.getId());
        HomeActivity home = home();
        View row = waitForRow(stream(home, R.id.myStreamFragment), "Red shoes");

        // The rows' own view helper reports a failed rating with the app's message.
        setOnline(false);
        // With the app offline, the rating attempt must fail and show the no-internet message
        // instead of changing the rating.
        row.findViewById(R.id.want_button_container).findViewById(R.id.emotionButton).performClick();
        assertEquals(home.getString(R.string.no_internet_connection_provided), toast());
    }

    private Rating rating(User user, Item item) {
        // The checked exception from the service is wrapped, so this method can be called inside
        // the waitFor lambda above.
        try {
            return service(IItemService.class).getItem(user, item.getId()).getRating();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

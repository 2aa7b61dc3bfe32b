/*
 * Tests the item screen's comment box and comment list against the test base's comment store. Each
 * test makes an item owned by one account, signs in a second account, and then opens
 * ViewItemActivity through itemScreen. Results are checked in two places: the store, read back
 * through comments(), and the comments ListView. Rows and toasts that appear later are awaited
 * with waitFor, which polls a condition.
 */
package com.calvoria.android.wamo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.entities.Comment;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;

import org.junit.Test;

/** S1 comment on an item (item screen and stream row), S2 read an item's comments. */
public class CommentsTest extends SocialTestBase {

    /**
     * Starts ViewItemActivity with the item under the "item" extra, the same key every test in
     * this file uses, so each screen shows the item the test just created.
     */
    private ViewItemActivity itemScreen(Item item) {
        return start(ViewItemActivity.class, new Intent(app(), ViewItemActivity.class).putExtra("item", item));
    }

    @Test
    public void commentFromTheItemScreenIsStoredListedAndClearsTheBox() throws Exception {
        Item item = itemOf(account("bob"), "Red bike");
        User anna = signedInUser("anna");
        ViewItemActivity screen = itemScreen(item);

        EditText box = (EditText) screen.findViewById(R.id.add_comment);
        box.setText("Lovely colour");
        // Pressing the editor's done action is what submits the comment; no button is clicked
        // anywhere in this flow.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Reads the comments back as the signed-in user, so a length of 1 shows exactly one post
        // reached the store for this item id, with the typed text and the signed-in author.
        Comment[] stored = comments().getComments(anna, item.getId());
        assertEquals(1, stored.length);
        assertEquals("Lovely colour", stored[0].text);
        assertEquals("anna", stored[0].user.getUserName());
        // The box must be emptied after a successful send, so a second done press would not repost
        // the same text.
        assertEquals("", box.getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.comments_fragment);
        // The new row reaches the list after the store write, so the adapter count is polled until
        // it is 1; only then is the comments title expected to be visible.
        waitFor("the new comment row", () -> list.getAdapter().getCount() == 1);
        assertTrue(screen.findViewById(R.id.commentsTitle).isShown());
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        Item item = itemOf(account("bob"), "Red bike");
        User anna = signedInUser("anna");
        EditText box = (EditText) itemScreen(item).findViewById(R.id.add_comment);

        // The box is never filled, so done is pressed on empty text and the store must still hold
        // zero comments for the item.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(0, comments().getComments(anna, item.getId()).length);
    }

    @Test
    public void commentsAreListedWithTheirAuthorsAndTappingOneOpensTheAuthor() throws Exception {
        User bob = account("bob");
        Item item = itemOf(bob, "Red bike");
        // Both comments go straight into the store before the screen opens, so the list has to
        // load them rather than receive them from the box.
        comments().postComment(new Comment(bob, "My new bike"), item);
        User anna = signedInUser("anna");
        comments().postComment(new Comment(anna, "Nice"), item);
        ViewItemActivity screen = itemScreen(item);

        ListView list = (ListView) screen.findViewById(R.id.comments_fragment);
        waitFor("two comment rows", () -> list.getAdapter().getCount() == 2);
        View first = rowShowing(list, "My new bike");
        assertEquals("@bob", ((TextView) first.findViewById(R.id.comment_user_name)).getText().toString());
        assertNotNull(rowShowing(list, "Nice"));

        // Clicking position 0 stands for tapping the first comment; the next started intent must
        // open PersonActivity with that comment's author under the "user" extra.
        list.performItemClick(first, 0, 0);

        Intent person = nextStarted(screen);
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(bob.getId(), ((User) person.getSerializableExtra("user")).getId());
    }

    @Test
    public void itemWithNoCommentsGetsAnEmptyCommentsList() throws Exception {
        Item item = itemOf(account("bob"), "Red bike");
        signedInUser("anna");
        ListView list = (ListView) itemScreen(item).findViewById(R.id.comments_fragment);
        // The list's height starts as WRAP_CONTENT; a change in height shows that sizing ran, and
        // with no comments the height must then be exactly 0.
        waitFor("the list sized", () -> list.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT);
        assertEquals(0, list.getLayoutParams().height);
    }

    @Test
    public void offlineTheItemScreenStaysOpenWithNoComments() throws Exception {
        Item item = itemOf(account("bob"), "Red bike");
        signedInUser("anna");
        // Going offline before the screen starts makes its very first comment load fail.
        setOnline(false);

        ViewItemActivity screen = itemScreen(item);
        waitFor("the no-internet message", () -> app().getString(R.string.no_internet_connection_provided).equals(toast()));

        // Despite the failed load, the screen must not finish, and the list must be left with an
        // empty adapter.
        assertFalse(screen.isFinishing());
        assertEquals(0, ((ListView) screen.findViewById(R.id.comments_fragment)).getAdapter().getCount());
    }
}

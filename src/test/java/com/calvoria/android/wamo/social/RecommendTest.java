/*
 * Robolectric tests of RecommendActivity, reached from an item's screen or started directly,
 * covering both recommending to mutual followers and inviting a phone contact.
 * recommendFromItemScreen opens the screen by way of the item screen's share option, so the
 * activity receives the Intent the app itself builds. tick finds a follower's row by its "@name"
 * text and presses the row's follow button to select that person. The invite tests register a
 * contacts cursor and the matching resolvable apps first, then feed a picker result back to the
 * screen and check the message Intent it starts.
 */
package com.calvoria.android.wamo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.PopupMenu;
import android.view.ViewGroup;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.RecommendActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.User;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** S3 recommend an item, S4 recommend a list, S11 invite a phone contact from RecommendActivity (B14). */
public class RecommendTest extends SocialTestBase {

    /** ViewItemActivity's more menu, share option: the RecommendActivity it opens. */
    private RecommendActivity recommendFromItemScreen(Item item) throws Exception {
        ViewItemActivity screen = start(ViewItemActivity.class, new Intent(app(), ViewItemActivity.class).putExtra("item", item));
        click(screen, R.id.navigationItemMore);
        // The popup menu is a private field, so it is read by reflection, and its share action is
        // run directly without the popup ever being shown.
        Field more = ViewItemActivity.class.getDeclaredField("morePopupMenu");
        more.setAccessible(true);
        ((PopupMenu) more.get(screen)).getMenu().performIdentifierAction(R.id.share_option, 0);
        Intent intent = nextStarted(screen);
        // Checking the target first means a wrong destination fails here, not later when that
        // Intent is started as RecommendActivity.
        assertEquals(RecommendActivity.class.getName(), intent.getComponent().getClassName());
        // The Intent the item screen produced is started as is, so every extra the app put on it
        // reaches RecommendActivity.
        return start(RecommendActivity.class, intent);
    }

    private void tick(Activity screen, String userName) {
        // rowShowing lays the list out each time it is called, so rows bound after the followers
        // load are found. The row is looked up again on the next line because the lambda's result
        // is not kept.
        waitFor("the row of " + userName, () -> rowShowing((ViewGroup) screen.findViewById(android.R.id.list), "@" + userName) != null);
        rowShowing((ViewGroup) screen.findViewById(android.R.id.list), "@" + userName).findViewById(R.id.followButton).performClick();
    }

    private RecommendedItem[] recommendedTo(User user) throws Exception {
        // The tests read only the returned array's length and its first entry.
        return items().getRecommendItems(user, 1, new AtomicInteger());
    }

    @Test
    public void itemIsRecommendedToTheTickedMutualFollowerAndTheAppGoesHome() throws Exception {
        User bob = account("bob");
        User anna = signedInUser("anna");
        mutual(anna, bob);
        Item item = itemOf(anna, "Red bike");
        RecommendActivity screen = recommendFromItemScreen(item);
        // On entry from an item the connection search bar is hidden, so only the follower list is
        // offered.
        assertFalse(screen.findViewById(R.id.searchForConnectionsBar).isShown());

        tick(screen, "bob");
        click(screen, R.id.recommendButton);

        assertEquals(app().getString(R.string.recommended_item_sent_singular), toast());
        assertEquals("Red bike", recommendedTo(bob)[0].getTitle());
        // HomeActivity is started through the application rather than the screen, so the started
        // activity is taken from the application's shadow.
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nobodyTickedIsRefusedAndTwoTickedGetThePluralMessage() throws Exception {
        User bob = account("bob");
        User carol = account("carol");
        User anna = signedInUser("anna");
        mutual(anna, bob);
        mutual(anna, carol);
        RecommendActivity screen = recommendFromItemScreen(itemOf(anna, "Red bike"));

        // Pressing recommend with no follower ticked must be refused with a message while the
        // screen stays open.
        click(screen, R.id.recommendButton);
        assertEquals(app().getString(R.string.no_mutual_followers_selected), toast());
        assertFalse(screen.isFinishing());

        tick(screen, "bob");
        tick(screen, "carol");
        click(screen, R.id.recommendButton);

        assertEquals(app().getString(R.string.recommended_item_sent_plural), toast());
        // Each ticked follower gets exactly one recommendation, not one per tick.
        assertEquals(1, recommendedTo(bob).length);
        assertEquals(1, recommendedTo(carol).length);
    }

    @Test
    public void phoneContactIsInvitedBySmsWhenOnlySmsIsPossible() throws Exception {
        // Only the phone-contact picker and the SMS viewer become resolvable, so SMS is the only
        // way to invite.
        installApps(true, false);
        // The one fixture row has id 7 and a number padded with spaces.
        RoboCursor phones = contact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, 7L, " 07700 900123 ");
        User anna = signedInUser("anna");
        RecommendActivity screen = start(RecommendActivity.class,
                new Intent(app(), RecommendActivity.class).putExtra("recommend", itemOf(anna, "Red bike")));

        click(screen, R.id.phoneSearchButton);
        Intent pick = nextStarted(screen);
        // The picker must be asked for phone numbers, which matches the cursor's URI registered
        // above.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        // Feeding the picked URI ending in "7" back simulates the user choosing the fixture row.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        Intent sms = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The expected address has no surrounding spaces, so the app must trim the stored number "
        // 07700 900123 ".
        assertEquals("07700 900123", sms.getStringExtra("address"));
        assertEquals(app().getString(R.string.phone_contact_invite_sms), sms.getStringExtra("sms_body"));
        // The app must query the provider with the picked id, 7, as its selection argument and
        // close the cursor afterwards.
        assertEquals("7", phones.selectionArgs[0]);
        assertTrue(phones.isClosed());
    }

    @Test
    public void phoneContactIsInvitedByEmailWhenOnlyEmailIsPossible() throws Exception {
        // Only the email picker and the text/plain send target become resolvable, so email is the
        // only way to invite.
        installApps(false, true);
        RoboCursor emails = contact(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA, 12L, "dana@example.com");
        User anna = signedInUser("anna");
        RecommendActivity screen = start(RecommendActivity.class,
                new Intent(app(), RecommendActivity.class).putExtra("recommend", itemOf(anna, "Red bike")));

        click(screen, R.id.phoneSearchButton);
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "12")));

        Intent mail = nextStarted(screen);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(emails.isClosed());
    }

    @Test
    public void nothingToRecommendFinishes() throws Exception {
        signedInUser("anna");
        // With no "recommend" extra there is nothing to recommend, so the activity must finish
        // itself.
        assertTrue(create(RecommendActivity.class, new Intent(app(), RecommendActivity.class)).isFinishing());
    }
}

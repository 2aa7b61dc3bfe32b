/*
 * Exercises the challenges screen and its rewards tab under Robolectric, against the challenges
 * and rewards the test API server returns for the user anna. Tests reach ChallengesActivity
 * through Home's menu item and keep its controller in a field, so a test can pause and resume the
 * same activity. They find list rows by their text, follow recorded intents screen by screen, and
 * check results both in the views and on the server through the list and user services. tap runs a
 * click and then idles the main looper, so work the click posted, such as dialog handling or list
 * updates, has run before the assertions.
 */
package com.calvoria.android.wamo.challenges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.AssignItemToListActivity;
import com.calvoria.android.wamo.activities.BrowseWebActivity;
import com.calvoria.android.wamo.activities.ChallengesActivity;
import com.calvoria.android.wamo.activities.GrabFromWebActivity;
import com.calvoria.android.wamo.activities.GrabFromWebImageActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.NewItemActivity;
import com.calvoria.android.wamo.activities.ViewChallengeActivity;
import com.calvoria.android.wamo.activities.ViewMyRewardActivity;
import com.calvoria.android.wamo.activities.helpers.HtmlGetter;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;


/** C1-C7: challenges, entering and continuing one, my rewards. */
public class ChallengesTest extends AppTestBase {

    /**
     * Set by openChallenges and reused by tests that pause and resume the screen. It stays null in
     * a test that never opened it.
     */
    private ActivityController<ChallengesActivity> challenges;

    /** Home, then the Challenges item of the menu bar. */
    private ChallengesActivity openChallenges() {
        WamoApplication.instance().setBrandsScreenShown(true);
        HomeActivity home = start(HomeActivity.class);
        ((View) home.findViewById(R.id.challengesNotificationWrapper).getParent()).performClick();
        // The click went to the parent of the badge wrapper, which is the menu item, and is
        // recorded here as a started intent.
        Intent next = nextStarted(home);
        assertEquals(ChallengesActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume. The controller is stored for a later pause and
        // resume.
        challenges = Robolectric.buildActivity(ChallengesActivity.class, next).setup();
        return challenges.get();
    }

    private ListView list(Activity screen, int wrapper) {
        // Both lists use android.R.id.list inside their own wrapper layout, so the wrapper id
        // tells them apart.
        return (ListView) screen.findViewById(wrapper).findViewById(android.R.id.list);
    }

    /** The shown row whose text view (id) reads the given text, or null. */
    private View row(ListView list, int id, String text) {
        // Only the list's child views are searched, which are the rows currently laid out. A row
        // that is not laid out is not found and gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(id);
            // Rows without the text view are skipped instead of failing the scan.
            if (name != null && text.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View waitForRow(ListView list, int id, String text) {
        // Rows appear after the list loads, so the lookup is repeated until it matches and then
        // run once more to return the row.
        waitFor("row " + text, () -> row(list, id, text) != null);
        return row(list, id, text);
    }

    private ViewChallengeActivity openChallenge(ChallengesActivity screen, String title) {
        ListView list = list(screen, R.id.challengesList);
        // The tap goes to the row's clickCatcher view rather than to the row itself.
        waitForRow(list, R.id.challengeName, title).findViewById(R.id.clickCatcher).performClick();
        Intent next = nextStarted(screen);
        assertEquals(ViewChallengeActivity.class.getName(), next.getComponent().getClassName());
        return start(ViewChallengeActivity.class, next);
    }

    private Challenge serverChallenge(User user, String title) throws Exception {
        // Only page 1 of the user's challenges is searched, so a challenge on a later page gives
        // null.
        for (Challenge c : service(IListService.class).getChallenges(user, 1, new AtomicInteger())) {
            if (title.equals(c.getTitle())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void challengesMenuShowsChallengesAndRewardsWithTheirCountsAndClearsTheBadge() throws Exception {
        signedInUser("anna");
        ChallengesActivity screen = openChallenges();

        ListView list = list(screen, R.id.challengesList);
        waitFor("the counts", () -> text(screen, R.id.leftCount).length() > 0);
        // The left count matches the four challenges listed below and the right count the two
        // rewards.
        assertEquals("4", text(screen, R.id.leftCount));
        assertEquals("2", text(screen, R.id.rightCount));
        View branded = waitForRow(list, R.id.challengeName, "Summer picnic kit");
        // The picnic row shows the active invite text, while the reading row shows the preview
        // text.
        assertEquals(screen.getString(R.string.challenge_invite_active), ((TextView) branded.findViewById(R.id.challenge_invite)).getText().toString());
        View unbranded = row(list, R.id.challengeName, "Reading corner");
        assertEquals(screen.getString(R.string.challenge_invite_preview), ((TextView) unbranded.findViewById(R.id.challenge_invite)).getText().toString());
        assertNotNull(row(list, R.id.challengeName, "Coffee lovers"));
        assertNotNull(row(list, R.id.challengeName, "Winter warmers"));

        View badge = screen.findViewById(R.id.challengesNotificationWrapper);
        waitFor("the badge count", () -> ((TextView) badge.findViewById(R.id.numberOfEvents)).getText().length() > 0);
        // Opening the screen clears the badge: its count reads 0 and the wrapper is hidden.
        assertEquals("0", ((TextView) badge.findViewById(R.id.numberOfEvents)).getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void challengeShowsItsDetailsAndAnOldRewardHasNoEnterButton() throws Exception {
        signedInUser("anna");
        ChallengesActivity screen = openChallenges();

        ViewChallengeActivity challenge = openChallenge(screen, "Summer picnic kit");
        assertEquals("Summer picnic kit", text(challenge, R.id.itemName));
        assertEquals("Build a list of five things you want for the perfect summer picnic.", text(challenge, R.id.itemDescription));
        // The page title is the challenge title in upper case.
        assertEquals("SUMMER PICNIC KIT", text(challenge, R.id.pageNameText));
        assertTrue(challenge.findViewById(R.id.itemImage).isShown());
        // A challenge not yet entered shows the enter button and no challenge message.
        assertTrue(challenge.findViewById(R.id.buttonEnterChallenge).isShown());
        assertFalse(challenge.findViewById(R.id.textChallengeMessage).isShown());

        ViewChallengeActivity old = openChallenge(screen, "Winter warmers");
        assertEquals("Winter warmers", text(old, R.id.itemName));
        // The older challenge has no enter button at all.
        assertEquals(View.GONE, old.findViewById(R.id.buttonEnterChallenge).getVisibility());
    }

    @Test
    public void enteringAfterTheConfirmationIsStoredAndOpensTheWebGrabAtTheChallengeAddress() throws Exception {
        User anna = signedInUser("anna");
        ViewChallengeActivity challenge = openChallenge(openChallenges(), "Summer picnic kit");

        click(challenge, R.id.buttonEnterChallenge);
        // Entering first asks for confirmation in an alert dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE)::performClick);

        // The grab screen starts only after the entry request, so the test polls with peek, which
        // leaves the intent in place for nextStarted.
        waitFor("the grab screen", () -> shadowOf(challenge).peekNextStartedActivity() != null);
        Intent grab = nextStarted(challenge);
        assertEquals(GrabFromWebActivity.class.getName(), grab.getComponent().getClassName());
        Challenge sent = (Challenge) grab.getSerializableExtra("challenge");
        // The grab opens the challenge's own URL, and the challenge itself travels as a
        // serializable extra.
        assertEquals(sent.getUrl(), grab.getData().toString());
        assertTrue(sent.getUrl().endsWith("/seed/picnic.html"));
        assertEquals(challenge.getString(R.string.enter_challenge_message), ShadowToast.getTextOfLatestToast());
        // The server now records the challenge as entered.
        assertTrue(serverChallenge(anna, "Summer picnic kit").getEntered());
    }

    @Test
    public void cancellingTheConfirmationEntersNothingAndAFailedEntryStillOpensTheGrab() throws Exception {
        User anna = signedInUser("anna");
        ViewChallengeActivity challenge = openChallenge(openChallenges(), "Summer picnic kit");

        click(challenge, R.id.buttonEnterChallenge);
        // The enter button is disabled while the dialog is up and enabled again by Cancel.
        assertFalse(challenge.findViewById(R.id.buttonEnterChallenge).isEnabled());
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)::performClick);
        assertTrue(challenge.findViewById(R.id.buttonEnterChallenge).isEnabled());
        assertNull(nextStarted(challenge));
        // Cancel sends nothing: no screen starts and the server still has the challenge as not
        // entered.
        assertFalse(serverChallenge(anna, "Summer picnic kit").getEntered());

        server.reset(); // the session is gone: the server refuses the entry
        click(challenge, R.id.buttonEnterChallenge);
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
        waitFor("the grab screen", () -> shadowOf(challenge).peekNextStartedActivity() != null);
        assertEquals(GrabFromWebActivity.class.getName(), nextStarted(challenge).getComponent().getClassName());
        // Even when the entry is refused, the grab screen opens, with the failure toast instead of
        // the success one.
        assertEquals(challenge.getString(R.string.enter_challenge_failure), ShadowToast.getTextOfLatestToast());
        // The continue message stays hidden because the entry was not recorded.
        assertFalse(challenge.findViewById(R.id.textChallengeMessage).isShown());
    }

    @Test
    public void continuingPutsTheGrabbedItemIntoTheChallengeListAndGoesBackToChallenges() throws Exception {
        User anna = signedInUser("anna");
        // Entering through the service before opening makes the screen show its continue state.
        service(IUserService.class).enterChallenge(anna, serverChallenge(anna, "Summer picnic kit"));
        ViewChallengeActivity challenge = openChallenge(openChallenges(), "Summer picnic kit");
        assertEquals(challenge.getString(R.string.continue_challenge), text(challenge, R.id.buttonEnterChallenge));
        assertTrue(challenge.findViewById(R.id.textChallengeMessage).isShown());

        click(challenge, R.id.buttonEnterChallenge);
        Intent next = nextStarted(challenge);
        // Continuing skips the dialog and opens the grab at the challenge address.
        assertTrue(next.getData().toString().endsWith("/seed/picnic.html"));
        GrabFromWebActivity web = start(GrabFromWebActivity.class, next);
        click(web, R.id.camera);
        // No page loads or script runs here: the shadow WebView takes the javascript: address as its page
        // address, so the test puts the page back, and hands the page's HTML to the app's JavaScript interface.
        WebView browser = (WebView) web.findViewById(R.id.browserView);
        Shadows.shadowOf(browser).pushEntryToHistory(next.getDataString());
        ((HtmlGetter) Shadows.shadowOf(browser).getJavascriptInterface("HtmlViewer")).extractImgTags(page());
        // The image picker starts after the HTML has been handled, so the test polls for it.
        waitFor("the image picker", () -> shadowOf(web).peekNextStartedActivity() != null);
        GrabFromWebImageActivity picker = start(GrabFromWebImageActivity.class, nextStarted(web));
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // The grid fills after the picker starts, so the test waits for at least one cell.
        waitFor("the page's image", () -> grid.getChildCount() > 0);
        // performItemClick on cell 0, at position 0 with id 0, picks the page's only picture.
        tap(() -> grid.performItemClick(grid.getChildAt(0), 0, 0));
        next = nextStarted(picker);
        assertEquals(NewItemActivity.class.getName(), next.getComponent().getClassName());
        NewItemActivity newItem = start(NewItemActivity.class, next);
        type(newItem, R.id.itemTitle, "Picnic blanket");
        // Clicks the emotion button inside the want container before adding the item.
        newItem.findViewById(R.id.want_button_container).findViewById(R.id.emotionButton).performClick();
        click(newItem, R.id.addItemButton);
        next = nextStarted(newItem);
        assertEquals(AssignItemToListActivity.class.getName(), next.getComponent().getClassName());
        AssignItemToListActivity assign = start(AssignItemToListActivity.class, next);
        ListView lists = ((ListFragment) assign.getSupportFragmentManager().findFragmentById(R.id.listFragment)).getListView();
        // Waits until the lists fragment shows more than one row before confirming.
        waitFor("the lists", () -> lists.getChildCount() > 1);
        // OK is pressed without picking a list. The check below expects the item to land in the
        // challenge's list.
        click(assign, R.id.buttonOk);
        waitFor("the way back", () -> shadowOf(assign).peekNextStartedActivity() != null);
        next = nextStarted(assign);
        // After assigning, the app returns to Challenges.
        assertEquals(ChallengesActivity.class.getName(), next.getComponent().getClassName());

        ItemListWithItemIds picnic = null;
        for (ItemListWithItemIds l : service(IListService.class).getLists(anna, 1, new AtomicInteger())) {
            // The challenge's list is found by its challenge id. If none matches, picnic stays
            // null and the next line throws.
            if (l.getChallengeId() == serverChallenge(anna, "Summer picnic kit").getId()) picnic = l;
        }
        // Exactly one item id, the grabbed picture.
        assertEquals(1, picnic.getItemIds().length);
    }

    @Test
    public void myRewardsAreShownAndShownAfreshWhenTheScreenResumes() throws Exception {
        User anna = signedInUser("anna");
        ChallengesActivity screen = openChallenges();
        click(screen, R.id.rewardsButton);
        // The rewards button shows the rewards wrapper.
        assertTrue(screen.findViewById(R.id.myRewardsWrapper).isShown());
        ListView rewards = list(screen, R.id.myRewardsWrapper);
        View coffee = waitForRow(rewards, R.id.reward_name, "Free coffee");
        assertEquals("One free coffee at any Bean There shop.", ((TextView) coffee.findViewById(R.id.challenge_description)).getText().toString());
        assertNotNull(row(rewards, R.id.reward_name, "10% off outdoor gear"));

        // B22: the reward is removed elsewhere; back on this screen the list is fetched again.
        IListService lists = service(IListService.class);
        // Deletes the first reward on the server behind the screen. The shown list keeps it until
        // it fetches again.
        lists.deleteMyReward(anna, lists.getMyRewards(anna, 1, new AtomicInteger())[0]);
        // Pausing and resuming the same controller makes the screen fetch its rewards again.
        challenges.pause().resume();
        waitFor("the fresh rewards", () -> row(rewards, R.id.reward_name, "Free coffee") == null);
        assertNotNull(row(rewards, R.id.reward_name, "10% off outdoor gear"));
    }

    @Test
    public void aRewardOpensWithItsPageOnTheWeb() throws Exception {
        signedInUser("anna");
        ChallengesActivity screen = openChallenges();
        click(screen, R.id.rewardsButton);
        waitForRow(list(screen, R.id.myRewardsWrapper), R.id.reward_name, "Free coffee").performClick();
        Intent next = nextStarted(screen);
        assertEquals(ViewMyRewardActivity.class.getName(), next.getComponent().getClassName());

        ViewMyRewardActivity reward = start(ViewMyRewardActivity.class, next);
        assertEquals("Free coffee", text(reward, R.id.itemName));
        assertEquals("One free coffee at any Bean There shop.", text(reward, R.id.itemDescription));
        // On the reward screen the enter button carries the see-on-web label.
        assertEquals(reward.getString(R.string.see_on_web), text(reward, R.id.buttonEnterChallenge));
        click(reward, R.id.buttonEnterChallenge);
        next = nextStarted(reward);
        assertEquals(BrowseWebActivity.class.getName(), next.getComponent().getClassName());
        // The browser opens the reward's page address.
        assertTrue(next.getDataString().endsWith("/seed/prize-coffee.html"));
    }

    @Test
    public void aRewardIsRemovedOnlyAfterTheConfirmation() throws Exception {
        User anna = signedInUser("anna");
        ChallengesActivity screen = openChallenges();
        click(screen, R.id.rewardsButton);
        ListView rewards = list(screen, R.id.myRewardsWrapper);

        // The row's addButton opens the remove confirmation, as the dialog message shows.
        tap(waitForRow(rewards, R.id.reward_name, "Free coffee").findViewById(R.id.addButton)::performClick);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this Reward?", Shadows.shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)::performClick);
        // Cancel leaves both rewards on the server.
        assertEquals(2, service(IListService.class).getMyRewards(anna, 1, new AtomicInteger()).length);

        tap(row(rewards, R.id.reward_name, "Free coffee").findViewById(R.id.addButton)::performClick);
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
        // The row disappears only after the server call, so the test waits for it.
        waitFor("the row to go", () -> row(rewards, R.id.reward_name, "Free coffee") == null);
        assertNotNull(row(rewards, R.id.reward_name, "10% off outdoor gear"));
        MyReward[] left = service(IListService.class).getMyRewards(anna, 1, new AtomicInteger());
        assertEquals(1, left.length);
        assertEquals("10% off outdoor gear", left[0].getTitle());
    }

    /** The page at a challenge's address, with one embedded 200x200 picture. */
    private static String page() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The 200x200 JPEG is embedded as a base64 data URI in a single img tag. NO_WRAP keeps
        // line breaks out of the src attribute.
        return "<body><img src=\"data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\"></body>";
    }

    private void tap(Runnable action) {
        action.run();
        // Idling the main looper runs everything the action posted before the test checks the
        // outcome.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the activity's ShadowActivity, which the tests use for peekNextStartedActivity.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(Activity a) {
        return org.robolectric.Shadows.shadowOf(a);
    }
}

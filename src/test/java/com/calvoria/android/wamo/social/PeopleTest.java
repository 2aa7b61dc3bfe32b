/*
 * Drives the people screens through Robolectric: connections, person profiles, following and
 * followers lists, connect search, recommended rows and grid, and contact invites. Each test seeds
 * accounts, follows and lists through the users() and lists() stores, signs in, and then opens
 * screens. Screens are reached the way a user would: a view is clicked, and the intent captured by
 * nextStarted is started as the next activity. Results are checked both on views, found by the
 * user name a row shows, and in the store through following(). Data that loads later is always
 * awaited with waitFor conditions rather than read at once.
 */
package com.calvoria.android.wamo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.ConnectActivity;
import com.calvoria.android.wamo.activities.ConnectionsActivity;
import com.calvoria.android.wamo.activities.FeaturedActivity;
import com.calvoria.android.wamo.activities.FollowingFollowersActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.NotificationBadgeType;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** S5 connections, S6 follow/unfollow, S7 profile, S8 followers/following, S9 search, S10 recommended, S11 invite (ConnectActivity). */
public class PeopleTest extends SocialTestBase {

    /**
     * Reads only page 1 of the users followed by who, viewed as who, and discards the
     * AtomicInteger's value. The exact-list comparisons that use it therefore hold only while who
     * follows few enough users to fit on one page.
     */
    private List<String> following(User who) throws Exception {
        List<String> names = new ArrayList<>();
        for (User u : users().getUsersFollowedBy(who, who, 1, new AtomicInteger())) names.add(u.getUserName());
        return names;
    }

    private PersonActivity profile(User user) {
        // Opens PersonActivity with the given user under the "user" extra, the key that the
        // following-list screen is also started with.
        return start(PersonActivity.class, new Intent(app(), PersonActivity.class).putExtra("user", user));
    }

    private ConnectionsActivity connectionsFromHome() {
        // Sets the brands-screen flag before HomeActivity starts; with it set, clicking the
        // connections menu action must launch ConnectionsActivity, which the assert below checks.
        WamoApplication.instance().setBrandsScreenShown(true);
        HomeActivity home = start(HomeActivity.class);
        Toolbar bar = (Toolbar) home.findViewById(R.id.menu_bar);
        // The click goes to the menu item's action view, not to the menu item itself.
        bar.getMenu().findItem(R.id.connections_menu_item).getActionView().performClick();
        Intent intent = nextStarted(home);
        assertEquals(ConnectionsActivity.class.getName(), intent.getComponent().getClassName());
        return start(ConnectionsActivity.class, intent);
    }

    @Test
    public void connectionsShowWhomIFollowAndMyFollowersAndOpeningFollowersClearsTheBadge() throws Exception {
        User bob = account("bob");
        User carol = account("carol");
        User anna = signedInUser("anna");
        users().follow(anna, bob.getId());
        users().follow(carol, anna.getId());
        Thread.sleep(1100); // the unseen-followers count is asked for by the second
        // Before any screen opens, the badge count is 1, from the single account that follows the
        // signed-in user.
        assertEquals(1, WamoApplication.instance().getNumberOfUnseen(NotificationBadgeType.CONNECTIONS));

        ConnectionsActivity screen = connectionsFromHome();
        // Both lists use the same list id, so each is looked up inside its own container: the left
        // one holds whom the user follows, the right one the user's followers.
        ListView followingList = (ListView) screen.findViewById(R.id.leftContainer).findViewById(R.id.list);
        ListView followersList = (ListView) screen.findViewById(R.id.rightContainer).findViewById(R.id.list);
        waitFor("both counts", () -> "1".equals(((TextView) screen.findViewById(R.id.rightCount)).getText().toString()));
        assertEquals("1", ((TextView) screen.findViewById(R.id.leftCount)).getText().toString());
        waitFor("bob's row", () -> rowShowing(followingList, "@bob") != null);
        // A selected follow button marks someone the user already follows. The follower at 194 is
        // not followed back, so that row's button must be unselected.
        assertTrue(rowShowing(followingList, "@bob").findViewById(R.id.followButton).isSelected());

        // Opening the followers tab must reset the unseen connections count to 0.
        click(screen, R.id.followersButton);
        waitFor("carol's row", () -> rowShowing(followersList, "@carol") != null);
        assertFalse(rowShowing(followersList, "@carol").findViewById(R.id.followButton).isSelected());
        assertEquals(0, WamoApplication.instance().getNumberOfUnseen(NotificationBadgeType.CONNECTIONS));
    }

    @Test
    public void followAndUnfollowFromAPersonRowChangeTheButtonAndTheServer() throws Exception {
        User carol = account("carol");
        User anna = signedInUser("anna");
        users().follow(carol, anna.getId());
        ConnectionsActivity screen = start(ConnectionsActivity.class);
        click(screen, R.id.followersButton);
        ListView followersList = (ListView) screen.findViewById(R.id.rightContainer).findViewById(R.id.list);
        waitFor("carol's row", () -> rowShowing(followersList, "@carol") != null);
        View button = rowShowing(followersList, "@carol").findViewById(R.id.followButton);

        // The first click follows the person. The button state and the store are asserted at once,
        // while the left count only updates later and is polled.
        button.performClick();
        assertTrue(button.isSelected());
        assertEquals(Arrays.asList("carol"), following(anna));
        waitFor("the following count", () -> "1".equals(((TextView) screen.findViewById(R.id.leftCount)).getText().toString()));

        // The second click on the same button unfollows, clearing both the selection and the store
        // entry.
        button.performClick();
        assertFalse(button.isSelected());
        assertEquals(Arrays.asList(), following(anna));
    }

    @Test
    public void profileShowsThePersonAndFollowingThemShowsTheirCounters() throws Exception {
        User bob = account("bob");
        ItemList list = new ItemList();
        list.setTitle("Bikes");
        // Only a public list is created, so it is expected in the profile's lists fragment once
        // loaded.
        list.makePublic();
        lists().createList(bob, list);
        User anna = signedInUser("anna");
        // The profiled account already follows the signed-in user, so the follows view must show
        // while the action button is visible and the counters are hidden.
        users().follow(bob, anna.getId());
        PersonActivity screen = profile(bob);
        waitFor("the name", () -> "@bob".equals(((TextView) screen.findViewById(R.id.userName)).getText().toString()));
        assertEquals("bob Tester", ((TextView) screen.findViewById(R.id.userFullName)).getText().toString());
        assertTrue(screen.findViewById(R.id.follows).isShown());
        assertTrue(screen.findViewById(R.id.userActionButton).isShown());
        assertFalse(screen.findViewById(R.id.personFollowingFollowersButtons).isShown());
        waitFor("bob's list", () -> rowShowing((ViewGroup) screen.findViewById(R.id.fragmentMyLists), "Bikes") != null);

        // Following from the profile hides the action button and reveals the counters. Each
        // counter reads 1: the right one counts followers (the signed-in user), the left one
        // counts whom this person follows (again the signed-in user).
        click(screen, R.id.userAction);
        waitFor("the counters", () -> screen.findViewById(R.id.personFollowingFollowersButtons).isShown());

        assertEquals(Arrays.asList("bob"), following(anna));
        assertFalse(screen.findViewById(R.id.userActionButton).isShown());
        assertEquals("1", ((TextView) screen.findViewById(R.id.rightButtonContainer).findViewById(R.id.counter)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.leftButtonContainer).findViewById(R.id.counter)).getText().toString());
    }

    @Test
    public void verifiedPersonShowsTheBadge() throws Exception {
        User anna = signedInUser("anna");
        // The first search result for this query is opened as a profile and must show the verified
        // overlay.
        PersonActivity screen = profile(users().search("greenfield", anna, 1, new AtomicInteger())[0]);
        waitFor("the badge", () -> screen.findViewById(R.id.verifiedUserImageOverlay).isShown());
    }

    @Test
    public void countersOpenThePersonsFollowingAndFollowers() throws Exception {
        User bob = account("bob");
        User carol = account("carol");
        User anna = signedInUser("anna");
        users().follow(anna, bob.getId());
        users().follow(bob, carol.getId());
        PersonActivity screen = profile(bob);
        waitFor("the counters", () -> screen.findViewById(R.id.personFollowingFollowersButtons).isShown());

        // The left counter opens whom this person follows; the intent's "command" extra is
        // asserted to equal 203 and then used to start the list screen.
        screen.findViewById(R.id.leftButtonContainer).findViewById(R.id.peopleButton).performClick();
        Intent intent = nextStarted(screen);
        assertEquals(203, intent.getIntExtra("command", 0));
        FollowingFollowersActivity followingOfBob = start(FollowingFollowersActivity.class, intent);
        waitFor("carol's row", () -> rowShowing(followingOfBob.getListView(), "@carol") != null);

        screen.findViewById(R.id.rightButtonContainer).findViewById(R.id.peopleButton).performClick();
        FollowingFollowersActivity followersOfBob = start(FollowingFollowersActivity.class, nextStarted(screen));
        waitFor("anna's row", () -> rowShowing(followersOfBob.getListView(), "@anna") != null);
        // The signed-in user's own row in the followers list must hide its follow button.
        assertFalse(rowShowing(followersOfBob.getListView(), "@anna").findViewById(R.id.followButton).isShown());
    }

    @Test
    public void followersScreenWithoutUserOrCommandCloses() throws Exception {
        User anna = signedInUser("anna");
        // Started with no extras, and again with only "user" but no "command", the screen must
        // finish at once both times.
        assertTrue(start(FollowingFollowersActivity.class).isFinishing());
        assertTrue(start(FollowingFollowersActivity.class,
                new Intent(app(), FollowingFollowersActivity.class).putExtra("user", anna)).isFinishing());
    }

    private ConnectActivity connectFromConnections() {
        ConnectionsActivity connections = start(ConnectionsActivity.class);
        // Reaches ConnectActivity through the connections screen's search navigation and then
        // starts the intent that click launched.
        click(connections, R.id.navigationSearch);
        return start(ConnectActivity.class, nextStarted(connections));
    }

    @Test
    public void searchShowsMatchingPeopleAndClearingItHidesThem() throws Exception {
        signedInUser("anna");
        ConnectActivity screen = connectFromConnections();
        View results = screen.findViewById(R.id.connect_search_fragment);
        // Search results stay hidden until a query is typed.
        assertFalse(results.isShown());

        type(screen, R.id.searchQuery, "lopez");
        waitFor("maria's row", () -> results.isShown() && rowShowing((ViewGroup) results, "@maria") != null);
        assertNull(rowShowing((ViewGroup) results, "@tom"));

        // Typing an empty query must hide the results again.
        type(screen, R.id.searchQuery, "");
        waitFor("the results to hide", () -> !results.isShown());
    }

    @Test
    public void searchPagesThroughManyMatches() throws Exception {
        // Creates 22 extra accounts matching the query. The expected count of 23 is reached only
        // once a second page loads; laidOut runs inside each poll, so the list is laid out again
        // before its count is read.
        for (int i = 0; i < 22; i++) account("fan" + i);
        signedInUser("anna");
        ConnectActivity screen = connectFromConnections();
        ListView results = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.connect_search_fragment)).getListView();

        type(screen, R.id.searchQuery, "fan");
        waitFor("the second page", () -> laidOut(results).getAdapter().getCount() == 23);
    }

    @Test
    public void searchPageThatCannotLoadSaysNoInternet() throws Exception {
        for (int i = 0; i < 22; i++) account("fan" + i);
        signedInUser("anna");
        ConnectActivity screen = connectFromConnections();
        ListView results = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.connect_search_fragment)).getListView();
        type(screen, R.id.searchQuery, "fan");
        // Waits for the first page to arrive, then goes offline. The toast is asserted right after
        // the list is laid out again, so that layout must be what tries to load the next page.
        waitFor("the first page", () -> results.getAdapter().getCount() > 1);

        setOnline(false);
        laidOut(results);
        assertEquals(app().getString(R.string.no_internet_connection_provided), toast());
    }

    /** The cells of a recommended row or grid, by user name, once loaded. */
    private View cell(RecyclerView recycler, String userName) {
        // Each cell's following indicator carries its User as the view tag, and cells are matched
        // on that user's name. Null is returned while no matching cell is laid out, which makes
        // this helper usable inside waitFor.
        laidOut(recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View tag = recycler.getChildAt(i).findViewById(R.id.following_indicator);
            if (userName.equals(((User) tag.getTag()).getUserName())) return recycler.getChildAt(i);
        }
        return null;
    }

    @Test
    public void recommendedRowsShowBrandsCommunitiesAndPeopleAndFollowFromACell() throws Exception {
        User anna = signedInUser("anna");
        ConnectActivity screen = connectFromConnections();
        RecyclerView brands = (RecyclerView) screen.findViewById(R.id.recommended_brands).findViewById(R.id.connect_recycler);
        RecyclerView communities = (RecyclerView) screen.findViewById(R.id.recommended_communities).findViewById(R.id.connect_recycler);
        RecyclerView people = (RecyclerView) screen.findViewById(R.id.recommended_people).findViewById(R.id.connect_recycler);
        // Each recommended row is polled separately because each one loads on its own.
        waitFor("the brands", () -> cell(brands, "beanthere") != null);
        waitFor("the communities", () -> cell(communities, "bookclub") != null);
        waitFor("the people", () -> cell(people, "maria") != null);
        // The people row must hold exactly 3 cells.
        assertEquals(3, people.getAdapter().getItemCount());

        // Following from a recommended cell changes the store at once; a second click must leave
        // the following list empty again.
        View followButton = cell(brands, "beanthere").findViewById(R.id.followButton);
        followButton.performClick();
        assertTrue(followButton.isSelected());
        assertEquals(Arrays.asList("beanthere"), following(anna));
        followButton.performClick();
        assertEquals(Arrays.asList(), following(anna));

        // The communities row's view-all link starts FeaturedActivity, passing the row's own view
        // id as "featured_type_id". The grid must hold 2 cells and a title equal, ignoring case,
        // to the recommended-communities string.
        screen.findViewById(R.id.recommended_communities).findViewById(R.id.connections_type_view_all).performClick();
        Intent intent = nextStarted(screen);
        assertEquals(R.id.recommended_communities, intent.getIntExtra("featured_type_id", 0));
        FeaturedActivity grid = start(FeaturedActivity.class, intent);
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.connect_recycler);
        waitFor("the grid", () -> cell(cells, "homecooks") != null);
        assertEquals(2, cells.getAdapter().getItemCount());
        assertTrue(app().getString(R.string.recommended_communities).equalsIgnoreCase(((TextView) grid.findViewById(R.id.pageNameText)).getText().toString()));
    }

    @Test
    public void offlineProfileRecommendedRowsAndGridStayOpenAndEmpty() throws Exception {
        User bob = account("bob");
        signedInUser("anna");
        setOnline(false);

        PersonActivity person = profile(bob);
        ConnectActivity connect = start(ConnectActivity.class);
        FeaturedActivity grid = start(FeaturedActivity.class);
        // No view condition exists offline, so waitFor simply lets 2 seconds of wall time pass
        // while the three screens' loaders run.
        long end = System.currentTimeMillis() + 2000;
        waitFor("the loaders to finish", () -> System.currentTimeMillis() > end);

        // Every offline screen must stay open and empty: no profile name, no recommended people,
        // no grid cells.
        assertEquals("", ((TextView) person.findViewById(R.id.userName)).getText().toString());
        assertEquals(0, ((RecyclerView) connect.findViewById(R.id.recommended_people).findViewById(R.id.connect_recycler)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) grid.findViewById(R.id.connect_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void phoneContactIsInvitedByEmailAfterChoosingEmail() throws Exception {
        // Under this setup, the phone button shows a chooser dialog; item 1 of that dialog leads
        // to an email contact pick.
        installApps(true, true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Stubs the email content URI with a single row whose id is 12; the flow must query with
        // that id and close the cursor.
        RoboCursor emails = contact(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA, 12L, "dana@example.com");
        signedInUser("anna");
        ConnectActivity screen = connectFromConnections();

        click(screen, R.id.phoneSearchButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted(screen);
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.getData());
        // Returns the picked contact as the content URI with the row id appended; the screen must
        // then start an ACTION_SEND with the stubbed address and the invite subject and body
        // strings.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "12")));

        Intent mail = nextStarted(screen);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app().getString(R.string.phone_contact_invite_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app().getString(R.string.phone_contact_invite_email), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The cursor query's first selection argument must be the id taken from the returned URI.
        assertEquals("12", emails.selectionArgs[0]);
        assertTrue(emails.isClosed());
    }

    @Test
    public void phoneContactIsInvitedBySmsWhenOnlySmsIsPossible() throws Exception {
        // With this setup, no dialog item is clicked: the phone button starts the pick directly.
        installApps(true, false);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor phones = contact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, 7L, "07700 900123");
        signedInUser("anna");
        ConnectActivity screen = connectFromConnections();

        click(screen, R.id.phoneSearchButton);
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        // The next intent must carry the stubbed number under "address", and the phone cursor must
        // be closed afterwards.
        assertEquals("07700 900123", nextStarted(screen).getStringExtra("address"));
        assertTrue(phones.isClosed());
    }
}

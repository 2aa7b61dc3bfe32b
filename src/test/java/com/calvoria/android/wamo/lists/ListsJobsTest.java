/*
 * Covers the list screens end to end against the test server: My Lists and its tabs, creating and
 * editing lists with photo and members, deleting, viewing, following, reporting, another user's
 * lists and the emotion lists. Setup goes straight to IListService, IUserService and IItemService
 * through newList, newItem and service(), each call acting as the user passed in. The screens act
 * as WamoApplication's current user, the one signedInUser set last, so the order of sign-ins
 * decides who is viewing. Screens are opened from intents that earlier screens started or that
 * openList builds. Picker results are handed back with receiveResult, and rowWithText finds rows
 * by their text across the whole adapter.
 */
package com.calvoria.android.wamo.lists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.AssignListToUserActivity;
import com.calvoria.android.wamo.activities.EditListActivity;
import com.calvoria.android.wamo.activities.EmotionListActivity;
import com.calvoria.android.wamo.activities.GrabFromCameraActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.ListItemsActivity;
import com.calvoria.android.wamo.activities.ListsActivity;
import com.calvoria.android.wamo.activities.NewListActivity;
import com.calvoria.android.wamo.activities.PersonActivity;
import com.calvoria.android.wamo.activities.ViewItemActivity;
import com.calvoria.android.wamo.activities.MyListsActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.ActionFailedException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;


/** L1-L11: lists. */
public class ListsJobsTest extends AppTestBase {

    @Test
    public void myListsShowsMyListsWithTheirItemCountsAndARowOpensTheList() throws Exception {
        User me = signedInUser("anna");
        // newList returns the server id, which the tests use to check where things were saved.
        int picnic = newList(me, "Picnic", "public");
        newItem(me, "Basket", picnic);
        newItem(me, "Blanket", picnic);
        // Books is private, yet it still shows among its owner's own lists.
        newList(me, "Books", "private");

        WamoApplication.instance().setBrandsScreenShown(true);
        HomeActivity home = start(HomeActivity.class);
        ((Toolbar) home.findViewById(R.id.menu_bar)).getMenu().findItem(R.id.my_lists_menu_item).getActionView().performClick();
        MyListsActivity screen = start(MyListsActivity.class, nextStarted(home));
        ListView rows = (ListView) screen.findViewById(R.id.fragmentMyLists).findViewById(android.R.id.list);
        // Waiting for Books makes sure the rows have loaded before Picnic is read.
        waitFor("my lists", () -> rowWithText(rows, "Books") != null);
        View row = rowWithText(rows, "Picnic");
        // Two items added to Picnic give the plural "2 items".
        assertEquals("2 items", ((TextView) row.findViewById(R.id.itemNumber)).getText().toString());
        // One's own list has no follow button.
        assertEquals(View.GONE, row.findViewById(R.id.followButton).getVisibility());

        row.findViewById(R.id.listBackground).performClick();
        Intent open = nextStarted(screen);
        assertEquals(ListItemsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(picnic, (int) ((ItemList) open.getSerializableExtra("list")).getId());
    }

    @Test
    public void myListsBeyondTheFirstPageLoadWhenTheEndIsShown() throws Exception {
        User me = signedInUser("anna");
        // Twenty-one lists, which the test expects to span more than one page.
        for (int i = 1; i <= 21; i++) newList(me, "List " + i, "public");

        MyListsActivity screen = start(MyListsActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.fragmentMyLists).findViewById(android.R.id.list);
        waitFor("the second page", () -> rowWithText(rows, "List 21") != null);
        // 21 list rows plus one more entry in the adapter.
        assertEquals(21 + 1, rows.getAdapter().getCount());
    }

    @Test
    public void groupListSharedWithMeIsShownAndLeavingItRemovesIt() throws Exception {
        User bob = signedInUser("bob");
        int trip = newList(bob, "Trip", "group");
        User me = signedInUser("anna");
        // Bob shares his group list with Anna by recommending it to her id.
        service(IListService.class).recommendList(bob, trip, new int[] {me.getId()});
        // Anna's own group list must not appear under shared with me.
        newList(me, "Mine", "group");

        MyListsActivity screen = start(MyListsActivity.class);
        click(screen, R.id.shared_with_me);
        ListView rows = (ListView) screen.findViewById(R.id.my_lists_shared).findViewById(R.id.list);
        waitFor("the shared list", () -> rowWithText(rows, "Trip") != null);
        assertEquals(null, rowWithText(rows, "Mine"));

        // Leaving goes through the Leave Group List dialog.
        confirm(rowWithText(rows, "Trip").findViewById(R.id.removeButton), "Leave Group List?");
        // After leaving, one entry remains in the adapter, and it is not Trip.
        waitFor("the row to go", () -> rows.getAdapter().getCount() == 1 && rowWithText(rows, "Trip") == null);
        assertEquals(0, service(IListService.class).getGroupLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void followedListIsShownAndUnfollowingItRemovesIt() throws Exception {
        User bob = signedInUser("bob");
        int picnic = newList(bob, "Picnic", "public");
        User me = signedInUser("anna");
        // Anna follows Bob's list directly on the server; listOf reads it as Anna, the current
        // user.
        service(IListService.class).followList(me, listOf(bob, picnic));

        MyListsActivity screen = start(MyListsActivity.class);
        click(screen, R.id.followed_lists);
        ListView rows = (ListView) screen.findViewById(R.id.my_lists_followed).findViewById(R.id.list);
        waitFor("the followed list", () -> rowWithText(rows, "Picnic") != null);

        confirm(rowWithText(rows, "Picnic").findViewById(R.id.removeButton), "Unfollow List?");
        waitFor("the row to go", () -> rowWithText(rows, "Picnic") == null);
        assertEquals(0, service(IListService.class).getFollowedLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void createGroupListWithPhotoAndMembersChosenAmongMutualFollowers() throws Exception {
        User bob = signedInUser("bob");
        User me = signedInUser("anna");
        // The follows go both ways because the member picker offers mutual followers, and Bob must
        // be one.
        service(IUserService.class).follow(me, bob.getId());
        service(IUserService.class).follow(bob, me.getId());

        MyListsActivity lists = start(MyListsActivity.class);
        click(lists, R.id.navigationCreateList);
        NewListActivity screen = start(NewListActivity.class, nextStarted(lists));
        type(screen, R.id.newListName, "Trip");
        type(screen, R.id.newListDescription, "Things for the trip");
        click(screen, R.id.group_list_selector);
        // Choosing the group type brings up the add-friends button.
        assertTrue(screen.findViewById(R.id.add_friends_button_container).isShown());

        givePhoto(screen);

        click(screen, R.id.buttonAssignUsersToList);
        // The member picker is started for a result, so the test starts it itself from the
        // recorded intent.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        AssignListToUserActivity friends = start(AssignListToUserActivity.class, pick.intent);
        ListView people = friends.getListView();
        waitFor("the mutual followers", () -> rowWithText(people, "@bob") != null);
        // In the member picker, a row's followButton ticks that person.
        rowWithText(people, "@bob").findViewById(R.id.followButton).performClick();
        click(friends, R.id.buttonOk);
        assertTrue(friends.isFinishing());
        // The picker's result code and data are handed back to NewListActivity by hand, against
        // the original request.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

        click(screen, R.id.addListButton);
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(app().getString(R.string.create_list_notification), ShadowToast.getTextOfLatestToast());
        ItemListWithItemIds[] mine = service(IListService.class).getLists(me, 1, new AtomicInteger());
        assertEquals(1, mine.length);
        assertEquals("Trip", mine[0].getTitle());
        assertEquals("Things for the trip", mine[0].getDescription());
        assertTrue(mine[0].isGroup());
        assertTrue(mine[0].getImageUrl() != null);
        // Bob is the only member stored on the new list.
        assertArrayEquals(new int[] {bob.getId()}, mine[0].getCurrentListRecommendations());
        // Bob finds Trip among the lists recommended to him.
        assertEquals("Trip", service(IListService.class).getRecommendItemLists(bob, 1, new AtomicInteger())[0].getTitle());
    }

    @Test
    public void photoStaysWhenTheMemberPickerIsLeftWithBack() throws Exception {
        User me = signedInUser("anna");
        NewListActivity screen = start(NewListActivity.class);
        type(screen, R.id.newListName, "Trip");
        givePhoto(screen);
        click(screen, R.id.group_list_selector);
        click(screen, R.id.buttonAssignUsersToList);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Leaving the picker with back comes as RESULT_CANCELED with no data; the photo chosen
        // earlier must still be uploaded.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        click(screen, R.id.addListButton);
        waitFor("the screen to close", screen::isFinishing);
        assertTrue(service(IListService.class).getLists(me, 1, new AtomicInteger())[0].getImageUrl() != null);
    }

    @Test
    public void aBlankOrUntouchedNameShowsPleaseEnterTheTitleAndCreatesNothing() throws Exception {
        User me = signedInUser("anna");
        NewListActivity screen = start(NewListActivity.class);
        type(screen, R.id.newListName, "   ");
        click(screen, R.id.addListButton);
        waitFor("the message", () -> app().getString(R.string.please_enter_the_title).equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open after the refusal.
        assertTrue(!screen.isFinishing());
        assertEquals(0, service(IListService.class).getLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void editListFromItsMenuSavesNamePhotoDescriptionAndANewMember() throws Exception {
        User bob = signedInUser("bob");
        User carl = signedInUser("carl");
        User me = signedInUser("anna");
        service(IUserService.class).follow(me, carl.getId());
        service(IUserService.class).follow(carl, me.getId());
        int trip = newList(me, "Trip", "group");
        // Bob is a member before the edit, so Carl is added beside him.
        service(IListService.class).recommendList(me, trip, new int[] {bob.getId()});

        ListItemsActivity view = start(ListItemsActivity.class, openList(me, trip));
        chooseFromMoreMenu(view, R.id.edit_option);
        EditListActivity screen = start(EditListActivity.class, nextStarted(view));
        assertEquals("Trip", ((TextView) screen.findViewById(R.id.newListName)).getText().toString());
        type(screen, R.id.newListName, "Summer trip");
        type(screen, R.id.newListDescription, "Sun");
        givePhoto(screen);
        // A group list's edit screen shows the add-friends button without choosing the type again.
        assertTrue(screen.findViewById(R.id.add_friends_button_container).isShown());
        click(screen, R.id.buttonAssignUsersToList);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        AssignListToUserActivity friends = start(AssignListToUserActivity.class, pick.intent);
        waitFor("the mutual followers", () -> rowWithText(friends.getListView(), "@carl") != null);
        rowWithText(friends.getListView(), "@carl").findViewById(R.id.followButton).performClick();
        click(friends, R.id.buttonOk);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        click(screen, R.id.saveListButton);

        waitFor("the screen to close", screen::isFinishing);
        ItemList saved = service(IListService.class).getList(me, me.getId(), trip);
        assertEquals("Summer trip", saved.getTitle());
        assertEquals("Sun", saved.getDescription());
        assertTrue(saved.getImageUrl() != null);
        // Only Carl is checked for, as the list also keeps Bob.
        assertTrue(Arrays.stream(saved.getCurrentListRecommendations()).anyMatch(id -> id == carl.getId()));
    }

    @Test
    public void aListWithNoMembersSavesToo() throws Exception { // B20
        User me = signedInUser("anna");
        int books = newList(me, "Books", "public");
        // The list-row intent is re-aimed at EditListActivity with setClass and keeps its "list"
        // extra.
        EditListActivity screen = start(EditListActivity.class, openList(me, books).setClass(app(), EditListActivity.class));
        type(screen, R.id.newListName, "Novels");
        click(screen, R.id.saveListButton);
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("Novels", service(IListService.class).getList(me, me.getId(), books).getTitle());
    }

    @Test
    public void editListWithoutAListFinishes() throws Exception {
        signedInUser("anna");
        // With no "list" extra, the edit screen finishes as soon as it is created.
        assertTrue(create(EditListActivity.class, new Intent(app(), EditListActivity.class)).isFinishing());
    }

    @Test
    public void deleteListAfterConfirmingGoesBackToMyLists() throws Exception {
        User me = signedInUser("anna");
        int books = newList(me, "Books", "private");
        EditListActivity screen = start(EditListActivity.class, openList(me, books).setClass(app(), EditListActivity.class));

        confirm(screen.findViewById(R.id.deleteListButton), app().getString(R.string.are_you_sure_delete_list));
        Intent back = nextStarted(screen);
        assertEquals(MyListsActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP makes My Lists close the screens above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(0, service(IListService.class).getLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void viewAListShowsItsItemsUnderTheUpperCasedTitle() throws Exception {
        User me = signedInUser("anna");
        int picnic = newList(me, "Picnic", "public");
        newItem(me, "Basket", picnic);

        ListItemsActivity screen = start(ListItemsActivity.class, openList(me, picnic));
        TextView title = (TextView) screen.findViewById(R.id.pageNameText);
        // The list title "Picnic" is shown upper-cased.
        waitFor("the items", () -> rowWithText(screen.getListView(), "Basket") != null && "PICNIC".contentEquals(title.getText()));
    }

    @Test
    public void aPrivateListOfSomebodyElseShowsFollowToView() throws Exception {
        User bob = signedInUser("bob");
        int secret = newList(bob, "Secret", "private");
        // Read while Bob is still current, before Anna signs in, because listOf reads as the
        // current user.
        ItemList row = listOf(bob, secret);
        signedInUser("anna");

        // Anna does not follow Bob, so his private list answers with the follow-to-view toast.
        ListItemsActivity screen = start(ListItemsActivity.class, new Intent().putExtra("list", row));
        waitFor("the message", () -> app().getString(R.string.follow_to_view_list).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsOfAMissingUserFailWithTheServersMessage() throws Exception {
        User anna = signedInUser("anna");
        User gone = new User();
        // An id 100 past Anna's is expected to belong to no user on the test server.
        gone.setId(anna.getId() + 100);
        try {
            lists().getLists(gone, anna, 1, new AtomicInteger());
            // Reaching this line means the call did not throw, and the test fails.
            assertTrue("lists of a missing user", false);
        } catch (ActionFailedException e) {
            // The first error the server sends back carries the key "user".
            assertEquals("user", e.getErrorMessages().get(0).responseError.getKey());
        }
    }

    @Test
    public void followAndUnfollowAListFromItsMenu() throws Exception {
        User bob = signedInUser("bob");
        int picnic = newList(bob, "Picnic", "public");
        User me = signedInUser("anna");

        ListItemsActivity screen = start(ListItemsActivity.class, openList(bob, picnic));
        // On someone else's list, edit and unfollow are hidden.
        assertTrue(!popup(screen).getMenu().findItem(R.id.edit_option).isVisible());
        assertTrue(!popup(screen).getMenu().findItem(R.id.unfollow_option).isVisible());
        chooseFromMoreMenu(screen, R.id.follow_option);
        waitFor("the message", () -> app().getString(R.string.list_follow_notification).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, service(IListService.class).getFollowedLists(me, 1, new AtomicInteger()).length);
        assertTrue(!popup(screen).getMenu().findItem(R.id.follow_option).isVisible());
        // After the follow, the menu swaps follow for unfollow on the same screen.
        assertTrue(popup(screen).getMenu().findItem(R.id.unfollow_option).isVisible());

        screen = start(ListItemsActivity.class, openList(bob, picnic));
        chooseFromMoreMenu(screen, R.id.unfollow_option);
        waitFor("the message", () -> app().getString(R.string.list_unfollow_notification).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, service(IListService.class).getFollowedLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void followAndUnfollowAListFromAPersonsLists() throws Exception {
        User bob = signedInUser("bob");
        newList(bob, "Picnic", "public");
        User me = signedInUser("anna");
        // Anna follows Bob before his profile opens.
        service(IUserService.class).follow(me, bob.getId());

        PersonActivity screen = start(PersonActivity.class, new Intent().putExtra("user", bob));
        ListView rows = (ListView) screen.findViewById(R.id.fragmentMyLists).findViewById(android.R.id.list);
        waitFor("bob's lists", () -> rowWithText(rows, "Picnic") != null);
        View button = rowWithText(rows, "Picnic").findViewById(R.id.followButton);
        // A visible, unselected button means Bob's list is not yet followed.
        assertTrue(button.getVisibility() == View.VISIBLE && !button.isSelected());

        button.performClick();
        // The button being enabled again marks the end of the request.
        waitFor("the follow", () -> button.isEnabled());
        assertTrue(button.isSelected());
        assertEquals(1, service(IListService.class).getFollowedLists(me, 1, new AtomicInteger()).length);
        button.performClick();
        waitFor("the unfollow", () -> button.isEnabled());
        assertTrue(!button.isSelected());
        assertEquals(0, service(IListService.class).getFollowedLists(me, 1, new AtomicInteger()).length);
    }

    @Test
    public void aFailedFollowFromAPersonsListsRevertsTheButtonAndSaysSo() throws Exception {
        User bob = signedInUser("bob");
        int picnic = newList(bob, "Picnic", "public");
        User me = signedInUser("anna");
        service(IUserService.class).follow(me, bob.getId());

        PersonActivity screen = start(PersonActivity.class, new Intent().putExtra("user", bob));
        ListView rows = (ListView) screen.findViewById(R.id.fragmentMyLists).findViewById(android.R.id.list);
        waitFor("bob's lists", () -> rowWithText(rows, "Picnic") != null);
        View button = rowWithText(rows, "Picnic").findViewById(R.id.followButton);
        // Deleting Picnic on the server after its row is shown makes the follow fail.
        service(IListService.class).deleteList(bob, listOf(bob, picnic));

        button.performClick();
        waitFor("the failed follow", () -> button.isEnabled());
        // The failed follow leaves the button unselected.
        assertTrue(!button.isSelected());
        assertEquals("There was a problem, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportAListOfSomebodyElseAfterConfirming() throws Exception {
        User bob = signedInUser("bob");
        int picnic = newList(bob, "Picnic", "public");
        signedInUser("anna");

        ListItemsActivity screen = start(ListItemsActivity.class, openList(bob, picnic));
        chooseFromMoreMenu(screen, R.id.report_option);
        confirmLatestDialog("Report this list");
        // reportsOf takes true for a list.
        waitFor("the report", () -> server.reportsOf(true, picnic) == 1);
    }

    @Test
    public void myListsScreenShowsLoveHateWantNeedRowsAndTheLoveRowOpensMyLovedItems() throws Exception { // B18, B19
        User me = signedInUser("anna");
        newList(me, "Books", "public");
        // A listId of 0 puts the scarf in no list, so it appears only through its LOVE rating.
        Item scarf = newItem(me, "Scarf", 0);
        service(IItemService.class).rateItem(me, scarf, Rating.LOVE);

        ListsActivity screen = start(ListsActivity.class, new Intent());
        ListView rows = screen.getListView();
        waitFor("my lists", () -> rowWithText(rows, "Books") != null);
        // The four rating rows sit in the same list as Anna's own lists.
        for (String name : new String[] {"Love", "Hate", "Want", "Need"}) assertTrue(name, rowWithText(rows, name) != null);
        TextView loves = (TextView) rowWithText(rows, "Love").findViewById(R.id.itemNumber);
        // One loved item gives the singular "1 item".
        waitFor("the count of loved items", () -> "1 item".contentEquals(loves.getText()));

        rowWithText(rows, "Love").findViewById(R.id.listBackground).performClick();
        Intent open = nextStarted(screen);
        assertEquals(ListItemsActivity.class.getName(), open.getComponent().getClassName());
        ListItemsActivity loved = start(ListItemsActivity.class, open);
        TextView title = (TextView) loved.findViewById(R.id.pageNameText);
        waitFor("my loved items", () -> rowWithText(loved.getListView(), "Scarf") != null && "LOVE".contentEquals(title.getText()));

        // One's own lists show no profile panel.
        assertTrue(!screen.findViewById(R.id.userInfoPanel).isShown());
    }

    @Test
    public void anotherUsersListsShowTheProfilePanelAndTheFollowButtonFollows() throws Exception {
        User bob = signedInUser("bob");
        newList(bob, "Picnic", "public");
        User me = signedInUser("anna");

        // A "user" extra switches the screen to Bob's lists, with his profile panel.
        ListsActivity screen = start(ListsActivity.class, new Intent().putExtra("user", bob));
        TextView action = (TextView) screen.findViewById(R.id.userActionText);
        waitFor("bob's lists", () -> rowWithText(screen.getListView(), "Picnic") != null
                && app().getString(R.string.follow).contentEquals(action.getText()));
        assertTrue(screen.findViewById(R.id.userInfoPanel).isShown());
        assertEquals("@bob", ((TextView) screen.findViewById(R.id.userName)).getText().toString());

        click(screen, R.id.userAction);
        // Following flips the action text from follow to unfollow.
        waitFor("the follow", () -> app().getString(R.string.unfollow).contentEquals(action.getText()));
        assertEquals(1, service(IUserService.class).getUsersFollowedBy(me, me, 1, new AtomicInteger()).length);
        assertTrue(screen.findViewById(R.id.personFollowingFollowersButtons).isShown());
        screen.findViewById(R.id.rightButtonContainer).findViewById(R.id.peopleButton).performClick();
        Intent followers = nextStarted(screen);
        // The people button's intent carries command 202 and Bob as the user.
        assertEquals(202, followers.getIntExtra("command", 0));
        assertEquals(bob.getId(), ((User) followers.getSerializableExtra("user")).getId());
    }

    @Test
    public void emotionListScreenShowsMyItemsAndThoseOwnedByOthersWithOneRating() throws Exception {
        User bob = signedInUser("bob");
        // The kite is Bob's; Anna rates it below, so it counts as an item owned by someone else.
        Item kite = newItem(bob, "Kite", 0);
        User me = signedInUser("anna");
        Item scarf = newItem(me, "Scarf", 0);
        service(IItemService.class).rateItem(me, scarf, Rating.LOVE);
        service(IItemService.class).rateItem(me, kite, Rating.LOVE);

        EmotionListActivity screen = start(EmotionListActivity.class, new Intent().putExtra("rating", Rating.LOVE));
        ListView rows = (ListView) screen.findViewById(android.R.id.list);
        waitFor("my loved items", () -> rowWithText(rows, "Scarf") != null);
        assertEquals("LOVE", ((TextView) screen.findViewById(R.id.pageNameText)).getText().toString());
        assertEquals("My Items", ((TextView) screen.findViewById(R.id.leftButtonText)).getText().toString());
        // Bob owns the kite, so it is not under My Items.
        assertEquals(null, rowWithText(rows, "Kite"));
        rowWithText(rows, "Scarf").findViewById(R.id.listBackground).performClick();
        Intent open = nextStarted(screen);
        assertEquals(ViewItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(scarf.getId(), ((Item) open.getSerializableExtra("item")).getId());

        screen.findViewById(R.id.followingButton).performClick();
        // The following tab shows only items owned by others, and its count of 1 is the kite.
        waitFor("others' loved items", () -> rowWithText(rows, "Kite") != null && rowWithText(rows, "Scarf") == null);
        assertEquals("1", ((TextView) screen.findViewById(R.id.rightCount)).getText().toString());
    }

    @Test
    public void itemsOnTheEmotionListOfSomebodyIDontFollowDontOpen() throws Exception {
        User bob = signedInUser("bob");
        Item kite = newItem(bob, "Kite", 0);
        // Bob rates his own kite LOVE. Anna, who does not follow Bob, then opens his loved items.
        service(IItemService.class).rateItem(bob, kite, Rating.LOVE);
        signedInUser("anna");

        EmotionListActivity screen = start(EmotionListActivity.class,
                new Intent().putExtra("rating", Rating.LOVE).putExtra("user", bob));
        ListView rows = (ListView) screen.findViewById(android.R.id.list);
        waitFor("bob's loved items", () -> rowWithText(rows, "Kite") != null);
        assertEquals("Their Items", ((TextView) screen.findViewById(R.id.leftButtonText)).getText().toString());

        rowWithText(rows, "Kite").findViewById(R.id.listBackground).performClick();
        // The tap opens nothing and shows a toast instead.
        assertEquals(null, nextStarted(screen));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to follow somebody"));
    }

    // ------------------------------------------------------------------ helpers
    private ItemList listOf(User owner, int listId) throws Exception {
        // Reads the list as the current user, so what it holds depends on who signed in last.
        return service(IListService.class).getList(WamoApplication.instance().getCurrentUser(), owner.getId(), listId);
    }

    /** The intent a list row sends (MyListsAdapter): the list as the user's lists page holds it. */
    private Intent openList(User owner, int listId) throws Exception {
        // Searches only page 1 of the owner's lists as the current user sees them; a list missing
        // there ends the test with an AssertionError.
        for (ItemListWithItemIds list : service(IListService.class).getLists(owner, WamoApplication.instance().getCurrentUser(), 1, new AtomicInteger())) {
            if (list.getId() == listId) return new Intent(app(), ListItemsActivity.class).putExtra("list", list);
        }
        throw new AssertionError("no list " + listId);
    }

    private static PopupMenu popup(ListItemsActivity screen) throws Exception {
        // morePopupMenu is private, so it is read by reflection.
        Field field = ListItemsActivity.class.getDeclaredField("morePopupMenu");
        field.setAccessible(true);
        return (PopupMenu) field.get(screen);
    }

    /** Taps the more button, then the option, which must be shown. */
    private void chooseFromMoreMenu(ListItemsActivity screen, int option) throws Exception {
        click(screen, R.id.navigationItemMore);
        MenuItem item = popup(screen).getMenu().findItem(option);
        // The option's title goes into the failure message.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        popup(screen).getMenu().performIdentifierAction(option, 0);
        // Idling the main looper runs the work the action posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the photo button; the camera screen answers with a cropped JPEG. */
    private void givePhoto(Activity screen) {
        click(screen, R.id.addPictureButton);
        ShadowActivity.IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        // The photo button must start GrabFromCameraActivity.
        assertEquals(GrabFromCameraActivity.class.getName(), photo.intent.getComponent().getClassName());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to JPEG at quality 90 makes the cropped_image bytes that the
        // screen reads.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(screen).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("cropped_image", jpeg.toByteArray()));
    }

    private void confirm(View button, String message) {
        button.performClick();
        // Idling lets the dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        confirmLatestDialog(message);
    }

    private void confirmLatestDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must match before the positive button is pressed.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    private int newList(User owner, String title, String type) throws Exception {
        ItemList list = new ItemList();
        list.setTitle(title);
        // "public" and "group" pick those types; any other string makes the list private.
        if (type.equals("public")) list.makePublic();
        else if (type.equals("group")) list.makeGroup();
        else list.makePrivate();
        return service(IListService.class).createList(owner, list);
    }

    private Item newItem(User owner, String title, int listId) throws Exception {
        Item item = new Item();
        item.setTitle(title);
        // Every item is saved as WANT; tests that need another rating rate it afterwards.
        item.setRating(Rating.WANT);
        // A listId of 0 or less leaves the item in no list.
        if (listId > 0) item.addToList(listId);
        service(IItemService.class).addItem(owner, item);
        return item;
    }

    /** The row of the list view (laid out by hand) whose text shows that string, or null. */
    private View rowWithText(ListView list, String text) {
        if (list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position, so rows off
            // screen are found too. The first row holding a TextView whose text equals the string
            // exactly is returned.
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && find(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) return row;
        }
        return null;
    }
}

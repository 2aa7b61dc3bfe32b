/*
 * Checks that reads made while online are cached in the local database and served from there once
 * the device is marked offline. The tests create lists and items through the app's services and
 * read them once online. They wait for the background cache writes with cacheWritesDone, then call
 * setOnline(false) and read again. Reads of anything never cached, or removed by a later refresh,
 * must throw NoInternetException instead of returning data.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.NoInternetException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;


/** Y16 offline reads: a user, a list and the first stream page from the database cache. */
public class OfflineCacheTest extends AppTestBase {

    private String titles(Item[] items) {
        // Sorted and comma-joined so the comparison ignores server order; items "Red lamp" and
        // "Blue chair" give "Blue chair,Red lamp".
        return Arrays.stream(items).map(Item::getTitle).sorted().collect(Collectors.joining(","));
    }

    /** Lets the app's background cache writes finish. */
    private void cacheWritesDone() throws Exception {
        // Waits on a no-op task sent to the app's shared executor, then sleeps 500 ms as extra
        // margin for writes still running.
        com.calvoria.android.wamo.WamoApplication.getMultiThreadExecutor().submit(() -> null).get();
        Thread.sleep(500);
    }

    @Test
    public void userListAndFirstStreamPageComeFromTheCacheWhenOffline() throws Exception {
        User bob = signedInUser("bob");
        ItemList wishes = new ItemList();
        wishes.setTitle("Wishes");
        wishes.makePublic();
        int listId = service(IListService.class).createList(bob, wishes);
        Item lamp = new Item().setTitle("Red lamp");
        lamp.getListIds().add(listId);
        service(IItemService.class).addItem(bob, lamp);
        // This second item belongs to no list, yet it appears in the stream next to the listed
        // one.
        service(IItemService.class).addItem(bob, new Item().setTitle("Blue chair"));
        User anna = signedInUser("anna");

        // Online: read once, which caches.
        AtomicInteger total = new AtomicInteger();
        // The stream's page 1, the list and the user are each read once while online to fill the
        // cache.
        assertEquals("Blue chair,Red lamp", titles(service(IListService.class).getHomeStream(anna, 1, total, HomeActivity.StreamType.WAMO_STREAM)));
        assertEquals("Red lamp", titles(service(IListService.class).getList(anna, listId).getItems()));
        assertEquals("bob", service(IUserService.class).getUser(anna, bob.getId()).getUserName());
        cacheWritesDone();
        // Refreshing anna's own lists keeps bob's list, which she only viewed.
        service(IListService.class).getLists(anna, 1, total);

        setOnline(false);
        // Offline, page 1 comes from the cache while page 2 is empty rather than an error.
        assertEquals("Blue chair,Red lamp", titles(service(IListService.class).getHomeStream(anna, 1, total, HomeActivity.StreamType.WAMO_STREAM)));
        assertEquals(0, service(IListService.class).getHomeStream(anna, 2, total, HomeActivity.StreamType.WAMO_STREAM).length);
        ItemList cached = service(IListService.class).getList(anna, listId);
        assertEquals("Wishes", cached.getTitle());
        assertEquals("Red lamp", titles(cached.getItems()));
        assertEquals("bob", service(IUserService.class).getUser(anna, bob.getId()).getUserName());

        // What was never read is not there offline.
        try {
            // An id 100 above the current user's was never read, so there is no cached copy.
            service(IUserService.class).getUser(anna, anna.getId() + 100);
            // Reached only when no exception is thrown, which fails the test.
            assertTrue("expected NoInternetException", false);
        } catch (NoInternetException expected) {
        }
    }

    @Test
    public void aListDeletedOnTheServerLeavesTheCacheWithTheNextRefresh() throws Exception {
        User bob = signedInUser("bob");
        ItemList wishes = new ItemList();
        wishes.setTitle("Wishes");
        int listId = service(IListService.class).createList(bob, wishes);
        AtomicInteger total = new AtomicInteger();
        // The first refresh caches the list. After the server deletes it, the second refresh must
        // also drop it from the cache.
        service(IListService.class).getLists(bob, 1, total);
        cacheWritesDone();
        service(IListService.class).deleteList(bob, service(IListService.class).getList(bob, listId));
        service(IListService.class).getLists(bob, 1, total);
        cacheWritesDone();

        setOnline(false);
        try {
            service(IListService.class).getList(bob, listId);
            assertTrue("expected NoInternetException", false);
        } catch (NoInternetException expected) {
        }
    }

    @Test
    public void cachedUserKeepsThePublicListsCountOfTheLastRead() throws Exception {
        User bob = signedInUser("bob");
        User anna = signedInUser("anna");
        IUserService users = service(IUserService.class);
        // The first read caches a public list count of 0. The read after a public list is created
        // must replace that cached user, so the offline read gives 1, not the older 0.
        assertEquals(0, (int) users.getUser(anna, bob.getId()).getPublicListsCount());
        cacheWritesDone();

        ItemList wishes = new ItemList();
        wishes.setTitle("Wishes");
        wishes.makePublic();
        service(IListService.class).createList(bob, wishes);
        assertEquals(1, (int) users.getUser(anna, bob.getId()).getPublicListsCount());
        cacheWritesDone();

        setOnline(false);
        assertEquals(1, (int) users.getUser(anna, bob.getId()).getPublicListsCount());
    }
}

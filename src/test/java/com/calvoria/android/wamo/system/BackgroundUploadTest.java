/*
 * Tests the background upload service, which drains a file-backed queue of offline item additions.
 * Helpers create a list, queue an item through the item service's offline add (capturing the
 * NEW_TASK intent it starts), build bare command intents, and read back a list's titles. The tests
 * queue items while offline, switch online, and send START or INTERNET_AVAILABLE. They then wait
 * for toasts and check the server list and the queue file. The queue file in the app's files
 * directory carries tasks from one service instance to the next.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.BackgroundApiService;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import roboguice.RoboGuice;

/** Y11 the background upload service (BackgroundApiService). */
public class BackgroundUploadTest extends AppTestBase {

    /** Queues an item to the given list through the app's offline add; returns the service intent it sends. */
    private Intent queueOffline(User user, int listId, String title) throws Exception {
        Item item = new Item().setTitle(title);
        item.getListIds().add(listId);
        // Cleared first so getNextStartedService returns the intent from this add rather than one
        // left from an earlier call.
        shadowOf(app()).clearStartedServices();
        RoboGuice.getInjector(app()).getInstance(IItemService.class).addItemOffline(user, item);
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundApiService.Commands.NEW_TASK, intent.getSerializableExtra("command"));
        return intent;
    }

    private String titlesIn(User user, int listId) throws Exception {
        ItemList list = RoboGuice.getInjector(app()).getInstance(IListService.class).getList(user, listId);
        // Sorted and comma-joined so the result ignores server order; items "B" and "A" give
        // "A,B".
        return Arrays.stream(list.getItems()).map(Item::getTitle).sorted().collect(Collectors.joining(","));
    }

    private int newList(User user) throws Exception {
        ItemList list = new ItemList();
        list.setTitle("Wishes");
        return RoboGuice.getInjector(app()).getInstance(IListService.class).createList(user, list);
    }

    private Intent command(BackgroundApiService.Commands command) {
        return new Intent(app(), BackgroundApiService.class).putExtra("command", command);
    }

    @Test
    public void itemQueuedOfflineSurvivesInTheQueueFileAndGoesUpOnStart() throws Exception {
        User anna = signedInUser("anna");
        int listId = newList(anna);
        setOnline(false);

        ServiceController<BackgroundApiService> first =
                Robolectric.buildService(BackgroundApiService.class, queueOffline(anna, listId, "Red lamp")).create().startCommand(0, 1);
        assertTrue(new File(app().getFilesDir(), "persistent_queue").length() > 0);
        first.destroy();

        setOnline(true);
        // A fresh service instance started with START must pick the task up from the file, which
        // shows it outlived the destroyed instance.
        Robolectric.buildService(BackgroundApiService.class, command(BackgroundApiService.Commands.START)).create().startCommand(0, 2);
        waitFor("success toast", () -> ShadowToast.showedToast("Your item Red lamp\nis successfully added."));
        assertEquals("Red lamp", titlesIn(anna, listId));
    }

    @Test
    public void failedUploadIsReportedAndDroppedAndTheNextQueuedItemStillGoesUp() throws Exception {
        User anna = signedInUser("anna");
        int listId = newList(anna);
        setOnline(false);
        ServiceController<BackgroundApiService> service =
                Robolectric.buildService(BackgroundApiService.class, queueOffline(anna, listId, " ")).create().startCommand(0, 1);
        service.withIntent(queueOffline(anna, listId, "Blue chair")).startCommand(0, 2);

        setOnline(true);
        // INTERNET_AVAILABLE starts the draining. The failure toast embeds the one-space title,
        // which is why two spaces come before the line break.
        service.withIntent(command(BackgroundApiService.Commands.INTERNET_AVAILABLE)).startCommand(0, 3);
        waitFor("failure toast", () -> ShadowToast.showedToast("Adding your item  \nhas failed."));
        waitFor("next item's success toast", () -> ShadowToast.showedToast("Your item Blue chair\nis successfully added."));
        assertEquals("Blue chair", titlesIn(anna, listId));
        // A queue size of 0 means both tasks left the file: the failed one was dropped, not kept
        // for a retry.
        assertEquals(0, new com.squareup.tape.QueueFile(new File(app().getFilesDir(), "persistent_queue")).size());
        // The failure did not stop the service while the next item was still queued.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stickyRestartWithoutAnIntentCountsAsStart() {
        // No intent is attached; onStartCommand is then called with a null intent, as the system
        // does on a sticky restart, and must return START_STICKY without stopping.
        ServiceController<BackgroundApiService> service = Robolectric.buildService(BackgroundApiService.class).create();
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}

/*
 * Robolectric tests for the daily price refresh and the batch add, run against a local
 * ProductApiServer that serves item JSON files written into a temporary folder. Each test seeds
 * the default shared preferences with a watch list of ids (watchListSKU), price histories stored
 * under the bare id as JSON lists of "date,price" strings, and optional AlertPrice keys. It then
 * starts the refresh through the watch list and WorkManager. The refresh answers asynchronously,
 * so tests idle the main looper until a preference or the notification count changes before
 * asserting on preferences, the server's recorded request paths and the shadow notification
 * manager.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.android.volley.NetworkDispatcher;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import productapi.ProductApiServer;

/** The daily price refresh as MainNavigation schedules it, and the batch add. */
@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {
    /**
     * Uses the same dd/MM/yyyy pattern as MyWorker.getCalculatedDate, which gives the previous day
     * for an offset of -1, so the dates the tests seed and expect match the ones the refresh
     * writes.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
    static final String YESTERDAY = MyWorker.getCalculatedDate("dd/MM/yyyy", -1);

    /**
     * Each test gets a fresh items folder, so item files written by one test are never served in
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    SharedPreferences prefs;
    Path items;
    ProductApiServer api;

    @Before
    public void setUp() throws Exception {
        // Every helper below needs this app context and the server started two lines down.
        app = AppHost.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        items = tmp.newFolder("items").toPath();
        // The server accepts this consumer id; refusedCredentialsEndTheRefresh swaps in a server
        // expecting another one so the app's requests are refused.
        api = AppHost.startApi(items, "YOUR_CONSUMER_ID");
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so it is stopped after every test.
        api.stop();
    }

    /** Kettle (111) was 20.00 yesterday and falls under its 18.0 alert; Toaster (222) rises from today's 30.00. */
    void saveTwoWatchedItems() throws Exception {
        // The last history entry is the price the refresh compares against. The Toaster already
        // has an entry for TODAY, so the history assertions below also show how a same-day entry
        // is handled.
        prefs.edit().putString("watchListSKU", "[\"111\",\"222\"]")
                .putString("111", new Gson().toJson(Arrays.asList("01/12/2026,20.00", YESTERDAY + ",20.00")))
                .putString("AlertPrice111", "18.0")
                .putString("222", new Gson().toJson(Arrays.asList(YESTERDAY + ",30.00", TODAY + ",30.00"))).apply();
        // The first price argument is what the refresh records (17.50 here), as the history
        // assertions show. The served name differs from anything saved, so itemName111 being set
        // proves the details were fetched.
        AppHost.item(items, "111", "0001234", "Kettle v2", "17.50", "24.99");
        AppHost.item(items, "222", "0005678", "Toaster", "35.00", "40.00");
    }

    List<String> history(String id) {
        // Reads back an item's stored history; Gson yields null when nothing was saved under the
        // id.
        return new Gson().fromJson(prefs.getString(id, null), List.class);
    }

    ShadowNotificationManager notifications() {
        // Its getNotification takes a notification id, not a list position.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Opens the watch list, which schedules the refresh, and runs it as WorkManager starts it. */
    void runScheduledRefresh() {
        WatchListTest.openWatchList();
        AppHost.runWork();
    }

    @Test
    public void watchListSchedulesOneDailyRefreshAndKeepsIt() throws Exception {
        WatchListTest.openWatchList();
        // Opening the watch list a second time must keep the unique work: still one entry with the
        // same id, so scheduling neither replaces it nor adds a second job.
        List<WorkInfo> scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dailyPriceRefresh").get();
        WatchListTest.openWatchList();
        List<WorkInfo> kept = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dailyPriceRefresh").get();
        assertEquals(1, kept.size());
        assertEquals(scheduled.get(0).getId(), kept.get(0).getId());
        // Reads the stored WorkSpec to check the worker class and the one-day repeat interval.
        WorkSpec spec = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(kept.get(0).getId().toString());
        assertEquals(MyWorker.class.getName(), spec.workerClassName);
        assertEquals(TimeUnit.DAYS.toMillis(1), spec.intervalDuration);
    }

    @Test
    public void refreshUpdatesDetailsArrowsHistoryAndNotifies() throws Exception {
        saveTwoWatchedItems();
        // The Toaster comes without an image.
        Path toaster = items.resolve("222.json");
        // Deletes the largeImage field together with its trailing comma, so the JSON stays valid
        // and the notification must be posted with no image to load.
        Files.writeString(toaster, Files.readString(toaster).replaceAll("\"largeImage\":\"[^\"]*\",", ""));
        runScheduledRefresh();
        // Waits first for the refreshed details, then for both notifications.
        AppHost.idleUntil(() -> prefs.getString("itemName111", null) != null);
        // Picasso holds the notifications' image targets weakly: a collection before the images
        // answer loses neither notification.
        System.gc();
        AppHost.idleUntil(() -> notifications().size() == 2);

        assertEquals("Kettle v2", prefs.getString("itemName111", null));
        assertEquals("PriceDownArrow", prefs.getString("PriceUpDownIcon111", null));
        assertEquals("PriceUpArrow", prefs.getString("PriceUpDownIcon222", null));
        // Prices come back as parsed numbers, so 17.50 is stored as 17.5. The Kettle's older
        // entries stay and today's is appended, while the Toaster's TODAY entry at 30.00 is
        // replaced by 35.0, leaving two entries.
        assertEquals(Arrays.asList("01/12/2026,20.00", YESTERDAY + ",20.00", TODAY + ",17.5"), history("111"));
        assertEquals(Arrays.asList(YESTERDAY + ",30.00", TODAY + ",35.0"), history("222"));

        // Ids follow the items' places in the watch list: the Kettle posts under 0, the Toaster
        // under 1.
        Notification alert = notifications().getNotification(0);
        assertEquals("Kettle v2", alert.extras.getString(Notification.EXTRA_TITLE));
        // Gets the alert text because 17.5 is below the saved 18.0; the Toaster has no alert price
        // and gets the plain increase text.
        assertEquals("Price Alert! Price Reduced to $17.5", alert.extras.getString(Notification.EXTRA_TEXT));
        Notification increase = notifications().getNotification(1);
        assertEquals("Toaster", increase.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Price Increased to $35.0", increase.extras.getString(Notification.EXTRA_TEXT));

        // Firing the Toaster's content intent must open ItemPage for that item.
        increase.contentIntent.send();
        Activity page = AppHost.next();
        assertTrue(page instanceof ItemPage);
        assertEquals("Toaster", ItemPageTest.text(page, R.id.titleItem));
    }

    @Test
    public void switchedOffNotificationIsNotPosted() throws Exception {
        saveTwoWatchedItems();
        // Switches off only the Kettle's alert: its history still gains today's price (3 entries),
        // but only the Toaster is notified.
        prefs.edit().putBoolean("AlertNotificationSwitch111", false).apply();
        runScheduledRefresh();
        AppHost.idleUntil(() -> notifications().size() == 1 && history("111").size() == 3);
        // Extra time and idling give a late Kettle notification the chance to arrive before the
        // count is checked.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(1, notifications().size());
        // The Toaster keeps id 1 even though the Kettle's notification is skipped.
        assertEquals("Toaster", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    static long volleyThreads() {
        // Volley starts NetworkDispatcher threads for each started RequestQueue, so an unchanged
        // count across a second refresh means the refresh reuses one queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void refreshAsksInBatchesOfNineteenThroughOneQueue() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            // Ids run from 701 to 7020. With batches of 19, the first request carries 701 through
            // 7019 and the second only 7020.
            ids.add("70" + i);
            AppHost.item(items, "70" + i, "9" + i, "Item " + i, "5.00", "6.00");
        }
        // The first item of each batch rises: both notifications take id 0.
        String risen = new Gson().toJson(Arrays.asList(YESTERDAY + ",4.00"));
        // Only 701 and 7020 have a history, at 4.00, so the served 5.00 is a rise for the first
        // item of each batch; the others have nothing to compare with.
        prefs.edit().putString("watchListSKU", new Gson().toJson(ids)).putString("701", risen).putString("7020", risen).apply();
        runScheduledRefresh();
        AppHost.idleUntil(() -> prefs.getString("itemName7020", null) != null && prefs.getString("itemName701", null) != null);
        assertEquals(2, api.requests().size());
        assertTrue(api.requests().contains("/api-proxy/service/affil/product/v2/items?ids="
                + String.join(",", ids.subList(0, 19)) + "&publisherId=YOUR_PUBLISHER_ID"));
        assertTrue(api.requests().contains("/api-proxy/service/affil/product/v2/items?ids=7020&publisherId=YOUR_PUBLISHER_ID"));

        // Waits 1.5 s of wall time while idling so both notifications settle. Id 0 then holds
        // whichever came last, and the page it opens must match its title.
        long imagesAnswered = System.currentTimeMillis() + 1500;
        AppHost.idleUntil(() -> System.currentTimeMillis() > imagesAnswered);
        Notification shown = notifications().getNotification(0);
        shown.contentIntent.send();
        assertEquals(shown.extras.getString(Notification.EXTRA_TITLE), ItemPageTest.text(AppHost.next(), R.id.titleItem));

        long threads = volleyThreads();
        // Calling getPrices directly repeats the refresh: two more batch requests make four in
        // all, with no new dispatcher threads.
        MyWorker.getPrices(app);
        AppHost.idleUntil(() -> api.requests().size() == 4);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void refusedCredentialsEndTheRefresh() throws Exception {
        saveTwoWatchedItems();
        api.stop();
        // A server expecting another consumer id refuses the app's request.
        api = AppHost.startApi(items, "ANOTHER_CONSUMER_ID");
        runScheduledRefresh();
        AppHost.idleUntil(() -> api.requests().size() == 1);
        // After the refusal, half a second of waiting and idling must bring no retry or further
        // request, no saved details and no notification.
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(1, api.requests().size());
        assertNull(prefs.getString("itemName111", null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void addPricesPutsPricedItemsFirstWithSeededHistory() throws Exception {
        prefs.edit().putString("watchListSKU", "[\"111\"]").apply();
        AppHost.item(items, "333", "0003333", "Mixer", "12.00", "15.00");
        AppHost.item(items, "444", "0004444", "Free Sample", "0", "0");
        // 444 is served with zero prices and must not be added.
        MyWorker.addPrices(app, new ArrayList<>(Arrays.asList("333", "444")));
        AppHost.idleUntil(() -> prefs.getString("itemName333", null) != null);
        Thread.sleep(300);
        AppHost.idle();
        // The newly added priced item goes before the existing 111, and 444 stays off the list.
        assertEquals("[\"333\",\"111\"]", prefs.getString("watchListSKU", null));
        List<String> seeded = history("333");
        // The seeded history must hold 21 to 40 entries. It must end with TODAY at the current
        // price 12.0 and start at the other served price, 15.0.
        assertTrue(seeded.size() >= 21 && seeded.size() <= 40);
        assertEquals(TODAY + ",12.0", seeded.get(seeded.size() - 1));
        assertTrue(seeded.get(0).endsWith(",15.0"));
        assertNull(prefs.getString("itemName444", null));
    }
}

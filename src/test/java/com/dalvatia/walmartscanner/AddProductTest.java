/*
 * Drives the store browser's add button against a local product API server that serves item files
 * from a temp folder. It checks the added-item dialog, the saved item settings, the seeded price
 * history, the alert price and the watch-list document. setUp resets the app through AppHost,
 * starts the server before writing the item, because the item file embeds the server address, and
 * starts each test with an empty watch list. Further tests check that a duplicate, a page without
 * a product, a full list or a failed lookup adds nothing, and how the browser's menu, back key and
 * drawer lead back to the watch list.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import productapi.ProductApiServer;

/** Adding the product of the store page that the browser shows (MainActivity's add button). */
@RunWith(RobolectricTestRunner.class)
public class AddProductTest {
    /**
     * Product page whose path ends in 123456, the id of the item file that setUp writes.
     */
    static final String PAGE = "https://www.walmart.com/ip/Steel-Kettle/123456";
    /**
     * The toast expected both for an id with no item file and for a refused consumer id.
     */
    static final String FAILED = "Sorry, unable to add Item to Watch List. Product Information is not available.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;
    Path items;
    File firestore;
    ProductApiServer api;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.start());
        items = tmp.newFolder("items").toPath();
        // The server must start before item() runs, since item() builds the image address from the
        // API host setting that startApi writes; the server accepts only the consumer ids listed
        // here.
        api = AppHost.startApi(items, "YOUR_CONSUMER_ID");
        // Item 123456 with model 0001234, sale price 19.99 and msrp 24.99; item() also fixes its
        // rating at 4.2 and a percent-encoded affiliate address.
        AppHost.item(items, "123456", "0001234", "Steel Kettle", "19.99", "24.99");
        firestore = tmp.newFolder("firestore");
        // Points the app's document writes at this folder; the first test reads the saved alert
        // document back from it.
        System.setProperty("firestore.dir", firestore.getPath());
        // An empty JSON array, so each test starts with no watched ids.
        prefs.edit().putString("watchListSKU", "[]").apply();
    }

    @After
    public void tearDown() {
        // Stops whichever server api holds last; the credentials test stops the first one itself
        // before replacing it.
        api.stop();
    }

    /** The store browser on a page, opened from the watch list as the app does. */
    static Activity openStorePage(SharedPreferences prefs, String url) {
        // The browser loads this saved address when it opens.
        prefs.edit().putString("currentwalmartURL", url).apply();
        WatchListTest.openWatchList();
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static Dialog awaitAddedDialog() throws InterruptedException {
        // Waits for a dialog that has a done button, the added-item dialog, because the lookup
        // answer arrives from network threads and is only seen once the main looper runs.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.done) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    void tapAdd(Activity store) {
        store.findViewById(R.id.fab).performClick();
    }

    @Test
    public void addsProductOfPageAndSendsAlertPrice() throws Exception {
        Activity store = openStorePage(prefs, PAGE);
        tapAdd(store);
        Dialog dialog = awaitAddedDialog();

        assertEquals("Steel Kettle", text(dialog, R.id.titleItem));
        assertEquals("Model: 0001234", text(dialog, R.id.model));
        assertEquals("SKU: 123456", text(dialog, R.id.sku));
        assertEquals("$19.99", text(dialog, R.id.priceItem));
        assertEquals("Steel Kettle", prefs.getString("itemName123456", null));
        assertEquals(4.2f, prefs.getFloat("itemRating123456", 0), 0.001f);
        // Saved still percent-encoded, as the item file gives it.
        assertEquals("https%3A%2F%2Fstore.example%2Fip%2F123456", prefs.getString("itemAffiliateUrl123456", null));
        List<String> history = new Gson().fromJson(prefs.getString("123456", null), List.class);
        // The new item's history is seeded with 21 to 40 dated entries: the oldest at the msrp
        // 24.99 and the newest today's date with the sale price 19.99.
        assertTrue(history.size() >= 21 && history.size() <= 40);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()) + ",19.99", history.get(history.size() - 1));
        assertTrue(history.get(0).endsWith(",24.99"));

        // 5% below the sale price, rounded down; then the user's own.
        assertEquals("18.0", prefs.getString("AlertPrice123456", null));
        ((EditText) dialog.findViewById(R.id.editText)).setText("17.5");
        // Typing in the dialog's field saves the new alert price at once, before done is tapped;
        // the 18.0 default came from 19.99 × 0.95 = 18.99 rounded down.
        assertEquals("17.5", prefs.getString("AlertPrice123456", null));

        // Done writes one document into the watch-list folder, finishes the browser and starts the
        // watch list, whose first row is the new item.
        dialog.findViewById(R.id.done).performClick();
        AppHost.idle();
        File[] documents = new File(firestore, "walmart WatchList SKU").listFiles();
        assertEquals(1, documents.length);
        // The document carries the edited 17.5, not the default 18.0.
        assertEquals("{\"SKU 123456\":\" Alert Price 17.5\"}", Files.readString(documents[0].toPath()));
        assertTrue(store.isFinishing());
        Activity watchList = AppHost.next();
        assertTrue(watchList instanceof MainNavigation);
        assertEquals("Steel Kettle", MainNavigation.rowItems.get(0).getTitle());
        assertEquals("[\"123456\"]", prefs.getString("watchListSKU", null));
    }

    @Test
    public void itemAlreadyOnListIsNotAddedAgain() {
        // With the id already listed, the tap only shows a toast.
        prefs.edit().putString("watchListSKU", "[\"123456\"]").apply();
        tapAdd(openStorePage(prefs, PAGE));
        assertEquals("Item already added to Watch List!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageWithoutProductAsksForProductPage() {
        // A category page has no item id, so the tap asks for a product page instead.
        tapAdd(openStorePage(prefs, "https://www.walmart.com/browse/kettles"));
        assertEquals("Please Navigate to Product Page, then add to Watch List.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eighteenItemCapHoldsUnlessAdFree() throws Exception {
        List<String> full = new ArrayList<>();
        // Eighteen ids, 90000 through 900017, fill the list.
        for (int i = 0; i < 18; i++) full.add("9000" + i);
        prefs.edit().putString("watchListSKU", new Gson().toJson(full)).apply();
        Activity store = openStorePage(prefs, PAGE);
        tapAdd(store);
        AppHost.idle();
        Dialog capDialog = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.findText(capDialog.getWindow().getDecorView(), "Maximum number of Items Added"));
        // The pause and second idle let any lookup answer arrive, so the null name afterwards
        // shows the capped tap saved nothing.
        Thread.sleep(300);
        AppHost.idle();
        assertNull(prefs.getString("itemName123456", null));

        // adFree lifts the cap on the same browser; the new id then goes to the front of
        // watchListSKU.
        prefs.edit().putBoolean("adFree", true).apply();
        tapAdd(store);
        awaitAddedDialog();
        assertEquals("123456", new Gson().fromJson(prefs.getString("watchListSKU", null), List.class).get(0));
    }

    @Test
    public void unknownItemAndRefusedCredentialsSaveNothing() throws Exception {
        // Id 777 has no item file, so the lookup fails.
        tapAdd(openStorePage(prefs, "https://www.walmart.com/ip/Unknown/777"));
        AppHost.idleUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));

        api.stop();
        // The restarted server accepts only another consumer id, so the app's request for the
        // known item is refused and the same toast follows.
        api = AppHost.startApi(items, "ANOTHER_CONSUMER_ID");
        ShadowToast.reset();
        Activity store = openStorePage(prefs, PAGE);
        tapAdd(store);
        AppHost.idleUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar is hidden and neither the list, the item settings nor
        // the rows changed; rowItems is static and was last rebuilt from the empty list.
        assertEquals(View.GONE, store.findViewById(R.id.progress1).getVisibility());
        assertEquals("[]", prefs.getString("watchListSKU", null));
        assertNull(prefs.getString("itemName123456", null));
        assertEquals(Collections.emptyList(), MainNavigation.rowItems);
    }

    @Test
    public void browserMenuBackKeyAndUp() {
        Activity store = openStorePage(prefs, PAGE);
        WebView web = store.findViewById(R.id.webView);
        // Robolectric's WebView keeps no history of its own: the pages the user went through.
        shadowOf(web).pushEntryToHistory("https://www.walmart.com");
        shadowOf(web).pushEntryToHistory(PAGE);
        Menu menu = ((Toolbar) store.findViewById(R.id.toolbar)).getMenu();
        // Back and forward step through the pushed history; the back key then goes back a page
        // instead of finishing the browser.
        menu.performIdentifierAction(R.id.action_item_back, 0);
        assertEquals("https://www.walmart.com", web.getUrl());
        menu.performIdentifierAction(R.id.action_item_forward, 0);
        assertEquals(PAGE, web.getUrl());
        store.onBackPressed();
        assertEquals("https://www.walmart.com", web.getUrl());
        assertFalse(store.isFinishing());
        // Home loads the store's home page and saves it as the current page for the next opening.
        menu.performIdentifierAction(R.id.home, 0);
        assertEquals("https://www.walmart.com", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://www.walmart.com", prefs.getString("currentwalmartURL", null));

        // Up finishes the browser and reopens the watch list.
        ItemPageTest.clickUp(store);
        assertTrue(store.isFinishing());
        assertTrue(AppHost.next() instanceof MainNavigation);
    }

    @Test
    public void drawerWatchListReturnsToWatchList() {
        Activity store = openStorePage(prefs, PAGE);
        ((DrawerLayout) store.findViewById(R.id.drawer_layout2)).openDrawer(GravityCompat.START);
        // The drawer's Watch List entry also finishes the browser and starts the watch list.
        AppHost.idle();
        AppHost.clickText(store, "Watch List");
        assertTrue(AppHost.next() instanceof MainNavigation);
        assertTrue(store.isFinishing());
    }
}

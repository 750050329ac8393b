/*
 * Robolectric tests for scanning a barcode from the watch list. The toolbar's scan item opens
 * QR_Camera, which starts the barcode library's CaptureActivity, and the test answers that screen
 * itself with a result. A successful scan hands the UPC to MainActivity, which looks it up on the
 * local ProductApiServer and adds the product. setUp serves one item, Blender under UPC
 * 0712345678901, and begins every test with an empty watch list.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

import productapi.ProductApiServer;

/** Scanning a barcode from the watch list and adding its product by UPC. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;
    ProductApiServer api;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.start());
        Path items = tmp.newFolder("items").toPath();
        api = AppHost.startApi(items, "YOUR_CONSUMER_ID");
        AppHost.item(items, "555", "0712345678901", "Blender", "49.00", "59.00");
        // An empty JSON list, so the added item ends up as the only entry.
        prefs.edit().putString("watchListSKU", "[]").apply();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Taps the toolbar's scan item; the camera is played by answering the library's capture screen. */
    static Activity scan(int resultCode, Intent result) {
        Activity watchList = WatchListTest.openWatchList();
        Toolbar toolbar = watchList.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_scan, 0);
        Activity camera = AppHost.next();
        assertTrue(camera instanceof QR_Camera);
        // QR_Camera must have launched the library's capture screen; that intent is the one the
        // result answers.
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Delivers the result as if the capture screen had returned it.
        shadowOf(camera).receiveResult(capture, resultCode, result);
        AppHost.idle();
        // QR_Camera finishes whether the scan succeeded or was cancelled. The next started
        // activity, or null if none, goes back to the caller.
        assertTrue(camera.isFinishing());
        return AppHost.next();
    }

    @Test
    public void scannedUpcIsLookedUpAndAdded() throws Exception {
        Activity store = scan(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "0712345678901"));
        assertTrue(store instanceof MainActivity);
        assertEquals("0712345678901", prefs.getString("walmartUPC", null));
        // The flag must be stored as false, not merely absent, since the default passed here is
        // true.
        assertFalse(prefs.getBoolean("itemScanned", true));
        AddProductTest.awaitAddedDialog();
        assertEquals("Blender", prefs.getString("itemName555", null));
        assertEquals("[\"555\"]", prefs.getString("watchListSKU", null));
        // The static row list behind the watch list must hold the new item too.
        assertEquals("Blender", MainNavigation.rowItems.get(0).getTitle());
    }

    @Test
    public void cancelledScanReturnsToWatchList() {
        assertNull(scan(Activity.RESULT_CANCELED, null));
        assertFalse(prefs.getBoolean("itemScanned", false));
    }

    @Test
    public void scannedUpcAlreadyOnListIsNotAddedAgain() throws Exception {
        // Sets up a pending scan (itemScanned true) of a UPC whose item is already on the list;
        // opening MainActivity acts on it.
        prefs.edit().putString("watchListSKU", "[\"555\"]").putString("walmartUPC", "0712345678901")
                .putBoolean("itemScanned", true).apply();
        WatchListTest.openWatchList();
        AppHost.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppHost.idleUntil(() -> "Item already added to Watch List!".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, the saved list is unchanged.
        assertEquals("[\"555\"]", prefs.getString("watchListSKU", null));
    }
}

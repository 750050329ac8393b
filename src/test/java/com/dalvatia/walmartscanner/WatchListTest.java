/*
 * Robolectric tests for the watch list screen, MainNavigation: launch through splash, rows rebuilt
 * from saved preferences, deletion through a confirmation dialog, the declared Firebase messaging
 * service and the drawer's search entry. Items are seeded under itemName, itemRating and itemImage
 * keys suffixed with the id, plus a price history under the bare id, and watchListSKU sets their
 * order. openWatchList is also used by the scan and refresh tests.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatchListTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.start());
    }

    void saveItem(String id, String name, float rating, String historyJson) {
        prefs.edit().putString("itemName" + id, name).putFloat("itemRating" + id, rating)
                .putString("itemImage" + id, "").putString(id, historyJson).apply();
    }

    void saveTwoItems() {
        saveItem("111", "Kettle", 4.5f, "[\"01/12/2026,20.00\",\"02/12/2026,18.50\"]");
        saveItem("222", "Toaster", 3f, "[\"02/12/2026,35.99\"]");
        // 222 is listed first, so rows must follow this saved order rather than id order.
        prefs.edit().putString("watchListSKU", "[\"222\",\"111\"]").apply();
    }

    static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.itemList);
        // getChildAt counts from the first visible row, so the position matches the list position
        // only while the list is not scrolled.
        return list.getChildAt(position);
    }

    @Test
    public void launcherOpensEmptyWatchList() {
        Activity splashScreen = AppHost.launch();
        assertTrue(splashScreen instanceof splash);
        // The splash screen is drawn and stays up for a second before the watch list opens.
        assertFalse(splashScreen.isFinishing());
        // Advancing the main looper by one second lets the splash's delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splashScreen.isFinishing());
        Activity watchList = AppHost.next();
        assertTrue(watchList instanceof MainNavigation);
        assertEquals(View.VISIBLE, watchList.findViewById(R.id.NoItemsAdded).getVisibility());
        assertEquals(0, ((ListView) watchList.findViewById(R.id.itemList)).getCount());
    }

    @Test
    public void rowsFollowSavedListWithLatestPrice() {
        saveTwoItems();
        Activity watchList = openWatchList();
        assertEquals(View.GONE, watchList.findViewById(R.id.NoItemsAdded).getVisibility());
        View first = row(watchList, 0), second = row(watchList, 1);
        assertEquals("Toaster", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // A row shows the last history entry with a dollar sign: the Kettle shows 18.50, not its
        // older 20.00.
        assertEquals("$35.99", ((TextView) first.findViewById(R.id.price)).getText().toString());
        assertEquals("Kettle", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("$18.50", ((TextView) second.findViewById(R.id.price)).getText().toString());
        assertEquals(4.5f, ((RatingBar) second.findViewById(R.id.ratingBar)).getRating(), 0.01f);
    }

    static Activity openWatchList() {
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), MainNavigation.class));
    }

    static void deleteRow(Activity watchList, int position) {
        // The row's delete button only opens a confirmation dialog; the positive button does the
        // removal.
        row(watchList, position).findViewById(R.id.imageButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void deleteRemovesRowAndSavedIdThenShowsEmptyMessage() {
        saveTwoItems();
        Activity watchList = openWatchList();
        deleteRow(watchList, 0);
        // The saved id list is rewritten without 222, and the static rowItems list shrinks to
        // match.
        assertEquals("[\"111\"]", prefs.getString("watchListSKU", null));
        assertEquals(1, MainNavigation.rowItems.size());
        assertEquals("Kettle", MainNavigation.rowItems.get(0).getTitle());
        assertEquals(View.GONE, watchList.findViewById(R.id.NoItemsAdded).getVisibility());
        deleteRow(watchList, 0);
        assertEquals("[]", prefs.getString("watchListSKU", null));
        // The empty message comes back once the last row is gone.
        assertEquals(View.VISIBLE, watchList.findViewById(R.id.NoItemsAdded).getVisibility());
    }

    @Test
    public void messagingServiceIsDeclaredForFirebaseMessages() {
        // The action Firebase Messaging delivers messages with, limited to this package, must
        // resolve to the app's service as declared in its manifest.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.dalvatia.walmartscanner");
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(message, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), service.serviceInfo.name);
    }

    @Test
    public void drawerSearchOpensStoreBrowser() {
        Activity watchList = openWatchList();
        ((DrawerLayout) watchList.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        AppHost.idle();
        AppHost.clickText(watchList, "Search");
        assertTrue(AppHost.next() instanceof MainActivity);
    }
}

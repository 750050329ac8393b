/*
 * Checks the coupon list built from the coupons node of a JSON database file, the code screen that
 * a row's button opens, its copy and share actions, and the back and up paths between the code
 * screen, the list and the watch list. Each test writes the file before opening the list, and the
 * file's path reaches the app through a system property.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;
    File database;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.start());
        database = new File(tmp.getRoot(), "database.json");
        // The app reads its database from the file this property names.
        System.setProperty("firebase.database.file", database.getPath());
    }

    Activity openCoupons(String json) throws Exception {
        // Written before the activity starts, so it reads this content on create.
        Files.writeString(database.toPath(), json);
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), coupons.class));
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listsCouponNamesFromDatabase() throws Exception {
        // Only the coupons node is listed; the other node is ignored.
        Activity list = openCoupons("{\"walmart Coupons\":{\"Save5\":\"AB12\",\"Free Shipping\":\"SHIP0\"},\"other\":{\"x\":\"y\"}}");
        ListView coupons = list.findViewById(R.id.couponList);
        assertEquals(2, coupons.getCount());
        // Free Shipping is row 0 though Save5 comes first in the file, so rows follow key order,
        // not file order.
        assertEquals("Free Shipping", coupons.getItemAtPosition(0));
        assertEquals("Save5", ((TextView) coupons.getChildAt(1).findViewById(R.id.couponTitle)).getText().toString());
        // Once loaded, the progress bar and the no-coupons message are both invisible.
        assertEquals(View.INVISIBLE, visibility(list, R.id.ProgressBar));
        assertEquals(View.INVISIBLE, visibility(list, R.id.couponNotAvailable));
    }

    @Test
    public void emptyNodeAndUnreadableDatabaseShowMessage() throws Exception {
        // An empty node and text that is not JSON both end in the no-coupons message with the
        // progress bar hidden.
        Activity empty = openCoupons("{\"walmart Coupons\":{}}");
        assertEquals(View.INVISIBLE, visibility(empty, R.id.ProgressBar));
        assertEquals(View.VISIBLE, visibility(empty, R.id.couponNotAvailable));
        assertEquals(0, ((ListView) empty.findViewById(R.id.couponList)).getCount());

        Activity broken = openCoupons("not json");
        assertEquals(View.INVISIBLE, visibility(broken, R.id.ProgressBar));
        assertEquals(View.VISIBLE, visibility(broken, R.id.couponNotAvailable));
    }

    /** The coupon list, then the code screen of the coupon in the given row. */
    Activity openCode(int row) throws Exception {
        // Row 0 is Free Shipping, row 1 Save5.
        Activity list = openCoupons("{\"walmart Coupons\":{\"Free Shipping\":\"SHIP0\",\"Save5\":\"AB12\"}}");
        ((ListView) list.findViewById(R.id.couponList)).getChildAt(row).findViewById(R.id.couponBtn).performClick();
        return AppHost.next();
    }

    @Test
    public void couponButtonOpensItsCode() throws Exception {
        Activity code = openCode(1);
        // The button saves the coupon's title and code, which the code screen then reads.
        assertEquals("Save5", prefs.getString("CouponCodeTitle", null));
        assertEquals("AB12", prefs.getString("CouponCode", null));
        assertTrue(code instanceof couponCode);
        assertEquals("AB12", ((TextView) code.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void copyAndShareTheCode() throws Exception {
        Activity code = openCode(1);
        code.findViewById(R.id.couponCopyBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) code.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AB12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the code on the clipboard; share wraps a text intent starting with the title
        // and quoted code in a chooser.
        assertEquals("Code Successfully Copied!", ShadowToast.getTextOfLatestToast());

        code.findViewById(R.id.couponShareBtn).performClick();
        Intent chooser = shadowOf(code).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Save5 Code: 'AB12'\n"));
    }

    @Test
    public void backAndUpLeadFromCodeToListToWatchList() throws Exception {
        // Back and up from the code screen both return to the list; back from the list leads to
        // the watch list.
        Activity code = openCode(0);
        code.onBackPressed();
        assertTrue(code.isFinishing());
        Activity list = AppHost.next();
        assertTrue(list instanceof coupons);
        code = openCode(0);
        ItemPageTest.clickUp(code);
        assertTrue(AppHost.next() instanceof coupons);

        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertTrue(AppHost.next() instanceof MainNavigation);
        // With adFree set, up from a list opened on a database without the coupons node also
        // finishes it and starts the watch list.
        prefs.edit().putBoolean("adFree", true).apply();
        list = openCoupons("{}");
        ItemPageTest.clickUp(list);
        assertTrue(list.isFinishing());
        assertTrue(AppHost.next() instanceof MainNavigation);
    }
}

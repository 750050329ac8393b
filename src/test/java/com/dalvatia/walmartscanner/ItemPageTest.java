/*
 * Checks the item page of one watched item, seeded in setUp as id 111 with four dated prices, and
 * the watch-list row links that lead to it. The tests cover the header, the price chart with its
 * lowest, highest and latest prices, the once-only first-visit notice, alert price edits, the
 * per-item switches, the product link, ad banners, the paths back to the watch list and sharing a
 * chart screenshot after the image permission. Its static helpers are also used by the other
 * screen tests.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemPageTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.start());
        // History entries are dd/MM/yyyy,price, oldest first; SelectedItemPageSKU names the item
        // the page shows.
        prefs.edit().putString("watchListSKU", "[\"111\"]").putString("itemName111", "Kettle")
                .putString("itemModelNumber111", "0001234").putFloat("itemRating111", 4.5f).putString("itemImage111", "")
                .putString("itemAffiliateUrl111", "https%3A%2F%2Fstore.example%2Fip%2F111")
                .putString("itemAffiliateAddCartUrl111", "https%3A%2F%2Fstore.example%2Fcart%2F111")
                .putString("111", "[\"01/12/2026,20.00\",\"05/12/2026,15.50\",\"10/12/2026,25.00\",\"15/12/2026,18.00\"]")
                .putString("SelectedItemPageSKU", "111").apply();
    }

    static Activity openItemPage() {
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ItemPage.class));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The next activity started through the application, used where a watch-list row starts it.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the toolbar's up arrow. */
    static void clickUp(Activity activity) {
        // Up is the toolbar's image-button child; the loop clicks every such child.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppHost.idle();
    }

    @Test
    public void rowLinksOpenProductPageCartAndItemPage() {
        Activity watchList = WatchListTest.openWatchList();
        View row = WatchListTest.row(watchList, 0);
        row.findViewById(R.id.icon).performClick();
        Intent product = nextStarted();
        assertEquals(Intent.ACTION_VIEW, product.getAction());
        assertEquals(Uri.parse("https://store.example/ip/111"), product.getData());
        row.findViewById(R.id.title).performClick();
        assertEquals(Uri.parse("https://store.example/cart/111"), nextStarted().getData());

        // Removed first, so the value read back proves the price history link wrote it.
        prefs.edit().remove("SelectedItemPageSKU").apply();
        row.findViewById(R.id.priceHistory).performClick();
        assertEquals("111", prefs.getString("SelectedItemPageSKU", null));
        assertTrue(watchList.isFinishing());
        assertTrue(AppHost.next() instanceof ItemPage);
    }

    @Test
    public void showsHeaderChartPriceExtremesAndFirstVisitNoticeOnce() {
        Activity page = openItemPage();
        assertEquals("Kettle", text(page, R.id.titleItem));
        assertEquals("Model: 0001234", text(page, R.id.model));
        assertEquals("SKU: 111", text(page, R.id.sku));
        // The latest entry, 18.00 on 15/12/2026, is the header price.
        assertEquals("$18.00", text(page, R.id.priceItem));
        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.ratingBarItem)).getRating(), 0.01f);

        List<Series> series = ((GraphView) page.findViewById(R.id.graph)).getSeries();
        assertEquals(2, series.size());
        // The first series is the history, 15.50 to 25.00; the second is the alert line at 17.0,
        // from 18.00 × 0.95 = 17.1 rounded down.
        assertEquals(25.0, series.get(0).getHighestValueY(), 0.001);
        assertEquals(15.5, series.get(0).getLowestValueY(), 0.001);
        assertEquals(17.0, series.get(1).getHighestValueY(), 0.001);
        assertEquals("$15.50", text(page, R.id.minprice));
        // Dates are shown month first: the stored 05/12/2026 shows as 12/05/2026.
        assertEquals("12/05/2026", text(page, R.id.mindate));
        assertEquals("$25.00", text(page, R.id.maxprice));
        assertEquals("12/10/2026", text(page, R.id.maxdate));
        assertEquals("$18.00", text(page, R.id.currentprice));
        assertEquals("12/15/2026", text(page, R.id.currentdate));
        // 5% below the latest price, rounded down, saved on the first visit.
        assertEquals("17.0", prefs.getString("AlertPrice111", null));

        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.findText(notice.getWindow().getDecorView(), "Price History Chart"));
        notice.dismiss();
        // Reset clears the earlier dialog, so a null after reopening shows no notice the second
        // time.
        ShadowDialog.reset();
        openItemPage();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void itemWithoutPriceHistoryOpensWithEmptyChart() {
        // Without a history the header and current prices are empty and the history series has no
        // points.
        prefs.edit().remove("111").apply();
        Activity page = openItemPage();
        assertEquals("Kettle", text(page, R.id.titleItem));
        assertEquals("", text(page, R.id.priceItem));
        assertEquals("", text(page, R.id.currentprice));
        assertTrue(((GraphView) page.findViewById(R.id.graph)).getSeries().get(0).isEmpty());
    }

    @Test
    public void alertPriceEditIsSavedAndRedrawn() {
        Activity page = openItemPage();
        ((EditText) page.findViewById(R.id.editText)).setText("16");
        // Each edit is saved at once and redraws the alert line at the new value, which a reopened
        // page shows.
        assertEquals("16", prefs.getString("AlertPrice111", null));
        List<Series> series = ((GraphView) page.findViewById(R.id.graph)).getSeries();
        assertEquals(2, series.size());
        assertEquals(16.0, series.get(1).getHighestValueY(), 0.001);
        assertEquals("16", text(openItemPage(), R.id.editText));
    }

    @Test
    public void switchesAreSavedPerItem() {
        Activity page = openItemPage();
        Switch zeroBased = page.findViewById(R.id.switch1);
        // The zero-based chart switch starts off; the alert, reduced and increased price switches
        // start on.
        assertFalse(zeroBased.isChecked());
        zeroBased.performClick();
        for (int id : new int[]{R.id.switch2, R.id.switchReducedPrice, R.id.switchIncreasedPrice}) {
            assertTrue(((Switch) page.findViewById(id)).isChecked());
            page.findViewById(id).performClick();
        }
        assertTrue(prefs.getBoolean("graphSwitch111", false));
        assertFalse(prefs.getBoolean("AlertNotificationSwitch111", true));
        assertFalse(prefs.getBoolean("ReducedPriceNotificationSwitch111", true));
        assertFalse(prefs.getBoolean("IncreasedPriceNotificationSwitch111", true));
        // With the zero-based switch on, the chart's lowest Y is 0; the states are saved per id
        // and survive reopening.
        assertEquals(0.0, ((GraphView) page.findViewById(R.id.graph)).getViewport().getMinY(false), 0.001);
        assertTrue(((Switch) openItemPage().findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void productPageButtonAndHeaderOpenSavedLink() {
        Activity page = openItemPage();
        page.findViewById(R.id.productPage).performClick();
        assertEquals(Uri.parse("https://store.example/ip/111"), shadowOf(page).getNextStartedActivity().getData());
        page.findViewById(R.id.prodHeader).performClick();
        assertEquals(Uri.parse("https://store.example/ip/111"), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void upAndBackReturnToWatchListAdFreeHidesBanners() {
        Activity page = openItemPage();
        // Banners show by default; up finishes the page and starts the watch list.
        assertEquals(View.VISIBLE, page.findViewById(R.id.adView).getVisibility());
        clickUp(page);
        assertTrue(page.isFinishing());
        assertTrue(AppHost.next() instanceof MainNavigation);

        // adFreeSub hides both banners; back also leads to the watch list.
        prefs.edit().putBoolean("adFreeSub", true).apply();
        page = openItemPage();
        assertEquals(View.GONE, page.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.adView2).getVisibility());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertTrue(AppHost.next() instanceof MainNavigation);
    }

    @Test
    public void shareChartAsksPermissionThenSharesScreenshot() {
        Activity page = openItemPage();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.shareChartIcon, 0);
        // Sharing first requests the media image permission through the platform's permission
        // activity.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());

        String[] permission = {Manifest.permission.READ_MEDIA_IMAGES};
        // Request code 12 with a denial only shows a toast.
        page.onRequestPermissionsResult(12, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Need Permission to Share Price History", ShadowToast.getTextOfLatestToast());

        // Granted both in the application and in the result, the share sends a JPEG as a media
        // content URI, with the item name and the still-encoded product address as text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        page.onRequestPermissionsResult(12, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Kettle\nhttps%3A%2F%2Fstore.example%2Fip%2F111"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().startsWith("content://media/"));
    }
}

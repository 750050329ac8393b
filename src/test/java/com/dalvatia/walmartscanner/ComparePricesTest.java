/*
 * Opens the price comparison browser from the item page's compare button and checks the web search
 * it loads, its disabled file access, the item header above it, its menu history steps, and that
 * back and up return to the item page.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComparePricesTest {
    /**
     * A search for "model number 0001234 Kettle", the saved model and name, with spaces encoded as
     * %20.
     */
    static final String SEARCH = "https://www.google.com/search?q=model%20number%200001234%20Kettle";
    Activity compare;
    WebView web;

    @Before
    public void openFromItemPage() {
        // Reuses ItemPageTest's saved item 111 (Kettle, model 0001234, latest price 18.00);
        // AppHost.start then runs again, which leaves those settings in place.
        new ItemPageTest().setUp();
        PreferenceManager.getDefaultSharedPreferences(AppHost.start()).edit().putBoolean("FirstItemMonitor", true).apply();
        ItemPageTest.openItemPage().findViewById(R.id.comparePage).performClick();
        compare = AppHost.next();
        web = compare.findViewById(R.id.webViewCompare);
    }

    @Test
    public void searchesModelAndNameUnderSavedHeader() {
        assertTrue(compare instanceof ComparePrices);
        assertEquals("0001234", compare.getIntent().getStringExtra("item_model"));
        assertEquals("111", compare.getIntent().getStringExtra("item_sku"));
        assertEquals(SEARCH, shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("Kettle", ItemPageTest.text(compare, R.id.titleItem));
        assertEquals("$18.00", ItemPageTest.text(compare, R.id.priceItem));
    }

    @Test
    public void menuStepsThroughHistoryAndHome() {
        // Robolectric's WebView keeps no history of its own: the pages the user went through.
        shadowOf(web).pushEntryToHistory(SEARCH);
        shadowOf(web).pushEntryToHistory("https://shop.example/kettle");
        Menu menu = ((Toolbar) compare.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_item_back, 0);
        assertEquals(SEARCH, web.getUrl());
        menu.performIdentifierAction(R.id.action_item_forward, 0);
        assertEquals("https://shop.example/kettle", web.getUrl());
        // Home reloads the first search rather than the current page.
        menu.performIdentifierAction(R.id.home, 0);
        assertEquals(SEARCH, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backAndUpReturnToItemPage() {
        // Back and up each finish and start the item page again.
        compare.onBackPressed();
        assertTrue(compare.isFinishing());
        assertTrue(AppHost.next() instanceof ItemPage);
        ItemPageTest.clickUp(compare);
        assertTrue(AppHost.next() instanceof ItemPage);
    }
}

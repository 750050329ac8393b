/*
 * Shows a web search for a scanned item's model number and name beside its saved picture, title
 * and latest price. onCreate reads the model and SKU from the launching intent and looks up the
 * saved name under "itemName"+SKU. It then points the WebView at the search and fills the header
 * through setProductInfoFromNVM. The toolbar buttons move through or reset the WebView history,
 * while Back and Up both return to ItemPage and close this screen. All saved data comes from
 * default shared preferences, keyed by SKU.
 */
package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class ComparePrices extends AppCompatActivity {

    WebView webview;

    /**
     * Reads a JSON string list stored under key and parses it with Gson; returns null when nothing
     * is stored under that key.
     */
    public ArrayList getArrayList(String key){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ComparePrices.this.getApplicationContext());
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);

    }

    @Override
    public void onBackPressed() {

        // REORDER_TO_FRONT reuses an ItemPage already in the task instead of stacking a new one;
        // finish then drops this screen.
        Intent intent = new Intent(ComparePrices.this.getApplicationContext(), ItemPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();

    }

    /**
     * Kept as fields so the home menu action can rebuild the same search query later.
     */
    String itemModelNumber,itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_prices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Get item details passed in by the calling page
        itemModelNumber = getIntent().getStringExtra("item_model");
        // Used both to look up the saved name and as the key of the saved price history.
        String sku = getIntent().getStringExtra("item_sku");

        //Get web view used to compare the prices
        webview = findViewById(R.id.webViewCompare);

        //Set Settings of webview
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setUseWideViewPort(true);


        // Toggles the progress2 indicator for each page load: shown when a page starts, hidden
        // when it finishes.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progress2).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progress2).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

        });

        // Empty when nothing was saved for this SKU, so the query then holds only the model
        // number; for model ABC-1 and name Fan, Uri.encode turns "model number ABC-1 Fan" into
        // model%20number%20ABC-1%20Fan.
        itemName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("itemName" + sku, "");

        //Load Google search results for the item model number and name
        webview.loadUrl("https://www.google.com/search?q=" + Uri.encode("model number " + itemModelNumber + " " + itemName));

        //Load saved item details from Shared preference
        setProductInfoFromNVM(sku);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_navigation, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // The WebView is destroyed before the activity's own teardown; the null check covers a
        // destroy before onCreate assigned it.
        if (webview != null) {
            webview.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back and forward move through the WebView's own history and do nothing when there is no
        // page in that direction; each handled item returns true so the event goes no further.
        if (id == R.id.action_item_back) {
            if (webview.canGoBack()) {
                webview.goBack();
            }
            return true;
        } else if (id == R.id.home) {
            webview.loadUrl("https://www.google.com/search?q=" + Uri.encode("model number " + itemModelNumber + " " + itemName));
            return true;
        } else if (id == R.id.action_item_forward) {
            if (webview.canGoForward()) {
                webview.goForward();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same route as the back key: bring ItemPage forward and close this screen.
        Intent intent = new Intent(getApplicationContext(), ItemPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Fills the header from data saved for one SKU: the name, the image URL and the price history
     * list stored under the bare SKU key.
     */
    void setProductInfoFromNVM(String itemSKU) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ComparePrices.this.getApplicationContext());

        String name = prefs.getString("itemName" + itemSKU, "");
        String imageUrl = prefs.getString("itemImage" + itemSKU, "");

        ArrayList<String> priceHistory = getArrayList(itemSKU);

        // Placeholder shown when no price can be found.
        String currentPrice = "--";

        // The current price is the text after the last comma of the newest history entry, so
        // "x,12.5" gives 12.5 and an entry with no comma is taken whole; a missing or empty
        // history throws here and leaves "--".
        try {
            String lastEntry = priceHistory.get(priceHistory.size() - 1);
            currentPrice = lastEntry.substring(lastEntry.lastIndexOf(",") + 1);
        } catch (Exception ignored) {

        }

        //Set Detail to the labels
        ImageView icon = findViewById(R.id.iconItem);
        TextView title = findViewById(R.id.titleItem);
        TextView price = findViewById(R.id.priceItem);

        // If Picasso rejects the stored URL, for example an empty one, the catch shows the photo
        // drawable instead.
        try {
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.photo)
                    .error(R.drawable.photo)
                    .into(icon);
        } catch (Exception e) {
            Picasso.get()
                    .load(R.drawable.photo)
                    .placeholder(R.drawable.photo)
                    .error(R.drawable.photo)
                    .into(icon);
        }

        title.setText(name);
        try {
            // Numeric prices get two decimals in US format, so 12.5 becomes $12.50; "--" fails to
            // parse and falls to the catch.
            price.setText(String.format("$%s", String.format(Locale.US, "%.2f", Double.parseDouble(currentPrice))));
        } catch (NumberFormatException e) {
            // No usable saved price, show the placeholder instead
            price.setText(String.format("$%s", currentPrice));
        }

    }

}

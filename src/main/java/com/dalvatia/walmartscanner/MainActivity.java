/*
 * Shows the store's website in a WebView, works out from the current URL whether a product page is
 * open and which item id it carries, and adds that item to a watch list kept as JSON in the
 * default SharedPreferences. The floating button, or a scanned code waiting at startup, starts a
 * lookup on a background thread through the retry methods. Those methods build signed GET requests
 * with the key at a given index and move to the next index after a 401. A successful response
 * fills the static item fields, saves them under per-item keys, updates a dated price history,
 * inserts a row into MainNavigation's list and opens a dialog for an alert price. Closing that
 * dialog or pressing up shows the interstitial ad unless an ad-free flag is set, then opens
 * MainNavigation and finishes this activity. The static item fields are shared state: each
 * response overwrites them, and the dialog, text watcher and upload read whatever the latest
 * response left there.
 */
package com.dalvatia.walmartscanner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

/**
 * Registered as the drawer's item listener in onCreate, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Holds the loaded interstitial, or null until loadAd succeeds and again while a reload is
     * pending. Callers treat null as no ad and open MainNavigation directly. loadAd does not load
     * a new ad after a load succeeds.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Assigned when the price dialog is built; the text watcher and sendDataToServer read it, so
     * both rely on showDialog having run first.
     */
    EditText priceAlertTxt;

    /**
     * Item ids as strings, newest first because additions insert at index 0. saveArrayList
     * persists it under "watchListSKU", and onCreate and the add button reload it from there. The
     * duplicate tests compare strings, so "123" and "0123" count as different items.
     */
    static ArrayList watchListArray = new ArrayList();
    /**
     * The last looked-up item. Each response listener overwrites these statics before opening the
     * dialog, and the dialog, text watcher and Firestore upload read them afterwards, so they
     * describe whichever response finished last.
     */
    static Long itemSKU ;
    static String itemImage;
    static String itemName;
    static String itemModelNumber;
    static Float itemRating = 0f;
    /**
     * Prices stay as the strings received: the price history compares them as text, and only the
     * dialog parses them to double.
     */
    static String itemPrice = "0";
    static String itemMsrpPrice = "0";
    /**
     * Both URL fields fall back to the product page path built from itemSKU when the response
     * lacks the add-to-cart URL.
     */
    static String itemAffiliateUrl;
    static String itemAffiliateAddCartUrl;

    /**
     * Price history of the item being processed, as strings shaped "dd/MM/yyyy,price", oldest
     * first, stored as JSON under the bare item id; null when that key has never been written.
     */
    static ArrayList skuPriceDate;

    WebView webview;
    private boolean readyToPurchase = false;
    /**
     * productPage and currentSKU are recomputed from a URL by the same parsing block in onCreate,
     * in the WebViewClient and in the add button; the button only acts when productPage is true.
     */
    boolean productPage = false;
    String currentSKU = "";
    /**
     * currentwalmarturl is mirrored to the "currentwalmartURL" preference whenever it changes, so
     * the next onCreate can reopen that page; onCreate replaces lastURL with the saved value or
     * the site's home page before loading.
     */
    String currentwalmarturl = "www.walmart.com";
    String lastURL = "www.walmart.com";
    /**
     * Counts reload attempts after ad failures; loadAd stops retrying once it reaches 2, and
     * nothing here resets it.
     */
    private  int adLoadAttempts = 0;

/**
 * Builds the signed GET for a lookup by item id, using the keys at apiKeyIndex. The success
 * listener parses the top-level JSON object, records the item and its price history, inserts its
 * row at watchListItemCount and opens the price dialog; any exception on that path hides the
 * spinner and shows a toast. A 401 hands off to retryRequest with the next index, and any other
 * error ends with a toast.
 */
private JsonObjectRequest createJsonObjectRequest(Context mContext, String URL, int apiKeyIndex, DefaultRetryPolicy defaultRetryPolicy, String itemIdParam, RequestQueue requestQueue, int watchListItemCount) {
    // Copies captured by the anonymous listener and the error lambda; keyIndex is where the next
    // key attempt continues from.
    final int keyIndex = apiKeyIndex;
    final String itemId = itemIdParam;


    return new JsonObjectRequest(Request.Method.GET, URL, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing itemId falls back to parsing the requested id. Long.valueOf
                        // runs outside the inner try, so a non-numeric id lands in the outer catch
                        // and the failure toast.
                        try {

                            itemSKU = response.getLong("itemId");

                        }catch (Exception e){itemSKU = Long.valueOf(itemIdParam);}

                        // Each optional field has its own try, so one missing key only swaps in a
                        // default: "N/A" for upc, a label built from the requested id for the
                        // name, 5 for the rating.
                        try{
                            itemModelNumber = response.getString("upc");
                        }catch (Exception e){ itemModelNumber = "N/A";}

                        try{
                            itemName =  response.getString("name");
                        }catch (Exception e){ itemName =  "Item: " +itemIdParam;}

                        try{
                            itemRating =  (float)response.getDouble("customerRating");
                        }catch (Exception e){ itemRating = 5f;}

                        // salePrice has no fallback: if it is missing, getString throws and the
                        // outer catch hides the spinner and shows the failure toast, so nothing is
                        // saved for that item.
                        itemPrice =  response.getString("salePrice");

                        // Without an msrp the list price equals the sale price, so a seeded
                        // history is flat at one value.
                        try{
                            itemMsrpPrice =  response.getString("msrp");
                        }catch (Exception e){ itemMsrpPrice = itemPrice;}

                        // Image source order: largeImage, then the first entry of imageEntities,
                        // then a single space; showDialog catches an exception from loading it and
                        // uses the placeholder drawable.
                        try{
                            itemImage =  response.getString("largeImage");

                        }catch (Exception ex){
                            try {
                                itemImage = response.getJSONArray("imageEntities").getJSONObject(0).getString("largeImage");
                            }catch (Exception exx){itemImage = " ";}
                        }

                        // The fallback link is the product page path with itemSKU, which by now
                        // holds either the response's id or the requested one.
                        try{
                            itemAffiliateUrl =  response.getString("affiliateAddToCartUrl");
                        }catch (Exception e){ itemAffiliateUrl = "https://www.walmart.com/ip/"+itemSKU;}

                        try{
                            itemAffiliateAddCartUrl =  response.getString("affiliateAddToCartUrl");

                        }catch (Exception e){ itemAffiliateAddCartUrl = "https://www.walmart.com/ip/"+itemSKU;}



                        if (itemPrice != null & itemName != null) {
                            // No duplicate test here, because the add button checks watchListArray
                            // before starting this lookup. The id goes to the front and the whole
                            // list is written back at once.
                            watchListArray.add(0,itemId);
                            saveArrayList(watchListArray, "watchListSKU");

                            // Each detail is stored under a fixed prefix joined to the item id,
                            // for example "itemName" with id "123" gives the key "itemName123";
                            // every put uses its own apply, so the writes are queued one by one.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            pref.edit().putString("itemModelNumber"+itemId, itemModelNumber).apply();
                            pref.edit().putString("itemName"+itemId, itemName).apply();
                            pref.edit().putFloat("itemRating"+itemId, itemRating).apply();
                            pref.edit().putString("itemImage"+itemId, itemImage).apply();
                            pref.edit().putString("itemAffiliateUrl"+itemId, itemAffiliateUrl).apply();
                            pref.edit().putString("itemAffiliateAddCartUrl"+itemId, itemAffiliateAddCartUrl).apply();

                            System.out.println("Walmart Response: ******* ------ " +itemModelNumber);
                            System.out.println("Walmart Response: ******* ------ " +itemName);
                            System.out.println("Walmart Response: ******* ------ " +itemRating);
                            System.out.println("Walmart Response: ******* ------ " +itemImage);
                            System.out.println("Walmart Response: ******* ------ " +itemAffiliateUrl);
                            System.out.println("Walmart Response: ******* ------ " +itemAffiliateAddCartUrl);
                            System.out.println("Walmart Response: ******* ------ " +itemPrice);
                            // Resets the up/down indicator for this id to "NoIcon" each time the
                            // item is added.
                            pref.edit().putString("PriceUpDownIcon"+itemId, "NoIcon").apply();


                            // Loads any earlier history for this id; null means the id was never
                            // tracked and leads to the seeding branch below.
                            skuPriceDate = getArrayList(itemId);

                            String lastEntryDate="";
                            String price = "";

                            if (skuPriceDate != null){
                                // The last entry supplies the date (its first ten characters) and
                                // the price (after the last comma): "dd/MM/yyyy,19.99" yields the
                                // date part and "19.99". A stored but empty list makes size() - 1
                                // negative and ends in the failure toast.
                                String lastEntry = (String) skuPriceDate.get(skuPriceDate.size() - 1);
                                lastEntryDate = lastEntry.substring(0, Math.min(lastEntry.length(), 10));
                                price = lastEntry.substring(lastEntry.lastIndexOf(",")+1);
                            }
                            // The history only changes when the price text differs from the last
                            // recorded one. The comparison is on strings, so "19.9" and "19.90"
                            // count as a change; with no history price is "", so any non-empty
                            // price counts as a change.
                            if (!Objects.equals(itemPrice, price)) {

                                // Today's date in the same pattern as the stored entries, so it
                                // can be compared with their ten-character prefix.
                                DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                String date = df.format(new Date());

                                boolean itemExist;

                                if (skuPriceDate != null) {
                                    itemExist = true;
                                } else {
                                    itemExist = false;
                                }

                                // Three cases: a change already recorded today overwrites today's
                                // entry, keeping one entry per day; no history yet seeds a new
                                // list; otherwise today's price is appended. The & evaluates both
                                // sides, which works here because lastEntryDate is "" when there
                                // is no history.
                                if (lastEntryDate.equals(date) & itemExist) {
                                    skuPriceDate.set(skuPriceDate.size() - 1, date + "," + itemPrice);
                                    saveArrayList(skuPriceDate, itemId);
                                } else if (skuPriceDate == null) {

                                    // Seeds a back-filled history of result + 1 daily entries
                                    // ending today, oldest first: the last priceSection + 1 days
                                    // carry the sale price and the earlier ones the msrp. Example:
                                    // result 25 and priceSection 4 give 26 entries, days -25 to -5
                                    // at msrp and -4 to 0 at the sale price. These earlier entries
                                    // are generated from the current response, not read from any
                                    // source.
                                    ArrayList tempArray = new ArrayList();

                                    Random r = new Random();
                                    int low = 20;
                                    int high = 40;
                                    Random r2 = new Random();
                                    int low2 = 3;
                                    int high2 = 7;
                                    // nextInt(4) + 3 gives a cut-over of 3 to 6 days; nextInt(20)
                                    // + 20 gives a span of 20 to 39 days before today.
                                    int priceSection = r2.nextInt(high2 - low2) + low2;
                                    int result = r.nextInt(high - low) + low;
                                    for (int x = result; x >= 0; x = x - 1) {
                                        if (x <= priceSection) {
                                            tempArray.add(getCalculatedDate("dd/MM/yyyy", -x) + "," + itemPrice);
                                        } else {
                                            tempArray.add(getCalculatedDate("dd/MM/yyyy", -x) + "," + itemMsrpPrice);
                                        }
                                    }
                                    saveArrayList(tempArray, itemId);
                                } else {
                                    skuPriceDate.add(date + "," + itemPrice);
                                    saveArrayList(skuPriceDate, itemId);
                                }
                            }

                            // Inserts the row at watchListItemCount into MainNavigation's static
                            // list, whose adapter is refreshed after the dialog opens. jsonParse
                            // passes 0, matching the newest-first order of watchListArray. The row
                            // shows the raw price string behind a dollar sign, unformatted.
                            RowItem item = new RowItem(itemImage, itemName, "$" + itemPrice, itemRating);
                            MainNavigation.rowItems.add(watchListItemCount, item);

                            // showDialog reads the static item fields, so it must run after all of
                            // them are assigned above. Everything before this point is already
                            // saved, so an exception from here on leaves the item in the watch
                            // list while the user sees the failure toast.
                            ViewDialog alert = new ViewDialog();
                            alert.showDialog(MainActivity.this);

                            MainNavigation.adapter.notifyDataSetChanged();
                        }else{
                            findViewById(R.id.progress1).setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Price Information is not available.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        System.out.println("Error: " + e.getMessage());
                        e.printStackTrace();
                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Price Information is not available.", Toast.LENGTH_LONG).show();
                    }
                }

            }, error -> {
        // networkResponse is null when no HTTP response arrived, such as on a timeout, so those
        // cases take the toast branch rather than switching keys.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.statusCode == 401) {
            // Retry the request with the next API key
            System.out.println("Received 401 response. Retrying with a different API key...");

             // Each 401 moves one step through the key arrays; retryRequest stops with a toast
             // once the index reaches the number of private keys.
             retryRequest(mContext,itemId,requestQueue,URL,defaultRetryPolicy,keyIndex+1,watchListItemCount);
        } else {
            // Handle other errors
            findViewById(R.id.progress1).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Product Information is not available.", Toast.LENGTH_LONG).show();
        }
    }) {
        // Volley asks for headers when it sends, so each attempt gets a fresh timestamp and
        // signature. params becomes the request headers; headers holds only the three signed
        // fields and goes to SignatureGenerator.canonicalize, whose second element is the text
        // signed with the private key at apiKeyIndex.
        @Override
        public Map getHeaders() {
            Map params = new HashMap();

            // The three string arrays are read at the same index, so they must line up entry by
            // entry and have at least as many entries as privateKeys, the only array whose length
            // the retry methods check.
            String consumer_id = mContext.getResources().getStringArray(R.array.consumerIds)[apiKeyIndex];

            String key_version = mContext.getResources().getStringArray(R.array.priviateKeyVersions)[apiKeyIndex];

            String consumer_private_key = mContext.getResources().getStringArray(R.array.privateKeys)[apiKeyIndex];

            params.put("WM_CONSUMER.ID", consumer_id);
            // One timestamp value feeds both maps, so the signed text matches the header that is
            // sent.
            long timestamp = System.currentTimeMillis();
            params.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timestamp));
            params.put("WM_SEC.KEY_VERSION", key_version);

            SignatureGenerator generator = new SignatureGenerator();

            //Authentication headers
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("WM_CONSUMER.ID", consumer_id);
            headers.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timestamp));
            headers.put("WM_SEC.KEY_VERSION", key_version);

            //Pass in the headers to get the signature (and add that to your headers)
            String signature = null;

            String[] canonicalized = SignatureGenerator.canonicalize(headers);

            // A signing failure is swallowed and the signature entry is put as null.
            try {
                signature = generator.generateSignature(consumer_private_key, canonicalized[1]);
            } catch (Exception e) {
                // signature stays null
            }
            params.put("WM_SEC.AUTH_SIGNATURE", signature);
            System.out.println("Long.toString(intimestamp) " + timestamp);
            params.put("Content-Type", "application/json");

            return params;
        }
    };
}

    /**
     * Same request pattern as createJsonObjectRequest, for a lookup by UPC: the response carries
     * an "items" array and only its first element is read. The item id comes from that element, so
     * the duplicate test happens here rather than before the request, and every key and list entry
     * uses itemSKU instead of the scanned code. Failures, including running out of keys, end in
     * showmessage's dialog instead of a toast.
     */
    private JsonObjectRequest createJsonObjectRequestUPC(Context mContext, String URL, int apiKeyIndex, DefaultRetryPolicy defaultRetryPolicy, String itemIdParam, RequestQueue requestQueue, int watchListItemCount) {
        final int keyIndex = apiKeyIndex;
        final String itemId = itemIdParam;

        return new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            try {

                                // Without an itemId in the first element, the scanned code itself
                                // is parsed as the id; a code that isn't a number throws outside
                                // the inner try and reaches showmessage.
                                itemSKU = response.getJSONArray("items").getJSONObject(0).getLong("itemId");

                            }catch (Exception e){itemSKU = Long.valueOf(itemIdParam);}

                            try{
                                itemModelNumber = response.getJSONArray("items").getJSONObject(0).getString("upc");
                            }catch (Exception e){ itemModelNumber = "N/A";}

                            try{
                                itemName =  response.getJSONArray("items").getJSONObject(0).getString("name");
                            }catch (Exception e){ itemName =  "Item: " +itemIdParam;}

                            try{
                                itemRating =  (float)response.getJSONArray("items").getJSONObject(0).getDouble("customerRating");
                            }catch (Exception e){ itemRating = 5f;}

                            // An empty or missing "items" array, or a missing salePrice, throws
                            // here and ends in showmessage.
                            itemPrice =  response.getJSONArray("items").getJSONObject(0).getString("salePrice");

                            try{
                                itemMsrpPrice =  response.getJSONArray("items").getJSONObject(0).getString("msrp");
                            }catch (Exception e){ itemMsrpPrice = itemPrice;}

                            try{
                                itemImage =  response.getJSONArray("items").getJSONObject(0).getString("largeImage");

                            }catch (Exception ex){
                                try {
                                    itemImage = response.getJSONArray("items").getJSONObject(0).getJSONArray("imageEntities").getJSONObject(0).getString("largeImage");
                                }catch (Exception exx){itemImage = " ";}
                            }

                            try{
                                itemAffiliateUrl =  response.getJSONArray("items").getJSONObject(0).getString("affiliateAddToCartUrl");
                            }catch (Exception e){ itemAffiliateUrl = "https://www.walmart.com/ip/"+itemSKU;}

                            try{
                                itemAffiliateAddCartUrl =  response.getJSONArray("items").getJSONObject(0).getString("affiliateAddToCartUrl");

                            }catch (Exception e){ itemAffiliateAddCartUrl = "https://www.walmart.com/ip/"+itemSKU;}


                            if (itemPrice != null & itemName != null) {

                                // The id is checked against the watch list in string form; an id
                                // already present only gets a toast, and nothing is written or
                                // shown.
                                if  (watchListArray.contains(itemSKU.toString())){
                                    Toast.makeText(getApplicationContext(), "Item already added to Watch List!", Toast.LENGTH_LONG).show();
                                }else {
                                    watchListArray.add(0, itemSKU.toString());
                                    saveArrayList(watchListArray, "watchListSKU");
                                    System.out.println("Walmart Response: ******* ------ watchListArray " + watchListArray);
                                    // Same per-item keys as the id lookup, with itemSKU's string
                                    // form as the suffix.
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    pref.edit().putString("itemModelNumber" + itemSKU.toString(), itemModelNumber).apply();
                                    pref.edit().putString("itemName" + itemSKU.toString(), itemName).apply();
                                    pref.edit().putFloat("itemRating" + itemSKU.toString(), itemRating).apply();
                                    pref.edit().putString("itemImage" + itemSKU.toString(), itemImage).apply();
                                    pref.edit().putString("itemAffiliateUrl" + itemSKU.toString(), itemAffiliateUrl).apply();
                                    pref.edit().putString("itemAffiliateAddCartUrl" + itemSKU.toString(), itemAffiliateAddCartUrl).apply();

                                    System.out.println("Walmart Response: ******* ------ " + itemModelNumber);
                                    System.out.println("Walmart Response: ******* ------ " + itemName);
                                    System.out.println("Walmart Response: ******* ------ " + itemRating);
                                    System.out.println("Walmart Response: ******* ------ " + itemImage);
                                    System.out.println("Walmart Response: ******* ------ " + itemAffiliateUrl);
                                    System.out.println("Walmart Response: ******* ------ " + itemAffiliateAddCartUrl);
                                    System.out.println("Walmart Response: ******* ------ " + itemPrice);
                                    pref.edit().putString("PriceUpDownIcon" + itemSKU.toString(), "NoIcon").apply();


                                    // From here the price-history update matches the id lookup:
                                    // compare with the last entry, then overwrite today's entry,
                                    // seed a new list or append.
                                    skuPriceDate = getArrayList(itemSKU.toString());

                                    String lastEntryDate = "";
                                    String price = "";

                                    if (skuPriceDate != null) {
                                        String lastEntry = (String) skuPriceDate.get(skuPriceDate.size() - 1);
                                        lastEntryDate = lastEntry.substring(0, Math.min(lastEntry.length(), 10));
                                        price = lastEntry.substring(lastEntry.lastIndexOf(",") + 1);
                                    }
                                    if (!Objects.equals(itemPrice, price)) {

                                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                        String date = df.format(new Date());

                                        boolean itemExist;

                                        if (skuPriceDate != null) {
                                            itemExist = true;
                                        } else {
                                            itemExist = false;
                                        }

                                        if (lastEntryDate.equals(date) & itemExist) {
                                            skuPriceDate.set(skuPriceDate.size() - 1, date + "," + itemPrice);
                                            saveArrayList(skuPriceDate, itemSKU.toString());
                                        } else if (skuPriceDate == null) {

                                            ArrayList tempArray = new ArrayList();

                                            Random r = new Random();
                                            int low = 20;
                                            int high = 40;
                                            Random r2 = new Random();
                                            int low2 = 3;
                                            int high2 = 7;
                                            int priceSection = r2.nextInt(high2 - low2) + low2;
                                            int result = r.nextInt(high - low) + low;
                                            for (int x = result; x >= 0; x = x - 1) {
                                                if (x <= priceSection) {
                                                    tempArray.add(getCalculatedDate("dd/MM/yyyy", -x) + "," + itemPrice);
                                                } else {
                                                    tempArray.add(getCalculatedDate("dd/MM/yyyy", -x) + "," + itemMsrpPrice);
                                                }
                                            }
                                            saveArrayList(tempArray, itemSKU.toString());
                                        } else {
                                            skuPriceDate.add(date + "," + itemPrice);
                                            saveArrayList(skuPriceDate, itemSKU.toString());
                                        }
                                    }

                                    // The row goes in at watchListItemCount, which jsonParseUPC
                                    // passes as 0 through every retry.
                                    RowItem item = new RowItem(itemImage, itemName, "$" + itemPrice, itemRating);
                                    MainNavigation.rowItems.add(watchListItemCount, item);

                                    ViewDialog alert = new ViewDialog();
                                    alert.showDialog(MainActivity.this);

                                    MainNavigation.adapter.notifyDataSetChanged();

                                    // Rereads the stored list only to log it.
                                    ArrayList savedList = getArrayList("watchListSKU");
                                    System.out.println("getlist: ******* ------ " + savedList);
                                }

                            }else{
                                System.out.println("itemPrice != null & itemName != null: ******* ------ "+response);
                                showmessage();
                            }

                        } catch (Exception e) {
                            System.out.println("Exception e: ******* ------ "+e);
                            showmessage();
                        }
                    }

                }, error -> {
            // Same error split as the id lookup: a 401 tries the next key, and anything else,
            // including a timeout with no response, shows the failure dialog.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.statusCode == 401) {
                // Retry the request with the next API key
                System.out.println("Received 401 response. Retrying with a different API key...");

                retryRequestUPC(mContext,itemId,requestQueue,URL,defaultRetryPolicy,keyIndex+1,watchListItemCount);
            } else {
                System.out.println("VolleyError error: ******* ------ "+error);
                // Handle other errors
                showmessage();
            }
        }) {
            // Same signed headers as createJsonObjectRequest, rebuilt on each send with the key at
            // apiKeyIndex.
            @Override
            public Map getHeaders() {
                Map params = new HashMap();

                String consumer_id = mContext.getResources().getStringArray(R.array.consumerIds)[apiKeyIndex];

                String key_version = mContext.getResources().getStringArray(R.array.priviateKeyVersions)[apiKeyIndex];

                String consumer_private_key = mContext.getResources().getStringArray(R.array.privateKeys)[apiKeyIndex];

                params.put("WM_CONSUMER.ID", consumer_id);
                long timestamp = System.currentTimeMillis();
                params.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timestamp));
                params.put("WM_SEC.KEY_VERSION", key_version);

                SignatureGenerator generator = new SignatureGenerator();

                //Authentication headers
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("WM_CONSUMER.ID", consumer_id);
                headers.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timestamp));
                headers.put("WM_SEC.KEY_VERSION", key_version);

                //Pass in the headers to get the signature (and add that to your headers)
                String signature = null;

                String[] canonicalized = SignatureGenerator.canonicalize(headers);
                try {
                    signature = generator.generateSignature(consumer_private_key, canonicalized[1]);
                } catch (Exception e) {
                    // signature stays null
                }
                params.put("WM_SEC.AUTH_SIGNATURE", signature);
                System.out.println("Long.toString(intimestamp) " + timestamp);
                params.put("Content-Type", "application/json");

                return params;
            }
        };
    }

    /**
     * Returns today's date moved by days, formatted with dateFormat in the default locale.
     * Calendar.add carries across month and year ends, so days = -3 on the second of a month gives
     * a date near the end of the previous month.
     */
    public static String getCalculatedDate(String dateFormat, int days) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat(dateFormat);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Also serves as the first attempt, since jsonParse calls it with index 0. While the index is
     * below the length of privateKeys it sends a fresh request for that key; otherwise it hides
     * the spinner and shows a toast.
     */
    private void retryRequest(Context context, String ItemId, RequestQueue requestQueue, String URL, DefaultRetryPolicy defaultRetryPolicy, int apiKeyIndex,int watchListItemCount) {
        int nextApiKeyIndex = apiKeyIndex;
        System.out.println("AapiKeyIndex "+nextApiKeyIndex);

        // Check if we have reached the end of the API keys array
        if (nextApiKeyIndex < context.getResources().getStringArray(R.array.privateKeys).length) {
            // Create a new request with the same details but the API key at this index
            JsonObjectRequest retryRequest = createJsonObjectRequest(context, URL, nextApiKeyIndex, defaultRetryPolicy, ItemId,requestQueue,watchListItemCount);
            // Each key attempt gets the same Volley policy, whose own retry is separate from the
            // switch to the next key.
            retryRequest.setRetryPolicy(defaultRetryPolicy);
            requestQueue.add(retryRequest);
        } else {
            findViewById(R.id.progress1).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Product Information is not available.", Toast.LENGTH_LONG).show();
            System.out.println("All API keys exhausted. Request failed.");
        }
    }

    /**
     * UPC counterpart of retryRequest; when the keys run out it shows the failure dialog through
     * showmessage.
     */
    private void retryRequestUPC(Context context, String UPCItemId, RequestQueue requestQueue, String URL, DefaultRetryPolicy defaultRetryPolicy, int apiKeyIndex,int watchListItemCount) {
        int nextApiKeyIndex = apiKeyIndex;
        System.out.println("AapiKeyIndex "+nextApiKeyIndex);

        // Check if we have reached the end of the API keys array
        if (nextApiKeyIndex < context.getResources().getStringArray(R.array.privateKeys).length) {
            // Create a new request with the same details but the API key at this index
            JsonObjectRequest retryRequest = createJsonObjectRequestUPC(context, URL, nextApiKeyIndex, defaultRetryPolicy, UPCItemId,requestQueue,watchListItemCount);
            retryRequest.setRetryPolicy(defaultRetryPolicy);
            requestQueue.add(retryRequest);
        } else {
            showmessage();
            System.out.println("All API keys exhausted. Request failed.");
        }
    }

    /**
     * Reads a JSON list stored by saveArrayList. Gson returns null for a missing key, which
     * callers take to mean no stored list; entries always come back typed as strings.
     */
    public ArrayList getArrayList(String key){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = pref.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> arrayList = gson.fromJson(json, type);
        return arrayList;
    }

    /**
     * Starts the item-id lookup with key index 0 and list position 0, through the app's one
     * RequestQueue. Volley delivers responses on the main thread, so the UI calls in the listeners work
     * even though this runs on a worker thread.
     */
    void jsonParse(Context mContext,String itemId) {

        // Uses the queue from MyWorker.requestQueue rather than creating one per lookup.
        RequestQueue queue = MyWorker.requestQueue(mContext);

        // With DEFAULT_BACKOFF_MULT the timeout grows by its own size on each retry, so a slow
        // request waits 20 s and then 40 s on its one retry.
        int socketTimeout = 20000;//20 seconds
        int MAX_RETRIES = 1; // Maximum number of retries
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(socketTimeout, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The item id is appended to the path as is, without encoding, and publisherId is a fixed
        // query value.
        String URL = MyWorker.apiHost(mContext)+"/api-proxy/service/affil/product/v2/items/"+itemId+"?publisherId=YOUR_PUBLISHER_ID";

        // Starts at key index 0 and list position 0, so the first key is tried first and the new
        // row goes to the top of the list.
        retryRequest(mContext, itemId, queue, URL, defaultRetryPolicy, 0, 0);

    }

    void jsonParseUPC(Context mContext,String itemId) {

        RequestQueue queue = MyWorker.requestQueue(mContext);

        int socketTimeout = 20000;//20 seconds
        int MAX_RETRIES = 1; // Maximum number of retries
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(socketTimeout, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The scanned code goes into the upc query parameter unencoded; the lookup then proceeds
        // like jsonParse from key index 0.
        String URL = MyWorker.apiHost(mContext)+"/api-proxy/service/affil/product/v2/items?upc="+itemId+"&publisherId=YOUR_PUBLISHER_ID";

        retryRequestUPC(mContext, itemId, queue, URL, defaultRetryPolicy, 0, 0);

    }

    /**
     * Loads one interstitial and, on success, stores it with callbacks that open MainNavigation
     * and finish this activity whether the ad is dismissed or fails to show, so showing the ad
     * doubles as the exit path. A failed load schedules another try three seconds later.
     */
    public void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.Interstitial_ID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("FirebaseRemoteConfig", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");

                        // Hides the spinner a lookup may have left showing, then opens
                        // MainNavigation and finishes.
                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Intent intent = new Intent(getApplicationContext(),MainNavigation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("TAG", "The ad failed to show.");
                        // Failing to show takes the same exit as a dismissal, so the user is not
                        // left on a screen waiting for the ad.
                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Intent intent = new Intent(getApplicationContext(),MainNavigation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                // The retry is posted to the main looper, so the field reset and the next load run
                // on the UI thread.
                Log.i("FirebaseRemoteConfig", loadAdError.getMessage());

                // Retry ad loading after a delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Reset the ad and make another ad request
                        mInterstitialAd = null;

                        // Attempts after failures go 0 to 1, then 1 to 2, and the third failure
                        // stops: one initial load plus two retries.
                        if (adLoadAttempts < 2) {
                            adLoadAttempts++;
                            // Make another ad request
                            loadAd();
                        } else {
                            System.out.println("Reached maximum ad load attempts. Ad could not be loaded.");
                        }
                    }
                }, 3000); // Retry after 3 seconds
            }
        });
    }

    /**
     * Steps the WebView back when it has history; super is not called, so with no history the key
     * does nothing and the activity stays open. The previous entry's URL is read before goBack, so
     * the saved preference names the page being returned to and onCreate reopens it next time.
     */
    @Override
    public void onBackPressed() {
        if(webview.canGoBack()){
            WebBackForwardList history = webview.copyBackForwardList();
            currentwalmarturl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
            webview.goBack();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            pref.edit().putString("currentwalmartURL", currentwalmarturl).apply();
        }
    }

    /**
     * Sets up the toolbar and drawer, starts ad loading, restores the watch list and configures
     * the WebView. It then either shows a search for a waiting scanned code and looks it up, or
     * reopens the last saved page, before parsing the item id and wiring the add button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The initialization listener is empty, and loadAd is called right away without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadAd();

        // The stored list replaces the static one only when it exists, so on a first run the empty
        // in-memory list is kept.
        if (getArrayList("watchListSKU") != null){
            watchListArray = getArrayList("watchListSKU");
        }

        webview = findViewById(R.id.webView);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Wide viewport together with overview mode fits pages to the screen width when they load.
        webview.getSettings().setUseWideViewPort(true);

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

        webview.setWebViewClient(new WebViewClient() {
            // The spinner follows page loads, shown when a page starts and hidden when it
            // finishes. The lookup callbacks hide the same view, so a page finishing can hide it
            // while a lookup is still running.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progress1).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progress1).setVisibility(View.VISIBLE);
            }

            // Runs for each link the page navigates to: records and saves the URL, loads it, and
            // recomputes productPage and currentSKU so the add button knows whether a product is
            // open.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                currentwalmarturl = url;
                view.loadUrl(url);
                pref.edit().putString("currentwalmartURL", currentwalmarturl).apply();

                if(currentwalmarturl.length()!=0 & currentwalmarturl.contains("walmart.com") & currentwalmarturl.contains("/ip/")){
                    productPage = true;

                    // Takes everything after the last "/ip/". With a slash, the second path
                    // segment is the candidate: "Name/123456" gives "123456", while
                    // "Name/123456?x=1" fails the digits test and, because a query is present, is
                    // split at digit/non-digit boundaries so that the first piece, "123456", is
                    // kept. Without a slash, "123456" is used as is and "123456?x=1" is split the
                    // same way.
                    String skuURL = currentwalmarturl.substring(currentwalmarturl.lastIndexOf("/ip/")+4);
                    String currentSKUtemp = "";
                    if (skuURL.contains("/")) {
                        String[] pathParts = skuURL.split("/");
                        currentSKUtemp = pathParts[1];
                        if (currentSKUtemp.matches("^[0-9]+$")) {
                            currentSKU = currentSKUtemp;
                        }else if (skuURL.contains("?")) {
                            // The zero-width lookarounds split between a non-digit and a digit in
                            // either order, so "123abc" becomes "123" and "abc".
                            String[] parts = currentSKUtemp.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            currentSKU = parts[0];
                        }
                    } else if (skuURL.matches("^[0-9]+$")) {
                        currentSKU = skuURL;
                    }else if (skuURL.contains("?")) {
                        String[] parts = skuURL.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                        currentSKU = parts[0];
                    }

                }else{
                    productPage = false;
                    currentSKU = "";
                }
                return false;
            }
        });

        // The last page saved by any navigation is reopened unless a scanned code is waiting; the
        // site's home page is the default.
        lastURL = pref.getString("currentwalmartURL","https://www.walmart.com");
        String UPCData = pref.getString("walmartUPC","");
        boolean itemScanned = pref.getBoolean("itemScanned", false);

        // itemScanned marks a code waiting in walmartUPC: the WebView shows the site's search for
        // that code while jsonParseUPC runs on a new thread.
        if (itemScanned){

            String URL = "https://www.walmart.com/browse/?query="+ UPCData;
            webview.loadUrl(URL);

            findViewById(R.id.progress1).setVisibility(View.VISIBLE);

            // Initialize a new Thread
            Thread thread = new Thread(() -> jsonParseUPC(getApplicationContext(),UPCData));

            // Start the thread
            thread.start();

            // The flag is cleared right after the thread starts, whatever the lookup's outcome, so
            // recreating the activity does not repeat the lookup.
            pref.edit().putBoolean("itemScanned", false).apply();

        }else{
            webview.loadUrl(lastURL);
        }

        System.out.println("Walmart Response: ******* ------ getLastURL "+lastURL);
        System.out.println("Walmart Response: ******* ------ getUrl "+webview.getUrl());

        // The item id is parsed from lastURL even when the scanned-code search was loaded instead,
        // so productPage reflects the saved page until a navigation or the add button recomputes
        // it.
        if(lastURL.length()!=0 & lastURL.contains("walmart.com") & lastURL.contains("/ip/")){
            productPage = true;
            String skuURL = lastURL.substring(lastURL.lastIndexOf("/ip/")+4);
            String currentSKUtemp = "";
            if (skuURL.contains("/")) {
                String[] pathParts = skuURL.split("/");
                currentSKUtemp = pathParts[1];

                if (currentSKUtemp.matches("^[0-9]+$")) {
                    currentSKU = currentSKUtemp;
                }else if (skuURL.contains("?")) {
                    String[] parts = currentSKUtemp.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                    currentSKU = parts[0];
                }
            } else if (skuURL.matches("^[0-9]+$")) {
                currentSKU = skuURL;
            }else if (skuURL.contains("?")) {
                String[] parts = skuURL.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                currentSKU = parts[0];
            }

        }else{
            productPage = false;
            currentSKU = "";
        }

        // The add button re-reads the URL the WebView currently shows, since back, forward and
        // loadUrl calls don't pass through shouldOverrideUrlLoading. It saves that URL and repeats
        // the id parsing before deciding what to do.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                currentwalmarturl = webview.getUrl();

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putString("currentwalmartURL", currentwalmarturl).apply();

                if(currentwalmarturl.length()!=0 & currentwalmarturl.contains("walmart.com") & currentwalmarturl.contains("/ip/")){
                    productPage = true;

                    String skuURL = currentwalmarturl.substring(currentwalmarturl.lastIndexOf("/ip/")+4);
                    String currentSKUtemp = "";
                    if (skuURL.contains("/")) {
                        String[] pathParts = skuURL.split("/");
                        currentSKUtemp = pathParts[1];
                        if (currentSKUtemp.matches("^[0-9]+$")) {
                            currentSKU = currentSKUtemp;
                        }else if (skuURL.contains("?")) {
                            String[] parts = currentSKUtemp.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            currentSKU = parts[0];
                        }
                    } else if (skuURL.matches("^[0-9]+$")) {
                        currentSKU = skuURL;
                    }else if (skuURL.contains("?")) {
                        String[] parts = skuURL.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                        currentSKU = parts[0];
                    }

                }else{
                    productPage = false;
                    currentSKU = "";
                }

                // Reloads the stored list so the duplicate and limit checks see what was last
                // saved.
                if (getArrayList("watchListSKU") != null){
                    watchListArray = getArrayList("watchListSKU");
                }

                if (productPage & currentSKU != null  & watchListArray != null) {

                    // Exact string match on the parsed id; an id already present only gets a
                    // toast.
                    if (watchListArray.contains(currentSKU)){

                        Toast.makeText(getApplicationContext(), "Item already added to Watch List!", Toast.LENGTH_LONG).show();

                    }else {

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // Without either ad-free flag the list is capped at 18 ids: with 17 the
                        // add goes ahead and makes 18, while with 18 or more the upsell dialog
                        // appears and nothing is looked up.
                        int maxSKUNumber = 18;
                        boolean adFree = settings.getBoolean("adFree", false);
                        boolean adFreeSub = settings.getBoolean("adFreeSub", false);
                        int sizeOfSKU = watchListArray.size();

                        if ( !adFree & !adFreeSub & sizeOfSKU>=maxSKUNumber ){

                            // The Yes button only closes the dialog, and No does the same, so
                            // neither button starts anything further.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Maximum number of Items Added")
                                    .setIcon(R.drawable.walmartlogo)
                                    .setMessage("Would you like to get Barcode Scanner Pro? With Barcode Scanner Pro you can add unlimited number of items and remove ads!")
                                    .setPositiveButton("Yes", (dialog, which) -> {
                                        return;
                                    })
                                    .setNegativeButton("No", null)
                                    .show();

                            return;
                        }else{

                            // Check for the POST_NOTIFICATION permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // On Android 13 and later the notification permission is requested
                                // with request code 1 if it is missing; the lookup below starts
                                // without waiting for the answer.
                                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    requestPermissions(
                                            new String[] { Manifest.permission.POST_NOTIFICATIONS },
                                            1);
                                }
                            }

                            // The spinner stays visible until the dialog exit, an error path or a
                            // page-load event hides it.
                            findViewById(R.id.progress1).setVisibility(View.VISIBLE);


            // Initialize a new Thread
            Thread thread = new Thread(() -> {
                // The lambda reads the currentSKU field when the thread runs, not when it is
                // created, so the id sent is whatever the field holds at that moment.
                jsonParse(getApplicationContext(),currentSKU);
            });

            // Start the thread
            thread.start();
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Please Navigate to Product Page, then add to Watch List.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_navigation, menu);
        return true;
    }

    /**
     * Destroys the WebView before super.onDestroy; the null check covers a destroy that happens
     * before onCreate assigned it.
     */
    @Override
    public void onDestroy() {

        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    /**
     * Watch list opens MainNavigation and finishes; search resets the saved URL and loads the home
     * page over plain http; the ad-removal item does nothing; any other id goes to
     * shareRateOrSendFeedback. The drawer is closed and true returned in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_watchList) {
            Intent intent =  new Intent(getApplicationContext(),MainNavigation.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_searchItem) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            pref.edit().putString("currentwalmartURL", "http://www.walmart.com").apply();
            webview.loadUrl("http://www.walmart.com");

        }else if (id == R.id.adRemove_tools) {

        }else {
            shareRateOrSendFeedback(this, id);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout2);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Share app, rate and send feedback: the items that this drawer and the watch list's drawer
     * share. Any other item does nothing here.
     */
    static void shareRateOrSendFeedback(Activity activity, int id) {
        if (id == R.id.nav_share) {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Barcode Scanner for Walmart");
            // Sent through a chooser, so the user picks which app shares the text.
            String shareText = "Check out Barcode Scanner for Walmart App! \n https://play.google.com/store/apps/details?id=YOUR_APP_ID";
            i.putExtra(Intent.EXTRA_TEXT, shareText);
            activity.startActivity(Intent.createChooser(i, "Share Via"));
        }else if (id == R.id.rateUs) {

            // Builds a Play Store web link from this app's package name; if no app can open it, a
            // toast is shown instead of the exception escaping.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity.getApplicationContext(), "unable to find app", Toast.LENGTH_LONG).show();
            }

        }else if (id == R.id.nav_send) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the choices to apps that handle email; the catch covers a
            // device with none.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@scanner-app.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Barcode Scanner for Walmart");
            intent.putExtra(Intent.EXTRA_TEXT, "Add Question or Comments here...");
            try {
                activity.startActivity(Intent.createChooser(intent, "Barcode Scanner for Walmart"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity,
                        "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back and forward mirror onBackPressed: the neighbouring history entry's URL is saved before
     * moving, so the next onCreate reopens that page. Home clears the product state, saves the
     * https home page and loads it; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_item_back) {
            if(webview.canGoBack()){
                WebBackForwardList history = webview.copyBackForwardList();
                currentwalmarturl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                webview.goBack();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putString("currentwalmartURL", currentwalmarturl).apply();
            }
            return true;

        } else if (itemId == R.id.home) {
            productPage = false;
            currentSKU = "";

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            pref.edit().putString("currentwalmartURL", "https://www.walmart.com").apply();
            webview.loadUrl("https://www.walmart.com");
            return true;
        } else if (itemId == R.id.action_item_forward) {
            if(webview.canGoForward()){
                WebBackForwardList history = webview.copyBackForwardList();
                currentwalmarturl = history.getItemAtIndex(history.getCurrentIndex() + 1).getUrl();
                webview.goForward();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putString("currentwalmartURL", currentwalmarturl).apply();
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves for MainNavigation through the ad when one is loaded and neither ad-free flag is set,
     * and the ad's callbacks then navigate and finish. Otherwise it opens MainNavigation with
     * REORDER_TO_FRONT and finishes at once; it returns true either way.
     */
    @Override
    public boolean onSupportNavigateUp() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean adFree = settings.getBoolean("adFree", false);
        boolean adFreeSub = settings.getBoolean("adFreeSub", false);

        if (!adFree & !adFreeSub){
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            }else{
                Intent intent = new Intent(getApplicationContext(),MainNavigation.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }else{
            Intent intent = new Intent(getApplicationContext(),MainNavigation.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Serializes any list to JSON with Gson under the given key. apply writes to disk
     * asynchronously but updates the in-memory preferences at once, so a getArrayList right after
     * sees the new value.
     */
    public void saveArrayList(ArrayList list, String key){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();

    }

    /**
     * Inner class so it can reach the activity's fields and views; showDialog builds the
     * price-alert dialog from the static item fields.
     */
    public class ViewDialog {

        public void showDialog(Activity activity){
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so back or an outside tap can't close it and Done is the only way
            // out, which always runs the exit to MainNavigation.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.alert_price_dialog);

            ImageView imageView = dialog.findViewById(R.id.iconItem);
            TextView titleItem = dialog.findViewById(R.id.titleItem);
            TextView model = dialog.findViewById(R.id.model);
            TextView sku = dialog.findViewById(R.id.sku);
            TextView priceItem = dialog.findViewById(R.id.priceItem);

            // If Picasso throws while setting up the load, the placeholder drawable is loaded
            // instead; load failures after that show the same drawable through error().
            try {
                Picasso.get().load(itemImage)
                        .placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .into(imageView);
            }catch (Exception e){
                Picasso.get().load(R.drawable.photo)
                        .placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .into(imageView);
            }

            titleItem.setText(itemName);
            model.setText("Model: "+itemModelNumber);
            sku.setText("SKU: "+itemSKU);
            // Formats the price to two decimals in the US locale, so "19.9" shows as "$19.90"; a
            // non-numeric price throws here, and the calling response listener catches it.
            priceItem.setText("$"+String.format(Locale.US, "%.2f",Double.parseDouble(itemPrice)));

            // Initialize instance variable
            priceAlertTxt = dialog.findViewById(R.id.editText);
            double price = 0.0;
            try {
                price = Double.parseDouble(itemPrice);
            }catch (Exception e){}
            // The default alert price is 5% below the current price, rounded down to a whole
            // amount: 19.99 gives 18.9905 and then 18.0. A price that fails to parse stays 0.0 and
            // gives 0.0.
            double price5perc = price - (price*0.05);
            price5perc = Math.floor(price5perc);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The default is saved under "AlertPrice" plus the id before the watcher is attached,
            // so it is stored even if the user never edits it and the setText call does not
            // trigger the watcher.
            pref.edit().putString("AlertPrice"+itemSKU, Double.toString(price5perc)).apply();
            priceAlertTxt.setText(Double.toString(price5perc));
            priceAlertTxt.addTextChangedListener(textWatcher);

            Button doneDialog = dialog.findViewById(R.id.done);

            // Done uploads the alert on API 24 and later, then leaves through the ad or directly,
            // and finally dismisses the dialog.
            doneDialog.setOnClickListener(arg0 -> {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sendDataToServer();
                }

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean adFree = settings.getBoolean("adFree", false);
                boolean adFreeSub = settings.getBoolean("adFreeSub", false);

                if (!adFree & !adFreeSub){

                    if (mInterstitialAd != null) {

                        mInterstitialAd.show(MainActivity.this);

                    }else{

                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Intent intent = new Intent(getApplicationContext(),MainNavigation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                }else{
                    findViewById(R.id.progress1).setVisibility(View.GONE);
                    Intent intent = new Intent(getApplicationContext(),MainNavigation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                }
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Only afterTextChanged acts: it stores the field's text as typed under "AlertPrice" plus the
     * current itemSKU, replacing the default; empty or non-numeric text is stored unchanged.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String priceAlert = priceAlertTxt.getText().toString();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            pref.edit().putString("AlertPrice"+itemSKU, priceAlert).apply();
        }
    };

    /**
     * Writes one Firestore document per alert into the "walmart WatchList SKU" collection, whose
     * single field maps "SKU " plus the id to " Alert Price " plus the typed text. Success and
     * failure callbacks are empty, so the outcome is not reported; the catch only covers
     * exceptions thrown while building the write.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void sendDataToServer() {

        Calendar currentTime = Calendar.getInstance();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateToday = dateTimeFormat.format(currentTime.getTime());

        // nextInt(999990) + 10 gives 10 to 999999; joined with the second-resolution timestamp it
        // forms the document id, so two alerts in the same second only share an id if they draw
        // the same number.
        Random rand = new Random();
        int randomID = rand.nextInt(999990) + 10;

        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> alertEntry = new HashMap<>();
            String alertPrice = priceAlertTxt.getText().toString();
            alertEntry.put("SKU " + itemSKU ," Alert Price "+ alertPrice);

            DocumentReference docRef = db.collection("walmart WatchList SKU").
                    document(dateToday +" "+randomID);

            docRef.set(alertEntry)
                    .addOnSuccessListener(aVoid -> {
                        // Write was successful!
                    })
                    .addOnFailureListener(e -> {
                        // Write failed
                    });
        }catch (Exception e){
            Log.d("TAG",  "Error Writing SKU user doc data: " + e);
        }
    }

    /**
     * Hides the spinner and shows the failure dialog; any exception while doing so is caught and
     * ignored, so callers never see it fail.
     */
    public void showmessage(){

        try {
            findViewById(R.id.progress1).setVisibility(View.GONE);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Unable to Add!")
                        .setIcon(R.drawable.walmartlogo)
                        .setMessage("Sorry, Product Information is not available." +
                                " Search for the product on Walmart.com, then add to the watch list.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            return;
                        })
                        .show();

        }catch (Exception e){}

    }

}

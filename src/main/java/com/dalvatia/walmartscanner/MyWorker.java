/*
 * Checks the prices of the SKUs on a saved watch list against a product API and turns price
 * changes into notifications, keeping all state in the default shared preferences. Two chains run
 * side by side: addPrices, jsonParseadd, retryRequest and createJsonObjectRequest store newly
 * added items, each with a watch-list entry, an alert price and a seeded dated price history,
 * while getPrices, jsonParse, retryRequestgetPrices and createJsonObjectRequestgetPrices refresh
 * stored items, compare prices and record today's price. Both chains split SKUs into
 * comma-separated batches and send each batch through one shared Volley queue; on a 401 response
 * they re-queue the same URL signed with the next key index until the key arrays run out. doWork
 * starts the refresh chain on a new thread, and notifications are posted from Picasso image
 * callbacks that share the static bitmapImage field and the imageTargets set.
 */
package com.dalvatia.walmartscanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * WorkManager worker whose doWork only starts the refresh chain; the static helpers need just a
 * Context, so they also run without a worker instance.
 */
public class MyWorker extends Worker {

    /**
     * Each image callback writes this just before building its notification and reads it back in
     * the same callback, so its value matters only within one callback; Picasso runs these
     * callbacks on the main thread one at a time. It is null after a failed load, which leaves the
     * notification without a large icon.
     */
    static Bitmap bitmapImage;

    /**
     * Picasso holds a Target only weakly: each notification's Target is kept here until its image
     * callback has run, so a garbage collection in between loses no notification.
     */
    static final Set<Target> imageTargets = new HashSet<>();

    /** The app's one request queue, so its dispatcher threads are started once. */
    private static RequestQueue requestQueue;

    /**
     * WorkManager creates the worker with these arguments; the worker sets up no state of its own.
     */
    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Stores new SKUs: the list is split into batches and each batch goes to jsonParseadd, whose
     * response listener saves the items. A null list does nothing and an empty list sends nothing.
     * The method returns once the requests are queued, before any response arrives, so the stored
     * items cannot be read right after it.
     */
    static void addPrices(Context ctx,ArrayList<String> skuList){
        System.out.println("response11: "+ skuList);

        if(skuList!=null){
            System.out.println("response111: ");
            // Holds the SKUs of the batch being built; a new builder is started after each flush.
            StringBuilder batch = new StringBuilder();
            int batchCount = 0;

            // send the SKUs in comma-separated batches of up to 19
            for(int skuIndex =0 ; skuIndex<skuList.size(); skuIndex++) {
                // The batch is flushed when the 19th SKU is appended (batchCount reaches 18 after 18
                // comma-terminated SKUs) or at the last SKU, so no batch ends with a comma.
                // Example: 40 SKUs go out as batches of 19, 19 and 2.
                if(skuIndex == skuList.size()-1 ||batchCount ==18){
                    // Resetting the count here means the next batch again takes 18
                    // comma-terminated SKUs plus one closing SKU, so every batch but the last
                    // holds exactly 19.
                    batchCount =0;
                    batch.append(skuList.get(skuIndex));
                    // Each batch becomes its own request, and responses are handled in whatever
                    // order they arrive, so items of a later batch may be stored before those of
                    // an earlier one and reach the front of the watch list in that arrival order.
                    jsonParseadd(ctx,batch.toString());
                    System.out.println("response1111: "+ batch);
                    batch = new StringBuilder();
                }else {
                    batch.append(skuList.get(skuIndex));
                    batch.append(",");
                    batchCount++;
                }
            }
        }
    }

    /**
     * Builds the GET request for the add chain: its success listener stores every priced item in
     * the response as a new watch-list entry, and its error listener moves on to the next key
     * after a 401. keyIndex picks the same position in the consumer id, key version and private
     * key resource arrays when getHeaders signs the request; csvSKU, queue and retryPolicy are
     * passed only so a retry can rebuild the request for the same batch.
     */
    private static JsonObjectRequest createJsonObjectRequest (Context ctx,String apiUrl,
            final int keyIndex, DefaultRetryPolicy retryPolicy, String csvSKU, RequestQueue queue){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The loop re-reads the items array on each pass; a response without
                            // an "items" array throws here and lands in the outer catch, so
                            // nothing from it is stored.
                            for(int i=0;i<response.getJSONArray("items").length() ;i++){
                                System.out.println("responseItems: " + response.getJSONArray("items").length());
                                System.out.println("response:***** " + response);
                                SharedPreferences defaultMAP = PreferenceManager.getDefaultSharedPreferences(ctx);

                                // When itemId is missing the SKU stays an empty string, and every
                                // preference key below is then formed from its prefix alone.
                                String sku = "";
                                try {
                                    sku = response.getJSONArray("items").getJSONObject(i).getString("itemId");
                                } catch (Exception ignored) {
                                }
                                String name;
                                try {
                                    name = response.getJSONArray("items").getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                    // A missing name is stored as "Item: " followed by the SKU.
                                    name = "Item: " + sku;
                                }
                                // salePrice has no fallback: if it is missing, getString throws
                                // into the outer catch, which abandons this item and every later
                                // item in the same response, while items handled earlier stay
                                // stored.
                                String SalePrice = response.getJSONArray("items").getJSONObject(i).getString("salePrice");
                                String MSRP;
                                try {
                                    MSRP = response.getJSONArray("items").getJSONObject(i).getString("msrp");
                                } catch (Exception e) {
                                    // Without an MSRP the sale price is used, so the seeded
                                    // history below stays flat at the sale price.
                                    MSRP = SalePrice;
                                }
                                Float ratingStar;
                                try {
                                    ratingStar = (float) response.getJSONArray("items").getJSONObject(i).getDouble("customerRating");
                                } catch (Exception e) {
                                    // A missing or non-numeric rating is stored as 5 stars.
                                    ratingStar = 5f;
                                }
                                String largeImage;
                                try {
                                    largeImage = response.getJSONArray("items").getJSONObject(i).getString("largeImage");
                                } catch (Exception e) {
                                    // Falls back to the first entry of imageEntities and then to a
                                    // single space, which the refresh chain later hands to Picasso
                                    // as an address that fails to load.
                                    try {
                                        largeImage = response.getJSONArray("items").getJSONObject(i).getJSONArray("imageEntities").getJSONObject(0).getString("largeImage");
                                    } catch (Exception e2) {
                                        largeImage = " ";
                                    }
                                }
                                String upc;
                                try {
                                    upc = response.getJSONArray("items").getJSONObject(i).getString("upc");
                                } catch (Exception e) {
                                    // A missing UPC is stored as the text "N/A" under the model
                                    // number key.
                                    upc = "N/A";
                                }
                                String affiliateAddToCartUrl;
                                try {
                                    affiliateAddToCartUrl = response.getJSONArray("items").getJSONObject(i).getString("affiliateAddToCartUrl");
                                    System.out.println("affiliateAddToCartUrl: 11111******* ------ " + affiliateAddToCartUrl);
                                } catch (Exception e) {
                                    // Without an affiliate link, the product page address built
                                    // from the SKU is stored under both link keys below.
                                    affiliateAddToCartUrl = "https://www.walmart.com/ip/" + sku;
                                    System.out.println("affiliateAddToCartUrl: 11111******* ------ " + e);
                                }

                                //only if there salePrice amount then save data
                                Double price =0d;
                                try {
                                    // A non-numeric salePrice leaves price at 0, which the check
                                    // below treats the same as a missing price.
                                    price = Double.parseDouble(SalePrice);
                                } catch (NumberFormatException e) {
                                    // p does not contain a valid double
                                    System.out.println("savedata 2: error ******* ------ " + e);
                                }
                                System.out.println("savedata 2: 11111******* ------ " + price + SalePrice);

                                // A zero or unparseable price skips the item entirely: it is not
                                // added to the watch list and gets no history, alert price or
                                // stored details.
                                if (price!=0d) {
                                    // An alert price already stored for the SKU is kept; otherwise
                                    // the default is 95 percent of the price rounded down to a
                                    // whole amount. Example: 19.99 minus 0.9995 is 18.9905,
                                    // floored to 18.0 and stored as "18.0".
                                    String alertPriceText = defaultMAP.getString("AlertPrice" + sku, Double.toString(Math.floor(price - price * .05)));
                                    defaultMAP.edit().putString("AlertPrice" + sku, alertPriceText).apply();

                                    // getArrayList returns null when the watch list has never been
                                    // saved.
                                    ArrayList<String> watchList = getArrayList(ctx,"watchListSKU");
                                    if (watchList == null) {
                                        // Cannot find watch list in shared preferences
                                        watchList = new ArrayList<>();
                                    }
                                    // New SKUs go to the front. No check for an existing entry is
                                    // made, so adding an SKU that is already watched puts it on
                                    // the list a second time, and getPrices then requests it once
                                    // per entry.
                                    watchList.add(0,sku);
                                    // Saving after each item matters: apply() updates the
                                    // in-memory preferences at once, so the next item in this
                                    // response reads a list that already holds this one.
                                    saveArrayList(ctx,watchList,"watchListSKU");

                                    System.out.println("save data 3: *******  item added " + watchList);

                                    //add fake starting price history list
                                    ArrayList<String> seededHistory = new ArrayList<>();
                                    // Builds a synthetic history reaching 20 to 39 days back, with
                                    // the sale price from salePriceDaysBack (3 to 6) days ago
                                    // through today and the MSRP on the days before. Example:
                                    // priceDaysBack 25 and salePriceDaysBack 4 give 26 entries,
                                    // oldest first: 21 at the MSRP for days -25 to -5, then 5 at
                                    // the sale price for days -4 to 0.
                                    int priceDaysBack = new Random().nextInt(20) + 20;
                                    int salePriceDaysBack = new Random().nextInt(4) + 3;
                                    // Counting down to 0 inclusive appends oldest first, so the
                                    // last entry is always today's date at the sale price, and a
                                    // refresh later the same day replaces that entry instead of
                                    // appending.
                                    while (priceDaysBack >= 0) {
                                        String pricedate;
                                        if (priceDaysBack > salePriceDaysBack) {
                                            //add MSRP price if not on-sale date
                                            pricedate = getCalculatedDate("dd/MM/yyyy",-priceDaysBack) + "," + MSRP;
                                        } else { //add saleprice if on-sale date
                                            pricedate = getCalculatedDate("dd/MM/yyyy",-priceDaysBack) + "," + SalePrice;
                                        }
                                        seededHistory.add(pricedate);
                                        priceDaysBack--;
                                    }
                                    System.out.println("newskuPriceDate:***** " + seededHistory);
                                    // The history is saved with the bare SKU as key, the key the
                                    // refresh chain reads back as the item's price history; adding
                                    // an SKU again overwrites whatever history it had.
                                    saveArrayList(ctx,seededHistory,sku);
                                    defaultMAP.edit().putBoolean("onetimeadd", true).apply();
                                    System.out.println("sku add:***** " + sku);

                                    //storing item info
                                    defaultMAP.edit().putString("itemModelNumber" + sku, upc).apply();
                                    defaultMAP.edit().putString("itemName" + sku, name).apply();
                                    defaultMAP.edit().putFloat("itemRating" + sku, ratingStar).apply();
                                    defaultMAP.edit().putString("itemImage" + sku, largeImage).apply();
                                    defaultMAP.edit().putString("itemAffiliateUrl" + sku, affiliateAddToCartUrl).apply();
                                    defaultMAP.edit().putString("itemAffiliateAddCartUrl" + sku, affiliateAddToCartUrl).apply();

                                }else{

                                    // Only logged; the item is dropped and nothing about it is
                                    // stored.
                                    System.out.println("save data 3: ******* ------ " + price);
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception not caught per field, such as a missing salePrice, a
                            // non-object entry in the array or a stored list that Gson cannot
                            // parse, ends processing of the rest of the response and is only
                            // logged.
                            handleErrorResponse(ex);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a 401 leads to another attempt; timeouts, other status codes and
                        // network failures are logged and the batch is dropped, since the retry
                        // policy allows no resend.
                        handleErrorResponse(error);
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            // Received a 401 response. Try the next API key.
                            System.out.println("Received 401 response. Retrying with a different API key...");
                            // The next attempt reuses the same URL and policy and differs only in
                            // keyIndex, which selects another set of signing values; retryRequest
                            // stops once keyIndex reaches the number of private keys.
                            retryRequest(ctx,csvSKU,queue,apiUrl,retryPolicy, keyIndex + 1);
                        }
                    }
                }) {

            // Volley calls this when it is about to send the request, so the timestamp and
            // signature are made per attempt and each retry is signed afresh. keyIndex must be a
            // valid index into all three resource arrays; retryRequest bounds it only by the
            // private key array, so the other two need at least as many entries.
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                String consumerId =ctx.getResources().getStringArray(R.array.consumerIds)[keyIndex];
                System.out.println("consumerId "+ consumerId);

                String keyVersion = ctx.getResources().getStringArray(R.array.priviateKeyVersions)[keyIndex]; // Use the current API key index
                String privateKey = ctx.getResources().getStringArray(R.array.privateKeys)[keyIndex]; // Use the current API key index

                params.put("WM_CONSUMER.ID", consumerId);
                // Milliseconds since the epoch; the same value goes into the header and into the
                // signed data, so both match.
                long intimestamp = System.currentTimeMillis();
                params.put("WM_CONSUMER.INTIMESTAMP",
                        Long.toString(intimestamp));
                params.put("WM_SEC.KEY_VERSION", keyVersion);
                // sign consumer id, timestamp and key version for the auth header
                SignatureGenerator signatureGenerator = new SignatureGenerator();
                // The three header values are put into a separate map for canonicalize, and
                // element 1 of its result is the text that generateSignature signs with the
                // private key.
                Map<String,String> headers = new HashMap<>();
                headers.put("WM_CONSUMER.ID",consumerId);
                headers.put("WM_CONSUMER.INTIMESTAMP",Long.toString(intimestamp));
                headers.put("WM_SEC.KEY_VERSION",keyVersion);

                String[] canonicalData = SignatureGenerator.canonicalize(headers);
                String signature;
                try {
                    signature = signatureGenerator.generateSignature(
                            privateKey, canonicalData[1]);
                } catch (Exception e) {
                    // A signing failure is swallowed, and the signature header value is then null.
                    signature = null;
                }
                params.put("WM_SEC.AUTH_SIGNATURE", signature);
                System.out.println("Long.toString(intimestamp) "+ intimestamp);
                params.put("Content-Type", "application/json");
                return params;
            }

        };
        return request;
    }

    /**
     * Builds the GET request for the refresh chain. For each returned item the listener rewrites
     * its stored details, reads the last two entries of its price history, sets the up or down
     * arrow, posts up to three kinds of notification depending on per-SKU switches, and records
     * today's price. The error listener and headers behave as in createJsonObjectRequest, except
     * that a 401 goes on through retryRequestgetPrices.
     */
    private static JsonObjectRequest createJsonObjectRequestgetPrices (Context ctx,String apiUrl, final int keyIndex, DefaultRetryPolicy retryPolicy, String csvSKU, RequestQueue queue){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // As in the add chain, a missing items array throws into the outer
                            // catch and nothing from the response is updated.
                            for(int i=0;i<response.getJSONArray("items").length() ;i++){
                                System.out.println("responseItems: " + response.getJSONArray("items").length());
                                System.out.println("response:***** " + response);
                                SharedPreferences defaultMAP = PreferenceManager.getDefaultSharedPreferences(ctx);

                                // Unlike the add chain, itemId has no fallback: an item without it
                                // throws into the outer catch, ending processing of the response
                                // at that item.
                                String sku = response.getJSONArray("items").getJSONObject(i).getString("itemId");
                                String name;
                                try {
                                    name = response.getJSONArray("items").getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                    name = "Item: " + sku;
                                }
                                // A missing salePrice likewise ends processing of the response,
                                // before this item's details are written.
                                String SalePrice = response.getJSONArray("items").getJSONObject(i).getString("salePrice");

                                Float ratingStar;
                                try {
                                    ratingStar = (float) response.getJSONArray("items").getJSONObject(i).getDouble("customerRating");
                                } catch (Exception e) {
                                    ratingStar = 5f;
                                }
                                String largeImage;
                                try {
                                    // Same image fallbacks as the add chain; the single space
                                    // later makes the Picasso load fail, so the notification goes
                                    // out without a large icon.
                                    largeImage = response.getJSONArray("items").getJSONObject(i).getString("largeImage");
                                } catch (Exception e) {
                                    try {
                                        largeImage = response.getJSONArray("items").getJSONObject(i).getJSONArray("imageEntities").getJSONObject(0).getString("largeImage");
                                    } catch (Exception e2) {
                                        largeImage = " ";
                                    }
                                }
                                String upc;
                                try {
                                    upc = response.getJSONArray("items").getJSONObject(i).getString("upc");
                                } catch (Exception e) {
                                    upc = "N/A";
                                }
                                String affiliateAddToCartUrl;
                                try {
                                    affiliateAddToCartUrl = response.getJSONArray("items").getJSONObject(i).getString("affiliateAddToCartUrl");
                                    System.out.println("affiliateAddToCartUrl: 11111******* ------ " + affiliateAddToCartUrl);
                                } catch (Exception e) {
                                    affiliateAddToCartUrl = "https://www.walmart.com/ip/" + sku;
                                    System.out.println("affiliateAddToCartUrl: 11111******* ------ " + e);
                                }

                                // The details are written before the price is checked, so an item
                                // whose price is zero or not numeric still gets its name, image
                                // and links refreshed.
                                defaultMAP.edit().putString("itemModelNumber" + sku, upc).apply();
                                defaultMAP.edit().putString("itemName" + sku, name).apply();
                                defaultMAP.edit().putFloat("itemRating" + sku, ratingStar).apply();
                                defaultMAP.edit().putString("itemImage" + sku, largeImage).apply();
                                defaultMAP.edit().putString("itemAffiliateUrl" + sku, affiliateAddToCartUrl).apply();
                                defaultMAP.edit().putString("itemAffiliateAddCartUrl" + sku, affiliateAddToCartUrl).apply();

                                // price history entries have the form "dd/MM/yyyy,price"
                                ArrayList<String> ItemPriceDate = getArrayList(ctx,sku);
                                String lastPriceCheckDate = "";
                                Double  lastPriceCheckPrice = 0d;
                                if(ItemPriceDate!=null){
                                    // The first 10 characters of the newest entry are its
                                    // dd/MM/yyyy date, used below to tell whether today already
                                    // has an entry. A saved but empty history makes size() - 1
                                    // negative, so get throws and the outer catch ends this
                                    // response.
                                    lastPriceCheckDate = ItemPriceDate.get(ItemPriceDate.size() - 1).substring(0, Math.min(ItemPriceDate.get(ItemPriceDate.size() - 1).length(), 10));
                                    String Pricetmp = ItemPriceDate.get(ItemPriceDate.size()-1);

                                    // The text after the last comma is the price; an entry that
                                    // does not parse leaves lastPriceCheckPrice at 0, which the
                                    // comparisons below treat as no earlier price.
                                    String actualPriceLast = Pricetmp.substring(Pricetmp.lastIndexOf(",") + 1);
                                    try {
                                        lastPriceCheckPrice =  Double.parseDouble(actualPriceLast);
                                    } catch (NumberFormatException e) {
                                        // p does not contain a valid double
                                    }
                                }
                                Double  previousCheckPrice = 0d;
                                // The entry before the newest one is read only when at least two
                                // exist; with one entry previousCheckPrice stays 0. When the
                                // newest entry is already today's from an earlier run, these two
                                // prices are today's earlier price and the one before it.
                                if(ItemPriceDate!=null&&ItemPriceDate.size()>1){
                                    String Pricetmp = ItemPriceDate.get(ItemPriceDate.size()-2);

                                    String actualPricePrevious = Pricetmp.substring(Pricetmp.lastIndexOf(",") + 1);
                                    try {
                                        previousCheckPrice =  Double.parseDouble(actualPricePrevious);
                                    } catch (NumberFormatException e) {
                                        // p does not contain a valid double
                                    }
                                }

                                Double price =0d;
                                try {
                                    price = Double.parseDouble(SalePrice);
                                } catch (NumberFormatException e) {
                                    // p does not contain a valid double
                                }

                                String alertPriceText;

                                // With a zero or unparseable price nothing below runs: no arrow,
                                // no notification and no history entry for today.
                                if(price!=0d) {
                                    // Same default as the add chain; usually the value stored when
                                    // the item was added is found and kept.
                                    alertPriceText = defaultMAP.getString("AlertPrice" + sku, Double.toString(Math.floor(price - price * .05)));
                                    defaultMAP.edit().putString("AlertPrice" + sku, alertPriceText).apply();
                                    Double alertPrice = 0d;
                                    try {
                                        // An alert price that does not parse leaves 0, so the
                                        // alert branch below can then fire only for a negative
                                        // price.
                                        alertPrice = Double.parseDouble(alertPriceText);
                                    } catch (NumberFormatException e) {
                                        // p does not contain a valid double
                                    }

                                    if (ItemPriceDate != null) {
                                        // A change within about a cent leaves the arrow key
                                        // untouched, so the item keeps the arrow of its last
                                        // larger change. Example: last 19.99 and new 19.985
                                        // satisfy neither test, while new 19.97 sets the down
                                        // arrow because 19.98 is below 19.99.
                                        if (price + 0.01 < lastPriceCheckPrice) {
                                            defaultMAP.edit().putString("PriceUpDownIcon" + sku, "PriceDownArrow").apply();
                                        } else if (price > lastPriceCheckPrice + 0.01) {
                                            defaultMAP.edit().putString("PriceUpDownIcon" + sku, "PriceUpArrow").apply();
                                        }
                                    }

                                    // A switch never set for this SKU counts as on, so every
                                    // notification type is enabled by default.
                                    if(defaultMAP.getBoolean("IncreasedPriceNotificationSwitch" + sku, true)) {
                                        // A zero comparison price stands for a missing or
                                        // unparseable entry and is skipped. Unlike the arrow test
                                        // there is no one-cent margin, and a rise against either
                                        // price counts: with previous 18.00, last 20.00 and new
                                        // 19.00 this fires because 19 > 18, and the reduced-price
                                        // test below also fires because 19 < 20; both use the same
                                        // notification id, so whichever is posted later replaces
                                        // the other.
                                        if ((previousCheckPrice != 0d && price > previousCheckPrice) || (lastPriceCheckPrice != 0d && price > lastPriceCheckPrice)) {
                                            // Copies into final locals so the anonymous Target can
                                            // capture them; i3 keeps this item's index after the
                                            // loop has moved on.
                                            final String SKUnotify = sku;
                                            final String largeImage1 = largeImage;
                                            final String SalePrice1 = SalePrice;
                                            final String name1 = name;
                                            final int i3 = i;
                                            // Volley delivers this listener on the main thread,
                                            // which Picasso's into() requires. The notification is
                                            // posted from the image callback, so it appears only
                                            // after the image load succeeds or fails. As a Uri, the
                                            // blank address of an item without an image fails the
                                            // load instead of throwing.
                                            Picasso.get()
                                                    .load(Uri.parse(largeImage1))
                                                    .into(keep(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                            // Removing the target from imageTargets drops the
                                                            // strong reference that kept it alive during the
                                                            // load.
                                                            imageTargets.remove(this);
                                                            bitmapImage = bitmap;

                                                            // Tapping the notification opens ItemPage with this
                                                            // SKU in the "SelectedItemPageSKU" extra.
                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            // i3 is the item's index within this response. It
                                                            // serves as both the PendingIntent request code and
                                                            // the notification id, so a later notification with
                                                            // the same index replaces an earlier one, whichever
                                                            // SKU or alert type it was for. FLAG_UPDATE_CURRENT
                                                            // puts this SKU into the reused PendingIntent.
                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            // Each SKU gets its own channel id, so on Android O
                                                            // and later the system settings for one item's
                                                            // channel leave the other items' channels unchanged.
                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)
                                                                    .setContentIntent(resultPendingIntent)

                                                                    .setAutoCancel(true)
                                                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            // On O and later the channel's importance decides
                                                            // how the notification is shown; builder priority
                                                            // applies only on older versions.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                            } else {
                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                                                                        .setContentTitle(name1);
                                                            }
                                                            mBuilder.setContentText("Price Increased to $" + SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                // Creating a channel whose id already exists does
                                                                // not reset the importance or other settings the
                                                                // user changed on it, so this step can repeat on
                                                                // every notification.
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }

                                                        @Override
                                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                            imageTargets.remove(this);
                                                            // Without a bitmap the notification is built with no
                                                            // large icon; the rest matches the loaded case,
                                                            // except that the intent gets CLEAR_TOP added to its
                                                            // flags rather than CLEAR_TASK set.
                                                            bitmapImage = null;
                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)
                                                                    .setContentIntent(resultPendingIntent)
                                                                    .setAutoCancel(true)
                                                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                            } else {
                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                                                                        .setContentTitle(name1);
                                                            }
                                                            mBuilder.setContentText("Price Increased to $" + SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }

                                                        // Nothing is shown while the image loads; the
                                                        // notification waits for one of the two callbacks
                                                        // above.
                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                        }
                                                    }));
                                        }
                                    }

                                    if(defaultMAP.getBoolean("ReducedPriceNotificationSwitch" + sku, true)) {
                                        // This fires for a drop that stays above the alert price,
                                        // and the alert branch below fires for a drop to or under
                                        // it, so only one of the two can match. Example: with an
                                        // alert price of 18.0 and a last price of 19.99, a new
                                        // price of 18.50 lands here and 17.99 goes to the alert
                                        // branch. With no history both comparison prices are 0, so
                                        // neither branch fires. If alertPriceText cannot be parsed,
                                        // alertPrice stays 0, and every drop lands here.
                                        if (price > alertPrice && (price < previousCheckPrice || price < lastPriceCheckPrice)) {

                                            // Same capture as in the increase branch; a
                                            // notification from here replaces any other
                                            // notification posted with the same item index.
                                            final String SKUnotify = sku;
                                            final String largeImage1 = largeImage;
                                            final String SalePrice1 = SalePrice;
                                            final String name1 = name;
                                            final int i3 = i;
                                            // As with the increase notification, the notification
                                            // is posted only from the image callback, with the
                                            // same channel, intent and id rules.
                                            Picasso.get()
                                                    .load(Uri.parse(largeImage1))
                                                    .into(keep(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                            imageTargets.remove(this);
                                                            bitmapImage = bitmap;

                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)

                                                                    // Set PendingIntent into Notification
                                                                    .setContentIntent(resultPendingIntent)

                                                                    // Dismiss Notification
                                                                    .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                                // Only the text differs from the increase
                                                                // notification; here the version check also decides
                                                                // where title and text are set, with the same result
                                                                // on either side.
                                                                mBuilder.setContentText("Price Reduced to $" + SalePrice1);

                                                            } else

                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

                                                                        // Set Title
                                                                        .setContentTitle(name1).setContentText("Price Reduced to $"+SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            // Same per-SKU channel as the other notifications,
                                                            // so all three kinds for one item share one user
                                                            // setting.
                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }
                                                        @Override
                                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                            imageTargets.remove(this);
                                                            // With the failed load the large icon is left out,
                                                            // as in the other failure callbacks.
                                                            bitmapImage = null;
                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)

                                                                    // Set PendingIntent into Notification
                                                                    .setContentIntent(resultPendingIntent)

                                                                    // Dismiss Notification
                                                                    .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                                mBuilder.setContentText("Price Reduced to $" + SalePrice1);

                                                            } else

                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

                                                                        // Set Title
                                                                        .setContentTitle(name1).setContentText("Price Reduced to $"+SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }

                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                        }
                                                    }));
                                        }

                                    }
                                    // Fires for a drop to or below the alert price. Example: alert
                                    // 18.0 and last 19.99; a new price of 18.00 passes both tests.
                                    // A price that is not below either stored price raises
                                    // nothing, however low it is.
                                    if(defaultMAP.getBoolean("AlertNotificationSwitch" + sku, true)) {

                                        // The drop test is the same as in the reduced-price
                                        // branch, so for any drop exactly one of the two branches
                                        // matches, if both switches are on.
                                        if (price <= alertPrice && (price < previousCheckPrice || price < lastPriceCheckPrice)) {

                                            final String SKUnotify = sku;
                                            final String largeImage1 = largeImage;
                                            final String SalePrice1 = SalePrice;
                                            final String name1 = name;
                                            final int i3 = i;
                                            Picasso.get()
                                                    .load(Uri.parse(largeImage1))
                                                    .into(keep(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                            imageTargets.remove(this);
                                                            bitmapImage = bitmap;

                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)

                                                                    // Set PendingIntent into Notification
                                                                    .setContentIntent(resultPendingIntent)

                                                                    // Dismiss Notification
                                                                    .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                                mBuilder.setContentText("Price Alert! Price Reduced to $" + SalePrice1);

                                                            } else

                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

                                                                        // Set Title
                                                                        .setContentTitle(name1).setContentText("Price Alert! Price Reduced to $"+SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }
                                                        @Override
                                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                            imageTargets.remove(this);
                                                            bitmapImage = null;
                                                            Intent notificationIntent = new Intent(ctx, ItemPage.class);
                                                            notificationIntent.putExtra("SelectedItemPageSKU", SKUnotify);
                                                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, i3, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "CH_ID" + SKUnotify)

                                                                    // Set PendingIntent into Notification
                                                                    .setContentIntent(resultPendingIntent)

                                                                    // Dismiss Notification
                                                                    .setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS)

                                                                    // Set Icon
                                                                    .setSmallIcon(R.drawable.walmartlogo)

                                                                    // Set Large Icon
                                                                    .setLargeIcon(bitmapImage);

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
                                                                        .setContentTitle(name1);
                                                                mBuilder.setContentText("Price Alert! Price Reduced to $" + SalePrice1);

                                                            } else

                                                                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)

                                                                        // Set Title
                                                                        .setContentTitle(name1).setContentText("Price Alert! Price Reduced to $"+SalePrice1);

                                                            NotificationManager mNotificationManager =
                                                                    (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationChannel mChannel = new NotificationChannel(
                                                                        "CH_ID" + SKUnotify, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                                mChannel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                                mChannel.enableLights(true);
                                                                mChannel.enableVibration(false);
                                                                mNotificationManager.createNotificationChannel(mChannel);
                                                            }

                                                            // Build the notification & issue it
                                                            mNotificationManager.notify(i3, mBuilder.build());
                                                        }

                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                        }
                                                    }));
                                        }

                                    }

                                    // record today's price, replacing an entry already made today
                                    String scurrentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                                    // Both dates use the dd/MM/yyyy pattern, so a second refresh
                                    // on the same day overwrites today's entry and the history
                                    // keeps one entry per day. With no history, lastPriceCheckDate
                                    // is still the empty string, so the non-short-circuit & yields
                                    // false without using the list.
                                    if (ItemPriceDate != null & lastPriceCheckDate.equals(scurrentDate)) {
                                        // Example: a history whose newest entry is today's at
                                        // 19.99 and a new price of 18.50 end with a single entry
                                        // for today at 18.50, so the next comparisons see 18.50 as
                                        // the last price.
                                        ItemPriceDate.set(ItemPriceDate.size()-1, scurrentDate + "," + SalePrice);
                                    } else if (ItemPriceDate == null) {
                                        ItemPriceDate = new ArrayList<>();
                                        ItemPriceDate.add(scurrentDate + "," + SalePrice);
                                    } else {
                                        ItemPriceDate.add(scurrentDate + "," + SalePrice);
                                    }
                                    // Saved under the bare SKU key, the same key the add chain
                                    // seeds.
                                    saveArrayList(ctx, ItemPriceDate, sku);
                                }
                            }
                        }
                        catch(Exception e){
                            // As in the add chain, the rest of the response is abandoned and the
                            // error is only logged.
                            handleErrorResponse(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 moves on to another key; any other error is logged and this batch is
                // not refreshed in this run.
                handleErrorResponse(error);
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    // Received a 401 response. Try the next API key.
                    System.out.println("Received 401 response. Retrying with a different API key...");
                    retryRequestgetPrices(ctx,csvSKU,queue,apiUrl,retryPolicy, keyIndex + 1);
                }
            }
        }) {

            // Same signing as the add chain's getHeaders: consumer id, a fresh timestamp and key
            // version are signed with the private key at the same keyIndex on every attempt.
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                String consumerId =ctx.getResources().getStringArray(R.array.consumerIds)[keyIndex];
                System.out.println("consumerId "+ consumerId);

                String keyVersion = ctx.getResources().getStringArray(R.array.priviateKeyVersions)[keyIndex]; // Use the current API key index
                String privateKey = ctx.getResources().getStringArray(R.array.privateKeys)[keyIndex]; // Use the current API key index
                params.put("WM_CONSUMER.ID", consumerId);
                long intimestamp = System.currentTimeMillis();
                params.put("WM_CONSUMER.INTIMESTAMP",
                        Long.toString(intimestamp));
                params.put("WM_SEC.KEY_VERSION", keyVersion);
                // sign consumer id, timestamp and key version for the auth header
                SignatureGenerator signatureGenerator = new SignatureGenerator();
                Map<String,String> headers = new HashMap<>();
                headers.put("WM_CONSUMER.ID",consumerId);
                headers.put("WM_CONSUMER.INTIMESTAMP",Long.toString(intimestamp));
                headers.put("WM_SEC.KEY_VERSION",keyVersion);

                String[] canonicalData = SignatureGenerator.canonicalize(headers);
                String signature;
                try {
                    signature = signatureGenerator.generateSignature(
                            privateKey, canonicalData[1]);
                } catch (Exception e) {
                    signature = null;
                }
                params.put("WM_SEC.AUTH_SIGNATURE", signature);
                System.out.println("Long.toString(intimestamp) "+ intimestamp);
                params.put("Content-Type", "application/json");
                return params;
            }

        };
        return request;
    }

    /**
     * Logs the stack trace and message only; retrying is left to the callers, and nothing is shown
     * to the user.
     */
    private static void handleErrorResponse (Exception error){
        // Handle the error response
        error.printStackTrace();
        System.out.println("Error: " + error.getMessage());
    }

    /**
     * Reads a JSON string array saved by saveArrayList. Gson returns null when the key is missing,
     * and callers treat null as never saved; a stored value that is not a JSON array makes Gson
     * throw. The raw ArrayList return lets callers assign it to ArrayList<String> through an
     * unchecked conversion.
     */
    public static ArrayList getArrayList(Context ctx, String key){
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Gson gson = new Gson();
        String json = defaultSharedPreferences.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Returns today's date shifted by days, formatted with dateFormat in the default locale; a
     * negative value moves back, and Calendar.add carries the shift across month and year ends.
     * The add chain calls it with "dd/MM/yyyy", the pattern the refresh chain uses for today's
     * entry, so seeded and refreshed dates compare as equal strings.
     */
    public static String getCalculatedDate(String dateFormat, int days) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat(dateFormat);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return s.format(new Date(cal.getTimeInMillis()));
    }


    /**
     * Wraps every Target handed to Picasso; the matching callback removes it again. All callers
     * run in listeners on the main thread, so the plain HashSet is not touched from two threads.
     */
    static Target keep(Target target) {
        imageTargets.add(target);
        return target;
    }

    /** The product API's base URL: the "walmartApiHost" setting, by default the store's own host. */
    static String apiHost(Context ctx) {
        // Read again on every call, so a changed setting applies to the next batch that is sent.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("walmartApiHost", "https://developer.api.walmart.com");
    }

    /**
     * Created lazily from the application context, so the queue does not hold on to whatever
     * context the first caller passed; synchronized because the worker's thread and other callers
     * can reach it at the same time.
     */
    static synchronized RequestQueue requestQueue(Context ctx) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Refreshes every watched SKU: loads the watch list and sends it in the same batches of up to
     * 19 as addPrices, each to jsonParse. Nothing happens when no list is saved, and a duplicated
     * SKU is requested once per entry.
     */
    static void getPrices(Context ctx){

        ArrayList<String> skuList = getArrayList(ctx,"watchListSKU");
        if(skuList!=null) {
            StringBuilder batch = new StringBuilder();
            int batchCount = 0;
            // send the SKUs in comma-separated batches of up to 19
            for(int skuIndex =0 ; skuIndex<skuList.size(); skuIndex++) {
                if(skuIndex == skuList.size()-1 ||batchCount ==18){
                    batchCount =0;
                    batch.append(skuList.get(skuIndex));
                    // The call only queues the request; results are applied later in the listener,
                    // so this loop finishes before any item is updated.
                    jsonParse(ctx,batch.toString());
                    System.out.println("response11: "+ batch);
                    batch = new StringBuilder();

                }else {

                    batch.append(skuList.get(skuIndex));
                    batch.append(",");
                    batchCount++;
                }
            }
        }
    }

    /**
     * Builds the refresh request for one batch and hands it to retryRequestgetPrices with key
     * index 0.
     */
    static void jsonParse(Context ctx,String csvSKU){
        // Every batch, and every retry of it, goes through the app's one request queue.
        RequestQueue queue = requestQueue(ctx);

        // Each attempt gets 20 seconds and Volley resends nothing, so the only repeated attempts
        // are the key changes after a 401.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The SKUs go into the query unencoded, so they must not contain characters that need
        // escaping in a URL.
        String apiUrl = apiHost(ctx)+"/api-proxy/service/affil/product/v2/items?"+
                "ids="+csvSKU+"&publisherId=YOUR_PUBLISHER_ID";

        retryRequestgetPrices(ctx,csvSKU,queue,apiUrl,retryPolicy, 0);
    }

    /**
     * Same request setup as jsonParse, but the response goes through the add chain, storing the
     * items as new watch-list entries.
     */
    static void jsonParseadd(Context ctx,String csvSKU){

        RequestQueue queue = requestQueue(ctx);

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        String apiUrl = apiHost(ctx)+"/api-proxy/service/affil/product/v2/items?"+
                "ids="+csvSKU+"&publisherId=YOUR_PUBLISHER_ID";

        retryRequest(ctx,csvSKU,queue,apiUrl,retryPolicy, 0);
    }



    /**
     * Sends the add-chain request for one batch with the key at keyIndex, or gives up once
     * keyIndex reaches the number of private keys. Example: with three keys, attempts use indexes
     * 0, 1 and 2, and a 401 on index 2 calls here with 3, which ends the batch with a log line.
     * Each attempt builds a new request, so getHeaders reads the new keyIndex.
     */
    private static void retryRequest(Context ctx, String csvSKU, RequestQueue queue, String apiUrl,DefaultRetryPolicy retryPolicy, final int keyIndex) {
        // Check if there are more API keys to try
        System.out.println("AapiKeyIndex "+ keyIndex);
        if (keyIndex < ctx.getResources().getStringArray(R.array.privateKeys).length) {
            // Retry the request with the next API key
            JsonObjectRequest jsonObjectRequest = createJsonObjectRequest(ctx,apiUrl,keyIndex,retryPolicy,csvSKU, queue);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            queue.add(jsonObjectRequest);
        } else {
            // All API keys have been tried, request failed
            System.out.println("All API keys exhausted. Request failed.");
        }
    }

    /**
     * Same as retryRequest for the refresh chain, so a 401 on an update moves on to the next key
     * the same way.
     */
    private static void retryRequestgetPrices(Context ctx, String csvSKU, RequestQueue queue, String apiUrl,DefaultRetryPolicy retryPolicy, final int keyIndex) {
        // Check if there are more API keys to try
        System.out.println("AapiKeyIndex "+ keyIndex);
        if (keyIndex < ctx.getResources().getStringArray(R.array.privateKeys).length) {
            // Retry the request with the next API key
            JsonObjectRequest jsonObjectRequest = createJsonObjectRequestgetPrices(ctx,apiUrl,keyIndex,retryPolicy,csvSKU, queue);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            // The queued request runs on Volley's dispatcher threads, and its listeners are
            // delivered on the main thread.
            queue.add(jsonObjectRequest);
        } else {
            // All API keys have been tried, request failed
            System.out.println("All Update Prices API keys exhausted. Request failed.");
        }
    }

    /**
     * Stores the list as a JSON string under key, replacing any earlier value. apply() writes to
     * disk in the background but updates the in-memory preferences at once, so a getArrayList
     * right after sees the new list.
     */
    public static void saveArrayList(Context ctx, ArrayList<String> list, String key){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }


    /**
     * Runs on a WorkManager background thread but only starts another thread and returns success
     * at once. The refresh requests finish later on Volley's threads, so the reported result does
     * not reflect their outcome and a failed batch does not make WorkManager retry the work.
     */
    @NonNull
    @Override
    public Result doWork(){

        // the function runs on a background thread.
        Log.i("MyWorker","Job Started Maeen");
        // getPrices itself only reads preferences and queues requests, so this thread ends
        // quickly; the response listeners then run on the main thread.
        Thread t = new Thread(() -> {
            System.out.println("response:***** Job Started Maeen");
            getPrices(getApplicationContext());
        });
        t.start();

        return Result.success();
    }
    /**
     * Logs only: the started thread and the queued requests are not cancelled when WorkManager
     * stops the worker.
     */
    @Override
    public void onStopped(){
        System.out.println("response:***** Job stopped Maeen");
        Log.i("MyWorker","Job Stopped Maeen");
    }
}

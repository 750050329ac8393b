/*
 * Polls the price of every watched product when the job scheduler starts this service, and raises
 * notifications on price changes. onStartJob reads the saved SKU list and hands each SKU to
 * jsonParse, which sends a signed GET to the Walmart affiliate product endpoint through the app's
 * Volley queue. The response listener compares the new sale price with the last two daily entries
 * of that SKU's history, which is a JSON list in the default SharedPreferences. It then updates
 * the arrow, rating and alert-price keys and may load the product image with Picasso to post up to
 * three kinds of notification. The history is read before any notification check and written only
 * after all of them, so every comparison sees the previous readings rather than the one just
 * received.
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
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs as a Firebase JobDispatcher JobService. jsonParse and the list helpers are static and work
 * only from the Context they are given, so the callbacks they create need nothing else from the
 * instance.
 */
public class MyJobService extends JobService {

    /**
     * Holds the SKU list read at the start of each job run. It is replaced on every run and is
     * null when nothing is stored under watchListSKU.
     */
    ArrayList<String> watchListArray = new ArrayList<>();
    /**
     * Shared by every image callback in the process. Each callback sets it just before building
     * its notification, and the failure callbacks set it to null so the notification gets no large
     * icon. Volley delivers responses and Picasso delivers target callbacks on the main thread, so
     * two callbacks never interleave while one is building.
     */
    static Bitmap bitmapImage;

    // Private key, consumer id
    static String consumerId = "YOUR_CONSUMER_ID";// your consumer.id
    /**
     * This key and consumerId are read only in getHeaders, where the key signs each request's
     * canonicalized header values.
     */
    static String privateKey = "YOUR_PRIVATE_KEY";

    /**
     * Sent as the WM_SEC.KEY_VERSION header and also put into the signed parameters, so the header
     * and the signature always carry the same version.
     */
    static String priviateKeyVersion = "1";

        /**
         * Queues one product request per SKU in the saved watch list. The SKU's position i becomes
         * its notification id and PendingIntent request code, so reordering the list changes which
         * posted notification an item replaces.
         */
        @Override
        public boolean onStartJob(final JobParameters job) {
            //Called when scheduler executes the specified job.

            watchListArray = getArrayList(this, "watchListSKU");

            // getArrayList returns null when nothing was ever saved under the key, and then no
            // request is queued at all.
            if (watchListArray != null) {
                for (int i = 0; i < watchListArray.size(); i++) {
                    // The service itself is the Context captured by the Volley and Picasso
                    // callbacks created for this SKU.
                    final Context context = MyJobService.this;
                    jsonParse(context, watchListArray.get(i), i);
                }
            }

            // The job declares itself completed by returning false: the requests run on in Volley's
            // queue, and nothing calls jobFinished.
            return false;
        }


        /**
         * Builds and queues the request for one SKU and does all follow-up work in the response
         * listener. The listener parses name and salePrice, stores the rating, settles the alert
         * price, sets the arrow key, decides on notifications against the stored history and
         * finally records today's price. Nothing is returned: results reach the rest of the app
         * only through SharedPreferences entries keyed by the SKU and through posted
         * notifications.
         */
        static void jsonParse (final Context context, final String sku, final int i){

                        // Every SKU's request goes through the app's one request queue.
                        RequestQueue queue = MyWorker.requestQueue(context);

                        String url = "https://developer.api.walmart.com/api-proxy/service/affil/product/v2/items/" + sku;



                    // The listener runs on the main thread after Volley has parsed the body into a
                    // JSONObject. Every step inside sits in one try block, so a failure for this
                    // SKU stops only this SKU's processing.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                System.out.println("response:***** " + response);
                                SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                                // getString throws JSONException when name or salePrice is absent,
                                // which ends this SKU's processing in the catch below before any
                                // preference is written. A numeric salePrice comes back as its
                                // text, so 19.99 becomes "19.99".
                                String itemName = response.getString("name");
                                String itemPrice = response.getString("salePrice");
                                System.out.println("response:***** itemPrice" + itemPrice);
                                // This method only reads the image URL stored under itemImage plus
                                // the SKU, and uses it as the notification's large icon.
                                String itemImage = myPreferences.getString("itemImage" + sku, "");

                                // A response without a customerRating is rated 5, as in MyWorker.
                                float itemRating = (float) response.optDouble("customerRating", 5);

                                // Written on every response that gets this far, independent of the
                                // price checks below.
                                myPreferences.edit().putFloat("itemRating"+sku,itemRating).apply();

                                ArrayList<String> arrayObject = new ArrayList<>();
                                // The empty list made on the line above is replaced at once.
                                // getArrayList yields the SKU's price history, one
                                // "dd/MM/yyyy,price" string per day, or null if none was saved.
                                arrayObject = getArrayList(context, sku);

                                // Get the latest value to save
                                String latestSaveDate = "";
                                // A boxed Double compared with primitive doubles below is unboxed
                                // each time; 0.0 here stands for no usable reading.
                                Double latestSavePrice = 0.0;

                                if (arrayObject != null) {
                                    // The last entry is the most recent day. A stored list is
                                    // assumed to hold at least one entry, which is true of every
                                    // list this method writes; an empty one would make get(-1)
                                    // throw and skip the SKU through the outer catch.
                                    String latestEntry = arrayObject.get(arrayObject.size() - 1);
                                    // The first ten characters are the dd/MM/yyyy date, which has
                                    // the same layout as the entry written below. Math.min keeps a
                                    // shorter entry from throwing.
                                    latestSaveDate = latestEntry.substring(0,Math.min(latestEntry.length(),10));

                                    // The price is everything after the last comma, so
                                    // "dd/MM/yyyy,19.99" gives "19.99". With no comma, lastIndexOf
                                    // returns -1 and the whole entry is handed to parseDouble.
                                    String latestPrice = latestEntry.substring(latestEntry.lastIndexOf(",") + 1);

                                    try {
                                        // A price that does not parse leaves latestSavePrice at
                                        // 0.0, which the checks below treat as no reading.
                                        latestSavePrice = Double.parseDouble(latestPrice);
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                // Get the second latest value to compare
                                String secondlatestSaveDate = "";
                                Double secondlatestSavePrice = 0.0;

                                // A second-latest entry exists only from the second saved day on;
                                // with one entry the date stays empty and the price stays 0.0.
                                // Because a same-day reading overwrites rather than appends, after
                                // the first run of a day "latest" is today's earlier price and
                                // "second" is the previous day's.
                                if (arrayObject != null && arrayObject.size() >= 2) {
                                    String secondlatestEntry = arrayObject.get(arrayObject.size() - 2);
                                    secondlatestSaveDate = secondlatestEntry.substring(0,Math.min(secondlatestEntry.length(),10));

                                    String secondlatestPrice = secondlatestEntry.substring(secondlatestEntry.lastIndexOf(",") + 1);
                                    try {
                                        secondlatestSavePrice = Double.parseDouble(secondlatestPrice);
                                    } catch (NumberFormatException e) {
                                    }
                                }

                                // price stays 0.0 when salePrice does not parse. alertPrice stays
                                // 0.0 unless a stored or default value parses below.
                                double price = 0.0;
                                String alertPriceText;
                                double alertPrice = 0.0;

                                try {
                                    price = Double.parseDouble(itemPrice);
                                } catch (NumberFormatException e) {
                                }


                                // A zero or unparsable sale price skips the alert-price write, the
                                // arrow, every notification check and the history write, so such a
                                // reading never enters the history.
                                if (price != 0.0) {

                                    // Default alert price is 5% below the current price, rounded down
                                    alertPriceText = myPreferences.getString("AlertPrice" + sku, Double.toString(Math.floor(price - price * 0.05)));

                                    // Writing back the value just read stores the default on the
                                    // first run with a price, so from then on the alert price is
                                    // fixed and not recomputed as the price moves. For example,
                                    // 19.99 gives floor(19.99 - 0.9995) = floor(18.9905) = 18.0,
                                    // which is saved as "18.0". A value already stored under
                                    // AlertPrice plus the SKU is kept as it is.
                                    myPreferences.edit().putString("AlertPrice" + sku, alertPriceText).apply();


                                    try {
                                        // If the stored text does not parse, alertPrice stays 0.0.
                                        // Then price > alertPrice holds for any positive price, so
                                        // only the reduced-price check can fire and the alert
                                        // check cannot.
                                        alertPrice = Double.parseDouble(alertPriceText);
                                    } catch (NumberFormatException e) {
                                    }


                                    // The arrow compares with the last stored price using a
                                    // one-cent margin. With a latest price of 20.00, a price of
                                    // 19.98 sets PriceDownArrow, 20.02 sets PriceUpArrow, and
                                    // 20.005 changes nothing, which leaves the icon from the
                                    // previous run. When the stored price did not parse, latest is
                                    // 0.0 and any price above 0.01 sets the up arrow.
                                    if (arrayObject != null) {

                                        if (price + 0.01 < latestSavePrice) {
                                            myPreferences.edit().putString("PriceUpDownIcon" + sku, "PriceDownArrow").apply();
                                        } else if (price > latestSavePrice + 0.01) {
                                            myPreferences.edit().putString("PriceUpDownIcon" + sku, "PriceUpArrow").apply();
                                        }
                                    }


                                    // Each of the three notification checks has its own per-SKU
                                    // switch, all on by default. All of them compare against the
                                    // history as read above. Every notification for this SKU uses
                                    // id i, so when two checks pass in one run, whichever image
                                    // callback posts last replaces the other notification.
                                    if (myPreferences.getBoolean("IncreasedPriceNotificationSwitch" + sku, true)) {
                                        // Fires when the price is above either of the last two
                                        // readings, ignoring a reading of 0.0. With a
                                        // second-latest price of 18.00 and a latest price of
                                        // 20.00, a price of 19.00 notifies because it beats 18.00,
                                        // even though it is below the latest price.
                                        if (((secondlatestSavePrice != 0.0) &&
                                                (price > secondlatestSavePrice)) ||
                                                ((latestSavePrice!= 0.0) && (price > latestSavePrice))) {

                                            // The notification is built only after the image load
                                            // succeeds or fails. Picasso holds a Target only by a
                                            // weak reference, so the anonymous target is passed
                                            // through MyWorker.keep and removes itself from
                                            // MyWorker.imageTargets in either callback.
                                            // into(Target) has to be called on the main thread,
                                            // where this listener already runs.
                                            Picasso.get().load(Uri.parse(itemImage)).into(MyWorker.keep(new com.squareup.picasso.Target() {
                                                @Override
                                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    MyWorker.imageTargets.remove(this);
                                                    // Set before the builder reads it as the large icon
                                                    // a few lines below.
                                                    bitmapImage = bitmap;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    // setFlags replaces any flags already on the intent.
                                                    // NEW_TASK is needed to start an activity from a
                                                    // non-activity Context, and CLEAR_TASK empties the
                                                    // task before ItemPage opens, so a tap shows the
                                                    // item page alone.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                    // Request code i together with FLAG_UPDATE_CURRENT
                                                    // gives each watch-list position its own
                                                    // PendingIntent, and each post refreshes its extras,
                                                    // here the SKU. FLAG_IMMUTABLE is required for apps
                                                    // targeting Android 12 and later when no mutable
                                                    // flag is given.
                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    // Each SKU has its own channel id, CH_ID followed by
                                                    // the SKU. The builder and the channel created below
                                                    // must use the same string, or the notification is
                                                    // not shown on Android O and later.
                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);
                                                    // Both branches set the same intent, icon, title and
                                                    // text and differ only in the priority value. From
                                                    // Android O on, the channel's importance decides how
                                                    // the notification is presented.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Increased to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);


                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Increased to $" + itemPrice);
                                                    }


                                                    // The channel is created on every post. Creating a
                                                    // channel whose id already exists is allowed and
                                                    // does not reset an importance the user has changed.
                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    // Posting with id i replaces any notification still
                                                    // shown for the same watch-list position.
                                                    notificationManager.notify(i, builder.build());
                                                }


                                                // When the image cannot be loaded, the same
                                                // notification is still posted, only without a large
                                                // icon.
                                                @Override
                                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                    MyWorker.imageTargets.remove(this);
                                                    // Cleared so that a bitmap left over from an earlier
                                                    // item is not shown for this one.
                                                    bitmapImage = null;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    // addFlags keeps any flags already on the intent and
                                                    // uses CLEAR_TOP instead of CLEAR_TASK. An ItemPage
                                                    // already in the task is brought to the front with
                                                    // the activities above it finished, and the rest of
                                                    // the task is not cleared.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Increased to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);

                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Increased to $" + itemPrice);
                                                    }

                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    notificationManager.notify(i, builder.build());
                                                }

                                                // No placeholder is used; the target reacts only to
                                                // the final outcome of the load.
                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                                }
                                            }));

                                        }
                                    }

                                    // Fires for a drop that stays above the alert price. With an
                                    // alert price of 18.0, a second-latest price of 21.00 and a
                                    // latest price of 20.00, a price of 19.00 notifies. A missing
                                    // reading is 0.0 and no positive price is below it, so nothing
                                    // fires until at least one real price is stored.
                                    if (myPreferences.getBoolean("ReducedPriceNotificationSwitch" + sku, true)) {
                                        if ((price > alertPrice) && ((price < secondlatestSavePrice) || (price < latestSavePrice))) {
                                            // Uses the same image-then-notify sequence as the
                                            // increased-price target, with the reduced-price text.
                                            Picasso.get().load(Uri.parse(itemImage)).into(MyWorker.keep(new com.squareup.picasso.Target() {
                                                @Override
                                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    MyWorker.imageTargets.remove(this);
                                                    bitmapImage = bitmap;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Reduced to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);


                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Reduced to $" + itemPrice);
                                                    }

                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    notificationManager.notify(i, builder.build());
                                                }

                                                @Override
                                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                    MyWorker.imageTargets.remove(this);
                                                    bitmapImage = null;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Reduced to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);

                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Reduced to $" + itemPrice);
                                                    }

                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    notificationManager.notify(i, builder.build());
                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                                }
                                            }));

                                        }
                                    }

                                    // Fires for a drop that reaches the alert price or goes below
                                    // it, for example with an alert price of 18.0, a latest price
                                    // of 20.00 and a price of 17.50. This check needs price <=
                                    // alertPrice and the reduced check needs price > alertPrice,
                                    // so at most one of the two passes in a run.
                                    if (myPreferences.getBoolean("AlertNotificationSwitch" + sku, true)) {
                                        if ((price <= alertPrice) && ((price < secondlatestSavePrice)
                                                || (price < latestSavePrice))) {
                                            // Third copy of the target, with the Price Alert text.
                                            // A change to channel, flags, icon or priority has to
                                            // be repeated in all six callbacks to keep the
                                            // notifications alike.
                                            Picasso.get().load(Uri.parse(itemImage)).into(MyWorker.keep(new com.squareup.picasso.Target() {
                                                @Override
                                                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    MyWorker.imageTargets.remove(this);
                                                    bitmapImage = bitmap;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Alert! Price Reduced to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);


                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Alert! Price Reduced to $" + itemPrice);
                                                    }

                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    notificationManager.notify(i, builder.build());
                                                }

                                                @Override
                                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                    MyWorker.imageTargets.remove(this);
                                                    bitmapImage = null;

                                                    Intent intent = new Intent(context, ItemPage.class);
                                                    intent.putExtra("SelectedItemPageSKU", sku);

                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID" + sku);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Alert! Price Reduced to $" + itemPrice);
                                                    } else {
                                                        builder.setContentIntent(pendingIntent);
                                                        builder.setAutoCancel(true);
                                                        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                                                        builder.setSmallIcon(R.drawable.walmartlogo);
                                                        builder.setLargeIcon(bitmapImage);
                                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);

                                                        builder.setContentTitle(itemName);
                                                        builder.setContentText("Price Alert! Price Reduced to $" + itemPrice);
                                                    }

                                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        NotificationChannel channel = new NotificationChannel("CH_ID" + sku, "Barcode Scanner Notify", NotificationManager.IMPORTANCE_HIGH);
                                                        channel.setDescription("Barcode Scanner for Walmart Price Alert Notification");
                                                        channel.enableLights(true);
                                                        channel.enableVibration(false);
                                                        notificationManager.createNotificationChannel(channel);
                                                    }

                                                    notificationManager.notify(i, builder.build());
                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                                }
                                            }));


                                        }

                                    }

                                    // Update history
                                    String date_today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                                    // Keeps one entry per calendar day: a reading on a day that
                                    // already has an entry overwrites it, so the last reading of
                                    // the day is kept. For example, a list ending in today's date
                                    // with 20.00 plus a new price of 19.50 is rewritten to today's
                                    // date with 19.50. The raw salePrice text is stored, so the
                                    // parse of the latest entry on the next run reads back what
                                    // the API sent.
                                    if (arrayObject != null & latestSaveDate.equals(date_today)) {
                                        arrayObject.set(arrayObject.size() - 1, date_today + "," + itemPrice);
                                        saveArrayList(context, arrayObject, sku);
                                    } else if (arrayObject == null) {
                                        // A first reading starts a one-entry list, which is why
                                        // later runs can take the last element without a size
                                        // check.
                                        ArrayList<String> newArrayList = new ArrayList<>();
                                        newArrayList.add(date_today + "," + itemPrice);
                                        saveArrayList(context, newArrayList, sku);
                                    } else {
                                        // A new day appends, so the list grows by one entry per
                                        // day with a usable reading; nothing here trims it.
                                        arrayObject.add(date_today + "," + itemPrice);
                                        saveArrayList(context, arrayObject, sku);
                                    }

                                }

                            } catch (Exception e) {
                                // Any exception in the listener, such as a missing JSON field or a
                                // malformed history entry, is printed, and this SKU waits for the
                                // next job run.
                                e.printStackTrace();
                            }

                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network, timeout and HTTP errors that remain after the retries are
                            // only printed. This SKU's history and preferences are left unchanged
                            // for that run.
                            error.printStackTrace();
                        }
                    }) {
                        // Volley asks for these headers when it sends the request. The consumer
                        // id, a millisecond timestamp and the key version are sent, together with
                        // a signature over those same three values after SignatureGenerator has
                        // canonicalized them.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {

                            Map<String, String> headers = new HashMap<>();

                            headers.put("WM_CONSUMER.ID", consumerId);
                            // The timestamp is read once and put into both maps, so the signed
                            // value equals the header sent; reading the clock twice could sign a
                            // different millisecond.
                            long timeStamp = System.currentTimeMillis();
                            headers.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timeStamp));
                            headers.put("WM_SEC.KEY_VERSION", priviateKeyVersion);
                            SignatureGenerator sign = new SignatureGenerator();
                            Map<String, String> params = new HashMap<>();
                            params.put("WM_CONSUMER.ID", consumerId);
                            params.put("WM_CONSUMER.INTIMESTAMP", Long.toString(timeStamp));
                            params.put("WM_SEC.KEY_VERSION", priviateKeyVersion);

                            // Only the second element of the canonicalize result is signed with
                            // the private key.
                            String[] canonicalized = SignatureGenerator.canonicalize(params);
                            String authSignature = null;
                            try {
                                // If signing throws, the exception is dropped and authSignature is
                                // still null when it goes into the headers.
                                authSignature = sign.generateSignature(privateKey, canonicalized[1]);
                            } catch (Exception e) {
                            }
                            headers.put("WM_SEC.AUTH_SIGNATURE", authSignature);

                            headers.put("Content-Type", "application/json");
                            return headers;

                        }
                    };
                    // DefaultRetryPolicy starts with a 20000 ms timeout and allows 2 retries. With
                    // the default backoff multiplier of 1, each retry doubles the timeout, so a
                    // SKU gets up to three attempts that wait 20, 40 and 80 seconds.
                    final int MY_SOCKET_TIMEOUT_MS = 20000;

                    request.setRetryPolicy(new DefaultRetryPolicy(
                            MY_SOCKET_TIMEOUT_MS,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Adding to the queue returns at once, so onStartJob finishes before any
                    // response arrives.
                    queue.add(request);

        }


        /**
         * Serializes the list as a JSON array string under the given key in the default
         * preferences. apply writes to disk asynchronously, but it updates the in-memory values
         * first, so a getArrayList call in the same process sees the new list at once.
         */
        public static void saveArrayList(Context context, ArrayList<String> list, String key) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(list);
            editor.putString(key, json);
            editor.apply();
        }

        /**
         * Inverse of saveArrayList: the TypeToken carries the generic type, so Gson builds an
         * ArrayList of String. A missing key gives a null JSON string, for which Gson returns
         * null, so callers check for null rather than for an empty list.
         */
        public static ArrayList<String> getArrayList(Context context, String key) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = prefs.getString(key, null);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            return gson.fromJson(json, type);
        }



    /**
     * Returning false means this run is not rescheduled if the dispatcher stops it. Requests
     * already in the Volley queue are not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        //Return true if the job should be retried, or false if this job should not be retried.
        return false;
    }
}

/*
 * Shows one tracked item's stored details and price history, lets the user set an alert price and
 * per-item notification switches, and shares a screenshot of the page. Every value is keyed by the
 * item SKU, which onCreate saves to and then reads back from the default SharedPreferences; the
 * price history is a JSON list of strings stored under the bare SKU key and decoded by
 * getArrayList. onCreate fills the header, AddPriceGraph builds the blue price series, and
 * DrawGraph adds the red alert line, styles the graph and fills the lowest, highest and current
 * labels. Leaving the page or opening the comparison screen may first show an interstitial ad,
 * whose dismiss or failure callback then performs the navigation recorded in goToPage.
 */
package com.dalvatia.walmartscanner;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Activity for a single item; the view fields below are assigned in onCreate, and several other
 * fields are scratch values shared by the history parsing loops.
 */
public class ItemPage extends AppCompatActivity {
    InterstitialAd mInterstitialAd;
    /**
     * Counts retries after failed interstitial loads; it is only incremented here and never reset,
     * so one activity instance gets two retries in total, shared by all its loadAd calls.
     */
    private int adLoadAttempts = 0;
    /**
     * Destination read by the ad dismiss and failure callbacks; every show call in this class sets
     * it first, a value containing "ComparePrices" leads to the comparison screen and anything
     * else to MainNavigation.
     */
    String goToPage;
    GraphView graph;
    /**
     * series holds the recorded prices and series2 the flat alert-price line; AddPriceGraph and
     * DrawGraph each create and add a fresh series rather than clearing the old one.
     */
    LineGraphSeries series;
    LineGraphSeries series2;
    /**
     * Last decoded history list; each element is a string whose first ten characters are a
     * dd/MM/yyyy date and whose text after the last comma is the price, and it is null when
     * nothing is stored for the SKU.
     */
    ArrayList skuPriceDate = new ArrayList<>();
    Double getPriceAlert;
    EditText priceAlertTxt;
    Switch graphSwitch;
    Switch alertpricenotify_Switch;
    Switch reducedprice_Switch;
    Switch increasedprice_Switch;
    /**
     * Scratch values written by the parsing loops; after AddPriceGraph, price holds the newest
     * entry's price, which onCreate uses to derive the default alert price.
     */
    Date date = new Date();
    Double price = 0.0;
    TextView maxprice, mindate, currentprice, maxdate, minprice, currentdate;
    /**
     * itemDate and itemPrice are overwritten for each history entry and finish holding the newest
     * entry's values, which DrawGraph shows as the current price and date.
     */
    String itemDate, itemPrice, itemName, getItemSKU;
    RadioGroup dateRangeSelector;


    /**
     * Swaps the day and month fields of a dd/MM/yyyy string, so a day of 31 in month 01 comes out
     * with 01 first and 31 second; on a parse failure the input is returned unchanged and the
     * label shows the raw text.
     */
    private String formatDateToMMDDYYYY(String dateString) {
        try {
            DateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            DateFormat targetFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            Date date = originalFormat.parse(dateString);
            return targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateString; // Return the original date string in case of parsing failure
        }
    }

    /**
     * The timestamp has one-second resolution; takeScreenShot passes the resulting path string to
     * MediaStore as the image title, and no file is opened at that path here.
     */
    private String generateFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "PriceWatchwalmart/" + timestamp + "_screenshot.jpg";
        return filename;
    }

    /**
     * The bitmap starts fully transparent, so it is first filled with the view's background
     * drawable or with white before the view draws itself. createBitmap takes width then height,
     * and takeScreenShot passes the child height as defaultWidth and the child width as
     * defaultHeight, so the bitmap ends up child width by child height.
     */
    private Bitmap getBitmapFromView(View view, int defaultWidth, int defaultHeight) {
        Bitmap returnedBitmap = Bitmap.createBitmap(defaultHeight, defaultWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Captures the whole scrollable content, not only the visible part, by sizing the bitmap to
     * the scroll view's first child; the image is inserted into MediaStore and the returned
     * content URI is shared with the item name and its stored link.
     */
    private void takeScreenShot() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String itemUrl = sharedPreferences.getString("itemAffiliateUrl" + getItemSKU, "https://www.walmart.com");
        String screenshotFilename = generateFilename();
        ScrollView scrollView = findViewById(R.id.scrollView);
        Bitmap bitmap = getBitmapFromView(scrollView, scrollView.getChildAt(0).getHeight(), scrollView.getChildAt(0).getWidth());
        // insertImage returns null when the insert fails, and in that case nothing is shared.
        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, screenshotFilename, null);

        if (path != null) {
            Uri screenshotUri = Uri.parse(path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // The read grant lets the app picked in the chooser open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Barcode Scanner for Walmart");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Barcode Scanner for Walmart \n" + itemName + "\n" + itemUrl);
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share Via"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns each stored history entry into one date/price point; it must run before DrawGraph,
     * which styles series and reads its bounds, and before onCreate derives the default alert from
     * price.
     */
    public void AddPriceGraph() {
        series = new LineGraphSeries<>();
        graph.addSeries(series);

        skuPriceDate = getArrayList(getItemSKU);
        if (skuPriceDate != null) {
            for (int i = 0; i < skuPriceDate.size(); i++) {
                String entry = (String) skuPriceDate.get(i);
                itemDate = entry.substring(0, Math.min(entry.length(), 10));
                itemPrice = entry.substring(entry.lastIndexOf(",") + 1);
                try {
                    // A fresh parser per entry, with a fixed US locale so the day and month fields
                    // parse the same on every device.
                    date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(itemDate);
                    price = Double.parseDouble(itemPrice);
                } catch (ParseException ex) {
                }
                try {
                    // With scrollToEnd true and a limit of 365, the series keeps at most 365
                    // points and drops the oldest; an exception from appendData is swallowed and
                    // that point is skipped.
                    series.appendData(new DataPoint(date, price), true, 365);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds the alert line from the text field, restores the per-SKU zero-based axis switch, sets
     * axis bounds and label counts, and fills the lowest, highest and current price labels. It
     * relies on series from AddPriceGraph and is called again from the text watcher after the old
     * alert series is removed.
     */
    public void DrawGraph() {
        series2 = new LineGraphSeries<>();
        graph.addSeries(series2);
        try {
            // Empty or non-numeric text makes the alert price 0.0, so the red line drops to zero.
            getPriceAlert = Double.parseDouble(priceAlertTxt.getText().toString());
        } catch (NumberFormatException e) {
            getPriceAlert = 0.0;
        }


        skuPriceDate = getArrayList(getItemSKU);
        // Rows of price and date strings, one per history entry; sized zero when no history
        // exists, which triggers the early return below.
        String[][] skuPriceDateArrayTemp = new String[skuPriceDate == null ? 0 : skuPriceDate.size()][2];
        if (skuPriceDate != null) {
            for (int i = 0; i < skuPriceDate.size(); i++) {
                String entry = (String) skuPriceDate.get(i);
                itemDate = entry.substring(0, Math.min(entry.length(), 10));
                itemPrice = entry.substring(entry.lastIndexOf(",") + 1);
                try {
                    date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(itemDate);
                } catch (ParseException ex) {
                }
                try {
                    // Every history date gets a point at the alert price, so the red line is
                    // horizontal and spans the same dates as the price series.
                    series2.appendData(new DataPoint(date, getPriceAlert), true, 365);
                } catch (Exception e) {
                }

                skuPriceDateArrayTemp[i][0] = itemPrice;
                skuPriceDateArrayTemp[i][1] = itemDate;
            }
        }
        // Both series share point radius and line thickness and differ only in title and color,
        // which the legend shows.
        series.setTitle("Sale Price");
        series.setColor(Color.BLUE);
        series.setDrawDataPoints(true);
        series.setDataPointsRadius(10);
        series.setThickness(8);


        series2.setTitle("Alert Price");
        series2.setColor(Color.RED);
        series2.setDrawDataPoints(true);
        series2.setDataPointsRadius(10);
        series2.setThickness(8);


        // X bounds are pinned to the span of the price series, so the graph opens on the full
        // history.
        graph.getViewport().setMaxX(series.getHighestValueX());
        graph.getViewport().setMinX(series.getLowestValueX());
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getGridLabelRenderer().setHumanRounding(false, true);
        graph.onDataChanged(false, false);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getApplicationContext(), dateFormat));
        if (skuPriceDate != null) {
            // At most three date labels are shown; with two entries, two labels.
            if (skuPriceDate.size() < 3) {
                graph.getGridLabelRenderer().setNumHorizontalLabels(skuPriceDate.size());
            } else {
                graph.getGridLabelRenderer().setNumHorizontalLabels(3);
            }
        }
        graph.getGridLabelRenderer().setNumVerticalLabels(8);

        graph.setCursorMode(true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The saved switch state is applied before the Y minimum is computed below, since that
        // rule reads the switch.
        boolean graphSwitchOn = sharedPreferences.getBoolean("graphSwitch" + getItemSKU, false);
        graphSwitch.setChecked(graphSwitchOn);


        // Example: lowest price 18.40 and alert 18.0 give i = 18; that is above 10 and with the
        // switch off the minimum becomes 18 - 0.9 = 17.1. At 10 or below, or with the switch on,
        // the axis starts at zero. The single bar evaluates both operands.
        int i = (int) Math.min(series.getLowestValueY(), series2.getLowestValueY());
        if (i <= 10 | graphSwitch.isChecked()) {
            graph.getViewport().setMinY(0);
        } else {
            graph.getViewport().setMinY(i - (i * 0.05));
        }


        // With no history there is no price to report: the labels below stay empty.
        if (skuPriceDateArrayTemp.length == 0) {
            return;
        }

        double lowestPrice = Double.MAX_VALUE;
        String lowestPriceDate = null;
        // Scanning newest to oldest with a strict less-than keeps the newest date among equal
        // lows: prices 10, 8, 8 report the date of the third entry.
        for (int x = skuPriceDateArrayTemp.length - 1; x >= 0; x--) {
            double currentPrice = Double.parseDouble(skuPriceDateArrayTemp[x][0]);
            if (currentPrice < lowestPrice) {
                lowestPrice = currentPrice;
                lowestPriceDate = skuPriceDateArrayTemp[x][1];
            }
        }
        minprice.setText("$" + String.format(Locale.US, "%.2f", lowestPrice));
        mindate.setText(formatDateToMMDDYYYY(lowestPriceDate));

        // Same backward scan for the highest price, so ties again resolve to the newest entry.
        double highestPrice = -Double.MAX_VALUE;
        String highestPriceDate = null;
        for (int x = skuPriceDateArrayTemp.length - 1; x >= 0; x--) {
            double currentPrice = Double.parseDouble(skuPriceDateArrayTemp[x][0]);
            if (currentPrice > highestPrice) {
                highestPrice = currentPrice;
                highestPriceDate = skuPriceDateArrayTemp[x][1];
            }
        }
        maxprice.setText("$" + String.format(Locale.US, "%.2f", highestPrice));
        maxdate.setText(formatDateToMMDDYYYY(highestPriceDate));

        // itemPrice and itemDate still hold the last entry from the loop above, so current means
        // the newest recorded entry.
        currentprice.setText("$" + String.format(Locale.US, "%.2f", Double.parseDouble(itemPrice)));
        currentdate.setText(formatDateToMMDDYYYY(itemDate));


        // The Y maximum is the higher of both series plus five percent truncated to a whole
        // number: a top of 49.99 gives 2.4995, truncated to 2, so the maximum is 51.99; below 20
        // the margin truncates to 0.
        graph.getViewport().setMaxY((Math.max(series.getHighestValueY(), series2.getHighestValueY()) + ((int) (Math.max(series.getHighestValueY(), series2.getHighestValueY()) * 0.05))));
        graph.getViewport().setYAxisBoundsManual(true);

        // Scrolling and pinch zoom are enabled on both axes, and the legend with both series
        // titles sits at the bottom.
        graph.getViewport().setScrollable(true);
        graph.getViewport().setScrollableY(true);
        graph.getViewport().setScalable(true);
        graph.getViewport().setScalableY(true);
        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);


    }

    /**
     * Reads the JSON string under the given key, which callers pass as the SKU itself, and decodes
     * it as a list of strings; with nothing stored the JSON is null and Gson returns null, which
     * every caller must handle.
     */
    public ArrayList getArrayList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Requests an interstitial using the ad unit ID from resources; on success the ad is kept in
     * mInterstitialAd with callbacks that navigate once it closes or fails to show, and on failure
     * a delayed retry is scheduled.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.Interstitial_ID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i("FirebaseRemoteConfig", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("TAG", "The ad was dismissed.");
                                // The comparison path leaves this activity in the back stack,
                                // while the main path finishes it.
                                if (goToPage.contains("ComparePrices")) {
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    Intent intent = new Intent(ItemPage.this.getApplicationContext(), ComparePrices.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    String tempItemModel = sharedPreferences.getString("itemModelNumber" + getItemSKU, "");
                                    intent.putExtra("item_model", tempItemModel);
                                    intent.putExtra("item_sku", getItemSKU);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    ItemPage.this.startActivity(intent);
                                    ItemPage.this.finish();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("TAG", "The ad failed to show.");
                                // A failure to show navigates exactly like a dismissal, so the tap
                                // that triggered the ad still leads to its destination.
                                if (goToPage.contains("ComparePrices")) {
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    Intent intent = new Intent(ItemPage.this.getApplicationContext(), ComparePrices.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    String tempItemModel = sharedPreferences.getString("itemModelNumber" + getItemSKU, "");
                                    intent.putExtra("item_model", tempItemModel);
                                    intent.putExtra("item_sku", getItemSKU);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    ItemPage.this.startActivity(intent);
                                    ItemPage.this.finish();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("FirebaseRemoteConfig", loadAdError.getMessage());
                        // The retry is posted on the main looper after 3000 ms; clearing
                        // mInterstitialAd meanwhile makes the show sites fall back to direct
                        // navigation.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mInterstitialAd = null;
                                // Limit the number of ad load attempts
                                if (adLoadAttempts < 2) {
                                    adLoadAttempts++;
                                    loadAd();
                                } else {
                                    System.out.println("Reached maximum ad load attempts. Ad could not be loaded.");
                                }
                            }
                        }, 3000);
                    }
                });
    }

    /**
     * Both banners load from one request and become visible unless either ad-free flag is set, in
     * which case no request is made and both are hidden.
     */
    public void loadBannerAd() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AdView mAdView = findViewById(R.id.adView);
        AdView mAdView2 = findViewById(R.id.adView2);
        if (!sharedPreferences.getBoolean("adFree", false) && !sharedPreferences.getBoolean("adFreeSub", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
            mAdView2.loadAd(adRequest);
            mAdView2.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
            mAdView2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent;
        if (sharedPreferences.getBoolean("adFree", false) || sharedPreferences.getBoolean("adFreeSub", false)) {
            intent = new Intent(getApplicationContext(), MainNavigation.class);
        } else {
            if (mInterstitialAd != null) {
                goToPage = "MainNavigation";
                mInterstitialAd.show(this);
                return;
            } else {
                intent = new Intent(getApplicationContext(), MainNavigation.class);
            }
        }
        // Reorder-to-front brings an existing MainNavigation forward instead of stacking a new
        // one, and finish removes this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ItemPage.this.startActivity(intent);
        ItemPage.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_page);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The initialization callback does nothing, so the ad loads below start without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadAd();
        loadBannerAd();
        Bundle extras = getIntent().getExtras();
        // The launch SKU is saved so a later launch without extras reuses the last viewed item; a
        // null SKU in the extras removes the key, and the page then falls back to an empty SKU.
        if (extras != null) {
            String tempItemSKU = extras.getString("SelectedItemPageSKU");
            sharedPreferences.edit().putString("SelectedItemPageSKU", tempItemSKU).apply();
        } else {
            Log.d("Selected Item Page SKU", "SelectedItemPageSKU is NULL");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The explanatory dialog appears on the first visit to any item page, and the flag is
        // stored right after so it is not shown again.
        if (!sharedPreferences.getBoolean("FirstItemMonitor", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("Price History Chart")
                    .setMessage("Prices will be checked and updated daily. You will be notified of price changes.")
                    .setPositiveButton("OK", null)
                    .show();
            sharedPreferences.edit().putBoolean("FirstItemMonitor", true).apply();
        }

        // Hide the keyboard when it starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Read back from preferences rather than from the extras, so both launch paths yield the
        // same value.
        getItemSKU = sharedPreferences.getString("SelectedItemPageSKU", "");

        // setProductInfoFromNVM finds its own views, so it can run before the fields below are
        // assigned.
        setProductInfoFromNVM(getItemSKU);
        graph = findViewById(R.id.graph);
        priceAlertTxt = findViewById(R.id.editText);
        graphSwitch = findViewById(R.id.switch1);
        alertpricenotify_Switch = findViewById(R.id.switch2);
        reducedprice_Switch = findViewById(R.id.switchReducedPrice);
        increasedprice_Switch = findViewById(R.id.switchIncreasedPrice);
        minprice = findViewById(R.id.minprice);
        mindate = findViewById(R.id.mindate);
        maxprice = findViewById(R.id.maxprice);
        maxdate = findViewById(R.id.maxdate);
        currentprice = findViewById(R.id.currentprice);
        currentdate = findViewById(R.id.currentdate);
        dateRangeSelector = findViewById(R.id.dateRangeSelector);

        AddPriceGraph();

        // The default alert is five percent below the newest price, floored: 19.99 gives 18.9905,
        // stored as "18.0"; with no history price is still 0.0 and the default is "0.0". It is
        // saved at once so later reads see the same value.
        String getPriceAlertTemp = sharedPreferences.getString("AlertPrice" + getItemSKU, Double.toString(Math.floor(price - (price * .05))));
        sharedPreferences.edit().putString("AlertPrice" + getItemSKU, getPriceAlertTemp).apply();
        priceAlertTxt.setText(getPriceAlertTemp);

        // Store the text value and save it to SharedPreferences
        priceAlertTxt.addTextChangedListener(textWatcher);
        // The watcher is attached only after setText above, so the initial value causes no save or
        // redraw; this call draws the alert line once.
        DrawGraph();

        dateRangeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any of the four range buttons toggles the cursor off and on and resets the X
                // bounds to the full span of the price series.
                RadioButton buttonSelected = findViewById(checkedId);
                if (buttonSelected.getId() == R.id.oneMonthButton || buttonSelected.getId() == R.id.threeMonthsButton || buttonSelected.getId() == R.id.oneYearButton || buttonSelected.getId() == R.id.allDataButton) {
                    graph.setCursorMode(false);
                    graph.setCursorMode(true);
                    graph.getViewport().setMaxX(series.getHighestValueX());
                    graph.getViewport().setMinX(series.getLowestValueX());
                    graph.getViewport().setXAxisBoundsManual(true);
                    graph.getGridLabelRenderer().setHumanRounding(false, true);
                    graph.onDataChanged(false, false);
                }
            }
        });

        // Saves the per-SKU zero-based choice and recomputes the Y minimum with the same rule as
        // DrawGraph, then uses seven vertical labels where DrawGraph uses eight.
        graphSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("graphSwitch" + getItemSKU, graphSwitch.isChecked());
            editor.apply();
            int i = (int) Math.min(series.getLowestValueY(), series2.getLowestValueY());

            if (i <= 10 | graphSwitch.isChecked()) {
                graph.getViewport().setMinY(0);
            } else {
                graph.getViewport().setMinY(i - (i * 0.05));
            }
            graph.getGridLabelRenderer().setNumVerticalLabels(7);
            graph.getGridLabelRenderer().setHumanRounding(false, true);
            graph.onDataChanged(false, false);
            graph.getViewport().setYAxisBoundsManual(true);
        });

        // The three notification switches default to on when nothing is saved, and are restored
        // before their listeners are attached so restoring does not write back.
        boolean getAlertNotificationSwitch = sharedPreferences.getBoolean("AlertNotificationSwitch" + getItemSKU, true);
        alertpricenotify_Switch.setChecked(getAlertNotificationSwitch);

        boolean getReducedPriceNotificationSwitch = sharedPreferences.getBoolean("ReducedPriceNotificationSwitch" + getItemSKU, true);
        reducedprice_Switch.setChecked(getReducedPriceNotificationSwitch);

        boolean getIncreasedPriceNotificationSwitch = sharedPreferences.getBoolean("IncreasedPriceNotificationSwitch" + getItemSKU, true);
        increasedprice_Switch.setChecked(getIncreasedPriceNotificationSwitch);

        // Each listener writes its switch's current state under its own per-SKU key.
        alertpricenotify_Switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("AlertNotificationSwitch" + getItemSKU, alertpricenotify_Switch.isChecked());
            editor.apply();
        });

        reducedprice_Switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("ReducedPriceNotificationSwitch" + getItemSKU, reducedprice_Switch.isChecked());
            editor.apply();
        });

        increasedprice_Switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("IncreasedPriceNotificationSwitch" + getItemSKU, increasedprice_Switch.isChecked());
            editor.apply();
        });


        Button productPageButton = findViewById(R.id.productPage);
        // Opens the stored item link after URL-decoding it as UTF-8; a decoding failure keeps the
        // raw string, and a missing handler for the view intent is swallowed.
        productPageButton.setOnClickListener(view -> {
            SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String url = sharedPreferences1.getString("itemAffiliateUrl" + getItemSKU, "https://www.walmart.com");
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (Exception e) {
            }
        });

        RelativeLayout prodHeader = findViewById(R.id.prodHeader);
        // Tapping the header does the same as the product page button.
        prodHeader.setOnClickListener(view -> {
            SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String url = sharedPreferences1.getString("itemAffiliateUrl" + getItemSKU, "https://www.walmart.com");
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (Exception e) {
            }
        });

        Button compareButton = findViewById(R.id.comparePage);
        // Uses the same ad gating as the back action; the comparison screen receives the stored
        // model number and the SKU, and when an ad is shown its callback starts that screen
        // instead.
        compareButton.setOnClickListener(view -> {
            Intent intent;
            if (sharedPreferences.getBoolean("adFree", false) || sharedPreferences.getBoolean("adFreeSub", false)) {
                intent = new Intent(getApplicationContext(), ComparePrices.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String tempItemModel = sharedPreferences1.getString("itemModelNumber" + getItemSKU, "");
                intent.putExtra("item_model", tempItemModel);
                intent.putExtra("item_sku", getItemSKU);
                startActivity(intent);
            } else {
                if (mInterstitialAd != null) {
                    goToPage = "ComparePrices";
                    mInterstitialAd.show(ItemPage.this);
                } else {
                    intent = new Intent(getApplicationContext(), ComparePrices.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String tempItemModel = sharedPreferences1.getString("itemModelNumber" + getItemSKU, "");
                    intent.putExtra("item_model", tempItemModel);
                    intent.putExtra("item_sku", getItemSKU);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Filter menu options for share chart
        if (id == R.id.shareChartIcon) {
            // A 100 ms vibration acknowledges the tap before the permission check.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);

            // On API 33 and above only READ_MEDIA_IMAGES is checked; below that, the storage
            // permission pair is checked. Request code 12 matches the check in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 33 or above
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 12);
                } else { // Permission granted
                    takeScreenShot();
                }
            } else {
                // 32 or below
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The request is made only when neither storage permission is held; holding
                    // either one goes straight to the screenshot.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                } else { // Permission granted
                    takeScreenShot();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, so granting the first requested permission is
        // enough to share.
        if (requestCode == 12) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission granted
                takeScreenShot();
            } else {
                // Permission not granted
                Toast.makeText(getApplicationContext(), "Need Permission to Share Price History", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only afterTextChanged does work: each edit stores the raw text as the alert price, even when
     * it is not a number, and rebuilds the alert line.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = priceAlertTxt.getText().toString();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("AlertPrice" + getItemSKU, text).apply();
            // Redraw the alert price line with the new value
            graph.removeSeries(series2);
            // DrawGraph adds a new alert series, so the old one has to be removed first or alert
            // lines would pile up; the call also refreshes the labels and axis bounds.
            DrawGraph();
        }
    };

    @Override
    protected void onResume() {
        // Reloading here replaces an interstitial consumed by an earlier show when the user
        // returns to this page.
        super.onResume();
        loadBannerAd();
        loadAd();
    }

    @Override
    public boolean onSupportNavigateUp() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent;
        if (sharedPreferences.getBoolean("adFree", false) || sharedPreferences.getBoolean("adFreeSub", false)) {
            intent = new Intent(getApplicationContext(), MainNavigation.class);
        } else {
            if (mInterstitialAd != null) {
                goToPage = "MainNavigation";
                mInterstitialAd.show(this);
                return true;
            } else {
                intent = new Intent(getApplicationContext(), MainNavigation.class);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ItemPage.this.startActivity(intent);
        ItemPage.this.finish();
        return true;
    }

    /**
     * The latest price is the text after the last comma of the last history entry. With no
     * history, priceItem stays empty and so does the price shown.
     */
    void setProductInfoFromNVM(String getItemSKU) {
        // The parameter shadows the field of the same name, and onCreate passes the field's value.
        SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        itemName = sharedPreferences1.getString("itemName" + getItemSKU, "");
        float rating = sharedPreferences1.getFloat("itemRating" + getItemSKU, 0);
        String imageUrl = sharedPreferences1.getString("itemImage" + getItemSKU, "");
        String modelItem = sharedPreferences1.getString("itemModelNumber" + getItemSKU, "");
        String priceItem = "";
        skuPriceDate = getArrayList(getItemSKU);
        System.out.println("Walmart Response: ******* ------ array " + skuPriceDate);
        // The catch covers both a null list and an empty one, leaving priceItem empty.
        try {
            String entry = (String) skuPriceDate.get(skuPriceDate.size() - 1);
            priceItem = entry.substring(entry.lastIndexOf(",") + 1);
        } catch (Exception e) {
            System.out.println("Walmart Response: ******* ------ exception" + e);
        }

        ImageView icon = findViewById(R.id.iconItem);

        TextView title = findViewById(R.id.titleItem);
        TextView model = findViewById(R.id.model);
        TextView titleSKU = findViewById(R.id.sku);

        TextView priceLabel = findViewById(R.id.priceItem);
        RatingBar ratingBar = findViewById(R.id.ratingBarItem);


        try {
            // If load throws, for example on an empty stored image URL, the catch loads the
            // bundled placeholder instead.
            Picasso.get().load(imageUrl).placeholder(R.drawable.photo).error(R.drawable.photo).into(icon);
        } catch (Exception e) {
            Picasso.get().load(R.drawable.photo).placeholder(R.drawable.photo).error(R.drawable.photo).into(icon);
        }

        title.setText(itemName);
        model.setText("Model: " + modelItem);
        titleSKU.setText("SKU: " + getItemSKU);
        // With no history the price label keeps its layout text.
        if (!priceItem.isEmpty()) {
            priceLabel.setText("$" + String.format(Locale.US, "%.2f", Double.parseDouble(priceItem)));
        }
        ratingBar.setRating(rating);


    }

}

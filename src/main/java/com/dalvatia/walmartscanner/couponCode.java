/*
 * Shows one coupon code and its title, read from default shared preferences under "CouponCode" and
 * "CouponCodeTitle" (each falling back to "Not Available"), and lets the user copy the code or
 * share it through a chooser. onCreate sets up a banner ad and starts loadAd, whose callbacks keep
 * mInterstitialAd filled: the ad is cleared and reloaded after dismissal, and a failed load is
 * retried after 3000 ms. Both buttons show the stored interstitial only when neither "adFree" nor
 * "adFreeSub" is set and an ad has loaded. Back and toolbar-up both bring the coupons list forward
 * and finish this screen.
 */
package com.dalvatia.walmartscanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Objects;

public class couponCode extends AppCompatActivity {
    /**
     * Holds the most recently loaded interstitial, or null while none is ready, so every show call
     * checks it for null first.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Only incremented, never reset in this class, so one activity instance makes at most two
     * retry loads in total.
     */
    private int adLoadAttempts = 0;

    /**
     * Requests an interstitial asynchronously; the result arrives in the callback rather than as a
     * return value, so mInterstitialAd stays null until onAdLoaded runs.
     */
    public void loadAd() {
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        InterstitialAd.load(couponCode.this, getString(R.string.Interstitial_ID), interstitialRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("FirebaseRemoteConfig", "onAdLoaded");
                // Attached to each newly loaded ad so that the outcome of showing it triggers the
                // next load.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                        // Requests a replacement right away so a later button press has an ad to
                        // show.
                        couponCode.this.loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("TAG", "The ad failed to show.");
                        // Starts a new load after a show failure; mInterstitialAd keeps pointing
                        // at the failed ad until the new load replaces it.
                        couponCode.this.loadAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });

            }

            // Each failure waits 3000 ms on the main thread before deciding whether to retry.
            // Trace: the first load fails, the count goes from 0 to 1 and a retry runs; that
            // fails, the count goes to 2 and a second retry runs; that fails, 2 is not below 2, so
            // the message is printed and loading stops after three failed requests.
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("FirebaseRemoteConfig", loadAdError.getMessage());
                //  Ad Load failed; try again after a delay.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mInterstitialAd = null;
                        // Reload Ad.
                        if (adLoadAttempts < 2) {
                            // Increase Ad load attempt
                            adLoadAttempts++;
                            couponCode.this.loadAd();
                        } else {
                            // Handle maximum retry attempts reached
                            System.out.println("Reached maximum ad load attempts. Ad could not be loaded.");
                        }
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reorder-to-front brings an existing coupons instance forward instead of stacking a new
        // one, and finish removes this screen from the back stack.
        Intent intent = new Intent(getApplicationContext(), coupons.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_code);

        final SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The completion callback is empty, so the ad loads below start without waiting for
        // initialization to finish.
        MobileAds.initialize(couponCode.this, initializationStatus -> {

        });
        // Built before the purchase check but used only when the banner is shown.
        AdRequest bannerRequest = new AdRequest.Builder().build();
        // The interstitial is loaded whatever the purchase flags hold; the flags only decide later
        // whether it is shown.
        couponCode.this.loadAd();

        AdView adView = findViewById(R.id.adView);
        // Either purchase flag hides the banner without requesting it; otherwise it is loaded and
        // made visible.
        if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(bannerRequest);
            adView.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // requireNonNull throws if no action bar exists; the setSupportActionBar call just above
        // supplies one from the toolbar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView code;
        Button copyCode, shareCode;
        code = findViewById(R.id.code);
        copyCode = findViewById(R.id.couponCopyBtn);
        shareCode = findViewById(R.id.couponShareBtn);
        final String xCode, xTitle;
        // Read once at creation and kept final so both click listeners can capture them; later
        // preference changes do not reach this screen.
        xCode = customSharedPreference.getString("CouponCode", "Not Available");
        xTitle = customSharedPreference.getString("CouponCodeTitle", "Not Available");
        code.setText(xCode);

        copyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vibrator service can be absent, so vibration is skipped when the lookup
                // returns null.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Vibrate for 100 milliseconds
                    vibrator.vibrate(100);
                }
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the code goes on the clipboard, not the title, and the toast appears only
                // when a clipboard service was obtained.
                ClipData myClip = ClipData.newPlainText("walmart Code", xCode);
                if (myClipboard != null) {
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(getApplicationContext(), "Code Successfully Copied!", Toast.LENGTH_LONG).show();
                }
                // The interstitial is shown after the copy, and only for users without either
                // flag; with no loaded ad nothing more happens.
                if (!customSharedPreference.getBoolean("adFree", false) && !customSharedPreference.getBoolean("adFreeSub", false)) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(couponCode.this);
                    }
                }


            }
        });

        shareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Vibrate for 100 milliseconds
                    vibrator.vibrate(100);
                }
                // The ad is requested before the share chooser is launched, in the same click.
                if (!customSharedPreference.getBoolean("adFree", false) && !customSharedPreference.getBoolean("adFreeSub", false)) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(couponCode.this);
                    }
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String xShareBody = "Check out Barcode Scanner for Walmart Coupons! \n https://play.google.com/store/apps/details?id=com.dalvatia.pricewatchwalmart";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Barcode Scanner for Walmart");
                // For example, with title "Summer Deal" and code "ABC123" the text begins "Summer
                // Deal Code: 'ABC123'", then a newline and the promotional body; with nothing
                // stored, both parts read "Not Available".
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, xTitle + " Code: " + "'" + xCode + "'" + "\n" + xShareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Via"));
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Matches back-press navigation; returning true marks the up action as handled.
        Intent intent = new Intent(getApplicationContext(), coupons.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        return true;
    }

}

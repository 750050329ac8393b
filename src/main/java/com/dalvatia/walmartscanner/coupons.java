/*
 * Lists coupons read once from the "walmart Coupons" node of a Firebase Realtime Database, taking
 * each child's key as the name and its string value as the code, and passes both lists to
 * couponAdapter. Banner and interstitial setup follow the same purchase-flag rules as the
 * single-coupon screen. Leaving by back or toolbar-up goes to MainNavigation; when ads apply and
 * an interstitial is ready, the ad is shown first and the move to MainNavigation happens in its
 * dismiss or show-failure callback instead.
 */
package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class coupons extends AppCompatActivity {
    /**
     * listName and listCode are parallel: index i in both comes from the same database child, and
     * the adapter depends on that pairing.
     */
    List listName = new ArrayList();
    List listCode = new ArrayList();
    ListView listView;
    /**
     * Not reloaded after dismissal here, because dismissal leaves this screen.
     */
    InterstitialAd mInterstitialAd;
    private int adLoadAttempts = 0;

    /**
     * Asynchronous load with the same retry rule as the code screen: 3000 ms delay and at most two
     * retries per activity instance.
     */
    public void loadAd() {
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        InterstitialAd.load(coupons.this, getString(R.string.Interstitial_ID), interstitialRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("FirebaseRemoteConfig", "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                        // When an ad was shown on leaving, this is where the screen actually moves
                        // to MainNavigation.
                        Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                        // Show failure takes the same exit, so the user still leaves the screen
                        // even though the ad did not appear.
                        Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });

            }

            // Pressing back while the ad is still loading or retrying navigates directly, because
            // mInterstitialAd is null then.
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
                            coupons.this.loadAd();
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
        // Flags are read at each press, so the current stored values decide whether an ad is
        // shown.
        final SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false)) {
            Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else {

            // With no ad ready, navigation happens immediately instead of waiting.
            if (mInterstitialAd != null) {

                // Returns without navigating; the ad's dismiss or failure callback finishes the
                // screen.
                mInterstitialAd.show(coupons.this);
            } else {
                Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupons);

        final SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        MobileAds.initialize(coupons.this, initializationStatus -> {

        });
        AdRequest bannerRequest = new AdRequest.Builder().build();
        coupons.this.loadAd();

        AdView adView = findViewById(R.id.adView);
        if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(bannerRequest);
            adView.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView noData = findViewById(R.id.couponNotAvailable);
        ProgressBar progressBar = findViewById(R.id.ProgressBar);
        // Gets the database instance for the configured URL; reads start from its root reference.
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://your-firebase-project-default-rtdb.firebaseio.com/");
        DatabaseReference databaseReference = firebaseDatabase.getReference();
        // A single-value listener reads the node once and does not receive later changes, so the
        // list reflects data at creation time.
        databaseReference.child("walmart Coupons").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Children are visited in snapshot order, and a child is added only when its key
                // is not null.
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String key = dataSnapshot.getKey();
                    if (key != null) {
                        // The name and code are added together so both lists keep the same length.
                        String value = dataSnapshot.getValue(String.class);
                        listName.add(key);
                        listCode.add(value);
                    }
                }
                // When the node has no children, the empty message replaces the progress bar.
                if (listName.size() > 0) {
                    noData.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    listView = findViewById(R.id.couponList);
                    // The adapter is created only after both lists are filled, so it sees every
                    // loaded entry.
                    listView.setAdapter(new couponAdapter(getApplicationContext(), listName, listCode));
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    noData.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed or cancelled read shows the same message as an empty node.
                progressBar.setVisibility(View.INVISIBLE);
                noData.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Mirrors onBackPressed, and returns true even when navigation is deferred to the ad
        // callbacks.
        final SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false)) {
            Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else {

            if (mInterstitialAd != null) {

                mInterstitialAd.show(coupons.this);
            } else {
                Intent intent = new Intent(getApplicationContext(), MainNavigation.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
        return true;
    }
}

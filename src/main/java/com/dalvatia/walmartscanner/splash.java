/*
 * Shows the splash layout, then after a delay opens MainNavigation and closes itself.
 */
package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Opens MainNavigation about 1000 ms later, so the splash layout is drawn meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            SharedPreferences customSharedPreference= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Intent i;
            // Both branches build the same intent, so the purchase flags do not change the
            // destination.
            if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false))
                i = new Intent(getApplicationContext(), MainNavigation.class);
            else
                i = new Intent(getApplicationContext(), MainNavigation.class);
            startActivity(i);
            // Finishing removes the splash from the back stack, so back from MainNavigation does
            // not return here.
            finish();
        }, 1000);

    }
}

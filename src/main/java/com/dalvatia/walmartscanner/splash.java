package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Blocks the main thread for about 1000 ms before opening MainNavigation.
        try { Thread.sleep(1000); }
        catch (InterruptedException e) {
                // the main screen is opened in the finally block
        }
        finally {
            SharedPreferences customSharedPreference= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Intent i;
            if (customSharedPreference.getBoolean("adFree", false) || customSharedPreference.getBoolean("adFreeSub", false))
                i = new Intent(getApplicationContext(), MainNavigation.class);
            else
                i = new Intent(getApplicationContext(), MainNavigation.class);
            startActivity(i);
            // finish() drops the splash screen, so back from MainNavigation does not return here.
            finish();
        }

    }
}

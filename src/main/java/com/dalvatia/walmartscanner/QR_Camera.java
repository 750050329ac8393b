package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Scans a product barcode with the camera. A scanned UPC is saved as "walmartUPC" with
 * "itemScanned" set, for MainActivity to look up when it opens; a cancelled scan returns to the
 * watch list.
 */
public class QR_Camera extends AppCompatActivity {

    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            pref.edit().putString("walmartUPC", result.getContents()).putBoolean("itemScanned", true).apply();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
        finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr__camera);
        barcodeLauncher.launch(new ScanOptions().setPrompt("Scan a product barcode").setBeepEnabled(false));
    }
}

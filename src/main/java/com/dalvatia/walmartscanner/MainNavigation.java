package com.dalvatia.walmartscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The watch list. One row per id in "watchListSKU", newest first, built from the item's saved
 * details; the price is the latest entry of its history.
 */
public class MainNavigation extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so MainActivity and the row adapter can add and remove rows. They stay in the same
     * order as "watchListSKU".
     */
    static List<RowItem> rowItems = new ArrayList<>();
    static CustomListViewAdapter adapter;
    static View noWatchListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        rowItems = new ArrayList<>();
        ArrayList watchList = MyWorker.getArrayList(getApplicationContext(), "watchListSKU");
        if (watchList != null) {
            for (Object id : watchList) {
                String sku = (String) id;
                // The text after the last comma of the newest "dd/MM/yyyy,price" entry.
                String price = "--";
                ArrayList priceHistory = MyWorker.getArrayList(getApplicationContext(), sku);
                if (priceHistory != null && !priceHistory.isEmpty()) {
                    String lastEntry = (String) priceHistory.get(priceHistory.size() - 1);
                    price = lastEntry.substring(lastEntry.lastIndexOf(",") + 1);
                }
                rowItems.add(new RowItem(pref.getString("itemImage" + sku, ""), pref.getString("itemName" + sku, ""),
                        "$" + price, pref.getFloat("itemRating" + sku, 0f)));
            }
        }

        adapter = new CustomListViewAdapter(this, R.layout.list_item, rowItems);
        ListView listView = findViewById(R.id.itemList);
        listView.setAdapter(adapter);

        noWatchListItems = findViewById(R.id.NoItemsAdded);
        noWatchListItems.setVisibility(rowItems.isEmpty() ? View.VISIBLE : View.GONE);

        // The daily price refresh; an already scheduled one is kept.
        PeriodicWorkRequest priceRefresh = new PeriodicWorkRequest.Builder(MyWorker.class, 1, TimeUnit.DAYS).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("dailyPriceRefresh", ExistingPeriodicWorkPolicy.KEEP, priceRefresh);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            startActivity(new Intent(getApplicationContext(), QR_Camera.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search opens the store browser, scan the scanner; share, rate and feedback are MainActivity's;
     * remove ads does nothing, as there. Every choice closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_searchItem) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        } else if (id == R.id.nav_scanItem) {
            startActivity(new Intent(getApplicationContext(), QR_Camera.class));
        } else {
            MainActivity.shareRateOrSendFeedback(this, id);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}

/*
 * Lists coupon titles, each with a button that opens the couponCode screen. The titles and codes
 * lists are paired by index; the row count comes from titles alone, so codes needs at least as
 * many entries. A tap saves the chosen title and code under "CouponCodeTitle" and "CouponCode" in
 * default shared preferences before starting the screen.
 */
package com.dalvatia.walmartscanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.List;

public class couponAdapter extends BaseAdapter {
    private final Context mContext;
    private final List couponList,couponCode;

    couponAdapter(Context context, List titles,List codes) {
        mContext = context;
        couponList = titles;
        couponCode = codes;
    }

    @Override
    public int getCount() {
        return couponList.size();
    }

    @Override
    public Object getItem(int position) {
        return couponList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View result;

        // A recycled row is reused, and only its text and click listener are replaced.
        if (convertView == null) {

            result = LayoutInflater.from(mContext).inflate(R.layout.coupon_list, null);

        } else {
            result = convertView;
        }

        TextView couponTitle = result.findViewById(R.id.couponTitle);
        Button couponBtn = result.findViewById(R.id.couponBtn);

        couponTitle.setText((CharSequence) couponList.get(position));
        // The listener captures this bind's position, so a recycled button acts for the row it
        // currently shows.
        couponBtn.setOnClickListener(view -> {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString("CouponCodeTitle", (String) couponList.get(position)).apply();
            prefs.edit().putString("CouponCode", (String) couponCode.get(position)).apply();

            Intent intent = new Intent(mContext, com.dalvatia.walmartscanner.couponCode.class);
            // NEW_TASK is needed because the start goes through the application context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.getApplicationContext().startActivity(intent);

        });

        return result;
    }
}

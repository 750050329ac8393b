/*
 * Shows each watch-list entry as a row with image, title, price, rating and an up or down price
 * arrow, and wires the row's buttons. Each row's SKU is looked up by position in the JSON list
 * stored under "watchListSKU" in default shared preferences, so that list must stay in the same
 * order as the adapter's items. Image and title taps open saved links, and the history button
 * opens ItemPage for that SKU. Delete asks for confirmation, then removes the entry from both the
 * stored list and MainNavigation.adapter.
 */
package com.dalvatia.walmartscanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CustomListViewAdapter extends ArrayAdapter<RowItem> {
	/**
	 * Overwritten with the SKU of whichever row getView bound last.
	 */
	String sku;
	Context context;


	/**
	 * context is also cast to Activity when a row opens price history, so it must be the hosting
	 * Activity.
	 */
	public CustomListViewAdapter(Context context, int resourceId,
			List<RowItem> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/*private view holder class*/
	private static class ViewHolder {
		/**
		 * Cached child views of one row, stored as the row's tag so a recycled row skips the
		 * findViewById lookups.
		 */
		ImageView imageView,deleteBttn,priceDownArrow,priceUpArrow;
		TextView txtTitle,txtPrice;
		Button priceHistoryBttn;
		RatingBar ratingBar;
	}

	/**
	 * Returns the Gson-parsed string list stored under key, or null when the key has no value.
	 */
	public ArrayList getArrayList(String key){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		Gson gson = new Gson();
		String json = prefs.getString(key,null);
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		return gson.fromJson(json, type);

	}

	/**
	 * Stores list as JSON under key in the format getArrayList reads back; apply writes
	 * asynchronously.
	 */
	public void saveArrayList(ArrayList<String> list, String key){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(list);
		editor.putString(key, json);
		editor.apply();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Any failure while binding is caught, and the view is returned as far as it was built.
		try {

			RowItem rowItem = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();

				holder.imageView = convertView.findViewById(R.id.icon);
				holder.txtTitle = convertView.findViewById(R.id.title);
				holder.txtPrice = convertView.findViewById(R.id.price);
				holder.priceDownArrow = convertView.findViewById(R.id.price_down);
				holder.priceUpArrow = convertView.findViewById(R.id.price_up);
				holder.ratingBar = convertView.findViewById(R.id.ratingBar);
				holder.deleteBttn = convertView.findViewById(R.id.imageButton);
				holder.priceHistoryBttn = convertView.findViewById(R.id.priceHistory);

				convertView.setTag(holder);
			} else

				holder = (ViewHolder) convertView.getTag();

			try {
				Picasso.get().load(rowItem.getImageId()).placeholder(R.drawable.photo).error(R.drawable.photo).into(holder.imageView);
			} catch (Exception e) {
				Picasso.get().load(R.drawable.photo).placeholder(R.drawable.photo).error(R.drawable.photo).into(holder.imageView);
			}

			holder.txtTitle.setText(rowItem.getTitle());
			holder.txtPrice.setText(rowItem.getPrice());
			holder.ratingBar.setRating(rowItem.getRating());
			// The delete button carries its row position so the confirm handler can find the entry
			// to remove.
			holder.deleteBttn.setTag(position);

			// Position indexes the stored SKU list, which must match the adapter's order.
			sku = (String) getArrayList("watchListSKU").get(position);

			String priceIcon = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("PriceUpDownIcon" + sku, "NoIcon");

			// The value saved under "PriceUpDownIcon"+SKU picks the arrow; with no saved value
			// both arrows are hidden, and any other value changes neither arrow.
			switch (priceIcon) {
				case "NoIcon":

					holder.priceUpArrow.setVisibility(View.GONE);
					holder.priceDownArrow.setVisibility(View.GONE);

					break;
				case "PriceDownArrow":

					holder.priceUpArrow.setVisibility(View.GONE);
					holder.priceDownArrow.setVisibility(View.VISIBLE);

					break;
				case "PriceUpArrow":

					holder.priceDownArrow.setVisibility(View.GONE);
					holder.priceUpArrow.setVisibility(View.VISIBLE);

					break;
			}

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The SKU is read again at tap time rather than taken from the sku field,
					// which later rows overwrite.
					String rowSKU = (String) getArrayList("watchListSKU").get(position);

					//Get Affiliate URL and show the item list on Walmart
					String walMartURL = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("itemAffiliateUrl" + rowSKU, "https://www.walmart.com");

					// The saved URL is stored encoded; if decoding fails the raw string is used.
					try {
						walMartURL = URLDecoder.decode(walMartURL, "UTF-8");
					} catch (Exception ignored) {
					}

					System.out.println("Walmart Response: ******* ------ afterDecode " + walMartURL);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(walMartURL));
					// NEW_TASK is needed because the start goes through the application context
					// rather than an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						// A failure to start a viewer, such as no app handling the link, is
						// ignored.
						getContext().getApplicationContext().startActivity(intent);
					} catch (Exception ignored) {

					}

				}
			});

			holder.txtTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Same flow as the image tap but using the saved add-to-cart link, falling
					// back to the store home page.
					String rowSKU = (String) getArrayList("watchListSKU").get(position);

					//Get Affiliate Add to cart URL and show the item list on Walmart
					String walMartURL = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("itemAffiliateAddCartUrl" + rowSKU, "https://www.walmart.com");

					try {
						walMartURL = URLDecoder.decode(walMartURL, "UTF-8");
					} catch (Exception ignored) {
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(walMartURL));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						getContext().getApplicationContext().startActivity(intent);
					} catch (Exception ignored) {

					}

				}
			});

			holder.priceHistoryBttn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The chosen SKU is saved under "SelectedItemPageSKU" before ItemPage starts,
					// and the hosting activity is then finished.
					String rowSKU = (String) getArrayList("watchListSKU").get(position);
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("SelectedItemPageSKU", rowSKU).apply();
					Intent intent = new Intent(getContext(), ItemPage.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().getApplicationContext().startActivity(intent);
					((Activity) context).finish();

				}
			});

			holder.deleteBttn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
							.setIcon(android.R.drawable.ic_menu_delete).setTitle("Delete Item?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									try {
										// The position tagged at bind time removes the same index
										// from the stored list and from MainNavigation.adapter,
										// keeping the two aligned; an emptied list then shows the
										// noWatchListItems view.
										int currentPosition = (int) view.getTag();

										ArrayList<String> watchList = getArrayList("watchListSKU");
										watchList.remove(currentPosition);
										saveArrayList(watchList, "watchListSKU");

										MainNavigation.adapter.remove(MainNavigation.adapter.getItem(currentPosition));

										if(watchList.size() == 0){
											MainNavigation.noWatchListItems.setVisibility(View.VISIBLE);
										}

										notifyDataSetChanged();
									} catch (Exception ignored) {
									}
								}
							}).setNegativeButton("No", null);
					alert.show();
				}
			});

		}
		catch (Exception ignored) {}

		return convertView;
	}
}

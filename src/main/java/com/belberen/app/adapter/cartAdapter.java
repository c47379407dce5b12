/*
 * Lists cart entries held in a JSONArray, one row per object, showing its Name,
 * ClientPriceCurrency, Quantity and the image at Path. update swaps in a new array, and getCount
 * and getView read it on their next call.
 */
package com.belberen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.helper.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cartAdapter extends BaseAdapter {
	Context context;
	JSONArray rowItems;
	public ImageLoader imageLoader;

	public cartAdapter(Context context, JSONArray rowItems) {
		this.context = context;
		this.rowItems = rowItems;
		imageLoader = new ImageLoader(context, 250);
	}

	@Override
	public int getCount() {
		return rowItems.length();
	}

	@Override
	public Object getItem(int i) {
		// Returns null when the index holds no JSON object, after printing the exception.
		JSONObject jsonObject = null;
		try {
			jsonObject = this.rowItems.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Replaces the array reference only; the list shows the new rows once the caller asks for a
	 * refresh, for example through notifyDataSetChanged.
	 */
	public void update(JSONArray data) {
		this.rowItems = data;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewToUse = inflater.inflate(R.layout.cart_item, null);

		try {
			JSONObject item = this.rowItems.getJSONObject(i);

			TextView name = (TextView) viewToUse.findViewById(R.id.txtCartName);
			name.setText(item.getString("Name"));

			TextView price = (TextView) viewToUse
					.findViewById(R.id.txtCartPrice);
			price.setText(item.getString("ClientPriceCurrency"));

			TextView count = (TextView) viewToUse
					.findViewById(R.id.txtCartCount);
			count.setText(item.getString("Quantity") + " шт.");

			TextView dell = (TextView) viewToUse
					.findViewById(R.id.txtDellCartItem);
			// The delete control's view id becomes the row index, so code handling its click can
			// read the position from the view.
			dell.setId(i);

			ImageView image = (ImageView) viewToUse.findViewById(R.id.cartImg);
			imageLoader.DisplayImage(item.getString("Path"), image);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return viewToUse;
	}

}

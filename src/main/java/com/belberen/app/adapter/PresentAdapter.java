/*
 * Binds a list of PresentObjectItem entries to rows that hold up to two entries side by side, from
 * data1 and data2. getView inflates a fresh row on each call, reads JSON fields from each entry
 * and passes pic_big to a shared ImageLoader. The item's Presents.Type picks the text: Show puts
 * the entry's text in the lower line, while other types show a person's name and a formatted
 * timestamp.
 */
package com.belberen.app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.activity.Presents;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.object.PresentObjectItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PresentAdapter extends ArrayAdapter<String> {
	protected Context context;
	/**
	 * Backing list read by getCount and getView; the ArrayAdapter's own item list stays empty, so
	 * rows come only from this field and not from superclass add or remove calls.
	 */
	public List<PresentObjectItem> data;
	private ImageLoader imageLoader;

	public PresentAdapter(Context context, List<PresentObjectItem> data) {
		super(context, R.layout.row_present);
		this.data = data;
		this.context = context;
		imageLoader = new ImageLoader(context, 1200);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.row_present, parent, false);
		try {

			PresentObjectItem item = data.get(position);
			// Each getString below throws JSONException on a missing key; the catch at the end
			// then returns the row with only what was set before that point.
			JSONObject obj1 = item.data1;
			ImageView img = (ImageView) view.findViewById(R.id.image1);
			TextView tv12 = (TextView) view.findViewById(R.id.text12);
			TextView tv11 = (TextView) view.findViewById(R.id.text11);

			imageLoader.DisplayImage(obj1.getString("pic_big"), img);

			if (item.type == Presents.Type.Show) {
				tv11.setText("");
				tv12.setText(obj1.getString("text"));
			} else {
				// Type Me reads u_name and u_surname; every other non-Show type reads name and
				// surname.
				if (item.type == Presents.Type.Me)
					tv11.setText(obj1.getString("u_name") + " "
							+ obj1.getString("u_surname"));
				else
					tv11.setText(obj1.getString("name") + " " +obj1.getString("surname"));
				Configuration config = new Configuration(parent.getResources()
						.getConfiguration());

				SimpleDateFormat formatter = new SimpleDateFormat(
						"d MMMMMMMMM yyyy г.", config.locale);

				// ts is a decimal string of milliseconds since the epoch, so "86400000" is one day
				// after it, formatted with month names in the device locale.
				String date = formatter.format(new Date(Long
						.parseLong(obj1.getString("ts"))));

				tv12.setText(date);
			}

			FrameLayout fr = (FrameLayout) view.findViewById(R.id.line);
			ImageView img2 = (ImageView) view.findViewById(R.id.image2);
			TextView tv22 = (TextView) view.findViewById(R.id.text22);
			TextView tv21 = (TextView) view.findViewById(R.id.text21);

			// With no data2 the second slot is cleared, and INVISIBLE rather than GONE keeps the
			// space its views take in the layout.
			if (item.data2 != null) {
				fr.setVisibility(View.VISIBLE);
				img2.setVisibility(View.VISIBLE);

				// obj1 is reused for the second entry, so the lines below read data2, not data1.
				obj1 = item.data2;

				imageLoader.DisplayImage(obj1.getString("pic_big"), img2);

				if (item.type == Presents.Type.Show) {
					tv21.setText("");
					tv22.setText(obj1.getString("text"));
				} else {

					if (item.type == Presents.Type.Me)
						tv21.setText(obj1.getString("u_name") + " "
								+ obj1.getString("u_surname"));
					else
						tv21.setText(obj1.getString("name") + " " +obj1.getString("surname"));

					Configuration config = new Configuration(parent
							.getResources().getConfiguration());

					SimpleDateFormat formatter = new SimpleDateFormat(
							"d MMMMMMMMM yyyy г.", config.locale);

					String date = formatter.format(new Date(Long
							.parseLong(obj1.getString("ts"))));

					tv22.setText(date);
				}
			} else {
				tv22.setText("");
				fr.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}

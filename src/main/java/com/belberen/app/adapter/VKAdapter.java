/*
 * Shows a list of VKObject people as rows with full name, a day and month text and a photo loaded
 * through ImageLoader. getView inflates a new row on each call and turns the dotted date string
 * into a day, a month name from a fixed table and an optional year.
 */
package com.belberen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.object.VKObject;

import java.util.List;

public class VKAdapter extends ArrayAdapter<String> {

	protected Context context;
	public List<VKObject> data;
	private ImageLoader imageLoader;

	public VKAdapter(Context context, List<VKObject> data) {
		super(context, R.layout.row_present);
		this.data = data;
		this.context = context;
		imageLoader = new ImageLoader(context, 800);
	}

	@Override
	public int getCount() {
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
		View view = inflater.inflate(R.layout.vk_item, parent, false);

		// This lookup sits outside the try, so a bad position is not swallowed by the catch below.
		VKObject vk = data.get(position);

		try {
			TextView name = (TextView) view.findViewById(R.id.VKName);
			name.setText(vk.name + " " + vk.surname);

			TextView date = (TextView) view.findViewById(R.id.VKDate);
			// An empty date shows a fixed placeholder text instead of being parsed.
			if (vk.date.isEmpty())
				date.setText("Дата скрыта");
			else {
				// date comes as "d.m" or "d.m.yyyy"
				String[] arr = vk.date.split("\\.");
				int counter = arr.length;
				final String[] monthNames = { "Января", "Февраля", "Марта",
						"Апреля", "Мая", "Июня", "Июля", "Августа",
						"Сентября", "Октября", "Ноября", "Декабря" };
				// The month index is the second part minus one, so "5.12" gives monthNames[11],
				// the last entry; with three parts the year is appended after the month.
				if (counter == 3)
					date.setText(arr[0] + "  "
							+ monthNames[Integer.parseInt(arr[1]) - 1] + " "
							+ arr[2]);
				else
					date.setText(arr[0] + "  "
							+ monthNames[Integer.parseInt(arr[1]) - 1]);
			}

			ImageView img = (ImageView) view.findViewById(R.id.VKImg);
			// imgPath wins and smallImgPath is the fallback; with both empty the image view keeps
			// its layout default.
			if (vk.imgPath.isEmpty()) {
				if (!vk.smallImgPath.isEmpty()) {
					imageLoader.DisplayImage(vk.smallImgPath, img);
				}
			} else
				imageLoader.DisplayImage(vk.imgPath, img);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}

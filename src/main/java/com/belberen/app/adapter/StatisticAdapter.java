/*
 * Renders a mixed list of section headers and statistic entries, choosing the layout for each row
 * by asking the item isSection and casting it to StatisticSectionItem or StatiscticItemItem. Entry
 * rows show an amount plus either a date or a payment status, depending on the entry's
 * StatisticTypes value.
 */
package com.belberen.app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belberen.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StatisticAdapter extends ArrayAdapter<StatisticItem> {

	private ArrayList<StatisticItem> items;
	private LayoutInflater vi;
	Context context;

	public StatisticAdapter(Context context, ArrayList<StatisticItem> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final StatisticItem item = items.get(position);
		if (item != null) {

			// The casts rely on isSection being true for StatisticSectionItem and false for
			// StatiscticItemItem; any other implementation throws ClassCastException here.
			if (item.isSection()) {
				final StatisticSectionItem si = (StatisticSectionItem) item;
				v = vi.inflate(R.layout.statistic_section, null);

				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				final TextView sectionView = (TextView) v
						.findViewById(R.id.header);
				sectionView.setText(si.getTitle());
			} else {
				final StatiscticItemItem ei = (StatiscticItemItem) item;
				v = vi.inflate(R.layout.statistic_item, null);
				final TextView count = (TextView) v
						.findViewById(R.id.count);
				final TextView time = (TextView) v.findViewById(R.id.time);
				final TextView status = (TextView) v.findViewById(R.id.status);
				
				try {
					// add and share show ts as a date and count with a plus or minus sign; paid
					// and notPaid fill the status line instead and show bonus_buy, with a plus
					// sign only when paid. A missing key is caught below, leaving that row partly
					// filled.
					switch(ei.type)
					{
					case add:
						setDate(time,ei.data.getString("ts"));
						count.setText("+ "+ei.data.getString("count"));
						break;
					case share:
						setDate(time,ei.data.getString("ts"));
						count.setText("- "+ei.data.getString("count"));
						break;
					case paid:
						status.setText("Оплачено");
						count.setText("+ "+ei.data.getString("bonus_buy"));
						break;
					case notPaid:
						status.setText("Не оплачено");
						count.setText(ei.data.getString("bonus_buy"));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return v;
	}
	
	/**
	 * Formats a millisecond timestamp string in the current configuration's locale; a non-numeric
	 * string throws NumberFormatException, which reaches the catch in getView.
	 */
	private void setDate(TextView tv, String data)
	{
		Configuration config = new Configuration(context.getResources().getConfiguration());

		SimpleDateFormat formatter = new SimpleDateFormat(
				"d MMMMMMMMM yyyy г.", config.locale);

		String date = formatter.format(new Date(Long
				.parseLong(data)));
		tv.setText(date);
	}
}

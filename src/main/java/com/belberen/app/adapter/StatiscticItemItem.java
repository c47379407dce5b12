/*
 * Non-section entry of a statistics list, pairing one JSON record with the StatisticTypes value
 * that picks how StatisticAdapter shows it.
 */
package com.belberen.app.adapter;

import com.belberen.app.helper.StatisticTypes;

import org.json.JSONObject;

public class StatiscticItemItem implements StatisticItem {
	public JSONObject data;
	public StatisticTypes type;
	
	public StatiscticItemItem(JSONObject data, StatisticTypes type) {
		super();
		this.data = data;
		this.type = type;
	}

	@Override
	public boolean isSection() {
		return false;
	}

}

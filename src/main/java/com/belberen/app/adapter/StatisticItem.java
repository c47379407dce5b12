/*
 * Common type for statistics list rows; isSection tells headers from entries.
 */
package com.belberen.app.adapter;

public interface StatisticItem {
	public boolean isSection();
}

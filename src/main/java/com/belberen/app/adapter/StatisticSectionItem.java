/*
 * Marks a header among StatisticItem rows: isSection always returns true, and the final title is
 * set once in the constructor.
 */
package com.belberen.app.adapter;

/**
 * A section header row of the bonus statistic list, showing only its title.
 */
public class StatisticSectionItem implements StatisticItem {

	private final String title;

	public StatisticSectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}

}

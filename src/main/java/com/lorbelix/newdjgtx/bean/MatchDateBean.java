/*
 * Immutable pair of date and week strings, set in the constructor.
 */
package com.lorbelix.newdjgtx.bean;

public class MatchDateBean {

	private String date;
	private String week;
	public MatchDateBean(String date, String week) {
		this.date = date;
		this.week = week;
	}
	public String getDate() {
		return date;
	}
	public String getWeek() {
		return week;
	}
}

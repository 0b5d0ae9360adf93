/*
 * Holds a title, a time and a date; on construction it trims the time and also stores it as an
 * integer in intDate.
 */
package com.lorbelix.newdjgtx.bean;

public class TVLiveBean {
	private String title;
	private String time;
	private String date;
	private int intDate;
	public TVLiveBean(String title, String time, String date) {
		this.title = title;
		this.time = transformTime(time);
		this.date = date;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getIntDate() {
		return intDate;
	}
	/**
	 * Needs at least three colon-separated parts, or it throws ArrayIndexOutOfBoundsException; any
	 * extra parts are dropped. Example: " 08:05:30 " gives "08:05:30" and an intDate of 80530.
	 * setTime does not update intDate.
	 */
	private String transformTime(String time){
		String[] parts = time.trim().split(":");
		String formatted = parts[0] + ":" + parts[1] + ":" + parts[2];
		getIntDate(parts[0], parts[1], parts[2]);
		return formatted;
	}
	/**
	 * The parts are joined before parsing, so a non-digit part throws NumberFormatException.
	 */
	private int getIntDate(String hour, String minute, String second){
		intDate = Integer.parseInt(hour + minute + second);
		return intDate;
	}
	
	
}

/*
 * Immutable holder of a broadcast's title, content and datetime strings, set once in the
 * constructor.
 */
package com.lorbelix.newdjgtx.bean;

public class BroadcastBean {

	private String title;
	private String content;
	private String datetime;
	public BroadcastBean(String title, String content, String datetime) {
		this.title = title;
		this.content = content;
		this.datetime = datetime;
	}
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public String getDatetime() {
		return datetime;
	}
}

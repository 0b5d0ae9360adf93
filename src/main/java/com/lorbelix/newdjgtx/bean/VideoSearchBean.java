/*
 * Holds one search result as seven strings (id, title, content, datetime, icon, url, hot) set in
 * the constructor. The values are not parsed or checked.
 */
package com.lorbelix.newdjgtx.bean;

public class VideoSearchBean {

	private String id;
	private String title;
	private String content;
	private String datetime;
	private String icon;
	private String url;
	private String hot;
	public VideoSearchBean(String id, String title, String content, String datetime, String icon, String url, String hot) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.datetime = datetime;
		this.icon = icon;
		this.url = url;
		this.hot = hot;
	}
	public String getId() {
		return id;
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
	public String getIcon() {
		return icon;
	}
	public String getUrl() {
		return url;
	}
	public String getHot() {
		return hot;
	}
}

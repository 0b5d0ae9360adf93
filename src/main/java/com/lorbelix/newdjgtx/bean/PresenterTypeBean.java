/*
 * Immutable holder of id, title, icon and name strings, all set in the constructor and read
 * through getters.
 */
package com.lorbelix.newdjgtx.bean;

public class PresenterTypeBean {

	private String id;
	private String title;
	private String icon;
	private String name;
	public PresenterTypeBean(String id, String title, String icon, String name) {
		this.id = id;
		this.title = title;
		this.icon = icon;
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getIcon() {
		return icon;
	}
	public String getName() {
		return name;
	}
}

/*
 * Immutable holder of an id, title and image string for one item, all set in the constructor and
 * read through getters.
 */
package com.lorbelix.newdjgtx.bean;

public class FocusPicBean {

	private String id;
	private String title;
	private String image;
	public FocusPicBean(String id, String title, String image) {
		this.id = id;
		this.title = title;
		this.image = image;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getImage() {
		return image;
	}
}

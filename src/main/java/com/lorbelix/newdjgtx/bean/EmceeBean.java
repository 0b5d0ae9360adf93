/*
 * Immutable holder of an id, name and image string, all set in the constructor and read through
 * getters.
 */
package com.lorbelix.newdjgtx.bean;

public class EmceeBean {

	private String id;
	private String name;
	private String image;
	public EmceeBean(String id, String name, String image) {
		this.id = id;
		this.name = name;
		this.image = image;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getImage() {
		return image;
	}
}

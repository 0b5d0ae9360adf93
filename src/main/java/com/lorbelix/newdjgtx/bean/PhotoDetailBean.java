/*
 * Wraps a string array, stored and returned by reference.
 */
package com.lorbelix.newdjgtx.bean;

public class PhotoDetailBean {

	private String[] icons;
	public PhotoDetailBean(String[] icons) {
		this.icons = icons;
	}
	public String[] getIcons() {
		return icons;
	}
}

/*
 * Immutable holder of a single name string.
 */
package com.lorbelix.newdjgtx.bean;

public class KeyWordBean {

	private String name;
	public KeyWordBean(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}

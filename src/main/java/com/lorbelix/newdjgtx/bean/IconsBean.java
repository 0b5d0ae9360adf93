/*
 * Pairs a title string with a list of emcee objects; the list is held by reference, so later
 * changes made through it show up in getEmcee calls.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class IconsBean {

	private String title;
	private List<EmceeBean> emcee;
	public IconsBean(String title, List<EmceeBean> emcee) {
		this.title = title;
		this.emcee = emcee;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<EmceeBean> getEmcee() {
		return emcee;
	}
	public void setEmcee(List<EmceeBean> emcee) {
		this.emcee = emcee;
	}
	
}

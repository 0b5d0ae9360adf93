/*
 * Holds start and end strings and a list of TVLiveBean; the list is stored and returned by
 * reference.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class TVBean {

	private String start;
	private String end;
	private List<TVLiveBean> tvLiveBean;
	public TVBean(String start, String end, List<TVLiveBean> tvLiveBean) {
		this.start = start;
		this.end = end;
		this.tvLiveBean = tvLiveBean;
	}
	public String getStart() {
		return start;
	}
	public String getEnd() {
		return end;
	}
	public List<TVLiveBean> getTvLiveBean() {
		return tvLiveBean;
	}
}

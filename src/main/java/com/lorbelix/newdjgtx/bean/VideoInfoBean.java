/*
 * Pairs a list of video-list entries with one content string. Both are set in the constructor and
 * can be replaced through setters, and neither is checked for null.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class VideoInfoBean {

	/**
	 * The list is stored by reference.
	 */
	private List<VideoListBean> beanlist;
	private String content;
	public VideoInfoBean(List<VideoListBean> beanlist, String content) {
		super();
		this.beanlist = beanlist;
		this.content = content;
	}
	public List<VideoListBean> getBeanlist() {
		return beanlist;
	}
	public void setBeanlist(List<VideoListBean> beanlist) {
		this.beanlist = beanlist;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
}

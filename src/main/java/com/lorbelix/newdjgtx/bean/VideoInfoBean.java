package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class VideoInfoBean {

	/**
	 * The field is named Beanlist while the accessors use getBeanlist and setBeanlist. The list is
	 * stored by reference.
	 */
	private List<VideoListBean> Beanlist;
	private String content;
	public VideoInfoBean(List<VideoListBean> beanlist, String content) {
		super();
		Beanlist = beanlist;
		this.content = content;
	}
	public List<VideoListBean> getBeanlist() {
		return Beanlist;
	}
	public void setBeanlist(List<VideoListBean> beanlist) {
		Beanlist = beanlist;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
}

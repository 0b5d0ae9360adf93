/*
 * Holds one column: id, name, type and its list of VideoListBean. The list is stored and returned
 * by reference.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class VideoModuleBean {

	private String id;
	private String name;
	private String type;
	private List<VideoListBean> videoList;
	public VideoModuleBean(String id, String name, String type, List<VideoListBean> videoList) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.videoList = videoList;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public List<VideoListBean> getVideoList() {
		return videoList;
	}
}

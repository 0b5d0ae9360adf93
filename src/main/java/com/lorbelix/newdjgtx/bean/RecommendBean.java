/*
 * Immutable holder of title, id, img, video and type strings, in that constructor order.
 */
package com.lorbelix.newdjgtx.bean;

public class RecommendBean {

	private String title;
	private String id;
	private String img;
	private String video;
	private String type;
	public RecommendBean(String title, String id, String img, String video, String type) {
		this.title = title;
		this.id = id;
		this.img = img;
		this.video = video;
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public String getId() {
		return id;
	}
	public String getImg() {
		return img;
	}
	public String getVideo() {
		return video;
	}
	public String getType() {
		return type;
	}
}

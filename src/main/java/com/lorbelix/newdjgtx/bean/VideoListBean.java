/*
 * Holds one video entry: id, title, pic, datetime, timechar, click and video, all strings set in
 * the constructor. Counts and times stay text and are not parsed.
 */
package com.lorbelix.newdjgtx.bean;

public class VideoListBean {

	private String id;
	private String title;
	private String pic;
	private String datetime;
	private String timechar;
	private String click;
	private String video;
	public VideoListBean(String id, String title, String pic, String datetime, String timechar, String click, String video) {
		this.id = id;
		this.title = title;
		this.pic = pic;
		this.datetime = datetime;
		this.timechar = timechar;
		this.click = click;
		this.video = video;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getPic() {
		return pic;
	}
	public String getDatetime() {
		return datetime;
	}
	public String getTimechar() {
		return timechar;
	}
	public String getClick() {
		return click;
	}
	public String getVideo() {
		return video;
	}
}

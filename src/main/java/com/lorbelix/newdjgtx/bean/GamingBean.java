/*
 * Holds eleven String fields that describe one entry. The constructor fills them all at once, and
 * each can be read or replaced through its own getter and setter. No value is parsed, checked or
 * trimmed, so nulls and any format pass through unchanged.
 */
package com.lorbelix.newdjgtx.bean;

/**
 * 此类提供具体字段信息
 *
 */
public class GamingBean {
	/**
	 * thedate and daate are separate fields with no link between them, so setting one leaves the
	 * other as it was.
	 */
	private String thedate;
	private String daate;
	private String start_time;
	private String end_time;
	private String timesign;
	private String name_game;
	private String name_emcee1;
	private String name_emcee2;
	private String img_emcee1;
	private String img_emcee2;
	private String content;
	public String getThedate() {
		return thedate;
	}
	public void setThedate(String thedate) {
		this.thedate = thedate;
	}
	public String getDaate() {
		return daate;
	}
	public void setDaate(String daate) {
		this.daate = daate;
	}
	public String getStart_time() {
		return start_time;
	}
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getTimesign() {
		return timesign;
	}
	public void setTimesign(String timesign) {
		this.timesign = timesign;
	}
	public String getName_game() {
		return name_game;
	}
	public void setName_game(String name_game) {
		this.name_game = name_game;
	}
	public String getName_emcee1() {
		return name_emcee1;
	}
	public void setName_emcee1(String name_emcee1) {
		this.name_emcee1 = name_emcee1;
	}
	public String getName_emcee2() {
		return name_emcee2;
	}
	public void setName_emcee2(String name_emcee2) {
		this.name_emcee2 = name_emcee2;
	}
	public String getImg_emcee1() {
		return img_emcee1;
	}
	public void setImg_emcee1(String img_emcee1) {
		this.img_emcee1 = img_emcee1;
	}
	public String getImg_emcee2() {
		return img_emcee2;
	}
	public void setImg_emcee2(String img_emcee2) {
		this.img_emcee2 = img_emcee2;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * All eleven parameters are Strings in field order: thedate, daate, start_time, end_time,
	 * timesign, name_game, the two emcee names, the two emcee images, then content. Arguments
	 * passed in the wrong order still compile and land in the wrong fields.
	 */
	public GamingBean(String thedate, String daate, String start_time,
			String end_time, String timesign, String name_game,
			String name_emcee1, String name_emcee2, String img_emcee1,
			String img_emcee2, String content) {
		this.thedate = thedate;
		this.daate = daate;
		this.start_time = start_time;
		this.end_time = end_time;
		this.timesign = timesign;
		this.name_game = name_game;
		this.name_emcee1 = name_emcee1;
		this.name_emcee2 = name_emcee2;
		this.img_emcee1 = img_emcee1;
		this.img_emcee2 = img_emcee2;
		this.content = content;
	}
	
}

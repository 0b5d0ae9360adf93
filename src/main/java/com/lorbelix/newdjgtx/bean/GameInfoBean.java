/*
 * Holds one game's details as strings exactly as passed in; size, version and the rest are not
 * parsed or checked. Fields are set only in the constructor. The constructor takes thirteen
 * strings in a row, so swapped arguments compile without error; keep its order (id, bigImg,
 * smallimg, name, ename, type, size, download, language, version, comment, author, system,
 * setimg).
 */
package com.lorbelix.newdjgtx.bean;

public class GameInfoBean {

	private String id;
	private String bigImg;
	private String smallimg;
	private String name;
	private String ename;
	private String type;
	private String size;
	private String download;
	private String language;
	private String version;
	private String comment;
	private String author;
	private String system;
	/**
	 * This array is stored by reference and returned as is by getSetimg, so a caller that changes
	 * its elements changes the bean.
	 */
	private String[] setimg;
	public GameInfoBean(String id, String bigImg, String smallimg, String name, String ename, String type, String size, String download, String language, String version, String comment, String author, String system, String[] setimg) {
		this.id = id;
		this.bigImg = bigImg;
		this.smallimg = smallimg;
		this.name = name;
		this.ename = ename;
		this.type = type;
		this.size = size;
		this.download = download;
		this.language = language;
		this.version = version;
		this.comment = comment;
		this.author = author;
		this.system = system;
		this.setimg = setimg;
	}
	public String getId() {
		return id;
	}
	public String getBigImg() {
		return bigImg;
	}
	public String getSmallimg() {
		return smallimg;
	}
	public String getName() {
		return name;
	}
	public String getEname() {
		return ename;
	}
	public String getType() {
		return type;
	}
	public String getSize() {
		return size;
	}
	public String getDownload() {
		return download;
	}
	public String getLanguage() {
		return language;
	}
	public String getVersion() {
		return version;
	}
	public String getComment() {
		return comment;
	}
	public String getAuthor() {
		return author;
	}
	public String getSystem() {
		return system;
	}
	public String[] getSetimg() {
		return setimg;
	}
}

/*
 * Holds a pushed game's summary as nine strings set only in the constructor. The constructor order
 * ends size, author, download, which differs from GameInfoBean, where download follows size.
 * Callers that build both beans must not copy one argument list onto the other.
 */
package com.lorbelix.newdjgtx.bean;

public class PushGameBean {

	private String id;
	private String bigImg;
	private String smallImg;
	private String name;
	private String ename;
	private String type;
	private String size;
	private String author;
	private String download;
	public PushGameBean(String id, String bigImg, String smallImg, String name, String ename, String type, String size, String author, String download) {
		this.id = id;
		this.bigImg = bigImg;
		this.smallImg = smallImg;
		this.name = name;
		this.ename = ename;
		this.type = type;
		this.size = size;
		this.author = author;
		this.download = download;
	}
	public String getId() {
		return id;
	}
	public String getBigImg() {
		return bigImg;
	}
	public String getSmallImg() {
		return smallImg;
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
	public String getAuthor() {
		return author;
	}
	public String getDownload() {
		return download;
	}
}

/*
 * Carries nine String fields that describe one version entry. The constructor sets them all
 * together, and each can be read and replaced through its own getter and setter, with no parsing
 * or checks.
 */
package com.lorbelix.newdjgtx.bean;

public class VersionBean {

	private String version;
	private String url;
	private String size;
	private String date;
	private String upcontent;
	private String dlcontent;
	private String id;
	private String type_system;
	private String status;
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType_system() {
		return type_system;
	}

	public void setType_system(String type_system) {
		this.type_system = type_system;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The parameter order differs from the field order: version, url, id, type_system, status,
	 * then size, date, upcontent, dlcontent. All are Strings, so a call that follows the field
	 * order instead still compiles but fills every field after url with the wrong value.
	 */
	public VersionBean(String version, String url, String id, String type_system, String status,
			String size, String date, String upcontent, String dlcontent) {
		this.version = version;
		this.url = url;
		this.id = id;
		this.type_system = type_system;
		this.status = status;
		this.size = size;
		this.date = date;
		this.upcontent = upcontent;
		this.dlcontent = dlcontent;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUpcontent() {
		return upcontent;
	}

	public void setUpcontent(String upcontent) {
		this.upcontent = upcontent;
	}

	public String getDlcontent() {
		return dlcontent;
	}

	public void setDlcontent(String dlcontent) {
		this.dlcontent = dlcontent;
	}
	
}

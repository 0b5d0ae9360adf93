/*
 * Holds a user's guess summary: correct, error, order and header strings and the jcinfo list. The
 * list is stored and returned by reference, so changes made through getJcinfo affect this bean.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class MyGuessBean {

	private String correct;
	private String error;
	private String order;
	private String header;
	private List<MyGuessInfoBean> jcinfo;
	public MyGuessBean(String correct, String error, String order, String header, List<MyGuessInfoBean> jcinfo) {
		this.correct = correct;
		this.error = error;
		this.order = order;
		this.header = header;
		this.jcinfo = jcinfo;
	}
	public String getCorrect() {
		return correct;
	}
	public String getError() {
		return error;
	}
	public String getOrder() {
		return order;
	}
	public String getHeader() {
		return header;
	}
	public List<MyGuessInfoBean> getJcinfo() {
		return jcinfo;
	}
}

/*
 * Holds one ranking entry: account, correct and error counts as strings, and a head picture, all
 * set in the constructor.
 */
package com.lorbelix.newdjgtx.bean;

public class MyOrderBean {

	private String account;
	private String correct;
	private String error;
	private String head_pic;
	public MyOrderBean(String account, String correct, String error, String head_pic) {
		this.account = account;
		this.correct = correct;
		this.error = error;
		this.head_pic = head_pic;
	}
	public String getAccount() {
		return account;
	}
	public String getCorrect() {
		return correct;
	}
	public String getError() {
		return error;
	}
	public String getHead_pic() {
		return head_pic;
	}
}

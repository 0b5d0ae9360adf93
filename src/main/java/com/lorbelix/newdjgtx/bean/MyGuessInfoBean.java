/*
 * Holds one guess record as nine strings set only in the constructor. All parameters are the same
 * type, so the compiler will not catch a swapped argument. The order starts uResult, datetime, id,
 * which differs from the order of the getters.
 */
package com.lorbelix.newdjgtx.bean;

public class MyGuessInfoBean {

	private String uResult;
	private String datetime;
	private String id;
	private String date;
	private String time;
	private String over;
	private String mResult;
	private String team1name;
	private String team2name;
	public MyGuessInfoBean(String uResult, String datetime, String id, String date, String time, String over, String mResult, String team1name, String team2name) {
		this.uResult = uResult;
		this.datetime = datetime;
		this.id = id;
		this.date = date;
		this.time = time;
		this.over = over;
		this.mResult = mResult;
		this.team1name = team1name;
		this.team2name = team2name;
	}
	public String getuResult() {
		return uResult;
	}
	public String getDatetime() {
		return datetime;
	}
	public String getId() {
		return id;
	}
	public String getDate() {
		return date;
	}
	public String getTime() {
		return time;
	}
	public String getOver() {
		return over;
	}
	public String getmResult() {
		return mResult;
	}
	public String getTeam1name() {
		return team1name;
	}
	public String getTeam2name() {
		return team2name;
	}
}

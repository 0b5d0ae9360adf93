/*
 * Holds one match as strings plus a rate array, all set only in the constructor. Scores and dates
 * are kept as received text, with no parsing. The constructor takes twelve strings before rate, so
 * swapped arguments compile silently; match its order exactly.
 */
package com.lorbelix.newdjgtx.bean;

public class MatchListBean {

	private String id;
	private String team_1_score;
	private String team_2_score;
	private String date;
	private String time;
	private String over;
	private String jc;
	private String result;
	private String team1name;
	private String team2name;
	private String team1pic;
	private String team2pic;
	/**
	 * This array is stored and returned by reference, so changes by a caller show in the bean.
	 */
	private String[] rate;
	public MatchListBean(String id, String team_1_score, String team_2_score, String date, String time, String over, String jc, String result, String team1name, String team2name, String team1pic, String team2pic, String[] rate) {
		this.id = id;
		this.team_1_score = team_1_score;
		this.team_2_score = team_2_score;
		this.date = date;
		this.time = time;
		this.over = over;
		this.jc = jc;
		this.result = result;
		this.team1name = team1name;
		this.team2name = team2name;
		this.team1pic = team1pic;
		this.team2pic = team2pic;
		this.rate = rate;
	}
	public String getId() {
		return id;
	}
	public String getTeam_1_score() {
		return team_1_score;
	}
	public String getTeam_2_score() {
		return team_2_score;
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
	public String getJc() {
		return jc;
	}
	public String getResult() {
		return result;
	}
	public String getTeam1name() {
		return team1name;
	}
	public String getTeam2name() {
		return team2name;
	}
	public String getTeam1pic() {
		return team1pic;
	}
	public String getTeam2pic() {
		return team2pic;
	}
	public String[] getRate() {
		return rate;
	}
}

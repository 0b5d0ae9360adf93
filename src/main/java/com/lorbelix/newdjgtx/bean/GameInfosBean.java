/*
 * Bundles one game-info object, one broadcast object and a list of pushed games into a single
 * value that is built in one constructor call and read back through getters.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class GameInfosBean {

	/**
	 * These fields have package access, so classes in this package can change them without going
	 * through the setters.
	 */
	GameInfoBean gameinfo;
	BroadcastBean broadcast;
	List<PushGameBean> gamelist;
	public GameInfosBean(GameInfoBean gameinfo, BroadcastBean broadcast,
			List<PushGameBean> gamelist) {
		this.gameinfo = gameinfo;
		this.broadcast = broadcast;
		this.gamelist = gamelist;
	}
	public GameInfoBean getGameinfo() {
		return gameinfo;
	}
	public void setGameinfo(GameInfoBean gameinfo) {
		this.gameinfo = gameinfo;
	}
	public BroadcastBean getBroadcast() {
		return broadcast;
	}
	public void setBroadcast(BroadcastBean broadcast) {
		this.broadcast = broadcast;
	}
	public List<PushGameBean> getGamelist() {
		return gamelist;
	}
	public void setGamelist(List<PushGameBean> gamelist) {
		this.gamelist = gamelist;
	}
}

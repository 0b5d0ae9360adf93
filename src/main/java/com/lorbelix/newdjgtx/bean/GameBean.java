/*
 * Groups two lists, focus pictures and pushed games, passed in together through the constructor;
 * the getters and setters hand out and replace the same list objects without copying them.
 */
package com.lorbelix.newdjgtx.bean;

import java.util.List;

public class GameBean {

	private List<FocusPicBean> focusPic;
	private List<PushGameBean> pushGame;
	public GameBean(List<FocusPicBean> focusPic, List<PushGameBean> pushGame) {
		this.focusPic = focusPic;
		this.pushGame = pushGame;
	}
	public List<FocusPicBean> getFocusPic() {
		return focusPic;
	}
	public void setFocusPic(List<FocusPicBean> focusPic) {
		this.focusPic = focusPic;
	}
	public List<PushGameBean> getPushGame() {
		return pushGame;
	}
	public void setPushGame(List<PushGameBean> pushGame) {
		this.pushGame = pushGame;
	}
	
}

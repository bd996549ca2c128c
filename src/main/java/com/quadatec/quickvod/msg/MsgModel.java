/*
 * Two separate flags, both false at start; setting one never changes the other, so callers keep
 * them consistent.
 */
package com.quadatec.quickvod.msg;

/**
 * Where the VOD session stands: on the VOD page (apply status) or playing (play status).
 */
public class MsgModel {
	private boolean applyStatus = false;
	private boolean playStatus = false;

	public boolean getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(boolean applyStatus) {
		this.applyStatus = applyStatus;
	}

	public boolean getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(boolean playStatus) {
		this.playStatus = playStatus;
	}
}

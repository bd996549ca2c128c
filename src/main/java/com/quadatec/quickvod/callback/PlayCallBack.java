/*
 * Hook receiving a loop flag and a byte direction when started.
 */
package com.quadatec.quickvod.callback;

public abstract class PlayCallBack {
	public abstract void startCallback(boolean isLoop, byte direction);

}

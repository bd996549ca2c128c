/*
 * Single hook whose subclasses define startCallback with no arguments.
 */
package com.quadatec.quickvod.callback;

public abstract class ShowVolumeCallBack {
	public abstract void startCallback();
}

/*
 * Single hook whose subclasses define startCallback with no arguments.
 */
package com.quadatec.quickvod.callback;

public abstract class AppCallBack {
	public abstract void startCallback();
}

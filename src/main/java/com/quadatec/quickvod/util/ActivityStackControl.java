/*
 * Keeps one process-wide list of activities, which add themselves in onCreate. Entries are never
 * removed one by one, only all at once by finishProgram.
 */
package com.quadatec.quickvod.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's screens, newest last, so that messages land on the screen in front.
 */
public class ActivityStackControl {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}

	/**
	 * The newest added activity that is not finishing, or null.
	 */
	public static Activity getTop() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			// Finished screens stay listed, so the scan skips those already finishing.
			if (!activities.get(i).isFinishing())
				return activities.get(i);
		}
		return null;
	}

	public static void finishProgram() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}

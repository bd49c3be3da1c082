/*
 * One shared list of live SDK activities, filled and emptied by BaseActivity's lifecycle, which
 * can finish them all at once.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 的 Activity 栈
 */
public class PeldeliaManager {

	private static final PeldeliaManager manager = new PeldeliaManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	public static PeldeliaManager getPeldeliaManager() {
		return manager;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAllActivity() {
		// Iterates over a copy because finishing an activity can lead its onDestroy to call
		// removeActivity on this same list.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

}

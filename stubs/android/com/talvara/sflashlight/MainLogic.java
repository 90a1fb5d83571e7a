package com.talvara.sflashlight;

import android.util.Log;

/** Stand-in for the timed task that light-on calls; its work is not in this project's files: logs the call. */
public class MainLogic {
	private static final MainLogic INSTANCE = new MainLogic();

	public static MainLogic getRealInstance() {
		return INSTANCE;
	}

	public void regularTimerTask() {
		Log.i("MainLogic", "regularTimerTask");
	}
}

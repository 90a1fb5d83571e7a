package com.talvara.util;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ad services (icon, app wall, interstitials): logs each call, shows no ad. */
public class AdUtil {
	public static void icon(Context context) {
		Log.i("AdUtil", "icon");
	}

	public static void popupCp(Context context) {
		Log.i("AdUtil", "popupCp");
	}

	public static void popupQQCP(Context context) {
		Log.i("AdUtil", "popupQQCP");
	}

	public static void popupDdCp(Context context) {
		Log.i("AdUtil", "popupDdCp");
	}
}

/*
 * Reports whether ActivityManager says the app is driven by a monkey test.
 */
package com.qualcomm.logkit.utils;

import android.app.ActivityManager;

public class UtilsSystem {
	public static boolean isMonkeyRunning() {
		boolean ret = ActivityManager.isUserAMonkey();
		return ret;
	}
}

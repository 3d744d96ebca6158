/*
 * Gives screens device facts, ids and a few platform calls as static helpers. The three id getters
 * share one path: the platform's value if present and non-empty, else an id generated once and
 * kept in the app's private preferences, so all three return that same stored id when the platform
 * gives none.
 */
package com.valtavo.compat;

import java.util.UUID;
import java.util.function.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

/**
 * What the screens ask of the device and the platform, in one place.
 */
public class Compatibility {
	/**
	 * true turns on the logs and turns off the analytics. Builds that ship keep it false.
	 */
	public static boolean debuggable = false;
	/**
	 * The platform's flag, re-exported under this name.
	 */
	public static final int Intent_FLAG_ACTIVITY_NO_ANIMATION = Intent.FLAG_ACTIVITY_NO_ANIMATION;

	/**
	 * Preferences file and key that hold the installation id.
	 */
	private static final String PREFS = "compatibility";
	private static final String INSTALL_ID = "install_id";

	/** The versionName of the manifest, or "" when it cannot be read. */
	public static String getAppVersionName(Context context) {
		try {
			// Flags 0 ask for no extra package data.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** The phone's device id (IMEI/MEID), else this installation's id. */
	public static String getUniqueUserID(Context context) {
		return orInstallId(context, fromTelephony(context, TelephonyManager::getDeviceId));
	}

	/** The SIM's subscriber id (IMSI), else this installation's id. */
	public static String getUserIMSI(Context context) {
		return orInstallId(context, fromTelephony(context, TelephonyManager::getSubscriberId));
	}

	/** What read gives of the phone service, or null when there is none or the app may not read it. */
	private static String fromTelephony(Context context, Function<TelephonyManager, String> read) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A device without the phone service gives null here, so the caller falls back to the
			// installation id.
			return tm == null ? null : read.apply(tm);
		} catch (SecurityException e) {
			// Apps may no longer read it (Android 10 and later).
			return null;
		}
	}

	/** Settings.Secure.ANDROID_ID, else this installation's id. */
	public static String getDeviceAndroID(Context context) {
		return orInstallId(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/**
	 * id when the platform gave one, else an id made once for this installation and kept in the
	 * app's preferences, so that it stays the same from one start to the next.
	 */
	private static String orInstallId(Context context, String id) {
		// An empty string counts as absent, as null does.
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(INSTALL_ID, null);
		if (id == null) {
			// A random UUID with its dashes dropped: 32 hex digits.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes before returning, so the id is stored before the first caller gets it.
			prefs.edit().putString(INSTALL_ID, id).commit();
		}
		return id;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** The version of the OS, e.g. "4.0.3". */
	public static String versionName() {
		return Build.VERSION.RELEASE;
	}

	/** {width, height} of the screen in pixels. */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Pixels as the current configuration gives them, so width and height swap when the screen
		// turns.
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	/** "<width>x<height>", e.g. "320x480". */
	public static String getScreenSizeString(Activity activity) {
		int[] size = getScreenSize(activity);
		return size[0] + "x" + size[1];
	}

	public static float getScreenScale(Activity activity) {
		// density is the scale from dp to pixels, e.g. 1.5 on a 240 dpi screen (240 / 160).
		return activity.getResources().getDisplayMetrics().density;
	}

	public static void Activity_overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void ScrollView_setScrollbarFadingEnabled(ScrollView view, boolean fadeScrollbars) {
		view.setScrollbarFadingEnabled(fadeScrollbars);
	}
}

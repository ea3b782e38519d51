/*
 * STAND-IN for the Google Cloud Messaging client library (com.google.android.gcm),
 * which no package registry serves: see GCMBaseIntentService. register() sends the
 * registration request that Google's services would answer; the id of a registration
 * result is kept here so that getRegistrationId() returns it on the next start.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {

	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) at least. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8, this device has " + Build.VERSION.SDK_INT);
		}
	}

	/** The manifest must declare the application's own C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("The manifest does not declare " + permission);
		}
	}

	/** The registration id kept from the last registration result, or "". */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	/** Asks Google's services for a registration with these sender ids. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTER);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", context.getPackageName());
		intent.putExtra("sender", android.text.TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString("regId", registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

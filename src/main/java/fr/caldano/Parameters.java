/*
 * Process-wide static holder for SDK settings, shared by the push service, the panel and the demo
 * activity. GCMIntentService fills the app key, name, version, activity name, icon and sender id
 * from preferences, and other code reads them back through the getters. Nothing here is
 * synchronized or persisted, so values last only as long as the process and hold whatever the last
 * writer set. The four string constants name the notification alert types kept in preferences.
 */
package fr.caldano;

import android.view.Window;

public class Parameters {
	public static final String SDKVERSION = "2.5";
	
	private static boolean ConfigurationOnline = false;
	private static String appKey = "";
	private static String appName = "";
	private static String appVersion = "";
	/**
	 * Simple class name that is joined to the package name when a notification resolves its target
	 * activity; it is null until set.
	 */
	private static String myActivity;
	private static boolean activatePub = false;
	private static boolean activateSondage = false;
	private static boolean activatePush = false;
	private static boolean activateLocation = false;
	private static boolean activateCrashReport = false;
	private static boolean activateAppreciation = false;
	public static boolean hasMess = true;
	public static boolean tutorial = true;
	/**
	 * Empty until set, yet the no-argument GCMIntentService constructor reads it.
	 */
	private static String senderId = "";
	private static String deviceUID = "MTIzNDU2";
	/**
	 * Drawable id for push notifications; it stays 0 until haveConfig stores the preference value
	 * or the launcher icon.
	 */
	private static int notificationIcon;
	private static int pubDelay;
	/**
	 * Stays "none" until GCMIntentService.onRegistered stores the id returned by GCM.
	 */
	public static String registrationID = "none";
	/**
	 * Current activity window; DemoAppsPanelActivity replaces it when it is recreated while a
	 * panel already exists.
	 */
	public static Window window;
	
	public static boolean existsLocation = false;
	public static boolean isGpsActivated = false;
	
	public static boolean isFirstLaunch = true;
	
	
	public static boolean isConfigurationOnline() {
		return ConfigurationOnline;
	}
	public static void setConfigurationOnline(boolean configurationOnline) {
		ConfigurationOnline = configurationOnline;
	}
	public static String getAppKey() {
		return appKey;
	}
	public static void setAppKey(String appKey) {
		Parameters.appKey = appKey;
	}
	public static String getAppName() {
		return appName;
	}
	public static void setAppName(String appName) {
		Parameters.appName = appName;
	}
	public static String getAppVersion() {
		return appVersion;
	}
	public static void setAppVersion(String appVersion) {
		Parameters.appVersion = appVersion;
	}
	public static boolean isActivatePub() {
		return activatePub;
	}
	public static void setActivatePub(boolean activatePub) {
		Parameters.activatePub = activatePub;
	}
	public static boolean isActivateSondage() {
		return activateSondage;
	}
	public static void setActivateSondage(boolean activateSondage) {
		Parameters.activateSondage = activateSondage;
	}
	public static boolean isActivatePush() {
		return activatePush;
	}
	public static void setActivatePush(boolean activatePush) {
		Parameters.activatePush = activatePush;
	}
	public static boolean isActivateLocation() {
		return activateLocation;
	}
	public static void setActivateLocation(boolean activateLocation) {
		Parameters.activateLocation = activateLocation;
	}
	public static boolean isActivateCrashReport() {
		return activateCrashReport;
	}
	public static void setActivateCrashReport(boolean activateCrashReport) {
		Parameters.activateCrashReport = activateCrashReport;
	}	
	public static boolean isActivateAppreciation() {
		return activateAppreciation;
	}
	public static void setActivateAppreciation(boolean activateAppreciation) {
		Parameters.activateAppreciation = activateAppreciation;
	}
	public static String getSenderId() {
		return senderId;
	}
	public static void setSenderId(String senderId) {
		Parameters.senderId = senderId;
	}
	public static int getNotificationIcon() {
		return notificationIcon;
	}
	public static void setNotificationIcon(int notificationIcon) {
		Parameters.notificationIcon = notificationIcon;
	}
	public static String getDeviceUID() {
		return deviceUID;
	}
	public static void setDeviceUID(String deviceUID) {
		Parameters.deviceUID = deviceUID;
	}
	public static int getPubDelay() {
		return pubDelay;
	}
	public static void setPubDelay(int pubDelay) {
		Parameters.pubDelay = pubDelay;
	}
	public static String getMyActivity() {
		return myActivity;
	}
	public static void setMyActivity(String myActivity) {
		Parameters.myActivity = myActivity;
	}
	/**
	 * Values of the "typeNotif" preference, compared with equals in LoadNotificationOption;
	 * VIBRATESOUND is used when none is stored.
	 */
	public final static String VIBRATESOUND = "vibratesound";
	public final static String VIBRATE = "vibrate";
	public final static String SOUND = "sound";
	public final static String SILENCE = "silence";
}

/*
 * Handles GCM callbacks and turns each push into a notification. On a message it reloads SDK
 * settings from shared preferences into Parameters, reports the message to a tracking URL, splits
 * the payload, and posts a notification that opens either Webview or the configured activity. The
 * alert style comes from a separate preference file that ChangeNotificationOption writes.
 * onRegistered stores the registration id in Parameters and calls
 * AppsPanel.sendDeviceInformations. ct is set at the start of each callback and must be set before
 * haveConfig or LoadNotificationOption runs.
 */
package fr.caldano;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.sylanex.alliancepn.R;

import fr.caldano.push.Webview;
import fr.caldano.utils.Base64;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class GCMIntentService extends GCMBaseIntentService {

	TelephonyManager telephonyManager;
	Context ct;
	SharedPreferences appspanelpref;
	final private String PUSHPREF = "appspanel.pref";

	Notification notification; 


	/**
	 * Reads the sender id from Parameters when the service is built, so that value must already be
	 * set by then.
	 */
	public GCMIntentService() {
		super(Parameters.getSenderId());
	}
	public GCMIntentService(String senderId) {
		super(senderId);
		Log.d("[SDK APPS-PANEL] GCMIntentService", senderId);
	}
	@Override
	protected void onError(Context context, String errorId) {
		System.out.print("[SDK APPS-PANEL] GCM erreur");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("[SDK APPS-PANEL] PUSH", "Un push a été reçu ! ");

		ct = context;
		telephonyManager = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);

		// haveConfig returns false only when reading preferences throws; the push is then dropped
		// with no notification.
		if (haveConfig()) {
			String appKey = Parameters.getAppKey();
			String deviceuid = Base64.encodeStrtoStr(telephonyManager.getDeviceId());
			String message = intent.getStringExtra("message");
			if (message == null) {
				return;
			}

			Log.i("[SDK APPS-PANEL] le message brut", message);

			URL trackpushopen;

			// The tracking request runs synchronously before the notification is built.
			// getInputStream is what makes the connection and sends the request. A network failure
			// is only printed, and the notification still follows.
			try {

				trackpushopen = new URL("http://sdk."+ Parameters.getAppName() +".push-sdk.example/index.php?"
						+ "key=" + appKey + "&deviceuid="+ deviceuid+"&action=dHJhY2twdXNob3Blbg=="
						+ "&message=" + URLEncoder.encode(message, "UTF-8"));


				trackpushopen.openConnection().getInputStream().close();
				Log.w("[SDK APPS-PANEL] WSTRACKPUSHOPEN-URL", trackpushopen.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Payload format: message##url##persistence
			String tab[] = message.split("##");
			// Example: "Hello##u##1" gives message "Hello", url "u" and persistence "1"; a plain
			// "Hello" leaves both url and persistence at "0".
			message = tab[0];
			String urlWebView = tab.length > 1 ? tab[1] : "0";
			String persistant = tab.length > 2 ? tab[2] : "0";

			String title = Parameters.getAppName();


			int iconId = Parameters.getNotificationIcon();
			

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notification = new Notification(iconId, message, System
					.currentTimeMillis());

			// A url other than "0" is saved under "purl" and the notification opens Webview. The
			// "pers" file keeps the url when persistence is not "0", and "0" otherwise.
			if (urlWebView.compareTo("0") != 0) {

				SharedPreferences prefsSet = context.getSharedPreferences("purl",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefsSet.edit();
				prefsEditor.putString("url", urlWebView);
				prefsEditor.commit();

				
				if (persistant.compareTo("0") != 0) {
					
					SharedPreferences prefsPers = context.getSharedPreferences(
							"pers", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsPersEditor = prefsPers.edit();
					prefsPersEditor.putString("url", urlWebView);
					prefsPersEditor.commit();
				} else {
					SharedPreferences prefsPers = context.getSharedPreferences(
							"pers", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsPersEditor = prefsPers.edit();
					prefsPersEditor.putString("url", "0");
					prefsPersEditor.commit();
				}
				Intent notifIntent = new Intent(context.getApplicationContext(), Webview.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
				notification.setLatestEventInfo(context, title, message,contentIntent);
			} 
			else {
				
				// Otherwise the target is the activity named by Parameters.getMyActivity inside
				// the app package. If that class is missing, the method returns and posts nothing.
				// Persistence "2" stores the message under "pers" with url "2".
				try {
					Log.i("Classe lancée : ", ct.getPackageName()+"."+Parameters.getMyActivity());
					Class<?> activityClass = Class.forName(ct.getPackageName()+"."+Parameters.getMyActivity());
					Intent notifIntent = new Intent(context.getApplicationContext(),activityClass);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notifIntent, 0);
					notification.setLatestEventInfo(context, title, message,contentIntent);
					if (persistant.compareTo("2") == 0) {
						SharedPreferences prefsPers = context.getSharedPreferences("pers",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsPersEditor = prefsPers.edit();
						prefsPersEditor.putString("url", "2");
						prefsPersEditor.putString("msg", message);
						prefsPersEditor.commit();
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
				
			}




			LoadNotificationOption();

			// The fixed id 1 makes each new push replace the previous notification.
			notificationManager.notify(1, notification);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onRegistered(final Context context, String registrationId) {

		ct = context;

		Log.i("[SDK APPS-PANEL] ID PUSH", registrationId);

		// Stored before haveConfig so that sendDeviceInformations can read the new id from
		// Parameters.
		Parameters.registrationID = registrationId;

		if(haveConfig()){

			AppsPanel.sendDeviceInformations(context);

		}

	}


	/**
	 * Copies the stored settings into Parameters on every call, Base64-encoding the stored app
	 * key; missing keys fall back to the given defaults. It returns false only when an exception
	 * is thrown.
	 */
	private Boolean haveConfig(){

		try{
			appspanelpref = ct.getSharedPreferences(PUSHPREF, Context.MODE_PRIVATE);
			Parameters.setAppKey(Base64.encodeStrtoStr(appspanelpref.getString("app_key", ""))); 
			Parameters.setAppName(appspanelpref.getString("app_name", ""));
			Parameters.setAppVersion(appspanelpref.getString("app_version", ""));
			Parameters.setMyActivity(appspanelpref.getString("app_classepush", "DemoAppsPanelActivity"));
			Parameters.setNotificationIcon(appspanelpref.getInt("app_iconepush", R.drawable.ic_launcher));
			Parameters.setSenderId(appspanelpref.getString("senderID", "0"));
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Applies auto-cancel and a green LED blink (300 ms on, 1000 ms off) to the current
	 * notification, then the stored alert type; with no stored type it uses vibrate plus sound. A
	 * stored sound name is used as a raw resource of this package; otherwise the default sound is
	 * used. An unrecognised type adds no alert.
	 */
	private void LoadNotificationOption() {

		appspanelpref = ct.getSharedPreferences("push.pref", Context.MODE_PRIVATE);
		String typeNotif = appspanelpref.getString("typeNotif", Parameters.VIBRATESOUND);
		String sonNotif = appspanelpref.getString("sonNotif", null);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (Parameters.VIBRATESOUND.equals(typeNotif)) {
			notification.vibrate= new long[]{200, 300, 400, 500};
			if (sonNotif != null)
			{
				Uri uriSon = Uri.parse("android.resource://"+ ct.getPackageName() +"/raw/"+sonNotif);
				notification.sound = uriSon;
				Log.i("NOTIF TYPE", "Son + vibreur");
			}else{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}else if (Parameters.VIBRATE.equals(typeNotif)) {
			notification.vibrate= new long[]{200, 300, 400, 500};
			Log.i("NOTIF TYPE", "Vibreur");
		}else if(Parameters.SOUND.equals(typeNotif)){
			if (sonNotif != null)
			{
				Uri uriSon = Uri.parse("android.resource://"+ ct.getPackageName() +"/raw/"+sonNotif);
				notification.sound = uriSon;
			}else{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			Log.i("NOTIF TYPE", "Son");
		}else if(Parameters.SILENCE.equals(typeNotif)){
			Log.i("NOTIF TYPE", "Silencieux");		
		}
	}


	/**
	 * Writes the alert type and the optional raw sound name that LoadNotificationOption reads for
	 * later pushes.
	 */
	public static void ChangeNotificationOption(Context ctxt, String typeNotif, String sonNotif){
		SharedPreferences pushPref = ctxt.getSharedPreferences("push.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor pushEditor = pushPref.edit();
		pushEditor.putString("typeNotif", typeNotif);
		pushEditor.putString("sonNotif", sonNotif);
		pushEditor.commit();

	}
}

package com.sylanex.alliancepn;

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

import fr.caldano.AppsPanel;
import fr.caldano.Parameters;
import fr.caldano.push.Webview;
import fr.caldano.utils.Base64;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(Parameters.getSenderId());
	}

	public GCMIntentService(String senderId) {
		super(senderId);
		Log.d("[SDK APPS-PANEL] GCMIntentService", senderId);
	}

	Notification notification;
	Context ct;
	private final String PUSHPREF = "appspanel.pref";
	SharedPreferences appspanelpref;
	TelephonyManager telephonyManager;


	@Override
	protected void onError(Context context, String errorId) {
		System.out.print("[SDK APPS-PANEL] GCM erreur");
	}

	/*
	 * La méthode onMessage appelée dès réception d'un push
	 * Cette méthode va permettre de réceptionner le message PUSH
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("[SDK APPS-PANEL] PUSH", "Un push a été recu ! ");

		ct=context;
		// Récuperation de l'objet TelephonyManager
		telephonyManager = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);

		//Si les informations de base sont correctement chargées alors on traite le message
		if(this.haveConfig().equals(true)){
			//Nous retrouvons notre message dans le bundle intent et plus précisément dans le clef "message"
			String msg = intent.getStringExtra("message");
			if(msg == null){
				return;
			}

			//Ce message est composé, échappement des différentes valeurs en utilisant un caractère ##
			String[] tab = msg.split("##");
			if(tab.length < 3){
				return;
			}
			msg=tab[0];
			String url = tab[1];
			String persistant=tab[2];
			//On initialise la valeur spécifique CharSequence
			//P.S charSequence est le type de valeur utilisé par la classe Notification
			CharSequence contentTitle = Parameters.getAppName();

			//On récupére l'icône de notification
			int icon=Parameters.getNotificationIcon();

			//On récupére l'objet notification en utilisant la valeur spécifique Context.NOTIFICATION_SERVICE
			NotificationManager notification_manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			//On définit l'icône de notification, le texte ticker, et le timestamp
			notification = new Notification(icon,msg, System.currentTimeMillis()); 

			//Si l'url du push est différent de 0 alors l'envoi de l'intent générique Webview
			if(url.compareTo("0")!=0) { 

				//Ce fichier de préférence est utilisé pour enregistrer l'url du push
				SharedPreferences myPrefs = context.getSharedPreferences("purl", MODE_PRIVATE);
				SharedPreferences.Editor preffEditor_Pushurl = myPrefs.edit();
				preffEditor_Pushurl.putString("url", url);
				preffEditor_Pushurl.commit();
				//Si le push est persistant alors on l'enregistre dans les prférences
				if(persistant.compareTo("0")!=0){
					SharedPreferences spers_url = context.getSharedPreferences("pers", MODE_PRIVATE);
					SharedPreferences.Editor preffEditor_url = spers_url.edit();
					preffEditor_url.putString("url", url);
					preffEditor_url.commit();
				}else {
					// dans le cas contraire on mémoirise simplement la valeur 0
					SharedPreferences spers_url = context.getSharedPreferences("pers", MODE_PRIVATE);
					SharedPreferences.Editor preffEditor_url = spers_url.edit();
					preffEditor_url.putString("url", "0");
					preffEditor_url.commit();
				}


				//création de notre notification qui va lancer l'intent générique 
				Intent notificationIntent = new Intent(context.getApplicationContext(),Webview.class);
				notificationIntent.putExtra("message", msg);

				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, contentTitle, msg,contentIntent);


			}else{//si l'URL vaut 0 alors on utilise l'intent principal
				try {
					Log.i("Classe lancéee : ", ct.getPackageName()+"."+Parameters.getMyActivity());
					Class<?> cls =	Class.forName(ct.getPackageName()+"."+ Parameters.getMyActivity());
					Intent notificationIntent = new Intent(context.getApplicationContext(),cls);
					Log.i("[SDK APPS-PANEL] PUSH", msg);
					notificationIntent.putExtra("message", msg);

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(context, contentTitle, msg,contentIntent);

					if(persistant.compareTo("2")==0){

						SharedPreferences sharedpers_url = context.getSharedPreferences("pers", MODE_PRIVATE);
						SharedPreferences.Editor pref_url_edit = sharedpers_url.edit();
						pref_url_edit.putString("url", "2");
						pref_url_edit.putString("msg", msg);
						pref_url_edit.commit();

					}

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
			//chargement de la configuration de vibreur/son et led
			LoadNotificationOption();
			//Affichage de la notification
			notification_manager.notify(1, notification);
			
		}

		//L'envoi de la confirmation du Push est traité au niveau de l'activité : SplashScreenForPushActivity

	}// fin de la méthode onMessage

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected void onRegistered(Context context, String registration_id) {
		ct= context;
		Log.i("[SDK APPS-PANEL] ID PUSH", registration_id);
		Parameters.registrationID = registration_id;

		if(this.haveConfig().equals(true)){//envoi des informations du device uniquement si les informations de base sont correctement chargées
			AppsPanel.sendDeviceInformations(context);
		}

	}

	// Cette méthode est utilisé pour charger les paramètre de la classe Parameteres à partir des préférences
	private Boolean haveConfig(){
		Boolean res=true;
		try{

			appspanelpref =ct.getSharedPreferences(PUSHPREF,MODE_PRIVATE);
			Parameters.setAppKey(Base64.encodeStrtoStr(appspanelpref.getString("app_key", ""))) ;
			Parameters.setAppName(appspanelpref.getString("app_name", "")) ;
			Parameters.setAppVersion(appspanelpref.getString("app_version", "")) ;
			Parameters.setMyActivity(appspanelpref.getString("app_classepush", "DemoAppsPanelActivity")) ;
			Parameters.setNotificationIcon(appspanelpref.getInt("app_iconepush", R.drawable.ic_launcher)) ;
			Parameters.setSenderId(appspanelpref.getString("senderID","0"));


		}catch(Exception e){
			e.printStackTrace();
			res=false;
		}

		return res;


	}


	/* ***********************************************************/
	/**************** PARAMETRAGE NOTIFICATION ***********************/
	/* ***********************************************************/

	private void LoadNotificationOption(){

		appspanelpref =ct.getSharedPreferences("push.pref",MODE_PRIVATE);
		String typeNotif = appspanelpref.getString("typeNotif", "vibratesound");
		String sonNotif = appspanelpref.getString("sonNotif", null);

		// Option de base, Notification clignotant
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		//paramètre des LEDs (flash lumineux)
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		// Auto-suppression de la notif au clic
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if("vibratesound".equals(typeNotif)){

			//traitement du Vibreur
			long[] vibrate = {200,300,400,500};
			notification.vibrate=vibrate;

			// traitement du son
			if(sonNotif != null){

				Uri sound = Uri.parse("android.resource://" + ct.getPackageName() + "/raw/"+sonNotif);
				notification.sound=sound;
				Log.i("NOTIF TYPE","Son + vibreur");


			}else{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}else if("vibrate".equals(typeNotif)){

			//traitement du vibreur
			long[] vibrate = {200,300,400,500};
			notification.vibrate=vibrate;

			Log.i("NOTIF TYPE","Vibreur");


		}else if("sound".equals(typeNotif)){

			//traitemnent du son
			if(sonNotif != null){

				Uri sound = Uri.parse("android.resource://" + ct.getPackageName() + "/raw/"+sonNotif);
				notification.sound=sound;


			}else{
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			Log.i("NOTIF TYPE","Son");

		}else if("silence".equals(typeNotif)){

			Log.i("NOTIF TYPE","Silencieux");

		}
	}

	public static void ChangeNotificationOption(Context ctxt , String typeNotif, String sonNotif){

		SharedPreferences myPrefs = ctxt.getSharedPreferences("push.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putString("typeNotif", typeNotif);
		editor.putString("sonNotif", sonNotif);
		editor.commit();
	}
}

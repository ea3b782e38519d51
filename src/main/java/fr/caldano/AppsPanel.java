/*
 * Starts an analytics and engagement SDK from an Activity whose class carries an APConfiguration
 * annotation. The constructor stores the window and preferences, records the start time and
 * installs a crash handler. It then starts a background thread with its own Looper, which loads
 * the online or cached configuration into Parameters and counts connected launches. When a network
 * connection exists, that thread runs each enabled module (stats, ad dialog, message, tutorial,
 * poll, push registration), sends device details, and schedules location lookups on its Handler.
 * closeAppsPanel relies on the static window, editor and apStats set up here, so it must only be
 * called after the constructor has run.
 */
package fr.caldano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import fr.caldano.getutorial.TutorialHandler;
import fr.caldano.hasmess.MessHandler;
import fr.caldano.pub.PubHandler;
import fr.caldano.push.Webview;
import fr.caldano.sondage.SaxGestion;
import fr.caldano.sondage.Sondage;
import fr.caldano.stats.APStats;
import fr.caldano.utils.Base64;
import fr.caldano.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class AppsPanel {
	/**
	 * Read from the launching activity's class. The activity must carry APConfiguration:
	 * getAnnotation returns null otherwise, and the first log call below dereferences it.
	 */
	private static APConfiguration LocalConf;
	/**
	 * Filled from the "conf" file by chargeOnlineConfiguration; replaceParametersByConfigXML reads
	 * it only after that method returned true.
	 */
	private static ConfigurationHandler configXML;
	/**
	 * urlPub is the decoded click target of the ad image. reponse is the poll answer currently
	 * selected; OK sends an answer only while it is non-null.
	 */
	private String urlPub, reponse;
	private String imagePub;
	/**
	 * Static so that processEndStats can reuse the instance built by processStartStats. It stays
	 * null when the launch had no connection, because processStartStats never ran.
	 */
	private static APStats apStats;
	/**
	 * The ad thread keeps waiting only while this is true; it is checked again after each 100 ms
	 * sleep.
	 */
	protected boolean active = true;
	/**
	 * Last fix delivered to any of the location listeners below, overwritten on each callback.
	 */
	public static Location maLocation;
	/**
	 * Shared by the anonymous listener, LocationGPS and LocationGSM. Each of them reassigns it
	 * before registering, and uses it to unregister itself.
	 */
	private LocationManager lManager;
	/**
	 * cpt holds the count of connected launches read from preferences; launchTutorial compares it
	 * with the tutorial's limit. id_rep is the key of the selected poll answer, sent alongside
	 * reponse.
	 */
	private int cpt, id_rep;
	private ArrayList<Sondage> listeSondage;
	private Sondage sondageChoisi;
	private MessHandler mess;
	private TutorialHandler tutorial;
	private Handler handler;
	/**
	 * Number of times runnableLaunchLocation has re-posted itself; it stops re-posting once this
	 * reaches 5.
	 */
	private int countTries = 0;
	private final String APPREF = "appspanel.pref";
	/**
	 * Static so that the static saveStopTime and processEndStats can write through editor. Both
	 * are set in the constructor, before any other use.
	 */
	static SharedPreferences appspanelpref;
	static SharedPreferences.Editor editor;

	public static Window myWindow;

	public AppsPanel(Window laWindow, Activity derniereActivite) {

		Log.i("[SDK APPS-PANEL]", "Lancement du SDK Apps-Panel");

		myWindow = laWindow;
		Parameters.window = myWindow;

		// Must come before saveStartTime, which writes through editor.
		appspanelpref = myWindow.getLayoutInflater().getContext()
				.getSharedPreferences(APPREF, Context.MODE_PRIVATE);
		editor = appspanelpref.edit();

		saveStartTime();

		AppsPanel.LocalConf = derniereActivite.getClass().getAnnotation(
				APConfiguration.class);
		Log.i("[SDK APPS-PANEL] APPNAME Conf Local", LocalConf.appName());
		Log.i("[SDK APPS-PANEL] APPKEY Conf Local", LocalConf.appkey());

		// Gestion des crashs de l'application
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

		// Runs on its own thread with Looper.prepare, so every Handler created by the module
		// loaders below binds to this thread. Location updates requested without an explicit
		// Looper are also delivered here. Looper.loop at the end keeps the thread alive to
		// dispatch those messages and the delayed location runnable.
		Runnable chargeConfig = new Runnable() {

			public void run() {
				Looper.prepare();

				// Parameters holds the key already Base64-encoded; every request URL inserts it as
				// is, with no further encoding.
				Parameters.setAppKey(Base64.encodeStrtoStr(AppsPanel.LocalConf
						.appkey()));
				Parameters.setAppName(AppsPanel.LocalConf.appName());
				try {
					Parameters.setAppVersion(myWindow.getLayoutInflater()
							.getContext().getPackageManager()
							.getPackageInfo(
									myWindow.getLayoutInflater().getContext()
											.getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				TelephonyManager telephonyManager = (TelephonyManager) myWindow
						.getLayoutInflater().getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Stored encoded for the request URLs; the raw ID is logged just below.
				Parameters.setDeviceUID(Base64.encodeStrtoStr(telephonyManager
						.getDeviceId()));

				Log.i("[SDK APPS-PANEL] Device UID ",
						telephonyManager.getDeviceId());

				// True when a configuration object could be read back from the "conf" file. That
				// object may be a copy saved on an earlier launch if this download failed, yet the
				// online flag is still set.
				if (chargeOnlineConfiguration()) {

					replaceParametersByConfigXML();
					Parameters.setConfigurationOnline(true);
				} else
					replaceParametersByConfigLocal();

				// Sender ID, notification icon and target activity always come from the local
				// annotation, whichever configuration source won.
				Parameters.setSenderId(AppsPanel.LocalConf.projectID());
				Parameters
						.setNotificationIcon(AppsPanel.LocalConf.notificationIcon());
				Parameters.setMyActivity(AppsPanel.LocalConf.myActivity());

				savePreferences();

				// Every network module below runs only when a connection is available. The
				// location scheduling after this block runs regardless.
				if (Utils
						.verifieConnexion(myWindow.getLayoutInflater()
								.getContext())) {
					// The counter is only incremented on connected launches, so cpt counts those
					// launches rather than every start.
					cpt = appspanelpref.getInt("cpt_lancement", 0);
					cpt += 1;

					Log.i("[SDK APPS-PANEL] Lancement de l'application numéro :", cpt+"");
					// on stocke le nombre d'ouverture
					editor.putInt("cpt_lancement", cpt);
					editor.commit();

					Log.i("[SDK APPS-PANEL] MODULE", "Activation du module de stats");
					processStartStats();

					if(Parameters.isActivatePub()){
						Log.i("[SDK APPS-PANEL] MODULE","Activation de la pub");
						launchPub();
					}

					if(Parameters.hasMess){
						Log.i("[SDK APPS-PANEL] MODULE","Activation du module de message");
						loadWSHasMess();
					}

					if(Parameters.tutorial){
						Log.i("[SDK APPS-PANEL] MODULE","Activation du module de tutorial");
						loadWSTutorial();
					}

					if (Parameters.isActivateSondage()){
						Log.i("[SDK APPS-PANEL] MODULE","Activation Sondage");
						chargementSondage();
					}

					if (Parameters.isActivatePush()) {
						Log.i("[SDK APPS-PANEL] MODULE","Activation du PUSH");
						cpt = appspanelpref.getInt("cpt_lancement", 0);
						// On the first counted launch, the pending push marker "url" is set to "0"
						// so openPush shows nothing. On later launches, openPush acts on whatever
						// marker the push handling stored.
						if (cpt == 1) {
							SharedPreferences myPrefs = myWindow
									.getLayoutInflater().getContext()
									.getSharedPreferences("pers",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = myPrefs
									.edit();
							prefsEditor.putString("url", "0");
							prefsEditor.commit();
						} else {
							openPush();
						}

						GCMRegistrar.checkDevice(myWindow.getLayoutInflater()
								.getContext());
						GCMRegistrar.checkManifest(myWindow
								.getLayoutInflater().getContext());
						String regId = GCMRegistrar.getRegistrationId(myWindow
								.getLayoutInflater().getContext());
						// An empty registration ID means the device is not registered yet.
						// GCMRegistrar.register starts registration asynchronously, and its result
						// is not delivered back to this method.
						if (regId.equals("")) {
							GCMRegistrar.register(myWindow.getLayoutInflater()
									.getContext(), Parameters.getSenderId());
						} else {
							System.out.println(regId);
						}
					}

					sendDeviceInformations(myWindow.getLayoutInflater()
							.getContext());
				}

				if(Parameters.isActivateLocation()){
					Log.i("[SDK APPS-PANEL] MODULE","Recherche de la location");
					checkGPS();

					// Created on this thread's Looper. The first location attempt runs 10 000 ms
					// later, by which time checkGPS has set the GPS flag that launchLocation
					// reads.
					handler = new Handler();
					handler.postDelayed(runnableLaunchLocation, 10000);
				}

				Looper.loop();
			}
		};

		Thread threadConf = new Thread(null, chargeConfig,
				"MagentoBackground");
		threadConf.start();
	}

	/**
	 * Static, but it uses myWindow and editor, so a constructed AppsPanel must exist before it is
	 * called.
	 */
	public static void closeAppsPanel() {
		processEndStats();
	}

	/**
	 * Downloads the XML configuration, parses it into a ConfigurationHandler, and serializes that
	 * into the private file "conf", replacing any earlier copy. The finally block then always
	 * reads "conf" back into configXML, whatever happened with the download. So true means some
	 * configuration, fresh or cached, was loaded; false comes only from a missing or unreadable
	 * file, because the return inside finally overrides the normal path.
	 */
	private boolean chargeOnlineConfiguration() {
		try {
			URL url = new URL("http://sdk." + Parameters.getAppName()
					+ ".mobilehub.example/index.php?key=" + Parameters.getAppKey()
					+ "&deviceuid=" + Parameters.getDeviceUID() + "&action="
					+ "Z2V0Y29uZnhtbA==");
			Log.i("[SDK APPS-PANEL] CONF-URL", "" + url);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();

			// get a reader and parse the inputstream
			URLConnection connection = url.openConnection();

			ConfigurationHandler recupConf = new ConfigurationHandler();
			parser.parse(connection.getInputStream(), recupConf);

			// Reached only when the parse threw nothing. The old file is deleted and the newly
			// parsed handler is written in its place.
			if (recupConf != null) {
				myWindow.getLayoutInflater().getContext().deleteFile("conf");

				FileOutputStream fos = myWindow.getLayoutInflater().getContext()
						.openFileOutput("conf", Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// writeObject requires ConfigurationHandler to be Serializable; otherwise
				// NotSerializableException, an IOException, is caught below and the cached copy is
				// left deleted.
				oos.writeObject(recupConf);
				oos.flush();
				oos.close();
				fos.close();

				Log.i("[SDK APPS-PANEL] CONF", "Nouvelle Configuration en ligne sauvegardée");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.i("[SDK APPS-PANEL] Erreur de connexion", "Fichier de conf en ligne non récupéré");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("[SDK APPS-PANEL] Erreur de connexion", "Fichier de conf en ligne non récupéré");
		} finally {
			FileInputStream input;
			try {
				input = myWindow.getLayoutInflater().getContext()
						.openFileInput("conf");
				ObjectInputStream objectInput = new ObjectInputStream(input);
				configXML = (ConfigurationHandler) objectInput.readObject();
				objectInput.close();
				input.close();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Overrides Parameters with the downloaded values. The key is re-encoded because the
	 * configuration holds it raw. Each flag must equal the exact string "true" to turn a module
	 * on, so "TRUE" or "1" disables it, and a null flag string throws.
	 */
	void replaceParametersByConfigXML() {
		if (configXML.getAppKey() != null) {
			Parameters.setAppKey(Base64.encodeStrtoStr(configXML.getAppKey()));
		}
		if (configXML.getAppName() != null) {
			Parameters.setAppName(configXML.getAppName());
		}

		if (configXML.getPubEnabled().equals("true"))
			Parameters.setActivatePub(true);
		else
			Parameters.setActivatePub(false);
		if (configXML.getPollsEnabled().equals("true"))
			Parameters.setActivateSondage(true);
		else
			Parameters.setActivateSondage(false);
		if (configXML.getPushEnabled().equals("true"))
			Parameters.setActivatePush(true);
		else
			Parameters.setActivatePush(false);
		if (configXML.getLocationEnabled().equals("true"))
			Parameters.setActivateLocation(true);
		else
			Parameters.setActivateLocation(false);
		if (configXML.getCrashReportEnabled().equals("true"))
			Parameters.setActivateCrashReport(true);
		else
			Parameters.setActivateCrashReport(false);
		if (configXML.getAppreciationEnabled().equals("true"))
			Parameters.setActivateAppreciation(true);
		else
			Parameters.setActivateAppreciation(false);

		Log.i("[SDK APPS-PANEL] CONF","Utilisation du conf ONLINE ");
	}

	/**
	 * Used when no configuration file could be read. Only the module switches change; app key and
	 * name keep the values the constructor set from the annotation.
	 */
	void replaceParametersByConfigLocal() {
		Parameters.setActivatePub(AppsPanel.LocalConf.activatePub());
		Parameters.setActivatePush(AppsPanel.LocalConf.activatePush());
		Parameters.setActivateSondage(AppsPanel.LocalConf.activateSondage());
		Parameters.setActivateLocation(AppsPanel.LocalConf.activateLocation());
		Parameters.setActivateAppreciation(AppsPanel.LocalConf
				.activateAppreciation());
		Parameters.setActivateCrashReport(AppsPanel.LocalConf
				.activateCrashReport());

		Log.i("[SDK APPS-PANEL] CONF","Utilisation du conf LOCAL ");
	}

	/**
	 * Stores the annotation's raw key and name even when an online configuration replaced them in
	 * Parameters. The version comes from the package info read earlier, or stays as Parameters
	 * held it if that lookup failed.
	 */
	void savePreferences() {
		editor.putString("app_name", AppsPanel.LocalConf.appName());
		editor.putString("app_version", Parameters.getAppVersion());
		editor.putString("app_key", AppsPanel.LocalConf.appkey());
		editor.putInt("app_iconepush", AppsPanel.LocalConf.notificationIcon());
		editor.putString("app_classepush", AppsPanel.LocalConf.myActivity());
		editor.putString("senderID", AppsPanel.LocalConf.projectID());
		editor.commit();
	}

	/**
	 * Sends one GET request carrying app and device details, each value Base64-encoded. appKey is
	 * taken from Parameters already encoded, so it is not encoded again. The response body is
	 * closed unread, and every failure is silently swallowed.
	 */
	public static void sendDeviceInformations(Context ctx) {

		Log.i("[SDK APPS-PANEL] APP VERSION ", Parameters.getAppVersion());

		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		String appKey = Parameters.getAppKey();
		String appName = Base64.encodeStrtoStr(Parameters.getAppName());
		String appVersion = Base64.encodeStrtoStr(Parameters.getAppVersion());
		String deviceuid = Base64.encodeStrtoStr(telephonyManager.getDeviceId());
		String devicetoken = Base64.encodeStrtoStr(Parameters.registrationID);
		String deviceName = Base64.encodeStrtoStr(android.os.Build.DEVICE);
		String deviceModel = Base64.encodeStrtoStr(android.os.Build.MODEL);
		String deviceVersion = Base64.encodeStrtoStr(android.os.Build.VERSION.RELEASE);
		// The connection type is read from myWindow's context, not from ctx, so myWindow must
		// already be set.
		String connection_type = Base64.encodeStrtoStr(Utils.typeConnection(myWindow.getLayoutInflater().getContext()));
		String carrier = Base64.encodeStrtoStr(telephonyManager.getNetworkOperatorName());
		String sdkversion = Base64.encodeStrtoStr(Parameters.SDKVERSION);

		Locale country = Locale.getDefault();
		String languesDef = Base64.encodeStrtoStr(country.getLanguage());

		TimeZone timezone = TimeZone.getDefault();

		// Whole hours, truncated by integer division and excluding daylight saving. For example,
		// +5:30 gives 19 800 000 / 3 600 000 = 5, and -3:30 gives -3.
		int TimeZoneOffset = timezone.getRawOffset() / (1000 * 60 * 60);
		String fuseau = Base64.encodeStrtoStr(String.valueOf(TimeZoneOffset));

		try {
			URL url = new URL("http://sdk."
					+ Parameters.getAppName() + ".mobilehub.example/index.php?key="
					+ appKey + "&deviceuid=" + deviceuid
					+ "&action=" + "YXBucw==" + "&appname="
					+ appName + "&appversion=" + appVersion + "&devicetoken="
					+ devicetoken + "&devicename=" + deviceName + "&devicemodel="
					+ deviceModel + "&deviceversion=" + deviceVersion
					+ "&os_type=QW5kcm9pZA==" + "&connection_type=" + connection_type
					+ "&carrier=" + carrier + "&sdkversion=" + sdkversion + "&lang="
					+ languesDef + "&fuseau=" + fuseau);

			Log.i("[SDK APPS-PANEL] WS APNS", url.toString());

			// open the connection
			url.openConnection().getInputStream().close();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a full-screen dialog built from the "pub" layout, resolved by name. It fills the
	 * dialog with an image downloaded on a worker thread, and dismisses it after the configured
	 * delay. pubHandler is created on the calling thread, so the dismissal runs on that thread's
	 * Looper.
	 */
	@SuppressWarnings("deprecation")
	private void launchPub() {
		 final Dialog dialog = new Dialog(myWindow.getLayoutInflater().getContext());
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(Utils.getResourceIdByName(myWindow.getLayoutInflater()
		 .getContext().getPackageName(), "layout", "pub"));
		 dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		 dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;

		 final Handler pubHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
		 // Message 0 is sent from the worker's finally block, so the dialog is dismissed after the
		 // wait or after any failure.
		 if (msg.what == 0) {
		 dialog.dismiss();
		 }
		 }
		 };

		 // Verification du temp de chargement de la pub
		 Thread threadPub = new Thread(new Runnable() {

		 public void run() {
		 Looper.prepare();

		 // Recuperation du Xml pour le lancement de la pub
		 try {
		 // The server reply supplies Base64-encoded link, picture URL and delay, which are decoded
		 // below.
		 URL url = new URL("http://sdk."
		 + Parameters.getAppName()
		 + ".mobilehub.example/index.php?key="
		 + Parameters.getAppKey() + "&deviceuid="
		 + Parameters.getDeviceUID() + "&action=" + "cHViaG9tZQ=="
		 + "&format=" + "eG1s");
		 Log.i("[SDK APPS-PANEL] PUB-URL", "" + url);
		
		 SAXParserFactory spf = SAXParserFactory.newInstance();
		 SAXParser parser;
		
		 parser = spf.newSAXParser();
		
		 // get a reader and parse the inputstream
		 URLConnection connection = url.openConnection();
		
		 PubHandler recupPub = new PubHandler();
		 parser.parse(connection.getInputStream(), recupPub);
		
		 urlPub = recupPub.getUrl();
		 imagePub = recupPub.getPicture();
		
		 if (urlPub != null) {
		 urlPub = new String(Base64.DecodeStrToStr(urlPub));
		 }
		 if (imagePub != null) {
		 imagePub = new String(Base64.DecodeStrToStr(imagePub));
		 }
		
		 String delaypub = recupPub.getDelay();
		 if (delaypub != null) {
		 // The delay arrives in seconds and is stored in milliseconds; a decoded "5" becomes 5000.
		 // If the reply has no delay, the value already in Parameters is kept.
		 Parameters.setPubDelay(Integer
		 .parseInt(Base64.DecodeStrToStr(delaypub)) * 1000);
		 }
		 // Without a picture the dialog is never shown, but the wait loop below still runs for the
		 // full delay.
		 if (imagePub != null) {
		 ImageView pub = (ImageView) dialog
		 .findViewById(Utils.getResourceIdByName(myWindow
		 .getLayoutInflater().getContext()
		 .getPackageName(), "id", "pub"));
		 pub.setClickable(true);
		 pub.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View view) {
		 try {
		 Intent intent = new Intent(
		 Intent.ACTION_VIEW, Uri.parse(urlPub));
		 myWindow.getLayoutInflater().getContext()
		 .startActivity(intent);
		 } catch (Exception e) {
		 System.out.println(e);
		 e.printStackTrace();
		 }
		 }
		 });
		
		 // The picture is fetched only after the click listener is set, so a failure here skips
		 // show(), and the finally block still dismisses.
		 URL pictureURL = new URL(imagePub);
		 InputStream picture = pictureURL.openStream();
		 Bitmap bitmap = BitmapFactory.decodeStream(picture);
		 picture.close();
		 pub.setImageBitmap(bitmap);
		 dialog.show();
		 }
		 // Verifie que le lancement de la pub ne depasse pas le
		 // delai
		 // maximum défini
		 int waited = 0;
		
		 // Sleeps in 100 ms steps; with a delay of 5000 ms that is 50 sleeps. waited only grows
		 // while active is true, so the loop exits as soon as active turns false.
		 while (active && (waited < Parameters.getPubDelay())) {
		 Thread.sleep(100);
		
		 if (active) {
		 waited += 100;
		 }
		 }
		
		 } catch (MalformedURLException e1) {
		 e1.printStackTrace();
		 } catch (ParserConfigurationException e) {
		 e.printStackTrace();
		 } catch (SAXException e) {
		 e.printStackTrace();
		 } catch (IOException e) {
		 e.printStackTrace();
		 } catch (InterruptedException e) {
		 e.printStackTrace();
		 } catch (Exception e) {
		 e.printStackTrace();
		 } finally {
		 pubHandler.sendEmptyMessage(0);
		 // Keeps this worker thread alive after it has sent the dismiss message.
		 Looper.loop();
		 }
		 }
		 });
		 threadPub.start();
	}

	/**
	 * Fetches the poll list on a worker thread, retrying once if the first result is null. It then
	 * hands control to a Handler on the calling thread, which picks one poll and shows it.
	 */
	private void chargementSondage() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (listeSondage != null && !listeSondage.isEmpty()) {
						Random randomGenerator = new Random();
						// nextInt(size) is uniform over 0..size-1; with 3 polls, indexes 0, 1 and
						// 2 are equally likely.
						int i = randomGenerator.nextInt(listeSondage.size());

						sondageChoisi = listeSondage.get(i);
						Log.i("[SDK APPS-PANEL] Sondage choisi :",
								sondageChoisi.getQuestion());
						launchSondage();
					}
				}
			}
		};

		new Thread(new Runnable() {

			public void run() {
				listeSondage = SaxGestion.getSondage();
				if (listeSondage == null)
					listeSondage = SaxGestion.getSondage();

				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Copies the answer map into two parallel arrays in its iteration order, so a dialog index
	 * maps to both the answer text and its key.
	 */
	private void launchSondage() {
		if (sondageChoisi != null) {
			Map<Integer, String> mapRep = sondageChoisi.getMapRep();

			final CharSequence[] items = new CharSequence[mapRep.size()];
			final int[] key = new int[mapRep.size()];
			int i = 0;
			for (final Map.Entry<Integer, String> e : mapRep.entrySet()) {
				items[i] = e.getValue();
				key[i] = e.getKey();
				i++;
			}
			// Mirrors the dialog's preselected index 0, so pressing OK without touching the list
			// still sends the first answer. With an empty map, reponse keeps its earlier value.
			if (i > 0) { // le premier choix est coché par défaut
				reponse = (String) items[0];
				id_rep = key[0];
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(myWindow
					.getLayoutInflater().getContext());
			builder.setTitle(sondageChoisi.getQuestion());
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							reponse = (String) items[item];
							id_rep = key[item];
						}
					});

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (reponse != null) {
								envoiReponseSondage(
										sondageChoisi.getId_sondage(), id_rep);
								Toast.makeText(
										myWindow.getLayoutInflater()
												.getContext(),
										"Merci d'avoir répondu au sondage !",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton("Annuler",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Cancelling reports the poll to the server, while OK reports the
							// chosen answer; dismissing the dialog by other means sends nothing.
							envoiAnnuleSondage(sondageChoisi.getId_sondage());
						}
					});
			builder.show();
		}

	}

	/**
	 * Builds the request with the app name as the script path rather than the host, appending the
	 * poll and answer IDs Base64-encoded. The result is only logged.
	 */
	private void envoiReponseSondage(int id_sondage, int id_rep) {

		String urlString = "http://sdk.clientapp.mobilehub.example/" + Parameters.getAppName()
				+ ".php?key=" + Parameters.getAppKey() + "&deviceuid="
				+ Parameters.getDeviceUID() + "&action=" + "c2V0YW5zd2Vy"
				+ "&format=" + "eG1s";
		String idSond = "&id_sondage=";
		String idRep = "&id_sondage_answer=";
		idSond += Base64.encodeStrtoStr(String.valueOf(id_sondage));
		idRep += Base64.encodeStrtoStr(String.valueOf(id_rep));
		urlString += idSond + idRep;

		Log.i("POLL-ANSWERS-URL", urlString);

		HttpURLConnection con = null;

		try {
			URL url = new URL(urlString);

			con = (HttpURLConnection) url.openConnection();
			int response = con.getResponseCode();

			// getResponseCode returns -1 when the reply is not valid HTTP; the request is then
			// repeated once on a fresh connection.
			if (response == -1) {
				con.disconnect();
				Log.i("[SDK APPS-PANEL] Retour Rep Sondage :", "=" + response);
				url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				response = con.getResponseCode();
			}

			Log.i("[SDK APPS-PANEL] Retour Sondage :", "=" + response);
			con.disconnect();
		}

		catch (ClientProtocolException e) {

		} catch (IOException e) {
			Log.e("[SDK APPS-PANEL] prepare", "IOException " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Same request-and-retry pattern as envoiReponseSondage, sending only the poll ID and a
	 * different action.
	 */
	private void envoiAnnuleSondage(int id_sondage) {

		String urlString = "http://sdk." + Parameters.getAppName()
				+ ".mobilehub.example/index.php?key=" + Parameters.getAppKey()
				+ "&deviceuid=" + Parameters.getDeviceUID() + "&action="
				+ "Y2FuY2Vsc29uZGFnZQ==";
		String idSond = "&id_sondage=";
		idSond += Base64.encodeStrtoStr(String.valueOf(id_sondage));
		urlString += idSond;

		Log.i("[SDK APPS-PANEL] POLL-ANSWERS-URL", urlString);

		HttpURLConnection con = null;

		try {
			URL url = new URL(urlString);

			con = (HttpURLConnection) url.openConnection();
			int response = con.getResponseCode();

			if (response == -1) {
				con.disconnect();
				Log.i("[SDK APPS-PANEL] Retour:", "=" + response);
				url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				response = con.getResponseCode();
			}

			Log.i("[SDK APPS-PANEL] Retour:", "=" + response);
			con.disconnect();
		}

		catch (ClientProtocolException e) {

		} catch (IOException e) {
			Log.e("[SDK APPS-PANEL] prepare", "IOException " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Acts on the marker stored in the "pers" preferences. "2" shows the stored message as a toast
	 * and resets the marker to "0". "0" does nothing. Any other value, including the empty default
	 * when nothing was stored, opens the Webview activity without resetting the marker.
	 */
	private void openPush() {
		SharedPreferences myPrefs = myWindow.getLayoutInflater().getContext()
				.getSharedPreferences("pers", Context.MODE_PRIVATE);

		String url = myPrefs.getString("url", ""); // empty string is the
													// default value

		if (url.compareTo("2") == 0) { // PUSH simple
			String msg = myPrefs.getString("msg", ""); // empty string is the
														// default
														// value

			Toast.makeText(myWindow.getLayoutInflater().getContext(), msg,
					Toast.LENGTH_LONG).show();
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("url", "0");
			prefsEditor.commit();
		} else if (url.compareTo("0") != 0) { // PUSH avec webview

			Intent intent = new Intent(myWindow.getLayoutInflater().getContext(),
					Webview.class);
			myWindow.getLayoutInflater().getContext().startActivity(intent);

		}
	}

	/**
	 * Sets the flag that launchLocation reads to choose between the anonymous listener and
	 * LocationGSM.
	 */
	private void checkGPS() {
		if (isGPSActive()) {
			Parameters.isGpsActivated = true;
			Log.i("[SDK APPS-PANEL] ", "isGPSActive:YES");
		} else {
			Parameters.isGpsActivated = false;
			Log.i("[SDK APPS-PANEL] Retour:", "isGPSActive:NO");
		}
	}

	/**
	 * The setting is a comma-separated provider list such as "network,gps"; a null value is
	 * treated as empty, so the result is false.
	 */
	private boolean isGPSActive() {
		// Try to get the Location Provider string
		String allowedLocationProviders = Settings.System.getString(
				myWindow.getLayoutInflater().getContext().getContentResolver(),
				Settings.System.LOCATION_PROVIDERS_ALLOWED);

		// If it exists, return whether it contains the GPS
		if (allowedLocationProviders == null) {
			allowedLocationProviders = "";
		}

		return allowedLocationProviders.contains("gps");
	}
	
	/**
	 * Runs launchLocation, then re-posts itself every 10 000 ms until a location has been sent or
	 * countTries reaches 5. That gives at most 6 runs: the first at 10 s, then re-posts at 20, 30,
	 * 40, 50 and 60 s. Each run that sends nothing registers yet another one-shot listener.
	 */
	private Runnable runnableLaunchLocation = new Runnable() {
	    @Override
	    public void run() {
	    	launchLocation();
	    	
	    	if(!Parameters.existsLocation && countTries < 5){
	    		handler.postDelayed(this, 10000);
	    		countTries++;
	    	}
	    	else{
		    	handler.removeCallbacks(runnableLaunchLocation);
	    	}
	    }
	};
	
	/**
	 * Does nothing while Parameters.registrationID equals "none". Both branches register on the
	 * network provider; the listener posts the first fix once and then unregisters itself.
	 */
	public void launchLocation() {

		if (!Parameters.registrationID.equals("none")) {
			Log.i("[SDK APPS-PANEL]", "LAUNCH LOCATION");

			if (Parameters.isGpsActivated) {

				// Récupération de la classe LocationManager
				lManager = (LocationManager) myWindow.getLayoutInflater()
						.getContext().getSystemService(Context.LOCATION_SERVICE);

				// Définition d'un écouteur qui sera utilisé pour recevoir des
				// notifications
				LocationListener locationListener = new LocationListener() {
					public void onLocationChanged(Location location) {

						maLocation = location;

						// Parameters.existsLocation makes the send happen once per process, even
						// if several listeners from earlier retries deliver fixes.
						if (!Parameters.existsLocation) {

							try {

								String appKey = Parameters.getAppKey();
								String deviceuid = Parameters.getDeviceUID();
								String latitude = Base64
										.encodeStrtoStr(String.valueOf(maLocation
												.getLatitude()));
								String longitude = Base64
										.encodeStrtoStr(String.valueOf(maLocation
												.getLongitude()));

								URL url = new URL("http://sdk."
										+ Parameters.getAppName()
										+ ".mobilehub.example/index.php?key=" + appKey
										+ "&deviceuid=" + deviceuid
										+ "&action=" + "bWFqZ2VvbG9j"
										+ "&latitude=" + latitude
										+ "&longitude=" + longitude);
								url.openConnection().getInputStream().close();

								Log.i("Location-URL", url.toString());
								Parameters.existsLocation = true;

							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// Unregisters after the first callback whether or not the send succeeded,
						// so a failed send waits for the next retry.
						lManager.removeUpdates(this);
					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onProviderDisabled(String provider) {
					}
				};

				// Distance and time thresholds of 0 ask for every update; only the first one
				// matters because the listener removes itself.
				lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						0, 0, locationListener);
			} else {
				new LocationGSM();
			}
		}

	}

	/**
	 * Constructing it registers the listener on the GPS provider. It shares lManager and sends the
	 * first fix once, exactly like the anonymous listener in launchLocation.
	 */
	private class LocationGPS implements LocationListener {
		public LocationGPS() {
			// Récupération de la classe LocationManager
			lManager = (LocationManager) myWindow.getLayoutInflater()
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					this);
		}

		public void onLocationChanged(Location location) {

			maLocation = location;

			if (!Parameters.existsLocation) {

				try {

					String appKey = Parameters.getAppKey();
					String deviceuid = Parameters.getDeviceUID();
					String latitude = Base64.encodeStrtoStr(String
							.valueOf(maLocation.getLatitude()));
					String longitude = Base64.encodeStrtoStr(String
							.valueOf(maLocation.getLongitude()));

					URL url = new URL("http://sdk." + Parameters.getAppName()
							+ ".mobilehub.example/index.php?key=" + appKey
							+ "&deviceuid=" + deviceuid + "&action="
							+ "bWFqZ2VvbG9j" + "&latitude=" + latitude
							+ "&longitude=" + longitude);
					url.openConnection().getInputStream().close();

					Log.i("Location-URL", url.toString());
					Parameters.existsLocation = true;

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			lManager.removeUpdates(this);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Constructing it registers on the network provider; the registration alone keeps the instance
	 * alive, which is why launchLocation discards the reference.
	 */
	private class LocationGSM implements LocationListener {
		public LocationGSM() {
			// Récupération de la classe LocationManager
			lManager = (LocationManager) myWindow.getLayoutInflater()
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			// Enregistrez notre application avec le gestionnaire de position
			lManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}

		public void onLocationChanged(Location location) {

			maLocation = location;

			if (!Parameters.existsLocation) {

				String appKey = Parameters.getAppKey();
				String deviceuid = Parameters.getDeviceUID();
				String latitude = Base64.encodeStrtoStr(String.valueOf(maLocation
						.getLatitude()));
				String longitude = Base64.encodeStrtoStr(String.valueOf(maLocation
						.getLongitude()));

				try {
					URL url = new URL("http://sdk." + Parameters.getAppName()
							+ ".mobilehub.example/index.php?key=" + appKey
							+ "&deviceuid=" + deviceuid + "&action="
							+ "bWFqZ2VvbG9j" + "&latitude=" + latitude
							+ "&longitude=" + longitude);

					url.openConnection().getInputStream().close();

					Log.w("[SDK APPS-PANEL] Location-URL", url.toString());
					Parameters.existsLocation = true;

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			 // Enlève le Listener qui était inscrit auprès du gestionnaire de position.  
			lManager.removeUpdates(this);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Parses the message XML into mess on a worker thread. The Handler, created on the calling
	 * thread, is always messaged afterwards, even after a caught failure, and shows the dialog
	 * only when both title and content were parsed.
	 */
	private void loadWSHasMess() {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (mess.getTitle() != null && mess.getContent() != null) {
						launchHasMess();
					}
				}
			}
		};

		new Thread(new Runnable() {

			public void run() {
				try {
					URL url = new URL("http://sdk."
							+ Parameters.getAppName() + ".mobilehub.example/index.php?key="
							+ Parameters.getAppKey() + "&deviceuid="
							+ Parameters.getDeviceUID() + "&action="
							+ "aGFzbWVzcw==" + "&format=" + "eG1s");
					Log.i("[SDK APPS-PANEL] HASMESS-URL", "" + url);

					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser parser = spf.newSAXParser();

					// get a reader and parse the inputstream
					URLConnection connection = url.openConnection();

					mess = new MessHandler();

					parser.parse(connection.getInputStream(), mess);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * The flags are compared with the exact string "true". With kill set and no redirection, OK
	 * finishes the activity and exits the process. With redirection, OK only closes the dialog,
	 * while "Lien" opens the link and then exits if kill is set.
	 */
	private void launchHasMess() {
		AlertDialog alertDialog = new AlertDialog.Builder(myWindow
				.getLayoutInflater().getContext()).create();
		alertDialog.setTitle(mess.getTitle());
		alertDialog.setMessage(mess.getContent());
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mess.getKill().equals("true")
						&& !mess.getRedirection().equals("true")) {
					// The window's context must be an Activity for this cast to succeed.
					Activity ac = (Activity) myWindow.getLayoutInflater()
							.getContext();
					ac.finish();
					System.exit(0);
				}
			}
		});

		if (mess.getRedirection().equals("true")) {

			alertDialog.setButton2("Lien",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(mess.getLink()));
							myWindow.getLayoutInflater().getContext()
									.startActivity(intent);
							
							if (mess.getKill().equals("true")) {
								Activity ac = (Activity) myWindow
										.getLayoutInflater().getContext();
								ac.finish();
								System.exit(0);
							}
						}
					});
		}
		alertDialog.show();
	}

	/**
	 * Same fetch-then-notify pattern as loadWSHasMess. The tutorial is shown only when the reply
	 * gave both a launch limit and content.
	 */
	private void loadWSTutorial() {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (tutorial.getNumber() != null
							&& tutorial.getContent() != null) {
						launchTutorial();
					}
				}
			}
		};

		new Thread(new Runnable() {

			public void run() {
				try {
					URL url = new URL("http://sdk."
							+ Parameters.getAppName() + ".mobilehub.example/index.php?key="
							+ Parameters.getAppKey() + "&deviceuid="
							+ Parameters.getDeviceUID() + "&action="
							+ "Z2V0dHV0b3JpYWw=" + "&format=" + "eG1s");
					Log.i("[SDK APPS-PANEL] TUTO-URL", "" + url);

					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser parser = spf.newSAXParser();

					// get a reader and parse the inputstream
					URLConnection connection = url.openConnection();

					tutorial = new TutorialHandler();

					parser.parse(connection.getInputStream(), tutorial);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	private void launchTutorial() {
		try {
			// Decodes the content in place, so calling this twice would decode already decoded
			// text.
			tutorial.setContent(Base64.DecodeStrToStr(tutorial
					.getContent()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Shows the tutorial while the connected-launch count is at most the limit; with "3",
		// launches 1 to 3 show it. A non-numeric limit throws NumberFormatException.
		if (cpt <= Integer.parseInt(tutorial.getNumber())) {
			Dialog dialog = new Dialog(myWindow.getLayoutInflater().getContext());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(Utils.getResourceIdByName(myWindow
					.getLayoutInflater().getContext().getPackageName(),
					"layout", "webview"));

			dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
			dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;

			WebView wb = (WebView) dialog.findViewById(Utils
					.getResourceIdByName(myWindow.getLayoutInflater()
							.getContext().getPackageName(), "id", "webview"));

			wb.getSettings().setJavaScriptEnabled(true);
			// The decoded HTML is loaded with JavaScript enabled, into the WebView found by the id
			// "webview".
			wb.loadData(tutorial.getContent(), "text/html", "UTF-8");

			dialog.show();
		}
	}

	private void saveStartTime() {
		// Seconds since the epoch as text; for example, 12 345 678 ms becomes "12345".
		String startTime = String.valueOf(System.currentTimeMillis() / 1000);
		Log.i("[SDK APPS-PANEL]", "date ouverture" + startTime);
		editor.putString("start_timestamp", startTime);
		editor.commit();
	}

	private static void saveStopTime() {
		String stopTime = String.valueOf(System.currentTimeMillis() / 1000);
		Log.i("[SDK APPS-PANEL]", "date fermeture" + stopTime);
		editor.putString("stop_timestamp", stopTime);
		editor.commit();
	}

	/**
	 * Sends the previous session's saved stats, if any, as one JSON POST. If the server replies
	 * "error", the old entries are merged ahead of this session's arrays, so the next save keeps
	 * them for another attempt.
	 */
	private void processStartStats() {
		// création de l'objet stats
		apStats = new APStats(myWindow.getLayoutInflater().getContext());

		// Resets the stored "old_view" entry to an empty string at the start of each connected
		// launch.
		editor.putString("old_view", "");
		editor.commit();

		apStats.loadOldArrays();

		// si on a des stats de la session précédente
		if (apStats.oldEventArray.size() > 0
				|| apStats.oldOpenArray.size() > 0
				|| apStats.oldParcoursArray.size() > 0) {

			Log.i("[SDK APPS-PANEL]", "Envoi des stats de la session précédente");

			String jsonArray = apStats.makeStringJSONArray();

			// construction de l'url
			String url = "http://stats." + Parameters.getAppName()
					+ ".mobilehub.example/index.php?key=" + Parameters.getAppKey()
					+ "&deviceuid=" + Parameters.getDeviceUID()
					+ "&action=" + "c3RhdHNvZmZsaW5l";

			String send = apStats.sendAPStatsByPost(url, jsonArray);

			// on affiche la réponse
			Log.i("[SDK APPS-PANEL]  ", "WS STAT reponse =" + send);

			// si il y a eu une erreur, on remet les anciens tableaux
			if (send.equals("error")) {

				// Appends current entries after the old ones and replaces the live list with the
				// result; old [a] plus current [b] becomes [a, b].
				for (String open : APStats.openArray)
					apStats.oldOpenArray.add(open);
				APStats.openArray = new ArrayList<String>(
						apStats.oldOpenArray);

				for (String event : APStats.eventArray)
					apStats.oldEventArray.add(event);
				APStats.eventArray = new ArrayList<String>(
						apStats.oldEventArray);

				for (String parcours : APStats.parcoursArray)
					apStats.oldParcoursArray.add(parcours);
				APStats.parcoursArray = new ArrayList<String>(
						apStats.oldParcoursArray);
			}
		}
	}

	/**
	 * Saves the stop time and persists this session's stats. When there was no connection at
	 * start, apStats is still null, so the old arrays are loaded and prepended to the current
	 * ones; old [a] plus current [b] becomes [a, b], and unsent data carries over to the next
	 * launch.
	 */
	private static void processEndStats() {
		saveStopTime();
		if (apStats == null) { // lancement sans connexion : stats de la session ajoutées aux anciennes
			apStats = new APStats(myWindow.getLayoutInflater().getContext());
			apStats.loadOldArrays();
			APStats.openArray.addAll(0, apStats.oldOpenArray);
			APStats.eventArray.addAll(0, apStats.oldEventArray);
			APStats.parcoursArray.addAll(0, apStats.oldParcoursArray);
		}
		apStats.registerOpenInAppsPanel(myWindow.getLayoutInflater().getContext());

		apStats.saveArrays();
	}
}

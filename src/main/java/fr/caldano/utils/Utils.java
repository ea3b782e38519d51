package fr.caldano.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	/** Vrai si un réseau est connecté. */
	public static boolean verifieConnexion(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** Nom du type de la connexion active (WIFI, MOBILE...), chaîne vide sans réseau. */
	public static String typeConnection(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "" : info.getTypeName();
	}

	/** Identifiant de la ressource R.className.name du package donné, 0 si elle n'existe pas. */
	public static int getResourceIdByName(String packageName, String className, String name) {
		try {
			return Class.forName(packageName + ".R$" + className).getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}

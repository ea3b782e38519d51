package fr.caldano;

import android.util.Log;

import fr.caldano.utils.Base64;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.URL;

/**
 * Gestion des crashs : envoie la trace de l'exception au web service quand le
 * rapport de crash est activé, puis la transmet au gestionnaire installé avant lui.
 */
public class CustomExceptionHandler implements UncaughtExceptionHandler {

	private final UncaughtExceptionHandler defaultHandler;

	public CustomExceptionHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		if (Parameters.isActivateCrashReport()) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			try {
				URL url = new URL("http://sdk." + Parameters.getAppName()
						+ ".mobilehub.example/index.php?key=" + Parameters.getAppKey()
						+ "&deviceuid=" + Parameters.getDeviceUID() + "&action="
						+ "Y3Jhc2hyZXBvcnQ=" + "&stacktrace="
						+ Base64.encodeStrtoStr(trace.toString()));
				Log.i("[SDK APPS-PANEL] CRASH-URL", "" + url);
				url.openConnection().getInputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

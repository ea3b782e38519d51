/*
 * Shows the page a push points to. The layout and view ids are found by name through Utils,
 * JavaScript is enabled, and the URL comes from the private "purl" preferences, or is empty if
 * none was stored.
 */
package fr.caldano.push;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import fr.caldano.utils.Utils;

/**
 * Page ouverte par un PUSH : affiche l'url mémorisée dans les préférences "purl".
 */
public class Webview extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceIdByName(getPackageName(), "layout", "webview"));

		WebView webView = (WebView) findViewById(Utils.getResourceIdByName(getPackageName(), "id", "webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getSharedPreferences("purl", MODE_PRIVATE).getString("url", ""));
	}
}

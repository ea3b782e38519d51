/*
 * Collects the online configuration from SAX events into strings, and is Serializable so a parsed
 * copy can be written out and read back later. The key and the name gather every text chunk of
 * their element. Each feature flag starts as "false", so a document that leaves out the element
 * leaves that feature off.
 */
package fr.caldano;

import java.io.Serializable;

/**
 * Parsing du XML de configuration en ligne de l'Apps Panel.
 * Sérialisé dans le fichier privé "conf" pour être réutilisé hors connexion.
 */
public class ConfigurationHandler extends AbstractHandler implements Serializable {

	/**
	 * A fixed serialVersionUID lets a stored copy still be read after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private String appKey;
	private String appName;
	private String pubEnabled = "false";
	private String pollsEnabled = "false";
	private String pushEnabled = "false";
	private String locationEnabled = "false";
	private String crashReportEnabled = "false";
	private String appreciationEnabled = "false";

	@Override
	public void characters(String ch) {
		// element is null between tags, so whitespace outside elements matches no branch.
		if ("APPKEY".equals(element))
			appKey = append(appKey, ch);
		else if ("APPNAME".equals(element))
			appName = append(appName, ch);
		else if ("PUB".equals(element))
			pubEnabled = ch;
		else if ("POLLS".equals(element))
			pollsEnabled = ch;
		else if ("PUSH".equals(element))
			pushEnabled = ch;
		else if ("LOCATION".equals(element))
			locationEnabled = ch;
		else if ("CRASHREPORT".equals(element))
			crashReportEnabled = ch;
		else if ("APPRECIATION".equals(element))
			appreciationEnabled = ch;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppName() {
		return appName;
	}

	public String getPubEnabled() {
		return pubEnabled;
	}

	public String getPollsEnabled() {
		return pollsEnabled;
	}

	public String getPushEnabled() {
		return pushEnabled;
	}

	public String getLocationEnabled() {
		return locationEnabled;
	}

	public String getCrashReportEnabled() {
		return crashReportEnabled;
	}

	public String getAppreciationEnabled() {
		return appreciationEnabled;
	}
}

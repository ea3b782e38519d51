package fr.caldano.pub;

import fr.caldano.AbstractHandler;

/**
 * Parsing de la pub XML de l'Apps Panel : url, image et délai d'affichage
 * (en secondes), chacun en base64.
 */
public class PubHandler extends AbstractHandler {

	private String url;
	private String picture;
	private String delay;

	@Override
	public void characters(String ch) {
		if ("URL".equals(element))
			url = append(url, ch);
		else if ("PICTURE".equals(element))
			picture = append(picture, ch);
		else if ("DELAY".equals(element))
			delay = append(delay, ch);
	}

	public String getUrl() {
		return url;
	}

	public String getPicture() {
		return picture;
	}

	public String getDelay() {
		return delay;
	}
}

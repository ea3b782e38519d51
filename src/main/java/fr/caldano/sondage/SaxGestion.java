/*
 * Downloads the polls and turns the SAX events into Sondage objects. Each getSondage call parses
 * into a new handler, so no parse state is shared between calls. startElement opens a poll on
 * SONDAGE and notes the answer id on ANSWER, characters gathers text, and endElement writes that
 * text into the poll opened last.
 */
package fr.caldano.sondage;

import android.util.Log;

import fr.caldano.AbstractHandler;
import fr.caldano.Parameters;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

/**
 * Récupération et parsing des sondages de l'Apps Panel.
 */
public class SaxGestion extends AbstractHandler {

	private final ArrayList<Sondage> sondages = new ArrayList<Sondage>();
	private Sondage sondage;
	private int idReponse;
	private String texte = "";

	/** Les sondages du web service, null s'ils n'ont pas pu être récupérés. */
	public static ArrayList<Sondage> getSondage() {
		try {
			URL url = new URL("http://sdk." + Parameters.getAppName()
					+ ".mobilehub.example/index.php?key=" + Parameters.getAppKey()
					+ "&deviceuid=" + Parameters.getDeviceUID() + "&action="
					+ "Z2V0c29uZGFnZQ==" + "&format=" + "eG1s");
			Log.i("[SDK APPS-PANEL] POLLS-URL", "" + url);

			SaxGestion gestion = new SaxGestion();
			SAXParserFactory.newInstance().newSAXParser()
					.parse(url.openConnection().getInputStream(), gestion);
			return gestion.sondages;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void startElement(String uri, String localName, Attributes attributes) {
		// Text is reset at each opening tag, so an element's value is only the text that arrived
		// since it opened.
		texte = "";
		if (localName.equals("SONDAGE")) {
			sondage = new Sondage();
			sondages.add(sondage);
		} else if (localName.equals("ANSWER")) {
			// A missing or non-numeric id throws out of parse, and getSondage then returns null.
			idReponse = Integer.parseInt(attributes.getValue("id"));
		}
	}

	@Override
	public void characters(String ch) {
		texte += ch;
	}

	@Override
	public void endElement(String uri, String localName) {
		if (localName.equals("ID"))
			sondage.setId_sondage(Integer.parseInt(texte.trim()));
		else if (localName.equals("QUESTION"))
			sondage.setQuestion(texte);
		else if (localName.equals("ANSWER"))
			sondage.getMapRep().put(idReponse, texte);
	}
}

package fr.caldano;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base des parseurs SAX du SDK : transmet le texte et le nom de chaque élément
 * (qName quand le parseur n'est pas "namespace-aware") aux méthodes simplifiées.
 */
public abstract class AbstractHandler extends DefaultHandler {

	/** Nom de l'élément ouvert, null entre deux éléments. */
	protected String element;

	public abstract void characters(String ch) throws SAXException;

	public void startElement(String uri, String localName, Attributes attributes) throws SAXException {
	}

	public void endElement(String uri, String localName) throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		characters(new String(ch, start, length));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		element = localName.length() > 0 ? localName : qName;
		startElement(uri, element, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		element = null;
		endElement(uri, localName.length() > 0 ? localName : qName);
	}

	/** Ajoute le texte reçu (éventuellement en plusieurs morceaux) à la valeur courante. */
	protected static String append(String value, String ch) {
		return value == null ? ch : value + ch;
	}
}

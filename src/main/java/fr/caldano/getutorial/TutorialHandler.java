package fr.caldano.getutorial;

import fr.caldano.AbstractHandler;

/**
 * Parsing du tutorial XML de l'Apps Panel : nombre de lancements pendant
 * lesquels il est affiché et contenu HTML en base64.
 */
public class TutorialHandler extends AbstractHandler {

	private String number;
	private String content;

	@Override
	public void characters(String ch) {
		if ("NUMBER".equals(element))
			number = append(number, ch);
		else if ("CONTENT".equals(element))
			content = append(content, ch);
	}

	public String getNumber() {
		return number;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * One poll: its id, its question (empty until set) and its answers by answer id. getMapRep hands
 * out the map itself, which the parser fills, and LinkedHashMap keeps the answers in insertion
 * order.
 */
package fr.caldano.sondage;

import java.util.LinkedHashMap;
import java.util.Map;

/** Un sondage : sa question et ses réponses (identifiant -> texte). */
public class Sondage {

	private int id_sondage;
	private String question = "";
	private final Map<Integer, String> mapRep = new LinkedHashMap<Integer, String>();

	public int getId_sondage() {
		return id_sondage;
	}

	public void setId_sondage(int id_sondage) {
		this.id_sondage = id_sondage;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public Map<Integer, String> getMapRep() {
		return mapRep;
	}
}

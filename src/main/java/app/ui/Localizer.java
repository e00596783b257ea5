package app.ui;

import java.util.Hashtable;

/**
 * Texts by language and id; a control shows the text held for its id in the current language.
 */
public class Localizer {

	public String language;
	private Hashtable texts = new Hashtable();

	public Localizer(String language) {
		this.language = language;
	}

	public void put(String language, Object textId, String text) {
		// Keys join language and id with "/", so "hello" under "de" and under "en" are held apart
		// as "de/hello" and "en/hello".
		texts.put(language + "/" + textId, text);
	}

	/**
	 * The text held for the first of the ids that has one in the current language, else text as
	 * given.
	 */
	public String translate(String text, Object[] textIds, Object[] args) {
		// Ids are tried in array order. With an empty array, the text comes back as given.
		for (int i = 0; i < textIds.length; i++) {
			String held = (String) texts.get(language + "/" + textIds[i]);
			if (held != null)
				return held;
		}
		return text;
	}
}

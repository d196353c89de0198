/*
 * Looks up translated texts for Velocity templates in the translator resource bundle, keyed by an
 * optional prefix and a Language. getInstance() returns a shared instance with no prefix.
 * getInstance(prefix, language) caches one instance per language and prefix pair in REGISTRY, so
 * repeated calls return the same object. Each lookup puts the prefix in front of the message id,
 * loads the bundle for the language and trims the text it finds. A missing key returns a fallback
 * string instead of throwing.
 */
package amadeus.tools.velocity;

import amadeus.i18n.Language;
import amadeus.tools.AmadeusResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public final class Translator {

	private static final Translator INSTANCE = new Translator();

	/**
	 * Liefert die einzige Instanz dieser Klasse.
	 *
	 * @return Instanz
	 */
	public static Translator getInstance() {

		return INSTANCE;
	}

	public static Translator getInstance(String prefix, Language language) {

		// The key joins the language name and the prefix, e.g. DE and "menu" give "DE.menu", and a
		// null prefix gives "DE.null".
		if (!REGISTRY.containsKey(language.name() + "." + prefix)) {
			REGISTRY.put(language.name() + "." + prefix, new Translator(prefix, language));
		}
		return REGISTRY.get(language.name() + "." + prefix);
	}

	private Translator() {
		super();
	}

	private String prefix = null;

	private Language language = Language.NOTSET;

	private static final Map<String, Translator> REGISTRY = new HashMap<String, Translator>();

	/**
	 * Ein Translator für eine Language Spezifisches Prefix.
	 *
	 * @param p prefix
	 * @param l Language
	 */
	private Translator(String p, Language l) {
		prefix = p;
		language = l;
	}

	private ResourceBundle getBundle(Language language) {

		return AmadeusResourceBundle.loadBundle("amadeus/tools/velocity/translator", new Locale(language.toString()));
	}

	public String trl(String messageId) {

		// An unset language falls back to DE.
		return trl(language == Language.NOTSET ? Language.DE : language, messageId);
	}

	public String trl(Language language, String messageId) {

		// E.g. prefix "menu" and id "save" look up "menu.save".
		String id = prefix == null ? messageId : prefix + "." + messageId;
		try {
			return StringUtils.trimToEmpty(getBundle(language).getObject(id).toString());
		} catch (final MissingResourceException exc) {
			// A missing key returns the language name and the bare id, e.g. "DE:save", so the gap
			// shows in the output.
			return StringUtils.trimToEmpty(language.name() + ":" + messageId);
		}
	}

	public String trl(String messageId, Object... o) {

		return trl(language, messageId, o);
	}

	/**
	 * Ersetzt die Platzhalter {0}, {1}, ... im Text durch die Parameter.
	 */
	public String trl(Language language, String messageId, Object[] o) {

		String id = (prefix == null) ? messageId : prefix + "." + messageId;
		try {
			String result = StringUtils.trimToEmpty(getBundle(language).getObject(id).toString());
			if (o != null) {
				int i = 0;
				for (final Object element : o) {
					// Each placeholder is replaced wherever it occurs, e.g. "{0} of {1}" with 3
					// and 7 becomes "3 of 7". Placeholders with no matching argument stay as
					// written.
					result = result.replace("{" + i + "}", element.toString());
					i++;
				}
			}
			return result;
		} catch (final MissingResourceException exc) {
			// Unlike the variant without arguments, a missing key returns the exception's message.
			return exc.getMessage();
		}
	}

	/**
	 * Liefert das formatierte Datum.
	 * @param date Date
	 * @return Datum
	 */
	public String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		// Gives a two-digit day and month and a four-digit year, separated by dots. A null date
		// has already returned an empty string.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale(language.name()));
		return dateFormat.format(date);
	}

	/**
	 * Liefert die formatierte Zeit.
	 * @param date Date
	 * @return Zeit
	 */
	public String formatTime(Language language, Calendar date) {
		return "";
	}

	/**
	 * Liefert das formatierte Datum und Zeit.
	 * @param date Date
	 * @return DatumUndZeit
	 */
	public String formatDateTime(Language language, Calendar date) {
		return "";
	}
}

package amadeus.tools;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Wird verwendet um ResourceBundles zu erzeugen, die ü und ä in UTF-8 kodieren.
 * 
 * Diese Klasse ist nötig, damit Properties in hardcodierter Form ü und ä enthalten dürfen.
 * Im Standard ist ResourceBundle immer für ISO 8859-1 formatiert.
 *
 */
public final class AmadeusResourceBundle extends ResourceBundle
{
	private final ResourceBundle resourceBundle;


	/**
	 * Verwendet statt {@link ResourceBundle#getBundle(String)}
	 */
	public static ResourceBundle loadBundle(String baseName)
	{
		return makeAmadeusBundle(ResourceBundle.getBundle(baseName));
	}


	/**
	 * Verwendet statt {@link ResourceBundle#getBundle(String, Locale)}
	 */
	public static ResourceBundle loadBundle(String baseName, Locale locale)
	{
		return makeAmadeusBundle(ResourceBundle.getBundle(baseName, locale));
	}


	/**
	 * Verwendet statt ResourceBundle.getBundle(String, Locale, ClassLoader)
	 */
	public static ResourceBundle loadBundle(String baseName, Locale locale, ClassLoader loader)
	{
		return makeAmadeusBundle(ResourceBundle.getBundle(baseName, locale, loader));
	}


	private static ResourceBundle makeAmadeusBundle(ResourceBundle resourceBundle)
	{
		return new AmadeusResourceBundle(resourceBundle);
	}


	/**
	 * A null bundle is rejected right away, not on first lookup.
	 */
	private AmadeusResourceBundle(ResourceBundle bundle)
	{
		if (bundle == null)
		{
			throw new NullPointerException();
		}
		this.resourceBundle = bundle;
	}


	@Override
	public Enumeration<String> getKeys()
	{
		return this.resourceBundle.getKeys();
	}


	@Override
	protected Object handleGetObject(String key)
	{
		// Intern wird das Repository in der Unicode-Kodierung UTF-8 benutzt.
		// Das ResourceBundle ist hingegen immer ISO 8859-1 kodiert.
		Object object = this.resourceBundle.getObject(key);
		// Kodiere <object> von ISO 8859-1 (am Anfang) in UTF-8 (hier nun)
		String value = (String)object;
		// The bytes were read as ISO 8859-1; turning them back into those bytes and decoding them
		// as UTF-8 restores the umlauts. Example: "ü" stored as C3 BC is read as "Ã¼" and becomes
		// "ü" again.
		String valueUTF8 = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

		return valueUTF8;
	}
}

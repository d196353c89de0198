package amadeus.tools;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Klasse zum Sortieren von Einträgen nach einem bestimmten Feld
 */
public class AmadeusComparator implements Comparator<Map<String, Object>>, Serializable
{
	private static final long serialVersionUID = 1L;
	private final String field;
	
	public AmadeusComparator(String field)
	{
		this.field = field;
	}

	@Override
	public int compare(Map<String, Object> m1, Map<String, Object> m2)
	{
		// For "number", values are compared as integers so that "9" sorts before "10"; if either
		// value is missing or not numeric, the text comparison below is used instead.
		if ("number".equals(this.field))	//Sortierung nach Nummer
		{
			try
			{
				return Integer.valueOf((String)m1.get("number")).compareTo(Integer.valueOf((String)m2.get("number")));
			}
			catch (NumberFormatException nfe)
			{
				// leer lassen, das stellt sicher dass danach alphabetisch (unten) sortiert wird
				noop();
			}
			catch (NullPointerException npe)
			{
				// leer lassen, das stellt sicher dass danach alphabetisch (unten) sortiert wird
				noop();
			}
		}

		try
		{
			// Case-insensitive text comparison; if either value is null the entries count as
			// equal.
			return String.CASE_INSENSITIVE_ORDER.compare((String)m1.get(this.field), (String)m2.get(this.field));
		}
		catch (NullPointerException npe) // Feld war nicht da oder nicht gefüllt
		{
			return 0;
		}
	}

	private void noop()
	{
		// diese leere Methode wirkt als "No Operation" und unterbindet eine Compiler-Warnung
	}
}

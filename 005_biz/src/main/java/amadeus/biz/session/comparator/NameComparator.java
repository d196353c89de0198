package amadeus.biz.session.comparator;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders mapped objects of the web session by their "name" entry, ignoring case; a missing name
 * sorts first.
 */
public class NameComparator implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		Object name1 = o1.get("name");
		Object name2 = o2.get("name");
		// A missing name compares as "", so it sorts before every non-empty name; other values
		// compare by toString().
		return String.CASE_INSENSITIVE_ORDER.compare(name1 == null ? "" : name1.toString(), name2 == null ? "" : name2.toString());
	}

}

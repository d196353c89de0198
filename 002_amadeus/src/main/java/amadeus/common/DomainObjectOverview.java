/*
 * Describes a list of lightweight entries, each holding an id, a number, a name and a map of extra
 * values. Implementations also return a view sorted by name or number, in ascending or descending
 * order.
 */
package amadeus.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface DomainObjectOverview extends List<DomainObjectOverview.Entry>, Serializable {

	public static enum SortOrder {
		ASC, DESC;
	}
	
	public static enum SortCategory {
		NAME, NUMBER;
	}

	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The id is a long here, while DomainObject ids are int.
		 */
		private final long id;
		private final int number;
		private final String name;
		private final Map<String, Object> params;
		public Entry(long id, int number, String name) {
			this.id = id;
			this.number = number;
			this.name = name;
			this.params = new HashMap<String, Object>();
		}
		/**
		 * A null params map is replaced by a new empty HashMap, so getParams never returns null
		 * for entries built by either constructor.
		 */
		public Entry(long id, int number, String name, Map<String, Object> params) {
			this.id = id;
			this.number = number;
			this.name = name;
			this.params = (params != null ? params : new HashMap<String, Object>());
		}
		public long getId() {
			return id;
		}
		public int getNumber() {
			return number;
		}
		public String getName() {
			return name;
		}
		/**
		 * Returns the field itself, not a copy, so callers can add values even though the
		 * reference is final.
		 */
		public Map<String, Object> getParams() {
			return params;
		}
	}
	
	public DomainObjectOverview sort(SortCategory cat, SortOrder order);

}

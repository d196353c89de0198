package amadeus.common.impl;

import amadeus.common.DomainObjectOverview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * <pre>
 * &lt;b&gt;File:&lt;/b&gt;          DomainObjectOverviewImpl.java
 * &lt;b&gt;Description:&lt;/b&gt;   The overview of readable domain objects of a certain class.
                      The overview provides summary information about the domain
                      objects, such as identities, numbers and names.
 * </pre>
 */
public class DomainObjectOverviewImpl extends ArrayList<DomainObjectOverview.Entry> implements DomainObjectOverview {

	/**
	 * Being an ArrayList itself, the overview is mutable and sort() reorders it in place.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new empty instance of a domain object overview.
	 */
	public DomainObjectOverviewImpl() {
		super();
	}
	
	/**
	 * Creates a new instance of a domain object overview initialized with the
	 * specified collection of domain object overview entries.
	 * 
	 * @param entries The collection of domain object overview entries
	 *        initializing this domain object overview.
	 */
	public DomainObjectOverviewImpl(final Collection<? extends Entry> entries) {
		super(entries);
	}

	/**
	 * Creates a new instance of a domain object overview with the specified
	 * initial capacity.
	 * 
	 * @param initialCapacity The initial capacity of the overview.
	 */
	public DomainObjectOverviewImpl(final int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public DomainObjectOverview sort(final SortCategory by, final SortOrder order) {
		// Sorts this list in place and returns the same instance, not a copy, so earlier
		// references see the new order.
		Collections.sort(this, new DomainObjectOverviewComparator(by, order));
		return this;
	}
	
	/**
	 * <pre>
	 * &lt;b&gt;Id File:&lt;/b&gt;     DomainObjectOverviewImpl.java
	 * &lt;b&gt;Description:&lt;/b&gt; Compares domain object overview entries. Comparism is done
	 *                  on the name or number of the domain objects by using the
	 *                  default comparism method of the underlying data type.
	 * </pre>
	 */
	private static class DomainObjectOverviewComparator implements Comparator<Entry>, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final SortCategory category;
		private final SortOrder order;

		/**
		 * Creates a new instance of a domain object overview entry comparator
		 * for a specific sort criterion and sort order. The sort criterion
		 * <code>NAME</code> sorts by name, any other criterion sorts by number.
		 * The sort order <code>ASC</code> sorts ascending, any other order
		 * sorts descending.
		 * 
		 * @param by The sort criterion.
		 * @param order The sort order.
		 */
		public DomainObjectOverviewComparator(final SortCategory by, final SortOrder order) {
			this.category = by;
			this.order = order;
		}

		@Override
		public int compare(final Entry a, final Entry b) {
			if (category == SortCategory.NAME) {
				// Names are compared with String.compareTo, so ordering is case-sensitive, and a
				// null name throws NullPointerException.
				return a.getName().compareTo(b.getName()) * (order == SortOrder.ASC ? 1 : -1);
			}
			else {
				// Any order other than ASC reverses the sign, so a null order sorts descending;
				// e.g. numbers 3 and 7 compare as 1 when descending.
				return ((Integer)a.getNumber()).compareTo(b.getNumber()) * (order == SortOrder.ASC ? 1 : -1);
			}
		}
	}
}

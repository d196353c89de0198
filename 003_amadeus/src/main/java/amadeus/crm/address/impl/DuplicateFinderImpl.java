/*
 * Singleton that loads the context organization's postal or email addresses through its
 * persistence session and clusters them. Each address not yet claimed seeds a group and collects
 * every remaining address its isDuplicate accepts. Those matches leave the pool, so no address
 * lands in two groups, and only groups of two or more are returned.
 */
package amadeus.crm.address.impl;

import amadeus.common.ApplicationContext;
import amadeus.crm.address.Address;
import amadeus.crm.address.DuplicateFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DuplicateFinderImpl implements DuplicateFinder {
	
	private static DuplicateFinder instance = new DuplicateFinderImpl();

	public static DuplicateFinder getInstance()  {
		return instance;
	}
	
	private DuplicateFinderImpl() {
		
	}

	@SuppressWarnings("unchecked")
	public List<Collection<Address>> findDuplicates(ApplicationContext appctx, Address.AddressType type) {
		List<Collection<Address>> duplicates = new ArrayList<Collection<Address>>();
		List<Address> addresses;
		switch (type) {
		case POSTAL:
			addresses = appctx.getPersistencySession().createQuery("FROM PostalAddress WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).list();
			break;
		case EMAIL:
			addresses = appctx.getPersistencySession().createQuery("FROM EmailAddress WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).list();
			break;
		// Telephone and electronic kinds load nothing, so the result is an empty list.
		default:
			addresses = new ArrayList<Address>();
			break;
		}
		List<Address> bucket = new ArrayList<Address>(addresses);
		for (Address address : addresses) {
			// This skips addresses already claimed by an earlier group; contains and remove both
			// rely on equals.
			if (bucket.contains(address)) {
				bucket.remove(address);
				Collection<Address> thisone = new ArrayList<Address>();
				thisone.add(address);
				// The loop runs over a copy because matches are removed from bucket inside it.
				Collection<Address> bskt = new ArrayList<Address>(bucket);
				for (Address candidate : bskt) {
					if (address.isDuplicate(candidate)) {
						thisone.add(candidate);
						bucket.remove(candidate);
					}
				}
				// For addresses A, B and C where A matches only C, A seeds [A, C]; B then stands
				// alone and is dropped, so one group is returned.
				if (thisone.size() > 1) {
					duplicates.add(thisone);
				}
			}
		}
		return duplicates;
	}

}

/*
 * Groups the current organization's postal or e-mail addresses into sets of duplicates. The
 * addresses are loaded through the context's persistency session and filtered by the context's
 * organization id. Each group is built by comparing one address against every address not yet
 * placed. Only groups with two or more members are returned.
 */
package amadeus.crm.address.impl;

import amadeus.common.ApplicationContext;
import amadeus.crm.address.Address;
import amadeus.crm.address.DuplicateFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An implementation of DuplicateFinder, grouping the addresses of an organization into sets of duplicates.
 *
 */
public final class DuplicateFinderImpl implements DuplicateFinder
{
	private static DuplicateFinder instance = new DuplicateFinderImpl();

	/**
	 * Singleton constructor.
	 */
	private DuplicateFinderImpl() {
	}
	
	/**
	 * Return the instance of this singleton class.
	 * @return the DuplicateFinderImpl instance.
	 */
	public static DuplicateFinder getInstance() {
		return DuplicateFinderImpl.instance;
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.crm.address.DuplicateFinder#findDuplicates(amadeus.common.ApplicationContext, amadeus.crm.address.Address.AddressType)
	 */
	@SuppressWarnings("unchecked")
	public List<Collection<Address>> findDuplicates(final ApplicationContext appctx, final Address.AddressType type)
	{
		List<Collection<Address>> duplicates = new ArrayList<Collection<Address>>();
		List<Address> addresses;
		
		switch (type)
		{
			case POSTAL:
				addresses = (List<Address>)appctx.getPersistencySession()
						.createQuery("FROM PostalAddress WHERE organization_id = :orgId")
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				break;

			case EMAIL:
				addresses = (List<Address>)appctx.getPersistencySession()
						.createQuery("FROM EmailAddress WHERE organization_id = :orgId")
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				break;

			// Any type other than POSTAL or EMAIL gives an empty list, and so an empty result.
			default:
				addresses = new ArrayList<Address>();
				break;
		}

		// find duplicates
		List<Address> bucket = new ArrayList<Address>(addresses);
		for (Address address : addresses)
		{
			// The bucket holds addresses not yet placed in a group. An address already taken as an
			// earlier address's duplicate is skipped, so each address ends up in at most one
			// group.
			if (bucket.contains(address)) 
			{
				bucket.remove(address);
				Collection<Address> thisone = new ArrayList<Address>();
				thisone.add(address);
				// Iterating over a copy lets matches be removed from the bucket without a
				// ConcurrentModificationException. Only the group's first address is compared. If
				// A matches B and B matches C but A does not match C, C stays out of A's group.
				for (Address candidate : new ArrayList<Address>(bucket))
				{
					if (address.isDuplicate(candidate)) 
					{
						thisone.add(candidate);
						bucket.remove(candidate);
					}
				}
				// Groups of one are dropped, so an address with no duplicate never appears in the
				// result.
				if (thisone.size() > 1) 
					duplicates.add(thisone);
			}
		}
		
		return duplicates;
	}
}

/*
 * Singleton that reads, creates, saves and removes profile-address relations through the
 * persistency session of the ApplicationContext it is given. Every lookup is limited to the
 * context's organization. Profiles and addresses are matched by both id and the name of their
 * type, so equal ids of different types never mix. makeRelation assigns the entity its key before
 * saving it: the organization comes from the context and the id from getNextAvailableId, which
 * reuses the first free number.
 */
package amadeus.crm.relation.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.impl.AmadeusPK;
import amadeus.crm.address.Address;
import amadeus.crm.definitions.Language;
import amadeus.crm.profile.Profile;
import amadeus.crm.relation.ProfileAddressRelation;
import amadeus.crm.relation.ProfileAddressRelationManager;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

/**
 * Default implementation for the <code>ProfileAddressRelationManager</code> interface.
 */
public final class ProfileAddressRelationManagerImpl implements ProfileAddressRelationManager {
	/** Profile address relation manager singleton instance. */
	private static ProfileAddressRelationManager instance = new ProfileAddressRelationManagerImpl();
	
	private ProfileAddressRelationManagerImpl() {
		// singleton
	}

	/**
	 * Get instance method of the profile address relation manager singleton.
	 * @return The profile address relation manager singleton instance.
	 */
	public static ProfileAddressRelationManager getInstance() {
		return instance;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProfileAddressRelation[] getRelations(final ApplicationContext appctx, final Profile profile) {
		// The type is compared as the enum's name() string, so a relation is found only when both
		// profile id and profile type match; no match yields an empty array.
		final List<ProfileAddressRelation> list = appctx.getPersistencySession().createQuery("FROM ProfileAddressRelation WHERE organization_id = :orgId AND profile_id = :profileId AND profile_type = :profileType")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("profileId", profile.getId())
			.setParameter("profileType", profile.getType().name()).list();
		return list.toArray(new ProfileAddressRelation[list.size()]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProfileAddressRelation[] getRelations(final ApplicationContext appctx, final Address address) {
		final List<ProfileAddressRelation> list = appctx.getPersistencySession().createQuery("FROM ProfileAddressRelation WHERE organization_id = :orgId AND address_id = :addressId AND address_type = :addressType")
			.setParameter("orgId", appctx.getOrganizationId())
			.setParameter("addressId", address.getId())
			.setParameter("addressType", address.getType().name()).list();
		return list.toArray(new ProfileAddressRelation[list.size()]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProfileAddressRelation getRelations(final ApplicationContext appctx, final int id) {
		// The key combines the given id with the context's organization, so a relation of another
		// organization with the same id is never returned.
		final AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());
		return (ProfileAddressRelation) appctx.getPersistencySession().load(ProfileAddressRelationImpl.class, pk);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProfileAddressRelation makeRelation(final ApplicationContext appctx, final Profile profile, final Address address, final Language primaryLanguage) {
		final ProfileAddressRelationImpl rel = new ProfileAddressRelationImpl();
		// The id is taken before save; its query locks the rows it reads, so a concurrent creation in
		// the same organization waits for this transaction and then sees its row.
		rel.setId(getNextAvailableId(appctx));
		// The organization comes from the same context as the id query, so the new key's two parts
		// belong together.
		rel.setOrganization(appctx.getOrganization());
		rel.setProfile(profile);
		rel.setAddress(address);
		rel.setPrimaryLanguage(primaryLanguage);
		appctx.getPersistencySession().save(rel);
		return rel;
	}

	private int getNextAvailableId(final ApplicationContext appctx) {
		try {
			// Finds the first gap in the organization's ids: each row whose id + 1 has no row in
			// the same organization yields id + 1, and the smallest wins. With ids 1, 2, 3, 5 the
			// candidates are 4 and 6, so 4 is returned. Numbers below the lowest existing id are
			// never produced; with ids 2 and 3 the result is 4.
			final List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT s1.id + 1 as nextnumber" +
				" FROM ProfileAddressRelations s1 LEFT JOIN ProfileAddressRelations s2 ON s1.id = s2.id - 1" +
				" AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId" +
				" ORDER BY nextnumber ASC FOR UPDATE")
				.setParameter("orgId", appctx.getOrganizationId())
				.setCacheable(false).list();
			final BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
			// An organization without relations gives an empty list, so its first relation gets id
			// 1.
			return nextnumber != null ? nextnumber.intValue() : 1;
		}
		catch (final NoResultException exc) {
			// A NoResultException is handled the same way as the empty list, also giving 1.
			return 1;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveRelation(final ApplicationContext appctx, final ProfileAddressRelation relation) {
		appctx.getPersistencySession().save(relation);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeRelation(final ApplicationContext appctx, final ProfileAddressRelation relation) {
		// No organization check is made here; the relation is removed as given.
		appctx.getPersistencySession().remove(relation);
	}
}

/*
 * A single shared instance runs profile-address relation queries against the persistence session
 * of the given ApplicationContext, and every query is restricted to that context's organization
 * id. Lookups by profile or address match both the id and the enum name of the type, because the
 * entity stores the type as a string. makeRelation builds an entity with a full key and saves it
 * in one step. It takes the id from getNextAvailableId, which locks the organization's existing
 * rows.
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

public final class ProfileAddressRelationManagerImpl implements ProfileAddressRelationManager {

  /**
   * Created eagerly when the class loads; the private constructor keeps it the only instance.
   */
  private static ProfileAddressRelationManager  instance = new ProfileAddressRelationManagerImpl();

  private ProfileAddressRelationManagerImpl() {

  }

  public static ProfileAddressRelationManager getInstance() {
    return instance;
  }

  @SuppressWarnings("unchecked")
  @Override
  public ProfileAddressRelation[] getRelations(ApplicationContext appctx, Profile profile) {
    List <ProfileAddressRelation> list = appctx
            .getPersistencySession()
            .createQuery(
                         "FROM ProfileAddressRelation WHERE organization_id = :orgId AND profile_id = :profileId AND profile_type = :profileType")
            .setParameter("orgId", appctx.getOrganizationId()).setParameter("profileId", profile.getId())
            .setParameter("profileType", profile.getType().name()).list();
    return list.toArray(new ProfileAddressRelation[list.size()]);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ProfileAddressRelation[] getRelations(ApplicationContext appctx, Address address) {
    List <ProfileAddressRelation> list = appctx
            .getPersistencySession()
            .createQuery(
                         "FROM ProfileAddressRelation WHERE organization_id = :orgId AND address_id = :addressId AND address_type = :addressType")
            .setParameter("orgId", appctx.getOrganizationId()).setParameter("addressId", address.getId())
            .setParameter("addressType", address.getType().name()).list();
    return list.toArray(new ProfileAddressRelation[list.size()]);
  }

  @Override
  public ProfileAddressRelation getRelations(ApplicationContext appctx, int id) {
    // Rebuilds the composite key from the id and the context's organization, so a relation with
    // the same id in another organization is never reached.
    AmadeusPK pk = new AmadeusPK();
    pk.setAmadeusId(id);
    pk.setAmadeusOrganizationId(appctx.getOrganizationId());
    return (ProfileAddressRelation) appctx.getPersistencySession().load(ProfileAddressRelationImpl.class, pk);
  }

  @Override
  public ProfileAddressRelation makeRelation(ApplicationContext appctx, Profile profile, Address address,
                                             Language primaryLanguage) {
    ProfileAddressRelationImpl rel = new ProfileAddressRelationImpl();
    // The key is assigned here, not generated, so the id and organization must be set before save.
    // Uniqueness of the id depends on the row lock from getNextAvailableId, which lasts until this
    // transaction ends.
    rel.setId(getNextAvailableId(appctx));
    rel.setOrganization(appctx.getOrganization());
    rel.setProfile(profile);
    rel.setAddress(address);
    // The secondary language and the roles are left unset here.
    rel.setPrimaryLanguage(primaryLanguage);
    appctx.getPersistencySession().save(rel);
    return rel;
  }

  /**
   * Returns the lowest free id that directly follows an existing id of this organization, so gaps
   * get reused. Example: ids 1, 2, 4 give 3; ids 1, 2, 3 give 4. When the organization has no rows
   * it returns 1. Gaps below the smallest existing id are never found: ids 2, 3 give 4. The rows
   * read are locked, so a concurrent caller waits for this transaction and then sees its row.
   */
  private int getNextAvailableId(ApplicationContext appctx) {
    try {
      @SuppressWarnings("unchecked")
      List <BigInteger> result = appctx
              .getPersistencySession()
              .createNativeQuery(
                                 "SELECT s1.id + 1 as nextnumber FROM ProfileAddressRelations s1 LEFT JOIN ProfileAddressRelations s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC FOR UPDATE")
              .setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
      // The query sorts ascending, so the first element is the lowest candidate. intValue keeps
      // only the low 32 bits if the value exceeds the int range.
      BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
      return nextnumber != null ? nextnumber.intValue() : 1;
    }
    catch (NoResultException exc) {
      return 1;
    }
  }

  @Override
  public void saveRelation(ApplicationContext appctx, ProfileAddressRelation relation) {
    appctx.getPersistencySession().save(relation);
  }

  @Override
  public void removeRelation(ApplicationContext appctx, ProfileAddressRelation relation) {
    // Deletes through the session; the row disappears when the session flushes.
    appctx.getPersistencySession().remove(relation);
  }

}

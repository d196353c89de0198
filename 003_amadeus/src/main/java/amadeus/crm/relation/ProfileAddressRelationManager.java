/*
 * Service contract for finding, creating, saving and deleting profile-address relations. The two
 * array lookups return the relations of one profile or of one address. The int overload fetches a
 * single relation by its id. makeRelation assigns an id and persists the new relation in the same
 * call, so saveRelation is left for relations that already exist.
 */
package amadeus.crm.relation;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.crm.address.Address;
import amadeus.crm.definitions.Language;
import amadeus.crm.profile.Profile;

public interface ProfileAddressRelationManager extends BusinessService {
  
  public ProfileAddressRelation[] getRelations(ApplicationContext appctx, Profile profile);
  public ProfileAddressRelation[] getRelations(ApplicationContext appctx, Address address);
  public ProfileAddressRelation   getRelations(ApplicationContext appctx, int id);
  public ProfileAddressRelation makeRelation(ApplicationContext appctx, Profile profile, Address address,
                                             Language primaryLanguage);
  public void saveRelation(ApplicationContext appctx, ProfileAddressRelation relation);
  public void removeRelation(ApplicationContext appctx, ProfileAddressRelation relation);
  
}

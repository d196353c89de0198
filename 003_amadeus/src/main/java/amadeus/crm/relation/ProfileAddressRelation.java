/*
 * Declares the link between one profile and one address, with its roles, a primary language and a
 * secondary language. Profile and address are read with an ApplicationContext, which lets the
 * entity implementation keep only a type and an id for each end and load the object when first
 * asked.
 */
package amadeus.crm.relation;

import amadeus.common.ApplicationContext;
import amadeus.crm.address.Address;
import amadeus.crm.definitions.Language;
import amadeus.crm.profile.Profile;
import amadeus.crm.role.RelationRole;

import java.util.Collection;

public interface ProfileAddressRelation extends Relation {
  
  public Profile getProfile(           ApplicationContext appctx               );
  public Address getAddress(           ApplicationContext appctx               );
  public Collection <RelationRole> getRoles(                                   );
  public Language getPrimaryLanguage(                                          );
  public void setPrimaryLanguage(      Language primaryLanguage                );
  public Language getSecondaryLanguage(                                        );
  public void setSecondaryLanguage(    Language secondaryLanguage              );
  
}

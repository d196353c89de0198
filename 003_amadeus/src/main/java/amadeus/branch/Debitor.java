package amadeus.branch;

import amadeus.common.DomainObject;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.profile.JuristicPerson;
import amadeus.crm.profile.NaturalPerson;

/**
 * A debitor.
 */

public interface Debitor extends DomainObject {

  /**
   * A Natural Person, see {@link NaturalPerson}
   */
  NaturalPerson getNaturalPerson();

  /**
   * A debitor may hold a natural person, a juristic person or both; this interface does not make
   * them exclusive.
   */
  void setNaturalPerson(NaturalPerson naturalPerson);

  /**
   * A Juristic Person, see {@link JuristicPerson}
   */
  JuristicPerson getJuristicPerson();

  void setJuristicPerson(JuristicPerson juristicPerson);

  PostalAddress getPostalAddress();

  void setPostalAddress(PostalAddress postalAddress);

  /** a code */
  String getCode();

  void setCode(String code);

  /** the source system of this debitor */
  String getSourceSystem();

  void setSourceSystem(String sourceSystem);

  /** the id of this debitor in the source system */
  String getSourceId();

  /**
   * Together with getSourceSystem, this names the record in the system the debitor came from.
   */
  void setSourceId(String sourceId);


}

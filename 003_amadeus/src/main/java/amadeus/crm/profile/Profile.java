/*
 * Base contract for both profile kinds, giving which kind a profile is and its source number.
 */
package amadeus.crm.profile;

import amadeus.common.DomainObject;

public interface Profile extends DomainObject
  {
    public enum ProfileType
      {
        NATURAL_PERSON, JURISTIC_PERSON;
      }

    public ProfileType getType();

    public Integer getSourceNumber();

    public void setSourceNumber(Integer sourcenumber);

  }

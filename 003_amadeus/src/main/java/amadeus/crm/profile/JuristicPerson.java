/*
 * Profile contract for a company, holding a company name and a collection of natural-person
 * members that callers add and remove.
 */
package amadeus.crm.profile;

import amadeus.crm.profile.impl.NaturalPersonImpl;

import java.util.Collection;

public interface JuristicPerson extends Profile
  {

    public Collection<NaturalPersonImpl> getMembers();

    public void removeMember(NaturalPersonImpl member);

    public void addMember(NaturalPersonImpl member);

    void setCompanyname(String companyname);

    String getCompanyname();

  }

/*
 * Profile contract for a human: first, middle and last name, plus PIN records, roles and the
 * companies the person belongs to. PINs come back as an array, while roles and companies come back
 * as collections whose add and remove methods take the implementation types.
 */
package amadeus.crm.profile;

import amadeus.crm.profile.impl.JuristicPersonImpl;
import amadeus.crm.profile.impl.NaturalPersonRoleImpl;

import java.util.Collection;

public interface NaturalPerson extends Profile
  {

    public String getFirstName();

    public void setFirstName(String firstName);

    public String getMiddleName();

    public void setMiddleName(String middleName);

    public String getLastName();

    public void setLastName(String lastName);

    public NaturalPersonPin[] getPins();

    public void removePin(NaturalPersonPin pin);

    public NaturalPersonPin addPin(String type, String pin);

    Collection<NaturalPersonRoleImpl> getRoles();

    void addRole(NaturalPersonRoleImpl role);

    void removeRole(NaturalPersonRoleImpl role);

    public Collection<JuristicPersonImpl> getCompanies();

    public void addCompany(JuristicPersonImpl company);

    public void removeCompany(JuristicPersonImpl company);

  }

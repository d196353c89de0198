/*
 * Declares one waiter's membership in a team instance. It holds the waiter and person, the
 * instance, a role, and opening and closing times. Like WaiterTeamInstance, it exposes id and
 * organization as getters only.
 */
package amadeus.branch.teams;

import amadeus.branch.Waiter;
import amadeus.common.Organization;
import amadeus.crm.profile.NaturalPerson;

import java.io.Serializable;
import java.util.Date;

public interface WaiterTeamMembership extends Serializable {

    public int getId();

    public Organization getOrganization();

    public Waiter getWaiter();

    public void setWaiter(Waiter waiter);

    public NaturalPerson getPerson();

    public void setPerson(NaturalPerson person);

    public WaiterTeamInstance getInstance();

    public void setInstance(WaiterTeamInstance instance);

    public WaiterTeamRole getRole();

    public void setRole(WaiterTeamRole role);

    public Date getOpeningTime();

    public void setOpeningTime(Date opened);

    public Date getClosingTime();

    public void setClosingTime(Date closed);

}

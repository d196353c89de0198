/*
 * Declares the accessors for one instance of a waiter team. It holds the team, an AUTO or MANUAL
 * type, the opening and closing times, and the waiter and person who opened and closed it. Id and
 * organization are getters only, so implementations decide how identity is assigned. It extends
 * Serializable.
 */
package amadeus.branch.teams;

import amadeus.branch.Waiter;
import amadeus.common.Organization;
import amadeus.crm.profile.NaturalPerson;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface WaiterTeamInstance extends Serializable {

    public int getId();

    public Organization getOrganization();

    public WaiterTeam getTeam();

    public void setTeam(WaiterTeam team);

    public WaiterTeamInstanceType getType();

    public void setType(WaiterTeamInstanceType type);

    public Date getOpeningTime();

    public void setOpeningTime(Date opened);

    public Date getClosingTime();

    public void setClosingTime(Date closed);

    public Waiter getOpeningWaiter();

    public void setOpeningWaiter(Waiter openingWaiter);

    public Waiter getClosingWaiter();

    public void setClosingWaiter(Waiter closingWaiter);

    public NaturalPerson getOpeningPerson();

    public void setOpeningPerson(NaturalPerson openingPerson);

    public NaturalPerson getClosingPerson();
    
    public void setClosingPerson(NaturalPerson closingPerson);

    public List<String> getTeamTables();

}

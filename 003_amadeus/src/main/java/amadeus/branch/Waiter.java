/*
 * Declares a waiter as a domain object with an operations profile, a role, a team, a drawer
 * number, a provision percent and its own named parameters, and links it to a natural person.
 */
package amadeus.branch;

import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.crm.profile.NaturalPerson;

public interface Waiter extends DomainObject {

	OperationsProfile getProfile();

	void setProfile(OperationsProfile profile);

	boolean isMasterWaiter();

	/**
	 * Needs an application context to return the person, while getPersonId needs none, so reading
	 * only the id takes no context.
	 */
	NaturalPerson getPerson(ApplicationContext applicationContext);

	Integer getPersonId();

	void setPerson(NaturalPerson person);

	WaiterRole getWaiterRole();

	void setWaiterRole(WaiterRole waiterRole);

	WaiterTeam getTeam();

	void setTeam(WaiterTeam team);

	Parameter[] getAllParameters();

	Parameter makeParameter();

	void addParameter(Parameter parameter);

	void removeParameter(Parameter parameter);

	void removeAllParameters();

	Parameter getParameter(String name);

	int getDrawerNumber();

	void setDrawerNumber(int drawerNumber);

	void setProvisionPercent(long provisionPercent);

	long getProvisionPercent();
}

package amadeus.permissions;

import amadeus.authentication.GlobalUser;
import amadeus.common.DomainObject;

/**
 * Ein User bettet einen GlobalUser mit den Informationen zu seiner 
 * Org ein und lagert zugleich das gruppieren von Leuten in eine Gruppe aus.
 * 
 */
public interface User extends DomainObject {

	public String getUsername();
	public String getPassword();
	public void setUsername(String username);
	public void setPassword(String password);
	public GlobalUser getGlobalUser();
	public void setGlobalUser(GlobalUser globalUser);
	/**
	 * The group through which the user receives its permissions.
	 */
	public Group getGroup();
	public void setGroup(Group group);

}

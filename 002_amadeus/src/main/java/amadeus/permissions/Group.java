package amadeus.permissions;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

/**
 * Diese Schnittstelle lagert die Gruppen aus. Sie haben die Mï¿½glichkeit, eine Gruppenpermission zu erzeugen 
 * und diesen permissions anzuhï¿½ngen oder zu lï¿½schen.
 * 
 */
public interface Group extends DomainObject {
	
	public Permission[] getPermissions();
	public void addPermission(Permission permission);
	public void removePermission(Permission permission);
	/**
	 * Creates a permission that is already linked to this group.
	 */
	public Permission makePermission(ApplicationContext appctx);
	
}

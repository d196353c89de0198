package amadeus.permissions;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

/**
 * Dieses Objekt beinhaltet alle Regeln, die für ein bestimmtes Organisationsobjekt 
 * gelten. Es wird diesen Objekten entweder direkt oder 
 * über die Gruppe zugeordnet.
 * 
 */

public interface Permission extends DomainObject {
	
	public PermissionRule[] getPermissionRules(ApplicationContext appctx);
	public void addPermissionRule(ApplicationContext appctx, PermissionRule rule);
	public void removePermissionRule(ApplicationContext appctx, PermissionRule rule);
	/**
	 * Creates a rule for the given service or object subject.
	 */
	public PermissionRule makePermissionRule(ApplicationContext appctx, PermissionSubject subject);

	/**
	 * Permissions can be assigned through a group.
	 */
	public Group getGroup();
	public void setGroup(Group group);
}

package amadeus.permissions;

import amadeus.common.ApplicationContext;

/**
 * Gibt an, welche Objektklassen mit welchen Kriterien 
 * bearbeitet werden dï¿½rfen. Das erfolgt ï¿½ber das Objekt {@link PermissionCriteria}.
 * 
 */
public interface ObjectPermissionRule extends PermissionRule {
	public ObjectAccessMode[] getAccessMode();
	public ObjectPermissionSubject getSubject();
	public PermissionCriteria[] getPermissionCriterias();
	public void addPermissionCriteria(PermissionCriteria permissionCriteria);
	public void removePermissionCriteria(PermissionCriteria permissionCriteria);
	/**
	 * Builds a criteria with the given operator and range text.
	 */
	public PermissionCriteria makePermissionCriteria(ApplicationContext appctx, PermissionOperator operator, String criteria);
	
}

package amadeus.permissions;

import amadeus.common.DomainObject;

/**
 * Gibt an, welche Objekte als Subjekt in einer rule einer permission
 * zugrundeliegen.
 * 
 */

public interface ObjectPermissionSubject extends PermissionSubject {
	/**
	 * Object subjects are always domain object types.
	 */
	@Override
	public Class<? extends DomainObject> getType();
}

package amadeus.permissions;

import amadeus.common.BusinessService;

/**
 * Gibt an, welche Services wir explizit abzuarbeiten wollen. 
 * 
 */

public interface ServicePermissionSubject extends PermissionSubject {
	/**
	 * The actions that rules for this service can enable.
	 */
	public ServiceAction[] getAvailableActions();
	@Override
	public Class<? extends BusinessService> getType();

}

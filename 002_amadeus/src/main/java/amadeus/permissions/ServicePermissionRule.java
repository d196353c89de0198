/*
 * Rule type for service subjects: it keeps which actions of the subject are enabled with which
 * access mode, also looked up by action name, and adds or removes such grants within an
 * application context.
 */
package amadeus.permissions;

import amadeus.common.ApplicationContext;

import java.util.Map;

/**
 * Gibt an, welche Servicemethoden welche ExecuteRights haben.
 * 
 */

public interface ServicePermissionRule extends PermissionRule {
	public ServicePermissionSubject getSubject();
	public Map<ServiceAction, ServiceAccessMode> getEnabledActions();
	public Map<String, ServiceAction> getEnabledActionsName();
	public void addServicePermission(ApplicationContext appctx,
			ServiceAction serviceAction, ServiceAccessMode accessmode);
	
	public void removeServicePermission(ApplicationContext appctx,
			ServiceAction serviceAction, ServiceAccessMode accessmode);
	
}

/*
 * Declares a business service that builds a PermissionRule linking a permission subject to a
 * permission within an application context.
 */
package amadeus.permissions.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionRule;
import amadeus.permissions.PermissionSubject;

public interface PermissionRuleManager extends BusinessService {
	public PermissionRule newInstance(ApplicationContext applicationContext, PermissionSubject subject, Permission perm);
}

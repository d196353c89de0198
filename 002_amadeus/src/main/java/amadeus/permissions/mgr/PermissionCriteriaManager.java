/*
 * Declares a business service that creates a PermissionCriteria from an operator and a name.
 */
package amadeus.permissions.mgr;

import amadeus.common.BusinessService;
import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;

public interface PermissionCriteriaManager extends BusinessService {
	public PermissionCriteria newInstance(PermissionOperator operator, String name);
}

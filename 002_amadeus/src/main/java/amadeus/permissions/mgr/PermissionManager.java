/*
 * Declares three isAllowed checks of what a context may use: a domain object, with or without an
 * object access mode, or a named action of a business service under a service access mode.
 */
package amadeus.permissions.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.DomainObject;
import amadeus.permissions.ObjectAccessMode;
import amadeus.permissions.ServiceAccessMode;

public interface PermissionManager extends BusinessService {
    public boolean isAllowed(ApplicationContext applicationContext, DomainObject object);
    public boolean isAllowed(ApplicationContext applicationContext, DomainObject object, ObjectAccessMode objAccessMode);
    public boolean isAllowed(ApplicationContext applicationContext, BusinessService service, ServiceAccessMode servAccessMode, String action);
}

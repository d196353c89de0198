/*
 * Declares lookups that map a domain class, or its name, to its PermissionSubject within an
 * application context, plus a check whether permission handling is enabled for a class.
 */
package amadeus.permissions.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.permissions.PermissionSubject;

public interface PermissionSubjectRegistryManager extends BusinessService {
    public PermissionSubject getPermissionSubjectForClass(ApplicationContext applicationContext, Class<?> adomainClass);

    public PermissionSubject getPermissionSubjectForName(ApplicationContext applicationContext, String domainClassName);

    public boolean isPermissionHandlingEnabledFor(ApplicationContext applicationContext, Class<?> domainClass);
}

/*
 * Builds permission rules, picking the rule class from the subject's mode and stamping each rule
 * with the organization id taken from the application context; one eagerly created instance serves
 * every caller.
 */
package amadeus.permissions.impl.mgr;

import amadeus.common.ApplicationContext;
import amadeus.permissions.ObjectPermissionSubject;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionRule;
import amadeus.permissions.PermissionSubject;
import amadeus.permissions.PermissionSubjectMode;
import amadeus.permissions.ServicePermissionSubject;
import amadeus.permissions.impl.ObjectPermissionRuleImpl;
import amadeus.permissions.impl.ServicePermissionRuleImpl;
import amadeus.permissions.mgr.PermissionRuleManager;

public final class PermissionRuleManagerImpl implements PermissionRuleManager {

  private static PermissionRuleManagerImpl instance = new PermissionRuleManagerImpl();

  private PermissionRuleManagerImpl() {
  }

  public static PermissionRuleManager getInstance() {
    return instance;
  }

  @Override
  public PermissionRule newInstance(ApplicationContext appctx, PermissionSubject subject, Permission permission) {

    // The mode decides the cast: a SERVICE subject must be a ServicePermissionSubject and an
    // OBJECT subject an ObjectPermissionSubject, or the cast throws ClassCastException.
    if (subject.getModus() == PermissionSubjectMode.SERVICE) {
      return new ServicePermissionRuleImpl(appctx.getOrganizationId(), (ServicePermissionSubject) subject, permission);
    } else if (subject.getModus() == PermissionSubjectMode.OBJECT) {
      return new ObjectPermissionRuleImpl(appctx.getOrganizationId(), (ObjectPermissionSubject) subject, permission);
    }

    // Any other mode gives null, so callers must check the result.
    return null;
  }
}

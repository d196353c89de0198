/*
 * Decides whether the current user of an application context may access a domain object or run a
 * named action on a business service, by walking the permissions of the user's group. Both
 * detailed checks require a user and a group, then find the permission subject for the object's or
 * service's class through a manager fetched by name from the application controller. Object checks
 * default to allow when no subject exists or no criterion decides; service checks default to deny
 * when no rule names the action.
 */
package amadeus.permissions.impl.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.BusinessService;
import amadeus.common.DomainObject;
import amadeus.permissions.ObjectAccessMode;
import amadeus.permissions.ObjectPermissionRule;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;
import amadeus.permissions.PermissionRule;
import amadeus.permissions.PermissionSubject;
import amadeus.permissions.ServiceAccessMode;
import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServicePermissionRule;
import amadeus.permissions.mgr.PermissionManager;
import amadeus.permissions.mgr.PermissionSubjectManager;
import amadeus.permissions.mgr.PermissionSubjectRegistryManager;

import java.util.Arrays;
import java.util.Map;

public final class PermissionManagerImpl implements PermissionManager {

  /**
   * Created eagerly at class load; the private constructor leaves getInstance as the only way to
   * obtain an instance.
   */
  private static PermissionManager instance = new PermissionManagerImpl();

  public static PermissionManager getInstance() {
    return instance;
  }

  private PermissionManagerImpl() {
  }

  /**
   * Answers from the presence of a user alone; the object argument plays no part, so any context
   * with a user gets true.
   */
  @Override
  public boolean isAllowed(ApplicationContext appctx, DomainObject obj) {

    if (null == appctx.getUser()) {
      return false;
    }

    return true;
  }

  @Override
  public boolean isAllowed(ApplicationContext appctx, DomainObject obj, ObjectAccessMode access) {
    if (null == appctx.getUser() || null == appctx.getUser().getGroup()) {
      return false;
    }

    PermissionSubjectManager mgr = (PermissionSubjectManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionSubjectManager");
    PermissionSubject subject = mgr.findClass(obj.getClass().getName());
    // Objects whose class name has no registered subject are not governed by permissions, so they
    // are allowed.
    if (null == subject) {
      return true;
    }
    Permission[] permissions = appctx.getUser().getGroup().getPermissions();
    // Criteria are evaluated in permission, rule and criterion order, and the first deciding one
    // wins. For example, an IS_IN that does not match followed by an IS_NOT_IN that matches the
    // number gives false, but an ALL earlier in that order returns true first. Rules for other
    // subjects, or without the requested access mode, are skipped.
    for (Permission per : permissions) {
      PermissionRule[] rules = per.getPermissionRules(appctx);
      for (PermissionRule rule : rules) {
        if (!(rule instanceof ObjectPermissionRule)) {
          continue;
        }
        ObjectPermissionRule sprule = (ObjectPermissionRule) rule;
        if (!subject.equals(sprule.getSubject()) || !Arrays.asList(sprule.getAccessMode()).contains(access)) {
          continue;
        }
        PermissionCriteria[] criterias = sprule.getPermissionCriterias();
        for (PermissionCriteria crit : criterias) {
          if (crit.getOperator() == PermissionOperator.ALL) {
            return true;
          }
          if (crit.getOperator() == PermissionOperator.IS_IN && crit.isNumberSet(obj.getNumber())) {
            return true;
          }
          if (crit.getOperator() == PermissionOperator.IS_NOT_IN && crit.isNumberSet(obj.getNumber())) {
            return false;
          }
        }
      }
    }
    appctx.getUser().getGroup().getPermissions();

    // Reached when no criterion decided, including when the group has no permissions, so access is
    // granted.
    return true;
  }

  @Override
  public boolean isAllowed(ApplicationContext appctx, BusinessService svc, ServiceAccessMode access, String action) {

    if (null == appctx.getUser() || null == appctx.getUser().getGroup()) {
      return false;
    }

    PermissionSubjectRegistryManager mgr = (PermissionSubjectRegistryManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionSubjectRegistryManager");
    // Services whose class has permission handling turned off skip the rule search entirely.
    if (mgr.isPermissionHandlingEnabledFor(appctx, svc.getClass()) == false) {
      return true;
    }

    PermissionSubject subject = mgr.getPermissionSubjectForClass(appctx, svc.getClass());
    Permission[] permissions = appctx.getUser().getGroup().getPermissions();
    for (Permission per : permissions) {
      PermissionRule[] rules = per.getPermissionRules(appctx);
      for (PermissionRule rule : rules) {
        if (rule instanceof ServicePermissionRule) {
          ServicePermissionRule sprule = (ServicePermissionRule) rule;
          if (sprule.getSubject().equals(subject)) {
            Map<String, ServiceAction> actions = sprule.getEnabledActionsName();
            // The first matching rule that lists the action decides: true only when the mode
            // mapped to that action equals the requested access, otherwise false without
            // consulting later rules or permissions.
            if (actions.containsKey(action)) {
              ServiceAction sa = actions.get(action);
              ServiceAccessMode mode = sprule.getEnabledActions().get(sa);
              if (mode == access) {
                return true;
              } else {
                return false;
              }
            }
          }
        }
      }
    }

    // No rule for this subject names the action, so the call is denied.
    return false;
  }
}

/*
 * Answers permission-subject questions for an application context by fetching the
 * "PermissionSubjectManager" business service from ApplicationController on each call and
 * delegating to its lookups. Classes are matched by the fully qualified name from Class.getName().
 */
package amadeus.permissions.impl.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.permissions.PermissionSubject;
import amadeus.permissions.mgr.PermissionSubjectManager;
import amadeus.permissions.mgr.PermissionSubjectRegistryManager;

public final class PermissionSubjectRegistryManagerImpl implements PermissionSubjectRegistryManager {

  private static PermissionSubjectRegistryManagerImpl instance = new PermissionSubjectRegistryManagerImpl();

  private PermissionSubjectRegistryManagerImpl() {
  }

  public static PermissionSubjectRegistryManager getInstance() {
    return instance;
  }

  @Override
  public PermissionSubject getPermissionSubjectForClass(ApplicationContext appctx, Class<?> className) {
    // The service is looked up per call rather than kept in a field, so whichever manager the
    // controller returns for this context is used.
    PermissionSubjectManager mgr = (PermissionSubjectManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionSubjectManager");
    return mgr.findClass(className.getName());
  }

  @Override
  public PermissionSubject getPermissionSubjectForName(ApplicationContext appctx, String name) {
    PermissionSubjectManager mgr = (PermissionSubjectManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionSubjectManager");
    return mgr.findName(name);
  }

  @Override
  public boolean isPermissionHandlingEnabledFor(ApplicationContext appctx, Class<?> type) {

    PermissionSubjectManager mgr = (PermissionSubjectManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionSubjectManager");

    // Handling counts as enabled exactly when a subject is registered under the class's name; a
    // class with no matching subject gives false.
    if (mgr.findClass(type.getName()) == null) {
      return false;
    }

    return true;
  }
}

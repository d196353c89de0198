/*
 * Creates permission criteria through one shared, eagerly built instance; newInstance pairs an
 * operator with a criteria string in a new PermissionCriteriaImpl.
 */
package amadeus.permissions.impl.mgr;

import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;
import amadeus.permissions.impl.PermissionCriteriaImpl;
import amadeus.permissions.mgr.PermissionCriteriaManager;

public final class PermissionCriteriaManagerImpl implements PermissionCriteriaManager {

  private static PermissionCriteriaManager instance = new PermissionCriteriaManagerImpl();

  public static PermissionCriteriaManager getInstance() {
    return instance;
  }


  /**
   * Private, so getInstance is the only way to reach the manager.
   */
  private PermissionCriteriaManagerImpl() {
  }

  @Override
  public PermissionCriteria newInstance(PermissionOperator operator, String criteria) {
    return new PermissionCriteriaImpl(operator, criteria);
  }
}

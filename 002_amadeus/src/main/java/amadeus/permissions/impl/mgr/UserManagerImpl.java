/*
 * Reads users and groups for an application context: the all-items methods delegate to the
 * "GroupDao" and "UserDao" business services, while the group membership and username lookups
 * query the context's persistence session directly.
 */
package amadeus.permissions.impl.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.permissions.Group;
import amadeus.permissions.User;
import amadeus.permissions.impl.UserImpl;
import amadeus.permissions.mgr.UserManager;

import java.lang.reflect.Array;
import java.util.List;

public final class UserManagerImpl implements UserManager {

  private static UserManagerImpl instance = new UserManagerImpl();

  private UserManagerImpl() {
  }

  public static UserManager getInstance() {
    return instance;
  }

  @Override
  public Group[] getAllGroups(ApplicationContext appctx) {
    DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GroupDao");
    // Passes null to readAll and casts the result, so the DAO must return an array typed as
    // Group[] or a subtype, or the cast fails.
    return (Group[]) dao.readAll(appctx, null);
  }

  @Override
  public User[] getAllUsers(ApplicationContext appctx) {
    DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "UserDao");
    return (User[]) dao.readAll(appctx, null);
  }

  @Override
  public User[] getAllUsersForGroup(ApplicationContext appctx, Group group) {
    final List<?> list = appctx.getPersistencySession().createQuery("from User u where u.group = :group").setParameter("group", group).list();
    // The array is created with UserImpl as its component type, so toArray can fill it only when
    // every row is a UserImpl; an empty result gives an empty array.
    return list.toArray((User[]) Array.newInstance(UserImpl.class, list.size()));
  }

  @Override
  public User getUserForUsername(ApplicationContext appctx, String username) {
    return (User) appctx.getPersistencySession().createQuery("from User u where u.username = :username").setParameter("username", username).uniqueResult();
  }
}

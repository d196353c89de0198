/*
 * Declares queries for groups and users: all groups, all users, the users of one group, and the
 * user with a given username, each taking a context.
 */
package amadeus.permissions.mgr;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.permissions.Group;
import amadeus.permissions.User;

public interface UserManager extends BusinessService {
    public Group[] getAllGroups(ApplicationContext ctx);

    public User[] getAllUsers(ApplicationContext ctx);

    public User[] getAllUsersForGroup(ApplicationContext ctx, Group group);

    public User getUserForUsername(ApplicationContext userCtx, String username);
}

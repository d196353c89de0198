/*
 * Declares lookups for permission subjects: all of them as an array, or one by class string, name
 * or integer id.
 */
package amadeus.permissions.mgr;

import amadeus.common.BusinessService;
import amadeus.permissions.PermissionSubject;

public interface PermissionSubjectManager extends BusinessService {
    public PermissionSubject[] getAllPermissionSubjects();

    public PermissionSubject findClass(String clasz);

    public PermissionSubject findName(String name);

    public PermissionSubject findId(int id);
}

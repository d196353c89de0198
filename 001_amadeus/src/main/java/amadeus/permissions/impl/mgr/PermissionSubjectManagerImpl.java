package amadeus.permissions.impl.mgr;

import amadeus.common.ApplicationController;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.permissions.ObjectPermissionSubject;
import amadeus.permissions.PermissionSubject;
import amadeus.permissions.PermissionSubjectMode;
import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServicePermissionSubject;
import amadeus.permissions.mgr.PermissionSubjectManager;
import amadeus.persistency.PersistencySessionV2;

import java.util.List;

/**
 * Holds all permission subjects in memory, read once when the singleton is created; later database
 * changes are not seen until restart.
 */
public final class PermissionSubjectManagerImpl implements PermissionSubjectManager {

    private static PermissionSubjectManagerImpl instance = new PermissionSubjectManagerImpl();

    private final List<ObjectPermissionSubject> objectList;
    private final List<ServicePermissionSubject> serviceList;

    public static PermissionSubjectManager getInstance() {
        return instance;
    }

    /**
     * Building the singleton needs a working master session at class load, and any service subject
     * without actions stops startup with a configuration exception.
     */
    private PermissionSubjectManagerImpl() {

        // need masterobject List
        objectList = this.readAllObjectPermissionSubject();
        // Subjects are selected by the ordinal of PermissionSubjectMode, so reordering that enum
        // changes which rows are read.
        serviceList = this.readAllServicePermissionSubject();

        // check if all Subjects has actions
        for (ServicePermissionSubject sub : serviceList) {
            ServiceAction[] actions = sub.getAvailableActions();
            if (actions == null || actions.length == 0) {
                throw new AmadeusConfigurationException("For " + sub.getName() + "no actions are defiened !");
            }
        }
    }

    /**
     * Object subjects are searched before service subjects, so the first object match wins over a
     * service with the same class name.
     */
    @Override
    public PermissionSubject findClass(String classname) {
        // loop for find Subject
        for (ObjectPermissionSubject o : objectList) {
            if (o.getClassName().equals(classname)) {
                return o;
            }
        }

        for (ServicePermissionSubject s : serviceList) {
            if (s.getClassName().equals(classname)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public PermissionSubject findName(String name) {

        for (ObjectPermissionSubject o : objectList) {
            if (o.getName().equals(name)) {
                return o;
            }
        }

        for (ServicePermissionSubject s : serviceList) {
            if (s.getName().equals(name)) {
                return s;
            }
        }

        return null;
    }

    @Override
    public PermissionSubject findId(int id) {
        for (ObjectPermissionSubject o : objectList) {
            if (o.getId() == id) {
                return o;
            }
        }

        for (ServicePermissionSubject s : serviceList) {
            if (s.getId() == id) {
                return s;
            }
        }

        return null;
    }

    @Override
    public PermissionSubject[] getAllPermissionSubjects() {
        int size = 0;

        if (objectList != null) {
            size = objectList.size();
        }
        if (serviceList != null) {
            size += serviceList.size();
        }

        PermissionSubject[] ret = new PermissionSubject[size];
        int i = 0;
        // The null checks above do not guard these loops; a null list would fail here.
        for (ObjectPermissionSubject osubject : objectList) {
            ret[i] = osubject;
            i++;
        }

        for (ServicePermissionSubject osubject : serviceList) {
            ret[i] = osubject;
            i++;
        }
        return ret;
    }

    private List<ObjectPermissionSubject> readAllObjectPermissionSubject() {
        int type = PermissionSubjectMode.OBJECT.ordinal();
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        List<ObjectPermissionSubject> list = session.createQuery("from ObjectPermissionSubject where type = :type").setParameter("type", type).list();
        ApplicationController.getInstance().closeMasterPersistencySession(session);
        return list;
    }

    private List<ServicePermissionSubject> readAllServicePermissionSubject() {
        int type = PermissionSubjectMode.SERVICE.ordinal();
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        List<ServicePermissionSubject> list = session.createQuery("from ServicePermissionSubject where type = :type").setParameter("type", type).list();
        ApplicationController.getInstance().closeMasterPersistencySession(session);
        return list;
    }

}

/*
 * Declares how single ACF connections are tracked by an integer id. initializeConnection returns
 * that id, which later calls use to read or set the connection's status, terminate it or
 * invalidate the ACF's other connections.
 */
package amadeus.authentication;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.Organization;

public interface GlobalAcfConnectionManager extends BusinessService {

    int initializeConnection(GlobalAcf acf);
    
    void terminateConnection(int connectionId, GlobalAcf acf);

    GlobalAcfConnectionStatus getStatusOfConnection(ApplicationContext applicationContext, int connectionId);
    
    void setStatusOfConnection(ApplicationContext applicationContext, int connectionId, GlobalAcfConnectionStatus globalAcfConnectionStatus);

    void invalidateOtherConnections(int connectionId, GlobalAcf acf);

    void closeConnections(GlobalAcf acf);

    void cleanUpAllConnections();
    
    void cleanUpAllConnectionsForAcf(GlobalAcf acf);

    boolean hasOpenConnections(Organization organization);
}

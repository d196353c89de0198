/*
 * Serializable view of an ACF with its organization, code, online state, IP address, current and
 * pending TAN and connection limit. Only the online state, IP address and both TANs have setters
 * here.
 */
package amadeus.authentication;

import amadeus.common.Organization;

import java.io.Serializable;

public interface GlobalAcf extends Serializable {

    int getId();

    Organization getOrganization();

    int getOrganizationId();
    
    String getName();
    
    String getDescription(); 

    String getCode();

    boolean isOnline();

    int getOnline();
    
    void setOnline(int online);

    String getIpAddress();

    void setIpAddress(String ipAddress);

    String getTan();

    void setTan(String tan);

    String getPendingTan();

    void setPendingTan(String pendingTan);

    int getMaxNbrOfConnections();
}

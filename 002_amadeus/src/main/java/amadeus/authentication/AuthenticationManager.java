/*
 * Declares the business service that logs global users and ACFs in and out and manages their
 * records for each organization. It covers registering, inserting, updating, removing and
 * resetting ACFs, looking them up by code, id or name, and reading or setting an ACF's current and
 * pending TAN by its code.
 */
package amadeus.authentication;

import amadeus.common.BusinessService;
import amadeus.common.Organization;

public interface AuthenticationManager extends BusinessService {

    GlobalUser authenticateGlobalUser(String username, String password);

    /**
     * Unlike user login, ACF login takes no password but the ACF's TAN and its IP address besides
     * the code.
     */
    GlobalAcf authenticateGlobalAcf(String code, String tan, String ipAddress);

    boolean logoutAcf(GlobalAcf acf);
    
    /**
     * Registration takes the initial TAN, code, name and IP address, while insertAcf takes only a
     * description and a connection limit.
     */
    GlobalAcf registerAcf(Organization organization, String initialTan, String code, String name, String description, String ipAddress);

    GlobalAcf insertAcf(Organization organization, String description, int maxNbrOfConnections);
    
    GlobalUser insertGlobalUser(Organization organization, String name);
    
    boolean removeAcf(Organization organization, String name);

    void updateAcf(GlobalAcf acf);
    
    void updateGlobalUser(GlobalUser globalUser);
    
    String resetAcf(Organization organization, String name);

    GlobalAcf[] getAcfsForOrganization(Organization organization);

    GlobalAcf getAcf(String acfCode);
    
    String getTanForAcf(String acfCode);

    void setTanForAcf(String acfCode, String tan);
    
    /**
     * Lookups by id come in two forms, one scoped to an organization and one by id alone; the same
     * holds for global users.
     */
    GlobalAcf getAcf(Organization organization, int id);

    GlobalAcf getAcf(int id);
    
    GlobalUser getGlobalUser(Organization organization, int id);
    
    GlobalUser getGlobalUser(int id);

    GlobalAcf getAcf(Organization organization, String name);
    
    void setPendingTan(String acfCode, String pendingTan);
    
    void resetOnlineStatus(GlobalAcf acf);

	GlobalUser getUser(String username);

}

/*
 * Handles login, logout and registration for ACFs and users by passing each call to the shared
 * AuthenticationManagerImpl. Authentication and registration return null whenever the
 * SERVER_STATUS setting has any non-null value. Logout and getTan do not check that setting.
 * Registration first parses the organization number and loads the organization, and returns null
 * if either step fails.
 */
package amadeus.biz.session;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.common.Organization;
import amadeus.common.dao.OrganizationLoaderImpl;
import amadeus.common.impl.ServerSettingManagerImpl;

public class AsqlAuthenticator implements AsqlAuthenticatorLocal,
        AsqlAuthenticatorRemote
{
    /**
     * Runs ServerCleanUpManager.cleanUp once, when the class is initialised, before any instance
     * handles a call.
     */
    static
    {
        ServerCleanUpManager.cleanUp();
    }

    @Override
    public GlobalAcf authenticateGlobalAcf(String code, String tan,
            String ipAddress)
    {
        // Any non-null SERVER_STATUS value, whatever its content, blocks new sessions.
        if (ServerSettingManagerImpl.getInstance()
                .getServerSetting("SERVER_STATUS").getValue() != null)
        {
            return null;
        }

        return AuthenticationManagerImpl.getInstance()
                .authenticateGlobalAcf(code, tan, ipAddress);
    }

    @Override
    public GlobalUser authenticateGlobalUser(String username, String password)
    {
        if (ServerSettingManagerImpl.getInstance()
                .getServerSetting("SERVER_STATUS").getValue() != null)
        {
            return null;
        }

        return AuthenticationManagerImpl.getInstance().authenticateGlobalUser(
                username, password);
    }

    @Override
    public boolean logoutAcf(GlobalAcf acf)
    {
        return AuthenticationManagerImpl.getInstance().logoutAcf(acf);
    }

    @Override
    public GlobalAcf registerAcf(String orgNbr, String initialTan, String code,
            String name, String description, String ipAddress)
    {
        if (ServerSettingManagerImpl.getInstance()
                .getServerSetting("SERVER_STATUS").getValue() != null)
        {
            return null;
        }

        try
        {
            // A non-numeric or null orgNbr, such as "12a", throws NumberFormatException, which is
            // caught below and turned into null.
            int nbr = Integer.parseInt(orgNbr);
            Organization org = OrganizationLoaderImpl.getInstance().loadByNumber(
                    nbr);

            // An unknown organization number stops registration before the manager is called.
            if (org == null)
            {
                return null;
            }

            return AuthenticationManagerImpl.getInstance().registerAcf(org,
                    initialTan, code, name, description, ipAddress);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    // not in interfaces
    public String getTan(String acfCode)
    {
        return AuthenticationManagerImpl.getInstance().getTanForAcf(acfCode);
    }

}

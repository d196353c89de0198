/*
 * Remote client view of the authenticator, with the same four login, logout and registration
 * methods as the local interface.
 */
package amadeus.biz.session;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalUser;

public interface AsqlAuthenticatorRemote
{
    public GlobalUser authenticateGlobalUser(String username, String password);

    public GlobalAcf authenticateGlobalAcf(String code, String tan,
            String ipAddress);

    public boolean logoutAcf(GlobalAcf acf);

    public GlobalAcf registerAcf(String orgNbr, String initialTan, String code,
            String name, String description, String ipAddress);

}

/*
 * Local client view of the authenticator: user and ACF login, ACF logout and ACF registration,
 * matching the remote interface method for method.
 */
package amadeus.biz.session;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalUser;

public interface AsqlAuthenticatorLocal
{
    public GlobalUser authenticateGlobalUser(String username, String password);

    public GlobalAcf authenticateGlobalAcf(String code, String tan,
            String ipAddress);

    public boolean logoutAcf(GlobalAcf acf);

    public GlobalAcf registerAcf(String orgNbr, String initialTan, String code,
            String name, String description, String ipAddress);
}

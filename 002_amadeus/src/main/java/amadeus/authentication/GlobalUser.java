/*
 * Serializable view of a global user in an organization, with name, username and a password that
 * has a setter.
 */
package amadeus.authentication;

import amadeus.common.Organization;

import java.io.Serializable;

public interface GlobalUser extends Serializable {

    int getId();

    Organization getOrganization();

    int getOrganizationId();

    String getName();
    
    String getUsername();
    
    String getPassword();

    void setPassword(String password);
}

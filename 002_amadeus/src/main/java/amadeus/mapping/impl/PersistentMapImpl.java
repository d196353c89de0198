/*
 * Backs a persistent map with a HashMap for its entries and an AmadeusPK for its identity. The id
 * and the organization id both live in that key object. getOrganization resolves the stored
 * organization id through OrganizationProxy on each call rather than keeping an Organization
 * reference.
 */
package amadeus.mapping.impl;

import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;
import amadeus.mapping.PersistentMap;

import java.util.HashMap;

public class PersistentMapImpl extends HashMap<String, String> implements PersistentMap {

    private static final long serialVersionUID = 1L;
    private final AmadeusPK   pk               = new AmadeusPK();

    @Override
    public int getId() {
        return pk.getId();
    }

    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    @Override
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    public void setOrganization(Organization organization) {
        // Only the organization's id is kept, so the argument must be non-null.
        pk.setAmadeusOrganizationId(organization.getId());
    }
}

/*
 * Declares a serializable map of string keys to string values that also carries a numeric id and
 * an owning organization.
 */
package amadeus.mapping;

import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Map;

public interface PersistentMap extends Serializable, Map<String, String> {

    int getId();

    Organization getOrganization();
}

/*
 * Serializable licence module bound to an organization, with an id, a changeable device type and a
 * changeable serial number.
 */
package amadeus.licensing;

import amadeus.common.Organization;
import amadeus.types.DeviceType;

import java.io.Serializable;

public interface LicenceModule extends Serializable {

    int getId();

    Organization getOrganization();

    DeviceType getType();

    void setType( DeviceType type );

    String getSerialNumber();

    void setSerialNumber( String serialNumber );

}

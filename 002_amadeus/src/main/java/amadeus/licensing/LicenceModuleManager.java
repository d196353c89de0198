/*
 * Business-service contract for creating, listing, saving and deleting licence modules, each call
 * taking the caller's ApplicationContext; listing is filtered by the organization passed in.
 */
package amadeus.licensing;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.Organization;
import amadeus.types.DeviceType;

public interface LicenceModuleManager extends BusinessService {

    LicenceModule newLicenceModule( ApplicationContext appctx, DeviceType type );

    LicenceModule[] getLicenceModules( ApplicationContext appctx, Organization organization );

    void saveLicenceModule( ApplicationContext appctx, LicenceModule licenceModule );

    void deleteLicenceModule( ApplicationContext appctx, LicenceModule licenceModule );

}

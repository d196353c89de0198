/*
 * Business service that returns the licence status and the licence data, each looked up for the
 * application context passed in.
 */
package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;

/**
 * Provides the licence status and licence data.
 */
public interface LicenceManager
    extends BusinessService {

  LicenceStatus getLicenceStatus(ApplicationContext appContext);

  LicenceData getLicenceData(ApplicationContext appContext);
}

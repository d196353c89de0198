/*
 * Service contract for loading the mapping entries of one peripheral interface within the caller's
 * organization, and for saving a batch of entries.
 */
package amadeus.branch.devices.interfaces.accounting;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface AccountingMappingManager extends BusinessService {
    AccountMappingEntry[] getMappings(ApplicationContext appctx, PeripheralEquipmentDevice peripheral);

    void saveMappings(ApplicationContext appctx, AccountMappingEntry[] mappings);
}

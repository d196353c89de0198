/*
 * Stateless singleton that reads and writes accounting mappings through the persistence session of
 * the caller's ApplicationContext. It starts no transaction of its own.
 */
package amadeus.branch.devices.interfaces.accounting.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.AccountingMappingManager;
import amadeus.common.ApplicationContext;

import java.util.List;

public final class AccountingMappingManagerImpl implements AccountingMappingManager {
    /**
     * Created eagerly when the class loads. The private constructor makes getInstance the only way
     * to obtain it.
     */
    private static AccountingMappingManager instance = new AccountingMappingManagerImpl();

    private AccountingMappingManagerImpl() {
    }

    public static AccountingMappingManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public AccountMappingEntry[] getMappings(ApplicationContext appctx, PeripheralEquipmentDevice peripheral) {
        // Filters by the context's organization and the peripheral's id through named parameters.
        // When nothing matches, the result is an empty array rather than null.
        List<AccountMappingEntry> list = appctx.getPersistencySession()
                .createQuery("FROM AccountMapping WHERE organization_id = :orgId AND interface_id = :ifId")
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("ifId", peripheral.getId())
                .list();
        return list.toArray(new AccountMappingEntry[list.size()]);
    }

    @Override
    public void saveMappings(ApplicationContext appctx, AccountMappingEntry[] mappings) {
        // A null array is ignored. Otherwise each element is saved in array order, with no flush
        // or commit in this method.
        if (mappings != null) {
            for (AccountMappingEntry mapping : mappings) {
                appctx.getPersistencySession().save(mapping);
            }
        }
    }
}

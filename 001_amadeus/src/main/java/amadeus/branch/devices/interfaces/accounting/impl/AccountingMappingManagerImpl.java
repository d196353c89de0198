/*
 * Singleton that loads and stores account mapping entries through the persistence session of the
 * ApplicationContext passed to each call, so it holds no state of its own. getMappings returns the
 * entries of the context's organization for one interface device, and saveMappings hands entries
 * to the session for saving.
 */
package amadeus.branch.devices.interfaces.accounting.impl;

import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.AccountingMappingManager;
import amadeus.common.ApplicationContext;

import java.util.List;

public final class AccountingMappingManagerImpl implements AccountingMappingManager
{
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static AccountingMappingManager instance = new AccountingMappingManagerImpl();
    private AccountingMappingManagerImpl() {}
    public static AccountingMappingManager getInstance()
    {
        return instance;
    }
    
    /* (non-Javadoc)
     * @see amadeus.branch.devices.interfaces.accounting.AccountingMappingManager#getMappings(amadeus.common.ApplicationContext, amadeus.branch.devices.PeripheralEquipmentDevice)
     */
    @SuppressWarnings("unchecked")
    @Override
    public AccountMappingEntry[] getMappings(ApplicationContext appctx, PeripheralEquipmentDevice device)
    {
        // Filters on both the context's organization and the device's id, so a device id from
        // another organization finds nothing; an empty result yields an empty array, not null.
        List<AccountMappingEntry> list = appctx.getPersistencySession().createQuery("FROM AccountMapping WHERE organization_id = :orgId AND interface_id = :ifId")
            .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
            .setParameter("ifId", Integer.valueOf(device.getId()))
            .list();
        return list.toArray(new AccountMappingEntry[list.size()]);
    }

    /* (non-Javadoc)
     * @see amadeus.branch.devices.interfaces.accounting.AccountingMappingManager#saveMappings(amadeus.common.ApplicationContext, amadeus.branch.devices.interfaces.accounting.AccountMappingEntry[])
     */
    @Override
    public void saveMappings(ApplicationContext appctx, AccountMappingEntry[] mappings)
    {
        // A null array does nothing. Each entry is handed to the session's save, so the rows are
        // written when that session flushes.
        if (mappings != null)
        {
            for (AccountMappingEntry mapping : mappings)
            {
                appctx.getPersistencySession().save(mapping);
            }
        }
    }
}

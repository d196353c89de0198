/*
 * Singleton that creates finance records bound to the caller's organization, and saves or removes
 * them through the context's persistence session.
 */
package amadeus.branch.booking.finance.impl;

import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.finance.FinanceExtendedInfoManager;
import amadeus.common.ApplicationContext;

public final class FinanceExtendedInfoManagerImpl implements FinanceExtendedInfoManager {
    private static FinanceExtendedInfoManager instance = new FinanceExtendedInfoManagerImpl();

    private FinanceExtendedInfoManagerImpl() {
    }

    public static FinanceExtendedInfoManager getInstance() {
        return instance;
    }

    @Override
    public FinanceExtendedInfo createNew(ApplicationContext appctx) {
        // The new record keeps the unsaved id marker; its real id is assigned by the on-save
        // interceptor when save runs.
        FinanceExtendedInfoImpl info = new FinanceExtendedInfoImpl();
        info.setOrganization(appctx.getOrganization());
        return info;
    }

    @Override
    public boolean save(ApplicationContext appctx, FinanceExtendedInfo info) {
        appctx.getPersistencySession().save(info);
        // Returns true whenever the session call returns without throwing; the remove method below
        // does the same.
        return true;
    }

    @Override
    public boolean remove(ApplicationContext appctx, FinanceExtendedInfo info) {
        appctx.getPersistencySession().remove(info);
        return true;
    }
}

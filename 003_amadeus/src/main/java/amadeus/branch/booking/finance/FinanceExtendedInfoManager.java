/*
 * Creates, saves and removes finance records; each call takes the application context that
 * supplies the organization and the persistence session.
 */
package amadeus.branch.booking.finance;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface FinanceExtendedInfoManager extends BusinessService {
    FinanceExtendedInfo createNew(ApplicationContext appctx);

    boolean save(ApplicationContext appctx, FinanceExtendedInfo info);

    boolean remove(ApplicationContext appctx, FinanceExtendedInfo info);
}

package amadeus.branch.reporting;

import amadeus.branch.Waiter;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Date;

/**
 * The interface WaiterAccounting allows to generate several reports for a specified waiter. 
 *
 */
public interface WaiterAccounting extends BusinessService {

    /**
     * Generates a "waiter accounting" report for the specified waiter. 
     * @param appctx The Application context
     * @param waiter The waiter for which the report will be generated.
     * @param includeReturnedMoney Whether transactions for returned money are included.
     * @return Returns the generated report
     */
    public WaiterAccountingResult getReportForWaiter(ApplicationContext appctx, Waiter waiter, boolean includeReturnedMoney);

    /**
     * Generates a finance report for the specified waiter.
     * @param appctx The Application context
     * @param waiter The waiter for which the report will be generated.
     * @param addTime A timestamp used for the report.
     * @param createrepairres Whether "repaired" or "resettled" report lines are generated.
     * @return Returns the generated report
     */
    public WaiterAccountingResult getFinanceReport(ApplicationContext appctx, Waiter waiter, Date addTime, boolean createrepairres);
    
    /**
     * Generates an "open table" report for the specified waiter.
     * @param appctx The Application context
     * @param waiter The waiter for which the report will be generated.
     * @param includeReturnedMoney Whether transactions for returned money are included.
     * @return Returns the generated report
     */
    public WaiterAccountingResult getOpenTableReport(ApplicationContext appctx, Waiter waiter, boolean includeReturnedMoney);
}

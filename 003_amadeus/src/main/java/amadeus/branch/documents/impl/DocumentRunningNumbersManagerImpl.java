/*
 * Hands out and records slip numbers for documents in the DocumentRunningNumbers table through one
 * shared instance. The two getters read the largest stored system number for the organization, or
 * the largest running number for the organization and document, and add one. setSlipData inserts a
 * row with the numbers it is given plus business date, z-count, waiter and master waiter. Once a
 * row is stored, the next getter call returns one more than its number.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentRunningNumbersManager;
import amadeus.common.ApplicationContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class DocumentRunningNumbersManagerImpl implements
        DocumentRunningNumbersManager
{

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static DocumentRunningNumbersManager instance = new DocumentRunningNumbersManagerImpl();
    
    
    
    private DocumentRunningNumbersManagerImpl()
    {
    }
    
    
    public static DocumentRunningNumbersManager getInstance()
    {
        return instance;
    }

    
    public long getNextSystemSlipNumber(ApplicationContext appctx)
    {
        // MAX over no matching rows still yields one row whose value is null, so an empty table
        // reaches the catch below.
        List<List<Object>>list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(system_number) FROM DocumentRunningNumbers WHERE organization_id = "+appctx.getOrganizationId()+";");
        if (list == null)
            return 1;   
        // Only the first row is read, since both paths inside return on the first pass.
        for (int i = 0; i < list.size(); i++)
        {
            try{
                // Unboxing a null Long throws NullPointerException, which maps "no rows yet" to 1;
                // a stored maximum of 41 gives 42.
                long id = (Long)list.get(i).get(0);
                return id+1;
            }catch(NullPointerException es)
            {
                return 1;
            }
        }
        
        return 1;
    }
    
    
    
    public long getNextRunningSlipNumber(ApplicationContext appctx, Document document)
    {
        List<List<Object>>list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(running_number) FROM DocumentRunningNumbers WHERE organization_id = "+appctx.getOrganizationId()+" AND document_id = "+document.getId()+";");
        if (list == null)
            return 1;   
        for (int i = 0; i < list.size(); i++)
        {
            try{
                // Same scheme per document: a maximum of 7 for this document gives 8, and no rows
                // give 1.
                long id = (Long)list.get(i).get(0);
                return id+1;
            }catch(NullPointerException es)
            {
                return 1;
            }
        }
        
        return 1;
    }
    
    public boolean setSlipData(ApplicationContext appctx , AmadeusSession session , Waiter waiter, Waiter masterWaiter, Document document, long systemSlipNumber, long bonRunningNumber)
    {
    	boolean ret = false;
    	// Joins the caller's transaction when one is active and commits only a transaction it
    	// began itself.
    	boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    	if (ownTx) {
    		appctx.getPersistencySession().beginTransaction();
    	}
    	
    	Date bdate = null;
    			
    	// The organization's business date wins; today's date is used only when none is set.
    	if (appctx.getOrganization().getBusinessDate() != null)
    		bdate = appctx.getOrganization().getBusinessDate();
    	else
    		bdate = new Date();
    	   	
        SimpleDateFormat dbformatdate  = new SimpleDateFormat ("yyyy-MM-dd");     	

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO DocumentRunningNumbers (system_number, organization_id, businessdate, zcount, document_id, running_number, slipdate, waiter_id, waiterteam_id, masterwaiter_id, waiterperson_id, masterwaiterperson_id)");
        sql.append("VALUES ( ");
        sql.append(Long.valueOf(systemSlipNumber) +",");
        sql.append(appctx.getOrganizationId()+ "");
        sql.append(", '"+ dbformatdate.format(bdate) +"',");
        sql.append(appctx.getOrganization().getZCount() +",");
        sql.append(document.getId() +",");
        sql.append(Long.valueOf(bonRunningNumber));
        sql.append(", '"+ dbformatdate.format(new Date()) +"',");
        sql.append(waiter.getId()+ ",");
        // A waiter without a team stores 0 as the team id.
        sql.append( (waiter.getTeam() != null ? waiter.getTeam().getId() : 0) + ",");
        // Without a master waiter, string concatenation writes the literal null, which SQL reads
        // as NULL.
        sql.append( (masterWaiter != null ? masterWaiter.getId() : null) + ",");
        sql.append(waiter.getPersonId()+ ",");
        sql.append( (masterWaiter != null ? masterWaiter.getPersonId(): null) + ")");
        sql.append(";");
       
    	
    	ret = appctx.getPersistencySession().executeJdbcCommand(sql.toString());
    
    	// The session is flushed in both branches; only the commit depends on ownership.
    	if (ownTx) {
    		appctx.getPersistencySession().flush();
    		appctx.getPersistencySession().commitTransaction();
    	}
    	else {
    		appctx.getPersistencySession().flush();
    	}
    	
    	return ret;
    }
    
    /**
     * always returns 0
     * @param appcontext
     * @param bonnr
     * @return 0
     */
    public int getDocumentNumber(ApplicationContext appcontext, int bonnr)
    {
        return 0;
    }

}

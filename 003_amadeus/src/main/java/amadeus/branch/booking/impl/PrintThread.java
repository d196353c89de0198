/*
 * Turns stored order lines (TableData rows) into print jobs and records the results in the
 * database. run() loads the rows by id, groups them through the CompressionManager, applies
 * DD-mode bookkeeping, and asks the SlipManager for output jobs per finance type. It then adds
 * cancellation and journal documents, optionally assigns monitor terminals and monitoring states,
 * pushes the jobs to printers, and stamps bon numbers and the printed flag with plain SQL. In
 * synchronous mode everything runs in the caller's context. Otherwise the thread creates its own
 * context, opens a transaction, reloads table and session, and commits and closes that context in
 * its finally block. The public print helpers reuse the same job pipeline with a context supplied
 * by the caller.
 */
package amadeus.branch.booking.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.SlipManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One print request per instance: the eight-argument constructor fills the fields that run() and
 * the private helpers read, so run() relies on that constructor rather than the empty one.
 */
public class PrintThread extends Thread
{
   /**
    * Context used by run() and the private helpers; it is either the caller's context
    * (synchronous) or one created by getApplicationContext(), which run() closes in its finally
    * block.
    */
   private ApplicationContext printappctx;
   /**
    * Replaced in run() by a copy reloaded through printappctx when the thread works
    * asynchronously.
    */
   private AmadeusSession session = null;
   /**
    * Ids of the TableData rows this request covers; used both to load the rows and for the final
    * printed update.
    */
   private List<Long> tabledataIds;
   /**
    * Rows loaded in run() from tabledataIds; setMonitoring works on this array.
    */
   private TableData [] data;
   private TableHeader table;
   /**
    * When true, run() works inside the caller's context and transaction and only flushes at the
    * end; when false it begins, commits and closes its own.
    */
   private boolean synchron;
   /**
    * When true, run() filters jobs for monitor-only documents and writes monitor assignments and
    * MonitoringState rows; printTableDataRef also honours it.
    */
   private boolean monitoring;
   /**
    * Value written to the printed column and the in-memory printed flag in setMonitoring; in run()
    * it also decides whether monitor-bound jobs are removed.
    */
   private boolean setprinted;
   /**
    * Taken from the session at construction and passed to the SlipManager as the "waiter"
    * parameter in every print path.
    */
   private Waiter waiter = null;
   /**
    * Passed alongside the waiter as the "masterwaiter" parameter.
    */
   private Waiter masterWaiter = null;
   
   /**
    * Flushes the caller's pending changes and refreshes the table before anything else, so the
    * rows and header that run() later loads by id reflect the caller's current state.
    */
   public PrintThread(String name,ApplicationContext appctx,AmadeusSession session, List<Long> tableDataIds,boolean synchron,
         TableHeader table, boolean monitoring,boolean setprinted)
   {
      super(name);
      this.session = session;
      this.waiter  = session.getWaiter();
      this.masterWaiter = session.getMasterWaiter();
      
      // flush writes pending changes to the database; the refresh then reloads the table header in
      // the caller's context.
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().refresh(table);
      
      this.synchron = synchron;
      this.table = table;
      // getApplicationContext() reads this.session, so the session field must be assigned before
      // this line; moving that assignment below it would leave session null here.
      this.printappctx = synchron ? appctx : this.getApplicationContext();
      this.tabledataIds = tableDataIds;
      this.monitoring = monitoring;
      this.setprinted = setprinted;
   }
   
   /**
    * Leaves every field at its default, so printTableData and printTableDataRef pass null waiters
    * and monitoring is false; run() needs the fields only the other constructor sets.
    */
   public PrintThread()
   {
      
   }

   /**
    * Print single table data 
    * 
    * @param appctx
    * @param session
    * @param td
    */
   public void printTableData(ApplicationContext appctx,AmadeusSession session,TableData td)
   {
      // Wraps the single row as a main entry with an empty list of referenced rows and charges it
      // only under the row's own finance type.
      SlipManager sm = (SlipManager) ApplicationController.getInstance().getBusinessService (appctx,"SlipManager");
      ArrayList <TableDataRefImpl> dataref = new ArrayList();
      TableDataRefImpl tdref = new TableDataRefImpl();
      tdref.setMainTableData(td);
      tdref.setRefTableData(new ArrayList<TableData>());
      dataref.add(tdref);
      
      Map <String,Object> params = new HashMap<String,Object>();
      params.put("waiter",waiter);
      params.put("masterwaiter",masterWaiter);
      
      // The table comes from the session rather than this.table, and unlike the other print paths
      // no bon numbers are written back after sending.
      List<OutputJob> jobs = sm.handleOrderCharging(appctx,session,session.getTable(),dataref,td.getFinanceType(),params);
      if (jobs != null && jobs.size() > 0)
         sendToPrinter(appctx,jobs);
   }
   
   /**
    * Get all finance types, except NOCHARGE and NOPAY
    * @param appctx
    * @return
    */
   private ArrayList <FinanceType> getFinanceTypes(ApplicationContext appctx)
   {
      // Collects finance types by id with a native query, reads each through FinanceTypeDao, and
      // drops ids that read as null; the query has no ORDER BY, so the loop order of callers
      // follows the database's row order.
      ArrayList <FinanceType> result = new ArrayList<FinanceType>();
      
      // The join on both category id and organization id keeps only finance types whose category
      // belongs to the same organization.
      List data = appctx.getPersistencySession().createNativeQuery(
            "SELECT financetypes.id FROM FinanceTypes financetypes " + 
            "JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) " +
            "AND (financetypes.organization_id = financecategories.organization_id) "+
            "WHERE (financetypes.organization_id = :orgId);")
      .setParameter("orgId", appctx.getOrganizationId())
      .list();
      
      if (data != null)
      {
         for (int i=0;i<data.size();i++)
         {
            // The cast expects the driver to return the id column as Integer; any other numeric
            // type would raise ClassCastException.
            Integer id = (Integer) data.get(i);
            if (2 != id && 10 != id) // Do not use NOCHARGE and NOPAY
            {
               FinanceType ft =  (FinanceType) ((DataAccessObject) ApplicationController.getInstance().getBusinessService (appctx,"FinanceTypeDao")).read(appctx,id);
               if (ft != null)
                  result.add(ft);
            }
         }
      }
      
      return result;
   }
   
   /**
    * Writes the printed flag, monitoring state and two timestamps for one row, with setsql
    * appended after the last column. For example, setsql ", monitor_bon1master_id = 7" yields "...
    * monitoringstate_datetime = '...', monitor_bon1master_id = 7 WHERE ...", so setsql must be
    * empty or begin with a comma.
    */
   private void setMonitor(TableData td, String setsql)
   {
      // This timestamp is taken separately from the one setMonitoring stores on the row object, so
      // the database and in-memory times can differ slightly.
      Calendar c = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      printappctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET printed = '" + (setprinted ? "Y" : "N") + "', "
            + "monitoringstate = '"+td.getMonitoringState()+"', "
            + "monitordatetime = '"+sdf.format(c.getTime())+"', "
            + "monitoringstate_datetime = '"+sdf.format(c.getTime())+"'"+
            setsql+" WHERE organization_id = "+printappctx.getOrganization().getId()+" AND "+
            "id = "+td.getId()+";\r\n");
   }
   
   /**
    * Linear search by id; returns the first match, or null when the array is null or holds no row
    * with that id.
    */
   private TableData getParentTableData(TableData [] data,long id)
   {
      if (data != null)
      {
         for (TableData td : data)
         {
            if (td.getId() == id)
               return td;
         }
      }
      
      return null;
   }   
   
   /**
    * For each unprinted row, picks the price that decides which monitors apply and the monitoring
    * state to use. It then assigns every master and slave monitor found on bon slots 1 to 5 and on
    * virtual bon slots 1 to 5. Each assignment updates both the row object and the SQL column list
    * passed to setMonitor. It is synchronized on this thread object.
    */
   private synchronized void setMonitoring(TableData [] data)
   {
      for (TableData td : data)
      {
         if (!td.isPrinted())
         {
            // Price lookup uses the row's menu card and the situation id when set, otherwise the
            // site id.
            int menucardid = td.getMenuCard().getId();
            int sessionid  = td.getSituation() == null ? td.getSite().getId() : td.getSituation().getId();
            
            // Starts from the row's own article price; it may be replaced below by the referenced
            // parent's price.
            SalesArticlePrice price = td.getArticle().getPriceWithFallback(session,menucardid,sessionid);
            //
            // Do not print monitor for cancellations
            //
            if (td.getReferenceId() != null && 
                td.getFinanceType() != null && 
                !td.getFinanceType().isCancel() && 
                !td.getFinanceType().isDirectCancel() && 
                 td.getCaptiveSupplyfinanceType() == null)
            {
               // The parent is searched only within this batch; if it is absent or has no article,
               // an error is logged and the row keeps its own price.
               TableData parenttd = getParentTableData(data,td.getReferenceId());
               if (parenttd == null)
               {
                  System.out.println("*** ERROR *** PrintThread.setMonitoring(): TableData parenttd == null");
               }
               else if (parenttd.getArticle () == null)
               {
                  System.out.println("*** ERROR *** PrintThread.setMonitoring(): TableData parenttd != null, parenttd.getArticle() == null");
               }
               else
                  price = parenttd.getArticle().getPriceWithFallback(session,menucardid,sessionid);
            }
            
            // Stays null unless this row is a cancellation of another row, in which case it
            // carries that row's state.
            String parentState = null;
            // For cancellations the original is searched across every row of the table header
            // rather than this batch, and its monitoring state is reused so the cancellation shows
            // the same state.
            if (td.getReferenceId() != null && (td.getFinanceType().isCancel() || td.getFinanceType().isDirectCancel()))
            {
               // Do now check if cancellation article is empty, the dd-restrictions
               // has been destribute in other TableData records
               // price is null if article == null
               TableData [] alldata = td.getTableHeader().getData(printappctx);
               TableData canceltd = getParentTableData(alldata,td.getReferenceId());
               if (canceltd != null)
               {
                  parentState = canceltd.getMonitoringState();
               }
            }
            
            // A null price leaves the row untouched and writes no update for it.
            if (price != null)
            {
               // Collects one ", column = id" fragment per monitor found. For example, a bon1
               // master with id 4 and a bon2 slave with id 9 give ", monitor_bon1master_id = 4,
               // monitor_bon2slave_id = 9".
               String setsql = "";
               // One Calendar instance per row, so all monitor slots on the row get the same
               // monitor and state timestamps.
               Calendar c = Calendar.getInstance();
               
               // Each slot checks master and slave separately. Every hit sets the terminal, the
               // printed flag, both timestamps, and the state: "INZONE", or the cancelled
               // original's state when parentState is set.
               if (price.getBon1() != null) 
               {
                  Terminal mastermonitor = price.getBon1().getMasterMonitor();
                  if (mastermonitor != null)
                  {
                     setsql = setsql + ", monitor_bon1master_id = "+mastermonitor.getId();
                     td.setBon1MasterMonitor(mastermonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState); 
                  }
                  
                  Terminal slavemonitor = price.getBon1().getSlaveMonitor();
                  if (slavemonitor != null)
                  {
                     setsql = setsql + ", monitor_bon1slave_id = "+slavemonitor.getId();
                     td.setBon1SlaveMonitor(slavemonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
               }
               
               if (price.getBon2() != null)
               {
                  Terminal mastermonitor = price.getBon2().getMasterMonitor();
                  if (mastermonitor != null)
                  {
                     setsql = setsql + ", monitor_bon2master_id = "+mastermonitor.getId();
                     td.setBon2MasterMonitor(mastermonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
                  
                  Terminal slavemonitor = price.getBon2().getSlaveMonitor();
                  if (slavemonitor != null)
                  {
                     setsql = setsql + ", monitor_bon2slave_id = "+slavemonitor.getId();
                     td.setBon2SlaveMonitor(slavemonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
               }
               
               if (price.getBon3() != null)
               {
                  Terminal mastermonitor = price.getBon3().getMasterMonitor();
                  if (mastermonitor != null)
                  {
                     setsql = setsql + ", monitor_bon3master_id = "+mastermonitor.getId();
                     td.setBon3MasterMonitor(mastermonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
                  
                  Terminal slavemonitor = price.getBon3().getSlaveMonitor();
                  if (slavemonitor != null)
                  {
                     setsql = setsql + ", monitor_bon3slave_id = "+slavemonitor.getId();
                     td.setBon3SlaveMonitor(slavemonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
               }
               
               if (price.getBon4() != null)
               {
                  Terminal mastermonitor = price.getBon4().getMasterMonitor();
                  if (mastermonitor != null)
                  {
                     setsql = setsql + ", monitor_bon4master_id = "+mastermonitor.getId();
                     td.setBon4MasterMonitor(mastermonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
                  
                  Terminal slavemonitor = price.getBon4().getSlaveMonitor();
                  if (slavemonitor != null)
                  {
                     setsql = setsql + ", monitor_bon4slave_id = "+slavemonitor.getId();
                     td.setBon4SlaveMonitor(slavemonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
               }
               
               if (price.getBon5() != null)
               {
                  Terminal mastermonitor = price.getBon5().getMasterMonitor();
                  if (mastermonitor != null)
                  {
                     setsql = setsql + ", monitor_bon5master_id = "+mastermonitor.getId();
                     td.setBon5MasterMonitor(mastermonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
                  
                  Terminal slavemonitor = price.getBon5().getSlaveMonitor();
                  if (slavemonitor != null)
                  {
                     setsql = setsql + ", monitor_bon5slave_id = "+slavemonitor.getId();
                     td.setBon5SlaveMonitor(slavemonitor);
                     td.setPrinted(setprinted);
                     td.setMonitorDateTime(c.getTime());
                     td.setMonitoringStateDateTime(c.getTime());
                     td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                  }
               }
               
               // Virtual bon slots resolve their document by number through the session. A missing
               // document contributes nothing. A found one fills the same bon1 columns and fields
               // as the first real bon slot, so on the row object the virtual slot's terminal is
               // the one left set.
               if (price.getVBon1() != null)
               {
                  Document vbon = session.getDocument(printappctx,price.getVBon1().getNumber());
                  
                  if (vbon != null)
                  {
                     Terminal mastermonitor = vbon.getMasterMonitor();
                     if (mastermonitor != null)
                     {
                        setsql = setsql + ", monitor_bon1master_id = "+mastermonitor.getId();
                        td.setBon1MasterMonitor(mastermonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                     
                     Terminal slavemonitor = vbon.getSlaveMonitor();
                     if (slavemonitor != null)
                     {
                        setsql = setsql + ", monitor_bon1slave_id = "+slavemonitor.getId();
                        td.setBon1SlaveMonitor(slavemonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                  }
               }
               
               // Same handling for the second virtual bon slot, writing the bon2 columns and
               // fields.
               if (price.getVBon2() != null)
               {
                  Document vbon = session.getDocument(printappctx,price.getVBon2().getNumber());
                  
                  if (vbon != null)
                  {
                     Terminal mastermonitor = vbon.getMasterMonitor();
                     if (mastermonitor != null)
                     {
                        setsql = setsql + ", monitor_bon2master_id = "+mastermonitor.getId();
                        td.setBon2MasterMonitor(mastermonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                     
                     Terminal slavemonitor = vbon.getSlaveMonitor();
                     if (slavemonitor != null)
                     {
                        setsql = setsql + ", monitor_bon2slave_id = "+slavemonitor.getId();
                        td.setBon2SlaveMonitor(slavemonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                  }
               }
               
               // Same handling for the third virtual bon slot, writing the bon3 columns and
               // fields.
               if (price.getVBon3() != null)
               {
                  Document vbon = session.getDocument(printappctx,price.getVBon3().getNumber());
                  
                  if (vbon != null)
                  {
                     Terminal mastermonitor = vbon.getMasterMonitor();
                     if (mastermonitor != null)
                     {
                        setsql = setsql + ", monitor_bon3master_id = "+mastermonitor.getId();
                        td.setBon3MasterMonitor(mastermonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                     
                     Terminal slavemonitor = vbon.getSlaveMonitor();
                     if (slavemonitor != null)
                     {
                        setsql = setsql + ", monitor_bon3slave_id = "+slavemonitor.getId();
                        td.setBon3SlaveMonitor(slavemonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                  }
               }
               
               // Same handling for the fourth virtual bon slot, writing the bon4 columns and
               // fields.
               if (price.getVBon4() != null)
               {
                  Document vbon = session.getDocument(printappctx,price.getVBon4().getNumber());
                  
                  if (vbon != null)
                  {
                     Terminal mastermonitor = vbon.getMasterMonitor();
                     if (mastermonitor != null)
                     {
                        setsql = setsql + ", monitor_bon4master_id = "+mastermonitor.getId();
                        td.setBon4MasterMonitor(mastermonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                     
                     Terminal slavemonitor = vbon.getSlaveMonitor();
                     if (slavemonitor != null)
                     {
                        setsql = setsql + ", monitor_bon4slave_id = "+slavemonitor.getId();
                        td.setBon4SlaveMonitor(slavemonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                  }
               }
               
               // Same handling for the fifth virtual bon slot, writing the bon5 columns and
               // fields.
               if (price.getVBon5() != null)
               {
                  Document vbon = session.getDocument(printappctx,price.getVBon5().getNumber());
                  
                  if (vbon != null)
                  {
                     Terminal mastermonitor = vbon.getMasterMonitor();
                     if (mastermonitor != null)
                     {
                        setsql = setsql + ", monitor_bon5master_id = "+mastermonitor.getId();
                        td.setBon5MasterMonitor(mastermonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                     
                     Terminal slavemonitor = vbon.getSlaveMonitor();
                     if (slavemonitor != null)
                     {
                        setsql = setsql + ", monitor_bon5slave_id = "+slavemonitor.getId();
                        td.setBon5SlaveMonitor(slavemonitor);
                        td.setPrinted(setprinted);
                        td.setMonitorDateTime(c.getTime());
                        td.setMonitoringStateDateTime(c.getTime());
                        td.setMonitoringState(parentState == null ? "INZONE" : parentState);
                     }
                  }
               }
               // The state is non-null when a monitor was assigned above or the row already
               // carried one; otherwise no UPDATE is issued for this row.
               if (td.getMonitoringState() != null)
               {
                  setMonitor(td,setsql);
               }
            }
         }
      }
   }
   
   /**
    * Reports every grouped entry to BookingManagerImpl.handleDDMode: first the main row, then each
    * referenced row. Cancellations are passed with a negated count, so 3 cancelled items are
    * reported as -3.
    */
   private void handleDDMode(ArrayList <TableDataRefImpl> dataref)
   {
      for (TableDataRefImpl tdref : dataref)
      {
         MenuCard menucard = tdref.getMainTableData().getMenuCard();
         // The situation, when present, takes precedence over the site for both the price lookup
         // and the DD-mode call.
         Site site = tdref.getMainTableData().getSituation() == null ? tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation();
         SalesArticlePrice price = tdref.getMainTableData().getArticle().getPriceWithFallback(session,menucard.getId(),site.getId());
         
         long count = tdref.getMainTableData().getFinanceType().isCancel() ? -tdref.getMainTableData().getCount() : tdref.getMainTableData().getCount();
         BookingManagerImpl.getInstance().handleDDMode(printappctx, session, 
               tdref.getMainTableData().getArticle(), price, tdref.getMainTableData().getPriceLevel().getNumber(), 
               count, menucard, site, waiter);
         
         // Referenced rows are priced with the main row's menu card and site, not their own.
         for (TableData td : tdref.getRefTableData())
         {
            // A referenced row is skipped when it has a captive-supply finance type whose number
            // is non-zero.
            if (td.getCaptiveSupplyfinanceType() == null || td.getCaptiveSupplyfinanceType().getNumber() == 0)
            {
               SalesArticlePrice pricetd = td.getArticle().getPriceWithFallback(session,menucard.getId(),site.getId());
               count = td.getFinanceType().isCancel() ? -td.getCount() : td.getCount();
               BookingManagerImpl.getInstance().handleDDMode(printappctx, session, 
                  td.getArticle(), pricetd, td.getPriceLevel().getNumber(), count, menucard,site,waiter);
            }
         }  
      }
   }
   
   /**
    * Loads the requested rows through HQL restricted to the context's organization; the array
    * follows the query's order, not the order of tabledataIds.
    */
   TableData[] loadDatasfromIds()
   {
      List<TableData> td = printappctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and "
            + "id in( :tabledatalistid)")
            .setParameter("organizationId", printappctx.getOrganization().getId())
            .setParameterList("tabledatalistid", this.tabledataIds )
            .list();
      return td.toArray(new TableData[td.size()]);
   }

   /**
    * Print a copy of the bon
    * @param appctx
    * @param session2
    * @param table2
    * @param eventdata
    */
   public void printBonCopy(ApplicationContext appctx, AmadeusSession session2, TableHeader table2, TableData[] eventdata, int docid)
   {
      // Reprints existing rows. The CompressionManager's copy variant groups them, every finance
      // type is charged with "boncopy" set, and a specific document is used when docid is
      // positive. Printed jobs get their bon numbers stamped.
      ArrayList<OutputJob> jobs = new ArrayList<>();
      // Get a list of orderlines to print
      CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
      ArrayList <TableDataRefImpl> dataref = cm.getPrintForCopyTableDataRef(appctx, eventdata);
      SlipManager sm = (SlipManager) ApplicationController.getInstance().getBusinessService(appctx, "SlipManager");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("waiter", session2.getWaiter());
      params.put("masterwaiter", session2.getMasterWaiter());
      params.put("boncopy", true);
      Document doc = null;
      // A docid of zero or below leaves doc null, so the SlipManager is called without a fixed
      // document.
      if (docid > 0)
         doc = (Document) DocumentDao.getInstance()
         .read(appctx, docid);
      ArrayList<FinanceType> finances = this.getFinanceTypes(appctx);
      for (FinanceType ft : finances)
      {
         // Each call's result is added directly, so handleOrderCharging must return a list here
         // rather than null.
         jobs.addAll(sm.handleOrderCharging(appctx, session2, table2, dataref, ft, params, doc));
      }
      // We stop print orderlines at the first orderline
      // so we only printout the first document of the chain
      if ((doc != null) && (doc.getBonType() == BonType.CHAIN))
      {
         // For chain documents only the first job is printed and numbered, as the code comment
         // above describes.
         if (jobs.size() > 0)
         {
            ArrayList<OutputJob> chainjobs = new ArrayList<>();
            chainjobs.add(jobs.get(0));
            this.sendToPrinter(appctx, chainjobs);
            for (OutputJob job : chainjobs)
            {
               setBonnumber(appctx, job);
            }
         }
      }
      else if (jobs.size() != 0)
      {
         this.sendToPrinter(appctx, jobs);
         for (OutputJob job : jobs)
         {
            setBonnumber(appctx, job);
         }
      }
   }
   
   /**
    * Produces the journal document configured in the operations profile for the given sales
    * finance type. It returns null when the parameter is missing or not a number (new
    * Integer(null) also throws NumberFormatException), when it is zero or below, or when no
    * document has that number.
    */
   private List<OutputJob> journalBonHandling(ArrayList <TableDataRefImpl> dataref, SlipManager sm, FinanceType ft,Map <String,Object> params)
   {
      // Uses the session, table and printappctx fields, so this helper works only inside run().
      String journalbonnr = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
      Document doc = null;

      int docnr = 0;
      try
      {
         docnr = new Integer(journalbonnr);
      }
      catch (NumberFormatException e)
      {
         return null;
      }
      if (docnr > 0)
      {
         doc = (Document) DocumentDao.getInstance().readByNumber(printappctx, docnr);
      }
      
      if (doc == null)
         return null;
      
      if (dataref == null)
         return null;
      
      // Charges the full set of grouped entries against the journal document.
      return sm.handleOrderCharging(printappctx,session,table,dataref,ft,params,doc);
   }
   
   /**
    * In case of cancellation
    * @param dataref
    * @return 
    */
   private List<OutputJob> cancelBonHandling(ArrayList <TableDataRefImpl> dataref, SlipManager sm, FinanceType ft,Map <String,Object> params)
   {
      // Produces the cancellation document from the operations profile for a cancel finance type.
      // When the DD-only flag is set, only entries without any bon or virtual bon slot are
      // included, and only if their article's DD mode is active.
      String cancelbonnur = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
      String bononly = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
      Document doc = null;

      int docnr = 0;
      try
      {
         // A missing or non-numeric parameter makes the conversion throw, which returns null, so
         // no cancellation document is produced.
         docnr = new Integer(cancelbonnur);
      }
      catch (NumberFormatException e)
      {
         return null;
      }
      // Only "Y", in any case, enables the DD-only restriction; null or any other value leaves it
      // off.
      boolean canelbononly = "Y".equalsIgnoreCase(bononly);
      if (docnr > 0)
      {
         doc = (Document) DocumentDao.getInstance().readByNumber(printappctx, docnr);
      }
      
      if (doc == null)
         return null;
      
      if (dataref == null)
         return null;
      
      /*
       * If no condition odd cancel bon then returns this document
       */
      if (!canelbononly)
      {
         // Without the restriction, every grouped entry is charged against the cancellation
         // document.
         return sm.handleOrderCharging(printappctx,session,table,dataref,ft,params,doc);
      }
      else if (canelbononly && (session == null || !session.getDDIsActive()))
      {
         // We have a condition cancel bon only in ADD mode, but we are not in add
         // mode so stop.
         return null;
      }
      
      if (dataref == null)
         return null;
      
      /*
       * If condition cancel bon for ADD only we remove the entries without any printable bon before handing it to the document handling
       */
      ArrayList <TableDataRefImpl> ddaricles = new ArrayList<TableDataRefImpl>();
      try
      {
         // With the restriction, each entry is checked: no price skips it, a price with any bon or
         // virtual bon slot skips it, and an inactive or missing DD mode skips it. For example, an
         // entry whose price has bon1 set is dropped, while one with no slots and an active DD
         // mode is kept.
         for (TableDataRefImpl tdref : dataref)
         {
            MenuCard menucard = tdref.getMainTableData().getMenuCard();
            Site site = tdref.getMainTableData().getSituation() == null ? tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation();
            SalesArticlePrice price = tdref.getMainTableData().getArticle().getPriceWithFallback(session,menucard.getId(),site.getId());
            if (price == null)
               continue;
            // Site and menu card are replaced by those on the price found through the fallback, so
            // the DD mode is read where that price is defined.
            site = price.getSite();
            menucard = price.getMenuCard();
            
            SalesArticleDDMode ddmode = price.getArticle().getDDMode(menucard,site);
            
            if (price.getBon1() == null && price.getVBon1() == null &&
                price.getBon2() == null && price.getVBon2() == null &&
                price.getBon3() == null && price.getVBon3() == null &&
                price.getBon4() == null && price.getVBon4() == null &&
                price.getVBon2() == null  &&
                price.getBon5() == null && price.getVBon5() == null)
            {
               // Only print dd-restriction bons
               // so canelbononly = true --> active ddmode
               // canelbononly = false --> any mode
               if (canelbononly)
               {
                  if (ddmode != null && ddmode.isActive())
                     ddaricles.add(tdref);
               }
               else
                  ddaricles.add(tdref);
            }
         }
         // If no entry passes the filter, nothing is charged and null is returned.
         if (ddaricles.size() > 0)
         {
            return sm.handleOrderCharging(printappctx,session,table,ddaricles,ft,params,doc);
         }
      }
      catch (NullPointerException e)
      {
         // A null anywhere in the entry chain is logged and ends this helper with null, so run()
         // adds no cancellation jobs for that finance type.
         e.printStackTrace();
         return null;
      }
      
      return null;
   }

   /**
    * Print all orderlines on a table ( by Id )
    */
   @Override
   public void run()
   {
      // Runs the full pipeline: reload rows and group them, apply DD mode, build jobs for each
      // finance type, optionally handle monitoring, then send and stamp. Print order is sales
      // jobs, cancel jobs, cancellation documents, journal documents. The final UPDATE marks the
      // requested rows as printed.
      long start = System.currentTimeMillis();
      ArrayList<OutputJob> jobs = new ArrayList<>();
      ArrayList<OutputJob> jobscancel = new ArrayList<>();
      List<OutputJob> journalbons = new ArrayList<>();
      List<OutputJob> cancelbons = new ArrayList<>();
      
      try
      {
         // In asynchronous mode the table and session are reloaded through this thread's own
         // context inside a new transaction, so the entities used below belong to that context.
         if (!synchron)
         {
            printappctx.getPersistencySession().beginTransaction();
            table = BookingManagerImpl.getInstance().getTable(printappctx, table.getId());
            session = AmadeusSessionManagerImpl.getInstance().getSession(printappctx, session.getId());
         }
         
         data = loadDatasfromIds();
   
         // Get a list of orderlines to print
         CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(printappctx, "CompressionManager");
         // Grouping happens before DD mode and charging, and all of them work on the same dataref
         // list.
         ArrayList <TableDataRefImpl> dataref = cm.getPrintTableDataRef(printappctx, data);
         
         // And add them to the DD Mode
         handleDDMode(dataref);
   
         SlipManager sm = (SlipManager) ApplicationController.getInstance().getBusinessService(printappctx, "SlipManager");
         
         Map <String,Object> params = new HashMap<String,Object>();
         params.put("waiter", waiter);
         params.put("masterwaiter", masterWaiter);
         
         ArrayList<FinanceType> finances = this.getFinanceTypes(printappctx);
         // Cancel-type jobs go to a separate list so they are appended after the regular jobs.
         for (FinanceType ft : finances)
         {
            if (ft.isCancel())
            {
               jobscancel.addAll(sm.handleOrderCharging(printappctx,session,table,dataref,ft,params));
            }
            else
               jobs.addAll(sm.handleOrderCharging(printappctx,session,table,dataref,ft,params));
            
            // A cancel-type finance type also triggers the configured cancellation document.
            if (ft.isCancel())
            {
               List<OutputJob> cb = cancelBonHandling(dataref,sm,ft,params);
               if (cb != null)
                  cancelbons.addAll(cb);
            }
            
            // A sales-type finance type also triggers the configured journal document; a type
            // flagged as both gets both.
            if (ft.isSales())
            {
               List<OutputJob> jb = journalBonHandling(dataref,sm,ft,params);
               if (jb != null)
                  journalbons.addAll(jb);
            }
         }
         
         if (monitoring)
         {
            // If bon has only to be printed in the MivaMonitoring, remove the bon
            for (int i=jobs.size()-1;i >= 0;i--)
            {
               // A job is dropped only when setprinted is true, its document is not marked for
               // monitoring print, and the document has a master monitor.
               if (setprinted && !jobs.get(i).getDocument().getMonitoringPrint())
               {
                  if (jobscancel != null && jobscancel.size() > 0)
                  {
                  }
                  
                  if (jobs.get(i).getDocument().getMasterMonitor() != null)
                     jobs.remove(i);
               }
            }
            // Assigns monitors and states on the loaded rows; the loop below reads the states it
            // set.
            setMonitoring(data);
            
            // Because there is no printing done we set the monitor state manual 
            for (TableData td : data)
            {
               if (td.getMonitoringState() != null)
               {
                  SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                  String statesql = "INSERT INTO MonitoringState "+
                        "(organization_id,source_id,statedatetime,state,tabledata_id) " +
                        "VALUES"+
                        "("+printappctx.getOrganizationId()+","+td.getTerminal().getId()+",'"+datetimeformat.format(new Date())+"','"+td.getMonitoringState().toString()+"',"+td.getId()+");";
                  printappctx.getPersistencySession().executeJdbcCommand(statesql);
               }
            }
         }
         
         // Sets the final print order by appending cancel jobs, then cancellation documents, then
         // journal documents to the regular jobs.
         jobs.addAll(jobscancel);
         if (cancelbons != null)
            jobs.addAll(cancelbons);
         if (journalbons != null)
            jobs.addAll(journalbons);
         
         if (jobs.size() > 0)
         {
            // Bon numbers are stamped only after the push messages have been sent.
            this.sendToPrinter(printappctx,jobs);
            
            for (OutputJob job : jobs)
            {
               setBonnumber(printappctx,job);
            }
         }
         
         //
         // Mark monitoringdata as printed 
         //
         StringBuilder idbuilder = new StringBuilder();
         // Builds the id list for the IN clause. For example, ids 5 and 8 produce "5,8," and then
         // "5,8" once the trailing comma is cut.
         for (Long tmp: tabledataIds)
         {
            idbuilder.append(""+tmp+",");
         }
         String ids = idbuilder.toString().trim();
         if (ids.endsWith(","))
            ids = ids.substring(0,ids.length()-1);
         
         Calendar c = Calendar.getInstance();
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         // Only rows still unprinted and not on hold are touched, so rows already set by
         // setMonitor or held for later keep their values.
         String sql = "UPDATE TableData SET "+
               "print_at = '"+sdf.format(c.getTime()) + "',"+
               " printed = 'Y' "+
               "WHERE organization_id = "+printappctx.getOrganizationId()+
               " AND printed = 'N' AND print_onhold = 'N' AND id IN("+ids+");\r\n";
         printappctx.getPersistencySession().executeJdbcCommand(sql);
      }
      catch (Exception ex)
      {
         System.out.println("*** PRINTTHREAD - EXCEPTION ***  --> "+ex.getMessage());
         ex.printStackTrace(System.out);
      }
      finally
      {
         // Asynchronous runs commit and flush their own transaction; synchronous runs only flush
         // and leave committing to the caller.
         if (!synchron)
         {
            printappctx.getPersistencySession().commitTransaction();
            printappctx.getPersistencySession().flush();
         }
         else
            printappctx.getPersistencySession().flush();
         
         // Only the context created for this thread is closed; the caller's context stays open in
         // synchronous mode.
         if (!synchron)
            ApplicationController.getInstance().closeApplicationContext(printappctx);
      }
      // Logs the elapsed time; a null table is reported as 0.
      ApplicationController.getInstance().debug("BookingManager/PrintThread: Printed bons for "+ ((table!=null)?table.getId():"0") +" in "+(System.currentTimeMillis()-start)+"ms");
   }
   
   /**
    * Update all TableData records with the print doc numbers
    * @param appxtx
    * @param job
    */
   private void setBonnumber(ApplicationContext appxtx,OutputJob job)
   {
      // Runs only for jobs with a positive bon number and at least one used id; the trailing comma
      // of the used-id list is cut before use.
      if (job.getBonSysNr() > 0 && job.getUsedIds().length() != 0)
      {
         String ids = job.getUsedIds();
            
         if (ids.endsWith(","))
            ids = ids.substring(0,ids.length()-1);
            
         String bnumber = ""+job.getBonSysNr();
         StringBuilder sql = new StringBuilder();
   
         // The first statement appends ",N" to rows that already have bon numbers, and the second
         // sets "N" on rows that have none. For job 15, "12" becomes "12,15" and null becomes
         // "15". Running them in the opposite order would turn null into "15,15".
         sql.append("UPDATE TableData SET bon_numbers = concat(bon_numbers,");
         sql.append("\"");
         sql.append(","+bnumber);
         sql.append("\"");
         sql.append(")");
         sql.append(" WHERE bon_numbers is not null AND organization_id = "+appxtx.getOrganizationId()+" AND id IN ("+ids.toString()+");\r\n");
         appxtx.getPersistencySession().executeJdbcCommand(sql.toString());
            
         StringBuilder sql1 = new StringBuilder();
         sql1.append("UPDATE TableData SET bon_numbers = ");
         sql1.append("\"");
         sql1.append(bnumber);
         sql1.append("\"");
         sql1.append(" WHERE bon_numbers is null AND organization_id = "+appxtx.getOrganizationId()+" AND id IN ("+ids.toString()+");\r\n");
         appxtx.getPersistencySession().executeJdbcCommand(sql1.toString());
         // Flushes so later statements in the same session see the updated numbers.
         appxtx.getPersistencySession().flush();
      }
   }
   
   /**
    * Print a dataset, used if one order has been handled or if a payment was
    * done only.
    * 
    * price.getBon1() may be null, if a vbon is defined
    * 
    * @param appctx
    * @param session
    * @param table
    * @param dataref
    * @param isfrommonitorning
    */
   public void printTableDataRef(ApplicationContext appctx,AmadeusSession session,TableHeader table,ArrayList <TableDataRefImpl> dataref,boolean isfrommonitorning)
   {
      // Charges the given entries under every finance type, then keeps only monitor-bound jobs
      // when called from monitoring or when monitoring is set. Surviving jobs are sent and
      // numbered.
      SlipManager sm = (SlipManager) ApplicationController.getInstance().getBusinessService (appctx,"SlipManager");
      ArrayList<OutputJob> jobs = new ArrayList<>();
      Map <String,Object> params = new HashMap<String,Object>();
      params.put("waiter",waiter);
      params.put("masterwaiter",masterWaiter);
      
      ArrayList <FinanceType> finances = this.getFinanceTypes(appctx);
      for (FinanceType ft : finances)
      {
         jobs.addAll(sm.handleOrderCharging(appctx,session,table,dataref,ft,params));
      }
      
      // In that case a job is kept only if its document has a master monitor and is not marked for
      // monitoring print; the loop runs backwards so removals keep indices valid.
      if (isfrommonitorning || monitoring)
      {
         // If bon has only to be printed in the MivaMonitoring, remove the bon
         for (int i=jobs.size()-1;i >= 0;i--)
         {
            if (jobs.get(i).getDocument().getMonitoringPrint())
               jobs.remove(i);
            else if (jobs.get(i).getDocument().getMasterMonitor() == null)
               jobs.remove(i);
         }
      }
      
      if (jobs.size() > 0)
      {
         this.sendToPrinter(appctx,jobs);
         
         for (OutputJob job : jobs)
         {
            setBonnumber(appctx,job);
         }
      }
   }
   
   /**
    * Builds a separate context for the session's organization; run() is responsible for closing
    * it.
    */
   private ApplicationContext getApplicationContext()
   {
      Properties sessionData = new Properties();
      sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
      ApplicationContext appctx = ApplicationController.getInstance ().createApplicationContext (sessionData);
      return appctx;
   }
   
   /**
    * Sends each print job as a push message addressed to its printer's number. The message carries
    * the job text, the slip-state id, the Z count and the business date as strings. A null list
    * does nothing.
    */
   private void sendToPrinter(ApplicationContext appctx, List<OutputJob> slips)
   {
      if (slips == null)
         return;
      else{
         PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
         for (OutputJob job: slips)
         {
            // Jobs that are not PrintJob instances, or whose document has bon type NO_BON, are
            // skipped without a message.
            if (job instanceof PrintJob && job.getDocument().getBonType()!=BonType.NO_BON){
               Map<String, Object> params = new HashMap<>();
               params.put("text",job.getData());
               params.put("slipobjectId", ""+((PrintJob)job).getSlipStateObject().getId());
               params.put("zcount", ""+((PrintJob)job).getSlipStateObject().getZcount());
               params.put("businessdate", ""+((PrintJob)job).getSlipStateObject().getBusinessDateString());
               
               // The printer's global ACF and the job's additional time are passed through to the
               // message unchanged.
               SimplePushMessage pm =  new SimplePushMessage(null,appctx.getOrganizationId(),Actions.PRINT,Subjects.BON,""+((PrintJob)job).getPrinter().getNumber(),
                     params,((PrintJob)job).getPrinter().getAcf().getGlobalAcf(),job.getAdditionalTime());
               pr.sendPushMessage(appctx, pm);
            }
         }
      }
   }

}

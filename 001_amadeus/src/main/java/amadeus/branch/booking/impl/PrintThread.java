/*
 * Turns a set of table data records into printed bons. It runs either on the caller's thread with
 * the caller's context, or as its own thread with a newly created context. The run method loads
 * the records by id and groups them through the compression manager. It then applies DD mode
 * handling and asks the slip manager for output jobs per finance type, adding cancellation and
 * journal bons. Depending on the monitoring flag it also assigns monitors and writes monitoring
 * state rows. Finally it pushes the print jobs and writes bon numbers and the printed flag back
 * with direct SQL. The public print methods reuse the same job generation, push and bon number
 * steps for single records, copies and pre-grouped data.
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
 * Holds the caller's session, waiters, table and record ids from the constructor, so that run can
 * do all its work later without arguments.
 */
public class PrintThread extends Thread {
    private AmadeusSession session = null;
    private Waiter waiter =  null;
    private Waiter masterWaiter =  null;
    /**
     * True keeps run inside the caller's context without transaction handling. False makes run
     * begin and commit its own transaction and close its own context at the end.
     */
    private boolean synchron;
    /**
     * Context used by run, setMonitoring, setMonitor, DD handling and the cancellation and journal
     * bon handlers. It is the caller's context when synchron is true, otherwise a fresh one built
     * for the session's organization.
     */
    private ApplicationContext printappctx;
    /**
     * Ids loaded by loadDatasfromIds and also used, joined with commas, in the final UPDATE that
     * marks the records as printed.
     */
    private List<Long> tabledataIds;
    /**
     * Records loaded at the start of run; setMonitoring both reads and updates them.
     */
    private TableData[] data;
    private TableHeader table;
    /**
     * When true, run filters monitor-bound jobs and assigns monitors; printTableDataRef also
     * applies its monitor filter when this is set.
     */
    private boolean monitoring;
    /**
     * Value written to each record's printed flag, both on the object and in the printed column,
     * whenever setMonitoring assigns a monitor.
     */
    private boolean setprinted;
    
    /**
     * Captures waiters and flags for a later run. The table is flushed and refreshed on the
     * caller's context first, so that its current database state is what gets stored.
     */
    public PrintThread(String name, ApplicationContext appctx, AmadeusSession session, List<Long> tableDataIds, 
    		boolean synchron, TableHeader table, boolean monitoring, boolean setprinted) {
	    super(name);
	    this.session = session;
	    this.waiter = session.getWaiter();
	    this.masterWaiter = session.getMasterWaiter();
	    // Sicherheitshalber: 
	    appctx.getPersistencySession().flush();
	    appctx.getPersistencySession().refresh(table);

	    this.synchron = synchron;
	    this.table = table;
	    // getApplicationContext reads this.session, so the session must be assigned above before
	    // this line runs.
	    this.printappctx = synchron ? appctx : getApplicationContext();
	    this.tabledataIds = tableDataIds;
	    this.monitoring = monitoring;
	    this.setprinted = setprinted;
    }
    
    /**
     * Leaves every field at its default, so this.waiter and this.masterWaiter go into the job
     * parameters as null. Only the methods that take their context and session as arguments are
     * usable after this constructor.
     */
    public PrintThread()
    {
    	
    }

    /**
     * Prints one record on its own: it becomes the main record of a single reference group with no
     * component records. It is charged only with its own finance type, against the table held by
     * the session.
     */
    public void printTableData(ApplicationContext appctx, AmadeusSession session, TableData td) {
    	SlipManager sm = (SlipManager)ApplicationController.getInstance().getBusinessService(appctx, "SlipManager");
    	ArrayList<TableDataRefImpl> dataref = new ArrayList<TableDataRefImpl>();
    	TableDataRefImpl tdref = new TableDataRefImpl(); 
    	tdref.setMainTableData(td);
    	tdref.setRefTableData(new ArrayList<TableData>());
    	dataref.add(tdref);

    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("waiter", this.waiter);
    	params.put("masterwaiter", this.masterWaiter);
    	List<OutputJob> jobs = sm.handleOrderCharging(appctx, session, session.getTable(), 
    			dataref, td.getFinanceType(), params);
            // An empty or null job list sends nothing to the printer.
            if (jobs != null && jobs.size() > 0)
                sendToPrinter(appctx, jobs);        
    }
    
    /**
     * Collects the finance types of the current organization whose category exists in the same
     * organization. Each id is read through the FinanceTypeDao service; ids 2 and 10 are excluded,
     * and ids that read as null are dropped. The callers loop over this list and request jobs once
     * per type.
     */
    private ArrayList<FinanceType> getFinanceTypes(ApplicationContext appctx) {
	ArrayList<FinanceType> result = new ArrayList<FinanceType>();
	List data = appctx.getPersistencySession().createNativeQuery(
			"SELECT financetypes.id FROM FinanceTypes financetypes " +
			"JOIN FinanceCategories financecategories ON " +
				"(financetypes.category_id = financecategories.id) AND " +
				"(financetypes.organization_id = financecategories.organization_id) " +
			"WHERE (financetypes.organization_id = :orgId);")
			.setParameter("orgId", appctx.getOrganizationId())
			.list(); 
	if (data != null) 
	    for (int i = 0; i < data.size(); i++) {
		// The native query is expected to return the id column as Integer objects; the cast relies
		// on that.
		Integer id = (Integer) data.get(i);
		if (2 != id && 10 != id) {
		    FinanceType ft = (FinanceType) ((DataAccessObject) ApplicationController.getInstance()
			    .getBusinessService(appctx, "FinanceTypeDao")).read(appctx, id);
		    if (ft != null)
			result.add(ft);
		}
	    }
	return result;
    }
    
    /**
     * Writes the monitoring fields of one record in a single UPDATE. printed comes from
     * setprinted, the state comes from the record, and both timestamps are set to now. setsql is
     * appended as-is, so each fragment must begin with a comma, for example ",
     * monitor_bon1master_id = 7". With an empty setsql only these base columns change.
     */
    private void setMonitor(TableData td, String setsql) {
	Calendar c = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	printappctx.getPersistencySession().executeJdbcCommand(
		"UPDATE TableData SET printed = '" + (setprinted ? "Y" : "N") + "', monitoringstate = '"+td.getMonitoringState()+ "', monitordatetime = '" + 
		sdf.format(c.getTime())+"', monitoringstate_datetime = '" + sdf.format(c.getTime())+"'"+setsql+
		" WHERE organization_id = "+printappctx.getOrganization().getId()+" AND id = " + td.getId()+";\r\n");
    }
    
    /**
     * Returns the parent tabledata record for a cancel/corr. tabledata record
     * @param data
     * @param id
     * @return
     */
    private TableData getParentTableData(TableData[] data, long id) {
	    // No array means no parent can be found; the caller treats null as "not found".
	    if( data == null )
	    	return null;
	    // Linear search that returns the first record with a matching id.
	    for( TableData td : data ) {
	    	if( td.getId() == id )
	    		return td;
	    }
	    return null;
    }
    
    /**
     * For each record not yet printed, looks up the sales price for its menu card and place, using
     * the situation id when one is set and the site id otherwise. From the price's five bon slots
     * and five virtual bon slots it copies master and slave monitors onto the record. It also sets
     * printed, the timestamps and the state, then persists them via setMonitor. Synchronized so
     * that concurrent calls on the same instance do not interleave their updates.
     */
    private synchronized void setMonitoring(TableData[] data) {
    	for (TableData td : data) {
    		if( td.isPrinted() )
    			continue;
    		int menucardid = td.getMenuCard().getId();
    		int sessionid = td.getSituation() == null ? td.getSite().getId() : td.getSituation().getId();
    		SalesArticlePrice price = td.getArticle().getPriceWithFallback(session, menucardid, sessionid);
			// Wenn es eine Referenztabelledata ist referenziert prüfen, ob der Stornoartikel 
			// in der Monitorsteuerung hinterlegte Terminals besitzt
			// Das Referenztabledata muss bereits in data enthalten sein
    		if( td.getReferenceId() != null &&
    				td.getFinanceType() != null && !td.getFinanceType().isCancel() &&
    				!td.getFinanceType().isDirectCancel() &&
    				td.getCaptiveSupplyfinanceType() == null ) {
    				// Der parent braucht auch noch nicht gedruckt zu sein
    			    TableData parenttd = getParentTableData(data, td.getReferenceId());
    			    // A missing parent, or a parent without an article, is only logged, and the
    			    // record's own price stays in use.
    			    if( parenttd == null )
    			    {
    			    	System.out.println("*** ERROR *** PrintThread.setMonitoring(): TableData parenttd == null");
    			    } else if( parenttd.getArticle() == null )
    			    {
    			    	System.out.println("*** ERROR *** PrintThread.setMonitoring(): TableData parenttd != null, parenttd.getArticle() == null");
    			    } else
    			    	price = parenttd.getArticle().getPriceWithFallback(session, menucardid, sessionid);
    		}
			// PRICEBLOCK-Begin
			// Wenn es eine Korrektur in der Referenztabelledata gibt muss der monitoringstate 
			// des alten Orginals gesetzt werden, sofern dieser vorhanden ist
    		String parentState = null; // Wenn der Artikel schon gedruckt war, ist der state nicht verloren
    		// For cancel and direct-cancel records the original is searched among all records of
    		// the table header, not just this batch. The original may have been printed earlier,
    		// so its monitoring state is reused instead of resetting it.
    		if( td.getReferenceId() != null &&
				(td.getFinanceType().isCancel() || td.getFinanceType().isDirectCancel()) )
    		{
    		    // Loads the header's complete record list through printappctx each time a cancel
    		    // record is seen.
    		    TableData[] alldata = td.getTableHeader().getData(printappctx);
    		    TableData canceltd = getParentTableData(alldata, td.getReferenceId() );
    		    if( canceltd != null )
    		    	parentState = canceltd.getMonitoringState();
    		}
			// PRICEBLOCK-End
    		
		    if (price != null) {
				String setsql = "";
				// One Calendar per record, so the monitor time and state time set on the object
				// for this record are identical.
				Calendar c = Calendar.getInstance();
				
				// Each slot that has a monitor appends its column to setsql and sets the same
				// printed, time and state values. Example: a bon1 master with id 7 and a bon2
				// slave with id 9 give ", monitor_bon1master_id = 7, monitor_bon2slave_id = 9".
				// The state is the parent's state when one was found, otherwise "INZONE".
				if (price.getBon1() != null) {
				    Terminal mastermonitor = price.getBon1().getMasterMonitor();
				    if (mastermonitor != null) {
					setsql += ", monitor_bon1master_id = " + mastermonitor.getId();
					td.setBon1MasterMonitor(mastermonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    } 
				    Terminal slavemonitor = price.getBon1().getSlaveMonitor();
				    if (slavemonitor != null) {
					setsql += ", monitor_bon1slave_id = " + slavemonitor.getId();
					td.setBon1SlaveMonitor(slavemonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				}
				if (price.getBon2() != null) {
				    Terminal mastermonitor = price.getBon2().getMasterMonitor();
				    if (mastermonitor != null) {
					setsql += ", monitor_bon2master_id = " + mastermonitor.getId();
					td.setBon2MasterMonitor(mastermonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				    Terminal slavemonitor = price.getBon2().getSlaveMonitor();
				    if (slavemonitor != null) {
					setsql += ", monitor_bon2slave_id = " + slavemonitor.getId();
					td.setBon2SlaveMonitor(slavemonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				}
				if (price.getBon3() != null) {
				    Terminal mastermonitor = price.getBon3().getMasterMonitor();
				    if (mastermonitor != null) {
					setsql += ", monitor_bon3master_id = " + mastermonitor.getId();
					td.setBon3MasterMonitor(mastermonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				    Terminal slavemonitor = price.getBon3().getSlaveMonitor();
				    if (slavemonitor != null) {
					setsql += ", monitor_bon3slave_id = " + slavemonitor.getId();
					td.setBon3SlaveMonitor(slavemonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				}
				if (price.getBon4() != null) {
				    Terminal mastermonitor = price.getBon4().getMasterMonitor();
				    if (mastermonitor != null) {
					setsql += ", monitor_bon4master_id = " + mastermonitor.getId();
					td.setBon4MasterMonitor(mastermonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				    Terminal slavemonitor = price.getBon4().getSlaveMonitor();
				    if (slavemonitor != null) {
					setsql += ", monitor_bon4slave_id = " + slavemonitor.getId();
					td.setBon4SlaveMonitor(slavemonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				}
				if (price.getBon5() != null) {
				    Terminal mastermonitor = price.getBon5().getMasterMonitor();
				    if (mastermonitor != null) {
					setsql += ", monitor_bon5master_id = " + mastermonitor.getId();
					td.setBon5MasterMonitor(mastermonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				    Terminal slavemonitor = price.getBon5().getSlaveMonitor();
				    if (slavemonitor != null) {
					setsql += ", monitor_bon5slave_id = " + slavemonitor.getId();
					td.setBon5SlaveMonitor(slavemonitor);
					td.setPrinted(setprinted);
					td.setMonitorDateTime(c.getTime());
					td.setMonitoringStateDateTime(c.getTime());
					td.setMonitoringState(parentState == null ? "INZONE" : parentState);
				    }
				}
				// A virtual bon is resolved to a Document by its number through the session, and
				// that document's monitors are used. They are written into the same bon1 columns
				// and setters as the physical bon1 slot; slots 2 to 5 below follow the same
				// pattern.
				if (price.getVBon1() != null) {
					Document vbon = session.getDocument(printappctx, price.getVBon1().getNumber());
					if (vbon != null) {
					    Terminal mastermonitor = vbon.getMasterMonitor();
					    if (mastermonitor != null) {
						setsql += ", monitor_bon1master_id = " + mastermonitor.getId();
						td.setBon1MasterMonitor(mastermonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					    Terminal slavemonitor = vbon.getSlaveMonitor();
					    if (slavemonitor != null) {
						setsql += ", monitor_bon1slave_id = " + slavemonitor.getId();
						td.setBon1SlaveMonitor(slavemonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					}
				    }
				if (price.getVBon2() != null) {
					Document vbon = session.getDocument(printappctx, price.getVBon2().getNumber());
					if (vbon != null) {
					    Terminal mastermonitor = vbon.getMasterMonitor();
					    if (mastermonitor != null) {
						setsql += ", monitor_bon2master_id = " + mastermonitor.getId();
						td.setBon2MasterMonitor(mastermonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					    Terminal slavemonitor = vbon.getSlaveMonitor();
					    if (slavemonitor != null) {
						setsql += ", monitor_bon2slave_id = " + slavemonitor.getId();
						td.setBon2SlaveMonitor(slavemonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					}
				    }
				if (price.getVBon3() != null) {
					Document vbon = session.getDocument(printappctx, price.getVBon3().getNumber());
					if (vbon != null) {
					    Terminal mastermonitor = vbon.getMasterMonitor();
					    if (mastermonitor != null) {
						setsql += ", monitor_bon3master_id = " + mastermonitor.getId();
						td.setBon3MasterMonitor(mastermonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					    Terminal slavemonitor = vbon.getSlaveMonitor();
					    if (slavemonitor != null) {
						setsql += ", monitor_bon3slave_id = " + slavemonitor.getId();
						td.setBon3SlaveMonitor(slavemonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					}
				    }
				if (price.getVBon4() != null) {
					Document vbon = session.getDocument(printappctx, price.getVBon4().getNumber());
					if (vbon != null) {
					    Terminal mastermonitor = vbon.getMasterMonitor();
					    if (mastermonitor != null) {
						setsql += ", monitor_bon4master_id = " + mastermonitor.getId();
						td.setBon4MasterMonitor(mastermonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					    Terminal slavemonitor = vbon.getSlaveMonitor();
					    if (slavemonitor != null) {
						setsql += ", monitor_bon4slave_id = " + slavemonitor.getId();
						td.setBon4SlaveMonitor(slavemonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					}
				    }
				if (price.getVBon5() != null) {
					Document vbon = session.getDocument(printappctx, price.getVBon5().getNumber());
					if (vbon != null) {
					    Terminal mastermonitor = vbon.getMasterMonitor();
					    if (mastermonitor != null) {
						setsql += ", monitor_bon5master_id = " + mastermonitor.getId();
						td.setBon5MasterMonitor(mastermonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					    Terminal slavemonitor = vbon.getSlaveMonitor();
					    if (slavemonitor != null) {
						setsql += ", monitor_bon5slave_id = " + slavemonitor.getId();
						td.setBon5SlaveMonitor(slavemonitor);
						td.setPrinted(setprinted);
						td.setMonitorDateTime(c.getTime());
						td.setMonitoringStateDateTime(c.getTime());
						td.setMonitoringState(parentState == null ? "INZONE" : parentState);
					    }
					}
				    }
				// The state is non-null when a monitor was assigned above, or when the record
				// already carried a state from earlier. Otherwise no UPDATE is issued.
				if (td.getMonitoringState() != null)
					setMonitor(td, setsql);
		    }
		}    
    }
    
    /**
     * For each reference group, passes the main record and then its component records to
     * BookingManagerImpl.handleDDMode. All of them use the main record's menu card and place. The
     * count is negated for cancel finance types, so a cancelled quantity of 3 is passed as -3.
     */
    private void handleDDMode(ArrayList<TableDataRefImpl> dataref)
    {
    	// TableDataRefImpl enthält immer TableData,die die gleiche Druckersteuerung und 
    	// den Menucard bezogenen Eintragt haben
    	// refdata enthält evt. Komponentenartikel
    	for( TableDataRefImpl tdref : dataref )
    	{
    		// Prüfe, ob Stornieren ?
    		// haendle DDMode 	
			MenuCard menucard = tdref.getMainTableData().getMenuCard();
			// The situation takes priority over the site when both are present.
			Site site = (tdref.getMainTableData().getSituation() == null ?
			    	tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation());
		    SalesArticlePrice price =
			    tdref.getMainTableData().getArticle().getPriceWithFallback(session, 
			    	    menucard.getId(), site.getId());	
    		long count = (tdref.getMainTableData().getFinanceType().isCancel() ? 
    				-tdref.getMainTableData().getCount() : tdref.getMainTableData().getCount());
    		// haendle DDMode 	
    		BookingManagerImpl.getInstance().handleDDMode(
			    printappctx, 
			    session,
			    tdref.getMainTableData().getArticle(),
			    price,
			    tdref.getMainTableData().getPriceLevel().getNumber(),
			    count,
			    menucard,
			    site,
			    waiter
    		);
    		
    		for( TableData td : tdref.getRefTableData() )
    		{
    			// Component records with a captive supply finance type whose number is not 0 are
    			// left out of DD handling.
    			if (td.getCaptiveSupplyfinanceType() != null && td.getCaptiveSupplyfinanceType().getNumber() != 0) 
    				continue;
    	    	// Prüfe, ob Stornieren ?
    			SalesArticlePrice pricetd = td.getArticle().getPriceWithFallback(session, menucard.getId(), site.getId());
    			count = (td.getFinanceType().isCancel() ? -td.getCount() : td.getCount());
    			BookingManagerImpl.getInstance().handleDDMode(
    	 			   printappctx,
    				   session,
    				   td.getArticle(),
    				   pricetd,
    				   td.getPriceLevel().getNumber(),
    				   count,
    				   menucard,
    				   site,
    				   waiter
    			);
    		}
    	}
    }
    
    /**
     * Reloads the records by id in printappctx, restricted to the current organization. Ids that
     * no longer exist are simply absent, and the array order follows the query result, not the id
     * list.
     */
    TableData[] loadDatasfromIds() {
		List<TableData> td = printappctx.getPersistencySession()
			.createQuery("from TableData where organization_id = :organizationId and id in( :tabledatalistid)")
			.setParameter("organizationId", printappctx.getOrganization().getId())
			.setParameterList("tabledatalistid", tabledataIds).list();
		return td.toArray(new TableData[td.size()]);
	}



	/**
	 * Prints a copy of the given records. The compression manager builds copy-specific groups, and
	 * "boncopy" is flagged in the parameters. When docid is positive, jobs are generated against
	 * that one document; otherwise the document argument is null. Bon numbers are appended to the
	 * records after sending.
	 */
	public void printBonCopy(ApplicationContext appctx, AmadeusSession session, TableHeader table, TableData[] eventdata, int docid) {
		ArrayList<OutputJob> jobs = new ArrayList<OutputJob>();
		CompressionManager cm = (CompressionManager)
				ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
		ArrayList<TableDataRefImpl> dataref = cm.getPrintForCopyTableDataRef(appctx, eventdata);
		SlipManager sm = (SlipManager)ApplicationController.getInstance().getBusinessService(appctx, "SlipManager");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("waiter", session.getWaiter());
		params.put("masterwaiter", session.getMasterWaiter());
		params.put("boncopy", true);
		Document doc= null;
		if (docid > 0)
		    doc = (Document) DocumentDao.getInstance().read(appctx, docid);
		
		ArrayList<FinanceType> finances = getFinanceTypes(appctx);
		for(FinanceType ft: finances) {
			jobs.addAll(sm.handleOrderCharging(appctx, session, table, dataref, ft, params, doc));
		}
		
		// For a chain document only the first generated job is printed and numbered, and the
		// method returns before the general send below.
		if(doc != null && (doc.getBonType() == BonType.CHAIN) && jobs.size() > 0 ){
		    ArrayList<OutputJob> chainjobs = new ArrayList<OutputJob>();
		    chainjobs.add(jobs.get(0));
                    sendToPrinter(appctx, chainjobs);            
                    for(OutputJob job: chainjobs) {
                        setBonnumber(appctx, job);
                    }
                    return;
		}
		if (jobs.size() != 0) {
		    sendToPrinter(appctx, jobs);
		    for (OutputJob job : jobs)
		    {
			  	setBonnumber(appctx, job);
			}
		}  
	}

	/**
	 * Builds journal bon jobs for one finance type. The journal document number is read from the
	 * session parameters, and the slip manager is asked for jobs on that document only. A value
	 * that does not parse as an integer, a number of 0 or less, an unknown document or a null
	 * group list all yield null, which run ignores.
	 */
	private List<OutputJob> journalBonHandling(ArrayList<TableDataRefImpl> dataref, SlipManager sm, FinanceType ft, Map<String, Object> params) {

	    String journalbonnr =  session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
	    
	    Document doc = null;
	    int docnr = 0;
		try{
			// Integer parsing throws NumberFormatException on null as well as on non-numeric text,
			// so a missing parameter also ends here.
			docnr = new Integer(journalbonnr).intValue();
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		
		if(docnr > 0)
		{
			doc = (Document) DocumentDao.getInstance().readByNumber(printappctx, docnr);
		}	
		// docnr = 0 -> kein Journalbon
		if(doc == null)
		    return null;
		if(dataref == null)
		    return null;
		return sm.handleOrderCharging(printappctx, session, table, dataref, ft, params, doc);
	}
	
	/**
	 * Builds cancellation bon jobs for one finance type on the document configured in the session
	 * parameters. Unless the "DD only" parameter is "Y" (case-insensitive), every group is
	 * charged. Otherwise DD must be active on the session, and only groups whose price has no bon
	 * or virtual bon slot set and whose article has an active DD mode are charged. Every "nothing
	 * to print" case returns null.
	 */
	private List<OutputJob> cancelBonHandling(ArrayList<TableDataRefImpl> dataref, SlipManager sm, FinanceType ft, Map<String, Object> params) {


	    String cancelbonnur =  session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
	    String bononly = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
	    
	    Document doc=null;
	    
	    int docnr=0;
		try{
			docnr = new Integer(cancelbonnur).intValue();
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		
		// Any value other than "Y" or "y", including null, means every group is charged.
		boolean canelbononly = "Y".equalsIgnoreCase(bononly);
		
		if(docnr > 0)
		{
			doc = (Document) DocumentDao.getInstance().readByNumber(printappctx, docnr);
		}	
		// docnr = 0 -> kein Stornobon
		if(doc == null)
		    return null;
		if(dataref == null)
		    return null;
		
		if(!canelbononly) {
		    return sm.handleOrderCharging(printappctx, session, table, dataref, ft, params, doc);
		}
		// bononly - nur wenn DDArtikel
		if(canelbononly && (session == null || !session.getDDIsActive()))
		    return null;
		
		if(dataref == null)
		    return null;
		ArrayList<TableDataRefImpl> ddaricles = new ArrayList<TableDataRefImpl>();
		try{
		for(TableDataRefImpl tdref:dataref) {
			MenuCard menucard = tdref.getMainTableData().getMenuCard();
			Site site = (tdref.getMainTableData().getSituation() == null ?
			    	tdref.getMainTableData().getSite() : tdref.getMainTableData().getSituation());
		        SalesArticlePrice price =
			    tdref.getMainTableData().getArticle().getPriceWithFallback(session, 
			    	    menucard.getId(), site.getId());
		        if (price == null)
		            continue;
		        // The price may have been found through fallback on another site or menu card, so
		        // the DD mode is looked up for the place the price actually belongs to.
		        site = price.getSite();
		        menucard = price.getMenuCard();
		        SalesArticleDDMode ddmode = price.getArticle().getDDMode(menucard, site);
		        if (  price.getBon1() == null &&
		        	  price.getVBon1() == null &&
		        	  price.getBon2() == null &&
		        	  price.getVBon2() == null &&
		        	  price.getBon3() == null &&
		        	  price.getVBon3() == null &&
		        	  price.getBon4() == null &&
		        	  price.getVBon4() == null &&
		        	  price.getVBon2() == null &&
		        	  price.getBon5() == null &&
		        	  price.getVBon5() == null) {
			    if(canelbononly){
				if(ddmode != null && ddmode.isActive())
				    ddaricles.add(tdref);
			    }
			    else
				ddaricles.add(tdref);
		        }
		    }
		 // An empty selection returns null rather than an empty list.
		 if(ddaricles.size() <= 0)
		    return null;
		 return sm.handleOrderCharging(printappctx, session, table, ddaricles, ft, params, doc);
		}
		catch(NullPointerException e1)
		{
			e1.printStackTrace();
			return null;
		}
	}

    /**
     * The order of steps is: load records, group them, apply DD handling, and generate jobs per
     * finance type. Then, when monitoring is on, filter jobs and write monitor data. After that it
     * sends the jobs in sales, cancel, cancellation bon, journal bon order, writes bon numbers,
     * and marks the records as printed. Errors are logged, and the finally block still commits and
     * closes an own context.
     */
    @Override
    public void run() {
    	long start = System.currentTimeMillis();
    	ArrayList<OutputJob> jobs = new ArrayList<OutputJob>();
    	ArrayList<OutputJob> jobscancel = new ArrayList<OutputJob>();
    	List<OutputJob> journalbons = new ArrayList<OutputJob>();
    	List<OutputJob> cancelbons = new ArrayList<OutputJob>();
    	try {
			// In asynchronous mode the table and session are re-read so that the objects used
			// below come from printappctx rather than from the caller's context.
			if (!synchron) {
			    printappctx.getPersistencySession().beginTransaction();
			    table = BookingManagerImpl.getInstance().getTable(printappctx, table.getId());
			    session = AmadeusSessionManagerImpl.getInstance().getSession(printappctx, session.getId());
			}
			data = loadDatasfromIds();
			
			CompressionManager cm = (CompressionManager)
				ApplicationController.getInstance().getBusinessService(printappctx, "CompressionManager");
			// Groups the records into main and component entries; every later step works on these
			// groups.
			ArrayList<TableDataRefImpl> dataref = cm.getPrintTableDataRef(printappctx, data);
			// Fuer alle TableData und RefTableData die eventuelle DDMode Steuerung ausfuehren
			handleDDMode(dataref);
			SlipManager sm = (SlipManager)
				ApplicationController.getInstance().getBusinessService(printappctx, "SlipManager");

		    Map<String, Object> params = new HashMap<String, Object>();
		    params.put("waiter", this.waiter);
		    params.put("masterwaiter", this.masterWaiter);
			// Jobs from cancel finance types are collected apart from the others so they can be
			// sent after the sales bons.
			ArrayList<FinanceType> finances = getFinanceTypes(printappctx);
		    	for(FinanceType ft: finances) {
					if (ft.isCancel()){
						jobscancel.addAll(sm.handleOrderCharging(printappctx, session, table, dataref, ft, params));
					}
					else {
					    jobs.addAll(sm.handleOrderCharging(printappctx, session, table, dataref, ft, params));
					}
					// Stornobon wird nur bei Storno-Finanzarten gerechnet
					if(ft.isCancel()) {
					    // The cancellation bon and the journal bon are computed for every
					    // matching finance type, and the results of all types are collected.
					    List<OutputJob> cb = cancelBonHandling(dataref, sm, ft, params);
					    if (cb != null)
					        cancelbons.addAll(cb);
					}
					
					
					// Journalbon wird nur nach sales gerechnet
					if(ft.isSales()) {
					    // Journal bons are requested only for finance types flagged as sales.
					    List<OutputJob> jb = journalBonHandling(dataref, sm, ft, params);
					    if (jb != null)
					        journalbons.addAll(jb);
					}
			    }
		    
		    // When setprinted is also true, jobs whose document has a master monitor but no
		    // monitoring print are dropped, because those items go to a monitor instead of paper.
		    // The loop runs from the end so removals do not shift indices still to be visited.
		    if (monitoring) {
    		    for (int i = jobs.size()-1; i >= 0; i--) {
    		    	if (setprinted) {
    			    if (!jobs.get(i).getDocument().getMonitoringPrint()) {
 					    if (jobscancel != null && jobscancel.size() > 0) {
     		    		}
					    if (jobs.get(i).getDocument().getMasterMonitor() != null) {
    			    		jobs.remove(i); // Monitoring
    		    		}
    		    	}
    		    	}
    		    }
    		    // Must run after the records are loaded; it fills in the monitoring state that the
    		    // inserts below read.
    		    setMonitoring(data);
    		    
    		    // Each record that has a state after setMonitoring gets one MonitoringState row,
    		    // with its terminal as the source and the current time.
    		    for(TableData td: data) {
    		    	if(td.getMonitoringState() != null) {
    		    		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		    		String statesql = "INSERT INTO MonitoringState (organization_id," +
							    			"source_id,statedatetime,state,tabledata_id)" +
							    			" VALUES("+printappctx.getOrganizationId()+"," +
							    				""+td.getTerminal().getId() + ",'"+
							    				datetimeformat.format(new Date()) + "','"+
							    				td.getMonitoringState().toString()+"'," +
							    				td.getId()+");";
						printappctx.getPersistencySession().executeJdbcCommand(statesql);
    		    	}
    		    }
		    }
		    
		    // Stornojobs werden hinter den Salesbons angehaengt.
		    jobs.addAll(jobscancel);
		    // Both lists are created at the top of run and never reassigned, so these checks
		    // always pass.
		    if(cancelbons != null)
			jobs.addAll(cancelbons);
		    // Journalbon als letzter Bon
		    if(journalbons != null)
				jobs.addAll(journalbons);
		    // Reihenfolge:
		    // 1. SalesBon
		    // 2. Storno
		    // 3. Stornobon
		    // 4. Journalbon
		    if (jobs.size() > 0) {
			sendToPrinter(printappctx, jobs);
			for (OutputJob job : jobs)
			{
			  	setBonnumber(printappctx, job);
			}
		    }  
			
			// Builds the id list for IN(...). For example, ids 5 and 8 give "5,8," and the
			// trailing comma is then cut to "5,8".
			StringBuilder idbuilder = new StringBuilder();
			for( Long tmp : tabledataIds ) {
				idbuilder.append(""+tmp+",");
			}
			String ids = idbuilder.toString().trim();
			if (ids.endsWith(","))
			    ids = ids.substring(0, ids.length()-1);
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Only records still marked not printed and not on hold are stamped. Records already
			// set to printed, for example by setMonitor, keep their previous print time.
			String sql = "UPDATE TableData SET print_at = '"+
				      sdf.format(c.getTime())+"', "+
				      "printed = 'Y' "+
				      "WHERE organization_id = "+printappctx.getOrganizationId()+" "+
				      "AND printed = 'N' AND print_onhold = 'N' AND id IN("+ids+");\r\n";
			printappctx.getPersistencySession().executeJdbcCommand(sql);
				
    	} catch( Exception ex ) {
	    System.out.println("*** PRINTTHREAD - EXCEPTION ***  --> " + ex.getMessage());
	    ex.printStackTrace(System.out);
	    } finally {
			// Ownership of printappctx lies here only in asynchronous mode: the transaction begun
			// above is committed and the context is closed. In synchronous mode the caller's
			// context is just flushed.
			if (!synchron) {
			    printappctx.getPersistencySession().commitTransaction();
			    printappctx.getPersistencySession().flush();
			}
			else
			    printappctx.getPersistencySession().flush();
			
			if (!synchron)
				ApplicationController.getInstance().closeApplicationContext(printappctx);				
	}
    	// Logs the elapsed milliseconds; "0" is shown when no table is set.
    	ApplicationController.getInstance().debug("BookingManager/PrintThread: Printed bons for "+
    	      (table!=null?table.getId():"0")+
    		     " in "+(System.currentTimeMillis() - start)+"ms");
    }
        
	/**
	 * Records the job's bon system number on every record id the job used. Rows that already hold
	 * numbers get ",<nr>" appended, and rows with no value get "<nr>". Example: "12" with number
	 * 15 becomes "12,15", and null becomes "15". The append must run first, otherwise rows just
	 * set from null would also be appended to.
	 */
	private void setBonnumber(ApplicationContext appxtx, OutputJob job){
		// Jobs without a positive bon number or without used ids change nothing.
		if(job.getBonSysNr() <= 0 || job.getUsedIds().length() == 0)
			return;
		String ids = job.getUsedIds();
		if (ids.endsWith(","))
		    ids = ids.substring(0, ids.length()-1);
		
		String bnumber = ""+job.getBonSysNr();
		
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE TableData SET bon_numbers = concat(bon_numbers,");
		sql.append("\"");
		sql.append("," + bnumber);
		sql.append("\"");
		sql.append(")");	 
		
		sql.append(" WHERE bon_numbers is not null AND organization_id = "+appxtx.getOrganizationId()+" "+
				      "AND id IN ("+ids.toString()+");\r\n");
		
		appxtx.getPersistencySession().executeJdbcCommand(sql.toString());
		
		StringBuilder sql1 = new StringBuilder();
		sql1.append("UPDATE TableData SET bon_numbers = ");
		sql1.append("\"");
		sql1.append(bnumber);
		sql1.append("\"");
		sql1.append(" WHERE bon_numbers is null AND organization_id = "+appxtx.getOrganizationId()+" "+
				      "AND id IN ("+ids.toString()+");\r\n");
		appxtx.getPersistencySession().executeJdbcCommand(sql1.toString());
		
		appxtx.getPersistencySession().flush();
				
	}

	/**
	 * Druckt die Bons zu den uebergebenen TableData. Bei Monitoring werden nur Dokumente
	 * mit Mastermonitor und ohne Monitoringdruck ausgegeben.
	 */
	public void printTableDataRef(ApplicationContext appctx, AmadeusSession session, TableHeader table, ArrayList<TableDataRefImpl> dataref, boolean isfrommonitorning) {
    	
		SlipManager sm = (SlipManager)ApplicationController.getInstance().getBusinessService(appctx, "SlipManager");
    	ArrayList<OutputJob> jobs = new ArrayList<OutputJob>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("waiter", this.waiter);
		params.put("masterwaiter", this.masterWaiter);
    	ArrayList<FinanceType> finances = getFinanceTypes(appctx);
    	    for(FinanceType ft: finances) {
    		jobs.addAll(sm.handleOrderCharging(appctx, session, table, dataref, ft, params));
    	    }
	    
	    // Keeps only jobs whose document has a master monitor and no monitoring print. The loop
	    // runs backwards so removing an element does not skip the next one.
	    if (isfrommonitorning || this.monitoring) {
		    for (int i = jobs.size()-1; i >= 0; i--) {
		    	if (jobs.get(i).getDocument().getMonitoringPrint())
		    	    jobs.remove(i);
		    	else if(jobs.get(i).getDocument().getMasterMonitor() == null)
		    	    jobs.remove(i);
		    }
	    }
	    
	    if (jobs.size() > 0) {
	        sendToPrinter(appctx, jobs);
			for (OutputJob job : jobs)
			{
				setBonnumber(appctx, job);
			}
	    }  
	}
	
	/**
	 * Creates a separate context for the session's organization; it is used only when the thread
	 * runs asynchronously. It reads this.session, so it must be called after that field is set.
	 */
	private ApplicationContext getApplicationContext() {
		Properties sessionData = new Properties();
		sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
		ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
		return appctx;
	}
	
        /**
         * Pushes each print job to its printer through the push registry. The slip text, slip
         * state id, z count and business date are sent as string parameters. The message is
         * addressed by printer number and carries the printer's global ACF value and the job's
         * additional time. Non-print jobs and jobs whose document bon type is NO_BON are skipped,
         * and a null list sends nothing.
         */
        private void sendToPrinter(ApplicationContext appctx, List<OutputJob> slips) {
            if (slips==null)
                return;
            PushRegistry pr = (PushRegistry)
                ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
            for(OutputJob job : slips) {
                if (job instanceof PrintJob && job.getDocument().getBonType() != BonType.NO_BON ) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("text", job.getData());
                    params.put("slipobjectId", ""+((PrintJob)job).getSlipStateObject().getId());
                    params.put("zcount", ""+((PrintJob)job).getSlipStateObject().getZcount());
                    params.put("businessdate", ""+((PrintJob)job).getSlipStateObject().getBusinessDateString());
                    SimplePushMessage pm = new SimplePushMessage(null,
                            appctx.getOrganizationId(),
                            Actions.PRINT,
                            Subjects.BON,
                            ""+((PrintJob)job).getPrinter().getNumber(),
                            params
                            , ((PrintJob)job).getPrinter().getAcf().getGlobalAcf(), job.getAdditionalTime()); 
                    pr.sendPushMessage(appctx, pm);
                }
            }
        }
}

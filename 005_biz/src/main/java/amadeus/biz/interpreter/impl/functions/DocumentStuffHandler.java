/*
 * Serves the terminal's document functions from one shared instance: opening a bill by bill
 * number, drilling through archived bills by date and closing count, listing and opening
 * documents, and cancelling a bill. Every public entry point reads the AmadeusSession stored under
 * "AMADEUS_SESSION" in the context, checks waiter-role parameters that must equal "Y", and answers
 * with a one-element Result array whose params carry the function number, "okay" or "syntax", and
 * an optional Section. A cancellation either removes payments, issues a credit note plus an
 * editable clone of the bill, or, for hotel room payments, starts a background thread. That thread
 * keeps the session blocked by a transaction id until the hotel side answers, then pushes the
 * outcome to the terminal.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.AmadeusInterpreter;
import amadeus.biz.interpreter.impl.BillCommandHandler;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.TableHeaderManager;
import amadeus.branch.booking.dao.TableHeaderArchiveDao;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.hotel.impl.GuestManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Handles all Tasks regarding / containing Documents
 */
public final class DocumentStuffHandler {
    
    /**
     * Singleton-instance
     */
    private static DocumentStuffHandler instance;
    
    static {
        // The static initializer builds the single instance when the class loads, so getInstance
        // never returns null and needs no locking.
        instance = new DocumentStuffHandler();
    }
    
    /**
     * To avoid instantiation
     */
    private DocumentStuffHandler() {}
    
    /**
     * One object factory, shared by every call, that creates the Section containers returned in
     * result params.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
    
    /**
     * Retrieves the single instance of this class
     * 
     * @return an instance of this class
     */
    public static DocumentStuffHandler getInstance() {
        // Callers use this shared instance; the class holds no per-call state, so concurrent
        // commands share only the factory.
        return instance;
    }
    
    /**
     * Will (re-)open tableHeader by bill number
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @return a Result
     */
    public Result[] openBill(ApplicationContext appctx, Command command, String functNbr) {
        // Without a session nothing can be checked or opened, so the method answers with an
        // invalid-session failure before touching the database.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        
        // Reopening by bill number uses the archive-reopen permission; any parameter value other
        // than exactly "Y", including null, is refused.
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        
        
        
        // With no bill number yet, the terminal gets a one-entry function list whose number
        // carries the #INPUT marker, so the next command arrives with p1 filled in.
        if(command.getParams().get("p1") == null) {
            Section functionListDetails = factory.createSection();

            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("214 #INPUT")
            .functionName("Rechnungsnummer eingeben")
            .withAction();
            
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            
            return new Result[] {result};
      }
        
        Integer billNumber;
        try {
	          // A bill number that is not an integer is reported as "nothing found" with INFO
	          // severity rather than as a failure, so the terminal shows a message instead of a
	          // syntax error.
	          billNumber = Integer.valueOf((String)command.getParams().get("p1"));
	      } catch(Exception exc) {      	
	          Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
	          result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
	          result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
	          result.setParams(new Object[] {functNbr, "okay"});
	          return new Result[] {result};
	      }
        // The live TableHeaders table is searched first; only when no row matches is the archive
        // searched. Only the first matching id is used.
        List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id" +
	        		" FROM TableHeaders" +
	        		" WHERE organization_id = " + appctx.getOrganizationId() + 
	        		" AND billnumber = " + billNumber + ";");
        if(!list.isEmpty())
        {
        	// A row can match while the manager still returns no table; in that case the archive
        	// is not tried and the method ends in the not-found failure at the bottom.
        	TableHeader table = BookingManagerImpl.getInstance().getTable(appctx, ((Long)list.get(0).get(0)).longValue());
        	if(table != null)
        	{
	        //  Check that the current waiter booked at least one payment on this table
	        	List<List<Object>> payments = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id" +
				        		" FROM TableData" +
				        		" WHERE organization_id = " + appctx.getOrganizationId() + 
				        		" AND tableheader_id = " + table.getId() + 
				        		" AND article_id = 0" +
				        		" AND waiter_id = " + session.getWaiter().getId() + ";");
	        	// Without such a payment the waiter may not reopen someone else's bill, so the
	        	// table stays closed and nothing is changed.
	        	if(payments.isEmpty())
	            {
	            	  Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
	                  result.setAmadeusCode(CodeDefinition.FUNC_NOT_MY_TABLE.toString());
	                  result.setAmadeusMessage(CodeDefinition.FUNC_NOT_MY_TABLE.getLongText(appctx.getLocale()));
	                  result.setParams(new Object[] {functNbr, "syntax"});
	            	return new Result[] {result};            	  
	            }
	        	// The table open at this moment is finalized first, for this waiter's own bookings
	        	// only, so switching to the found table does not leave it with unfinished
	        	// bookings.
	        	ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
	            if(session.getTable() != null)
	            {
	            	tables.add(session.getTable());
	            }
	            BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
	            // The session is saved right after the table changes, because later commands on
	            // this terminal read the open table from the stored session.
	            session.setTable(table);
	            AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
	            // The details section is built from the table id now stored in the session, not
	            // from the local variable.
	            List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1);
	            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
	            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
	            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
	            result.setParams(new Object[] {functNbr, "okay", status});
	            return new Result[] {result};
        	}
        } else
        {
        	// The archive stores the id under tableheaderarchive_id, so a different column is read
        	// here than in the live query above.
        	list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive_id" +
	        		" FROM TableHeaderArchive" +
	        		" WHERE organization_id = " + appctx.getOrganizationId() + 
	        		" AND billnumber = " + billNumber + ";");
	        if(!list.isEmpty())
	        {
	        	TableHeaderArchive tha = TableHeaderArchiveDao.getInstance().read(appctx, (Long)list.get(0).get(0));
	        	if(tha != null)
	        	{	 
		            // Unlike the live path, opening an archived bill finalizes bookings on all
		            // tables of this waiter's terminal, not only the currently open one.
		            BookingManagerImpl.getInstance().finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session, false, true);
		            // An archived bill is kept in the session's archive slot and not as the open
		            // table; openDocument later checks both slots.
		            session.setTableArchive(tha);
		            AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		            // The archived header is rendered with a fresh "table.details" section,
		            // Long.MAX_VALUE and two true flags, unlike the shorter by-id call used for
		            // live tables.
		            List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSection(appctx, session, tha.getTableHeader(), false, -1, Long.MAX_VALUE, factory.createSection("table.details"), true, true);
		            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENT_OPENED.toString());
		            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENT_OPENED.getLongText(appctx.getLocale(), functNbr));
		            result.setParams(new Object[] {functNbr, "okay", status});
		            return new Result[] {result};
	        	}
	        }
        }
        // Reached when no live or archived row matches, or when a matching row could not be
        // loaded. Note that the message text here is built without the function number.
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
        result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});
        return new Result[] {result};
    }
    
  
    
    /**
     * Will (re-)open tableHeader from Archive
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @return a Result
     */
    public Result[] openArchiveDocument(ApplicationContext appctx, Command command, String functNbr) {
    	// Applies the same session and archive-reopen permission checks as openBill before any
    	// parameter is read.
    	AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // sdf is the compact date form carried inside function actions and parsed back from p1.
        // dbFormat is the dash-separated form compared with the bookdate column. The other two use
        // the organization's own display formats.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat orgFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
        SimpleDateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        // Without a date the terminal gets a menu: a bill list entry, the current business date,
        // the two days before it, and a free date input. Each entry's action repeats the command
        // with p1 filled in.
        if(command.getParams().get("p1") == null) {
            Section functionListDetails = factory.createSection();
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(appctx.getOrganization().getBusinessDate());

            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber(211)
            .functionName("Rechnungen Tagesspeicher")
            .withAction("FUNC 211 #INPUT");
            
            // The calendar starts at the organization's business date, not at the wall-clock date,
            // so the "current" entry follows the business day.
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("213 0")
            .functionName("Rechnungsaufruf aktuelles Geschäftsdatum")
            .withAction("FUNC 213 " + sdf.format(cal.getTime()));
            
            // Each add of -1 moves the shared calendar one more day back, so the second and third
            // entries are one and two days before the business date.
            cal.add(Calendar.DATE, -1);
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("213 1")
            .functionName("Rechnungsaufruf Gestern")
            .withAction("FUNC 213 " + sdf.format(cal.getTime()));
            
            
            cal.add(Calendar.DATE, -1);
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("213 2")
            .functionName("Rechnungsaufruf Vorgestern")
            .withAction("FUNC 213 " + sdf.format(cal.getTime()));
            
            // This entry carries the #DATE marker instead of a concrete date, leaving the terminal
            // to ask for one.
            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("213 4")
            .functionName("Rechnungsaufruf Datumseingabe")
            .withAction("FUNC 213 #DATE");
            
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] {result};
        }
        Date date;
        try {
        	// p1 is parsed with the compact pattern; a value that does not parse is not an error
        	// here but is handed over to viewDocument.
        	date = sdf.parse((String)command.getParams().get("p1"));
        } catch(Exception exc) {
        	// viewDocument then finds p1 non-null and treats it as a document number, so one
        	// parameter slot serves both a date and a document number.
        	return viewDocument(appctx, command, functNbr, 0);
        }
        
        // Second level: with a date but no closing count, the distinct closing counts of BILL
        // archive rows booked on that date are listed.
        if(command.getParams().get("p2") == null) {
            List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount)" +
            		" FROM TableHeaderArchive" +
            		" WHERE organization_id = " + appctx.getOrganizationId() + 
            		" AND (accounting_type = 'BILL') " +
            		" AND bookdate = '" + dbFormat.format(date) + "';");
            // No BILL bookings on that date produce an INFO "nothing found" answer, not an empty
            // list.
            if(zcounts.size() == 0) {
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
                result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] {functNbr, "okay"});
                return new Result[] {result};
            }
            

            Section functionListDetails = factory.createSection("function.list.details");

        	Calendar cal = Calendar.getInstance();
            cal.setTime(appctx.getOrganization().getBusinessDate());
    		
    		// One entry per closing count; its function number carries the date and the count, so
    		// picking it supplies p1 and p2 for the next call.
    		for(List<Object> zcount: zcounts)
    		{
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                .functionNumber("213 " + sdf.format(date) + " " + zcount.get(0))
                .functionName(orgFormat.format(date) + " Abschluss " + zcount.get(0))
                .withAction();            			
    		}
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] {result};
        }
        Integer zcount;
        try {
            // A closing count that is not an integer is answered the same way as "nothing found".
            zcount = Integer.valueOf((String)command.getParams().get("p2"));
        } catch(Exception exc)
        {
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay"});
            return new Result[] {result};
        }
        // Third level: with date and closing count but no document, the archived BILL documents of
        // that closing are listed, ordered by document number. Rows with document 0 are left out.
        if(command.getParams().get("p3") == null) {
        	List<List<Object>> tables = appctx.getPersistencySession().executeJdbcQueryArray("SELECT table_number, document, documentdate" +
              		" FROM TableHeaderArchive" +
              		" WHERE organization_id=" + appctx.getOrganizationId() + 
              		" AND bookdate='" + dbFormat.format(date) + "'" +
              		" AND zcount=" + zcount +
              		" AND document > 0" + 
              		" AND (accounting_type = 'BILL') " +
              		" ORDER BY document, documentdate, table_number DESC;");
        	
    		
    		Section functionListDetails = factory.createSection("function.list.details");
    		
    		// Each row is read by position: table number, document number, document time. The
    		// entry's number repeats all three parameters plus the document, so picking it opens
    		// that document.
    		for(List<Object> table: tables)
    		{
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
                .functionNumber("213 " + sdf.format(date) + " " + zcount + " " + table.get(1))
                .functionName("T " + table.get(0) + " #" + table.get(1) + ", " + timeFormat.format(((Date)table.get(2))))
                .withAction();
    		}
          
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] {result};
        
        }
        Integer docNbr;
        try {
            // A non-integer document number is again answered as "nothing found".
            docNbr = Integer.valueOf((String)command.getParams().get("p3"));
        } catch(Exception exc)
        {
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay"});
            return new Result[] {result};
        }
        
        
        // Unlike the two listing queries, this lookup has no accounting_type filter, so any
        // archived row with that date, closing count and document matches. Only the first id is
        // used.
        List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive_id" +
          		" FROM TableHeaderArchive" +
          		" WHERE organization_id=" + appctx.getOrganizationId() + 
          		" AND bookdate='" + dbFormat.format(date) + "'" +
          		" AND zcount=" + zcount +
          		" AND document = " + docNbr + ";");
        
        if(ids.isEmpty())
        {
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay"});
            return new Result[] {result};        	
        }
        
        long tableheaderarchiveid = ((Long)ids.get(0).get(0)).longValue();
        // The archive DAO is fetched as a business service here, whereas openBill uses the DAO's
        // static instance.
        TableHeaderArchive tha = ((TableHeaderArchiveDao)ApplicationController.getInstance().getBusinessService(appctx, "TableHeaderArchiveDao")).read(appctx, tableheaderarchiveid);
        
        if(tha == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        
		// The archived header's lines are loaded before rendering, so the details section shows
		// its data.
		tha.getDataFromDB(appctx);

        ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
        if(session.getTable() != null)
        {
        	tables.add(session.getTable());
        }
        // As in openBill's live path, the currently open table is finalized for this waiter's own
        // bookings before the session switches to the archive.
        BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
        session.setTableArchive(tha);
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        List<Section> status =  BookingManagerImpl.getInstance().getTableDetailsSection(appctx, session, tha.getTableHeader(), false, -1, Long.MAX_VALUE, factory.createSection("table.details"), true, true);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENT_OPENED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENT_OPENED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay", status});
        return new Result[] {result};
    }
    
    
    
    /**
     * Will (re-)open tableHeader by document
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @return a Result
     */
    public Result[] openDocument(ApplicationContext appctx, Command command, String functNbr) {
    	// Needs a session, a waiter and either an open live table or an opened archive entry,
    	// checked in that order; each missing piece returns its own failure.
    	AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        if(session.getWaiter() == null) {
          // No Waiter Set
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
          result.setParams(new Object[] {functNbr, "syntax"});
          return new Result[] {result};
        }
        if(session.getTable() == null && session.getTableArchive() == null){
        	Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
  		  	// FUNCTION_INVALID_TABLE
        	// No Table was Open at TableHeader 
        	result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
        	result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
	  		result.setParams(new Object[] {functNbr, "syntax" });
	  		return new Result[] {result};
        }
        
        // waiterId can't be null here because of the check above. The team id is null when the
        // waiter has no team.
        Integer waiterId = session.getWaiter()!=null ? session.getWaiter().getId() : null;
        Integer waiterteamId = waiterId!=null ?  (session.getWaiter().getTeam()!=null ?  session.getWaiter().getTeam().getId() : null ) :null;
        
        
        TableHeader table = session.getTable();
        // getLastDocument ignores both ids unless the station is protected, so on other stations
        // this is the newest BILL document of the whole organization.
        Integer docnr = getLastDocument(appctx, session, waiterId, waiterteamId);
        
        // Reopening the newest document and reopening an older one are separate permissions. A
        // table without a document number (0) always falls to the general permission below.
        if(table != null && table.getDocumentNumber() > 0 && docnr != null && table.getDocumentNumber() == docnr)
        {
        	if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name())))
        	{
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[] {functNbr, "syntax"});
                return new Result[] { result };
        	}
        }
        else 
        {
        	 if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name())))
                 {
                     Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                     result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                     result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                     result.setParams(new Object[] {functNbr, "syntax"});
                     return new Result[] { result };
                 }
        }
    
        
        // The table header manager creates the credit note and the editable clone in both branches
        // below.
        TableHeaderManager thm = ((TableHeaderManager)ApplicationController.getInstance().getBusinessService(appctx, "TableHeaderManager"));
        
        
    	// When both a live table and an archive entry are in the session, the live table wins and
    	// the archive is ignored.
    	if(table != null)
    	{
    		
    		 // An active BILL needs the cancellation permission. A bill already cancelled, or a
    		 // credit note, can never be cancelled again.
    		 if(table.getAccountingType() == AccountingType.BILL && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name()))) {
                 Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                 result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                 result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                 result.setParams(new Object[] {functNbr, "syntax"});
                 return new Result[] { result };
    		 }
    		 else if(table.getAccountingType() == AccountingType.CANCELEDBILL || table.getAccountingType() == AccountingType.CREDITNOTE)
    		 {
                 Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                 result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                 result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                 result.setParams(new Object[] {functNbr, "syntax"});
                 return new Result[] { result };
        	 }
    		 else	if(table != null && isAllowed2RemovePayment(appctx, session, table) != null)
    		{
    			TableData test = isAllowed2RemovePayment(appctx, session, table);
    			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_WAITER.toString());
				result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_WAITER.getLongText(appctx.getLocale(), test.getFinanceType().getName(), test.getWaiter().getName()));
				result.setParams(new Object[] {functNbr, "syntax"});
				return new Result[] {result};
    		}
            

    		// The first payment line linked to a hotel provider, or null; it decides between the
    		// payment-only, voucher, hotel and credit-note paths below.
    		TableData tdhotelpayment = isHotelPayment(appctx, table);
    		
    		// A table with no document number and no hotel payment only has its payments removed.
    		// No credit note is created and no bill is printed.
    		if(table != null && table.getDocumentNumber() == 0 && tdhotelpayment == null)
    		{
    			return removePayments(appctx, command, functNbr, table, true);
    		}
    		else if(table != null && containsVoucher(appctx, table))
    		{
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_VOCHER.toString());
				result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_VOCHER.getLongText(appctx.getLocale(), "VOUCHER"));
				result.setParams(new Object[] {functNbr, "syntax"});
				return new Result[] {result};
    			
    		} else if(tdhotelpayment != null)
    		{
    			
    			// The id marks the session as blocked while the hotel cancellation runs, and the
    			// terminal is shown it in braces in the success message.
    			int transactionid = getTransactionId();
				// A false return means the hotel side refused or could not be reached before the
				// thread started; nothing in the bill has changed yet.
				if(!executeHotelCancelation(appctx, session, table, tdhotelpayment, command, transactionid, false))
				{
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
		            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
		            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
		            sr.setParams(new Object[] {command.getId()});
		            return new Result[] {sr};
				} 
				
				
	 	        // For live tables the hotel path ends here: success only means the cancellation
	 	        // has started. The background thread later removes the payment or reports the
	 	        // result to the terminal.
	 	        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
	            sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_STARTED.toString());
	            sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_STARTED.getLongText(appctx.getLocale(), transactionid) + " {" + transactionid + "}");
	            sr.setParams(new Object[] {transactionid});
	            return new Result[] {sr}; 
    		}
    		else
    		{
    			// Credit-note path. The credit note is saved and flushed before the original is
    			// marked CANCELEDBILL, so the printout and the clone can read both from the
    			// database.
    			TableHeader creditnote = thm.createCreditNote(appctx, session, table);
    			
                appctx.getPersistencySession().save(creditnote);
                appctx.getPersistencySession().flush();
    			
                //deactivate the BILL
            	table.setAccountingType(AccountingType.CANCELEDBILL);    			    		
            	appctx.getPersistencySession().save(table);
        		appctx.getPersistencySession().flush();
            	
                // The cancellation printout shows the credit note together with the original bill
                // number and print time; false selects the live (non-archive) print.
                printCancellationBill(appctx, session, creditnote, table.getBillnumber(), false, table.getPrintTime());
                // The clone becomes the session's open table, so the waiter can edit and rebill
                // the contents while the cancelled original stays untouched.
                TableHeader clonetable = thm.cloneTableData(appctx, session, table);
                
                appctx.getPersistencySession().save(clonetable);
                appctx.getPersistencySession().flush();
                
                session.setTable(clonetable);                        			            		
            	
                AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
                // The clone's lines are reloaded from the database so the details built below show
                // its saved state.
                session.getTable().getDataFromDB(appctx);
    		}
                    	
    	}
    	else
    	{
    		// At this point the live table is null, so the checks above guarantee an archive entry
    		// is present.
    		if(session.getTableArchive() != null)
    		{
    			// The archived bill's header is used from here on; the same accounting-type and
    			// permission rules as for live tables apply.
    			table = session.getTableArchive().getTableHeader();
    			// The payments-by-another-waiter check is not applied to archived bills; only the
    			// type, permission and voucher checks are.
    			if((table.getAccountingType() == AccountingType.BILL && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name())))
    					|| table.getAccountingType() == AccountingType.CANCELEDBILL || table.getAccountingType() == AccountingType.CREDITNOTE)
    			{
                    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                    result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                    result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                    result.setParams(new Object[] {functNbr, "syntax"});
                    return new Result[] { result };
    			}
    			if(containsVoucher(appctx, table))
        		{
        			
    				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
    				result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_VOCHER.toString());
    				result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_VOCHER.getLongText(appctx.getLocale(), "VOUCHER"));
    				result.setParams(new Object[] {functNbr, "syntax"});
    				return new Result[] {result};
        			
        		} 
    			
    			// Unlike the live path, a successful hotel start does not return here: the credit
    			// note and clone are created right after the thread has been started.
    			TableData td = isHotelPayment(appctx, table);
        		if(td != null)
        		{
        			
        			int transactionid = getTransactionId();
    				// true marks the cancellation as coming from the archive; this flag is passed
    				// on to the hotel booking call.
    				if(!executeHotelCancelation(appctx, session, table, td, command, transactionid, true))
    				{
    					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
    		            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
    		            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
    		            sr.setParams(new Object[] {command.getId()});
    		            return new Result[] {sr};
    				}    				
        		}
        		// create the cancellation bill
    			TableHeader creditnote = thm.createCreditNote(appctx, session, table);

                appctx.getPersistencySession().save(creditnote);
    			appctx.getPersistencySession().flush();
    			
    			printCancellationBill(appctx, session, creditnote, table.getBillnumber(), true, table.getPrintTime());
                TableHeader clonetable = thm.cloneTableData(appctx, session, table);
                
    			appctx.getPersistencySession().save(clonetable);
    			appctx.getPersistencySession().flush();
                
                session.setTable(clonetable);                        			            		
            	
                AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
                session.getTable().getDataFromDB(appctx);
    		}
    		

    		
    	}
    	
        // Every path that reaches this line has set session.getTable(), either the untouched table
        // or the clone.
        List<Section> status =  BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1);
        appctx.getPersistencySession().flush();
		
		// Commit the transaction
		appctx.getPersistencySession().commitTransaction();
    	
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay", status});
        return new Result[] {result};
    }
    

    
	/**
	 * True as soon as any line of the table is a voucher or a local voucher; a null table counts
	 * as having none.
	 */
	private boolean containsVoucher(ApplicationContext appctx, TableHeader table) {
		if(table != null)
		{
			TableData[] data = table.getData(appctx);
			for(TableData td: data)
			{
				if(td.isVoucher()) return true;
				if(td.isLocalVoucher()) return true;
			}
		}
		return false;
	}

	/**
	 * Prints the cancellation bill for a credit note. The print template is the document numbered
	 * by the CREDIT_BILL operations parameter; a null or non-numeric value counts as 0.
	 */
	public void printCancellationBill(ApplicationContext appctx, AmadeusSession session, TableHeader table, int billnumber, boolean isArchive, Date oldDate)
	{
		String billcancelbonnr = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());
        Document doc = null;
        int docnr = 0;
        try {
        	 // A null parameter also ends in NumberFormatException here, so docnr becomes 0 for it
        	 // too.
        	 docnr = new Integer(billcancelbonnr).intValue();
		} catch (NumberFormatException e) {
			docnr = 0;
		}

    	// Only a negative number skips the lookup; then doc stays null and is passed on like that.
    	if(docnr >= 0) {
            doc = (Document)DocumentDao.getInstance().readByNumber(appctx, docnr);
        }        
        TableData[] data = table.getData(appctx);
          
        // The print data map tells the printer this is an original, not a copy, that it is a
        // cancellation, and which bill it cancels. "table" and "data" hold the credit note and its
        // lines.
        Map<String, Object> tmp = new HashMap<String, Object>();
        tmp.put("Copy", false);
        tmp.put("cancelbill", true);
        tmp.put("oldbillnumber", billnumber);
        if(oldDate != null)
        {
        	// The old bill time is passed as text in this fixed day-month-year pattern,
        	// independent of the organization's date format. It is omitted when unknown.
        	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        	tmp.put("oldbilldate", sdf.format(oldDate));
        }
        tmp.put("table", table);
        tmp.put("data", data);
        
	    ((BillCommandHandler)BillCommandHandler.getInstance()).printCancelBill(appctx, session, doc, tmp, isArchive, table);
	}


	/**
	 * Returns the first payment line whose finance type has a HOTEL provider, or null when none
	 * does or the table is null.
	 */
	private TableData isHotelPayment(ApplicationContext appctx,
			TableHeader table) {
		if(table != null)
		{
			TableData[] data = table.getData(appctx);
			for(TableData td: data)
			{
				// Payment lines are recognised by having no article or article id 0; only CASH,
				// NONCASH and STATISTICS categories are examined.
				if(td.getArticle() == null || td.getArticle().getId() == 0)
				{
					if(td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH
							|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH
							|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS)
					{

						FinanceType finance = td.getFinanceType();
						// The finance type is refreshed from the persistence session before its
						// providers are read, so provider links changed elsewhere are seen.
						appctx.getPersistencySession().refresh(finance);
						Collection<FinancialServiceProvider> providers = finance.getFinancialserviceProviders();
						if(providers != null)
						{
							for(FinancialServiceProvider provider: providers)
							{
								// APOS providers are passed over and the loop goes on. Only a
								// HOTEL provider makes this line the hotel payment.
								if(provider.getType() == FinancialServiceProviderType.APOS)
								{ 
									//do Nothing
								}
								else if(provider.getType() == FinancialServiceProviderType.HOTEL)
								{
									return td;
								}
								
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	
	private boolean executeVoucherCancelation(ApplicationContext appctx, AmadeusSession session,
			TableHeader table, Command command, int transactionId, boolean isArchive) {
		TableData[] data = table.getData(appctx);
		for(TableData td: data)
		{

			if(td.isLocalVoucher())
			{
				return false;
			}
			else if(td.isVoucher())
			{
				return true;
			}
		}
		return isArchive;
	}

	/**
	 * Starts a hotel room cancellation for payment line td. It returns false when any hotel-side
	 * step fails or a prerequisite is missing, and true when td is null, no HOTEL provider exists,
	 * or the thread was started.
	 */
	private boolean executeHotelCancelation(ApplicationContext appctx, AmadeusSession session,
			TableHeader table, TableData td, Command command, int transactionId, boolean isArchive) {
		if(td == null) return true;
		Collection<FinancialServiceProvider> providers = td.getFinanceType().getFinancialserviceProviders();
		if(providers != null)
		{
			for(FinancialServiceProvider provider: providers)
			{
				if(provider.getType() == FinancialServiceProviderType.APOS)
				{ 
					//do Nothing
				}
				else if(provider.getType() == FinancialServiceProviderType.HOTEL)
				{
					// The reservation id comes from the ResId element embedded in the table's
					// debitor text. A missing text or a blank id stops the cancellation.
					if(table.getDebitorText() == null) return false;
					String resid = StringUtils.substringBetween(table.getDebitorText(), "<ResId>", "</ResId>");
					if(StringUtils.trimToNull(resid) == null) return false;
					
					// The hotel interfaces come from the guest manager; their finance type ids are
					// compared with the payment's.
					PeripheralEquipmentDevice[] hotelinterfaces = GuestManagerImpl.getInstance().getAllHotelInterfaces(appctx);
					PeripheralEquipmentDevice hoteli = null;
					// Picks the hotel interface whose finance type matches the payment line. If
					// none matches, the cancellation stops here.
					for(PeripheralEquipmentDevice hi: hotelinterfaces)
					{
						FinanceType ftype = GuestManagerImpl.getInstance().getFinanceType(appctx, hi);
						if(ftype.getId() == td.getFinanceType().getId())
						{
							hoteli = hi;
							break;
						}
					}
					if(hoteli == null) return false;

					// The provider first confirms that the booking for this reservation can be
					// undone, then gets an initialize call with the matched device. Either failure
					// stops before any amount is booked.
					ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, td.getFinanceType());
					if(!sp.canUndo(appctx, resid, null))
					{
						return false;
					}
					
					ServiceProviderResult spret = sp.initialize(appctx, resid, hoteli);
		    		if(spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
		    		{
		    			return false;
					}

					// These params go to both bookAmount and later to the thread. The second
					// "documentnumber" entry replaces the 0 put before it with the bill number.
					Map<String, Object> params = new HashMap<String, Object>();
		    		params.put("deviceid", hoteli.getId());
		    		params.put("documentnumber", 0);
		    		params.put("terminal", session.getTerminal());
		    		params.put("waiter", session.getWaiter());
		    		params.put("table", table);
		    		params.put("documentnumber", table.getBillnumber());
		    		params.put("financetpye", td.getFinanceType());
		    		params.put("session", session);
		    		params.put("cancel", true);
		    		params.put("isArchive", isArchive);
		    		// The stored balance (a long) is converted through MathImpl into the double
		    		// amount the provider books.
		    		double balance = MathImpl.getInstance().convert(appctx, Long.valueOf(td.getBalance()));
		    		
		    		// "cancel" and "isArchive" in params tell the provider this booking reverses
		    		// the original payment.
		    		spret = sp.bookAmount(appctx, resid, balance, params);
		    		if(spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
		    		{
		    			return false;
					} 
		    			    		
		    		
			    	// The session is refreshed before the transaction id is set. The commit that
			    	// follows makes the block visible to other requests before the thread starts;
			    	// a new transaction is then opened for the caller.
			    	appctx.getPersistencySession().refresh(session);
		    		session.setTransactionId(transactionId);
		    		
		            AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		            appctx.getPersistencySession().commitTransaction();
		            appctx.getPersistencySession().flush();
		            appctx.getPersistencySession().beginTransaction();
		    		ApplicationController.getInstance().getEasyLogger().info("ROOM CANCEL ", "Session blocked id= " + transactionId, null);
		            
		            // The thread's parameter map holds the balance, finance type, extended info
		            // and account id, plus every entry of params.
		            Map<String, Object> params1 = new HashMap<String, Object>();
		            params1.put("balance", balance);
		            params1.put("financetype", td.getFinanceType());
		            FinanceExtendedInfo finexinfo = td.getFinanceExtendedInfo();
		            params1.put("finexinfo", finexinfo);
		            params1.put("accountid", resid);
		    		
		            params1.putAll(params);
		    		// The thread runs independently of this request; the caller returns right away
		    		// with the transaction id and does not wait for the thread.
		    		ExecuteRoomCancelThread rbt = new ExecuteRoomCancelThread("roomcancel", session, command, sp, params1, table, td);
		    		rbt.start();
		    	
		    		
		    		if(spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
		    		{
		    			return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Derives an int id from the current milliseconds. With more than 9 digits it keeps the nine
	 * digits before the last one, which always fits in an int. For example "1234567890123" gives
	 * substring(3, 12) = "456789012".
	 */
	private int getTransactionId() {
		String transid = Long.toString(System.currentTimeMillis());
		if(transid.length() > 9)
		{
		  return Integer.parseInt(transid.substring(transid.length()-10, transid.length()-1));
		}
		else
		{
		  return Integer.parseInt(transid);
		 }
	}
	
	/**
	 * Returns the first payment line that another waiter booked, or null when none exists.
	 * Protected stations and sessions with a master waiter are never restricted.
	 */
	private TableData isAllowed2RemovePayment(ApplicationContext appctx, AmadeusSession session,
			TableHeader table) {
		if(session.isProtectedStation() || session.getMasterWaiter() != null) return null;
		TableData[] data = table.getData(appctx);
		for(TableData td: data)
		{
			// A payment here is a line with no captive-supply finance type and no article (or
			// article id 0).
			if(td.getCaptiveSupplyfinanceType() == null && (td.getArticle() == null || td.getArticle().getId() == 0)) //Is Payment
			{
				if(td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH
						|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH
						|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS)
				{
    				if(td.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_TABLE_HANDOVER || td.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_TABLE_TAKEOVER)
    				{
	    				// finance types 22 and 23 are skipped
	    				
    				} else {
    					// Waiters are compared by number, not by id, with the session's waiter.
    					if(td.getWaiter().getNumber() != session.getWaiter().getNumber())
    				{
    					return td;
    				}
    				}
				}
		}
	}
		return null;
	}

    /**
     * Removes the payments of table when remove is true; with false it only checks them. Either
     * way the captive-supply cancel is stored and the refreshed table details are returned.
     */
    public Result[] removePayments(ApplicationContext appctx, Command command, String functNbr, TableHeader table, boolean remove)
    {
    	AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
	
	  	 // Removing payments needs its own cancellation permission, checked before any line is
	  	 // looked at.
	  	 if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name()))) {
         Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
         result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
         result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
         result.setParams(new Object[] {functNbr, "syntax"});
         return new Result[] { result };
	  	 }
    	 
    	// The line array is read once; payment removals inside the loop do not change which lines
    	// are visited.
    	TableData[] data = table.getData(appctx);
		boolean notallowed = false;
		BookingManager bm = ((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager"));
		CompressionManager cm = ((CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager"));
        if(data != null)
    	{ 
    		for(TableData td: data)
    		{
    			// Voucher and local-voucher lines are skipped entirely, so they are neither
    			// checked nor removed here.
    			if(!td.isLocalVoucher())
    			{
	    			if(!td.isVoucher())
	    			{
		    			if(td.getCaptiveSupplyfinanceType() == null &&  (td.getArticle() == null || td.getArticle().getId() == 0) ) //Is Payment
		    			{
		    				if(td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH
		    						|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH
		    						|| td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS)
		    				{
	    								if(td.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_TABLE_HANDOVER || td.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_TABLE_TAKEOVER)
	    								{
	    				    				// finance types 22 and 23 are skipped
	    									
	    								} else {
	    				    			
	    									// Any provider other than APOS blocks the removal,
	    									// whether it is a voucher, hotel or other type. A
	    									// finance type without providers, or with only APOS
	    									// providers, may be removed.
	    									Collection<FinancialServiceProvider> providers = td.getFinanceType().getFinancialserviceProviders();
		    								String pname = td.getFinanceType().getName();
		    				    			if(providers != null)
		    				    			{
		    				    				for(FinancialServiceProvider provider: providers)
		    				    				{
		    				    					if(provider.getType() == FinancialServiceProviderType.VOUCHER
		    				    							|| provider.getType() == FinancialServiceProviderType.VOUCHERLOCAL)
		    				    					{
		    				    						notallowed = true;
		    				    						break;
		    				    					}
		    				    					else if(provider.getType() == FinancialServiceProviderType.APOS)
		    				    					{
		    				    						//Do nothing
		    				    					} else if(provider.getType() == FinancialServiceProviderType.HOTEL)
		    				    					{
		    				    						notallowed = true;
		    				    						break;
		    				    					}
		    				    					else
		    				    					{
		    				    						notallowed = true;
		    				    						break;
		    				    					}
		    				    				}
		    				    			}
		    				    			
		    								// The first blocked payment ends the whole method with
		    								// a message naming its finance type; payments removed
		    								// earlier in the loop stay removed.
		    								if(notallowed)
		    								{
		    									Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
		    									result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_NOT_ALLOWED.toString());
		    									result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_NOT_ALLOWED.getLongText(appctx.getLocale(), pname));
		    									result.setParams(new Object[] {functNbr, "syntax"});
		    									return new Result[] {result};
		    								}
		    								else
		    				    			{
		    				    				if(remove)
		    				    				{
		    				    				
		    				    					// Only payments that are not themselves a reference
		    				    					// to another line are removed.
		    				    					if(td.getReferenceId() == null)
		    				    					{
		    				    						// The inner loop stops at the first line that
		    				    						// references this payment, so found is 0 or 1. For
		    				    						// example, payment id 10 with another line whose
		    				    						// reference id is 10 gives found = 1, and payment 10
		    				    						// is kept.
		    				    						TableData[] refs = table.getData(appctx);
		    				    						int found = 0;
		    				    						for(TableData r: refs)
		    				    						{
		    				    							if(r.getReferenceId() != null && r.getReferenceId().longValue() == td.getId())
		    				    							{
		    				    								found++;
		    				    								break;
		    				    							}
		    				    						}
		    				    						
		    				    						if(found != 1)
		    				    						{
		    				    							
		    				    							// Before an unreferenced payment is removed, the
		    				    							// table's adult, infant and kid counts are reset to
		    				    							// 0.
		    				    							table.setNumberOfAdults(0);
			    				    						table.setNumberOfInfants(0);
			    				    						table.setNumberOfKids(0);
									                        table.removePayment(appctx, td, session);
		    				    						}
		    				    					}
		    				    				}
				    						}
	    								}
		    						}
		    					}
		    				}
	    				}
	    			}
	    		}
        // Runs after the loop whatever was removed, including when remove is false.
        bm.storeCancelCappitiveSupply(appctx, command, session, bm, cm, table);
	    	// The table is reloaded from the database so the details reflect the removals.
	    	table.getDataFromDB(appctx);
	        
	        List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1);
	        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
	
	        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
	        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
	        result.setParams(new Object[] {functNbr, "okay", status});
	        return new Result[] {result};
    }
    
    /**
     * Lists the documents or opens the document given as first parameter
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @param listSize
     * @return the resulting array of Result-Objects
     */
    public Result[] viewDocument(ApplicationContext appctx, Command command, String functNbr, Integer listSize) {
        // Needs a session, a waiter and the view-documents permission. Without p1 it lists the
        // documents; with p1 it opens that document number.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        if(session.getWaiter() == null) {
          // No Waiter Set
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
          result.setParams(new Object[] {functNbr, "syntax"});
          return new Result[] {result};
        }
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_VIEW_DOCUMENTS.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        
        if(command.getParams().get("p1") == null) {
            Section functionListDetails = factory.createSection("function.list.details");
            
            
            // On a protected station only this waiter's documents are listed; otherwise the list
            // covers the whole organization.
            List<List<Object>> documents = getDocuments(appctx, (session.isProtectedStation() ? session.getWaiter().getId() : null), null);
            
        	// An empty list is reported as an invalid table, not as an empty menu.
        	if(documents == null || documents.size() == 0)
       	    {
       			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
        		result.setParams(new Object[] {functNbr, "syntax" });
        		return new Result[] {result};
       	    }
       	    // The comparator sorts by document number, highest first, so the newest documents come
       	    // first and listSize cuts off the oldest.
       	    Collections.sort(documents, new DocumentListComparator());
       	    
       	 SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
       	String tablenumber;
       	String balance;
       	Date documentdate;
       	int documentnumber;
       	
       	 int counter = 0;
       	 for(List<Object> document: documents) {
   		     // Row columns by position: 0 = sum of article-line balances, 1 = document number, 2 =
   		     // table number, 3 = document time, 4 = accounting type. Only BILL rows with a
   		     // positive document number become entries.
   		     if(AccountingType.BILL.name().equalsIgnoreCase(((String)document.get(4)))) {
   		         tablenumber = (String)document.get(2);
	             
	             documentnumber = (Integer)document.get(1);
	             if(documentnumber > 0) {
		             // The summed balance is converted through MathImpl and formatted with the
		             // organization's number format for the entry text.
		             balance = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(
		                             MathImpl.getInstance().convert(appctx, new Long(((BigDecimal)document.get(0)).longValue())));
		             documentdate = (Date)document.get(3);
         		     FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
	                    .functionNumber(functNbr + " " + documentnumber)
	                    .functionName(documentnumber + ": T " + tablenumber + " " + balance + ",- " + sdf.format(documentdate))
	                    .withAction();
         		     counter++;
	             }
   		     }
   		     // A null or non-positive listSize means no limit. Otherwise the loop stops once that
   		     // many entries were added; skipped rows don't count.
   		     if(listSize != null && listSize.intValue() > 0)
	         {
 		         if(counter >= listSize.intValue()) break;
	         }
   	     }
            
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] {result};
        }
         // A p1 that is not an integer leaves documentNumber at 0, which the next check rejects
         // like a missing document.
         int documentNumber = 0;
           try {        
	           documentNumber = Integer.valueOf((String)command.getParams().get("p1"));                  
             } catch(NumberFormatException e) {
             // don't care
           }  
      
       
           if(documentNumber == 0)
          	    {
          			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                   result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
                   result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
           		result.setParams(new Object[] {functNbr, "syntax" });
           		return new Result[] {result};
          	    }
           	// The lookup takes only BILL headers with this document number in the organization;
           	// the first match becomes the open table.
           	List<TableHeader> list = appctx.getPersistencySession().createQuery(
		    		"FROM TableHeader" +
		    		" WHERE organization_id = :orgId" + 
		    		" AND accounting_type = 'BILL'" + 
				    " AND document = :document")
				   .setParameter("orgId", appctx.getOrganizationId())
				   .setParameter("document", documentNumber)
				   .list();
           	if(list.isEmpty())
          		{
          	    	Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
                       result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
                       result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
               		result.setParams(new Object[] {functNbr, "syntax" });
               		return new Result[] {result};
          		}
        
        
        // Opening here does not finalize bookings on the previously open table, unlike openBill
        // and openArchiveDocument.
        session.setTable(list.get(0));
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        List<Section> status =  BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay", status});
        return new Result[] {result};    	    	
    }

    /**
     * Orders document rows by column 1 in descending order. For example 7 and 5 give -1 *
     * compareTo(7, 5) = -1, so 7 comes first. Rows whose column can't be compared as Integer count
     * as equal.
     */
    private static class DocumentListComparator implements Comparator<List<Object>> {
        
        @Override
        public int compare(List<Object> o1, List<Object> o2) {
            try {
                return -1 * ((Integer)o1.get(1)).compareTo((Integer)o2.get(1));
            } catch(Exception exc) {
                return 0;
            }
        }
    }
    /**
     * Opens the last document
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @return the resulting array of Result-Objects
     */
    public Result[] viewLastDocument(ApplicationContext appctx, Command command, String functNbr) {
        // Needs a session, a waiter and the view-last-document permission, then opens the newest
        // BILL document found by getLastDocument.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        if(session.getWaiter() == null) {
          // No Waiter Set
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
          result.setParams(new Object[] {functNbr, "syntax"});
          return new Result[] {result};
        }
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        
        
        
        
        // The waiter check above makes waiterId non-null. The team id stays null when the waiter
        // has no team.
        Integer waiterId = session.getWaiter()!=null ? session.getWaiter().getId() : null;
        Integer waiterteamId = waiterId!=null ?  (session.getWaiter().getTeam()!=null ?  session.getWaiter().getTeam().getId() : null ) :null;
        
        
        Integer documentNumber = null;
        // Both ids are ignored by getLastDocument on unprotected stations.
        documentNumber = getLastDocument(appctx, session, waiterId, waiterteamId);
        
           // null means no BILL document exists for the chosen scope.
           if(documentNumber == null)
          	    {
          			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                   result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
                   result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
           		result.setParams(new Object[] {functNbr, "syntax" });
           		return new Result[] {result};
          	    }           	
           	// This lookup, unlike viewDocument's, has no accounting_type filter, so any header
           	// carrying that document number can be opened.
           	List<TableHeader> list = appctx.getPersistencySession().createQuery(
		    		"FROM TableHeader" +
		    		" WHERE organization_id = :orgId" + 
				    " AND document = :document")
				   .setParameter("orgId", appctx.getOrganizationId())
				   .setParameter("document", documentNumber)
				   .list();
           	if(list.isEmpty())
          		{
          	    	Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                       result.setAmadeusCode(CodeDefinition.FUNCTION_NO_DOCUMENT.toString());
                       result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_DOCUMENT.getLongText(appctx.getLocale()));
               		result.setParams(new Object[] {functNbr, "syntax" });
               		return new Result[] {result};
          		}
          	           
        session.setTable(list.get(0));
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        List<Section> status =  BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay", status});
        return new Result[] {result};    	    	
    }
    
    
    
    /**
     * Chooses one of four queries by which of the waiter and team ids are null, each adding only
     * the filters for the ids given. Rows hold one BILL header each, with its article-line balance
     * summed.
     */
    private List<List<Object>> getDocuments(ApplicationContext appctx, Integer waiterId, Integer waiterteamId)
    {
    	// viewDocument passes a null team id, so on a protected station the waiter-only query
    	// runs, and otherwise the unfiltered one.
    	if(waiterId != null && waiterteamId != null)
    	{
	        return appctx.getPersistencySession().executeJdbcQueryArray(
	      		"SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type" +
	      		" FROM TableData tabledata" + 
	      		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
	      		" AND (tabledata.organization_id = tableheaders.organization_id)" +
	      		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
	      		" AND (tableheaders.document <> 0)" +
	      		" AND (tableheaders.accounting_type = 'BILL')" + 
	      		" AND (tableheaders.waiter_id = " + waiterId + ")" +
	      		" AND (tableheaders.waiterteam_id = " + waiterteamId + ")" +	
	      		" GROUP BY tableheaders.id" +
	      		" ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");
    	}
    	else if(waiterId != null && waiterteamId == null)
    	{
    		return appctx.getPersistencySession().executeJdbcQueryArray(
    		      		"SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type" +
    		      		" FROM TableData tabledata" + 
    		      		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
    		      		" AND (tabledata.organization_id = tableheaders.organization_id)" +
    		      		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
    		      		" AND (tableheaders.document <> 0)" +
    		      		" AND (tableheaders.accounting_type = 'BILL') " +
    		      		" AND (tableheaders.waiter_id = " + waiterId + ")" +
    		      		" GROUP BY tableheaders.id" +
    		      		" ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");
    	}
    	else if(waiterId == null && waiterteamId != null)
    	{
    		return appctx.getPersistencySession().executeJdbcQueryArray(
    	      		"SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type" +
    	      		" FROM TableData tabledata" + 
    	      		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
    	      		" AND (tabledata.organization_id = tableheaders.organization_id)" +
    	      		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
    	      		" AND (tableheaders.document <> 0)" +
    	      		" AND (tableheaders.accounting_type = 'BILL')" + 
    	      		" AND (tableheaders.waiterteam_id = " + waiterteamId + ")" +	
    	      		" GROUP BY tableheaders.id" +
    	      		" ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");
    	}
    	else
    	{
    		return appctx.getPersistencySession().executeJdbcQueryArray(
    	      		"SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type" +
    	      		" FROM TableData tabledata" + 
    	      		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
    	      		" AND (tabledata.organization_id = tableheaders.organization_id)" +
    	      		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
    	      		" AND (tableheaders.document <> 0)" +
    	      		" AND (tableheaders.accounting_type = 'BILL')" + 
    	      		" GROUP BY tableheaders.id" +
    	      		" ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");
    	}
    }

	/**
	 * Returns the document number of the BILL with the latest document time in the chosen scope,
	 * or null when there is none.
	 */
	private Integer getLastDocument(ApplicationContext appctx, AmadeusSession session, Integer waiterId, Integer waiterteamId) {
	    List<List<Object>> list = null;
	    
	    // Only protected stations filter by waiter and team; everywhere else both ids are cleared
	    // and the newest BILL of the organization is taken.
	    if(!session.isProtectedStation())
	    {
	    	 waiterId = null;
	    	 waiterteamId = null;
	    }
	    
       	 // The join with TableData yields one row per table line, but the newest document time
       	 // still comes first.
       	 if(waiterId != null && waiterteamId != null)
        {
             list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document" +
		        		" FROM TableData tabledata" + 
		        		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
		        		" AND (tabledata.organization_id = tableheaders.organization_id)" +
		        		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
		        		" AND (tableheaders.document <> 0)" +
		        		" AND (tableheaders.accounting_type = 'BILL')" +
		        		" AND ((tableheaders.waiter_id = " + waiterId + 
		        		" AND tableheaders.waiterteam_id = " + waiterteamId + "))" +	
		        		" ORDER BY tableheaders.documentdate DESC");
          }
	       	 else if(waiterId != null && waiterteamId == null)
	       	 {
	                list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document" +
	      		        		" FROM TableData tabledata" + 
	      		        		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
	      		        		" AND (tabledata.organization_id = tableheaders.organization_id)" +
	      		        		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
	      		        		" AND (tableheaders.document <> 0)" +
	      		        		" AND (tableheaders.accounting_type = 'BILL')" +
	      		        		" AND (tableheaders.waiter_id = " + waiterId + ") " +
	      		        		" ORDER BY tableheaders.documentdate DESC");
	       	 }
	       	 else if(waiterId == null && waiterteamId != null)
	       	 {
            list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document" +
      		        		" FROM TableData tabledata" + 
      		        		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
      		        		" AND (tabledata.organization_id = tableheaders.organization_id)" +
      		        		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
      		        		" AND (tableheaders.document <> 0)" +
      		        		" AND (tableheaders.accounting_type = 'BILL')" +
      		        		" AND (tableheaders.waiterteam_id = " + waiterteamId + ") " +
      		        		" ORDER BY tableheaders.documentdate DESC");
       	 }
       	 else
       	 {
            list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document FROM TableData tabledata" +
		        		" INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)" +
		        		" AND (tabledata.organization_id = tableheaders.organization_id)" +
		        		" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ")" +
		        		" AND (tableheaders.document <> 0)" +
		        		" AND (tableheaders.accounting_type = 'BILL')" +
		        		" ORDER BY TableHeaders.documentdate DESC");
       	 }               	
	        
             	if(list == null || list.isEmpty()) return null;
             	
           		// Only the first row's document is read.
           		return (Integer)list.get(0).get(0);
	}

	/**
     * Checks whether the open table has a document that can be reopened
     * 
     * @param appctx
     * @param command
     * @param functNbr
     * @return the resulting array of Result-Objects
     */
    public Result[] reopenDocument(ApplicationContext appctx, Command command, String functNbr) {
    	// Only checks, and changes nothing: it succeeds when the open table has a document number,
    	// after the session, waiter and reopen-permission checks.
    	AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null) {
        	// FUNC_INVALID_SESSION
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] {result};
        }
        if(session.getWaiter() == null) {
          // No Waiter Set
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
          result.setParams(new Object[] {functNbr, "syntax"});
          return new Result[] {result};
        }
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name()))) {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        
        
        // A document number of 0 means the table was never billed, so there is nothing to reopen.
        if(session.getTable() != null && session.getTable().getDocumentNumber() != 0) {
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
        result.setParams(new Object[] {functNbr, "okay"});
        return new Result[] {result};
        }

		// No table open or the open table has no document
		Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
		result.setParams(new Object[] {functNbr, "syntax"});
		return new Result[] {result};
    }
	
	
	
   /**
    * Thread that completes a hotel room cancellation outside the request. It runs the provider,
    * removes the hotel payment when the table has no document, and then releases the session block
    * and pushes the result to the terminal.
    */
   public static final class ExecuteRoomCancelThread extends Thread
   {
   	private AmadeusSession session = null;
   	private Command command = null;
   	private ServiceProvider sp = null;
   	private Map<String, Object> params = null;
   	private TableHeader table;
   	private final TableData td;
   	
   	
   	/**
   	 * The table field is reassigned during execution; the payment line stays fixed.
   	 */
   	public ExecuteRoomCancelThread(String name, AmadeusSession session, Command command, ServiceProvider sp, Map<String, Object> params, TableHeader table, TableData td)
   	{
   		super(name);
   		this.session = session;
   		this.command = command;
   		this.sp = sp;
   		this.params = params;
   		this.td = td;
   		this.table = table;
   	}
   	
   	/**
   	 * run only delegates, so all work and cleanup happens in execute on this thread.
   	 */
   	@Override
   	public void run()
   	{
   		execute();
   	}

   	/**
   	 * The thread gets its own application context from the session's organization id, separate
   	 * from the request's context; execute closes it at the end.
   	 */
   	private ApplicationContext getApplicationContext()
   	{
   		Properties sessionData = new Properties();
        sessionData.put("org_id", Integer.toString(this.session.getOrganization().getId()));
        ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
        return appctx;
   	}

    /**
     * Removes only the hotel payment line td from the table, unlike the outer removePayments,
     * after checking the cancel-payments permission.
     */
    public Result removePayments(ApplicationContext appctx, Command command, AmadeusSession session)
    {	
    	 if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name()))) {
         Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
         result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
         result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
         result.setParams(new Object[] { command.getId() });
         return result;
    	 }
    	 
    	 table.removePayment(appctx, td, session);
		 // The debitor text, which held the reservation id, is cleared in the database by a direct
		 // update and set to empty on the in-memory header.
		 appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET debitor_text = null "
								+ " WHERE organization_id = " + appctx.getOrganizationId()
								+ " AND id  = " + table.getId() + ";");
    	 table.setDebitorText("");
	        
	        List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1);
	        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
	
	        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
	        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), command.getId()));
	        result.setParams(new Object[] {command.getId(), "okay", status});
	        return result;    	       
    }
    
   	/**
   	 * The finally block always runs, on success, failure or exception: it releases the session
   	 * block, builds the status and pushes it to the terminal.
   	 */
   	private void execute()
   	{
   		
   		ApplicationContext appctx = getApplicationContext();
   		ResultList resultList = new ResultListImpl();
   		try
   		{
   		    FinanceExtendedInfo info = (FinanceExtendedInfo)params.get("finexinfo");
   		    // The cancel flag is set again on the parameter map handed to the provider's execute
   		    // call.
   		    params.put("cancel", true);
   		    ServiceProviderResult spr = sp.execute(appctx, command, session, info, params);
   			if(spr == null || spr.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
   			{
   	             SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
   	             // A provider message equal to "error 1" selects the invalid-input text; any other
   	             // failure, or a null result, is reported as an unavailable booking path.
   	             if(spr != null && "error 1".equals(spr.getMessage()))
   	             {
   		             sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
   		             sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
   	             }
   	             else
   	             {
   		             sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.toString());
   		             sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.getLongText(appctx.getLocale(), command.getId()));
   	             }
   	             sr.setParams(new Object[] {command.getId()});
   	             resultList.add(sr);
   				return;
   			}
   		
			// A table without a document number only loses its hotel payment. Billed tables are
			// left as they are, since openDocument handles the credit note.
			if(table.getDocumentNumber() == 0)
			{
				Result xy = removePayments(appctx, command, session);
				resultList.add(xy);
				return;
			}
			
			// For billed tables the status is built from the table now open in the session.
			table = session.getTable();
			List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1);
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), command.getId()));
			result.setParams(new Object[] {command.getId(), "okay", status});
			resultList.add(result);
					
		}
		finally
		{
    		// Clearing the transaction id and committing lifts the block set by
    		// executeHotelCancelation, so the terminal can run commands again.
    		ApplicationController.getInstance().getEasyLogger().info("DOCUMENTSTAFF", "Session free id= " + session.getTransactionId(), null);
    		appctx.getPersistencySession().refresh(session);
       		session.setTransactionId(null);
            AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            // A table without a document number is refreshed, so the status below sees the removed
            // payment.
            if(table.getDocumentNumber() == 0) appctx.getPersistencySession().refresh(table);
            Interpreter ai = new AmadeusInterpreter();
    		// An empty result list here means the try block ended by an exception, which is
    		// reported as an unreachable hotel server.
    		if(resultList.size() == 0)
             {
                SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
 	            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
 	            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), command.getId()));
 	            sr.setParams(new Object[] {command.getId()});
	 	        resultList.add(sr);
             }
    		// The interpreter adds the terminal status to the collected results before they are
    		// pushed.
    		ai.getStatus(appctx, session, command, resultList);
	        appctx.getPersistencySession().beginTransaction();
    		PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
    		
    		
			// The result document is sent as "text" in a NOTIFY push addressed to this session's
			// terminal number.
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("text", resultList.getDocument());
			SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.NOTIFY, Subjects.TERMINAL, String.valueOf(session.getTerminal().getNumber()), params, session.getTerminal().getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
				
            // The push work is committed before the thread's own context is closed, releasing its
            // persistence session.
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
			ApplicationController.getInstance().closeApplicationContext(appctx);
		}
    		
   		
   	}

   }
    

}

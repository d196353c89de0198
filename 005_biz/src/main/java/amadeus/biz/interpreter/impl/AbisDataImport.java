/*
 * Takes Base64-encoded CSV payloads from a command, stages each line in a stack table, and moves
 * the staged rows into the reporting data in the background. handleImport decodes the payload and
 * rejects a command id already recorded for the mode. It then checks every line's field count,
 * inserts the lines through storeCsvLine into JournalStack or SystemMessagesStack, and records the
 * transmission before committing. Loading the class reads all organizations and schedules one
 * ImportWorkerThread per persistency unit on a shared daemon Timer. Every five seconds each worker
 * drains both stack tables, groups the rows by organization and hands them to the journal and
 * system message managers. After a failed import, rows not found in the target table are copied
 * into failed tables.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.reporting.journal.impl.JournalEntry;
import amadeus.branch.reporting.journal.impl.JournalManagerImpl;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.persistency.PersistencySessionV2;
import amadeus.shm.data.MessageSeverity;
import amadeus.shm.data.SystemMessage;
import amadeus.shm.data.impl.SystemMessageImpl;
import amadeus.shm.data.impl.SystemMessageManagerImpl;
import amadeus.tools.IdGenerator;
import amadeus.tools.MathImpl;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.StringUtils;

/**
 * This class imports CSV data from the ABIS system into Amadeus.
 * It allows to store the data of the ABIS system so that it can be queried
 * via the reporting interface.<br/>
 * The class provides effective worker thread which stores the data effectively
 * into the database during ABIS import.
 *
 *
 */
public final class AbisDataImport
{
    //- PUBLIC STATIC ATTRIBUTES
    //-------------------------------------------------------------------------

    // none


    //- PRIVATE STATIC ATTRIBUTES
    //-------------------------------------------------------------------------

    private static AbisDataImport instance = new AbisDataImport();


    //- PUBLIC ATTRIBUTES
	//-------------------------------------------------------------------------

    // none
    

    //- PRIVATE ATTRIBUTES
    //-------------------------------------------------------------------------

    private static final int DATE_INDEX = 0;
    /**
     * Column positions of the 11 fields of a messages CSV line, read by storeCsvLine. ORIGIN_INDEX
     * 10 is the last position, which matches the length check of 11 used for messages mode.
     */
    private static final int TIME_INDEX = 1;
    private static final int SEVERITY_INDEX = 2;
    private static final int GROUP_INDEX = 3;
    private static final int TYPE_INDEX = 4;
    private static final int ID_INDEX = 5;
    private static final int CODE_INDEX = 6;
    private static final int TEXT_INDEX = 7;
    private static final int DATA_INDEX = 8;
    private static final int SOURCE_INDEX = 9;
    private static final int ORIGIN_INDEX = 10;


    //- CONSTRUCTORS
    //-------------------------------------------------------------------------

    private AbisDataImport() { }


    //- PUBLIC STATIC METHODS
    //-------------------------------------------------------------------------

    public static AbisDataImport getInstance()
    {
        // The first use of the class, such as this call, runs the static initializers, which also
        // read the organizations and start the import workers.
        return instance;
    }


    //- PUBLIC METHODS
    //-------------------------------------------------------------------------

    public Result handleImport(ApplicationContext appctx, Command command)
    {
        // Returns one Result. Every failure carries the command id, a numeric reason and a text: 4
        // for an empty payload, 6 for a Base64 error, 5 for a repeated command id and 8 for a
        // storing failure. A value of only blanks is trimmed to null and counts as no data.
        String data = (String) command.getParams().get("csv");
        data = StringUtils.trimToNull(data);

        if (data == null)
        {
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setParams(new Object[] { command.getId(), "4", "No data received." });
            return result;
        }

        try
        {
            // new String(byte[]) decodes the bytes with the platform default charset, so how
            // non-ASCII text comes out depends on the server setting.
            data = new String(Base64.decode(data));
        }
        catch (IOException e)
        {
            // Unlike the empty-payload case, this result and the storing failure use "0" as the
            // result id. The command id still appears as the first param.
            Result result = new SimpleResult("0", Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setParams(new Object[] { command.getId(), "6", "Decoding of data failed." });
            return result;
        }

        // A mode of "messages", in any letter case, selects system messages with 11-field lines.
        // Any other value, including a missing one, selects the journal tables and 16-field lines.
        String mode = (String) command.getParams().get("mode");

        // check whether command has already been executed
        if (alreadyExecuted(appctx, mode, command.getId()))
        {
        	Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        	result.setParams(new Object[] { command.getId(), "5", "Already successfully executed." });
            return result;
        }

        // read all data lines
        List<String[]> lines = null;
        try
        {
        	// Fields are split at commas and quoted with single quotes, so 'a,b' is read as one
        	// field a,b. readAll returns one String array per CSV record.
        	CSVReader reader = new CSVReader(new StringReader(data), ',', '\'');
        	lines = reader.readAll();
        	reader.close();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }

        // store all data lines
        boolean successful = true;
        // A line with the wrong field count fails the whole payload before any line is stored, so
        // a resend does not store the earlier lines twice.
        for (String[] line : lines)
        	successful = successful && line.length == ("messages".equalsIgnoreCase(mode) ? 11 : 16);
        // The lines go into one transaction of the command's session, committed below with the
        // transmission. The && short-circuits. After the first line that returns false, whose
        // rollback takes the earlier lines back, storeCsvLine is not called for any later line,
        // and the whole import reports failure, so a resend stores no line twice.
        for (String[] line : lines)
        	successful = successful && storeCsvLine(appctx, mode, line);

        // The transmission is recorded only when every line was stored, so a payload that failed
        // can be sent again under the same command id. The stacked lines and the transmission row
        // are committed on the command's persistency session here.
        if (successful)
        {
            // store transmission state
            storeTransmission(appctx, mode, command.getId());
            appctx.getPersistencySession().commitTransaction();

            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setParams(new Object[] { command.getId() });
            return result;
        }
        else
        {
            // The id "0" is used here, as in the decoding failure. Reason 8 points to the server
            // logs.
            Result result = new SimpleResult("0", Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setParams(new Object[] { command.getId(), "8", "Could not execute. Please see server logs." });
            return result;
        }
    }


    //- PRIVATE METHODS
	//-------------------------------------------------------------------------

    private String getTransmissionTableName(String mode)
    {
        // The mode only chooses between two fixed table names. alreadyExecuted and
        // storeTransmission concatenate the chosen name into their SQL.
        String tableName;
        if ("messages".equalsIgnoreCase(mode))
            tableName = "SystemMessageTransmissions";
        else
            tableName = "JournalTransmissions";
        return tableName;
    }

    private boolean alreadyExecuted(ApplicationContext appctx, String mode, String id)
    {
        boolean alreadyExecuted = false;
        try
        {
            // A row with this command id and the context's organization marks the payload as done.
            // The same id under another organization does not count.
            Object obj = appctx.getPersistencySession().createNativeQuery( "SELECT code FROM " + getTransmissionTableName(mode) + " WHERE id = :id and organization_id = :orgId" ) //$NON-NLS-1$ //$NON-NLS-2$
                    .setParameter("id", id)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .uniqueResult();
            if (obj != null)
                alreadyExecuted = true;
        }
        catch (NoResultException exc) {
            // An absent row gives false both when uniqueResult returns null and when it throws
            // NoResultException.
            alreadyExecuted = false;
        }

        return alreadyExecuted;
    }

    private void storeTransmission(ApplicationContext appctx, String mode, String id)
    {
        // Only the current day is stored, formatted as yyyy-MM-dd, together with code "0". This
        // row is what alreadyExecuted finds when the same command arrives again.
        DateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String date = dft.format(new Date());

        appctx.getPersistencySession()
                .createNativeQuery("INSERT INTO " + getTransmissionTableName(mode) + "(id, organization_id, transmission_date, code) VALUES (:id, :orgId, :date, :code)")
                .setParameter("id", id)
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("date", date)
                .setParameter("code", "0")
                .executeUpdate();
    }

    private Date getTime(int hours, int minutes, int seconds)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(GregorianCalendar.HOUR, hours);
        cal.set(GregorianCalendar.MINUTE, minutes);
        cal.set(GregorianCalendar.SECOND, seconds);
        cal.set(GregorianCalendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private boolean storeCsvLine(ApplicationContext appctx, String mode, String[] line)
    {
        // The field count is checked again here, so a messages line of the wrong length returns
        // false without storing anything.
        if ("messages".equalsIgnoreCase(mode)) {
            if (line.length == 11) {

                // New formatters are made on each call. SimpleDateFormat keeps parse state and is
                // not thread-safe to share.
                DateFormat df = new SimpleDateFormat("yyyyMMdd");
                DateFormat tf = new SimpleDateFormat("HHmmss");

                // The stack row id comes from IdGenerator. The CSV ID field is stored as the
                // identifier instead.
                long id = IdGenerator.getInstance().getId();
                int orgId = appctx.getOrganizationId();
                Date date = null;
                try {
                    // An unparsable date or time does not fail the line; the current moment is
                    // used instead. A time of 143005 parses to 14:30:05, with the date part left
                    // at the formatter's default.
                    date = df.parse(line[DATE_INDEX].trim());
                } catch (ParseException exc) {
                    date = new Date();
                }
                Date time = null;
                try {
                    time = tf.parse(line[TIME_INDEX].trim());
                } catch (ParseException exc) {
                    time = new Date();
                }
                // valueOf needs the exact enum constant name after trimming. An unknown or
                // differently cased value throws IllegalArgumentException, which is not caught
                // here or in handleImport.
                MessageSeverity severity = MessageSeverity.valueOf(line[SEVERITY_INDEX].trim());
                // The constructor receives the fields in the order group, type, id, data, code,
                // text, source, origin, which differs from the CSV column order.
                SystemMessage msg = new SystemMessageImpl(id, orgId, date, time, severity, line[GROUP_INDEX].trim(), line[TYPE_INDEX].trim(), line[ID_INDEX].trim(), line[DATA_INDEX].trim(), line[CODE_INDEX].trim(), line[TEXT_INDEX].trim(), line[SOURCE_INDEX].trim(), line[ORIGIN_INDEX].trim());

                PersistencySessionV2 ps = appctx.getPersistencySession();
                try {

                    // A transaction is begun for each line on the same session that handleImport
                    // commits after all lines are stored.
                    ps.beginTransaction();

                    ps
                            .createNativeQuery("insert into SystemMessagesStack (id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin) values (:id, :orgid, :date, :time, :severity, :group, :type, :identifier, :code, :text, :data, :source, :origin)")
                            .setParameter("id", msg.getId())
                            .setParameter("orgid", msg.getOrganizationId())
                            .setParameter("date", msg.getDate())
                            .setParameter("time", msg.getTime())
                            .setParameter("severity", msg.getSeverity().name())
                            .setParameter("group", msg.getMessageGroup())
                            .setParameter("type", msg.getMessageType())
                            .setParameter("identifier", msg.getIdentifier())
                            .setParameter("code", msg.getMessageCode())
                            .setParameter("text", msg.getMessageText())
                            .setParameter("data", msg.getData())
                            .setParameter("source", msg.getSourceSystem())
                            .setParameter("origin", msg.getOrigin())
                            .executeUpdate();

                }
                catch (PersistenceException exc) {
                    // A rolled-back insert is reported as a failed line.
                    ps.rollbackTransaction();
                    return false;
                }

                return true;
            }
            // The mode is messages but the line does not have 11 fields.
            return false;
        }

        // Journal lines need exactly 16 fields. Other lengths count as failed.
        if (line.length == 16) {

            // commaStr is passed to MathImpl.convert for the vat, count and price values.
            String commaStr = ".6";

            PersistencySessionV2 ps = appctx.getPersistencySession();
            try {

                ps.beginTransaction();

                // The CSV order is id, booking date, booking time, seven numeric ids, description,
                // vat, count, price, table number and document number. Booking date and time are
                // stored as raw strings. Numeric fields go through parseInt or parseDouble, so a
                // bad value is stored as 0 instead of failing the line. vat is divided by 100
                // first, so 19 becomes 0.19 before convert.
                ps
                        .createNativeQuery("insert into JournalStack (id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, table_number, document_number, vat_id) values (:id, :orgId, :bookingdate, :bookingtime, :terminalId, :siteId, :personId, :masterpersonId, :debitorId, :financetypeId, :articleId, :articleDescr, :count, :pricePerUnit, :tableNbr, :docNbr, :vatId)")
                        .setParameter("id", parseInt(line[0]))
                        .setParameter("orgId", appctx.getOrganizationId())
                        .setParameter("bookingdate", line[1])
                        .setParameter("bookingtime", line[2])
                        .setParameter("terminalId", parseInt(line[3]))
                        .setParameter("siteId", parseInt(line[4]))
                        .setParameter("personId", parseInt(line[5]))
                        .setParameter("masterpersonId", parseInt(line[6]))
                        .setParameter("debitorId", parseInt(line[7]))
                        .setParameter("financetypeId", parseInt(line[8]))
                        .setParameter("articleId", parseInt(line[9]))
                        .setParameter("articleDescr", StringUtils.trimToEmpty(line[10]))
                        .setParameter("vatId", MathImpl.getInstance().convert(parseDouble(line[11])/100d, commaStr))
                        .setParameter("count", MathImpl.getInstance().convert(parseDouble(line[12]), commaStr))
                        .setParameter("pricePerUnit", MathImpl.getInstance().convert(parseDouble(line[13]), commaStr))
                        .setParameter("tableNbr", line[14])
                        .setParameter("docNbr", parseInt(line[15]))
                        .executeUpdate();

            }
            catch (PersistenceException exc) {
                // Rolls back this line's transaction. Because the caller chains with &&, no later
                // line is stored once this returns false.
                ps.rollbackTransaction();
                return false;
            }

            return true;
        }

        // A journal line that does not have 16 fields.
        return false;
    }
    

    // Timer based import of data

    private static Timer timer = new Timer("AbisDataImport", true);
    
    /**
     * Cancelling the Timer stops every worker at once, though a run already in progress finishes
     * first. Setting timer to null makes a second call do nothing. Workers are scheduled only in
     * the static block, so nothing restarts them afterwards.
     */
    public static void stopImportThreads()
    {
    	if (timer != null)
    	{	timer.cancel();
    		timer = null;
    	}
    }
    
    /**
     * One task per persistency unit. Each run drains the journal stack first and then the message
     * stack.
     */
    private static class ImportWorkerThread extends TimerTask
    {
    	/**
    	 * Holds each worker under its unit name. A second worker with the same name would replace
    	 * the first entry.
    	 */
    	private static Map<String,ImportWorkerThread> registry = new HashMap<String,ImportWorkerThread>();
    	
    	private final String puName;
    	
    	private ImportWorkerThread(String puName)
    	{
    		this.puName = puName;
    		registry.put(puName, this);
    	}
    	
    	@Override
		public void run()
		{
    		// Both steps run on the Timer's single thread, so workers of different units never run
    		// at the same time.
    		processJournal();
    		processMessages();
		}

    	private void processJournal()
    	{
    		// The stack read, the deletes and the failed-row inserts all share this session's one
    		// transaction. The deletes take effect only with the commit at the end, and an
    		// exception rolls them back, so the rows stay for the next run.
    		PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(puName);
    		ps.beginTransaction();
    		try
    		{
    			// get all entries from the stack, group them by organization and remove them from the stack
    			// atomic process
    			Map<Integer, List<JournalEntry>> entries = new HashMap<Integer, List<JournalEntry>>();
    			// Positions in each dataset follow this select list: 0 id, 1 organization_id, 2
    			// bookingdate, up to 16 vat_id. count and price_per_unit arrive as BigInteger and
    			// are turned into long.
    			List<Object[]> datasets = (List<Object[]>)ps.createNativeQuery("select id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, table_number, document_number, vat_id from JournalStack order by organization_id").list();
    			for (Object[] dataset : datasets)
    			{
    				JournalEntry entry = new JournalEntry();
    				entry.setId((Integer)dataset[0]);
    				entry.setBookingdate((String)dataset[2]);
    				entry.setBookingtime((String)dataset[3]);
    				entry.setTerminalNr((Integer)dataset[4]);
    				entry.setSiteNr((Integer)dataset[5]);
    				entry.setPersonNr((Integer)dataset[6]);
    				entry.setMasterPersonNr((Integer)dataset[7]);
    				entry.setDebitorNr((Integer)dataset[8]);
    				entry.setFinanceNr((Integer)dataset[9]);
    				entry.setArticleNr((Integer)dataset[10]);
    				entry.setArticleDescription((String)dataset[11]);
    				entry.setVatFactor((Integer)dataset[16]);
    				entry.setCount(((BigInteger)dataset[12]).longValue());
    				entry.setPricePerUnit(((BigInteger)dataset[13]).longValue());
    				entry.setTableNumber((String)dataset[14]);
    				entry.setDocumentNumber((Integer)dataset[15]);
    				
    				// Rows are grouped by organization_id. The first row of an organization
    				// creates its list.
    				if (!entries.containsKey(dataset[1]))
    					entries.put((Integer)dataset[1], new ArrayList<JournalEntry>());
    				entries.get(dataset[1]).add(entry);
    				
    				// delete this entry from the table
    				ps.createNativeQuery("delete from JournalStack where id = :id and organization_id = :orgId and bookingdate = :bookingdate")
    					.setParameter("id", dataset[0])
    					.setParameter("orgId", dataset[1])
    					.setParameter("bookingdate", dataset[2])
    					.executeUpdate();
    			}
    			
    			// Each organization is imported in its own application context and transaction,
    			// apart from the worker's session. A failure there is recorded, and the loop goes
    			// on with the other organizations.
    			for (Integer orgNbr : entries.keySet())
    			{
    				// The key already is the organization_id taken from the stack rows.
    				int orgId = orgNbr;
    				
    				// construct application context for the organization
    				Properties sessionData = new Properties();
    				// The context is built from the org_id property alone.
    				sessionData.setProperty("org_id", ""+orgId);
                    AmadeusApplicationContext appctx = (AmadeusApplicationContext)ApplicationController.getInstance().createApplicationContext(sessionData);
                    
                    // do the journal import into the main transaction of the appctx
                    appctx.getPersistencySession().beginTransaction();
    				boolean success = true;
    				try
    				{	success = JournalManagerImpl.getInstance().importData(appctx, entries.get(orgNbr).toArray(new JournalEntry[entries.get(orgNbr).size()]));
    					// importData can report failure by returning false without throwing. Its
    					// transaction is still committed in that case, and the entries are then
    					// checked for the failed table.
    					appctx.getPersistencySession().commitTransaction();
    				}
    				catch (Exception exc)
    				{	appctx.getPersistencySession().rollbackTransaction();
    					success = false;
    				}
                    finally { ApplicationController.getInstance().closeApplicationContext(appctx); }
    				
    				// no success to store the import then store the entry in a table for failed imports
                    if (!success)
    				{	
    					// Each entry of a failed import is looked up in Journal by id,
    					// organization and booking date parsed as yyyyMMdd. An unparsable booking
    					// date leaves d null. Entries not found there are copied to JournalFailed
    					// through the worker's session, so they commit together with the stack
    					// deletes.
    					DateFormat df = new SimpleDateFormat("yyyyMMdd");
    					for (JournalEntry e : entries.get(orgNbr))
    						{
    							Date d = null;
    							try { d = df.parse(e.getBookingdate()); } catch (ParseException exc) {}

    							// check whether this entry is in the system
    	    					BigInteger result = (BigInteger)ps.createNativeQuery("select count(*) from Journal where id=:id and organization_id=:orgId and bookingdate=:bookingDate")
    	    							.setParameter("id", e.getId())
    	    							.setParameter("orgId", appctx.getOrganizationId())
    	    							.setParameter("bookingDate", d)
    	    							.uniqueResult();
    	    					// count(*) is read as a BigInteger; 0 means the entry did not
    	    					// reach Journal.
    	    					if (result.longValue() == 0)
    	    					{	ps.createNativeQuery("insert into JournalFailed (id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, table_number, document_number, vat_id) values (:id, :orgId, :bookingdate, :bookingtime, :terminalId, :siteId, :personId, :masterpersonId, :debitorId, :financetypeId, :articleId, :articleDescr, :count, :pricePerUnit, :tableNbr, :docNbr, :vatId)")
    	    								.setParameter("id", e.getId())
    	    								.setParameter("orgId", appctx.getOrganizationId())
    	    								.setParameter("bookingdate", e.getBookingdate())
    	    								.setParameter("bookingtime", e.getBookingtime())
    	    								.setParameter("terminalId", e.getTerminalSerialNumber())
    	    								.setParameter("siteId", e.getSiteNr())
    	    								.setParameter("personId", e.getPersonNr())
    	    								.setParameter("masterpersonId", e.getMasterPersonNr())
    	    								.setParameter("debitorId", e.getDebitorNr())
    	    								.setParameter("financetypeId", e.getFinanceNr())
    	    								.setParameter("articleId", e.getArticleNr())
    	    								.setParameter("articleDescr", e.getArticleDescription())
    	    								.setParameter("vatId", e.getVatFactor())
    	    								.setParameter("count", e.getCount())
    	    								.setParameter("pricePerUnit", e.getPricePerUnit())
    	    								.setParameter("tableNbr", e.getTableNumber())
    	    								.setParameter("docNbr", e.getDocumentNumber())
    	    								.executeUpdate();
    	    					}
    	    				}
    				}
    			}
    			
    			// Commits the stack deletes and the failed-row inserts together.
    			ps.commitTransaction();
    		}
    		catch (Exception exc)
    		{	ps.rollbackTransaction();
    			// Any exception rolls back the worker's transaction, so the stack rows are read
    			// again on the next run, five seconds later.
    			exc.printStackTrace();
    		} finally { ApplicationController.getInstance().closePersistencySession(ps); }    		
    	}
    	
    	private void processMessages()
    	{
    		// Follows the same flow as processJournal, but reads SystemMessagesStack, imports
    		// through SystemMessageManagerImpl and copies missing rows into SystemMessagesFailed.
    		PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(puName);
    		ps.beginTransaction();
    		try
    		{
    			// get all entries from the stack, group them by organization and remove them from the stack
    			// atomic process
    			Map<Integer, List<SystemMessage>> entries = new HashMap<Integer, List<SystemMessage>>();
    			List<Object[]> datasets = (List<Object[]>)ps.createNativeQuery("select id, organization_id,  msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin from SystemMessagesStack order by organization_id").list();
    			for (Object[] dataset : datasets)
    			{
    				SystemMessage msg = new SystemMessageImpl();
    				// The id arrives as a BigInteger and is turned into long. msgdate and msgtime
    				// arrive as Date.
    				msg.setId(((BigInteger)dataset[0]).longValue());
    				msg.setOrganizationId((Integer)dataset[1]);
    				msg.setDate((Date)dataset[2]);
    				msg.setTime((Date)dataset[3]);
    				msg.setSeverity(MessageSeverity.valueOf((String)dataset[4]));
    				msg.setMessageGroup((String)dataset[5]);
    				msg.setMessageType((String)dataset[6]);
    				msg.setIdentifier((String)dataset[7]);
    				msg.setMessageCode((String)dataset[8]);
    				msg.setMessageText((String)dataset[9]);
    				msg.setData((String)dataset[10]);
    				msg.setSourceSystem((String)dataset[11]);
    				msg.setOrigin((String)dataset[12]);
    				
    				if (!entries.containsKey(dataset[1]))
    					entries.put((Integer)dataset[1], new ArrayList<SystemMessage>());
    				entries.get(dataset[1]).add(msg);
    				
    				// delete this entry from the table
    				ps.createNativeQuery("delete from SystemMessagesStack where id = :id and organization_id = :orgId and msgdate = :date")
    					.setParameter("id", dataset[0])
    					.setParameter("orgId", dataset[1])
    					.setParameter("date", dataset[2])
    					.executeUpdate();
    			}
    			
    			for (Integer orgNbr : entries.keySet())
    			{
    				int orgId = orgNbr;
    				
    				// construct application context for the organization
    				Properties sessionData = new Properties();
    				sessionData.setProperty("org_id", ""+orgId);
                    AmadeusApplicationContext appctx = (AmadeusApplicationContext)ApplicationController.getInstance().createApplicationContext(sessionData);
                    
                    // do the system message import into the main transaction of the appctx
                    appctx.getPersistencySession().beginTransaction();
    				boolean success = true;
    				// A false return from importMessages also leads to a commit, followed by the
    				// failed-row check.
    				try
    				{	success = SystemMessageManagerImpl.getInstance().importMessages(appctx, entries.get(orgNbr).toArray(new SystemMessage[entries.get(orgNbr).size()]));
    					appctx.getPersistencySession().commitTransaction();
    				}
    				catch (Exception exc)
    				{	appctx.getPersistencySession().rollbackTransaction();
    					success = false;
    				}
                    finally { ApplicationController.getInstance().closeApplicationContext(appctx); }
    				
    				// no success to store the import then store the entry in a table for failed imports
                    if (!success)
	    				for (SystemMessage e : entries.get(orgNbr))
	    				{
	    					// The message date is already a Date, so it needs no parsing, unlike
	    					// the journal booking date.
	    					Date d = e.getDate();
	    					// check whether this entry is in the system
	    					BigInteger result = (BigInteger)ps.createNativeQuery("select count(*) from SystemMessages where id=:id and organization_id=:orgId and msgdate=:msgDate")
	    							.setParameter("id", e.getId())
	    							.setParameter("orgId", appctx.getOrganizationId())
	    							.setParameter("msgDate", d)
	    							.uniqueResult();
	    					// Only messages missing from SystemMessages are copied to
	    					// SystemMessagesFailed.
	    					if (result.longValue() == 0)
	    					{	ps.createNativeQuery("insert into SystemMessagesFailed (id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin) values (:id, :orgid, :date, :time, :severity, :group, :type, :identifier, :code, :text, :data, :source, :origin)")
	    								.setParameter("id", e.getId())
	    								.setParameter("orgid", appctx.getOrganizationId())
	    								.setParameter("date", e.getDate())
	    								.setParameter("time", e.getTime())
	    								.setParameter("severity", e.getSeverity().name())
	    								.setParameter("group", e.getMessageGroup())
	    								.setParameter("type", e.getMessageType())
	    								.setParameter("identifier", e.getIdentifier())
	    								.setParameter("code", e.getMessageCode())
	    								.setParameter("text", e.getMessageText())
	    								.setParameter("data", e.getData())
	    								.setParameter("source", e.getSourceSystem())
	    								.setParameter("origin", e.getOrigin())
	    								.executeUpdate();
	    					}
	    				}
    			}
    			
    			ps.commitTransaction();
    		}
    		catch (Exception exc)
    		{	ps.rollbackTransaction();
    			exc.printStackTrace();
    		} finally { ApplicationController.getInstance().closePersistencySession(ps); }    		
    	}
    }
    
    /**
     * Filled by the static block from every Organizations row, keyed by organization number.
     */
    private static Map<Integer,Integer> organizations = new HashMap<Integer,Integer>();		// organization number -> organization_id
    /**
     * Units that already have a worker, so each unit is scheduled only once.
     */
    private static List<String> puNames = new ArrayList<String>();
    
    /**
     * Runs once at class load. Static fields initialize in source order, so instance, timer,
     * organizations and puNames above are ready before this block schedules workers.
     */
    static
    {
    	// reads all organizations and schedules a worker for every persistency unit
    	PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    	List<Object[]> orgs = (List<Object[]>)ps.createNativeQuery("select id, number, pu_name from Organizations").list();
    	for (Object[] o:orgs)
    	{
    		organizations.put((Integer)o[1], (Integer)o[0]);
    		// The amadeus unit gets no worker. For rows with units u1, u1, amadeus and u2, only
    		// two workers are scheduled, for u1 and u2.
    		if (!puNames.contains(o[2]) && !"amadeus".equals(o[2]))
    		{	puNames.add((String)o[2]);
    			// The first run starts after 5000 ms and the next one 5000 ms after the previous
    			// one starts; Timer.schedule uses fixed delay, so a late run shifts the later
    			// ones.
    			timer.schedule(new ImportWorkerThread((String)o[2]), 5000, 5000);
    		}
    	}
    	ApplicationController.getInstance().closeMasterPersistencySession(ps);    	
    }
    
    /**
     * Integer.parseInt does not trim, so " 5", an empty field or any non-numeric text gives 0.
     */
    private int parseInt(String nbr)
    {
    	try
    	{	return Integer.parseInt(nbr);
    	}
    	catch (NumberFormatException exc)
    	{	return 0;
    	}
    }
    
    /**
     * Double.parseDouble ignores leading and trailing whitespace, so " 1.5" gives 1.5. Text that
     * is not a number gives 0.
     */
    private double parseDouble(String nbr)
    {
    	try
    	{	return Double.parseDouble(nbr);
    	}
    	catch (NumberFormatException exc)
    	{	return 0d;
    	}
    
    }
}

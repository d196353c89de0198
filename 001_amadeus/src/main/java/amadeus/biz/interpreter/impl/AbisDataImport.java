/*
 * Imports externally produced booking-journal or system-message records that arrive as
 * Base64-encoded CSV, and then hands them on to the organizations' own managers. handleImport
 * decodes and checks one payload, rejects a command id already recorded for the organization, and
 * writes every CSV line into a staging table (JournalStack or SystemMessagesStack) together with a
 * transmission record. Separately, a daemon Timer runs one ImportWorkerThread per persistence unit
 * every five seconds. Each run drains both staging tables, groups the rows by organization id and
 * passes each group to JournalManagerImpl or SystemMessageManagerImpl. Rows from a group whose
 * import fails are copied to a Failed table unless they already reached the target table.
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
import amadeus.codedefinition.CodeDefinition;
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
import java.util.Calendar;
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

public final class AbisDataImport {

  /**
   * Created eagerly when the class loads, which also runs the static block below and so starts the
   * import workers.
   */
  private static AbisDataImport instance = new AbisDataImport();

  private AbisDataImport() {

  }

  public static AbisDataImport getInstance() {
    return instance;
  }

  /**
   * Column positions of an 11-field system-message CSV line; the 16-field journal line is read by
   * literal positions in storeCsvLine.
   */
  private static final int DATE_INDEX = 0;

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

  /**
   * Runs in order: decode, duplicate check, field-count check, one insert per line, then the
   * transmission record and commit. Each failure returns a FAIL result whose params carry the
   * command id, a short code string and a text, and it stops before any later step.
   */
  public Result handleImport(ApplicationContext appctx, Command command) {
    // The payload is expected as Base64 text under the "csv" key; trimToNull turns a missing,
    // empty or whitespace-only value into null, so all three take the "No data received" branch.
    String data = (String) command.getParams().get("csv");
    data = StringUtils.trimToNull(data);
    //
    // The data must not be empty.
    //
    if (data == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
              command.getAction());
      result.setParams(new Object[] { command.getId(), "4", "No data received." });
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage("No data received.");
      return result;
    }
    try {
      // The decoded bytes become a String in the platform default charset.
      data = new String(Base64.decode(data));
    } catch (IOException | IllegalArgumentException e) {
      // This failure result and the one for a failed execution carry "0" as their id; the command
      // id still goes into the params.
      Result result = new SimpleResult("0", Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
              command.getAction());
      result.setParams(new Object[] { command.getId(), "6", "Decoding of data failed." });
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage("Decoding of data failed.");
      return result;
    }

    // Any mode other than "messages", compared ignoring case, null included, is treated as a
    // journal import. The duplicate check runs before the CSV is parsed, so a resent id is refused
    // even if its content differs.
    String mode = (String) command.getParams().get("mode");
    //
    // We must not execute the same data more than once.
    //
    if (alreadyExecuted(appctx, mode, command.getId())) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
              command.getAction());
      result.setParams(new Object[] { command.getId(), "5", "Already successfully executed." });
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage("Already successfully executed.");
      return result;
    }
    List<String[]> lines = null;
    try {
      // Comma separates fields and the apostrophe quotes them, so the line 'a,b',c reads as two
      // fields, "a,b" and "c".
      CSVReader reader = new CSVReader(new StringReader(data), ',', '\'');
      lines = reader.readAll();
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    boolean successful = true;
    // A line with the wrong field count fails the whole payload before any line is stored, so a
    // resend does not store the earlier lines twice.
    for (String[] line : lines) {
      // The required count is 11 in messages mode and 16 otherwise; for example, one 15-field line
      // in a journal payload makes successful false for the whole payload.
      successful = successful && line.length == ("messages".equalsIgnoreCase(mode) ? 11 : 16);
    }
    for (String[] line : lines) {
      // The lines go into one transaction of the command's session, committed below with the
      // transmission. Once one line fails, its rollback takes the earlier lines back and the
      // short-circuit skips storeCsvLine for every later line, so a resend stores no line twice.
      successful = successful && storeCsvLine(appctx, mode, line);
    }
    //
    // Store the data as already handled when we executed successfully.
    //
    if (successful) {
      // The transmission row is written before the commit so that it is committed together with
      // the stored lines, and alreadyExecuted will then refuse the same id.
      storeTransmission(appctx, mode, command.getId());
      appctx.getPersistencySession().commitTransaction();
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
              command.getAction());
      result.setParams(new Object[] { command.getId() });
      result.setAmadeusCode(CodeDefinition.OKAY.toString());
      result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
      return result;
    } else {
      Result result = new SimpleResult("0", Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
      result.setParams(new Object[] { command.getId(), "8", "Could not execute. Please see server logs." });
      result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
      result.setAmadeusMessage("Could not execute. Please see server logs.");
      return result;
    }
  }

  /**
   * Both the duplicate check and the transmission record use this, so a payload's id is only
   * compared with earlier payloads of the same mode.
   */
  private String getTransmissionTableName(String mode) {
    String tableName;
    if ("messages".equalsIgnoreCase(mode)) {
      tableName = "SystemMessageTransmissions";
    } else {
      tableName = "JournalTransmissions";
    }
    return tableName;
  }

  /**
   * Looks up the id for the current organization in the mode's transmission table. Any returned
   * row counts as executed, and a NoResultException from uniqueResult counts as not executed.
   */
  private boolean alreadyExecuted(ApplicationContext appctx, String mode, String id) {
    boolean alreadyExecuted = false;
    try {
      Object obj = appctx
              .getPersistencySession()
              .createNativeQuery(
                      "SELECT code FROM " + getTransmissionTableName(mode) + " WHERE id = :id and organization_id = :orgId")
              .setParameter("id", id).setParameter("orgId", appctx.getOrganizationId()).uniqueResult();
      if (obj != null) {
        alreadyExecuted = true;
      }
    } catch (NoResultException exc) {
      alreadyExecuted = false;
    }
    return alreadyExecuted;
  }

  /**
   * Records the payload id for the organization with today's date, formatted as year-month-day
   * with dashes, and code "0"; the insert joins the caller's open transaction and is committed by
   * handleImport.
   */
  private void storeTransmission(ApplicationContext appctx, String mode, String id) {
    DateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
    String date = dft.format(new Date());
    appctx
            .getPersistencySession()
            .createNativeQuery(
                    "INSERT INTO " + getTransmissionTableName(mode) + "(id, organization_id, transmission_date, code) "
                            + "VALUES (:id, :orgId, :date, :code)").setParameter("id", id)
            .setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date).setParameter("code", "0")
            .executeUpdate();
  }

  /**
   * Starts from the current date and time and replaces only the hour (the 12-hour Calendar.HOUR
   * field), minute, second and millisecond, so the date and the AM/PM half are kept; called in the
   * afternoon, getTime(3, 0, 0) yields 15:00:00 of today.
   */
  private Date getTime(int hours, int minutes, int seconds) {
    GregorianCalendar cal = new GregorianCalendar();
    cal.set(Calendar.HOUR, hours);
    cal.set(Calendar.MINUTE, minutes);
    cal.set(Calendar.SECOND, seconds);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /**
   * Writes one CSV line to the staging table of the given mode and returns false on a wrong field
   * count or a PersistenceException, after a rollback in the latter case. Other runtime
   * exceptions, such as an unknown severity, are not caught here.
   */
  private boolean storeCsvLine(ApplicationContext appctx, String mode, String[] line) {
    if ("messages".equalsIgnoreCase(mode)) {
      if (line.length == 11) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        DateFormat tf = new SimpleDateFormat("HHmmss");
        // System-message lines carry no row id of their own; each one gets a fresh id from
        // IdGenerator.
        long id = IdGenerator.getInstance().getId();
        int orgId = appctx.getOrganizationId();
        Date date = null;
        try {
          // A date that is not eight digits in yyyyMMdd form is replaced by the current moment
          // instead of failing the line.
          date = df.parse(line[DATE_INDEX].trim());
        } catch (ParseException exc) {
          date = new Date();
        }
        Date time = null;
        try {
          // HHmmss yields only a clock time on the epoch day, for example "134501" gives 13:45:01;
          // an unparsable time falls back to the current moment.
          time = tf.parse(line[TIME_INDEX].trim());
        } catch (ParseException exc) {
          time = new Date();
        }
        // valueOf needs the exact enum constant name, case-sensitive; any other text throws
        // IllegalArgumentException, which leaves handleImport uncaught.
        MessageSeverity severity = MessageSeverity.valueOf(line[SEVERITY_INDEX].trim());
        SystemMessage msg = new SystemMessageImpl(id, orgId, date, time, severity, line[GROUP_INDEX].trim(),
                line[TYPE_INDEX].trim(), line[ID_INDEX].trim(), line[DATA_INDEX].trim(), line[CODE_INDEX].trim(),
                line[TEXT_INDEX].trim(), line[SOURCE_INDEX].trim(), line[ORIGIN_INDEX].trim());

        PersistencySessionV2 ps = appctx.getPersistencySession();
        try {
          // Each line begins a transaction on the command's session; a PersistenceException rolls
          // it back and returns false, which stops the remaining lines in handleImport.
          ps.beginTransaction();
          ps.createNativeQuery(
                  "insert into SystemMessagesStack (id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin) " +
                          "values (:id, :orgid, :date, :time, :severity, :group, :type, :identifier, :code, :text, :data, :source, :origin)")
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
        } catch (PersistenceException exc) {
          ps.rollbackTransaction();
          return false;
        }
        return true;

      } else {
        return false;
      }

    } else {
      if (line.length == 16) {
        // The same string is passed to MathImpl.convert for the VAT, count and price values below.
        String commaStr = ".6";
        PersistencySessionV2 ps = appctx.getPersistencySession();
        try {
          ps.beginTransaction();
          // The CSV row id and most number fields go through parseInt, so a non-numeric field is
          // stored as 0. Field 11 is divided by 100 before conversion, so "1900" is passed on as
          // 19.0. Fields 12 and 13 are converted unscaled, and fields 1, 2 and 14 are stored as
          // raw strings.
          ps.createNativeQuery(
                  "insert into JournalStack (id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, "
                          + "masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, "
                          + "table_number, document_number, vat_id) values (:id, :orgId, :bookingdate, :bookingtime, :terminalId, "
                          + ":siteId, :personId, :masterpersonId, :debitorId, :financetypeId, :articleId, :articleDescr, :count, "
                          + ":pricePerUnit, :tableNbr, :docNbr, :vatId)").setParameter("id", parseInt(line[0]))
                  .setParameter("orgId", appctx.getOrganizationId()).setParameter("bookingdate", line[1])
                  .setParameter("bookingtime", line[2]).setParameter("terminalId", parseInt(line[3]))
                  .setParameter("siteId", parseInt(line[4])).setParameter("personId", parseInt(line[5]))
                  .setParameter("masterpersonId", parseInt(line[6])).setParameter("debitorId", parseInt(line[7]))
                  .setParameter("financetypeId", parseInt(line[8])).setParameter("articleId", parseInt(line[9]))
                  .setParameter("articleDescr", StringUtils.trimToEmpty(line[10])).setParameter("vatId",
                          MathImpl.getInstance().convert(parseDouble(line[11]) / 100.0, commaStr))
                  .setParameter("count", MathImpl.getInstance().convert(parseDouble(line[12]), commaStr))
                  .setParameter("pricePerUnit", MathImpl.getInstance().convert(parseDouble(line[13]), commaStr))
                  .setParameter("tableNbr", line[14]).setParameter("docNbr", parseInt(line[15])).executeUpdate();
        } catch (PersistenceException exc) {
          ps.rollbackTransaction();
          return false;
        }
        return true;
      }
      // A journal line with any other field count is reported as failed to handleImport.
      return false;
    }

  }

  /**
   * One shared daemon timer for every worker; null until initialize runs and again after
   * stopImportThreads.
   */
  private static Timer timer;

  /**
   * Cancelling the timer ends all scheduled workers at once; a following initialize call creates a
   * new timer.
   */
  public static void stopImportThreads() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Both collections are static and shared with every worker; puNames holds the persistence units
   * that already have a worker, so no unit is scheduled twice.
   */
  private static Map<Integer, Integer> organizations = new HashMap<Integer, Integer>();
  private static List<String> puNames = new ArrayList<String>();

  static {
    // Runs on class load, so the master persistence session must be reachable the first time this
    // class is used.
    initialize();
  }

  /**
   * A later call (OrganizationDao.save, for a new organization) adds workers only for units not
   * yet scheduled (puNames).
   */
  public static synchronized void initialize() {
    // The daemon flag lets the JVM exit while workers are still scheduled.
    if (timer == null)
      timer = new Timer("AbisDataImport", true);

    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    List<Object[]> orgs = ps.createNativeQuery("select id, number, pu_name from Organizations").list();
    for (Object[] o : orgs) {
      // The map goes from organization id (column 0), as the stack rows hold it, to id. The workers
      // use it to build a context for each organization.
      organizations.put((Integer) o[0], (Integer) o[0]);
      // The unit named "amadeus" never gets a worker, and a unit shared by several organizations
      // gets only one.
      if (!puNames.contains((String) o[2]) && !"amadeus".equals((String) o[2])) {
        puNames.add((String) o[2]);
        // First run after 5000 ms, then every 5000 ms; a Timer executes its tasks on its single
        // thread, so workers never overlap one another.
        timer.schedule(new ImportWorkerThread((String) o[2]), 5000l, 5000l);
      }
    }
    ApplicationController.getInstance().closeMasterPersistencySession(ps);
  }

  /**
   * Periodic task that moves staged rows of one persistence unit into the organizations' journals
   * and message stores.
   */
  private static class ImportWorkerThread extends TimerTask {

    /**
     * Maps each unit name to the most recently constructed worker for it; filled by the
     * constructor.
     */
    private static Map<String, ImportWorkerThread> registry = new HashMap<String, AbisDataImport.ImportWorkerThread>();

    private final String puName;

    private ImportWorkerThread(String puName) {
      this.puName = puName;
      registry.put(puName, this);
    }

    /**
     * The journal and the messages are processed in sequence, each with its own session and outer
     * transaction, so a failure in one does not undo the other.
     */
    @Override
    public void run() {
      processJournal();
      processMessages();
    }

    /**
     * Reads every JournalStack row, deletes it, imports the rows per organization and records the
     * rows that did not reach Journal; all of this except the per-organization import shares the
     * outer transaction opened here.
     */
    private void processJournal() {
      PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(this.puName);
      ps.beginTransaction();
      try {
        Map<Integer, List<JournalEntry>> entries = new HashMap<Integer, List<JournalEntry>>();

        List<Object[]> datasets = ps
                .createNativeQuery("select id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, "
                        + "masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, "
                        + "table_number, document_number, vat_id from JournalStack order by organization_id").list();
        for (Object[] dataset : datasets) {
          JournalEntry entry = new JournalEntry();
          entry.setId((Integer) dataset[0]);
          entry.setBookingdate((String) dataset[2]);
          entry.setBookingtime((String) dataset[3]);
          entry.setTerminalNr((Integer) dataset[4]);
          entry.setSiteNr((Integer) dataset[5]);
          entry.setPersonNr((Integer) dataset[6]);
          entry.setMasterPersonNr((Integer) dataset[7]);
          entry.setDebitorNr((Integer) dataset[8]);
          entry.setFinanceNr((Integer) dataset[9]);
          entry.setArticleNr((Integer) dataset[10]);
          entry.setArticleDescription((String) dataset[11]);
          // The VAT factor is read from column 16 as Integer, while count and price come back as
          // BigInteger from columns 12 and 13, matching the types this query returns.
          entry.setVatFactor(((Integer) dataset[16]).intValue());
          entry.setCount(((BigInteger) dataset[12]).longValue());
          entry.setPricePerUnit(((BigInteger) dataset[13]).longValue());
          entry.setTableNumber((String) dataset[14]);
          entry.setDocumentNumber((Integer) dataset[15]);

          // Rows are grouped by their organization_id, so each organization's import receives all
          // of its staged rows in one array.
          if (!entries.containsKey(dataset[1])) {
            entries.put((Integer) dataset[1], new ArrayList<JournalEntry>());
          }
          entries.get(dataset[1]).add(entry);

          // The stack row is deleted inside the outer transaction; if the run later throws, the
          // rollback restores it and the next tick retries it.
          ps.createNativeQuery("delete from JournalStack where id = :id and organization_id = :orgId and bookingdate = :bookingdate")
                  .setParameter("id", dataset[0]).setParameter("orgId", dataset[1])
                  .setParameter("bookingdate", dataset[2]).executeUpdate();

        }
        for (Integer orgNbr : entries.keySet()) {
          // Stack rows are grouped by organization_id. An id unknown to the static block unboxes
          // null and throws, which rolls back the whole run.
          int orgId = organizations.get(orgNbr);

          Properties sessionData = new Properties();
          sessionData.setProperty("org_id", "" + orgId);
          AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance()
                  .createApplicationContext(sessionData);
          // Each organization's import runs in the transaction of its own application context,
          // separate from the outer staging transaction.
          appctx.getPersistencySession().beginTransaction();
          boolean success = true;
          try {
            success = JournalManagerImpl.getInstance().importData(appctx,
                    entries.get(orgNbr).toArray(new JournalEntry[entries.get(orgNbr).size()]));
            // This commit also runs when importData returns false; only an exception causes a
            // rollback here.
            appctx.getPersistencySession().commitTransaction();
          } catch (Exception exc) {
            appctx.getPersistencySession().rollbackTransaction();
            success = false;
          } finally {
            ApplicationController.getInstance().closeApplicationContext(appctx);
          }
          // On failure every entry of the group is checked against Journal by id, organization and
          // booking date, and only entries not found there are copied to JournalFailed, so partly
          // imported groups are not recorded twice.
          if (!success) {
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            for (JournalEntry e : entries.get(orgNbr)) {
              Date d = null;
              try {
                // An unparsable booking date leaves d null, and the Journal lookup then runs with
                // a null date.
                d = df.parse(e.getBookingdate());
              } catch (ParseException e1) {
              }
              BigInteger result = (BigInteger) ps
                      .createNativeQuery(
                              "select count(*) from Journal where id=:id and organization_id=:orgId and bookingdate=:bookingDate")
                      .setParameter("id", e.getId()).setParameter("orgId", appctx.getOrganizationId())
                      .setParameter("bookingDate", d).uniqueResult();
              if (result.longValue() == 0) {
                ps.createNativeQuery(
                        "insert into JournalFailed (id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, "
                                + "masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, "
                                + "table_number, document_number, vat_id) values (:id, :orgId, :bookingdate, :bookingtime, :terminalId, "
                                + ":siteId, :personId, :masterpersonId, :debitorId, :financetypeId, :articleId, :articleDescr, :count, "
                                + ":pricePerUnit, :tableNbr, :docNbr, :vatId)").setParameter("id", e.getId())
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("bookingdate", e.getBookingdate())
                        .setParameter("bookingtime", e.getBookingtime())
                        .setParameter("terminalId", e.getTerminalSerialNumber()).setParameter("siteId", e.getSiteNr())
                        .setParameter("personId", e.getPersonNr()).setParameter("masterpersonId", e.getMasterPersonNr())
                        .setParameter("debitorId", e.getDebitorNr()).setParameter("financetypeId", e.getFinanceNr())
                        .setParameter("articleId", e.getArticleNr()).setParameter("articleDescr", e.getArticleDescription())
                        .setParameter("vatId", e.getVatFactor()).setParameter("count", e.getCount())
                        .setParameter("pricePerUnit", e.getPricePerUnit()).setParameter("tableNbr", e.getTableNumber())
                        .setParameter("docNbr", e.getDocumentNumber()).executeUpdate();
              }
            }
          }
        }
        // Commits the stack deletions and JournalFailed inserts together; after this the staged
        // rows are gone, whether imported or recorded as failed.
        ps.commitTransaction();
      } catch (Exception exc) {
        // Any exception, including an unknown organization id, restores all stack rows of this
        // run, and they are tried again on the next tick.
        ps.rollbackTransaction();
        exc.printStackTrace();
      } finally {
        ApplicationController.getInstance().closePersistencySession(ps);
      }
    }

    /**
     * Same cycle as processJournal for SystemMessagesStack, passing each organization's group to
     * importMessages and recording misses in SystemMessagesFailed.
     */
    private void processMessages() {
      PersistencySessionV2 ps = ApplicationController.getInstance().getPersistencySession(this.puName);
      ps.beginTransaction();
      try {
        Map<Integer, List<SystemMessage>> entries = new HashMap<Integer, List<SystemMessage>>();

        List<Object[]> datasets = ps
                .createNativeQuery("select id, organization_id,  msgdate, msgtime, severity, msggroup, msgtype, identifier, "
                        + "msgcode, msgtext, data, source, origin from SystemMessagesStack order by organization_id").list();
        for (Object[] dataset : datasets) {
          SystemMessage msg = new SystemMessageImpl();
          // The staged message id comes back as BigInteger and is narrowed to long; the
          // organization id in column 1 also keys the grouping below.
          msg.setId(((BigInteger) dataset[0]).longValue());
          msg.setOrganizationId((Integer) dataset[1]);
          msg.setDate((Date) dataset[2]);
          msg.setTime((Date) dataset[3]);
          msg.setSeverity(MessageSeverity.valueOf((String) dataset[4]));
          msg.setMessageGroup((String) dataset[5]);
          msg.setMessageType((String) dataset[6]);
          msg.setIdentifier((String) dataset[7]);
          msg.setMessageCode((String) dataset[8]);
          msg.setMessageText((String) dataset[9]);
          msg.setData((String) dataset[10]);
          msg.setSourceSystem((String) dataset[11]);
          msg.setOrigin((String) dataset[12]);
          if (!entries.containsKey(dataset[1])) {
            entries.put((Integer) dataset[1], new ArrayList<SystemMessage>());
          }
          entries.get(dataset[1]).add(msg);

          // The delete key is id, organization and message date, the same three values that
          // identify the row in the SystemMessages lookup below.
          ps.createNativeQuery("delete from SystemMessagesStack where id = :id and organization_id = :orgId and msgdate = :date")
                  .setParameter("id", dataset[0]).setParameter("orgId", dataset[1]).setParameter("date", dataset[2]).executeUpdate();

        }
        for (Integer orgNbr : entries.keySet()) {
          int orgId = organizations.get(orgNbr);

          Properties sessionData = new Properties();
          sessionData.setProperty("org_id", "" + orgId);
          AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance()
                  .createApplicationContext(sessionData);
          appctx.getPersistencySession().beginTransaction();
          boolean success = true;
          try {
            success = SystemMessageManagerImpl.getInstance().importMessages(appctx,
                    entries.get(orgNbr).toArray(new SystemMessage[entries.get(orgNbr).size()]));
            appctx.getPersistencySession().commitTransaction();
          } catch (Exception exc) {
            appctx.getPersistencySession().rollbackTransaction();
            success = false;
          } finally {
            ApplicationController.getInstance().closeApplicationContext(appctx);
          }
          if (!success) {
            for (SystemMessage e : entries.get(orgNbr)) {
              // The message date is already a Date from the stack query, so unlike the journal
              // case no parsing is needed.
              Date d = e.getDate();

              BigInteger result = (BigInteger) ps
                      .createNativeQuery(
                              "select count(*) from SystemMessages where id=:id and organization_id=:orgId and msgdate=:msgDate")
                      .setParameter("id", e.getId()).setParameter("orgId", appctx.getOrganizationId())
                      .setParameter("msgDate", d).uniqueResult();
              if (result.longValue() == 0) {
                ps.createNativeQuery(
                        "insert into SystemMessagesFailed (id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, msgcode, msgtext, data, source, origin) "
                                + "values (:id, :orgid, :date, :time, :severity, :group, :type, :identifier, :code, :text, :data, :source, :origin)")
                        .setParameter("id", e.getId()).setParameter("orgid", appctx.getOrganizationId())
                        .setParameter("date", e.getDate()).setParameter("time", e.getTime())
                        .setParameter("severity", e.getSeverity().name()).setParameter("group", e.getMessageGroup())
                        .setParameter("type", e.getMessageType()).setParameter("identifier", e.getIdentifier())
                        .setParameter("code", e.getMessageCode()).setParameter("text", e.getMessageText())
                        .setParameter("data", e.getData()).setParameter("source", e.getSourceSystem())
                        .setParameter("origin", e.getOrigin()).executeUpdate();
              }
            }
          }
        }
        ps.commitTransaction();
      } catch (Exception exc) {
        ps.rollbackTransaction();
        exc.printStackTrace();
      } finally {
        ApplicationController.getInstance().closePersistencySession(ps);
      }
    }
  }

  /**
   * Any text Integer.parseInt rejects yields 0, including padded input: " 12" gives 0, "12" gives
   * 12.
   */
  private int parseInt(String nbr) {
    try {
      int intNbr = Integer.parseInt(nbr);
      return intNbr;
    } catch (NumberFormatException exc) {
      return 0;
    }
  }

  /**
   * Text that Double.parseDouble rejects yields 0.0, so a blank count or price is stored as zero
   * rather than failing the line.
   */
  private double parseDouble(String nbr) {
    try {
      double dblNbr = Double.parseDouble(nbr);
      return dblNbr;
    } catch (NumberFormatException exc) {
      return 0;
    }

  }

}

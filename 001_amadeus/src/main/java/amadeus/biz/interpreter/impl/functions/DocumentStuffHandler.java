/*
 * Handles the terminal functions around finished bills: listing and opening open or archived
 * bills, viewing the latest or a chosen document, and reopening a bill by cancelling it. The
 * command entry points take the application context, the command and the function number, and read
 * the session stored under the AMADEUS_SESSION key. They check the waiter's role parameters for
 * "Y" and answer with a one-element Result array whose params mostly start with the function
 * number and "okay" or "syntax". Reopening cancels the old bill with a credit note, prints a
 * cancellation bill and puts a clone of the bill into the session as its current table. A payment
 * booked through a hotel provider is instead reversed with that provider and finished by
 * ExecuteRoomCancelThread, which keeps the session marked with a transaction id until it pushes
 * its result to the terminal.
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
 * Holds no per-request fields apart from the shared factory, so the single instance can serve
 * every caller; all request state travels in the context, the command and the session.
 */
public final class DocumentStuffHandler {

  /**
   * Created eagerly when the class loads; getInstance returns this one object.
   */
  private static DocumentStuffHandler inst = new DocumentStuffHandler();

  /**
   * Private so that inst stays the only instance.
   */
  private DocumentStuffHandler() {;}

  /**
   * Builds the Section objects that carry function lists and table details back to the terminal.
   */
  private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

  public static DocumentStuffHandler getInstance() {
    return inst;
  }

  /**
   * openBill
   * <p/>
   * FUNC 214<br/>
   * Wechsel in Rechnungszahlungen für aktuellen Kellner
   *
   * @return the results
   */
  public Result[] openBill(ApplicationContext appctx, Command command, final String functNbr) {
    // Without a session there is no waiter, no permission set and no current table, so the
    // function stops here with INVALID_SESSION.
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Bill lookup uses the same WR_REOPEN_ARCHIVE_DOCUMENT permission that openArchiveDocument
    // checks; any value other than "Y", including null, refuses.
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Without a bill number the terminal gets a one-entry function list whose "214 #INPUT" entry
    // stands for the number that has to come back as p1.
    if (command.getParams().get("p1") == null) {
      Section functionListDetails = factory.createSection();
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber("214 #INPUT").functionName("Rechnungsnummer eingeben").withAction();
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay", functionListDetails});
      return new Result[]{result};
    }

    Integer billNumber;
    // A non-numeric p1 such as "12a" throws here and is answered as INFO/SUCCESS with "no business
    // found", not as a failure.
    try { billNumber = Integer.valueOf((String) command.getParams().get("p1")); }
    catch (Exception exc) {
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay"});
      return new Result[]{result};
    }

    // Open bills are searched first; the archive is searched only when no TableHeaders row carries
    // this bill number. If several rows match, only the first id is used.
    List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableHeaders WHERE organization_id = " + appctx.getOrganizationId() + " AND billnumber = " + billNumber + ";");
    if (!list.isEmpty()) {
      // If the row exists but getTable returns null, the archive is not searched and the method
      // ends with the final FAIL result.
      TableHeader table = BookingManagerImpl.getInstance().getTable(appctx, (Long) list.get(0).get(0));
      if (table != null) {
        // Statusänderungen machen !
        List<List<Object>> payments = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM TableData WHERE organization_id = " + appctx.getOrganizationId() + " AND tableheader_id = " + table.getId() + " AND article_id = 0 AND waiter_id = " + session.getWaiter().getId() + ";");
        if (payments.isEmpty()) {
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
                  command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FUNC_NOT_MY_TABLE.toString());
          result.setAmadeusMessage(CodeDefinition.FUNC_NOT_MY_TABLE.getLongText(appctx.getLocale()));
          result.setParams(new Object[]{functNbr, "syntax"});
          return new Result[]{result};
        }
        ArrayList<TableHeader> tables = new ArrayList<>();
        if (session.getTable() != null)
          tables.add(session.getTable());
        // Bookings on the table the session currently holds are finalized for the own waiter's
        // entries before the session switches; with no current table an empty list is passed.
        BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
        // neue Rechnung im Table Header setzen und im Session Record vermerken
        session.setTable(table);
        // Saving persists the switched table, so later commands of this session continue on the
        // found bill.
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        // liefere den Table Header zurück und fertig.
        final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L);
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
        result.setParams(new Object[]{functNbr, "okay", status});
        return new Result[]{result};
      }
    } else {
      // The archive lookup returns tableheaderarchive_id; again only the first match is opened.
      list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive_id FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + " AND billnumber = " + billNumber + ";");
      if (!list.isEmpty()) {
        final TableHeaderArchive tha = TableHeaderArchiveDao.getInstance().read(appctx, (Long) list.get(0).get(0));
        if (tha != null) {
            // Unlike the open-bill path, this finalizes the bookings of all tables of the waiter's
            // terminal and then stores the archive record in the session instead of setting a
            // current table.
            BookingManagerImpl.getInstance().finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session, false, true);
            session.setTableArchive(tha);
            AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
            // Details come from the header inside the archive record, written into a new
            // "table.details" section; the result code is FUNC_DOCUMENT_OPENED, which sets this
            // case apart from the open-bill success code.
            List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSection(appctx, session, tha.getTableHeader(), false, -1L, Long.MAX_VALUE, factory.createSection("table.details"), true, true);
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                    command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENT_OPENED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENT_OPENED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
            result.setParams(new Object[]{functNbr, "okay", status});
            return new Result[]{result};
        }
      }
    }
    // Reached when neither table holds the number or a found row could not be loaded; unlike the
    // parse failure above, this is a FAIL with INVALID_TABLE.
    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
    result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
    result.setParams(new Object[]{functNbr, "syntax"});
    return new Result[]{result};
  }

  /**
   * openArchiveDocument
   * <p/>
   * FUNC 213<br/>
   * Zugriff auf Archivrechnungen
   *
   * @return the results
   */
  public Result[] openArchiveDocument(ApplicationContext appctx, Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Archive access needs the same WR_REOPEN_ARCHIVE_DOCUMENT permission as openBill.
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // The four formats have separate roles: sdf (yyyyMMdd) for dates in command parameters and
    // function numbers, orgFormat and timeFormat from the organization's master data for display
    // labels, and dbFormat (yyyy-MM-dd) for the bookdate literal inside the SQL.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat orgFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
    final SimpleDateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
    final SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");

    // First level of a drill-down: without p1 the terminal gets a menu, and each further parameter
    // (p2 the closing count zcount, p3 the document number) narrows the choice by one level.
    if (command.getParams().get("p1") == null) {
      // return list of dates + businessDate
      Section functionListDetails = factory.createSection();
      Calendar cal = Calendar.getInstance();
      // The menu dates derive from the organization's business date, not from the wall clock.
      cal.setTime(appctx.getOrganization().getBusinessDate());
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber(211).functionName("Rechnungen Tagesspeicher").withAction("FUNC 211 #INPUT");
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber("213 0").functionName("Rechnungsaufruf aktuelles Geschäftsdatum").withAction("FUNC 213 " + sdf.format(cal.getTime()));
      // Each add steps one day back, so the second and third entries carry the day before and two
      // days before the business date in yyyyMMdd form.
      cal.add(Calendar.DATE, -1);
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber("213 1").functionName("Rechnungsaufruf Gestern").withAction("FUNC 213 " + sdf.format(cal.getTime()));
      cal.add(Calendar.DATE, -1);
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber("213 2").functionName("Rechnungsaufruf Vorgestern").withAction("FUNC 213 " + sdf.format(cal.getTime()));
      FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
        .functionNumber("213 4").functionName("Rechnungsaufruf Datumseingabe").withAction("FUNC 213 #DATE");
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay", functionListDetails});
      return new Result[]{result};
    }

    Date date;
    // A p1 that does not parse as yyyyMMdd is taken as a document number: viewDocument re-reads
    // the same p1 and opens that open bill, and the 0 passed as listSize only matters for its list
    // branch, which a set p1 skips.
    try { date = sdf.parse((String) command.getParams().get("p1")); }
    catch (Exception exc) {
      // kein Datum: offenes Dokument über die Dokumentnummer öffnen
      return viewDocument(appctx, command, functNbr, 0);
    }

    if (command.getParams().get("p2") == null) {
      // Second level: the distinct closing counters of archived BILL records booked on that date;
      // an empty result ends with INFO "no business found".
      List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + " AND (accounting_type = '" + AccountingType.BILL.name() + "') AND bookdate = '" + dbFormat.format(date) + "';");
      if (zcounts.size() == 0) {
        // return: keine Einträge
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
        result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), new Object[]{functNbr}));
        result.setParams(new Object[]{functNbr, "okay"});
        return new Result[]{result};
      }
      Section functionListDetails = factory.createSection("function.list.details");
      Calendar cal = Calendar.getInstance();
      cal.setTime(appctx.getOrganization().getBusinessDate());
      // Each entry's number appends date and zcount, so for zcount 3 it reads "213 <yyyyMMdd> 3"
      // and carries p1 and p2 for the next level; the label shows the date in the organization's
      // format plus "Abschluss 3".
      for (List<Object> zcount : zcounts)
        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
          .functionNumber("213 " + sdf.format(date) + " " + zcount.get(0)).functionName(orgFormat.format(date) + " Abschluss " + zcount.get(0)).withAction();
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay", functionListDetails});
      return new Result[]{result};
    }

    Integer zcount;
    // A non-numeric p2 is answered like an empty day, as INFO/SUCCESS with "no business found".
    try { zcount = Integer.valueOf((String) command.getParams().get("p2")); }
    catch (Exception exc) {
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay"});
      return new Result[]{result};
    }

    if (command.getParams().get("p3") == null) {
      // Third level: archived BILL documents of that date and closing with a document number above
      // 0, with the columns table number, document and document date read back by index 0, 1 and
      // 2. An empty result still returns FUNC_DOCUMENTS_LISTED with an empty section.
      List<List<Object>> tables = appctx.getPersistencySession().executeJdbcQueryArray("SELECT table_number, document, documentdate FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + " AND bookdate='" + dbFormat.format(date) + "' AND zcount=" + zcount + " AND document > 0 AND (accounting_type = '" + AccountingType.BILL.name() + "')  ORDER BY document, documentdate, table_number DESC;");
      Section functionListDetails = factory.createSection("function.list.details");
      for (List<Object> table : tables)
        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
            .functionNumber("213 " + sdf.format(date) + " " + zcount + " " + table.get(1)).functionName("T " + table.get(0) + " #" + table.get(1) + ", " + timeFormat.format((Date) table.get(2))).withAction();
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay", functionListDetails});
      return new Result[]{result};
    }

    Integer docNbr;
    // A non-numeric p3 is again answered as INFO/SUCCESS with "no business found".
    try { docNbr = Integer.valueOf((String) command.getParams().get("p3")); }
    catch (Exception exc) {
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay"});
      return new Result[]{result};
    }

    // Last level: the archive id for date, closing and document. This query does not filter on
    // accounting_type, and only the first id is used.
    List<List<Object>> ids = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive_id FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + " AND bookdate='" + dbFormat.format(date) + "' AND zcount=" + zcount + " AND document = " + docNbr + ";");
    if (ids.isEmpty()) {
      // return: keine Einträge
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
      result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay"});
      return new Result[]{result};
    }
    long tableheaderarchiveid = (Long) ids.get(0).get(0);
    // Read through the TableHeaderArchiveDao business service; openBill reaches the same DAO
    // through getInstance instead.
    TableHeaderArchive tha = ((TableHeaderArchiveDao) ApplicationController.getInstance().getBusinessService(appctx, "TableHeaderArchiveDao")).read(appctx, tableheaderarchiveid);
    if (tha == null) {
      // return: Fehler
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
        result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Loads the archived rows before the detail section is built from them.
    tha.getDataFromDB(appctx);
    // Statusänderungen machen !
    ArrayList<TableHeader> tables = new ArrayList<>();
    if (session.getTable() != null)
      tables.add(session.getTable());
    // As in openBill, the session's current table is finalized for the own waiter before the
    // archive record is stored in the session.
    BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
    // neue Rechnung im Session Record vermerken
    session.setTableArchive(tha);
    AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
    // liefere den Table Header zurück und fertig.
    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSection(appctx, session, tha.getTableHeader(), false, -1L, Long.MAX_VALUE, factory.createSection("table.details"), true, true);
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENT_OPENED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENT_OPENED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
    result.setParams(new Object[]{functNbr, "okay", status});
    return new Result[]{result};
  }

  /**
   * Reopens the bill the session points at, preferring the open table over the archive record.
   * After the session, waiter and table checks it picks the permission by whether the table is the
   * latest document and refuses by accounting type. It then either only removes payments (no
   * document number, no hotel payment), starts a hotel reversal, or cancels the bill with a credit
   * note and continues on a clone. Success commits the transaction and returns the clone's
   * details.
   */
  public Result[] openDocument(ApplicationContext appctx, Command command, String functNbr) {
	  
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // A waiter is required because the permission and last-document checks below use the waiter's
    // id, team and role.
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Either the open table or an archived record must be set; the archive record is only used
    // when no open table is present.
    if (session.getTable() == null && session.getTableArchive() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    Integer waiterId = session.getWaiter() != null ? session.getWaiter().getId() : null;
    // The team id stays null when the waiter has no team.
    Integer waiterteamId = waiterId != null ? session.getWaiter().getTeam() != null ? session.getWaiter().getTeam().getId() : null : null;
    TableHeader table = session.getTable();

    // On unprotected stations getLastDocument ignores both ids, so there the comparison is against
    // the organization's newest bill.
    final Integer docnr = getLastDocument(appctx, session, waiterId, waiterteamId);
    // Reopening the newest document needs WR_REOPEN_LASTDOCUMENT; an older one, a table with
    // document number 0, or an archived record (table is null) takes the else branch and needs
    // WR_REOPEN_DOCUMENT.
    if (table != null && table.getDocumentNumber() > 0 && docnr != null && table.getDocumentNumber() == docnr) {
      // will the last Table be reopened => permissions...
      if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_LASTDOCUMENT.name()))) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "syntax"});
        return new Result[]{result};
      }
    } else {
      if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name()))) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "syntax"});
        return new Result[]{result};
      }
    }
    // Looked up as a business service; both branches below use it to create the credit note and
    // the clone.
    TableHeaderManager thm = (TableHeaderManager)ApplicationController.getInstance().getBusinessService(appctx, "TableHeaderManager");
    // The open table, else the archived one that the branch below reopens.
    if (isReopenRefused(session, table != null ? table : session.getTableArchive().getTableHeader())) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (table != null) {
      {
        // Refuses when another waiter's payment is on the bill, naming that payment's finance type
        // and waiter in the message. The check is run a second time only to get the row for the
        // message.
        if (table != null && (isAllowed2RemovePayment(appctx, session, table)) != null) {
          TableData test = isAllowed2RemovePayment(appctx, session, table);
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
                  command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_WAITER.toString());
          result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_WAITER.getLongText(appctx.getLocale(), new Object[]{test.getFinanceType().getName(), test.getWaiter().getName()}));
          result.setParams(new Object[]{functNbr, "syntax"});
          return new Result[]{result};
        }
      }
      // Bills without document number and without hotel payment: only remove the payments
      final TableData tdhotelpayment = isHotelPayment(appctx, table);
      // A bill that never got a document number and has no hotel payment is not cancelled: only
      // its payments are taken off with remove set, and no credit note or clone is made.
      if (table != null && table.getDocumentNumber() == 0 && tdhotelpayment == null)
        return removePayments(appctx, command, functNbr, table, true);
      // Voucher rows block the reopen; the message argument is the fixed text "VOUCHER".
      if (table != null && containsVoucher(appctx, table)) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_VOCHER.toString());
        result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_VOCHER.getLongText(appctx.getLocale(), new Object[]{"VOUCHER"}));
        result.setParams(new Object[]{functNbr, "syntax"});
        return new Result[]{result};
      }
      // Handle for accountingtransaction for example room finance ==> server side open and close
      if (tdhotelpayment != null) {
        // The same id goes into the session block set by executeHotelCancelation and into the
        // success message.
        final int transactionid = getTransactionId();
        // isArchive false. On success this branch returns right after the background work has been
        // started, so the credit note and clone steps below do not run for this table.
        if (!executeHotelCancelation(appctx, session, table, tdhotelpayment, command, transactionid, false)) {
          final SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
                  command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
          sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
          sr.setParams(new Object[]{command.getId()});
          return new Result[]{sr};
        }else {
          final SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                  command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_STARTED.toString());
          // The id is appended in braces after the localized text and passed as the only param,
          // unlike the other results whose params start with the function number.
          sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_STARTED.getLongText(appctx.getLocale(), new Object[]{transactionid}) + " {" + transactionid + "}");
          sr.setParams(new Object[]{transactionid});
          return new Result[]{sr};
        }
      }
 
      
      // Order matters here: the credit note is saved and flushed first, then the original is
      // marked CANCELEDBILL and saved, and only then is the cancellation bill printed from the
      // credit note with the old bill number and print time.
      TableHeader creditnote = thm.createCreditNote(appctx, session, table);
      appctx.getPersistencySession().save(creditnote);
      appctx.getPersistencySession().flush();
      // Once marked CANCELEDBILL, isReopenRefused refuses this header whenever it is offered
      // again.
      table.setAccountingType(AccountingType.CANCELEDBILL);
      appctx.getPersistencySession().save(table);
      appctx.getPersistencySession().flush();
      printCancellationBill(appctx, session, creditnote, table.getBillnumber(), false, table.getPrintTime());
      // clone the table for future use
      TableHeader clonetable = thm.cloneTableData(appctx, session, table);
      appctx.getPersistencySession().save(clonetable);
      appctx.getPersistencySession().flush();
      // Neue Rechnung im Table Header setzen und im Session Record vermerken
      session.setTable(clonetable);
      AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
      // Reloads the clone's rows from the database into the session's table object.
      session.getTable().getDataFromDB(appctx);
    } else
      if (session.getTableArchive() != null) {
      // We add here the table reopening flow ==> dbCancel + clone with original tableheader includes all settings
        table = session.getTableArchive().getTableHeader();
        final TableData td;
        if (containsVoucher(appctx, table)) {
          Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
                  command.getSubject(), command.getAction());
          result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_VOCHER.toString());
          result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_VOCHER.getLongText(appctx.getLocale(), new Object[]{"VOUCHER"}));
          result.setParams(new Object[]{functNbr, "syntax"});
          return new Result[]{result};
        } else
          if ((td = isHotelPayment(appctx, table)) != null) {
          final int transactionid = getTransactionId();
          if (!executeHotelCancelation(appctx, session, table, td, command, transactionid, true)) {
            final SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
                    command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
            sr.setParams(new Object[]{command.getId()});
            return new Result[]{sr};
          }
        }
        TableHeader creditnote = thm.createCreditNote(appctx, session, table);
               
        appctx.getPersistencySession().save(creditnote);
        appctx.getPersistencySession().flush();
        printCancellationBill(appctx, session, creditnote, table.getBillnumber(), true, table.getPrintTime());
        // clone the table for future use
        TableHeader clonetable = thm.cloneTableData(appctx, session, table);
        appctx.getPersistencySession().save(clonetable);
        appctx.getPersistencySession().flush();
        // Neue Rechnung im Table Header setzen und im Session Record vermerken
        session.setTable(clonetable);
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        session.getTable().getDataFromDB(appctx);        
      }
    // Both branches leave the clone in the session, and its details are read back by its id.
    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L);
    
    appctx.getPersistencySession().flush();
    // This commit ends the whole reopen; the removePayments, hotel and refusal returns above leave
    // before it.
    appctx.getPersistencySession().commitTransaction();
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
    result.setParams(new Object[]{functNbr, "okay", status});
    return new Result[]{result};
  }

  /**
   * Refuses a BILL unless the CANCELLATION_DOCUMENTS parameter is "Y", and refuses CANCELEDBILL
   * and CREDITNOTE headers in every case; any other accounting type passes. Example: a BILL with
   * the parameter unset gives true.
   */
  private boolean isReopenRefused(AmadeusSession session, TableHeader table) {
    return (table.getAccountingType() == AccountingType.BILL && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCELLATION_DOCUMENTS.name())))
        || table.getAccountingType() == AccountingType.CANCELEDBILL || table.getAccountingType() == AccountingType.CREDITNOTE;
  }

  /**
   * True when any row is a voucher or a local voucher; a null table gives false.
   */
  private boolean containsVoucher(ApplicationContext appctx, TableHeader table) {
    if (table != null) {
      TableData[] data = table.getData(appctx);
      for (TableData td : data) {
        if (td.isVoucher())
          return true;
        if (td.isLocalVoucher())
          return true;
      }
    }
    return false;
  }

  /**
   * Prints the cancellation receipt for a credit note. The layout document number comes from the
   * CREDIT_BILL parameter: a missing or non-numeric value becomes 0, since new Integer(null) also
   * throws NumberFormatException. Only a negative value skips the lookup and passes a null
   * document. The map marks the print as a cancel bill, not a copy, and names the bill number and
   * time it cancels.
   */
  public void printCancellationBill(ApplicationContext appctx, AmadeusSession session, TableHeader table, int billnumber, boolean isArchive, Date oldDate) {
    final String billcancelbonnr = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());
    Document doc = null;
    int docnr = 0;
    try { docnr = new Integer(billcancelbonnr); }
    catch (final NumberFormatException e) { docnr = 0; }
    if (docnr >= 0) {
      doc = (Document) DocumentDao.getInstance().readByNumber(appctx, docnr);
    }
    final TableData[] data = table.getData(appctx);
    final Map<String, Object> tmp = new HashMap<>();
    tmp.put("Copy", false); // Damit der Bon nicht als Kopie kommt.
    tmp.put("cancelbill", true);
    tmp.put("oldbillnumber", billnumber);
    if (oldDate != null) {
      // oldbilldate is set only when a print time exists, in day.month.year hour:minute:second
      // form.
      final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      tmp.put("oldbilldate", sdf.format(oldDate));
    }
    // table here is the credit note and its rows go in as data; the cancelled bill appears only
    // through oldbillnumber and oldbilldate.
    tmp.put("table", table);
    tmp.put("data", data);
    ((BillCommandHandler)BillCommandHandler.getInstance()).printCancelBill(appctx, session, doc, tmp, isArchive, table);
  }

  /**
   * Returns the first payment row (no article, or article id 0) in a CASH, NONCASH or STATISTICS
   * category whose finance type has a HOTEL provider; null when there is none or the table is
   * null. The finance type is refreshed from the database before its providers are read.
   */
  private TableData isHotelPayment(ApplicationContext appctx, TableHeader table) {
    if (table != null) {
      TableData[] data = table.getData(appctx);
      for (TableData td : data) {
        if (td.getArticle() == null || td.getArticle().getId() == 0)
          if (td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH ||
              td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH ||
              td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS) {
            FinanceType finance = td.getFinanceType();
            appctx.getPersistencySession().refresh(finance);
            Collection<FinancialServiceProvider> providers = finance.getFinancialserviceProviders();
            if (providers != null) {
              for (FinancialServiceProvider provider : providers) {
                // APOS providers are skipped and any other non-HOTEL type is passed over as well,
                // so a HOTEL provider anywhere in the list counts.
                if (provider.getType() == FinancialServiceProviderType.APOS)
                  continue;
                if (provider.getType() == FinancialServiceProviderType.HOTEL)
                  return td;
              }
            }
          }
      }
    }
    return null;
  }

  /**
   * Decides on the first voucher-like row in row order: a local voucher gives false, a voucher
   * gives true. With neither, the result is isArchive. Only the table rows are read; command and
   * transaction id are not used.
   */
  private boolean executeVoucherCancelation(ApplicationContext appctx, AmadeusSession session, TableHeader table, Command command, int transactionId, boolean isArchive) {
    for (TableData td : table.getData(appctx)) {
      if (td.isLocalVoucher())
        return false;
      if (td.isVoucher())
        return true;
    }
    return isArchive;
  }

  /**
   * Books the reversal of a hotel payment with the hotel service provider, then starts
   * ExecuteRoomCancelThread to finish the work. Returns true when td is null or no provider of
   * type HOTEL is found. Returns false when the table has no debitor text, no ResId in it, no hotel
   * interface has the payment's finance type, canUndo refuses, or initialize or bookAmount does not
   * report SUCCESS.
   */
  private boolean executeHotelCancelation(ApplicationContext appctx, AmadeusSession session, TableHeader table, TableData td, Command command, int transactionId, boolean isArchive) {
    // No hotel payment means nothing to reverse, which counts as success.
    if (td == null)
      return true;
    // Providers of the payment's finance type; APOS ones are skipped and only HOTEL ones reach the
    // reversal.
    final Collection<FinancialServiceProvider> providers = td.getFinanceType().getFinancialserviceProviders();
    if (providers != null) {
      for (FinancialServiceProvider provider : providers) {
        if (provider.getType() == FinancialServiceProviderType.APOS)
          continue;
        if (provider.getType() == FinancialServiceProviderType.HOTEL) {
          if (table.getDebitorText() == null)
            return false;
          // The reservation id sits in the debitor text between ResId tags: "<ResId> 77 </ResId>"
          // gives " 77 ", which passes the blank check below and is used as it is. Text without
          // both tags gives null.
          String resid = StringUtils.substringBetween(table.getDebitorText(), "<ResId>", "</ResId>");
          if (StringUtils.trimToNull(resid) == null)
            return false;
          PeripheralEquipmentDevice[] hotelinterfaces = GuestManagerImpl.getInstance().getAllHotelInterfaces(appctx);
          // Stays null when no hotel interface has the same finance type id as the payment. The
          // cancellation then stops before any provider is called.
          PeripheralEquipmentDevice hoteli = null;
          // Matches interfaces by finance type id; the first one whose finance type equals the
          // payment's is used.
          for (PeripheralEquipmentDevice hi : hotelinterfaces) {
            FinanceType ftype = GuestManagerImpl.getInstance().getFinanceType(appctx, hi);
            if (ftype.getId() == td.getFinanceType().getId()) {
              hoteli = hi;
              break;
            }
          }
          if (hoteli == null)
            return false;
          // canUndo is asked and initialize run on the matched interface before bookAmount is
          // called; a refusal or a result other than SUCCESS at either step returns false.
          ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, td.getFinanceType());
          if (!sp.canUndo(appctx, resid, null))
            return false;
          ServiceProviderResult spret = sp.initialize(appctx, resid, hoteli); 
          if (spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
            return false;
          else {
            final Map<String, Object> params = new HashMap<>();
            // Parameters for bookAmount. "documentnumber" is put twice, so the bill number
            // replaces the 0.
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
            // The stored balance goes through MathImpl.convert as a long, and the double it
            // returns is the amount booked.
            final double balance = MathImpl.getInstance().convert(appctx, Long.valueOf(td.getBalance()));
            spret = sp.bookAmount(appctx, resid, balance, params);
            if (spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
              return false;
            else {
              // block here session and start thread working in background
              appctx.getPersistencySession().refresh(session);
              // The refresh reloads the session from the database, then the transaction id is
              // saved and committed, so it is stored before the background thread, which works in
              // its own context, starts; a new transaction is begun for the rest of this request.
              session.setTransactionId(transactionId);
              AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
              appctx.getPersistencySession().commitTransaction();
              appctx.getPersistencySession().flush();
              appctx.getPersistencySession().beginTransaction();
              ApplicationController.getInstance().getEasyLogger().info("ROOM CANCEL ", "Session blocked id= " + transactionId, null);
              final Map<String, Object> params1 = new HashMap<>();
              // The thread's map holds balance, financetype, finexinfo and accountid plus every
              // bookAmount entry; the keys do not overlap, so "financetype" and "financetpye" both
              // end up in it.
              params1.put("balance", balance);
              params1.put("financetype", td.getFinanceType());
              params1.put("finexinfo", td.getFinanceExtendedInfo());
              params1.put("accountid", resid);
              params1.putAll(params);
              // The thread receives the same session object; ExecuteRoomCancelThread.execute
              // clears the transaction id in its finally block.
              ExecuteRoomCancelThread rbt = new ExecuteRoomCancelThread("roomcancel", session, command, sp, params1, table, td);
              rbt.start();
              // spret was already checked as SUCCESS above, so this test passes; continue then
              // handles any further HOTEL provider the same way, each starting its own thread.
              if (spret == null || spret.getResult() != ServiceProviderResult.TransactionResult.SUCCESS)
                return false;
              continue;
            }
          }
        }
      }
    }
    // Reached when the provider list is null, holds no HOTEL provider, or all HOTEL providers were
    // handled.
    return true;
  }

  /**
   * Builds a nine-digit id from the clock. For a time of 1712345678901 ms (13 digits), the
   * substring from length-10 to length-1 is "234567890": the leading digits and the last digit are
   * dropped. Nine digits always fit in an int, and two calls within the same ten milliseconds
   * return the same id.
   */
  private int getTransactionId() {
    final String transid = Long.toString(System.currentTimeMillis());
    if (transid.length() > 9) {
      return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
    } else {
      return Integer.parseInt(transid);
    }
  }

  /**
   * Returns the first payment row booked by a waiter other than the session's, which blocks the
   * reopen; null allows it. Only unprotected stations without a master waiter are checked. Payment
   * rows here have no captive-supply finance type, no article or article id 0, a CASH, NONCASH or
   * STATISTICS category, and are not a table handover or takeover. Waiters are compared by number,
   * not by id.
   */
  private TableData isAllowed2RemovePayment(ApplicationContext appctx, AmadeusSession session, TableHeader table) {
    if (!session.isProtectedStation() && session.getMasterWaiter() == null) {
      // Dont remove payments from other waiters
      for (TableData td : table.getData(appctx))
        if ((td.getCaptiveSupplyfinanceType() == null && (td.getArticle() == null || td.getArticle().getId() == 0)) &&
                (td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH ||
                        td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH ||
                        td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS) &&
                td.getFinanceType().getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && td.getFinanceType().getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER) {
        if (td.getWaiter().getNumber() != session.getWaiter().getNumber())
                  return td;
              }
    }
    return null;
  }

  /**
   * Takes the payments off a bill after checking CANCEL_PAYMENTS. Each payment row that is not a
   * voucher and has no captive-supply type is checked, and a finance type with any provider other
   * than APOS refuses the whole call. With remove set, payments no other row references are
   * removed; captive supply is then cancelled through the BookingManager and the refreshed details
   * are returned.
   */
  public Result[] removePayments(ApplicationContext appctx, Command command, final String functNbr, TableHeader table, boolean remove) {
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    
    TableData[] data = table.getData(appctx);
    boolean notallowed = false;
    BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
    CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
    if (data != null)
      for (TableData td : data)
        if (! td.isLocalVoucher() && ! td.isVoucher() && td.getCaptiveSupplyfinanceType() == null) {
          if (td.getArticle() == null || td.getArticle().getId() == 0)
            if (td.getFinanceType().getCategory().getType() == FinanceCategoryType.CASH ||
                td.getFinanceType().getCategory().getType() == FinanceCategoryType.NONCASH ||
                td.getFinanceType().getCategory().getType() == FinanceCategoryType.STATISTICS)
              if (td.getFinanceType().getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && td.getFinanceType().getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER) {
                Collection<FinancialServiceProvider> providers = td.getFinanceType().getFinancialserviceProviders();
                final String pname = td.getFinanceType().getName();
                if (providers != null) {
                  // The first non-APOS provider decides: VOUCHER, VOUCHERLOCAL, HOTEL and every
                  // other type all set notallowed, so only finance types with no providers or only
                  // APOS providers can be removed.
                  for (FinancialServiceProvider provider : providers) {
                    if (provider.getType() == FinancialServiceProviderType.VOUCHER) {
                      notallowed = true;
                      break;
                    }
                    if (provider.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
                      notallowed = true;
                      break;
                    }
                    if (provider.getType() == FinancialServiceProviderType.APOS)
                      continue;
                    if (provider.getType() == FinancialServiceProviderType.HOTEL) {
                      notallowed = true;
                      break;
                    } else {
                      notallowed = true;
                      break;
                    }
                  }
                }
                // The return happens at the first refused payment; payments handled before it may
                // already have been removed.
                if (notallowed) {
                  Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
                          command.getSubject(), command.getAction());
                  result.setAmadeusCode(CodeDefinition.FINANCE_DELETE_NOT_ALLOWED.toString());
                  result.setAmadeusMessage(CodeDefinition.FINANCE_DELETE_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[]{pname}));
                  result.setParams(new Object[]{functNbr, "syntax"});
                  return new Result[]{result};
                } else
                  if (remove && td.getReferenceId() == null) {
                    TableData[] refs = table.getData(appctx);
                    int found = 0;
                    for (TableData r : refs) {
                      if (r.getReferenceId() != null) {
                        if (r.getReferenceId().longValue() == td.getId()) {
                          found ++;
                          break;
                        }
                      }
                    }
                    if (found != 1) {
                      // Adults, kids and infants are reset to 0 with each removed payment.
                      table.setNumberOfAdults(0);
                      table.setNumberOfInfants(0);
                      table.setNumberOfKids(0);
                      table.removePayment(appctx, td, session);
                    }
                  }
              }
        }
    // Runs after the loop even when nothing was removed; the table is then reloaded so the details
    // show the current rows.
    bm.storeCancelCappitiveSupply(appctx, command, session, bm, cm, table);
    table.getDataFromDB(appctx);
    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1L);
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
    result.setParams(new Object[]{functNbr, "okay", status});
    return new Result[]{result};
  }

  /**
   * Lists recent bills or opens one by document number. Without p1 it lists BILL headers, only the
   * waiter's own on a protected station, newest document number first and capped at listSize when
   * that is above 0. With p1 it loads the open BILL header with that document number and makes it
   * the session's table.
   */
  public Result[] viewDocument(ApplicationContext appctx, Command command, final String functNbr, final Integer listSize) {
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_VIEW_DOCUMENTS.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    if (command.getParams().get("p1") == null) {
      Section functionListDetails = factory.createSection("function.list.details");
      // On a protected station only this waiter's bills are listed, with the team id passed as
      // null; otherwise all bills of the organization.
      List<List<Object>> documents = getDocuments(appctx, session.isProtectedStation() ? session.getWaiter().getId() : null, null);

      if (documents == null || documents.size() == 0) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "syntax"});
        return new Result[]{result};
      }

      // The query sorts by document ascending; the comparator re-sorts descending so the newest
      // numbers come first.
      Collections.sort(documents, new DocumentListComparator());

      final SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
      int counter = 0;
      for (List<Object> document : documents) {
        // Row columns are 0 summed article balance, 1 document, 2 table number, 3 document date
        // and 4 accounting type; rows of another type are skipped and not counted.
        if (!AccountingType.BILL.name().equalsIgnoreCase((String) document.get(4)))
          continue;
        String tablenumber = (String) document.get(2);
        int documentnumber = (Integer) document.get(1);
        if (documentnumber > 0) {
          // The summed BigDecimal is cut to a long, converted by MathImpl and printed in the
          // organization's number format; document 17 on table 5 gives the function number
          // "<functNbr> 17" and a label starting "17: T 5".
          String balance = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(MathImpl.getInstance().convert(appctx, Long.valueOf(((BigDecimal) document.get(0)).longValue())));
          Date documentdate = (Date) document.get(3);
          FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + documentnumber).functionName(documentnumber + ": T " + tablenumber + " " + balance + ",- " + sdf.format(documentdate)).withAction();
          counter ++;
        }

        // The cap is tested after every row, but counter only grows for added entries; a listSize
        // of null or 0 lists everything.
        if (listSize != null && listSize > 0 && counter >= listSize)
          break;
      }

      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay", functionListDetails});
      return new Result[]{result};
    }

    int documentNumber = 0;
    // A non-numeric p1 leaves documentNumber at 0, which is answered like an unknown document.
    try { documentNumber = Integer.valueOf((String) command.getParams().get("p1")); }
    catch (NumberFormatException ex) { }

    if (documentNumber == 0) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    // Only open TableHeader rows of type BILL are searched, with organization and document as
    // bound parameters; the first match becomes the session's table.
    final List<TableHeader> list = appctx.getPersistencySession().createQuery("FROM TableHeader WHERE organization_id = :orgId AND accounting_type = '" + AccountingType.BILL.name() + "' AND document = :document").setParameter("orgId", appctx.getOrganizationId()).setParameter("document", documentNumber).list();
    if (list.isEmpty()) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    // Saving lets later commands of this session work on the opened bill.
    session.setTable(list.get(0));
    AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L);
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
    result.setParams(new Object[]{functNbr, "okay", status});
    return new Result[]{result};
  }


  /**
   * Opens the newest bill visible to the waiter as the session's table; it needs
   * WR_VIEW_LASTDOCUMENT.
   */
  public Result[] viewLastDocument(ApplicationContext appctx, Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_VIEW_LASTDOCUMENT.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    Integer waiterId = session.getWaiter() != null ? session.getWaiter().getId() : null;
    Integer waiterteamId = waiterId != null ? session.getWaiter().getTeam() != null ? session.getWaiter().getTeam().getId() : null : null;
    Integer documentNumber = null;

    // On unprotected stations getLastDocument drops both ids, so this is the organization's newest
    // bill.
    documentNumber = getLastDocument(appctx, session, waiterId, waiterteamId);

    if (documentNumber == null) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNC_NO_BUSINESS_FOUND.toString());
        result.setAmadeusMessage(CodeDefinition.FUNC_NO_BUSINESS_FOUND.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    // Unlike viewDocument this lookup has no accounting_type filter, so any TableHeader with that
    // document number qualifies, and the first one is used.
    List<TableHeader> list = appctx.getPersistencySession().createQuery("FROM TableHeader WHERE organization_id = :orgId AND document = :document").setParameter("orgId", appctx.getOrganizationId()).setParameter("document", documentNumber).list();
    if (list.isEmpty()) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_DOCUMENT.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_DOCUMENT.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    session.setTable(list.get(0));
    AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
    final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), false, -1L);
    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
    result.setParams(new Object[]{functNbr, "okay", status});
    return new Result[]{result};
  }

  /**
   * Picks one of four queries by which ids are set. Each returns, per bill header, the sum of the
   * article rows' balances (payment rows with article_id 0 add 0), then document, table number,
   * document date and accounting type, for BILL headers with a document number, ordered by
   * document ascending. Because of the inner join, a header with no TableData rows is not
   * returned.
   */
  private List<List<Object>> getDocuments(ApplicationContext appctx, Integer waiterId, Integer waiterteamId) {
    if (waiterId != null && waiterteamId != null)
      return appctx.getPersistencySession().executeJdbcQueryArray("SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') AND (tableheaders.waiter_id = " + waiterId + ") AND (tableheaders.waiterteam_id = " + waiterteamId + ") GROUP BY tableheaders.id ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");

    if (waiterId != null && waiterteamId == null)
      return appctx.getPersistencySession().executeJdbcQueryArray("SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') " + " AND (tableheaders.waiter_id = " + waiterId + ") GROUP BY tableheaders.id ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");

    if (waiterId == null && waiterteamId != null)
      return appctx.getPersistencySession().executeJdbcQueryArray("SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') AND (tableheaders.waiterteam_id = " + waiterteamId + ") GROUP BY tableheaders.id ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");

    return appctx.getPersistencySession().executeJdbcQueryArray("SELECT SUM(CASE WHEN tabledata.article_id <> 0 THEN tabledata.balance else 0 END), tableheaders.document, tableheaders.table_number, tableheaders.documentdate, tableheaders.accounting_type FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') GROUP BY tableheaders.id ORDER BY tableheaders.document, tableheaders.documentdate, tableheaders.table_number DESC");
  }

  /**
   * Returns the document number of the BILL with the newest documentdate, or null when none
   * matches. The join yields one row per data row, which does not change the first element;
   * headers without data rows are not found.
   */
  private Integer getLastDocument(ApplicationContext appctx, AmadeusSession session, Integer waiterId, Integer waiterteamId) {
    List<List<Object>> list = null;

    // Nicht geschützte Stationen sehen die Dokumente aller Kellner
    if (!session.isProtectedStation()) {
      // Clearing both ids selects the last, unfiltered query.
      waiterId = null;
      waiterteamId = null;
    }

    if (waiterId != null && waiterteamId != null)
      list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') AND ((tableheaders.waiter_id = " + waiterId + " AND tableheaders.waiterteam_id = " + waiterteamId + ")) ORDER BY tableheaders.documentdate DESC");
    else if (waiterId != null && waiterteamId == null)
      list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') AND (tableheaders.waiter_id = " + waiterId + ")  ORDER BY tableheaders.documentdate DESC");
    else if (waiterId == null && waiterteamId != null)
      list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') AND (tableheaders.waiterteam_id = " + waiterteamId + ")  ORDER BY tableheaders.documentdate DESC");
    else
      list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaders.document FROM TableData tabledata INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document <> 0) AND (tableheaders.accounting_type = '" + AccountingType.BILL.name() + "') " + "ORDER BY TableHeaders.documentdate DESC");

    // The first row holds the newest bill because of the descending documentdate order.
    if (list != null && !list.isEmpty())
      return (Integer) list.get(0).get(0);

    return null;
  }


  /**
   * Only checks that reopening is possible: with WR_REOPEN_DOCUMENT and a current table that has a
   * document number it reports success, otherwise INVALID_TABLE. It changes neither the session
   * nor the table.
   */
  public Result[] reopenDocument(ApplicationContext appctx, Command command, final String functNbr) {
    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
    if (session == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_SESSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_SESSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (session.getWaiter() == null) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
      result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }

    if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_REOPEN_DOCUMENT.name()))) {
      Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
      result.setParams(new Object[]{functNbr, "syntax"});
      return new Result[]{result};
    }
    if (session.getTable() != null && session.getTable().getDocumentNumber() != 0) {
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{functNbr}));
      result.setParams(new Object[]{functNbr, "okay"});
      return new Result[]{result};
    }

    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
            command.getSubject(), command.getAction());
    result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
    result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale()));
    result.setParams(new Object[]{functNbr, "syntax"});
    return new Result[]{result};
  }

  /**
   * ExecuteRoomCancelThread<br/>
   * Runs the hotel cancellation in the background and pushes the result to the terminal.
   */
  public static final class ExecuteRoomCancelThread extends Thread {

    /**
     * The request's session object, shared with the thread that started this one; execute clears
     * its transaction id at the end.
     */
    private AmadeusSession session = null;
    private Command command = null;
    /**
     * Provider that already accepted bookAmount; execute runs the final step through it.
     */
    private ServiceProvider sp = null;
    private Map<String, Object> params = null;
    /**
     * Not final because execute replaces it with the session's table when the bill has a document
     * number.
     */
    private TableHeader table;
    /**
     * The hotel payment row that removePayments takes off the table.
     */
    private final TableData td;

    /**
     * Stores the references only; nothing runs until start() calls run on the new thread.
     */
    public ExecuteRoomCancelThread(final String name, AmadeusSession session, Command command, ServiceProvider sp, Map<String, Object> params, TableHeader table, TableData td) {
      super(name);
      this.session = session;
      this.command = command;
      this.sp = sp;
      this.params = params;
      this.td = td;
      this.table = table;
    }

    /**
     * Thread entry; all work and the cleanup happen in execute.
     */
    @Override
    public void run() {
      execute();
    }

    /**
     * Builds a fresh context carrying only the organization id, separate from the request's
     * context; execute closes it in its finally block.
     */
    private ApplicationContext getApplicationContext() {
      final Properties sessionData = new Properties();
      sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
      final ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
      return appctx;
    }

    /**
     * removePayments<br/>
     * Copy of document stuff religated to this service to avoid function session copy because diff thread object
     */
    public Result removePayments(ApplicationContext appctx, Command command, AmadeusSession session) {
      if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleCancellation.CANCEL_PAYMENTS.name()))) {
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
                command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{command.getId()});
        return result;
      }
      // Takes off only the hotel payment row and clears the debitor text both in the database and
      // on the object, so the reservation id is no longer read from it.
      table.removePayment(appctx, td, session);
      appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET debitor_text = null " + " WHERE organization_id = " + appctx.getOrganizationId() + " AND id  = " + table.getId() + ";");
      table.setDebitorText("");
      final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1L);
      Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
              command.getSubject(), command.getAction());
      result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
      result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
      result.setParams(new Object[]{command.getId(), "okay", status});
      return result;
    }

    /**
     * execute
     * <p/>
     * Executed here the last initialisations and call the real working component as ServiceProvider
     */
    private void execute() {
      final ApplicationContext appctx = getApplicationContext();
      final ResultList resultList = new ResultListImpl();
      try {
        final FinanceExtendedInfo info = (FinanceExtendedInfo) params.get("finexinfo");
        // cancel is already true from executeHotelCancelation; it is set again before the map
        // reaches the provider.
        params.put("cancel", true);
        final ServiceProviderResult spr = sp.execute(appctx, command, session, info, params);
        // On failure, a message equal to "error 1" selects ROOM_OPEN_INVALID_INPUT, and any other
        // message selects ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.
        if (spr == null || spr.getResult() != ServiceProviderResult.TransactionResult.SUCCESS) {
          SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
                  command.getSubject(), command.getAction());
            if (spr.getMessage().equals("error 1")) {
            // Display Error Message for hotel not available - second check... if first check succeed
            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
          } else {
            // Display Error Message for hotel not available - second check... if first check succeed
            sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.toString());
            sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
          }
          sr.setParams(new Object[]{command.getId()});
          resultList.add(sr);
          return;
        } else {
          // remove table payment because of not possible after now and nev bill for this documentnumber
          if (table.getDocumentNumber() == 0) {
            Result xy = removePayments(appctx, command, session);
            resultList.add(xy);
            return;
          }
          else {
            table = session.getTable();
            final List<Section> status = BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, table.getId(), false, -1L);
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
                    command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
            result.setParams(new Object[]{command.getId(), "okay", status});
            resultList.add(result);
          }
        }
      } finally {
        // Treatment particularity ==> We must release transaction in same thread where it is locked
        // in order not to stay blocked in system for a complicated transction (hotel...)
        ApplicationController.getInstance().getEasyLogger().info("DOCUMENTSTAFF", "Session free id= " + session.getTransactionId(), null);
        // Runs whatever happened above: the session is reloaded, its transaction id cleared and
        // the change committed, which ends the block set in executeHotelCancelation.
        appctx.getPersistencySession().refresh(session);
        session.setTransactionId(null);
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();
        appctx.getPersistencySession().beginTransaction();
        // refresh until refresh workaround OK
        if (table.getDocumentNumber() == 0)
          appctx.getPersistencySession().refresh(table);
        final Interpreter ai = new AmadeusInterpreter();
        // The list is empty only when the try block threw before adding a result; the terminal
        // then gets ROOM_OPEN_SERVER_NOT_REACHABLE.
        if (resultList.size() == 0) {
          SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
                  command.getSubject(), command.getAction());
          sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
          sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
          sr.setParams(new Object[]{command.getId()});
          resultList.add(sr);
        }
        // A new interpreter's getStatus receives the result list before it is turned into the push
        // text.
        ai.getStatus(appctx, session, command, resultList);
        appctx.getPersistencySession().beginTransaction();
        PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        Map<String, Object> params = new HashMap<>();
        params.put("text", resultList.getDocument());
        // The push goes to the terminal whose number the session holds, as a NOTIFY to TERMINAL
        // carrying the results document under "text".
        SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.NOTIFY, Subjects.TERMINAL, String.valueOf(session.getTerminal().getNumber()), params, session.getTerminal().getAcf(appctx).getGlobalAcf(), 0);
        pr.sendPushMessage(appctx, pm);
        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();
        // Closing the context ends this thread's persistence work; an exception from the try block
        // still propagates once this finally block is done.
        ApplicationController.getInstance().closeApplicationContext(appctx);
      }
    }
  }

  /**
   * Orders rows by the Integer in column 1, the document number, descending: 17 comes before 9
   * because compareTo gives 1 and the sign flips. Any exception, such as from a null or
   * non-Integer value, counts the pair as equal.
   */
  private static class DocumentListComparator implements Comparator<List<Object>> {
    // 1 = documentnumber, sorted descending
    public int compare(List<Object> o1, List<Object> o2) {
      try { return -1 * ((Integer) o1.get(1)).compareTo((Integer) o2.get(1)); }
      catch(Exception exc) {
        return 0;
        }
    }
  }
}

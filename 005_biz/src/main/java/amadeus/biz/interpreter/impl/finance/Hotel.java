/*
 * Books a restaurant table's bill onto a hotel guest reservation through an external hotel
 * interface device, using push messages and a replication row as the reply channel. bookAmount
 * checks that the guest exists and writes room and guest text onto the table. execute sends an
 * in-house query tagged with a random UUID and stores a WAIT row under a key built from that UUID.
 * It then polls that row until the interface answers; on "error 0" it settles and prints the bill
 * and pushes the booking XML built by createBookingXml and table2Xml. On a cancellation it also
 * issues a credit note and moves the session to a cloned table.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.impl.BillCommandHandler;
import amadeus.biz.interpreter.impl.FinanceCommandHandler;
import amadeus.biz.interpreter.impl.functions.DocumentStuffHandler;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.Vat;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderManager;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.ReplicationManager;
import amadeus.branch.replication.impl.ReplicationManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.hotel.Guest;
import amadeus.hotel.impl.GuestManagerImpl;
import amadeus.tools.MathImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Hotel implements ServiceProvider {

  /**
   * Eagerly created shared instance handed out by getInstance; the class has no other fields, so
   * calls share no state through it.
   */
  private static ServiceProvider instance = new Hotel();

  public static ServiceProvider getInstance() {
    return instance;
  }


  /**
   * Answers true regardless of input.
   */
  @Override
  public boolean canProcessInRealTime() {
    return true;
  }


  /**
   * Undo is allowed for any account and parameters.
   */
  @Override
  public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
    return true;
  }

  /**
   * SUCCESS only when a device is given and its ACF's global ACF reports online; a null device and
   * an offline ACF both give SERVER_NOT_REACHABLE.
   */
  @Override
  public ServiceProviderResult initialize(ApplicationContext appctx, String accountId, PeripheralEquipmentDevice device) {
    if (device != null) {
        if (device.getAcf().getGlobalAcf().isOnline()) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS,"Okay");
        }

    }

    return  new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, "ACF is not running!");


  }


  /**
   * Any balance is accepted; no check against the reservation is made here.
   */
  @Override
  public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
    return true;
  }

  /**
   * Gives no result object at all, so a caller gets null rather than a ServiceProviderResult.
   */
  @Override
  public ServiceProviderResult testConnection(Map<String, Object> params) {
    return null;
  }

  /**
   * Validates the parameters, then looks up the guest and stamps the table's debitor text; it
   * moves no money itself and returns SUCCESS once the text is saved or skipped.
   */
  @Override
  public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {

    if (params == null) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No Paramter received.");
    }

    // The value must be an Integer; a missing key fails here, while a value of another type would
    // throw on the cast.
    Integer deviceid = (Integer) params.get("deviceid");
    if (deviceid == null) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No PeripheralEquipmentDevice id in params.");
    }

    TableHeader table = (TableHeader) params.get("table");
    // An absent key means false; a present value must be a Boolean.
    boolean cancel = params.containsKey("cancel") ? (Boolean) params.get("cancel") : false;

    Terminal terminal = (Terminal) params.get("terminal");
    Waiter waiter = (Waiter) params.get("waiter");
    FinanceType ft = (FinanceType) params.get("financetpye");
    boolean isarchive = params.containsKey("isArchive") ? (Boolean) params.get("isArchive") : false;

    // Terminal, table and waiter are required even though only the table is written below.
    if (terminal == null || table == null || waiter == null) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Params not vailid ! ");
    }

    // The guest is looked up by the reservation id together with the device id; a missing guest
    // fails a normal booking but not a cancellation.
    Guest guest = GuestManagerImpl.getInstance().find(appctx, accountId, deviceid);
    if (guest == null && !cancel) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Guest with reservation id = "+accountId+" not found!");
    }

    // a cancellation may go through without a guest; there is no room text to set then
    if (!isarchive && guest != null) {
      // With zero or one hotel interface the text starts with the room; with several, the guest's
      // device name is put in front. Example: room 12, reservation "4711", one interface gives
      // "Zimmer 12", the guest name and "<ResId>4711</ResId>" on three lines.
      if (GuestManagerImpl.getInstance().getAllHotelInterfaces(appctx).length <= 1) {
        table.setDebitorText("Zimmer " + guest.getRoom() + "\n" + guest.getGuestname() + "\n" + "<ResId>" + accountId + "</ResId>");
      } else {
        table.setDebitorText(guest.getPeripheraledevice().getName() + ", Zimmer " + guest.getRoom() + "\n" + guest.getGuestname() + "\n" + "<ResId>" + accountId + "</ResId>");
      }
      // Saves the debitor text; archived tables are left unchanged.
      appctx.getPersistencySession().save(table);
    }
    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS,"Okay");
  }

  /**
   * Creates a new context carrying only the organization id; each caller must close it with
   * closeApplicationContext, as execute and createBookingXml do in their finally blocks.
   */
  private ApplicationContext getApplicationContext(int orgid) {
    Properties sessionData = new Properties();
    sessionData.put("org_id", Integer.toString(orgid));
    ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
    return appctx;

  }

  /**
   * Commits pending work first so the print sees the totals just set, then reloads and refreshes
   * the table and session before printing. Afterwards it unlinks the table from the session and
   * commits again, leaving a fresh transaction open. Returns the bill number from the print.
   */
  private int printDefaultDocument(ApplicationContext appctx, AmadeusSession session, FinanceType financeType) {

    appctx.getPersistencySession().commitTransaction();
    appctx.getPersistencySession().flush();
    appctx.getPersistencySession().beginTransaction();

    TableHeader tbl = BookingManagerImpl.getInstance().getTable(appctx, session.getTable().getId());
    appctx.getPersistencySession().refresh(tbl);
    appctx.getPersistencySession().refresh(session);
    int billnr = ((BillCommandHandler) BillCommandHandler.getInstance()).print(appctx, session, tbl, financeType.getDefaultDocument(), true);
    // Only a session still holding a table is changed and saved, so the paid table is no longer
    // the session's current one.
    if (session.getTable() != null) {
      session.setTable(null);
      ((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
    }

    appctx.getPersistencySession().commitTransaction();
    appctx.getPersistencySession().flush();
    appctx.getPersistencySession().beginTransaction();

    return billnr;

  }

  /**
   * Runs the full request/reply exchange with the hotel interface and returns SUCCESS only when
   * the interface answered "error 0". Every other outcome returns FAILURE: a timeout, an error
   * reply or an exception. In those cases the message is the last reply value read, or null.
   */
  @Override
  public ServiceProviderResult execute(ApplicationContext appctx1, Command command, AmadeusSession session, FinanceExtendedInfo info, Map<String, Object> params) {

    // All persistence work below runs on this new context for the same organization, closed in the
    // finally block; appctx1 only supplies the organization id.
    ApplicationContext appctx = getApplicationContext(appctx1.getOrganizationId());

    int docnumber = 0;

    // Holds the last value read from the replication row and becomes the FAILURE message; it stays
    // null if no row was ever found or an exception came first.
    String result = null;
    try {

    if (params == null) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No Paramter received.");
    }

    Integer deviceid = (Integer) params.get("deviceid");
    if (deviceid == null) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "No PeripheralEquipmentDevice id in params.");
    }

    // Unlike bookAmount, a key that is present but mapped to null also counts as false here.
    boolean cancel;
    if(params.get("cancel")==null){
      cancel=false;
    }
    else{
      cancel=(Boolean) params.get("cancel");

    }

    boolean isArchive;
    if(params.get("isArchive")==null){
      isArchive=false;
    }
    else{
      isArchive=(Boolean) params.get("isArchive");

    }

    // The table must be present; without it the next call throws, and the catch below turns that
    // into FAILURE.
    TableHeader table = (TableHeader) params.get("table");
    boolean minOneArticel = false;
    // Scans every compressed line without stopping early; one sales or voucher line is enough to
    // allow the booking, otherwise it fails with "ArticelError" before anything is sent.
    List<TableDataRefImpl> ctd = CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getData(appctx));
    for (TableDataRefImpl td : ctd) {
      if (td.getMainTableData().getFinanceType().isSales() || td.getMainTableData().isVoucher()) {
        minOneArticel = true;
      }
    }

    if (!minOneArticel){
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "ArticelError");

    }

    Terminal terminal = (Terminal) params.get("terminal");
    Waiter waiter = (Waiter) params.get("waiter");
    FinanceType ft = (FinanceType) params.get("financetpye");
    // Balance must be stored as a Double; an absent value throws on unboxing and ends in the catch
    // below.
    double balance = (Double) params.get("balance");
    String accountId = (String) params.get("accountid");

    String xmlIsGuestinHouse = isGuestImHouseXml(appctx, accountId);
    boolean isok=false;


    UUID idOne = UUID.randomUUID();
    // The same UUID goes into MESSAGNR and into the replication key "interface_hotel_" plus the
    // UUID, which is how the reply is matched to this request.
    xmlIsGuestinHouse = xmlIsGuestinHouse + "<MESSAGNR>" + idOne + "</MESSAGNR>";
    PeripheralEquipmentDevice peri = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().read(appctx, deviceid);
    // Built before the reply is awaited, so BOOKDATE and BOOKTIME record the time of the request,
    // not the time of the answer.
    String xmlbookingline = createBookingXml(appctx, table, accountId, balance, waiter,terminal, docnumber, cancel, isArchive);
    BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
      // The WAIT row is committed before the query is pushed, so the polling loop below already
      // has a row to find and compare against.
      appctx.getPersistencySession().beginTransaction();
      ReplicationManager repliManager = ReplicationManagerImpl.getInstance();
      Replication repliid = repliManager.newInstance(appctx, peri);
      repliid.setKeyValue("interface_hotel_"+idOne,"WAIT");
      repliid.setPeripheraledevice(peri);
      repliManager.saveReplication(appctx, repliid);
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().commitTransaction();
      ApplicationController.getInstance().getEasyLogger().info("HOTEL","Hotel: Gespeichert in der ReplicationTabelle Key= "+idOne,null);
      appctx.getPersistencySession().beginTransaction();
      PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
      Map<String, Object> msgparams = new HashMap<>();
      msgparams.put("innerxml", xmlIsGuestinHouse + "\r\n");
      // Addressed by the device number as text with subject INTERFACE, reusing the command's
      // message id, and sent to the device's global ACF.
      SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + peri.getNumber(), msgparams, 0);
      pm.setRecipient(peri.getAcf().getGlobalAcf());
      pr.sendPushMessage(appctx, pm);
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().commitTransaction();
      appctx.getPersistencySession().beginTransaction();
      Replication repi = null;
      // Polls at most 30 times with a 500 ms sleep, so about 15 seconds of waiting in total. The
      // first value other than WAIT ends the loop: "error 0" in any case is success and the row is
      // deleted, while any other text leaves isok false and the row in place.
      for (int i = 0; i < 30; i++) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // The row found in the previous round is refreshed first so a value written since then is
        // read from the database rather than from the cached copy.
        if (repi != null) {
          appctx.getPersistencySession().refresh(repi);
        }
          repi = repliManager.find(appctx, peri, "interface_hotel_" + idOne);
          if (repi != null) {
            result = repi.getValue();
            if (!result.equalsIgnoreCase("WAIT")) {
              if (result.equalsIgnoreCase("error 0")) {
                isok = true;
                repliManager.removeReplication(appctx, repi);
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().beginTransaction();
                ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Hotel: Antwort vom Interface erhalten für id = " + idOne, null);
              } else {
                isok = false;
              }
              break;
            }
          }

      }

      // For a normal booking the total is set and, if the finance type has a default document, the
      // bill is printed. For a cancellation the table's existing bill number is reused. Either
      // number is appended after the closing BOOKING tag, e.g. "<INVOICENR>815</INVOICENR>".
      if (isok) {
        if (!cancel) {
          // The session is refreshed so setTotal works on its current database state.
          appctx.getPersistencySession().refresh(session);

          ((FinanceCommandHandler) FinanceCommandHandler.getInstance()).setTotal(appctx, session, table, ft, info, true);
          if (ft.getDefaultDocument() != null) {
            int billnumber = printDefaultDocument(appctx, session, ft);
            xmlbookingline = xmlbookingline + "<INVOICENR>" + billnumber + "</INVOICENR>";
          }
        } else {
          Integer billnr=table.getBillnumber();
          if(billnr!=null) {
            xmlbookingline = xmlbookingline + "<INVOICENR>" + billnr + "</INVOICENR>";
          }
        }

      //Wenn Buchung fertig an Interface schicken bzw. ins Queue
        PushRegistry pr1 = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        Map<String, Object> msgparams1 = new HashMap<>();
        msgparams1.put("innerxml", xmlbookingline+"\r\n");
        SimplePushMessage pm1 = new SimplePushMessage(command.getMessageId(),appctx.getOrganizationId(), Actions.INVOKE,Subjects.INTERFACE,""+peri.getNumber(), msgparams1,0);
        pm1.setRecipient(peri.getAcf().getGlobalAcf());
        pr1.sendPushMessage(appctx,pm1);
        appctx.getPersistencySession().flush();
        appctx.getPersistencySession().commitTransaction();
        // After this commit no transaction is open until the cancellation block begins one; a
        // normal booking then returns SUCCESS.
        appctx.getPersistencySession().flush();

      }

      //Wenn Stornobuchung fertig dann neue drucken
      if (isok && cancel && table.getDocumentNumber()!=0){
        appctx.getPersistencySession().beginTransaction();

        if(!isArchive) {
          // Live tables reload their lines from the database before the credit note is built;
          // archived tables are used as passed in.
          table.getDataFromDB(appctx);
        }
        TableHeaderManager thm = (TableHeaderManager) ApplicationController.getInstance().getBusinessService(appctx, "TableHeaderManager");
        TableHeader creditnote = thm.createCreditNote(appctx, session, table);
        // The credit note is saved and flushed before printing so the cancellation bill can read
        // it; the print gets the original bill number and print time.
        appctx.getPersistencySession().save(creditnote);
        appctx.getPersistencySession().flush();
        DocumentStuffHandler.getInstance().printCancellationBill(appctx, session, creditnote, table.getBillnumber(), isArchive, table.getPrintTime());
        if (!isArchive) {
          // Live tables get CANCELEDBILL both on the entity and through a direct SQL update, then
          // commit; archived tables keep their accounting type.
          table.setAccountingType(AccountingType.CANCELEDBILL);

          setAccounting2(appctx, table, isArchive);
          appctx.getPersistencySession().commitTransaction();
          appctx.getPersistencySession().beginTransaction();
        }

          //Neue Buchverbindung
        TableHeader clonetable = thm.cloneTableData(appctx, session, table);
        appctx.getPersistencySession().save(clonetable);
        appctx.getPersistencySession().flush();
        // The clone becomes the session's current table and is saved along with the session, so
        // later work continues on the copy rather than on the cancelled table.
        session.setTable(clonetable);
        table = clonetable;

        appctx.getPersistencySession().save(table);
        AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);

          appctx.getPersistencySession().commitTransaction();
          appctx.getPersistencySession().flush();
          appctx.getPersistencySession().beginTransaction();
      }

      if (isok) {
        return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
      } else {
        // A timeout or an error reply is logged with the UUID and falls through to FAILURE; after
        // a timeout the message is "WAIT" or null.
        ApplicationController.getInstance().getEasyLogger().error("HOTEL","Hotel: Keine Antwort/oder Fehler für Hotelbuchung erhalten für id = "+idOne,null);
      }
    } catch (Exception ex) {
      // Any exception is printed and swallowed, and the method still returns FAILURE with whatever
      // result holds.
      ex.printStackTrace();
    } finally {
      // Closes the context from the top of the method on every path, including the early returns
      // inside the try.
      ApplicationController.getInstance().closeApplicationContext(appctx);

    }

    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, result);
  }
  /**
   * Writes CANCELEDBILL straight to the TableHeaders row matching the organization and table id.
   */
  private void setAccounting2(ApplicationContext appctx,TableHeader table,boolean isArchive){
    appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET accounting_type = 'CANCELEDBILL'  WHERE organization_id = " + appctx.getOrganizationId() + " AND id  = " + table.getId() + ";");
  }

  /**
   * Wraps the reservation id in the in-house query, e.g. "4711" gives ISGUESTINHOUSE containing
   * RESERVATIONR 4711.
   */
  private String isGuestImHouseXml(ApplicationContext appctx, String accountid) {
    StringBuilder ret = new StringBuilder();
    ret.append("<ISGUESTINHOUSE>");
    ret.append("<RESERVATIONR>");
    ret.append(accountid);
    ret.append("</RESERVATIONR>");
    ret.append("</ISGUESTINHOUSE>");
    return ret.toString();
  }


  /**
   * Builds the BOOKING element with the reservation id, STORNO only for cancellations, the current
   * date (ddMMyyyy) and time (HHmmss), the balance, and terminal and waiter details when present.
   * The table lines follow, serialized in a separate context.
   */
  private String createBookingXml(ApplicationContext appctx1, TableHeader table, String accountid, double balance, Waiter waiter, Terminal terminal, int docnumber, boolean isStorno, boolean isArchive) {
    StringBuilder ret = new StringBuilder();
    ret.append("<BOOKING>");

    ret.append("<RESERVATIONR>");
    ret.append(accountid);
    ret.append("</RESERVATIONR>");


    if (isStorno) {
      ret.append("<STORNO>");
      ret.append("true");
      ret.append("</STORNO>");
    }

    Date now = new Date();
    SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HHmmss");

    ret.append("<BOOKDATE>");
    ret.append(df.format(now));
    ret.append("</BOOKDATE>");
    ret.append("<BOOKTIME>");
    ret.append(tf.format(now));
    ret.append("</BOOKTIME>");

    // A balance of 12.5 is written as "12.5"; values of 10^7 or more come out in exponent form
    // such as "1.2345678E7".
    String strbalance = ("" + balance).replace(",", ".");

    ret.append("<BALANCE>");
    ret.append(strbalance);
    ret.append("</BALANCE>");

    if (terminal != null) {
      ret.append("<TERMINALNR>");
      ret.append(terminal.getNumber());
      ret.append("</TERMINALNR>");
      ret.append("<TERMINALNAME>");
      ret.append(terminal.getName());
      ret.append("</TERMINALNAME>");
    }

    if (waiter != null) {
      ret.append("<WAITERNR>");
      ret.append(waiter.getNumber());
      ret.append("</WAITERNR>");
      ret.append("<WAITERNAME>");
      ret.append(waiter.getName());
      ret.append("</WAITERNAME>");
    }

    // The table is serialized in its own context, which is closed even if serialization throws.
    ApplicationContext appctx = getApplicationContext(appctx1.getOrganizationId());
    try {
      ret.append(table2Xml(appctx, table, isArchive));

    } finally {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }

    ret.append("</BOOKING>");
    return ret.toString();
  }

  /**
   * Archived tables are serialized as passed; live tables are reread by id first. The table's
   * waiter must be set, while the waiter team is optional. Lines whose article has a nonzero id
   * become DATA with article, category, finance, amount, count, terminal and optional VAT details.
   * All other lines become DATANONARTICLE with only finance type and balance.
   */
  public static String table2Xml(ApplicationContext appctx, TableHeader t, boolean isArchive) {
    StringBuilder xml = new StringBuilder();

    TableHeader table = null;
    if (isArchive) {
      table = t;
    } else {
      table = TableHeaderDao.getInstance().read(appctx, t.getId());
    }
    TableData[] datas = CompressionManagerImpl.getInstance().getCompressedData(appctx, table.getData(appctx));

    xml.append("<TABLHEADER>");
    xml.append("<TABLENUMBER>");
    xml.append(table.getTableNumber());
    xml.append("</TABLENUMBER>");
    xml.append("<WAITER>");
    xml.append("<NUMBER>");
    xml.append(table.getWaiter().getNumber());
    xml.append("</NUMBER>");
    xml.append("<NAME>");
    xml.append(table.getWaiter().getName());
    xml.append("</NAME>");
    xml.append("</WAITER>");

    xml.append("<TYPE>");
    xml.append(table.getAccountingType());
    xml.append("</TYPE>");


    if (table.getWaiterTeam() != null) {
      xml.append("<WAITERTEAM>");
      xml.append("<NUMBER>");
      xml.append(table.getWaiterTeam().getNumber());
      xml.append("</NUMBER>");
      xml.append("<NAME>");
      xml.append(table.getWaiterTeam().getName());
      xml.append("</NAME>");
      xml.append("</WAITERTEAM>");
    }

    for (TableData data : datas) {

      if (data.getArticle() != null && data.getArticle().getId() != 0) {
        xml.append("<DATA>");

        xml.append("<BOOKDATETIME>");
        // Booking time is written as epoch milliseconds.
        xml.append(data.getBookDateTime().getTime());
        xml.append("</BOOKDATETIME>");
        xml.append("<ARTICLE>");
        xml.append("<ARTICLENAME>");
        xml.append(data.getArticle().getName());
        xml.append("</ARTICLENAME>");
        xml.append("<ARTICLENR>");
        xml.append(data.getArticle().getNumber());
        xml.append("</ARTICLENR>");
        xml.append("<DETAILCAT>");
        SalesArticle sa = data.getArticle();
        // The article is refreshed before its detail category, category and gross category are
        // walked; each level must be non-null.
        appctx.getPersistencySession().refresh(sa);
        DetailCategory dc = sa.getDetailCategory();

        xml.append(dc.getNumber());
        xml.append("</DETAILCAT>");

        xml.append("<CATEGORY>");
        Category cat = dc.getCategory();
        xml.append(cat.getNumber());
        xml.append("</CATEGORY>");

        xml.append("<GROSSCAT>");
        GrossCategory gcat = cat.getGrossCategory();
        xml.append(gcat.getNumber());
        xml.append("</GROSSCAT>");
        xml.append("<FTYPENAME>");
        xml.append(data.getFinanceType().getName());
        xml.append("</FTYPENAME>");
        xml.append("<FTYPENUMBER>");
        xml.append(data.getFinanceType().getNumber());
        xml.append("</FTYPENUMBER>");

        xml.append("<FCATENAME>");
        xml.append(data.getFinanceType().getCategory().getName());
        xml.append("</FCATENAME>");
        xml.append("<FCATENUMBER>");
        xml.append(data.getFinanceType().getCategory().getNumber());
        xml.append("</FCATENUMBER>");
        xml.append("</ARTICLE>");
        xml.append("<BALANCE>");
        long balanceValue = data.getBalance();
        // Stored amounts are longs and are converted to doubles by MathImpl for this context; the
        // same conversion is used for the amount and the VAT factor.
        double balance = MathImpl.getInstance().convert(appctx, balanceValue);
        xml.append("" + balance);
        xml.append("</BALANCE>");
        xml.append("<AMOUNT>");
        xml.append(MathImpl.getInstance().convert(appctx, data.getAmount()));
        xml.append("</AMOUNT>");
        xml.append("<COUNT>");
        xml.append(data.getCount());
        xml.append("</COUNT>");
        xml.append("<TERMINALNR>");
        xml.append(data.getTerminal().getNumber());
        xml.append("</TERMINALNR>");
        xml.append("<TERMINALNAME>");
        xml.append(data.getTerminal().getName());
        xml.append("</TERMINALNAME>");

        if (data.getVat() != null) {
          Vat vat = data.getVat();
          xml.append("<VATNUMBER>");
          xml.append(vat.getNumber());
          xml.append("</VATNUMBER>");
          xml.append("<VATNAME>");
          xml.append(vat.getName());
          xml.append("</VATNAME>");
          xml.append("<VATFACTOR>");
          xml.append(MathImpl.getInstance().convert(appctx, vat.getFactor()));
          xml.append("</VATFACTOR>");
        }
        xml.append("</DATA>");
      } else {
        xml.append("<DATANONARTICLE>");
        xml.append("<BOOKDATETIME>");
        xml.append(data.getBookDateTime().getTime());
        xml.append("</BOOKDATETIME>");
        xml.append("<FTYPENAME>");
        xml.append(data.getFinanceType().getName());
        xml.append("</FTYPENAME>");
        xml.append("<FTYPENUMBER>");
        xml.append(data.getFinanceType().getNumber());
        xml.append("</FTYPENUMBER>");

        xml.append("<FCATENAME>");
        xml.append(data.getFinanceType().getCategory().getName());
        xml.append("</FCATENAME>");
        xml.append("<FCATENUMBER>");
        xml.append(data.getFinanceType().getCategory().getNumber());
        xml.append("</FCATENUMBER>");
        xml.append("<BALANCE>");
        long balanceValue = data.getBalance();
        double balance = MathImpl.getInstance().convert(appctx, balanceValue);
        xml.append("" + balance);
        xml.append("</BALANCE>");

        xml.append("</DATANONARTICLE>");

      }
    }
    xml.append("</TABLHEADER>");

    return xml.toString();
  }


  /**
   * Always reports 0.0, independent of the account.
   */
  @Override
  public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
    return 0.0;
  }


  /**
   * Accepts any parameters, so missing keys only surface in bookAmount or execute.
   */
  @Override
  public boolean checkParams(Map<String, Object> params, boolean isFunction) {

    return true;
  }
}

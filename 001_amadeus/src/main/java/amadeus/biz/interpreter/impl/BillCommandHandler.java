/*
 * Prints guest-check bills for a table or an archived table, assigns their document numbers, bill
 * numbers and signatures, and lists the bills a waiter can choose. handleCommand routes PRINT
 * commands to printBill, which resolves the table and the bill number and then calls the long
 * print overload. That overload checks permissions and balance, maps the requested bill to a
 * document and may take a payment first. It also stamps the table through setDocumentNumber, which
 * in turn calls generateBillingData, setBillNumber and generateRKSVdata. Output is built and
 * pushed to printers by BillPrintThread and sendToPrinter, on the caller's thread or later under a
 * separate application context.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentGenerator;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.replication.Replication;
import amadeus.branch.replication.impl.ReplicationManagerImpl;
import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.TypeOfReceipt;
import amadeus.branch.rksv.core.DataForRKSV;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceStatus;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationStatus;
import amadeus.reservation.impl.ReservationManagerImpl;
import amadeus.tools.MD5;
import amadeus.tools.MathImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.math3.util.Precision;

/**
 * Stateless singleton except for the cached device in dev0; setDocumentNumber and setBillNumber
 * synchronize on this single instance, so number allocation in one JVM is serialized across all
 * callers.
 */
public final class BillCommandHandler implements CommandHandler {

   /**
    * The only instance, created eagerly; the private constructor keeps callers on getInstance.
    */
   private static CommandHandler instance = new BillCommandHandler();

   private BillCommandHandler() {
      super();
   }

   public static CommandHandler getInstance() {
      return instance;
   }



   /**
    * Shared JAXB helper used to build the XML sections and datasets for bill lists and reservation
    * push messages.
    */
   private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;



   /**
    * SHOW returns a one-element array holding null, and PRINT goes to printBill. Any other action
    * yields a FAIL result with UNKNOWN_OPTION that carries the TERMINAL_NOT_STARTED code and
    * message, formatted with the command id.
    */
   @Override
   public Result[] handleCommand(ApplicationContext appctx, Command command) {
      Result sr;
      switch (command.getAction()) {
         case SHOW:
            return showBills(appctx, command);

         case PRINT:
            return printBill(appctx, command);

         default:
            sr = new SimpleResult(command.getId(),
               Severity.FAIL,
               Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
            ((SimpleResult)sr).setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            ((SimpleResult)sr).setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
            return new Result[] {sr};
      }
   }

   /**
    * Prints the document behind a virtual document for a table and returns the table's bill
    * number, or 0 when the session, table or virtual document is null. It follows the same
    * close-out steps as the larger print overload, but it has no permission, bill-map or payment
    * checks, and it always sends output synchronously through sendToPrinter.
    */
   public int print(ApplicationContext appctx, AmadeusSession session, TableHeader table, VirtualDocument vdoc, boolean synchron) {
      if (!((session != null) && (table != null) && (vdoc != null))) {
         return 0;
      }
      BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
      // Pending manual-print bookings for this table and its floating guest check are run before
      // the balance is read, so the balance below includes them.
      bm.executeManualPrinting(appctx, session, session.getWaiter(), table.getTableNumber(), table.getFloatingGuestCheckNumber().getId(), null, null);
      // Only bookings of the session's own waiter are finalized here, on the session's table,
      // which may differ from the table argument.
      if (session.getTable() != null) {
         ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
         tables.add(session.getTable());
         ((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, true);
      }
      Document document = session.getDocument(appctx, vdoc.getNumber());
      // A table already flagged as printed makes this output a copy; the flag is read before
      // setDocumentNumber or setPrinted can change it.
      boolean doccopy = table.isPrinted();
      boolean closetable = false;
      TableData[] data = table.getData(appctx);
      long sessionbalance = bm.getBalance(appctx, table);
      // A first bill gets a document number only when the table has rows and a zero balance;
      // closetable then makes the table close at the end of this call.
      if ((table.getDocumentNumber() == 0) && (data != null) && (data.length > 0) && (sessionbalance == 0l)) {
         setDocumentNumber(appctx, session, table, document, AccountingType.BILL);
         closetable = true;
         // A reservation tied to the table is closed and saved. The device it came from is looked
         // up by the reservation's source id, and that device is told of the new status only when
         // its global ACF is online.
         if (table.getReservation() != null) {
            Reservation res = table.getReservation();
            res.setStatus(ReservationStatus.CLOSED);
            ReservationManagerImpl.getInstance().save(appctx, res);
            PeripheralEquipmentDevice device = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, Integer.valueOf(res.getSourceId()));
            if ((device.getAcf() != null) && (device.getAcf().getGlobalAcf() != null) && (device.getAcf().getGlobalAcf().isOnline())) {
               Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
               Dataset dataset = factory.createDataset();
               remoteMethodInvocation.getDataset().add(dataset);
               dataset.setId(String.valueOf(res.getId()));
               dataset.setStatus(res.getStatus().name());
               HashMap<String,Object> msgparams = new HashMap<String,Object>();
               msgparams.put("innerxml", remoteMethodInvocation);
               // The push message is addressed by the device number as a string and carries the
               // XML section under the key innerxml.
               SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, ""+device.getNumber(), msgparams, 0);
               pm.setRecipient(device.getAcf().getGlobalAcf());
               PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            }
         }
      } else if ((document != null) && (document.getNumber() != 0) && !doccopy && (sessionbalance == 0l) && isAnyPrinterActive(document)) {
         setPrinted(appctx, session, table, document);
      }
      if (document != null) {
         Map<String,Object> tmp = new HashMap<String,Object>();
         tmp.put("Copy", doccopy);
         tmp.put("table", table);

         DocumentGenerator gen = (DocumentGenerator)ApplicationController.getInstance().getBusinessService(appctx, "DocumentGenerator");
         if (gen != null) {
            long ltime = System.currentTimeMillis();
            OutputJob[] bills = gen.getOutput(appctx, tmp, document, session);
            // The document is refreshed after generation, so later reads see what the generator
            // stored for it.
            appctx.getPersistencySession().refresh(document);
            if ((bills != null) && (bills.length > 0)) {
               sendToPrinter(appctx, bills);
            }
         }
      }
      // Once the balance is zero, the session drops its table and is saved; the table itself is
      // closed only when a document number was assigned in this call.
      if ((session.getTable() != null) && (sessionbalance == 0l)) {
         if (closetable)BookingManagerImpl.getInstance().closeTable(appctx, session.getTable());
         session.setTable(null);
         ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
      }
      return table.getBillnumber();
   }

   /**
    * True when the main document's printer or the printer of any existing copy document (copies 1
    * to 3) is active; the main document's printer is required to be non-null.
    */
   private boolean isAnyPrinterActive(Document document) {
      if (document.getPrinter().isActive()) {
         return true;
      }
      if ((document.getCopy1Document() != null) && (document.getCopy1Document().getPrinter().isActive())) {
         return true;
      }
      if ((document.getCopy2Document() != null) && (document.getCopy2Document().getPrinter().isActive())) {
         return true;
      }
      if ((document.getCopy3Document() != null) && (document.getCopy3Document().getPrinter().isActive())) {
         return true;
      }
      return false;
   }


   /**
    * Convenience overload for ordinary (not day-end) printing.
    */
   public Result[] print(ApplicationContext appctx, AmadeusSession session, TableHeader table, TableHeaderArchive tableArchive, int number, boolean synchron, Command command) {
      return print(appctx, session, table, tableArchive, number, synchron, command, false);
   }

   /**
    * Main bill printing. It returns one result: INFO with BILL_PRINT_OK on success, otherwise a
    * FAIL or the result of a payment or function call. Either table or tableArchive must be given;
    * when both are null the call fails before anything is touched. With synchron the bill is
    * generated on the caller's thread; otherwise a BillPrintThread is registered for later.
    * isDayEnd reads documents straight from DocumentDao and allows bill number 0 even where it
    * would otherwise be refused.
    */
   public Result[] print(ApplicationContext appctx, AmadeusSession session, TableHeader table, TableHeaderArchive tableArchive, int number, boolean synchron, Command command, boolean isDayEnd) {
      int rksvErrorIndex = 0;
      String rksvErrorString = "";
      SimpleResult sr = new SimpleResult(command.getId(),
         Severity.INFO,
         Code.SUCCESS, command.getSubject(), command.getAction());
      if (!((session != null) && ((table != null) || (tableArchive != null)))) {
         sr = new SimpleResult(command.getId(),
            Severity.FAIL,
            Code.INVALID_TABLE, command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_TABLE.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_INVALID_TABLE.getLongText(appctx.getLocale(), new Object[0]));
         return new Result[] {sr};
      }
      // Both checks are joined by ||, so a live table or an archive without rows each fail with
      // BILL_PRINT_EMPTY_TABLE.
      if ((table != null) && (table.getData(appctx).length == 0) || (tableArchive != null) && (tableArchive.getData(appctx).length == 0)) {
         sr = new SimpleResult(command.getId(),
            Severity.FAIL,
            Code.INVALID_TABLE, command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_EMPTY_TABLE.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_EMPTY_TABLE.getLongText(appctx.getLocale(), new Object[0]));
         return new Result[] {sr};
      }
      BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
      // Manual-print bookings are run for whichever of the two tables is present, taking table and
      // guest-check numbers from the archive when one is given.
      if (tableArchive == null) {
         bm.executeManualPrinting(appctx, session, session.getWaiter(), table.getTableNumber(), table.getFloatingGuestCheckNumber().getId(), null, null);
      } else {
         bm.executeManualPrinting(appctx, session, session.getWaiter(), tableArchive.getTableNumber(), tableArchive.getFloatingGuestCheckNumber().getId(), null, null);
      }

      String[] entries = null;
      // BILL_MAP is a comma list of pairs "requested number, document number". For example, with
      // "3,12,5,14" a request for 5 becomes document 14. A number not in the map becomes 0, so
      // with a map set only mapped numbers can print.
      String billMap = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
      if (org.apache.commons.lang.StringUtils.trimToNull(billMap) != null) {
         entries = billMap.split(",");
         int found = 0;
         for (int i=0; i<entries.length; i+=2) {
            if (String.valueOf(number).equals(entries[i])) {
               found = Integer.valueOf(entries[i+1]);
               break;
            }
         }
         number = found;
      }
      // With bill 0 and INSIKA active, the first mapped document that exists in the session is
      // used and the bill is generated but flagged so it is not sent to a printer.
      Boolean insikaAndNoPrint = false;
      Document document = null;
      if (number == 0) {
         if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
            insikaAndNoPrint = true;
            if (entries != null) {
               for (int i=0; i<entries.length; i+=2) {
                  document = session.getDocument(appctx, Integer.valueOf(entries[i+1]));
                  if (document != null) {
                     number = Integer.valueOf(entries[i+1]);
                     break;
                  }
               }
            }
         }
      } else {
         if (isDayEnd) {
            DataAccessObject docdao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
            document = (Document)docdao.readByNumber(appctx, number);
         } else {
            document = session.getDocument(appctx, number);
         }
      }
      long sessionbalance = 0l;
      boolean isBillToBePrinted = true;
      // A bill document tied to a finance type (id not 0) settles the table first. This happens
      // when the session table still owes money, the finance type has no provider or its first
      // provider has id 0, and this table's balance is positive. A failed payment is returned as
      // is; a successful one suppresses printing in this call.
      if (document != null && document.getFinanceType() != null && document.getFinanceType().getId() != 0  && ((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).getBalance(appctx, session.getTable()) != 0 &&
         (document.getFinanceType().getFinancialserviceProviders().size() == 0 || document.getFinanceType().getFinancialserviceProviders().toArray(new FinancialServiceProvider[0])[0].getId() == 0) &&  (bm.getBalance(appctx, table) > 0)) {
         Result[] res = ((FinanceCommandHandler)FinanceCommandHandler.getInstance()).doPayment(appctx, command, session, table, document.getFinanceType().getNumber());
         if (res[0].getSeverity() != Severity.INFO) {
            return res;
         } else {
            sessionbalance = 0l;
            isBillToBePrinted = false;
         }
      }

      // From here on table is never null: an archive supplies its table header.
      if (table == null && tableArchive != null) {
         table = tableArchive.getTableHeader();
      }
      boolean doccopy = table.isPrinted();
      boolean closetable = false;
      if (tableArchive == null) {
         // A live table is reloaded so the balance and rows reflect the bookings finalized above;
         // archived headers are not refreshed.
         appctx.getPersistencySession().refresh(table);
      }
      sessionbalance = bm.getBalance(appctx, table);
      // An open balance makes this an interim bill, which is refused when the waiter role's
      // INTERIM_BILL permission is "N".
      if (sessionbalance != 0l && "N".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.INTERIM_BILL.name()))) {
         sr = new SimpleResult(command.getId(),  Severity.FAIL,  Code.NOT_ALLOWED,  command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_INTERIM_NOT_ALLOWED.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_INTERIM_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[0]));
         return new Result[] {sr};
      }
      // Interim bills print with the document read under id -2, taking over the chosen document's
      // printer, printer type and template; if that record is missing, the chosen document is used
      // unchanged.
      if (sessionbalance != 0l && number != 0 && document != null) {
         Document interimsdoc = null;
         interimsdoc = (Document)DocumentDao.getInstance().read(appctx, -2);
         if (interimsdoc != null) {
            interimsdoc.setPrinter(document.getPrinter());
            interimsdoc.setPrinterType(document.getPrinterType());
            interimsdoc.setTemplate(document.getTemplate());
            document = interimsdoc;
         }
      }
      // Bill 0 is refused outside day end when RKSV is active or the waiter role's
      // WR_PRINT_0_ALLOWED is "N".
      if (number == 0 && !isDayEnd && (MasterDataManagerImpl.getInstance().getRKSVactive(appctx) || 
         "N".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name())))) {
         sr = new SimpleResult(command.getId(),  Severity.FAIL,  Code.NOT_ALLOWED,  command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_INPUT.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {"Print " + "" + number}));
         return new Result[] {sr};
      }
      // The rows read here are the ones passed to the generator and used for the RKSV and voucher
      // checks below.
      TableData[] data = table.getData(appctx);
      if ((table.getDocumentNumber() == 0) && (data != null) && (data.length > 0) && (sessionbalance == 0l)) {
         setDocumentNumber(appctx, session, table, document, AccountingType.BILL);
         closetable = true;
         if (table.getReservation() != null) {
            Reservation res = table.getReservation();
            res.setStatus(ReservationStatus.CLOSED);
            ReservationManagerImpl.getInstance().save(appctx, res);
            PeripheralEquipmentDevice device = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, Integer.valueOf(res.getDeviceId().intValue()));
            if ((device.getAcf() != null) && (device.getAcf().getGlobalAcf() != null) && (device.getAcf().getGlobalAcf().isOnline())) {
               Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
               Dataset dataset = factory.createDataset();
               remoteMethodInvocation.getDataset().add(dataset);
               dataset.setId(String.valueOf(res.getId()));
               dataset.setStatus(res.getStatus().name());
               HashMap<String,Object> msgparams = new HashMap<String,Object>();
               msgparams.put("innerxml", remoteMethodInvocation);
               SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, ""+device.getNumber(), msgparams, 0);
               pm.setRecipient(device.getAcf().getGlobalAcf());
               PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            }
         }
      } else if ((document != null) && (document.getNumber() != 0) && !doccopy && (sessionbalance == 0l) && isAnyPrinterActive(document)) {
         setPrinted(appctx, session, table, document);
      }
      // The params map is the generator's input: copy flag, table, rows, printer and template;
      // BillPrintThread adds the waiters later.
      if (document != null && isBillToBePrinted) {
         Map<String,Object> tmp = new HashMap<String,Object>();
         tmp.put("Copy", doccopy);
         tmp.put("table", table);
         tmp.put("data", data);
         tmp.put("printer", document.getPrinter());
         tmp.put("template", document.getTemplate());
         // When the table has a debitor, each local voucher used as a payment row is given that
         // debitor. The voucher is found through the transaction matching the table's book date,
         // z-count and row id.
         if (table.getDebitor() != null) {
            if (data != null) {
               for (TableData d : data) {
                  if (isVoucherLocal(d.getFinanceType())) {
                     VoucherTransaction trans = VoucherTransactionDao.getInstance().readFromTableDate(appctx, table.getBookDate(), table.getZCount(), d.getId());
                     if (trans != null) {
                        VoucherLocalImpl v = (VoucherLocalImpl)trans.getVoucher();
                        v.setDebitor(table.getDebitor());
                        VoucherLocalDao.getInstance().save(appctx, v);
                        appctx.getPersistencySession().flush();
                     }
                  }
               }
            }
         }
         if (insikaAndNoPrint) {
            tmp.put("insikaNoPrint", "insikaNoPrint");
         }
         // With RKSV active, a table without RKSV data gets error 1 and no print. Start or year
         // receipts whose signature device is reported damaged get errors 2 or 3. Any error skips
         // generation, and the error is returned at the end unless a null receipt is pending.
         if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
            if (table.getRKSVdata() != null && !"".equals(table.getRKSVdata())) {
               // Only the first two rows are checked for the special article names.
               if ((data[0].getArticleName().equals("RKSV_Startbeleg") || (data[1].getArticleName().equals("RKSV_Startbeleg")))) {
                  if (CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(table.getRKSVdata())) {
                     rksvErrorIndex = 2;
                     rksvErrorString = "Sicherheitseinrichtung ausgefallen - RKSV_STARTBELEG kann nicht erzeugt werden.";
                  }
               } else if ((data[0].getArticleName().equals("RKSV_Jahresbeleg") || (data[1].getArticleName().equals("RKSV_Jahresbeleg")))) {
                  if (CashBoxUtils.checkReceiptForDamagedSigatureCreationDevice(table.getRKSVdata())) {
                     rksvErrorIndex = 3;
                     rksvErrorString = "Sicherheitseinrichtung ausgefallen - RKSV_JAHRESBELEG kann nicht erzeugt werden.";
                  }
               }
            } else {
               rksvErrorIndex = 1;
               rksvErrorString = CodeDefinition.BILL_PRINT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {"Print " + "" + number});
            }
         }
         if (rksvErrorIndex == 0) {
            // Synchronous printing calls run() directly on this thread and shares appctx; the
            // asynchronous thread is registered under "billjob" rather than started here and
            // builds its own context.
            if (synchron) {
               (new BillPrintThread("bill", appctx, session, document, tmp, true, tableArchive != null)).run();
            } else {
               Thread printthread = new BillPrintThread("bill", appctx, session, document, tmp, false, tableArchive != null);
               appctx.registerObject("billjob", printthread);
            }
         }
      }
      // After printing, a settled table is closed when this call numbered it, and the session
      // forgets both table and archive.
      if ((session.getTable() != null) && (sessionbalance == 0l)) {
         if (closetable)BookingManagerImpl.getInstance().closeTable(appctx, session.getTable());
         session.setTable(null);
         session.setTableArchive(null);
         ((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);
      }
      if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
         // A pending null-receipt flag on RKSVImpl is cleared before function 953 is opened for
         // the same device, so it runs only once. A FAIL from it replaces the bill result, and any
         // RKSV print error from above is then not reported.
         if (RKSVImpl.getInstance().isNullBelegerforderlich()) {
            RKSVImpl.getInstance().setNullBelegErforderlich(false);
            Map<String, Object> params1 = new HashMap<String, Object>();
            Command command1 = new SimpleCommand(Actions.OPEN, Subjects.FUNCTION, "953", params1, command.getDeviceId(), null);
            Result[] result = FunctionCommandHandler.getInstance().handleCommand(appctx, command1);
            if (result != null & result.length > 0) {
               if (result[0].getSeverity() == Severity.FAIL) {
                  return result;
               }
            }
         } else if (rksvErrorIndex > 0) {
            sr = new SimpleResult(command.getId(),  Severity.FAIL,  Code.NOT_ALLOWED,  command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_INPUT.toString());
            sr.setAmadeusMessage(rksvErrorString);
            return new Result[] {sr};
         }
      }
      // Success reports the document number finally used, after bill-map and INSIKA lookups.
      sr.setAmadeusCode(CodeDefinition.BILL_PRINT_OK.toString());
      sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_OK.getLongText(appctx.getLocale(), new Object[] {number}));
      return new Result[] {sr};
   }

   /**
    * True when any financial service provider of the finance type is of type VOUCHERLOCAL; false
    * for a null type.
    */
   private boolean isVoucherLocal(FinanceType ft) {
      if (ft != null) {
         Collection<FinancialServiceProvider> sps = ft.getFinancialserviceProviders();
         for (FinancialServiceProvider fp : sps) {
            if (fp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
               return true;
            }
         }
      }
      return false;
   }

   //////////////////////////////
   // Thread to print the bill //
   //////////////////////////////

   public static class BillPrintThread extends Thread {
      /**
       * Session of the caller; in asynchronous mode it is replaced in run() by the same session
       * reloaded in the thread's own context.
       */
      private AmadeusSession session = null;
      /**
       * Waiter and master waiter are captured at construction, so the bill shows the waiters of
       * the moment the print was requested even if the session changes before run().
       */
      private volatile Waiter waiter = null;
      private volatile Waiter masterWaiter = null;
      private final boolean synchron;
      private final boolean isArchive;
      private volatile ApplicationContext printappctx;
      private volatile Map<String,Object> params;
      private volatile Document document;

      /**
       * In synchronous mode the caller's context is used directly; otherwise a new context is
       * created for the session's organization, and run() must close it.
       */
      public BillPrintThread(String name, ApplicationContext appctx, AmadeusSession session, Document document, Map<String,Object> params, boolean synchron, boolean isArchive) {
         super(name);
         this.session = session;
         waiter = session.getWaiter();
         masterWaiter = session.getMasterWaiter();
         this.synchron = synchron;
         this.params = params;
         this.document = document;
         this.isArchive = isArchive;
         printappctx = synchron ? appctx : getApplicationContext();
      }

      @Override
      public void run() {
         long ltime = System.currentTimeMillis();
         try {
            if (!synchron) {
               // The document and session come from the caller's context, so they are refreshed
               // and reloaded here before use.
               printappctx.getPersistencySession().executeJdbcCommand("begin;");
               printappctx.getPersistencySession().refresh(document);
               session = AmadeusSessionManagerImpl.getInstance().getSession(printappctx, session.getId());
               TableHeader tableheadertmp = (TableHeader)params.get("table");
               TableHeader tableheader;
               // Archived tables are used as passed; live tables are read again by id through this
               // thread's context.
               if (isArchive) {
                  tableheader = tableheadertmp;
               } else {
                  tableheader = BookingManagerImpl.getInstance().getTable(printappctx, tableheadertmp.getId());
                  // The caller's rows belong to its closed session (their lazy VAT too), and
                  // refresh does not take them over once this session holds its own copies: the
                  // rows are read again through the thread's own context, as PrintThread does.
                  if (params.get("data") != null) {
                     params.put("data", tableheader.getData(printappctx));
                  }
               }
               // The table entry is replaced, so the generator and the signing step below both use
               // the reloaded header.
               params.remove("table");
               params.put("table", tableheader);
            }
            params.put("waiter", waiter);
            params.put("masterwaiter", masterWaiter);
            DocumentGenerator gen = (DocumentGenerator)ApplicationController.getInstance().getBusinessService(printappctx, "DocumentGenerator");
            OutputJob[] bills = gen.getOutput(printappctx, params, document, session);
            String insikaNoPrint = (String)params.get("insikaNoPrint"); // if insikaNoPrint != null the Bill is not printed!
            if (insikaNoPrint == null) {
               ((BillCommandHandler)BillCommandHandler.getInstance()).sendToPrinter(printappctx, bills);
            }
            // provide signature
            TableHeader tableheader = (TableHeader)params.get("table");
            if (tableheader != null) {
               // Only rows of this table whose signature is still null are signed, each with its
               // own calculated signature, so rows signed by an earlier print keep theirs.
               List<TableData> data = printappctx.getPersistencySession().createQuery("from TableData where organization_id = :orgId AND tableheader_id = :tableId AND signature = null").
                  setParameter("orgId", Integer.valueOf(printappctx.getOrganizationId())).setParameter("tableId",  Long.valueOf(tableheader.getId())).
                  list();
               for (TableData td : data) {
                  td.setSignature(td.getCalculatedSignature());
                  printappctx.getPersistencySession().save(td);
               }
               printappctx.getPersistencySession().flush();
            }

            if (!synchron) {
               printappctx.getPersistencySession().executeJdbcCommand("commit;");
            } else {
               printappctx.getPersistencySession().flush();
            }
         } catch (Exception ex) {
            ex.printStackTrace(System.out);
            try {
               printappctx.getPersistencySession().executeJdbcCommand("rollback;");
            } catch (Exception ex2) {
               ex2.printStackTrace(System.out);
            }
         } finally {
            // Only the context created by getApplicationContext is closed; a synchronous caller
            // keeps its own.
            if (!synchron) {
               ApplicationController.getInstance().closeApplicationContext(printappctx);
            }
         }
         System.out.println("Print Bill: " + (System.currentTimeMillis() - ltime) + " ms");
      }

      /**
       * Builds a context whose only session data is org_id, taken from the session's organization.
       */
      private ApplicationContext getApplicationContext() {
         Properties sessionData = new Properties();
         sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
         ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
         return appctx;
      }

      public boolean isArchive() {
         return isArchive;
      }
   }


   /**
    * Without a command id, returns the list of printable bills in the bill.list section. With an
    * id, parses it as the bill number and prints it for the table named in the table parameter or
    * for the session's table or archive. Fails when there is no session or waiter, no table, or a
    * non-numeric id.
    */
   private Result[] printBill(ApplicationContext appctx, Command command) {
      SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO,  Code.SUCCESS, command.getSubject(), command.getAction());
      AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
      if (session == null || session.getWaiter() == null) {
         sr = new SimpleResult(command.getId(), Severity.FAIL,  Code.INVALID_SESSION, command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_SESSION.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[0]));
         return new Result[] {sr};
      }
      if ((command.getId() == null) || org.apache.commons.lang.StringUtils.trimToNull(command.getId()) == null) {
         Section billList = factory.createSection("bill.list");
         // Bill 0 is offered first, and only when RKSV is off, WR_PRINT_0_ALLOWED is "Y", and the
         // session table has no document number and a zero balance.
         if (!MasterDataManagerImpl.getInstance().getRKSVactive(appctx) && "Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name())) && session.getTable() != null && session.getTable().getDocumentNumber() == 0 &&
            BookingManagerImpl.getInstance().getBalance(appctx, session.getTable()) == 0) {
            Dataset dataset = factory.createDataset();
            billList.getDataset().add(dataset);
            dataset.setType("bill");
            dataset.setBillNumber(0);
            dataset.setBillName("Kein Druck");
            dataset.setAction(factory.createAction("print 0;"));
         }

         String map = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
         if (org.apache.commons.lang.StringUtils.trimToNull(map) != null) {
            String[] entries = map.split(",");
            // Each BILL_MAP pair is listed only when its virtual document exists with a non-zero
            // id, named after it; a pair with a non-numeric part is skipped.
            for (int i=0; i<entries.length;i+=2) {
               try {
                  String billNbr = entries[i];
                  VirtualDocument vdoc = (VirtualDocument)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(entries[i+1]));
                  if (vdoc != null && vdoc.getId() != 0) {
                     Dataset dataset = factory.createDataset();
                     billList.getDataset().add(dataset);
                     dataset.setType("bill");
                     dataset.setBillNumber(Integer.valueOf(billNbr));
                     dataset.setBillName(vdoc.getName());
                     dataset.setAction(factory.createAction("print " + billNbr + ";"));
                  }
               } catch (NumberFormatException e) {}
            }
         }
         sr.setAmadeusCode(CodeDefinition.BILL_LIST_OK.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_LIST_OK.getLongText(appctx.getLocale(), new Object[0]));
         sr.setParams(new Object[] {null, billList});
         return new Result[] {sr};
      }
      String tablenumber;
      TableHeader table = null;
      if (command.getParams().get("table") != null) {
         tablenumber = (String)command.getParams().get("table");
         if (tablenumber != null) {
            // A decimal comma in the table number is turned into a point, so "12,1" is looked up
            // as "12.1".
            tablenumber = tablenumber.replace(',', '.');
            BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
            table = bm.getTable(appctx, session.getWaiter(), tablenumber, session.getFGC(appctx).getId());
         }
      } else {
         table = session.getTable();
      }
      if (table == null && session.getTableArchive() == null) {
         sr = new SimpleResult(command.getId(), Severity.FAIL,  Code.INVALID_TABLE, command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_TABLE.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_INVALID_TABLE.getLongText(appctx.getLocale(), new Object[0]));
         return new Result[] {sr};
      }

      ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
      tables.add(session.getTable());

      ((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).finalizeBookingsForAllWaiters(appctx, session, tables, false, true);

      int number = 0;
      try {
         number = Integer.parseInt(command.getId());
      } catch (NumberFormatException ex) {
         sr = new SimpleResult(command.getId(), Severity.FAIL,  Code.INVALID_INPUT, command.getSubject(), command.getAction());
         sr.setAmadeusCode(CodeDefinition.BILL_PRINT_INVALID_INPUT.toString());
         sr.setAmadeusMessage(CodeDefinition.BILL_PRINT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
         sr.setParams(new Object[] {command.getId()});
         return new Result[] {sr};
      }

      // An archived table in the session takes priority: the live table is dropped and the archive
      // is printed.
      if (session.getTableArchive() != null) {
         table = null;
      }

      sr.setParams(new Object[] {command.getId()});
      // When the context reports more than one command in the current batch, printing runs
      // synchronously so later commands see its effects.
      int nbrOfCommands = (appctx.getObject("commands") != null ? ((Integer)appctx.getObject("commands")).intValue() : 1);
      return print(appctx, session, table, session.getTableArchive(), number, nbrOfCommands > 1, command);
   }



   /**
    * Marks the table printed in memory and writes printed and accounting type BILL to the
    * database. printed is "Y" only for a document with a non-zero id. It does nothing unless the
    * session has a table. The flush and refresh bring the in-memory table back in line with the
    * native update.
    */
   private void setPrinted(ApplicationContext appctx, AmadeusSession session, TableHeader table, Document document) {
      if ((session == null) || (table == null) || (session.getTable() == null)) {
         return;
      }
      table.setPrinted(true);
      // update table in session and database
      appctx.getPersistencySession().createNativeQuery("UPDATE TableHeaders SET TableHeaders.printed = :printed, TableHeaders.accounting_type = :acctype WHERE TableHeaders.organization_id = :orgid AND TableHeaders.id = :tableid").
         setParameter("printed", (document.getId() != 0 ? "Y" : "N")).setParameter("acctype", AccountingType.BILL.toString()).
         setParameter("orgid", Integer.valueOf(session.getOrganization().getId())).setParameter("tableid", Long.valueOf(table.getId())).
         executeUpdate();
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().refresh(table);

   }

   /**
    * Prints a cancellation bill. The table is numbered with its own accounting type, then marked
    * printed, and the bill is generated synchronously only when one of the document's printers is
    * active. With a null document the number and signature are still assigned.
    */
   public void printCancelBill(ApplicationContext appctx, AmadeusSession session, Document doc, Map<String,Object> tmp, boolean isArchive, TableHeader table) {
      setDocumentNumber(appctx, session, table, doc, table.getAccountingType());
      if (doc != null) {
         setPrinted(appctx, session, table, doc);
         if (isAnyPrinterActive(doc)) {
            (new BillPrintThread("bill", appctx, session, doc, tmp, true, isArchive)).run();
         }
      }

   }


   /**
    * Assigns the next document number and document date to the table, then the VAT sums, billing
    * data, MD5 signature and bill number, and, with RKSV active, the signed RKSV data. The number
    * is the highest document number of the organization plus one, for example 42 after 41.
    * Synchronizing on the singleton keeps two calls in this JVM from reading the same maximum.
    */
   private synchronized void setDocumentNumber(ApplicationContext appctx, AmadeusSession session, TableHeader table, Document document, AccountingType type) {
      if ((session == null) || (table == null)) {
         return;
      }
      Long documentnumber = (Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(TableHeaders.document) + 1 FROM TableHeaders WHERE TableHeaders.organization_id = " + session.getOrganization().getId() + ";").get(0).get(0);
      Date documentDate = new Date();
      table.setDocumentNumber(documentnumber.intValue());
      table.setDocumentDate(documentDate);
      // The accounting type must be set before generateRKSVdata, which uses it to choose the
      // receipt type.
      table.setAccountingType(type);
      // Sales rows of this table are summed per VAT factor, highest factor first, so vat1sum
      // belongs to the highest rate.
      java.util.List<java.util.List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT vats.factor, SUM(tabledata.balance) FROM (((FinanceTypes financetypes INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) INNER JOIN TableData tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) INNER JOIN tableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) INNER JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id) WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.id = " + table.getId() + ") AND (financecategories.cattype = 'SALES') GROUP BY vats.factor ORDER BY vats.factor DESC;");
      Double vat1sum = null;
      Double vat2sum = null;
      Double vat3sum = null;
      Double vat4sum = null;
      Double vat5sum = null;
      if (!list.isEmpty()) {
         try {
            // VAT is taken out of a gross amount: gross minus gross divided by one plus rate over
            // 100. For example, converted values of 119.0 and 19.0 give 119 - 119/1.19 = 19.0.
            // Each rate is computed in its own try, so a failure leaves only that sum unset.
            vat1sum = MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(0).get(1)).longValue()) - (MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(0).get(1)).longValue()) / (1d + MathImpl.getInstance().convert(appctx, (Long)list.get(0).get(0)) / 100d));
            table.setVat1Sum(MathImpl.getInstance().convert(appctx, vat1sum));
         } catch (Exception exc) {
            exc.printStackTrace();
         }
         try {
            if (list.size() > 1) {
               vat2sum = MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(1).get(1)).longValue()) - (MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(1).get(1)).longValue()) / (1d + MathImpl.getInstance().convert(appctx, (Long)list.get(1).get(0)) / 100d));
               table.setVat2Sum(MathImpl.getInstance().convert(appctx, vat2sum));
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
         try {
            if (list.size() > 2) {
               vat3sum = MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(2).get(1)).longValue()) - (MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(2).get(1)).longValue()) / (1d + MathImpl.getInstance().convert(appctx, (Long)list.get(2).get(0)) / 100d));
               table.setVat3Sum(MathImpl.getInstance().convert(appctx, vat3sum));
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
         try {
            if (list.size() > 3) {
               vat4sum = MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(3).get(1)).longValue()) - (MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(3).get(1)).longValue()) / (1d + MathImpl.getInstance().convert(appctx, (Long)list.get(3).get(0)) / 100d));
               table.setVat4Sum(MathImpl.getInstance().convert(appctx, vat4sum));
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
         try {
            if (list.size() > 4) {
               vat5sum = MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(4).get(1)).longValue()) - (MathImpl.getInstance().convert(appctx, ((java.math.BigDecimal)list.get(4).get(1)).longValue()) / (1d + MathImpl.getInstance().convert(appctx, (Long)list.get(4).get(0)) / 100d));
               table.setVat5Sum(MathImpl.getInstance().convert(appctx, vat5sum));
            }
         } catch (Exception exc) {
            exc.printStackTrace();
         }
      }
      // Billing data uses the document number and date set above, so it must be built after them;
      // the signature is the MD5 of that string.
      String billingData = generateBillingData(appctx, table);
      String signature = MD5.md5(billingData);
      table.setBillingdata(billingData);
      table.setSignature(signature);
      SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // With a document the row is also marked printed; both statements store accounting type BILL
      // whatever type was passed in.
      if (document != null) {
         table.setPrinted(true);
         appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET TableHeaders.document = " + documentnumber + ", TableHeaders.documentdate = " + "'" + dbformatdate.format(documentDate) + "', TableHeaders.printed = 'Y', TableHeaders.accounting_type = '" + AccountingType.BILL.toString() + "', billingdata = '" + billingData + "', signature = '" + signature + "', vat1sum = " + (vat1sum != null ? MathImpl.getInstance().convert(appctx, vat1sum)+"" : "NULL") + ", vat2sum = " + (vat2sum != null ? MathImpl.getInstance().convert(appctx, vat2sum)+"" : "NULL") + " WHERE TableHeaders.organization_id = " + session.getOrganization().getId() + " AND TableHeaders.id = " + table.getId() + ";\r\n");
      } else {
         appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET TableHeaders.document = " + documentnumber + ", TableHeaders.documentdate = " + "'" + dbformatdate.format(documentDate) + "', TableHeaders.accounting_type = '" + AccountingType.BILL.toString() + "', billingdata = '" + billingData + "', signature = '" + signature + "', vat1sum = " + (vat1sum != null ? MathImpl.getInstance().convert(appctx, vat1sum)+"" : "NULL") + ", vat2sum = " + (vat2sum != null ? MathImpl.getInstance().convert(appctx, vat2sum)+"" : "NULL") + " WHERE TableHeaders.organization_id = " + session.getOrganization().getId() + " AND TableHeaders.id = " + table.getId() + ";\r\n");
      }
      // The bill number comes after the document data because setBillNumber refreshes the table
      // from the database and returns early once a bill number exists.
      setBillNumber(appctx, session, table, type);
      if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
         String rksvData = generateRKSVdata(appctx, table);
         System.out.println("rksvData = " + rksvData);
         table.setRKSVdata(rksvData);
      }
   }

   /**
    * Builds "id/document/date/table: " followed by one entry per row in booking-time order,
    * separated by "|". Each entry holds row id, waiter and master waiter numbers, booking time,
    * count, amount, unit price, article number, balance, finance type number and VAT factor, with
    * money and factor divided by 1000000. If the query fails, only the prefix is returned.
    */
   public String generateBillingData(ApplicationContext appctx, TableHeader table) {
      SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());
      String billingData = "" + table.getId() + "/" + table.getDocumentNumber() + "/" + sdf.format(table.getDocumentDate()) + "/" + table.getTableNumber() + ": ";
      try {
         billingData = billingData + (String)appctx.getPersistencySession().executeJdbcQueryArray("SELECT " +
         "GROUP_CONCAT( CONCAT( tabledataarchive.id, ':' , waiters.number, '(', waiters_1.number, ')@', " +
         "tabledataarchive.bookdatetime, '->', tabledataarchive.count, '*', tabledataarchive.amount / 1000000, '*', tabledataarchive.price_per_unit / 1000000, " +
         "'(', salesarticles.number, ')=', tabledataarchive.balance / 1000000, '@', financetypes.number, '/', vats.factor / 1000000, '%') " +
         "ORDER BY tabledataarchive.bookdatetime SEPARATOR '|' ) " +
         "FROM (((((TableData tabledataarchive " +
         "INNER JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) " +
         "INNER JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id)) " +
         "LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) " +
         "INNER JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) " +
         "INNER JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id)) " +
         "INNER JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id) " +
         "WHERE tabledataarchive.organization_id = " + appctx.getOrganizationId() + " AND tableheaderarchive.id = " + table.getId() + " " +
         "GROUP BY tabledataarchive.tableheader_id;").get(0).get(0);
      } catch (Exception e) {
      }
      return billingData;
   }

   /**
    * Produces the signed RKSV record for the table, chaining it to the previous record. The last
    * record is taken from the table headers with the highest rksvbillnumber, or from the archive
    * when none exists. The table's running sum and RKSV bill number are advanced from it. Returns
    * null when any step fails.
    */
   public String generateRKSVdata(ApplicationContext appctx, TableHeader table) {
      RKSVImpl.getInstance().logDebug("==============================================================================");
      String rksvData = null;
      List<List<Object>> list = new ArrayList<List<Object>>();
      String lastRKSVdata = null;
      Integer tmpBillNumber = Integer.valueOf(table.getBillnumber());
      Long id = 0l;

      Long lastRKSVsum = 0l;
      Long lastRKSVbillnumber = 0l;
      try {
         DataForRKSV dataForRKSV = new DataForRKSV();
         String limitInSQL = "LIMIT 0,1";
         String logString = "generateRKSVdata(): last rksvdata from tableheaders: id = ";
         // EMPTY and OPENTABLE headers and headers without RKSV data are ignored when looking for
         // the last record.
         list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT rksvdata, rksvsum, rksvbillnumber, id FROM tableheaders where organization_id = " + appctx.getOrganizationId() + " AND accounting_type <> 'EMPTY' AND accounting_type <> 'OPENTABLE' AND rksvdata is not null ORDER BY rksvbillnumber DESC " + limitInSQL);
         if (list.isEmpty()) {
            logString = "generateRKSVdata(): last rksvdata from tableheaderarchive: id = ";
            list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT rksvdata, rksvsum, rksvbillnumber, tableheaderarchive_id FROM tableheaderarchive where organization_id = " + appctx.getOrganizationId() + " AND accounting_type <> 'EMPTY' AND accounting_type <> 'OPENTABLE' AND rksvdata is not null ORDER BY rksvbillnumber DESC " + limitInSQL);
         }

         if (!list.isEmpty()) {
            lastRKSVdata = (String)list.get(0).get(0);
            lastRKSVsum = (Long)list.get(0).get(1);
            lastRKSVbillnumber = (Long)list.get(0).get(2);
            id = (Long)list.get(0).get(3);
            RKSVImpl.getInstance().logDebug(logString + id + " , last rksvbillnumber = " + lastRKSVbillnumber + " , last rksvsum" + lastRKSVsum + " , last rksvdata = " + lastRKSVdata);
         } else {
            RKSVImpl.getInstance().logError("generateRKSVdata(): 'lastrksvdata' not found");
         }

         Double double20 = 0.0;
         Double double10 = 0.0;
         Double double13 = 0.0;
         Double double00 = 0.0;
         Double double19 = 0.0;
         TableData[] tabledatas = table.getData(appctx);
         // Rows with VAT id 0 are skipped; the others are bucketed by the whole-number part of
         // factor / 1000000, so a factor of 20000000 goes to the 20 bucket. Rate 7 is added to the
         // same bucket as 10, and other rates are not counted. Each bucket is rounded to two
         // decimals after every addition.
         for (TableData td : tabledatas) {
            if (td.getVat().getId() != 0) {
               Double d = (double) td.getBalance() / 1000000;
               Integer taxFactor = (int) (td.getVat().getFactor() / 1000000);
               switch (taxFactor) {
               case 20:
                  double20 = Precision.round(double20 + d, 2);
                  break;
               case 10:
                  double10 = Precision.round(double10 + d, 2);
                  break;
               case 7:
                  double10 = Precision.round(double10 + d, 2);
                  break;
               case 13:
                  double13 = Precision.round(double13 + d, 2);
                  break;
               case 19:
                  double19 = Precision.round(double19 + d, 2);
                  break;
               case 0:
                  double00 = Precision.round(double00 + d, 2);
                  break;
               }
            }
         }

         // Buckets are turned into cents before summing, so 12.34 adds 1234. The running sum is
         // the previous sum plus this table's total.
         long tempSum = 0l;
         tempSum += Precision.round((double20 * 100), 0);
         tempSum += Precision.round((double10 * 100), 0);
         tempSum += Precision.round((double13 * 100), 0);
         tempSum += Precision.round((double00 * 100), 0);
         tempSum += Precision.round((double19 * 100), 0);

         lastRKSVsum = lastRKSVsum  + tempSum;
         table.setRKSVsum(lastRKSVsum);

         Long rksvbillnumber = lastRKSVbillnumber + 1;
         table.setRKSVbillnumber(rksvbillnumber);

         // gather data
         dataForRKSV.setBillNumber(rksvbillnumber.toString());
         if (table.getPrintTime() != null) {
            dataForRKSV.setBillDate(table.getPrintTime());
         } else {
            dataForRKSV.setBillDate(new Date());
         }
         dataForRKSV.setTaxSetNormal(double20);
         dataForRKSV.setTaxSetErmaessigt1(double10);
         dataForRKSV.setTaxSetErmaessigt2(double13);
         dataForRKSV.setTaxSetNull(double00);
         dataForRKSV.setTaxSetBesonders(double19);
         dataForRKSV.setUmsatzZaehler(lastRKSVsum);
         dataForRKSV.setLastRKSVdata(lastRKSVdata);
         // Cancelled bills and credit notes are STORNO_BELEG. Otherwise, a table of exactly two
         // rows is START_BELEG when one row is named RKSV_Startbeleg, and NULL_BELEG when one row
         // name starts with RKSV_. Anything else is STANDARD_BELEG.
         if (table.getAccountingType().equals(AccountingType.CANCELEDBILL) || table.getAccountingType().equals(AccountingType.CREDITNOTE)) {
            dataForRKSV.setTypeOfReceipt(TypeOfReceipt.STORNO_BELEG);
         } else {
            TableData[] datas = table.getData(appctx);
            if (datas.length == 2) {
               if ((datas[0].getArticleName().equals("RKSV_Startbeleg") || (datas[1].getArticleName().equals("RKSV_Startbeleg")))) {
                  dataForRKSV.setTypeOfReceipt(TypeOfReceipt.START_BELEG);
                  // A start receipt overrides the incremented number with 1.
                  table.setRKSVbillnumber((long) 1); // start receipt => set number to 1
               } else {
                  if ((datas[0].getArticleName().startsWith("RKSV_") || (datas[1].getArticleName().startsWith("RKSV_")))) {
                     dataForRKSV.setTypeOfReceipt(TypeOfReceipt.NULL_BELEG);
                  } else {
                     dataForRKSV.setTypeOfReceipt(TypeOfReceipt.STANDARD_BELEG);
                  }
               }
            } else {
               dataForRKSV.setTypeOfReceipt(TypeOfReceipt.STANDARD_BELEG);
            }
         }
         rksvData = RKSVImpl.getInstance().signData(dataForRKSV, appctx);
      } catch (Exception e) {
      }
      return rksvData;
   }

   /**
    * Device 0, read on first need and kept for the life of the singleton; its replication records
    * hold the bill and credit-note counters.
    */
   private PeripheralEquipmentDevice dev0 = null;
   /**
    * Gives the table a bill number from a shared counter, but only when the table has none yet and
    * the absolute balance of rows without an article reaches the "Billnumber Amount" threshold.
    * Credit notes count on "creditbill", everything else on "billnumber". The result is written to
    * the database and the table is refreshed.
    */
   private synchronized void setBillNumber(ApplicationContext appctx, AmadeusSession session, TableHeader table, AccountingType type) {
      String invoicestr = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Billnumber Amount");
      boolean setparameter = false;
      // An empty or unparsable "Billnumber Amount" is treated as 150 and written back as "150".
      if (invoicestr == null || invoicestr.length() == 0) {
         invoicestr = "150";
         setparameter = true;
      }
      double invoce = 150.0;
      try {
         invoce = Double.parseDouble(invoicestr);
      } catch (NumberFormatException ex) {
         setparameter = true;
      }
      if (setparameter) {
         MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Billnumber Amount", "150");
      }
      long balance = 0l;
      if (table.getBillnumber() != 0) {
         return;
      }
      TableData[] datas = table.getData(appctx);
      // Only rows without an article (null or id 0) count toward the threshold.
      for (TableData data : datas) {
         if (data.getArticle() == null || data.getArticle().getId() == 0) {
            balance += data.getBalance();
         }
      }
      // The threshold goes through MathImpl's conversion so it is compared on the same scale as
      // the stored balances.
      if (Math.abs(balance) >= MathImpl.getInstance().convert(appctx, Double.valueOf(invoce))) {
         if (dev0 == null) {
            dev0 = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, 0);
         }
         Replication replication;
         if (type == AccountingType.CREDITNOTE) {
            replication = ReplicationManagerImpl.getInstance().find(appctx, dev0, "creditbill");
         } else {
            replication = ReplicationManagerImpl.getInstance().find(appctx, dev0, "billnumber");
         }
         int billnumber = 1;
         // A missing counter is created at 1, so the first numbered bill gets 1. An existing value
         // is incremented and stored, for example "41" to 42. An unparsable value leaves the bill
         // at 1 without changing the stored value.
         if (replication == null) {
            replication = ReplicationManagerImpl.getInstance().newInstance(appctx, dev0);
            if (type == AccountingType.CREDITNOTE) {
               replication.setKeyValue("creditbill", "1");
            } else {
               replication.setKeyValue("billnumber", "1");
            }
            ReplicationManagerImpl.getInstance().saveReplication(appctx, replication);
         } else {
            String billnr = replication.getValue();
            try {
               billnumber = new Integer(billnr);
               billnumber += 1;
               if (type == AccountingType.CREDITNOTE) {
                  replication.setKeyValue("creditbill", "" + billnumber);
               } else {
                  replication.setKeyValue("billnumber", "" + billnumber);
               }
            } catch (NumberFormatException ex) {
               billnumber = 1;
            }
            ReplicationManagerImpl.getInstance().saveReplication(appctx, replication);
         }
         // A computed 0 is stored as 1, so a numbered table never keeps bill number 0.
         if (billnumber == 0) {
            table.setBillnumber(1);
         } else {
            table.setBillnumber(billnumber);
         }
         appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET TableHeaders.billnumber = " + table.getBillnumber() + " WHERE TableHeaders.organization_id = " + session.getOrganization().getId() + " AND TableHeaders.id = " + table.getId() + ";\r\n");
         appctx.getPersistencySession().flush();
         appctx.getPersistencySession().refresh(table);
      }
   }

   /**
    * Bill display returns a single null result, which callers must expect.
    */
   private Result[] showBills(ApplicationContext appctx, Command command) {
      return new Result[] {null};
   }

   /**
    * Pushes each PrintJob to its printer as a PRINT/BON message, addressed to the printer number
    * and its global ACF. The message carries the text and the slip state's id, z-count and
    * business date. Jobs of other kinds are ignored, and a null array is a no-op.
    */
   private void sendToPrinter(ApplicationContext appctx, OutputJob[] slips) {
      if (slips == null) {
         return;
      }
      LicenceStatus licencestatus = ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
      PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
      for (OutputJob job : slips) {
         if (job instanceof PrintJob) {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("text", job.getData());
            params.put("slipobjectId", "" + (((PrintJob)job).getSlipStateObject()).getId());
            params.put("zcount", "" + (((PrintJob)job).getSlipStateObject()).getZcount());
            params.put("businessdate", "" + (((PrintJob)job).getSlipStateObject()).getBusinessDateString());

            SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT, Subjects.BON, "" + ((PrintJob)job).getPrinter().getNumber(), params, ((PrintJob)job).getPrinter().getAcf().getGlobalAcf(), 0);
            // With a rejected licence each message is scheduled 10 seconds later (now plus 10 *
            // 1000 ms) instead of at once.
            if (licencestatus == LicenceStatus.REJECTED) {
               pm.setPushdatetime(System.currentTimeMillis() + 10 * 1000);
            }
            pr.sendPushMessage(appctx, pm);
         }
      }
   }

}

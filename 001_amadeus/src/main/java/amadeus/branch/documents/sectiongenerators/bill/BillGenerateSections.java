/*
 * Builds the printable data sets for one bill from a table header and its booking rows, and
 * collects them into six lists (metadata, article details, payments, summary, VAT block and
 * INSIKA) that callers read through the getters. The constructor does all the work in a fixed
 * order: it checks the params, loads rows when none are passed, writes the header metadata, and
 * turns captive-supply rows into one extra row per finance type after compression. It then decides
 * whether a tender section exists and calls createAllSectionsDs. generateDsDetailSum walks the
 * sorted article groups and sends each row to payment, non-sales or sales handling. Those helpers
 * share running totals through maps and Pair objects passed by reference, and the summary, payment
 * and VAT sets are written once every group has been processed.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Debitor;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.Waiter;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.Vat;
import amadeus.branch.article.rebate.RebateRule;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.CancellationReasonDao;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.sectiongenerators.common.GenericElements;
import amadeus.branch.documents.types.BillType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.MasterDataManager;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.i18n.impl.I18nManagerImpl;
import amadeus.tools.MathImpl;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Instances are single-use: every list is filled during construction, and the public getters copy
 * a list into a new array, so each bill needs a new instance.
 */
public final class BillGenerateSections {
  /**
   * Finance-type number that getArticelDataSet compares with the row article's finance type to
   * choose the cancellation data set and read a cancellation reason.
   */
  private static int STORNONUMBER = 11;

  /**
   * Header data sets in insertion order; addMetaData drops nulls before adding.
   */
  private final List<DataSet>             listMetadata                = new ArrayList<>();
  /**
   * VAT header plus one set per VAT id, written by createVatDataSets.
   */
  private final List<DataSet>             listVatBlock                = new ArrayList<>();
  /**
   * Filled in a single batch at the end of generateDsDetailSum.
   */
  private final List<DataSet>             listPayments                = new ArrayList<>();
  /**
   * Holds the one summary set written by generateDsDetailSum.
   */
  private final List<DataSet>             listSummary                 = new ArrayList<>();
  /**
   * Detail, tender, cancellation, non-sales, page header/footer and rebate sets, in the order the
   * rows are processed.
   */
  private final List<DataSet>             listArticleDetailBlock      = new ArrayList<>();
  /**
   * INSIKA copies of the table header, article lines and VAT lines, added only when INSIKA is
   * active in master data.
   */
  private final List<DataSet>             listInsika                  = new ArrayList<>();

  /**
   * Keys read from params here and in createMetaDataDocument include AmadeusSession, insika,
   * table, data, tender, the numbering keys and Copy. A session is required unless an insika entry
   * is present, and the table header is required in every case.
   */
  public BillGenerateSections(final ApplicationContext appctx,final Document document,final Map<String,Object> params) {

    final BillType billtype = document.getBillType();

    final AmadeusSession session = (AmadeusSession)params.get("AmadeusSession");
    if (session == null && params.get("insika") == null)
      throw new AmadeusConfigurationException("Create Bill Error no Amadeus Session received!");

    // The header is checked before data is used, because the fallback below loads the rows through
    // it.
    final TableHeader tableheader = (TableHeader)params.get("table");
    TableData[] data = (TableData[])params.get("data");

    if (tableheader == null)
      throw new AmadeusConfigurationException("Create Bill Error no TableHeader received!");

    // db.lade ggf PRs aus der db
    if (data == null)
      data = tableheader.getData(appctx);

    // Header metadata is written before any row is touched, so listMetadata starts with the
    // bill-type header set (cancel, interim, copy or bill).
    createMetaDataDocument(appctx,params,tableheader,document,session);

    // ### Captive Supply ###
    final String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx,"MasterDataManager")).getMasterDataValue(appctx,"Decimal Places");

    // Totals per captive-supply finance type, computed from the uncompressed rows as amount times
    // price per unit through MathImpl with the configured decimal places. Rows without a finance
    // type are skipped, so the Hashtable never gets a null key. Example: two rows of the same type
    // whose products are 300 and 450 give one entry of 750.
    final Map<FinanceType,Long> captivesupplysum = new Hashtable<>();
    for (final TableData td : data)
      if (td.getFinanceType() != null? td.getFinanceType().isCaptiveSupply() :false)
        if (captivesupplysum.containsKey(td.getFinanceType())) {
          // sum if finance type exist
          final Long value = captivesupplysum.get(td.getFinanceType()).longValue() + MathImpl.getInstance().multiply(td.getAmount(), td.getPricePerUnit(),format);
          // An already seen finance type gets the new product added to its running total.
          captivesupplysum.put(td.getFinanceType(),value);
        }
        else {
          // add new Finance Type
          final Long value = MathImpl.getInstance().multiply(td.getAmount(), td.getPricePerUnit(),format);
          captivesupplysum.put(td.getFinanceType(),value);
        }

    // get Compression
    data = CompressionManagerImpl.getInstance().getCompressedDataForBill(appctx,data,document.isDifTenderAdd());

    // add all captive supply finance types as a new List element
    if (!captivesupplysum.isEmpty()) {
      // The compressed rows are copied into a growable list so that one synthetic row per
      // captive-supply type can be appended.
      final List<TableData> data2Use = new ArrayList<>();

      for (final TableData td : data)
        data2Use.add(td);

      // The synthetic rows are added only when the compressed data is non-empty; otherwise data
      // stays exactly as the compression returned it.
      if (!data2Use.isEmpty()) {
        for (final Map.Entry<FinanceType,Long> entry : captivesupplysum.entrySet()) {
          final FinanceType ft = entry.getKey();
          final Long sum = entry.getValue();

          // The synthetic row carries the finance type and the summed value as its balance; no
          // count, amount or unit price is set on it here.
          final TableDataImpl fttd = new TableDataImpl();
          fttd.setFinanceType(ft);
          fttd.setBalance(sum);

          // The DAO is looked up inside the loop, so it is fetched once per captive-supply type.
          final DataAccessObject salesarticledao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,
              "SalesArticleDao");
          // Every synthetic row gets the same article, read by number 0.
          final SalesArticle article = (SalesArticle)salesarticledao.readByNumber(appctx,0);
          fttd.setArticle(article);
          data2Use.add(fttd);
        }
        // data now holds the compressed rows followed by the synthetic rows in Hashtable iteration
        // order, which is not defined.
        data = data2Use.toArray(new TableData[data2Use.size()]);
      }
    }
    // ### Captive Supply ###

    boolean existTender = this.existTender(appctx,document);

    // An explicit tender flag in params overrides the result of scanning the document's section
    // criteria.
    final Boolean t = (Boolean)params.get("tender");
    if (t != null)
      existTender = t;

    // The row data passed on includes the synthetic captive-supply rows, so they also take part in
    // the detail and rebate processing.
    this.createAllSectionsDs(appctx,data,tableheader,billtype,existTender,document.iscumTenderInBill(),document.is0Price());

  }

  /**
   * Adds header sets in this order: bill-type header, document data, address, persons,
   * organisation, waiter, team, terminal, table and pager, plus the INSIKA table header in
   * listInsika. The address, persons, terminal, pager and INSIKA sets are conditional. Later
   * blocks read values written by earlier ones; the INSIKA header copies date and time from the
   * document set, so the blocks must keep this order.
   */
  private void createMetaDataDocument(final ApplicationContext appctx,final Map<String,Object> params,final TableHeader tableheader,final Document document,final AmadeusSession session) {
    int sysnumber = 0;
    int docnumber = 0;
    int addprinttime = 0;
    boolean isCopy = false;
    String adress = null;
    // Only NumberFormatException is caught. A non-numeric number leaves that value and every later
    // one at its default (0 or false), and the Copy check is then skipped. A missing Copy entry
    // throws AmadeusConfigurationException, which is not caught here.
    try {

      if (params.get("Systemnumber") != null)
        sysnumber = new Integer("" + params.get("Systemnumber")).intValue();
      if (params.get("Documentnumber") != null)
        docnumber = new Integer("" + params.get("Documentnumber")).intValue();
      if (params.get("AdditionalPrintTime") != null)
        addprinttime = new Integer("" + params.get("AdditionalPrintTime")).intValue();
      if (params.get("Copy") == null)
        throw new AmadeusConfigurationException("No Information if this is a Copy Invoice or not!");
      else
        isCopy = Boolean.valueOf("" + params.get("Copy")).booleanValue();

    } catch (final NumberFormatException e) {
    }

    // The document's own printer takes precedence; the params printer is used only when the
    // document has none.
    PrinterDevice printer = document.getPrinter();
    if (printer == null)
      printer = (PrinterDevice)params.get("printer");

    // Values are parsed from their string form, so both Boolean objects and strings such as true
    // are accepted.
    boolean iscancel = false;
    if (params.get("cancelbill") != null)
      iscancel = new Boolean("" + params.get("cancelbill")).booleanValue();

    // Exactly one bill-type header set is added, chosen in this priority: cancellation, then
    // interim when the header has document number 0, then copy, then a normal bill.
    if (iscancel) {
      final DataSet cancel = new DataSetImpl("header.cancel");

      // An old bill number that is missing or 0 is not printed, while the old bill date is printed
      // through toString whenever it is present.
      int billnr = 0;
      if (params.get("oldbillnumber") != null)
        billnr = new Integer("" + params.get("oldbillnumber")).intValue();

      if (billnr != 0)
        cancel.put("bill.oldbillnumber","" + billnr);

      if (params.get("oldbilldate") != null)
        cancel.put("bill.oldbilldate",params.get("oldbilldate").toString());

      this.addMetaData(cancel);
    }
    else if (tableheader.getDocumentNumber() == 0) {
      final DataSet dsInvoiceInfo = new DataSetImpl("header.interim");
      this.addMetaData(dsInvoiceInfo);
    }
    else if (isCopy) {
      final DataSet dsInvoiceInfo = new DataSetImpl("header.copy");
      this.addMetaData(dsInvoiceInfo);
    }
    else {
      final DataSet dsInvoiceInfo = new DataSetImpl("header.bill");
      this.addMetaData(dsInvoiceInfo);
    }

    // Date and time patterns both come from master data; the header's document date is formatted
    // once with each pattern.
    final String df = MasterDataManagerImpl.getInstance().getDateFormat(appctx);
    final DateFormat dateFormat = new SimpleDateFormat(df);
    final String tf = MasterDataManagerImpl.getInstance().getTimeFormat(appctx);
    final DateFormat timeFormat = new SimpleDateFormat(tf);

    // ### Document Meta Data ###
    final DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx,sysnumber,docnumber,document.getDocumentType().toString(),addprinttime,document,printer,tableheader.getPagerNumber(),
        Long.valueOf(tableheader.getId()));

    // Without a document date, bill.date and bill.time stay unset, and the INSIKA header later
    // copies whatever dsdocu returns for them.
    if (tableheader.getDocumentDate() != null) {
      dsdocu.put("bill.date",dateFormat.format(tableheader.getDocumentDate()));
      dsdocu.put("bill.time",timeFormat.format(tableheader.getDocumentDate()));
    }
    // The parent bill number is resolved through the application context only when a parent id
    // exists.
    if (tableheader.getParentId() != null)
      dsdocu.put("bill.parentnumber","" + tableheader.getParentBillNumber(appctx));

    // The book date is formatted without a null check, so it must be set on the header.
    dsdocu.put("business.date",dateFormat.format(tableheader.getBookDate()));

    dsdocu.put("business.zcount","" + tableheader.getZCount());
    // Zero document and bill numbers count as absent and are left out; the z-count is written in
    // every case.
    if (tableheader.getDocumentNumber() != 0)
      dsdocu.put("document.number","" + tableheader.getDocumentNumber());
    if (tableheader.getBillnumber() != 0)
      dsdocu.put("bill.number","" + tableheader.getBillnumber());
    // trimToNull turns a blank or whitespace-only signature into null, so such a signature is left
    // out.
    if (StringUtils.trimToNull(tableheader.getSignature()) != null)
      dsdocu.put("bill.signature","" + tableheader.getSignature());

    this.addMetaData(dsdocu);

    // ### Meta Data for Printing (Address part) ###
    adress = tableheader.getDebitorText();
    final Debitor debitor = tableheader.getDebitor();

    // The address set is added when the text is non-blank or a debitor is attached. With only a
    // debitor present, the set is still added, and the address key is written whenever the text is
    // non-null, even if it is blank.
    if (StringUtils.trimToNull(adress) != null || debitor != null) {
      final DataSet adressSet = new DataSetImpl("header.address");
      if (adress != null)
        adressSet.put("address",adress);

      this.addMetaData(adressSet);
    }

    // ### Meta Data for Printing (Number of Persons)
    if (tableheader.getNumberOfAdults() != 0 || tableheader.getNumberOfKids() != 0 || tableheader.getNumberOfInfants() != 0) {
      final DataSet nbrpersons = new DataSetImpl("header.persons");
      nbrpersons.put("person.adults","" + tableheader.getNumberOfAdults());
      nbrpersons.put("person.kids","" + tableheader.getNumberOfKids());
      nbrpersons.put("person.infants","" + tableheader.getNumberOfInfants());

      this.addMetaData(nbrpersons);
    }

    // A waiter passed in params wins over the session's waiter; the chosen waiter feeds the
    // waiter, team and INSIKA sets below.
    Waiter waiter = null;
    if (params.get("waiter") != null)
      waiter = (Waiter)params.get("waiter");
    else
      waiter = session.getWaiter();

    if (params.get("masterwaiter") != null) {
      final Waiter masterwaiter = (Waiter)params.get("masterwaiter");
    }
    else {
      final Waiter masterwaiter = session.getMasterWaiter();
    }

    // ### Propagate Additional Organization Elements ###
    final DataSet headerorganizaion = GenericElements.getInstance().generateDSOrganisation(appctx);
    this.addMetaData(headerorganizaion);

    // ### Propagate Waiter Information ###
    final DataSet waiterds = GenericElements.getInstance().generateDSWaiter(appctx,waiter);
    this.addMetaData(waiterds);

    final DataSet waiterteam = GenericElements.getInstance().generateDSTeam(appctx,waiter);
    this.addMetaData(waiterteam);

    // ### Propagate Terminal Information ###
    if (params.get("insika") == null) {
      final DataSet terminal = GenericElements.getInstance().generateDSTerminal(appctx,session.getTerminal(),session
          .getSite(),null);
      this.addMetaData(terminal);
    }

    // ### Propagate Table information ###
    final DataSet dstableH = new DataSetImpl("header.table");
    dstableH.put("table.number",tableheader.getTableNumber());
    if (tableheader.getDescription() != null)
      dstableH.put("table.description",tableheader.getDescription());
    this.addMetaData(dstableH);

    // The pager number is printed as a plain int, and the set is added only when a pager is
    // assigned.
    if (tableheader.getPagerNumber() != null) {
      final DataSet pagerds = new DataSetImpl("header.pager");
      pagerds.put("pager.number","" + tableheader.getPagerNumber().intValue());
      this.addMetaData(pagerds);
    }

    // ### INSIKA ###
    if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {

      final DataSet dsInsikaVATHeader = new DataSetImpl("insika.bill.sum.vat");
      // The INSIKA table header is built only when INSIKA is active in master data, and it goes to
      // listInsika, not to the metadata list.
      final DataSet dsInsika = new DataSetImpl("insika.header.table");

      // Copies the already formatted date and time, so the INSIKA header uses the same master-data
      // patterns as the document set.
      dsInsika.put("bill.date",dsdocu.get("bill.date"));
      dsInsika.put("bill.time",dsdocu.get("bill.time"));

      // Waiter name and the person's number and names are added only when a waiter is known; the
      // person is read through the application context.
      if (waiter != null) {
        final NaturalPerson person = waiter.getPerson(appctx);
        dsInsika.put("waiter.name",waiter.getName(),false);
        dsInsika.put("person.number","" + person.getNumber(),false);
        dsInsika.put("person.firstname",person.getFirstName(),false);
        dsInsika.put("person.lastname",person.getLastName(),false);
      }

      this.addInsikaDs(dsInsika);
    }

  }

  /**
   * Adds the print-time header set first. BILL, NO_BILL and both compression types then get
   * detail, payment, summary and VAT sections, and any other bill type gets none. The rebate
   * summary is added to the article block for every bill type, after the detail rows.
   */
  private void createAllSectionsDs(final ApplicationContext appctx,final TableData[] tabledata,final TableHeader header,final BillType billtype,final boolean existFormatTender,final boolean iscumTenderInBill,final boolean is0Priceprint) {

    this.addMetaData(this.generateDsMetaData(appctx,header));

    switch (billtype) {
      case COMPRESSION_STANDARD:
      case BILL:
        this.generateDsDetailSum(appctx,tabledata,existFormatTender,billtype,iscumTenderInBill,is0Priceprint);
        break;
      case NO_BILL:
        this.generateDsDetailSum(appctx,tabledata,existFormatTender,billtype,iscumTenderInBill,is0Priceprint);
        break;
      case COMPRESSION_MODIFIED:
        this.generateDsDetailSum(appctx,tabledata,existFormatTender,billtype,iscumTenderInBill,is0Priceprint);
        break;
      default:
        break;
    }

    // Rebate rules summary
    this.addArticleBlock(this.addRebateRules(appctx,tabledata));

  }

  /**
   * Counts how often each rebate rule occurs across the three rebate slots of all rows, keyed by
   * rule id and weighted by the row count. Example: a row with count 3 carrying rule 7 in slot 1
   * and a row with count 2 carrying rule 7 in slot 2 give rule 7 a count of 5.
   */
  private DataSet addRebateRules(final ApplicationContext appctx,final TableData[] tabledata) {
    final Map<Integer,RebateRule> maprebatrules = new HashMap<Integer,RebateRule>();
    final Map<Integer,Long> maprebatrulescount = new HashMap<Integer,Long>();
    for (final TableData ts : tabledata) {

      if (ts.getRebate1() != null)
        this.addDsRebate(ts.getCount(),ts.getRebate1(),maprebatrules,maprebatrulescount);

      if (ts.getRebate2() != null)
        this.addDsRebate(ts.getCount(),ts.getRebate2(),maprebatrules,maprebatrulescount);

      if (ts.getRebate3() != null)
        this.addDsRebate(ts.getCount(),ts.getRebate3(),maprebatrules,maprebatrulescount);
    }

    DataSetImpl dsRebate = new DataSetImpl("bill.rebate");
    boolean filled = false;

    // Each rule gets its own set; all but the last are added here and the last one is returned.
    // That set is added to the article block even when no rebates exist.
    for (final Map.Entry<Integer,RebateRule> entry : maprebatrules.entrySet()) {
      if (entry != null && entry.getValue() != null) {
        final RebateRule rebate = entry.getValue();
        // The count map has an entry for every rule id in the rule map, because addDsRebate fills
        // both maps together.
        final long count = maprebatrulescount.get(entry.getKey()).longValue();

        if (filled) {
          this.addArticleBlock(dsRebate);
          dsRebate = new DataSetImpl("bill.rebate");
        }
        filled = true;

        dsRebate.put("rebate.name",rebate.getName());
        dsRebate.put("rebate.label",rebate.getLabel());
        // The count is printed as a plain decimal integer without grouping.
        dsRebate.put("rebate.count",String.format("%d",Long.valueOf(count)));
      }

    }

    return dsRebate;
  }

  /**
   * Keeps both maps in step. The first sighting of a rule id stores the rule and its count; later
   * sightings only add to the count, so the rule object printed is the first one seen for that id.
   */
  private void addDsRebate(final long count,final RebateRule rebateRule,final Map<Integer,RebateRule> maprebatrules,final Map<Integer,Long> maprebatrulescountRebateRule) {

    if (maprebatrules.containsKey(rebateRule.getId())) {
      long anzahl = maprebatrulescountRebateRule.get(rebateRule.getId()).longValue();
      anzahl += count;
      maprebatrulescountRebateRule.put(rebateRule.getId(),anzahl);
    }
    else {
      maprebatrules.put(rebateRule.getId(),rebateRule);
      maprebatrulescountRebateRule.put(rebateRule.getId(),count);
    }

  }

  /**
   * Sorts the groups by the gross-category number of the main row's article and then by article
   * number, both ascending, and returns the list it was given.
   */
  private List<TableDataRefImpl> sortIt(final ApplicationContext appctx,final List<TableDataRefImpl> listArticle) {

    // Each comparison refreshes both detail categories from the persistence session, so sorting
    // issues refreshes per compared pair and needs a live session in appctx.
    final Comparator<TableDataRefImpl> comparator = new Comparator<TableDataRefImpl>() {
      private ApplicationContext appctx = null;

      @Override
      public int compare(final TableDataRefImpl o1,final TableDataRefImpl o2) {

        final DetailCategory o1detcat = o1.getMainTableData().getArticle().getDetailCategory();
        final DetailCategory o2detcat = o2.getMainTableData().getArticle().getDetailCategory();

        this.appctx.getPersistencySession().refresh(o1detcat);
        this.appctx.getPersistencySession().refresh(o2detcat);
        final int o1grossnr = o1detcat.getCategory().getGrossCategory().getNumber();
        final int o2grossnr = o2detcat.getCategory().getGrossCategory().getNumber();

        // Article numbers are compared only when gross categories tie. For example, gross 2 with
        // article 15 sorts before gross 2 with article 40, and after gross 1 with article 99.
        if (o1grossnr == o2grossnr) {
          if (o1.getMainTableData().getArticle().getNumber() == o2.getMainTableData().getArticle().getNumber())
            return 0;
          if (o1.getMainTableData().getArticle().getNumber() > o2.getMainTableData().getArticle().getNumber())
            return 1;
          if (o1.getMainTableData().getArticle().getNumber() < o2.getMainTableData().getArticle().getNumber())
            return -1;
          return 0;
        }

        if (o1grossnr > o2grossnr)
          return 1;

        return -1;
      }

      // initialize stores the context in the anonymous class and returns the comparator, because
      // an anonymous class cannot take constructor arguments.
      private Comparator<TableDataRefImpl> initialize(final ApplicationContext appctx) {
        this.appctx = appctx;
        return this;
      }
    }.initialize(appctx);

    if ("".isEmpty()) {
      // Collections.sort is stable, so groups with equal gross-category and article numbers keep
      // their compressed order.
      Collections.sort(listArticle,comparator);
      return listArticle;
    }
    else {
      final Map<Integer,List<TableDataRefImpl>> mapChainded = new HashMap<Integer,List<TableDataRefImpl>>();
      final List<TableDataRefImpl> retList = new ArrayList<TableDataRefImpl>();
      for (final TableDataRefImpl article : listArticle) {
        final int plnumber = article.getMainTableData().getSortOrder().getNumber();
        List<TableDataRefImpl> list;
        if (mapChainded.containsKey(plnumber)) {
          list = mapChainded.get(plnumber);
          list.add(article);
        }
        else {
          list = new ArrayList<TableDataRefImpl>();
          list.add(article);
        }
        mapChainded.put(plnumber,list);

      }
      for (final Integer key : mapChainded.keySet()) {
        final List<TableDataRefImpl> l = mapChainded.get(key);
        Collections.sort(l,comparator);
        retList.addAll(l);
      }

      return retList;

    }

  }

  /**
   * @param appctx
   * @param tabledatas
   * @param existFormatTender
   *          d.h. menu(tender der Articel Eigenschaften ignoriert
   */
  private void generateDsDetailSum(final ApplicationContext appctx,final TableData[] tabledatas,final boolean existFormatTender,final BillType billtype,final boolean iscumTenderInBill,final boolean is0Price) {

    // twoPlaces is the master-data number format used for every amount printed by this method and
    // its helpers.
    final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);

    // Collected payment sets are appended to listPayments in one batch at the end: per-row
    // payments first, then the summed non-sales finance types, then the captive-supply rebate
    // info.
    final List<DataSet> pays = new ArrayList<>();
    // Four maps keyed by VAT id (tax amount, Vat object, net sum and gross sum) are filled
    // together here and in articleSales, then read by createVatDataSets. The Vat object is stored
    // only on the first insert for an id.
    final Map<Integer,Double> fincancebalance = new HashMap<>();
    final Map<Integer,Vat> fincancename = new HashMap<>();
    final Map<Integer,Double> fincancenetto = new HashMap<>();
    final Map<Integer,Double> fincancebrutto = new HashMap<>();
    // Non-sales totals keyed by finance-type number and by finance-category number; only the type
    // map is printed, as payment sets.
    final Map<Integer,Double> nsfincancetype = new HashMap<>();
    final Map<Integer,Double> nsfincancecat = new HashMap<>();

    // Left holds the running total of printed article amounts. Right holds the running payment
    // total, where each payment adds its absolute amount times its finance type's clearing factor.
    // The summary saldo is left plus right.
    Pair<Double,Double> pairsum = new Pair<Double,Double>(0.0,0.0);

    // Running net total of every row that passes the payment check, used for the summary's net
    // sum.
    double vatsumnetto = 0.0;

    // Captive-supply totals keyed by captive-supply finance-type number, holding that type's name
    // and summed printed balance.
    final Map<Integer,Pair<String,Double>> rabatte = new HashMap<Integer,Pair<String,Double>>();

    // Groups the rows into main rows with their referenced rows, then sorts the groups by gross
    // category and article number.
    List<TableDataRefImpl> tdrefs = CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx,tabledatas);

    tdrefs = this.sortIt(appctx,tdrefs);

    for (final TableDataRefImpl chainedItem : tdrefs) {
      // ist nur das eine Artikel auch mit Rabatt oder mehrer mit VAT??
      final List<TableData> articles = new ArrayList<TableData>();
      // The main row is added first, so index 0 and mainarticle are the same object, followed by
      // its referenced rows.
      articles.add(chainedItem.getMainTableData());
      articles.addAll(chainedItem.getRefTableData());

      if (articles == null || articles.size() == 0)
        continue;

      final TableData mainarticle = articles.get(0);
      int level = 0;

      for (final TableData row : articles) {

        int i;
        level = 0;
        // The finance type is refreshed before the checks below read any of its fields.
        appctx.getPersistencySession().refresh(row.getFinanceType());

        final boolean isVoucher = row.isVoucher();

        // Relevant for Printing??
        if (row.isRelevantForBilling()) {

          // Referenced rows get level 1, which getArticelDataSet prints as level.number and uses
          // to drop non-tender sub rows. Rows not relevant for billing are skipped before any
          // total changes.
          if (!row.equals(mainarticle))
            level = 1;

        }
        else
          continue;

        Pair<Double,Double> pairbalance;

        // For a course compilation whose main row has a print unit price, the printed amounts are
        // this row's course unit price times its count, with that price as the unit price.
        // Otherwise the row's balance and unit price are used. VAT is always taken from the stored
        // balance, kept separately in pairvatbalance.
        if (mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION && mainarticle.getCourseUnitPricePrint() != 0)
          pairbalance = new Pair<Double,Double>(MathImpl.getInstance().convert(appctx,Long.valueOf(row.getCourseUnitPricePrint() * row.getCount())), MathImpl.getInstance().convert(appctx,Long.valueOf(row.getCourseUnitPricePrint())));
        else
          // zum Printen
          pairbalance = new Pair<Double,Double>(MathImpl.getInstance().convert(appctx,Long.valueOf(row.getBalance())), MathImpl.getInstance().convert(appctx,Long.valueOf(row.getPricePerUnit())));

        // zum Rechenen wg. Rabatte bei VAT
        final Pair<Double,Double> pairvatbalance = new Pair<Double,Double>(MathImpl.getInstance().convert(appctx,Long.valueOf(row.getBalance())), MathImpl.getInstance().convert(appctx,Long.valueOf(row.getPricePerUnit())));

        // A row tied to a captive-supply finance type adds its printed total to rabatte, which is
        // printed later as rebate info; the row still goes through all the checks that follow.
        if (row.getCaptiveSupplyfinanceType() != null)
          this.captiveSupply(row,pairbalance.getR().doubleValue(),rabatte);

        // Payment-like rows go to inPayments. A return of 0 ends this row there, and a return of 1
        // (a voucher with a real article) lets it continue as an article too.
        if (this.isInPayments(row)) {
          i = this.inPayments(appctx,row,pairbalance.getR().doubleValue(),pairsum,twoPlaces,isVoucher,pays);
          if (i == 0)
            continue;
        }

        // Only rows that get this far add to the printed article total, so non-voucher payments
        // never count in it.
        pairsum.setL(pairsum.getL().doubleValue() + pairbalance.getL().doubleValue());

        // The VAT factor is stored as a scaled long and converted to a percent, and VAT is
        // extracted from the gross balance. Example: gross 119.00 at 19 percent gives VAT 119 /
        // 119 * 19 = 19.00 and net 100.00.
        final double vatPercent = MathImpl.getInstance().convert(appctx,Long.valueOf(row.getVat().getFactor()));

        final double vatumsatz = pairvatbalance.getL().doubleValue() / (100.0 + vatPercent) * vatPercent;
        final double vatnetto = pairvatbalance.getL().doubleValue() - vatumsatz;
        final double vatbrutto = pairvatbalance.getL().doubleValue();

        // The net total counts every row that reaches this point, including non-sales sub rows
        // that articleNonSales later drops with a 0.
        vatsumnetto = vatsumnetto + vatnetto;

        // Non-sales rows are those whose finance type lies outside the sales category and that
        // have a real, non-voucher article.
        if (this.isArticleNonSales(row)) {
          i = this.articleNonSales(appctx,row,mainarticle,nsfincancetype,nsfincancecat,articles,iscumTenderInBill,pairbalance,existFormatTender,
              level);
          // A 0 means the sub row was folded into its main row, so it adds no VAT amounts and no
          // page header or footer.
          if (i == 0)
            continue;

          // VAT sums accumulate per VAT id only when one of the values is non-zero, so a
          // zero-rate, zero-amount row creates no VAT line. Sold rows go through the same
          // accumulation in articleSales.
          if (vatnetto != 0.0 || vatbrutto != 0.0 || vatPercent != 0.0)
            if (fincancebalance.containsKey(row.getVat().getId())) {
              final double sumbalance = fincancebalance.get(row.getVat().getId()).doubleValue() + vatumsatz;

              final double sumnetto = fincancenetto.get(row.getVat().getId()).doubleValue() + vatnetto;

              final double sumbrutto = fincancebrutto.get(row.getVat().getId()).doubleValue() + vatbrutto;

              fincancebalance.put(row.getVat().getId(),sumbalance);
              fincancenetto.put(row.getVat().getId(),sumnetto);
              fincancebrutto.put(row.getVat().getId(),sumbrutto);
            }
            else {
              fincancebalance.put(row.getVat().getId(),vatumsatz);
              fincancename.put(row.getVat().getId(),row.getVat());

              fincancenetto.put(row.getVat().getId(),vatnetto);
              fincancebrutto.put(row.getVat().getId(),vatbrutto);
            }

          // Page header and footer sets carry the running article total up to this row, so each
          // listed non-sales row adds this pair to the article block after its own detail set.
          final DataSet dsDetailPageHeader = new DataSetImpl("bill.detail.pageheader");
          dsDetailPageHeader.put("article.balance",twoPlaces.format(pairsum.getL()));
          this.addArticleBlock(dsDetailPageHeader);

          final DataSet dsDetailPageFooter = new DataSetImpl("bill.detail.pagefooter");
          dsDetailPageFooter.put("article.balance",twoPlaces.format(pairsum.getL()));
          this.addArticleBlock(dsDetailPageFooter);

          continue;

        }
        else {// article sold

          Boolean is0PricePrinting = is0Price;

          // The zero-price flag from the document is replaced per group, and forced off when RKSV
          // is active and a row name in the group starts with RKSV_.
          is0PricePrinting = this.rksvIs0PricePrinting(appctx,articles,is0Price);

          i = this.articleSales(appctx,row,mainarticle,pairbalance,pairvatbalance,is0PricePrinting,iscumTenderInBill,existFormatTender,
              level,articles,tdrefs,fincancebalance,fincancename,fincancenetto,fincancebrutto);

          // -1 from articleSales stops the remaining rows of this group; the outer loop still
          // continues with the next group.
          if (i == -1)
            break;

        }
      }

    }
    // ### Bezahlarten summiert ###
    for (final Integer nsftnr : nsfincancetype.keySet()) {

      // Each non-sales finance-type total becomes a payment set. If the finance type cannot be
      // read, the NullPointerException is caught and the placeholder name is printed instead.
      String name = "";
      try {
        name = FinanceTypeDao.getInstance().readByNumber(appctx,nsftnr).getName();
      } catch (final NullPointerException e) {
        name = "undefinied";
      }

      final DataSet dsPayment = new DataSetImpl("bill.sum.payment");
      dsPayment.put("payment.name",name);
      dsPayment.put("payment.balance",twoPlaces.format(nsfincancetype.get(nsftnr)));
      dsPayment.put("currency",I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());

      pays.add(dsPayment);
    }

    // Captive-supply totals follow the payments as rebate-info sets holding the type name and its
    // summed balance.
    for (final Map.Entry<Integer,Pair<String,Double>> entry : rabatte.entrySet()) {
      entry.getKey().intValue();
      final Pair<String,Double> name = entry.getValue();

      final DataSetImpl s = new DataSetImpl("bill.sum.rabattinfo");
      s.put("payment.name",name.getL());
      s.put("payment.balance",twoPlaces.format(name.getR()));

      pays.add(s);
    }

    // ### Summary ###
    final DataSet dsSum = new DataSetImpl("bill.summary");

    // When the master-data value round is the string true, the net, article and saldo totals are
    // rounded to 0.05 steps by round5; otherwise they are formatted with twoPlaces.
    if (MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"round") != null && MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"round").equals("true")) {
      dsSum.put("article.balancenetto.sum",round5(Double.valueOf(vatsumnetto)));
      dsSum.put("article.balance.sum",round5(pairsum.getL()));
      dsSum.put("article.balance.saldo",round5(Double.valueOf(pairsum.getL().doubleValue() + pairsum.getR().doubleValue())));
    }
    else {
      dsSum.put("article.balancenetto.sum",twoPlaces.format(vatsumnetto));
      dsSum.put("article.balance.sum",twoPlaces.format(pairsum.getL()));
      dsSum.put("article.balance.saldo",twoPlaces.format(pairsum.getL() + pairsum.getR()));
    }

    dsSum.put("currency",I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());
    Double factor = null;

    // A missing or non-numeric "factor", or a missing "currency2", leaves the second currency out.
    try {
      factor = Double.valueOf(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"factor"));
    } catch (final NumberFormatException | NullPointerException e) {
    }

    // The second currency is also left out when currency2 equals the literal Keine Zuordnung.
    if (factor != null && MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2") != null) {
      if (!MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2").toString().equals("Keine Zuordnung")) {
        final DecimalFormat onePlaces = MasterDataManagerImpl.getInstance().getFloatingPointOne(appctx);
        // The converted amount is the article total times the factor; it is formatted with the
        // one-place format and then gets a literal 0 appended.
        dsSum.put("article.currency2.balance.sum",onePlaces.format(pairsum.getL() * factor.doubleValue()).concat("0"));
        dsSum.put("currency2",MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2").toString());
        dsSum.put("currency2.factor",twoPlaces.format(factor));
      }
    }

    // The summary, payments and VAT sets are written after all groups, so they reflect every row
    // processed above.
    this.addSummaryDs(dsSum);

    // ### Payments ###
    this.addPaymentsDs(pays);

    // ### VAT ###
    this.createVatDataSets(appctx,fincancebalance,fincancename,fincancenetto,fincancebrutto);
  }

  /**
   * Returns the caller's flag unchanged unless RKSV is active and a row's article name starts with
   * RKSV_; in that case zero-price suppression is turned off for the group. Every article name in
   * the group must be non-null when RKSV is active.
   */
  private boolean rksvIs0PricePrinting(final ApplicationContext appctx,final List<TableData> articles,final boolean is0PricePrinting) {
    boolean result = is0PricePrinting;

    if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
      for (final TableData td : articles)
        if (td.getArticleName().startsWith("RKSV_"))
          return false;

    return result;

  }

  /**
   * Wraps a single VAT in a list and delegates to the list-based overload.
   */
  private DataSet getArticelDataSet(final ApplicationContext appctx,final TableData row,final double balance,final double balanceUnit,final Vat vat,final int level,final boolean tender,final boolean isMenu) {
    final List<Vat> vats = new ArrayList<>();
    vats.add(vat);

    return this.getArticelDataSet(appctx,row,balance,balanceUnit,vats,level,tender,isMenu);
  }

  /**
   * Builds one detail set for a row and, when INSIKA is active, a matching INSIKA article set.
   * Returns null for a non-tender sub row unless the main article is a menu (course compilation)
   * and the balance is non-zero. No INSIKA set is made in that case, because the return comes
   * before it is built.
   */
  private DataSet getArticelDataSet(final ApplicationContext appctx,final TableData row,final double balance,final double balanceUnit,final List<Vat> vats,final int level,final boolean tender,final boolean isMenuTender) {

    final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);

    DataSet dsDetail = null;

    // The article's finance type is read first. If that throws, the article is refreshed from the
    // persistence session before the check below reads it again.
    try {
      if (row.getArticle().getFinanceType().getNumber() == BillGenerateSections.STORNONUMBER) {
      }
    } catch (final Exception e) {
      final SalesArticle sa = row.getArticle();
      appctx.getPersistencySession().refresh(sa);
    }

    if (row.getArticle().getFinanceType().getNumber() == BillGenerateSections.STORNONUMBER) {

      // Cancellation rows print the reason read by the row's cancellation reason number, and the
      // tender flag does not change their data set name.
      dsDetail = new DataSetImpl("bill.detail.cancellation");
      final CancellationReason reason = (CancellationReason)CancellationReasonDao.getInstance().readByNumber(appctx,row.getCancellationReason());
      dsDetail.put("cancellation.reason",reason.getName());
    }
    else if (tender)
      dsDetail = new DataSetImpl("bill.detail.tender");
    else
      dsDetail = new DataSetImpl("bill.detail.detail");

    // Example: a level-1 sub row that is not a tender line returns null here unless the main
    // article is a course compilation and its balance is non-zero.
    if (!tender && level > 0)
      if (!isMenuTender || balance == 0.0)
        return null;

    // Only price levels above 1 are printed; level 1 or no level leaves the keys out.
    if (row.getPriceLevel() != null && row.getPriceLevel().getNumber() > 1) {
      dsDetail.put("pricelevel.number","" + row.getPriceLevel().getNumber());
      dsDetail.put("pricelevel.name",row.getPriceLevel().getName());
    }

    // A positive sort order wins. Otherwise the course definition's name and number are used, and
    // blank values are written when neither exists or a link in the course chain is null.
    if (row.getSortOrder() != null && row.getSortOrder().getNumber() > 0) {
      dsDetail.put("sortorder.number","" + row.getSortOrder().getNumber());
      dsDetail.put("sortorder.name",row.getSortOrder().getName());
    }
    else if (row.getCoursedefEntry() != null) {
      try {
        dsDetail.put("sortorder.name",row.getCoursedefEntry().getCourseDefinition().getCourseName());
        dsDetail.put("sortorder.number","" + row.getCoursedefEntry().getCourseDefinition().getCourseNumber());
      } catch (final NullPointerException e) {
        dsDetail.put("sortorder.number","");
        dsDetail.put("sortorder.name","");
      }
    }
    else {
      dsDetail.put("sortorder.number","");
      dsDetail.put("sortorder.name","");
    }

    if (level > 0)
      dsDetail.put("level.number","" + level);

    dsDetail.put("article.count","" + row.getCount());

    if (row.getSite() != null) {

      dsDetail.put("site.name",row.getSite().getName());
      dsDetail.put("site.number",row.getSite().getName());
    }

    if (row.getSituation() != null) {
      dsDetail.put("situation.name",row.getSituation().getName());
      dsDetail.put("situation.number",row.getSituation().getName());
    }

    // A zero balance prints a single space, so the key is still present for the layout.
    if (balance != 0.0)
      dsDetail.put("article.balance",twoPlaces.format(balance));
    else
      dsDetail.put("article.balance"," ");

    // Net and VAT figures are printed only when there is exactly one VAT, so a mixed-VAT main row
    // gets neither. At a rate of zero or below, net equals gross and VAT stays 0. Example: balance
    // 11.90 and unit 5.95 at 19 percent give VAT 1.90, net 10.00 and unit net 5.00.
    if (vats.size() == 1) {
      final double vatPercent = MathImpl.getInstance().convert(appctx,Long.valueOf(vats.get(0).getFactor()));

      double balancenetto = balance;
      double vatbalance = 0.0;

      double balancenettoUP = balanceUnit;
      double vatbalanceUP = 0.0;

      if (vatPercent > 0.0) {
        vatbalance = balance / (100.0 + vatPercent) * vatPercent;
        balancenetto = balance - vatbalance;

        vatbalanceUP = balanceUnit / (100.0 + vatPercent) * vatPercent;
        balancenettoUP = balanceUnit - vatbalanceUP;
      }

      dsDetail.put("article.balanceUnitNetto",twoPlaces.format(balancenettoUP));
      dsDetail.put("article.vatbalance",twoPlaces.format(vatbalance));
      dsDetail.put("article.balancenetto",twoPlaces.format(balancenetto));

    }

    // Captive-supply rows and rows whose article number is 0 print the row's own article name
    // instead of the article's master name.
    dsDetail.put("article.name",row.getCaptiveSupplyfinanceType() != null ? row.getArticleName() : row.getArticle().getName());

    if (row.getArticle().getNumber() == 0)
      dsDetail.put("article.name",row.getArticleName());

    // Each of the five alternative article names is copied only when it is set.
    if (row.getArticle().getName1() != null)
      dsDetail.put("article.name1",row.getArticle().getName1());
    if (row.getArticle().getName2() != null)
      dsDetail.put("article.name2",row.getArticle().getName2());
    if (row.getArticle().getName3() != null)
      dsDetail.put("article.name3",row.getArticle().getName3());
    if (row.getArticle().getName4() != null)
      dsDetail.put("article.name4",row.getArticle().getName4());
    if (row.getArticle().getName5() != null)
      dsDetail.put("article.name5",row.getArticle().getName5());

    dsDetail.put("article.number","" + row.getArticle().getNumber());

    // With a non-zero unit price and a count above 1, the VAT factor and name are printed for a
    // single VAT; otherwise the row's own VAT label is written.
    if (balanceUnit != 0.0 && row.getCount() > 1) {
      if (vats.size() == 1) {
        dsDetail.put("vat.factor",twoPlaces.format(MathImpl.getInstance().convert(appctx,Long.valueOf(vats.get(0).getFactor()))));
        dsDetail.put("vat.name","" + vats.get(0).getName());
      }

    }
    else
      dsDetail.put("vat.label",row.getVat().getLabel());

    // Whenever the list is non-empty, vat.label is overwritten with the concatenated labels of all
    // given VATs, so labels A and B print as AB.
    if (vats.size() > 0) {
      String label = "";
      for (final Vat v : vats)
        if (v.getLabel() != null)
          label += v.getLabel();

      dsDetail.put("vat.label",label);
    }

    // The unit price is shown only for counts above 1 with a non-zero price, because for a single
    // item it equals the balance.
    if (row.getCount() > 1 && balanceUnit != 0.0)
      dsDetail.put("article.balanceUnit",twoPlaces.format(balanceUnit));

    // Additional information is printed for ordinary articles but not for vouchers.
    if (row.getAdditionalInformation() != null)
      if (!row.isVoucher())
        dsDetail.put("addinfo",row.getAdditionalInformation());

    if (row.getArticle().getInstructions() != null)
      dsDetail.put("article.instructions",row.getArticle().getInstructions());

    // ### INSIKA ###
    if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {

      final DataSetImpl dsInsikaVATHeader = new DataSetImpl("insika.bill.sum.vat");
      // The INSIKA article set copies the values already formatted into dsDetail, so keys missing
      // there (such as net values for multi-VAT rows) are copied as whatever get returns. The VAT
      // factor is taken from the row's own VAT.
      final DataSet dsInsika = new DataSetImpl("insika.bill.article");

      dsInsika.put("article.count",dsDetail.get("article.count"));
      dsInsika.put("article.balance",dsDetail.get("article.balance"));
      dsInsika.put("article.vatbalance",dsDetail.get("article.vatbalance"));
      dsInsika.put("vat.label",dsDetail.get("vat.label"));
      dsInsika.put("vat.factor",twoPlaces.format(MathImpl.getInstance().convert(appctx,Long.valueOf(row.getVat().getFactor()))));
      dsInsika.put("article.balancenetto",dsDetail.get("article.balancenetto"));
      dsInsika.put("article.name",row.getArticle().getName(),false);

      this.addInsikaDs(dsInsika);
    }

    return dsDetail;

  }

  /**
   * Builds the detail set for a non-sales row that is partially cleared. The balance is price per
   * unit times count times amount, converted with convertTwice; the unit price uses a single
   * convert. Unlike the total accumulated in articleNonSales, this printed balance includes the
   * count, and a zero balance or unit price leaves that key out.
   */
  private DataSet createArticlenonSalesDS(final ApplicationContext appctx,final TableData row) {
    final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
    final DataSet articelNonSales = new DataSetImpl("bill.detail.articlenonsales");

    articelNonSales.put("article.count","" + row.getCount());
    if (row.getAdditionalInformation() != null)
      articelNonSales.put("addinfo",row.getAdditionalInformation());

    double balancensales = 0.0;

    final double balanceUnitnsales = MathImpl.getInstance().convert(appctx,Long.valueOf(row.getPricePerUnit()));

    final long gesprice = row.getPricePerUnit() * row.getCount();

    if (gesprice != 0) {
      final long test = gesprice * row.getAmount();
      balancensales = MathImpl.getInstance().convertTwice(appctx,Long.valueOf(test));
    }
    if (balancensales != 0.0)
      articelNonSales.put("article.balance",twoPlaces.format(balancensales));
    articelNonSales.put("article.name",row.getArticle().getName());

    if (balanceUnitnsales != 0.0)
      articelNonSales.put("article.balanceUnit",twoPlaces.format(balanceUnitnsales));
    articelNonSales.put("financetype.name",row.getFinanceType().getName());

    return articelNonSales;
  }

  /**
   * Writes one VAT header set, then one set per VAT id in the tax map with tax, net and gross
   * sums, in HashMap order. The other maps share those keys because they are filled together. When
   * INSIKA is active, each VAT line also gets an INSIKA copy that includes the VAT factor.
   */
  private void createVatDataSets(final ApplicationContext appctx,final Map<Integer,Double> fincancebalance,final Map<Integer,Vat> fincancename,final Map<Integer,Double> fincancenetto,final Map<Integer,Double> fincancebrutto) {

    final DecimalFormat decformat = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);

    final DataSet dsVatsHeader = new DataSetImpl("bill.sum.vatheader");
    this.addVatBlockDs(dsVatsHeader);

    for (final Integer vatid : fincancebalance.keySet()) {

      final DataSet dsVats = new DataSetImpl("bill.sum.vat");

      dsVats.put("vat.name",fincancename.get(vatid).getName());
      dsVats.put("vat.label",fincancename.get(vatid).getLabel());
      dsVats.put("vat.balance",decformat.format(fincancebalance.get(vatid)));
      dsVats.put("vat.netto",decformat.format(fincancenetto.get(vatid)));
      dsVats.put("vat.brutto",decformat.format(fincancebrutto.get(vatid)));

      this.addVatBlockDs(dsVats);

      if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {

        final DataSet dsInsikaVats = new DataSetImpl("insika.bill.sum.vat");

        final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);

        dsInsikaVats.put("vat.name",fincancename.get(vatid).getName());
        dsInsikaVats.put("vat.label",fincancename.get(vatid).getLabel());
        dsInsikaVats.put("vat.balance",decformat.format(fincancebalance.get(vatid)));
        dsInsikaVats.put("vat.netto",decformat.format(fincancenetto.get(vatid)));
        dsInsikaVats.put("vat.brutto",decformat.format(fincancebrutto.get(vatid)));

        dsInsikaVats.put("vat.factor",twoPlaces.format(MathImpl.getInstance().convert(appctx,Long.valueOf(fincancename.get(vatid).getFactor()))));

        this.addInsikaDs(dsInsikaVats);
      }
    }

  }

  /**
   * Stamps the current date and time, which is the print time rather than the document time, in
   * master-data formats. A missing header returns null, which addMetaData drops.
   */
  private DataSet generateDsMetaData(final ApplicationContext appctx,final TableHeader header) {

    final DataSet dsHeader = new DataSetImpl("bill.detail.header");

    if (header == null)
      return null;

    final DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
    final DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));

    dsHeader.put("time.date",dateFormat.format(new Date()));
    dsHeader.put("time.time",timeFormat.format(new Date()));

    return dsHeader;
  }

  /**
   * Looks through the format criteria of every document section for an equality criterion on the
   * field type whose value contains bill.detail.tender; the first match returns true.
   */
  private boolean existTender(final ApplicationContext appctx,final Document document) {
    boolean existTender = false;

    final List<DocumentSection> secs = document.getSections();
    for (final DocumentSection docsec : secs) {
      final String[] formats = FormatManagerImpl.getInstance().getCriterias(appctx,document,docsec);

      for (final String f1 : formats) {
        final String criteriaXml = f1;
        // substringBetween returns null when this exact XML prefix is missing, so criteria written
        // in any other form are not matched.
        final String key = StringUtils.substringBetween(criteriaXml,"<eqCriteria><field>type</field><value class=\"java.lang.String\">","</value>");

        if (key != null)
          if (key.contains("bill.detail.tender")) {
            existTender = true;
            return true;
          }
      }

    }

    return existTender;

  }

  /**
   * Classifies a row as a payment. Cover-charge finance types never are; rows without an article
   * or with article id 0 always are; real articles are only when they are vouchers. The row's
   * finance type must be non-null because it is read first.
   */
  private boolean isInPayments(final TableData row) {

    if (row.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE)
      return false;
    if (row.getArticle() == null)
      return true;

    if (row.getArticle().getId() != 0)
      if (!row.isVoucher())
        return false;

    return true;

  }

  /**
   * True only for a row whose finance category is not sales and whose article is real (id
   * non-zero) and not a voucher; a null finance type or article gives false.
   */
  private boolean isArticleNonSales(final TableData row) {

    if (row.getFinanceType() != null)
      if (row.getFinanceType().getCategory().getType() != FinanceCategoryType.SALES)
        if (row.getArticle() != null)
          if (row.getArticle().getId() != 0) {
            if (row.isVoucher())
              return false;
            return true;
          }
    return false;

  }

  // ############## getter for Sections ##########

  public DataSet[] getMetaData() {
    // Each getter returns a new array, so later additions to the list do not show up in an array
    // already returned.
    return this.listMetadata.toArray(new DataSet[this.listMetadata.size()]);
  }

  /**
   * Null sets are ignored here and in the VAT adder, while the article, summary and INSIKA adders
   * add whatever they receive.
   */
  private void addMetaData(final DataSet generateDsMetaData) {
    if (generateDsMetaData != null)
      this.listMetadata.add(generateDsMetaData);
  }

  public DataSet[] getVatBlock() {
    return this.listVatBlock.toArray(new DataSet[this.listVatBlock.size()]);
  }

  private void addVatBlockDs(final DataSet dsVats) {
    if (dsVats != null)
      this.listVatBlock.add(dsVats);
  }

  private void addPaymentsDs(final List<DataSet> dsPayments) {
    this.listPayments.addAll(dsPayments);
  }

  public DataSet[] getPaymentsBlock() {
    return this.listPayments.toArray(new DataSet[this.listPayments.size()]);
  }

  private void addSummaryDs(final DataSet dsSummary) {
    this.listSummary.add(dsSummary);
  }

  public DataSet[] getSumBlock() {
    return this.listSummary.toArray(new DataSet[this.listSummary.size()]);
  }

  private void addArticleBlock(final DataSet artikleDetail) {
    this.listArticleDetailBlock.add(artikleDetail);
  }

  public DataSet[] getArticleBlock() {
    return this.listArticleDetailBlock.toArray(new DataSet[this.listArticleDetailBlock.size()]);
  }

  private void addInsikaDs(final DataSet insikaDetail) {
    this.listInsika.add(insikaDetail);
  }

  public DataSet[] getInsikaDs() {
    return this.listInsika.toArray(new DataSet[this.listInsika.size()]);
  }

  // ############## Funktions for Sections ##########

  // Captive Supply
  private void captiveSupply(final TableData row,final double balance,final Map<Integer,Pair<String,Double>> rabatte) {

    // Accumulates per captive-supply finance-type number. The stored pair is changed in place, so
    // the put only stores the same object again, and the name kept is the one from the first row
    // of that type. Example: balances 4.50 and 2.00 give 6.50.
    if (rabatte.containsKey(row.getCaptiveSupplyfinanceType().getNumber())) {
      final Pair<String,Double> d = rabatte.get(row.getCaptiveSupplyfinanceType().getNumber());
      d.setR(d.getR().doubleValue() + balance);
      rabatte.put(row.getCaptiveSupplyfinanceType().getNumber(),d);
    }
    else {
      final Pair<String,Double> d = new Pair<String,Double>(row.getCaptiveSupplyfinanceType().getName(),balance);
      rabatte.put(row.getCaptiveSupplyfinanceType().getNumber(),d);
    }
  }

  /**
   * Adds a payment set to pays for every row, but only a non-zero balance gets a name, amount and
   * currency, so a zero balance adds an empty set. Each payment adds its absolute amount times the
   * clearing factor to the right side of pairsum. Returns 1 only for vouchers with a real article,
   * so the caller goes on to treat them as articles; otherwise it returns 0.
   */
  private int inPayments(final ApplicationContext appctx,final TableData row,final double balance,final Pair<Double,Double> pairsum,final DecimalFormat twoPlaces,
      final boolean isVoucher,final List<DataSet> pays) {

    DataSet dsPayment = new DataSetImpl("bill.sum.payment");

    // Example: a balance of -20.00 with clearing factor 1 adds 20.00 to the payment total, because
    // the sign is dropped first.
    pairsum.setR(pairsum.getR().doubleValue() + Math.abs(balance) * ( row.getFinanceType().getClearingFactor()));

    if (balance != 0.0) {
      dsPayment.put("payment.name",row.getFinanceType().getName());

      // Uses the same master-data rounding flag as the summary, so payment lines and totals are
      // either both rounded to 0.05 or neither.
      if ("true".equals(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"round")))
        dsPayment.put("payment.balance",round5(Double.valueOf(Math.abs(balance))));
      else
        dsPayment.put("payment.balance",twoPlaces.format(Math.abs(balance)));

      dsPayment.put("currency",I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());

      if (row.getAdditionalInformation() != null)
        dsPayment.put("addinfo",row.getAdditionalInformation());

      if (row.getFinanceExtendedInfo() != null) {
        final FinanceExtendedInfo fei = row.getFinanceExtendedInfo();

        final DataSet dsextInfo = new DataSetImpl("bill.extendedInfo");
        dsextInfo.put("extendedInfo.balancepost","" + fei.getBalancePost());
        dsextInfo.put("extendedInfo.balancepre","" + fei.getBalancePre());
        dsextInfo.put("extendedInfo.account",fei.getAccountId());
        dsextInfo.put("extendedInfo.serviceprovidername",fei.getFinancialServiceProvider().getName());
        dsextInfo.put("bill.extendedInfo.serviceprovidernumber","" + fei.getFinancialServiceProvider().getNumber());

      }

    }

    pays.add(dsPayment);

    if (!isVoucher)
      return 0;

    if (row.getArticle() != null)
      if (row.getArticle().getId() != 0)
        return 1;

    return 0;
  }

  /**
   * Adds the row's value to the non-sales totals, keyed by the number and category number of the
   * article's finance type (0 when it has none). It then either lists the row as a non-sales
   * article, when the row's finance type does not clear exactly 100 percent, or prints it as a
   * normal detail line. Returns 0 only for a sub row folded into its main row, and 1 otherwise.
   */
  private int articleNonSales(final ApplicationContext appctx,final TableData row,final TableData mainarticle,final Map<Integer,Double> nsfincancetype,final Map<Integer,Double> nsfincancecat,
      final List<TableData> articles,final boolean iscumTenderInBill,final Pair<Double,Double> pairbalance,final boolean existFormatTender,int level) {

    int ftnr = 0;
    int fcatnr = 0;
    try {
      ftnr = row.getArticle().getFinanceType() == null ? 0 : row.getArticle().getFinanceType().getNumber();
      fcatnr = ftnr == 0 ? 0 : row.getArticle().getFinanceType().getCategory().getNumber();
    } catch (final NumberFormatException e) {
      ftnr = 0;
      fcatnr = 0;
    }

    double ftsnsumb = nsfincancetype.get(ftnr) == null ? 0 : nsfincancetype.get(ftnr).doubleValue();
    double fcatnssum = nsfincancecat.get(fcatnr) == null ? 0 : nsfincancecat.get(fcatnr).doubleValue();

    double balancensales = 0.0;

    // The accumulated total is price per unit times amount, converted twice; the row count is not
    // part of this product.
    final long gesprice = row.getPricePerUnit();

    if (gesprice != 0) {
      final long test = gesprice * row.getAmount();
      balancensales = MathImpl.getInstance().convertTwice(appctx,Long.valueOf(test));
    }

    ftsnsumb += balancensales;
    fcatnssum += balancensales;

    // Both totals are written back every time, so the first row of a type or category creates its
    // entry here.
    nsfincancetype.put(ftnr,ftsnsumb);
    nsfincancecat.put(fcatnr,fcatnssum);

    // partial clearing: list as non sales article
    if (MathImpl.getInstance().convert(appctx,Long.valueOf(row.getFinanceType().getClearingRelative())) != 100.0) {

      // The clearing ratio is converted like the other scaled values. Any value other than exactly
      // 100 lists the row through createArticlenonSalesDS, with no VAT-based detail line.
      final DataSet articelNonSales = this.createArticlenonSalesDS(appctx,row);
      this.addArticleBlock(articelNonSales);
    }
    else {
      // wenn nicht gewollt die artikel detailiert zu listen, werden die Preise von den Artikeln
      // alle auf den Hauptartikel Preis gesetzt.
      if (iscumTenderInBill) {
        // In cumulative mode each row's printed amounts are zeroed first, and only the main row
        // gets an amount back below, as the group sum.
        pairbalance.setL(0.0);
        pairbalance.setR(0.0);
      }

      if (row.equals(mainarticle)) {

        // The main row's total becomes the sum of all non-finance rows in the group, and its unit
        // price becomes that sum divided by the main row's count. Example: rows of 8.00 and 2.00
        // with count 2 give 10.00 and a unit price of 5.00.
        if (iscumTenderInBill) {

          pairbalance.setL(0.0);
          pairbalance.setR(0.0);

          final long count = row.getCount();

          for (final TableData row2 : articles)
            if (!row2.isFinance())
              pairbalance.setL(pairbalance.getL().doubleValue() + MathImpl.getInstance().convert(appctx,Long.valueOf(row2.getBalance())));

          pairbalance.setR(pairbalance.getL().doubleValue() / count);

        }

      }
      else if (level > 0)
        if (!existFormatTender) {
          // Without a tender format, a sub row with a zero balance, or any sub row in cumulative
          // mode, is dropped with 0; otherwise it is printed flat at level 0.
          if (row.getBalance() == 0 || iscumTenderInBill)
            return 0;
          level = 0;
        }

      // The main row's VAT is used for every row in the group, and the tender flag is true only
      // for sub rows when a tender format exists.
      final DataSet dsDetail = this.getArticelDataSet(appctx,row,pairbalance.getL().doubleValue(),pairbalance.getR().doubleValue(),mainarticle.getVat(),level,level > 0 && existFormatTender,mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION);

      if (dsDetail != null)
        this.addArticleBlock(dsDetail);

    }
    return 1;
  }

  /**
   * Adds the row's VAT to the per-VAT maps, applies the zero-price and cumulative rules, picks the
   * VATs to print and adds the detail set. Returns -1 to stop the rest of the group and 0 in every
   * other case, including when the row is suppressed.
   */
  private int articleSales(final ApplicationContext appctx,final TableData row,final TableData mainarticle,final Pair<Double,Double> pairbalance,final Pair<Double,Double> pairvatbalance,final boolean is0Price,
      final boolean iscumTenderInBill,final boolean existFormatTender,final int level,final List<TableData> articles,final List<TableDataRefImpl> tdrefs,final Map<Integer,Double> fincancebalance,
      final Map<Integer,Vat> fincancename,final Map<Integer,Double> fincancenetto,final Map<Integer,Double> fincancebrutto) {

    // ### Vat in Voucher/Tender mit auf Drüber Split ###

    final double vatPercent = MathImpl.getInstance().convert(appctx,Long.valueOf(row.getVat().getFactor()));
    // VAT is extracted from the gross balance before any zeroing or early return below, so
    // suppressed and folded rows still count in the VAT block.
    final double vatumsatz = pairvatbalance.getL().doubleValue() / (100.0 + vatPercent) * vatPercent;
    final double vatnetto = pairvatbalance.getL().doubleValue() - vatumsatz;
    final double vatbrutto = pairvatbalance.getL().doubleValue();

    if (vatnetto != 0.0 || vatbrutto != 0.0 || vatPercent != 0.0)
      if (fincancebalance.containsKey(row.getVat().getId())) {
        final double sumbalance = fincancebalance.get(row.getVat().getId()).doubleValue() + vatumsatz;

        final double sumnetto = fincancenetto.get(row.getVat().getId()).doubleValue() + vatnetto;

        final double sumbrutto = fincancebrutto.get(row.getVat().getId()).doubleValue() + vatbrutto;

        fincancebalance.put(row.getVat().getId(),sumbalance);
        fincancenetto.put(row.getVat().getId(),sumnetto);
        fincancebrutto.put(row.getVat().getId(),sumbrutto);
      }
      else {
        fincancebalance.put(row.getVat().getId(),vatumsatz);
        fincancename.put(row.getVat().getId(),row.getVat());

        fincancenetto.put(row.getVat().getId(),vatnetto);
        fincancebrutto.put(row.getVat().getId(),vatbrutto);
      }
    if (is0Price) {

      // With zero-price suppression, a row whose printed total and unit price are both zero, in a
      // bill with more than one group, is checked against the summed balances of the group's rows
      // from index 1 on. If that sum is zero too, the rest of the group is skipped (-1); otherwise
      // only this row is skipped (0).
      if (pairbalance.getL().doubleValue() == 0.0 && pairbalance.getR().doubleValue() == 0.0)
        if (tdrefs.size() > 1) {
          // sum of the referenced rows; stop when it is zero as well
          double b = 0.0;
          if (articles.size() > 0) {
            for (int i = 1;i < articles.size();i++)
              b += MathImpl.getInstance().convert(appctx,Long.valueOf(articles.get(i).getBalance()));

          }

          if (b == 0.0)
            return -1;
          else
            return 0;

        }
    }

    if (iscumTenderInBill) {
      // wenn nicht gewollt die artikel detailiert zu listen, werden die Preise von den Artikeln
      // alle auf den HAuptartikel Preis gesetzt.

      pairbalance.setL(0.0);
      pairbalance.setR(0.0);
    }

    final ArrayList<Vat> vatsused = new ArrayList<Vat>();
    // Amounts are gathered into the main row in cumulative mode, or when no tender format exists
    // and the row is not a course compilation.
    final boolean tenderPriceInMain = iscumTenderInBill || ( !existFormatTender && row.getArticle().getType() != SalesArticleType.COURSE_COMPILATION);
    if (row.equals(mainarticle)) {
      final List<Integer> vats = new ArrayList<Integer>();
      // wenn nicht gewollt die artikel detailiert zu listen, werden die Preise von den Artikeln
      // alle auf den Hauptartikel Preis gesetzt.
      if (tenderPriceInMain) {

        pairbalance.setL(0.0);
        pairbalance.setR(0.0);

        final long count = row.getCount();

        // Sums all non-finance rows, plus cover-charge rows that have a VAT and a non-zero
        // balance, and collects each distinct VAT by number so the line can show combined labels.
        // Example: a 10.00 main row at VAT A and a 3.00 sub row at VAT B give 13.00 labelled AB.
        for (final TableData row2 : articles)
          if (!row2.isFinance() || ( row2.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE && row2.getVat() != null && row2.getBalance() != 0)) {

            if (!vats.contains(row2.getVat().getNumber())) {
              vats.add(row2.getVat().getNumber());
              vatsused.add(row2.getVat());
            }

            pairbalance.setL(pairbalance.getL().doubleValue() + MathImpl.getInstance().convert(appctx,Long.valueOf(row2.getBalance())));

          }

        // The unit price is the group sum divided by the main row's count.
        pairbalance.setR(pairbalance.getL().doubleValue() / count);
      }
      else if (row.getArticle().getType() == SalesArticleType.COURSE_COMPILATION
          && row.getPricePerUnit() < row.getCourseUnitPricePrint()) {
        // For a course compilation priced below its print price, only the VATs of non-finance rows
        // with a non-zero balance whose unit price differs from the print price are collected. The
        // printed amounts stay as the caller computed them.
        for (final TableData row2 : articles)
          if (!row2.isFinance())
            if (row2.getVat() != null)
              if (row2.getBalance() != 0.0)
                if (!vats.contains(row2.getVat().getNumber())) {
                  if (row2.getPricePerUnit() != row2.getCourseUnitPricePrint()) {
                    vats.add(row2.getVat().getNumber());
                    vatsused.add(row2.getVat());
                  }
                }
      }
      // das ist der nicht summierungs Fall
      else
        vatsused.add(row.getVat());

    }
    else if (!iscumTenderInBill)
      // bleibt nur die Detail Ausgabe
      if (pairbalance.getL().doubleValue() != 0.0)
        vatsused.add(row.getVat());

    // Rows zeroed above, such as sub rows in cumulative mode, are suppressed here when zero-price
    // suppression is on and the bill has more than one group.
    if (is0Price)
      // nur Ungleich 0 Umsätze Anzeigen.
      if (pairbalance.getL().doubleValue() == 0.0 && pairbalance.getR().doubleValue() == 0.0)
        if (tdrefs.size() > 1)
          return 0;

    // Sub rows are printed as tender lines only when a tender format exists; any other sub row
    // goes through the null rule in getArticelDataSet.
    final DataSet dsDetail = this.getArticelDataSet(appctx,row,pairbalance.getL().doubleValue(),pairbalance.getR().doubleValue(),vatsused,level,level > 0 && existFormatTender,
        mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION);

    if (dsDetail != null)
      this.addArticleBlock(dsDetail);
    return 0;
  }

  /**
   * Rounds to steps of 0.05 when the value divided by 5 shows three or more decimals in its Double
   * string; otherwise it formats the input unchanged. Example: 12.37 / 5 = 2.474, times 100 =
   * 247.4, rounded to 247, times 5 = 1235, divided by 100 = 12.35, printed as 12,35. 12.50 / 5 =
   * 2.5 has one decimal, so 12,50 is printed directly.
   */
  private String round5(final Double d) {
    // The separators are set here instead of taken from master data, so this method prints comma
    // decimals and dot grouping whatever the configured format is.
    final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
    otherSymbols.setDecimalSeparator(',');
    otherSymbols.setGroupingSeparator('.');
    final DecimalFormat df = new DecimalFormat("###,##0.00",otherSymbols);

    // durch 5
    Double ret = d / 5;

    // nur die nach dem Komma?
    if (StringUtils.substringAfter(ret.toString(),".").length() >= 3) {
      // 5er Rundungen
      ret = ret * 100;
      // Math.round works on hundredths of the fifth, and multiplying by 5 maps them back to whole
      // cents, so the result is a multiple of 0.05.
      ret = (Math.round(ret) * 5) / 100.0;
      return df.format(ret);
    }
    else
      return df.format(d);

  }

}

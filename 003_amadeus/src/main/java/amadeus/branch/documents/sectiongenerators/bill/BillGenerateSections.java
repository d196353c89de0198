/*
 * Builds every data set a printed bill needs when the object is constructed, and keeps them in six
 * lists that the public getters hand out as arrays. The constructor reads the session, table
 * header, rows and flags from the parameter map and writes the header sets through
 * createMetaDataDocument. It totals captive-supply rows per finance type before compressing the
 * rows, then appends one extra row for each such type. createAllSectionsDs then calls
 * generateDsDetailSum, which walks each compressed main row with its referenced rows, sends every
 * row down a payment, non-sales or sales path, and fills running sums in maps and Pair objects
 * that it passes to those paths. Summary, payment and VAT sets are written only after all rows are
 * processed, because they show those totals; the getters are meant to be read after construction.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generates the data sets for the sections of a bill document
 * from the table header, the table data and the bill type.
 */
public final  class BillGenerateSections {
/*************************************************************************************************************************
* local variables and classes
**************************************************************************************************************************/

	/**
	 * Finance type number of cancellation items
	 */
	private static int STORNONUMBER = 11;
	
	/**
	* Data for Metadata 
	*/
	private final List<DataSet> listMetadata = new ArrayList<DataSet>();
		
	/**
	* Data for Vat Block ( One Main Block and n - levels )
	*/ 
	private final List<DataSet> listVatBlock = new ArrayList<DataSet>();
	

	/**
	* Data for Payments ( one Main Block)
	*/ 
	private final List<DataSet> listPayments = new ArrayList<DataSet>();
	
	/**
	* Data for Summary ( one Main Block and 0 - n Levels)
	*/ 
	private final List<DataSet> listSummary = new ArrayList<DataSet>();
			
	/**
	 * Data for the article detail block
	 */
	private final List<DataSet> listArticleDetailBlock = new  ArrayList<DataSet>();
	
	/**
	 * Holds the INSIKA copies: a table header from createMetaDataDocument, one set per printed
	 * article line from getArticelDataSet and one per VAT rate from createVatDataSets; it stays
	 * empty while INSIKA is not active in master data.
	 */
	private final List<DataSet> listInsika = new ArrayList<DataSet>();
	
	/**
	 * Constructor
	 */
	public BillGenerateSections(final ApplicationContext appctx, final Document document,
			final Map<String, Object> params) {		
		/*
		 * get Params from Map
		 *  
		 */
		final BillType billtype = document.getBillType();
		// The session may be missing only when an "insika" entry is present; then the waiter and
		// master waiter have to come from the map, since createMetaDataDocument otherwise reads
		// them from the session, and the terminal set is left out.
		final AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
		if( session == null && params.get("insika") == null)
			throw new AmadeusConfigurationException( "Create Bill Error no Amadeus Session received!");
				
		final TableHeader tableheader = (TableHeader) params.get("table");
		TableData[] data = (TableData[]) params.get("data");		
		if (tableheader == null)
			throw new AmadeusConfigurationException( "Create Bill Error no TableHeader received!");
		
		// Rows passed in the map take precedence; otherwise the header loads its own rows.
		if (data == null)
			data = tableheader.getData(appctx);
				
		createMetaDataDocument(appctx, params, tableheader, document, session);
		// The "Decimal Places" master value is passed to MathImpl.multiply as its format for every
		// captive-supply product below.
		final String format =  ( (MasterDataManager) ApplicationController.getInstance().
				getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
		
		 //Ermittelt der finance abhängige Positionen ( Captive Supply ) und summiert Sie. ( zB : Karte )
		 final Map<FinanceType, Long> captivesupplysum = new Hashtable<FinanceType, Long>();
		
		// Runs on the uncompressed rows, so each captive-supply row adds its amount times unit
		// price once to the total of its finance type; rows without a finance type are ignored.
		for (TableData td : data) {
			if (td.getFinanceType() != null && td.getFinanceType().isCaptiveSupply()) {
				if (captivesupplysum.containsKey(td.getFinanceType())) {
					final Long value = captivesupplysum.get(td.getFinanceType()) +  MathImpl.getInstance().multiply(td.getAmount(), td.getPricePerUnit() , format);
					captivesupplysum.put(td.getFinanceType(), value);
				} else {
					final Long value = MathImpl.getInstance().multiply(td.getAmount(), td.getPricePerUnit() , format);
					captivesupplysum.put(td.getFinanceType(), value);
				}
			}
		}
		
		//Daten werden in mainarticles und refarticles für die tabellen "bill.detail.detail" und "bill.detail.tender" komprimiert. 
		data = CompressionManagerImpl.getInstance().getCompressedDataForBill(appctx, data, document.isDifTenderAdd());
		
		//( Captive Supply ) Generiere TableData
		if (!captivesupplysum.isEmpty()) {
			// The compressed rows are copied into a list so that one extra row per captive-supply
			// finance type can be appended after them; these rows are added after compression and
			// never pass through it.
			final List<TableData> data2Use = new ArrayList<TableData>();
			for (TableData td : data)
				data2Use.add(td);
			if (!data2Use.isEmpty()) {
				for (Map.Entry<FinanceType, Long> entry : captivesupplysum.entrySet()) {
					final FinanceType ft = entry.getKey();
					final Long sum = entry.getValue();
					final TableDataImpl fttd = new TableDataImpl();
					fttd.setFinanceType(ft);
					fttd.setBalance(sum);
					final DataAccessObject salesarticledao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
					// Each extra row carries the summed balance and the sales article read by
					// number 0; getArticelDataSet shows the row's own article name instead of the
					// article's when the article number is 0.
					final SalesArticle article = (SalesArticle)salesarticledao.readByNumber(appctx, 0);
					fttd.setArticle(article);
					data2Use.add(fttd);
				}
				data = data2Use.toArray(new TableData[data2Use.size()]);
			}
		}
		
		
		// The tender flag comes from the document's section criteria unless the map holds an
		// explicit "tender" Boolean, which then overrides it.
		boolean existTender = existTender(appctx, document);
		final Boolean t = (Boolean) params.get("tender");
		if(t != null )
			existTender = t;
		createAllSectionsDs(appctx , data, tableheader, billtype, existTender, document.iscumTenderInBill(), document.is0Price());
		
	}
	
	/**
	 * Fills listMetadata in a fixed order: one header variant, the document set, optional address
	 * and person counts, organisation, waiter, team, terminal, table and pager; with INSIKA active
	 * it also copies date, time and waiter data into an INSIKA header set.
	 */
	private void createMetaDataDocument(final ApplicationContext appctx, final Map<String, Object> params, final TableHeader tableheader, final Document document, final AmadeusSession session) {
		int sysnumber = 0;
		int docnumber = 0;
		int addprinttime = 0;
		boolean isCopy = false;
		String adress = null;
		try {
			// Numbers are parsed from their string form; a value that is not a number jumps to the
			// empty catch, leaving it and every later value at its default, so isCopy stays false
			// and the Copy check is skipped. A missing Copy entry, by contrast, throws out of the
			// method because that exception is not caught here.
			if(params.get("Systemnumber") != null)
				sysnumber = new Integer("" + params.get("Systemnumber"));
			if(params.get("Documentnumber") != null)
				docnumber = new Integer("" + params.get("Documentnumber"));
			if(params.get("AdditionalPrintTime") != null)
				addprinttime = new Integer("" + params.get("AdditionalPrintTime"));
			if(params.get("Copy") == null)
				throw new AmadeusConfigurationException( "No Information if this is a Copy Invoice or not!");
			isCopy = Boolean.valueOf("" + params.get("Copy"));
		} catch(final NumberFormatException e) {}
		// The document's own printer is preferred; the "printer" parameter is used only when the
		// document has none.
		PrinterDevice printer = document.getPrinter();
		if ( printer == null )
			printer = (PrinterDevice) params.get("printer");
		//wenn die Rechnung manuel von einer Liste eine Rechnung storniert
		boolean iscancel = false;
		if ( params.get("cancelbill") != null )
			iscancel = new Boolean("" + params.get("cancelbill"));
		
		// Exactly one header variant is added: cancel when "cancelbill" is true, interim when the
		// header has no document number, otherwise copy or bill depending on the Copy flag.
		if ( iscancel ) {  // generate a cancel Document
			final DataSet cancel = new DataSetImpl("header.cancel");
		
			int billnr =0;
			if ( params.get("oldbillnumber") != null )
				billnr = new Integer("" + params.get("oldbillnumber"));
			
			// An old bill number of 0, or none at all, leaves bill.oldbillnumber out of the cancel
			// set.
			if ( billnr != 0 )
				cancel.put("bill.oldbillnumber", "" + billnr);
			
			if ( params.get("oldbilldate") != null )
				cancel.put("bill.oldbilldate", params.get("oldbilldate").toString());
			addMetaData(cancel);
		} else
			//Für gemeinsame Documente
			if ( tableheader.getDocumentNumber() == 0 ) {
				final DataSet dsInvoiceInfo = new DataSetImpl("header.interim");
				addMetaData(dsInvoiceInfo);
			} else {
				if(isCopy) {
					final DataSet dsInvoiceInfo = new DataSetImpl("header.copy");
					addMetaData(dsInvoiceInfo);
				} else {
					final DataSet dsInvoiceInfo = new DataSetImpl("header.bill");
					addMetaData(dsInvoiceInfo);
				}
			}
		
		
		// Date and time patterns come from master data and are used for both the document date and
		// the business date.
		final String df = MasterDataManagerImpl.getInstance().getDateFormat(appctx);
		final DateFormat dateFormat = new SimpleDateFormat (df);		
		final String tf = MasterDataManagerImpl.getInstance().getTimeFormat(appctx);
		final DateFormat timeFormat = new SimpleDateFormat (tf);
		final DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx,  sysnumber, docnumber, document.getDocumentType().toString(), addprinttime, document, printer, tableheader.getPagerNumber(), Long.valueOf(tableheader.getId()));
		// Bill date and time come from the header's document date and are left out when it is
		// null; the INSIKA header further down copies whatever these keys hold instead of
		// formatting the date again.
		if (tableheader.getDocumentDate() != null ) {
			dsdocu.put("bill.date", dateFormat.format(tableheader.getDocumentDate()));
			dsdocu.put("bill.time", timeFormat.format(tableheader.getDocumentDate()));
		}
		if( tableheader.getParentId() != null)
			dsdocu.put("bill.parentnumber", "" + tableheader.getParentBillNumber(appctx));
		// Unlike the document date, the book date is formatted without a null check.
		dsdocu.put("business.date", dateFormat.format(tableheader.getBookDate()));
		dsdocu.put("business.zcount", "" + tableheader.getZCount());			
		// Document and bill numbers equal to 0 are treated as unset and left out.
		if (tableheader.getDocumentNumber() != 0)
			dsdocu.put("document.number", "" + tableheader.getDocumentNumber());
		if (tableheader.getBillnumber() != 0)
			dsdocu.put("bill.number", "" + tableheader.getBillnumber());
		if ( StringUtils.trimToNull(tableheader.getSignature()) != null)
			dsdocu.put("bill.signature", "" + tableheader.getSignature());
			
		addMetaData(dsdocu);
				
		
		adress = tableheader.getDebitorText();
		final Debitor debitor = tableheader.getDebitor();
		// The address set is added when there is debitor text or a debitor, but only the text is
		// written into it, so a debitor without text yields an address set with no address key.
		if ( StringUtils.trimToNull( adress ) != null || debitor != null) {
			final DataSet adressSet = new DataSetImpl("header.address");
			if (adress != null)
				adressSet.put("address", adress);
			addMetaData(adressSet);
		}
		
		// Person counts are written only if at least one of the three is non-zero; then all three
		// are written, zeros included.
		if ( tableheader.getNumberOfAdults() != 0 || tableheader.getNumberOfKids() != 0 || tableheader.getNumberOfInfants() != 0  ) {
			final DataSet nbrpersons = new DataSetImpl("header.persons");
			nbrpersons.put("person.adults", "" + tableheader.getNumberOfAdults());
			nbrpersons.put("person.kids",""+tableheader.getNumberOfKids());
			nbrpersons.put("person.infants",""+tableheader.getNumberOfInfants());
			addMetaData(nbrpersons);
		}
		
		//  Waiter und Team
		Waiter waiter;
		// Waiter and master waiter from the map take precedence over the session's.
		if (params.get("waiter") != null  )
			waiter = (Waiter) params.get("waiter");
		else waiter = session.getWaiter();
		
		Waiter masterwaiter;
		if (params.get("masterwaiter") != null  )
			masterwaiter = (Waiter) params.get("masterwaiter");
		else masterwaiter = session.getMasterWaiter();
		
		final DataSet headerorganizaion = GenericElements.getInstance().generateDSOrganisation(appctx);
		addMetaData(headerorganizaion);
		
		final DataSet waiterds = GenericElements.getInstance().generateDSWaiter(appctx, waiter);
		addMetaData(waiterds);
		
		// Organisation, waiter and team sets are always added, built by GenericElements from the
		// resolved waiter.
		final DataSet waiterteam = GenericElements.getInstance().generateDSTeam(appctx, waiter);
		addMetaData(waiterteam);
		
		// The terminal set reads terminal and site from the session and is skipped when the
		// "insika" entry is present.
		if(params.get("insika") == null)	{
			final DataSet terminal = GenericElements.getInstance().generateDSTerminal(appctx, session.getTerminal(), session.getSite(), null);
			addMetaData(terminal);
		}
		
		// Tabelle 
		final DataSet dstableH = new DataSetImpl("header.table");
		dstableH.put("table.number",tableheader.getTableNumber());
		if (tableheader.getDescription() != null)
			dstableH.put("table.description",tableheader.getDescription());
		addMetaData(dstableH);
		
		// The pager set is added only when the header has a pager number.
		if ( tableheader.getPagerNumber() != null ) {
			final DataSet pagerds = new DataSetImpl("header.pager");
			pagerds.put("pager.number", "" + tableheader.getPagerNumber().intValue());
			addMetaData(pagerds);
		}
		
		/** INSIKA **/
		if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
			//Vat
			new DataSetImpl("insika.bill.sum.vat");
			// Artikel 
			DataSet dsInsika = new DataSetImpl("insika.header.table");
			dsInsika.put("bill.date",dsdocu.get("bill.date"));
			dsInsika.put("bill.time",dsdocu.get("bill.time"));
			// Waiter and person fields go into the INSIKA header only when a waiter is known.
			if ( waiter != null ) {			
				final NaturalPerson person = waiter.getPerson(appctx);
				dsInsika.put("waiter.name", waiter.getName(), false);
				dsInsika.put("person.number","" + person.getNumber(), false);
				dsInsika.put("person.firstname", person.getFirstName(), false);
				dsInsika.put("person.lastname", person.getLastName(), false);
			}
			addInsikaDs(dsInsika);
		}
		
	}

	


	/**
	 * Adds the detail header stamped with the current time to the metadata, then lets
	 * generateDsDetailSum fill the article, summary, payment and VAT blocks for the supported bill
	 * types; any other type gets no detail data. The rebate set is appended to the article block
	 * for every type.
	 */
	private void createAllSectionsDs(final ApplicationContext appctx 
			,final TableData[] tabledata 
			,final TableHeader header 
			,final BillType billtype , boolean existFormatTender 
			,boolean iscumTenderInBill, boolean is0Priceprint) {
		
		addMetaData(generateDsMetaData(appctx, header));		
		// Check type of section
		switch (billtype) {
			// COMPRESSION_STANDARD, BILL, NO_BILL and COMPRESSION_MODIFIED all make the same call
			// with the same arguments.
			case COMPRESSION_STANDARD:
			case BILL:
			{
				generateDsDetailSum( appctx, tabledata, existFormatTender, billtype, iscumTenderInBill, is0Priceprint);
			}
			break;
			case NO_BILL:
			{
				generateDsDetailSum(appctx,	tabledata, existFormatTender , billtype, iscumTenderInBill , is0Priceprint);
			}
			break;
			
			case COMPRESSION_MODIFIED:			
				generateDsDetailSum(appctx,	tabledata, existFormatTender , billtype, iscumTenderInBill , is0Priceprint);
				break;
			default:
			{	
		  		 // Do nothing
			}
		}
		// The article block always ends with a bill.rebate set, which has no fields when no row
		// carries a rebate.
		addArticleBlock(addRebateRules(appctx,tabledata));
	}
	
	/**
	 * add Kampagne
	 */
	private DataSet addRebateRules(final ApplicationContext appctx, final TableData[] tabledata) {
		// Counts, per rebate rule id, the items that used the rule by adding each row's count for
		// every one of its three rebate slots, so a row with the same rule in two slots counts
		// twice. Example: rows with count 2 and 3 on the same rule give rebate.count 5. The sets
		// come out in HashMap order.
		final Map<Integer, RebateRule>maprebatrules = new HashMap<Integer, RebateRule>();
		final Map<Integer, Long>maprebatrulescount = new HashMap<Integer, Long>();
		
		for(final TableData ts : tabledata) {
			if(ts.getRebate1() != null) {
				addDsRebate(ts.getCount(), ts.getRebate1(), maprebatrules,maprebatrulescount );
			}			
			if(ts.getRebate2() != null) {
				addDsRebate(ts.getCount(), ts.getRebate2(), maprebatrules,maprebatrulescount );
			}			
			if(ts.getRebate3() != null) {
				addDsRebate(ts.getCount(), ts.getRebate3(), maprebatrules,maprebatrulescount );
			}
		}		
		DataSetImpl dsRebate = new DataSetImpl("bill.rebate");
		boolean filled = false;
		
		// Each rule gets its own set; all but the last are added here and the last one is returned.
		for(final Map.Entry<Integer, RebateRule> entry : maprebatrules.entrySet()) {
			if( entry != null && entry.getValue() != null) {
				final RebateRule rebate = entry.getValue();
				final long count = maprebatrulescount.get(entry.getKey());
				if (filled) {
					addArticleBlock(dsRebate);
					dsRebate = new DataSetImpl("bill.rebate");
				}
				filled = true;
				dsRebate.put("rebate.name", rebate.getName());
				dsRebate.put("rebate.label", rebate.getLabel());			
				dsRebate.put("rebate.count", String.format("%d",count));
			}
		}
		return dsRebate;
	}

	
	/**
	 * Keeps the first RebateRule seen for an id and only raises its count for later rows; both
	 * maps always receive the same keys.
	 */
	private void addDsRebate(final long count, final RebateRule rebateRule, final Map<Integer, RebateRule> maprebatrules, final Map<Integer, Long> maprebatrulescountRebateRule) {
		if(maprebatrules.containsKey(rebateRule.getId())) {
			long anzahl = maprebatrulescountRebateRule.get(rebateRule.getId());
			anzahl += count;
			maprebatrulescountRebateRule.put(rebateRule.getId(), (long) anzahl);
		} else {
			maprebatrules.put(rebateRule.getId(), rebateRule);
			maprebatrulescountRebateRule.put(rebateRule.getId(), count);
		}
	}

	/**
	 * Puts the chained items into print order with a comparator that compares gross category
	 * numbers and, within one gross category, article numbers; both branches below use it.
	 */
	private List<TableDataRefImpl> sortIt(final ApplicationContext appctx, final List<TableDataRefImpl> listArticle) {
			 
			 // sorts by gross category number, then by article number
			 final Comparator<TableDataRefImpl> comparator = new Comparator<TableDataRefImpl>()
			 {
					 // The context is set through initialize, which is called on the new instance
					 // right after creation, because compare needs a persistency session to
					 // refresh the categories.
					 private ApplicationContext appctx = null;
		 
					 public int compare(final TableDataRefImpl o1, final TableDataRefImpl o2)
					 {
						 
						 final DetailCategory o1detcat = o1.getMainTableData().getArticle().getDetailCategory();
						 final DetailCategory o2detcat = o2.getMainTableData().getArticle().getDetailCategory();
						 
						 // Both detail categories are refreshed from the persistency session on
						 // every comparison before their category chain is read.
						 appctx.getPersistencySession().refresh(o1detcat);
						 appctx.getPersistencySession().refresh(o2detcat);
						 
						 final int o1grossnr = o1detcat.getCategory().getGrossCategory().getNumber();
						 final int o2grossnr = o2detcat.getCategory().getGrossCategory().getNumber();
						 
						 // Example: gross category 2 with article 15 sorts before gross category 2
						 // with article 20, and both before any item in gross category 3.
						 if ( o1grossnr == o2grossnr) {
							 if(o1.getMainTableData().getArticle().getNumber()==o2.getMainTableData().getArticle().getNumber()) {
								 return 0;
							 }
							 else if(o1.getMainTableData().getArticle().getNumber()>o2.getMainTableData().getArticle().getNumber())
							 {
								 return 1;
							 }
							 else if ( o1.getMainTableData().getArticle().getNumber()<o2.getMainTableData().getArticle().getNumber())
								 return -1;
							 else
								 return 0;
							 
						 } else {							 
							 if(o1grossnr > o2grossnr)
							 {
								 return 1;
							 }
							 else
							 {
								 return -1;
							 }
						 }
					 }
					 private Comparator<TableDataRefImpl> initialize(final ApplicationContext appctx) {
						 this.appctx = appctx;
						 return this;
					 }
			 }
			  .initialize(appctx);
			 
			if ( !"".isEmpty() ) {
				// Groups items under their main row's sort order number, sorts each group with the
				// comparator and joins the groups in the HashMap's key order.
				final Map<Integer,List<TableDataRefImpl> > mapChainded = new HashMap<Integer,List<TableDataRefImpl> >();
				final List<TableDataRefImpl> retList = new ArrayList<TableDataRefImpl>();
				for(final TableDataRefImpl article : listArticle)
				{
					final int plnumber = article.getMainTableData().getSortOrder().getNumber();
					List<TableDataRefImpl> list;
					if(mapChainded.containsKey(plnumber) )
					{
						list = mapChainded.get(plnumber);
						list.add(article);
					} else {
						list = new ArrayList<TableDataRefImpl>();
						list.add(article);						
					}
					mapChainded.put(plnumber,list);
				}
		
				final Iterator<Integer> it = mapChainded.keySet().iterator();
				while (it.hasNext()) {
					final Integer key = it.next();
					final List<TableDataRefImpl> l = mapChainded.get(key);
					Collections.sort(l, comparator);
					retList.addAll(l);
				}
				return retList;
			} else {
				// Sorts the caller's list in place, so the returned list is the same object that
				// was passed in.
				Collections.sort(listArticle,comparator);			
				return listArticle;
			}
		}
	
	/**
	 * Walks every compressed main row with its referenced rows; each billable row goes to the
	 * payment path and, unless that path ends it, to the non-sales or sales path. pairsum holds
	 * the article total in L and the clearing-weighted payment total in R. Summary, payment and
	 * VAT sets are created only after the loop from the collected totals.
	 */
	private void generateDsDetailSum(final ApplicationContext appctx, final TableData[] tabledatas,
			boolean existFormatTender, final BillType billtype, final boolean iscumTenderInBill, final boolean is0Price) {
		
		
		final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		final List<DataSet> pays = new ArrayList<DataSet>();
		// These four maps share VAT ids as keys (VAT amount, the Vat itself, net and gross totals)
		// and are read together by createVatDataSets.
		final Map<Integer, Double> fincancebalance = new HashMap<Integer, Double>();
		final Map<Integer, Vat> fincancename = new HashMap<Integer, Vat>();
		final Map<Integer, Double> fincancenetto = new HashMap<Integer, Double>();
		final Map<Integer, Double> fincancebrutto = new HashMap<Integer, Double>();
		
		
		// Non-sales totals keyed by finance type number and by finance category number, filled in
		// articleNonSales; only the per-type totals become payment sets.
		final Map<Integer, Double> nsfincancetype = new HashMap<Integer, Double>(); 
		final Map<Integer, Double> nsfincancecat = new HashMap<Integer, Double>();
		
		final Pair<Double, Double> pairsum = new Pair<Double, Double>(0.0, 0.0);
		
		double vatsumnetto = 0.0;
		
		// Captive-supply totals keyed by finance type number, each paired with the type name,
		// filled in captiveSupply.
		final Map<Integer, Pair<String, Double>> rabatte = new HashMap<Integer, Pair<String, Double>>();			
		
		// getCompressedData4Articles turns the rows into main rows with their referenced rows,
		// which sortIt then puts into print order.
		List<TableDataRefImpl> tdrefs = CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx,  tabledatas);
		
		tdrefs = sortIt(appctx, tdrefs);
		
		for (final TableDataRefImpl chainedItem : tdrefs) {
			// The main row is always first, which the equality test against articles.get(0) relies
			// on to tell the main row from referenced rows.
			List<TableData> articles = new ArrayList<TableData>();
			articles.add(chainedItem.getMainTableData());
			articles.addAll(chainedItem.getRefTableData());
			if ( articles != null && articles.size() != 0 ) {
				final TableData mainarticle = articles.get(0);
				for(final TableData row : articles) {
					int level = 0;
					
					// The finance type is refreshed before any of the checks below read it.
					appctx.getPersistencySession().refresh(row.getFinanceType());    
					final boolean isVoucher = row.isVoucher();
					// Nicht auf der Rechnung drauf
					if( !row.isRelevantForBilling() )
						continue;
					// Any row other than the main row is printed one level deeper.
					if(!row.equals(mainarticle))
						level = 1;
					
					// Was kommt Rein in die Artikelliste
					Pair<Double, Double> pairbalance;
					// Wenn Kurs d.h. Nur Menge und kein Preis ausgeben		
					if ( mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION 
							&& mainarticle.getCourseUnitPricePrint() != 0){
						// For a course compilation whose main row has a course print price, each
						// row shows its course print price times count instead of its booked
						// balance; VAT still uses the booked balance below.
						pairbalance = new Pair<Double, Double>( 												
								MathImpl.getInstance().convert(appctx, row.getCourseUnitPricePrint() * row.getCount())
								, MathImpl.getInstance().convert(appctx, row.getCourseUnitPricePrint()));
					} else {
						pairbalance = new Pair<Double, Double>(
								MathImpl.getInstance().convert(appctx, row.getBalance())
								, MathImpl.getInstance().convert(appctx, row.getPricePerUnit()));
					}
					// für mwst wird bruttopreis gebraucht
					final Pair<Double, Double> pairvatbalance =  new Pair<Double, Double>( 
															MathImpl.getInstance().convert(appctx, row.getBalance())
															, MathImpl.getInstance().convert(appctx, row.getPricePerUnit()));

					// Captive Supply in die Rabattinfo aufnehmen
					if(row.getCaptiveSupplyfinanceType() != null)
					{
						// Captive-supply rows are also collected for the rabattinfo sets and then
						// continue through the normal paths.
						captiveSupply(row, pairbalance.getR(), rabatte);
					}
					// Wenn vorhanden in Payments aufteilen
					if (isInPayments(row)) {		
						// A result of 0 ends the row here, so payments neither raise the article
						// total nor reach VAT; 1 lets a voucher with a real article continue as an
						// article line.
						final int i = inPayments(appctx, row, pairbalance.getR(), pairsum, twoPlaces, isVoucher, pays);
						if(i == 0) continue;
					}
					
					// The total is raised before articleNonSales or articleSales may rewrite
					// pairbalance, so each row adds its own balance once even when the main line
					// later shows the whole group.
					pairsum.setL(pairsum.getL() + pairbalance.getL());
					
					// Aufteilen des Brutto Preises in die mwst Positionen
					final double vatPercent =  MathImpl.getInstance().convert(appctx, row.getVat().getFactor());
					// Gross is split at rate p as gross / (100 + p) * p; example: 11.90 at 19
					// gives VAT 1.90 and net 10.00.
					final double vatumsatz = pairvatbalance.getL()  / (100 + vatPercent) * vatPercent;
					final double vatnetto = pairvatbalance.getL() - vatumsatz;
					final double vatbrutto = pairvatbalance.getL();
					// Net is summed for every row reaching this point, including non-sales rows
					// that articleNonSales then skips.
					vatsumnetto += vatnetto;
					
					// Non-sales rows book their VAT here, after articleNonSales; a result of 0
					// skips the booking, so such rows add to the net sum but not to the VAT maps.
					if (isArticleNonSales(row)) {
						final int i = articleNonSales(appctx, row, mainarticle, 
								nsfincancetype, nsfincancecat, articles, iscumTenderInBill, pairbalance, existFormatTender, level);
						if(i == 0) continue;
						
						// Rows with zero gross at rate 0 stay out of the VAT maps, so no empty
						// zero-rate line appears.
						if (vatnetto == 0 && vatbrutto == 0 && vatPercent == 0) {
							; // do nothing
						} else {
							// Aufbauen der Map mit allen mwst.
							if (fincancebalance.containsKey(row.getVat().getId())  ) {
								double sumbalance = fincancebalance.get(row.getVat().getId());
								double sumnetto = fincancenetto.get(row.getVat().getId());
								double sumbrutto = fincancebrutto.get(row.getVat().getId());
								sumbalance += vatumsatz;
								sumnetto += vatnetto;
								sumbrutto += vatbrutto;
								fincancebalance.put(row.getVat().getId(), sumbalance);
								fincancenetto.put(row.getVat().getId(), sumnetto);
								fincancebrutto.put(row.getVat().getId(), sumbrutto);
							} else {
								fincancebalance.put(row.getVat().getId(), vatumsatz);
								fincancename.put(row.getVat().getId(), row.getVat());
								fincancenetto.put(row.getVat().getId(), vatnetto);
								fincancebrutto.put(row.getVat().getId(), vatbrutto);
							}
						}
						// A page header and a page footer with the running total so far are added
						// after each non-sales row that is kept.
						final DataSet dsDetailPageHeader = new DataSetImpl("bill.detail.pageheader");
						dsDetailPageHeader.put("article.balance",twoPlaces.format(pairsum.getL()));
						addArticleBlock(dsDetailPageHeader);
						final DataSet dsDetailPageFooter = new DataSetImpl("bill.detail.pagefooter");
						dsDetailPageFooter.put("article.balance",twoPlaces.format(pairsum.getL()));
						addArticleBlock(dsDetailPageFooter);
						continue;
					}
					
					// Zero-price suppression is decided per group: with RKSV active, any row whose
					// name starts with RKSV_ turns it off.
					final boolean is0PricePrinting = rksvIs0PricePrinting(appctx, articles, is0Price);
					final int i = articleSales(appctx, row, mainarticle, pairbalance, pairvatbalance, is0PricePrinting,
							iscumTenderInBill, existFormatTender, level, articles, tdrefs, fincancebalance,
							fincancename, fincancenetto, fincancebrutto);
					// -1 means the group's referenced rows total zero under zero-price printing,
					// so the remaining rows of this group are skipped.
					if(i == -1) break;
				} 
			}
		}
		
		// One payment set per non-sales finance type number; a type that cannot be read, surfacing
		// as a NullPointerException, is named "undefinied".
		for (final Integer nsftnr : nsfincancetype.keySet()) {
			String name = "";
			try {
				name = FinanceTypeDao.getInstance().readByNumber(appctx, nsftnr).getName();
			} catch(final NullPointerException e) {
				name = "undefinied";
			}
			final DataSet dsPayment = new DataSetImpl("bill.sum.payment");
			dsPayment.put("payment.name", name);
			dsPayment.put("payment.balance", twoPlaces.format(nsfincancetype.get(nsftnr)));
			dsPayment.put("currency", I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());
			pays.add(dsPayment);
		}
		
		// Captive-supply totals are shown as rabattinfo sets after the payments, in HashMap order.
		for (final Map.Entry<Integer, Pair<String, Double>> entry : rabatte.entrySet())
		{
			final int number = entry.getKey();
			final Pair<String,Double> name = entry.getValue();
			final DataSetImpl s = new DataSetImpl("bill.sum.rabattinfo");
			s.put("payment.name", name.getL());
			s.put("payment.balance",twoPlaces.format(name.getR()));
			pays.add(s);
		}
		
		
		final DataSet dsSum = new DataSetImpl("bill.summary");
		
		// With master value "round" equal to "true", all three summary amounts go through round5;
		// otherwise they use the configured decimal format. The saldo adds the payment total in
		// pairsum R to the article total.
		if( MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "round") != null 
				&& ( MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "round").equals("true") )) {
			dsSum.put("article.balancenetto.sum",round5(vatsumnetto));
			dsSum.put("article.balance.sum",round5(pairsum.getL()));
			dsSum.put("article.balance.saldo",round5(pairsum.getL() + pairsum.getR()));	
		}
		else {
			dsSum.put("article.balancenetto.sum",twoPlaces.format(vatsumnetto));
			dsSum.put("article.balance.sum",twoPlaces.format(pairsum.getL()));
			dsSum.put("article.balance.saldo",twoPlaces.format(pairsum.getL() + pairsum.getR()));
		}
		dsSum.put("currency", I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());
			
		//Multiplikation der Summe mit dem Faktor der zweiten Währung
		Double factor = null;
		try {
			// A missing factor, or one that is not a number, leaves the second currency out.
			factor=Double.valueOf(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"factor"));
		}
		catch(final NumberFormatException e){factor=null;}
		catch(final NullPointerException e){factor=null;}
		
		// The second currency is printed only when the factor parses and "currency2" holds
		// something other than the literal "Keine Zuordnung"; the one-place text gets a 0
		// appended, so a total of 10.00 with factor 1.5 shows the one-place text of 15 followed by
		// 0.
		if(factor!=null && MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2") != null
				&& !MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2").toString().equals("Keine Zuordnung")){
			final DecimalFormat onePlaces = MasterDataManagerImpl.getInstance().getFloatingPointOne(appctx);
			dsSum.put("article.currency2.balance.sum",(onePlaces.format(pairsum.getL()*factor).concat("0")));
			dsSum.put("currency2", MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"currency2").toString());
			dsSum.put("currency2.factor", twoPlaces.format(factor));
		}
		

		// Summary, then payments, then VAT sets are written only now, once every row has added to
		// the totals they show.
		addSummaryDs(dsSum);			
	
		
		addPaymentsDs(pays);
		
		createVatDataSets(appctx, fincancebalance, fincancename, fincancenetto, fincancebrutto);
	}

	/**
	 * Returns the caller's flag unchanged unless RKSV is active and a row's article name starts
	 * with RKSV_, in which case it returns false.
	 */
	private boolean rksvIs0PricePrinting(final ApplicationContext appctx, final List<TableData> articles, final boolean is0PricePrinting)
	{
		final boolean result = is0PricePrinting;
		if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
			for (final TableData td : articles)
			{
				if (td.getArticleName().startsWith("RKSV_")) return false;
			}
		}
		return result;
	}
	
	


	/**
	 * Wraps the single VAT in a list so that the main overload handles one rate and several rates
	 * alike.
	 */
	private DataSet getArticelDataSet(final ApplicationContext appctx, final TableData row, final double balance, final double balanceUnit
			, final Vat vat,  final int level , final boolean tender, final boolean isMenu) {
			final List<Vat> vats = new ArrayList<Vat>();
			vats.add(vat);
			return getArticelDataSet(appctx, row, balance, balanceUnit, vats, level, tender, isMenu);
	}
	
	/**
	 * Builds one detail line and, with INSIKA active, its INSIKA copy; it returns null for
	 * referenced rows that are not printed, and then no INSIKA set is made either.
	 */
	private DataSet getArticelDataSet(final ApplicationContext appctx, final TableData row, final double balance, final double balanceUnit
			, final List<Vat> vats,  final int level , final boolean tender, final boolean isMenuTender) {
		final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		DataSet dsDetail = null;
		
		// reload the article if its finance type cannot be read
		try {
			// The first read is only a probe: if any part of it throws, the article is refreshed
			// from the persistency session and read again below.
			if ( row.getArticle().getFinanceType().getNumber() == STORNONUMBER) 
				;
		} catch(final Exception e) {
			final SalesArticle sa = row.getArticle();
			appctx.getPersistencySession().refresh(sa);
		}
		// Cancellation rows use the cancellation template and get their reason by number from
		// CancellationReasonDao; other rows use the tender or the plain detail template.
		if (row.getArticle().getFinanceType().getNumber() == STORNONUMBER) {
			dsDetail = new DataSetImpl("bill.detail.cancellation");
			final CancellationReason reason = (CancellationReason) CancellationReasonDao.getInstance().readByNumber(appctx, row.getCancellationReason());
			dsDetail.put("cancellation.reason", reason.getName());
		} else 
			if (tender) {
				dsDetail = new DataSetImpl("bill.detail.tender");
		} else {
			dsDetail = new DataSetImpl("bill.detail.detail");				
		}
		
		// Unterartikel ohne Tender werden nur im Menü mit eigenem Preis angezeigt
		if ( !tender 
				&& level > 0
				&& ( !isMenuTender || balance == 0.0 ) )
					return null;
			// Lines reaching here are printed, since referenced rows without tender were already
			// dropped unless they belong to a menu and carry a non-zero balance. Price level is
			// written only above level 1.
			if (row.getPriceLevel() != null  &&  row.getPriceLevel().getNumber() > 1) {
				dsDetail.put("pricelevel.number",""+row.getPriceLevel().getNumber());
				dsDetail.put("pricelevel.name",row.getPriceLevel().getName());
			}
			// Sort order takes precedence over the course definition; with neither, or when the
			// course chain has a null link, both keys are written as empty strings.
			if (row.getSortOrder() != null && row.getSortOrder().getNumber() > 0) {
				dsDetail.put("sortorder.number",""+row.getSortOrder().getNumber());
				dsDetail.put("sortorder.name",row.getSortOrder().getName());
			} else 	if (row.getCoursedefEntry() != null ) {
				try {
					dsDetail.put("sortorder.name",row.getCoursedefEntry().getCourseDefinition().getCourseName());
					dsDetail.put("sortorder.number",""+row.getCoursedefEntry().getCourseDefinition().getCourseNumber());
				}
				catch(final NullPointerException e) {
					dsDetail.put("sortorder.number","");
					dsDetail.put("sortorder.name","");
				}
			} else {
				dsDetail.put("sortorder.number","");
				dsDetail.put("sortorder.name","");
			}
			if ( level > 0 )
				dsDetail.put("level.number",""+level);
			dsDetail.put("article.count", "" + row.getCount());
			// Both site keys receive the site's name, and both situation keys the situation's
			// name.
			if ( row.getSite() != null ) {
				dsDetail.put("site.name",row.getSite().getName());
				dsDetail.put("site.number",row.getSite().getName());
			} if ( row.getSituation() != null ) {
				dsDetail.put("situation.name",row.getSituation().getName());
				dsDetail.put("situation.number",row.getSituation().getName());
			}
			
			// Gesamtpreis
			if ( balance != 0.0 )
				dsDetail.put("article.balance", twoPlaces.format(balance));
			else
				dsDetail.put("article.balance", " ");
			// A zero balance was written above as a single space, so the field exists but shows
			// nothing. Net and VAT per line are computed only for exactly one rate; with several
			// rates only the joined labels appear.
			if (vats.size() == 1 ) {
				final double vatPercent = MathImpl.getInstance().convert(appctx, vats.get(0).getFactor());
				
				double balancenetto = balance;
				double vatbalance = 0.0;
				
				double balancenettoUP = balanceUnit;
				double vatbalanceUP = 0.0;
				
				// Example at 10 percent: a balance of 11.00 gives VAT 1.00 and net 10.00; a rate
				// of 0 or less leaves net equal to the gross values.
				if ( vatPercent > 0 ) {
					vatbalance = balance / (100.0 + vatPercent) * vatPercent;
					balancenetto = balance - vatbalance;
					
					vatbalanceUP = balanceUnit / (100 + vatPercent) * vatPercent;
					balancenettoUP = balanceUnit - vatbalanceUP;
				}
				dsDetail.put("article.balanceUnitNetto", twoPlaces.format(balancenettoUP));
				dsDetail.put("article.vatbalance", twoPlaces.format(vatbalance));
				dsDetail.put("article.balancenetto", twoPlaces.format(balancenetto));
			}
			// Captive-supply rows and rows whose article number is 0 show the row's own article
			// name instead of the article's.
			dsDetail.put("article.name", row.getCaptiveSupplyfinanceType() != null ?  row.getArticleName() : row.getArticle().getName() );
			if ( row.getArticle().getNumber() == 0)
				dsDetail.put("article.name", row.getArticleName());
			if ( row.getArticle().getName1() != null )
				dsDetail.put("article.name1", row.getArticle().getName1());
			if ( row.getArticle().getName2() != null )
				dsDetail.put("article.name2", row.getArticle().getName2());
			if ( row.getArticle().getName3() != null )
				dsDetail.put("article.name3", row.getArticle().getName3());
			if ( row.getArticle().getName4() != null )
				dsDetail.put("article.name4", row.getArticle().getName4());
			if ( row.getArticle().getName5() != null )
				dsDetail.put("article.name5", row.getArticle().getName5());
			dsDetail.put("article.number", "" + row.getArticle().getNumber());
			//Wenn eine Anzahl >1 dann MwSt-Satz mitausgeben
			if( balanceUnit != 0.0 && row.getCount() > 1 ) {
				// Rate factor and name are added only for a priced line with count above 1 and a
				// single rate; for other lines vat.label is first set from the row's own VAT.
				if ( vats.size() == 1 ) {
					dsDetail.put("vat.factor", twoPlaces.format(MathImpl.getInstance().convert(appctx, vats.get(0).getFactor())));
					dsDetail.put("vat.name", "" + vats.get(0).getName());
				}
			} else 
				dsDetail.put("vat.label", row.getVat().getLabel());
			// When any VAT is given, the label is rebuilt by joining all non-null labels (for
			// example "A" and "B" give "AB") and replaces the value set just above.
			if (vats.size() > 0) {
				String label = "";
				for(final Vat v : vats) {
					if ( v.getLabel() != null ) {
						label = label + v.getLabel();
					}
				}
				dsDetail.put("vat.label", label);
			} 
			// The unit price is shown only when more than one item is on the line and the price is
			// non-zero.
			if(row.getCount() > 1 && balanceUnit != 0.0)
				dsDetail.put("article.balanceUnit", twoPlaces.format(balanceUnit));
			// Additional information is hidden for vouchers.
			if ( row.getAdditionalInformation() != null && !row.isVoucher())
				dsDetail.put("addinfo",row.getAdditionalInformation());
			if ( row.getArticle().getInstructions() != null ) {
				dsDetail.put("article.instructions", row.getArticle().getInstructions());
			}
		/** INSIKA **/
			if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
				//Vat
				new DataSetImpl("insika.bill.sum.vat");
				// Artikel
				DataSet dsInsika = new DataSetImpl("insika.bill.article");
				// The INSIKA article copies the already formatted values from the detail set, so
				// both carry the same text.
				dsInsika.put("article.count",dsDetail.get("article.count"));
				dsInsika.put("article.balance",dsDetail.get("article.balance"));
				dsInsika.put("article.vatbalance",dsDetail.get("article.vatbalance"));
				dsInsika.put("vat.label",dsDetail.get("vat.label"));
				dsInsika.put("article.balancenetto",dsDetail.get("article.balancenetto"));
				dsInsika.put("article.name", row.getArticle().getName(), false);
				addInsikaDs(dsInsika);
			}
			
		return dsDetail;
		
	}
	
	
	
	
	/**
	 * Builds the separate line for a non-sales row: the total is price per unit times count times
	 * amount, converted by convertTwice; total and unit price are written only when non-zero.
	 */
	private DataSet createArticlenonSalesDS(final ApplicationContext appctx, final TableData row ) {
		final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		final DataSet articelNonSales = new DataSetImpl("bill.detail.articlenonsales");
		articelNonSales.put("article.count", "" + row.getCount());
		if ( row.getAdditionalInformation() != null)
			articelNonSales.put("addinfo",row.getAdditionalInformation());
		double balancensales = 0.0;  
		final double balanceUnitnsales = MathImpl.getInstance().convert(appctx, row.getPricePerUnit());
		final long gesprice = row.getPricePerUnit() * row.getCount();
		
		if ( gesprice != 0) {
			final long test = gesprice * row.getAmount();
			balancensales = MathImpl.getInstance().convertTwice(appctx, test);  
			}
		if (balancensales != 0.0)
			articelNonSales.put("article.balance", twoPlaces.format(balancensales));
		//Artikelname
		articelNonSales.put("article.name", row.getArticle().getName());
		if(balanceUnitnsales != 0.0)
			articelNonSales.put("article.balanceUnit", twoPlaces.format(balanceUnitnsales));
		articelNonSales.put("financetype.name", row.getFinanceType().getName());
		return articelNonSales;
	}
	
	/**
	 * Writes a VAT header set first and then one set per VAT id in HashMap key order; each id is
	 * read from all four maps, which generateDsDetailSum and articleSales fill together. With
	 * INSIKA active, each rate is copied together with its factor.
	 */
	private void createVatDataSets(final ApplicationContext appctx, final Map<Integer, Double> fincancebalance
			, final Map<Integer, Vat> fincancename, final Map<Integer, Double> fincancenetto, final Map<Integer, Double> fincancebrutto) {
		final DecimalFormat decformat = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		final DataSet dsVatsHeader = new DataSetImpl("bill.sum.vatheader");
		addVatBlockDs(dsVatsHeader);		
		final Iterator<Integer> vatit = fincancebalance.keySet().iterator();
		
		while (vatit.hasNext()) {
			final Integer vatid = vatit.next();
			final DataSet dsVats = new DataSetImpl("bill.sum.vat");
			dsVats.put("vat.name", fincancename.get(vatid).getName());
			dsVats.put("vat.label", fincancename.get(vatid).getLabel());
			dsVats.put("vat.balance", decformat.format(fincancebalance.get(vatid)));
			dsVats.put("vat.netto", decformat.format(fincancenetto.get(vatid)));
			dsVats.put("vat.brutto", decformat.format(fincancebrutto.get(vatid)));
			addVatBlockDs(dsVats);
			if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
				final DataSet dsInsikaVats = new DataSetImpl("insika.bill.sum.vat");
				final DecimalFormat twoPlaces = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
				dsInsikaVats.put("vat.name", fincancename.get(vatid).getName());
				dsInsikaVats.put("vat.label", fincancename.get(vatid).getLabel());
				dsInsikaVats.put("vat.balance", decformat.format(fincancebalance.get(vatid)));
				dsInsikaVats.put("vat.netto", decformat.format(fincancenetto.get(vatid)));
				dsInsikaVats.put("vat.brutto", decformat.format(fincancebrutto.get(vatid)));
				dsInsikaVats.put("vat.factor", twoPlaces.format(MathImpl.getInstance().convert(appctx, fincancename.get(vatid).getFactor())));
				addInsikaDs(dsInsikaVats);
			}
		}
		
	}
	
	/**
	 * Stamps the moment of printing, not the document date, into bill.detail.header; a null header
	 * yields null, which addMetaData drops.
	 */
	private DataSet generateDsMetaData(final ApplicationContext appctx, final TableHeader header) {
		final DataSet dsHeader = new DataSetImpl("bill.detail.header");
		if ( header == null)
			return null;
		final DateFormat dateFormat = new SimpleDateFormat (MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		final DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
		dsHeader.put("time.date", dateFormat.format(new Date()));
		dsHeader.put("time.time", timeFormat.format(new Date()));		
		return dsHeader;
	}
	

	/**
	 * Searches each section's criteria XML for an eqCriteria on field type whose value contains
	 * bill.detail.tender and stops at the first match; a document without such a section returns
	 * false.
	 */
	private boolean existTender(final ApplicationContext appctx, final Document document) {
		// true if any section of the document has a criteria for "bill.detail.tender"
		boolean existTender = false;
		final List<DocumentSection> secs = document.getSections();
		for (final DocumentSection docsec : secs) {
			final String[] formats = FormatManagerImpl.getInstance().getCriterias(appctx, document, docsec);
			for (final String f1 : formats) {
				final String criteriaXml = f1;
				final String key = StringUtils.substringBetween(criteriaXml,"<eqCriteria><field>type</field><value class=\"java.lang.String\">","</value>");
				if ( key != null && key.contains("bill.detail.tender")) {
					existTender = true;
					return true;
				}
			}
		}	
		return existTender;
	}
	
	/**
	 * Cover-charge rows are never payments, even without an article; otherwise rows without an
	 * article, with article id 0, or marked as voucher go to inPayments.
	 */
	private boolean isInPayments(final TableData row) {
		if ( row.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE)
			return false;
		if ( row.getArticle() == null || row.getArticle().getId() == 0 || row.isVoucher() )
			return true;
		return false;
	}
	
	/**
	 * Non-sales means a finance category type other than SALES on a row with a real article that
	 * is not a voucher; vouchers with an article reach articleSales after inPayments returns 1.
	 */
	private boolean isArticleNonSales(final TableData row) {
		if ( row.getFinanceType() != null && 
				row.getFinanceType().getCategory().getType() != FinanceCategoryType.SALES
				&& row.getArticle() != null && row.getArticle().getId() != 0) {
				if(row.isVoucher()) {
					return false;
				}
			return true;
		}
		return false;
	}

/**
 * Access method for the documentcreator
 * 
 *	Return the Metadata of the Section for the Document 
 */ 
	public DataSet[] getMetaData() {
		// Each getter returns a new array over its list as it stands, so reading after
		// construction gives the full result.
		return listMetadata.toArray(new DataSet[listMetadata.size()]);
	}
	
	/**
	 * Null sets, such as generateDsMetaData's result for a missing header, are skipped; among the
	 * other add methods only addVatBlockDs checks for null.
	 */
	private void addMetaData(final DataSet generateDsMetaData) {
		if (generateDsMetaData != null )
		listMetadata.add(generateDsMetaData);
	}

	/**
	 * Return the Vatdata of the Section for the Document
	 *
	 */
	public DataSet[] getVatBlock() {
				
		return listVatBlock.toArray(new DataSet[listVatBlock.size()]);
	}
	
	private void addVatBlockDs(final DataSet dsVats) {
		if (dsVats != null)
			listVatBlock.add(dsVats);
	}
	
	private void addPaymentsDs(final List<DataSet> dsPayments)
	{
		listPayments.addAll(dsPayments);
	}
	
	/**
	 * Returns Payments for document
	 */
	public DataSet[] getPaymentsBlock() {
		return listPayments.toArray(new DataSet[listPayments.size()]);
	}

	private void addSummaryDs(final DataSet dsSummary) {
		listSummary.add(dsSummary);		
	}

	/**
	 * Return the Summary of the section of the Document.
	 * 
	 */
	public DataSet[] getSumBlock() {
		return listSummary.toArray(new DataSet[listSummary.size()]);
	}
	
	/**
	 * Takes the set as given; articleNonSales and articleSales test getArticelDataSet's result for
	 * null before calling, and addRebateRules always returns a set.
	 */
	private void addArticleBlock(final DataSet artikleDetail) {
		listArticleDetailBlock.add(artikleDetail);
	}
	
	/**
	 * Return the ArticleBlock from the Document
	 */
	public DataSet[] getArticleBlock() {
		return listArticleDetailBlock.toArray(new DataSet[listArticleDetailBlock.size()]);
	}
	
	
	/** INSIKA **/
	private void addInsikaDs(final DataSet insikaDetail) {
		listInsika.add(insikaDetail);	
	}
	
	
	/**
	 * Return the INSIKA data sets from the Document
	 */
	public DataSet[] getInsikaDs() {
		return listInsika.toArray(new DataSet[listInsika.size()]);
	}

	/**
	 * Adds the balance to the stored Pair in place, so the put stores the same object again; the
	 * first row of a type stores the type's name with its balance.
	 */
	private void captiveSupply(final TableData row, final double balance, final Map<Integer, Pair<String, Double>> rabatte) {
		if ( rabatte.containsKey( row.getCaptiveSupplyfinanceType().getNumber()) ) {
			final Pair<String, Double> d = rabatte.get(row.getCaptiveSupplyfinanceType().getNumber());
			d.setR(d.getR() + balance);
			rabatte.put(row.getCaptiveSupplyfinanceType().getNumber(), d);
		} else {
			final Pair<String, Double> d = new Pair<String, Double>(row.getCaptiveSupplyfinanceType().getName(), balance);
			rabatte.put(row.getCaptiveSupplyfinanceType().getNumber(), d);
		}
	}

	/**
	 * Make the stuff for the payment
	 * @return 1 if the row is additionally shown as article, otherwise 0
	 */
	private int inPayments(final ApplicationContext appctx, final TableData row
			, final double balance, final Pair<Double, Double> pairsum, final DecimalFormat twoPlaces
			, final boolean isVoucher, final List<DataSet> pays) {
		//Zusammenrechnen fur alle Zahlungen aus FinaceType
		final DataSet dsPayment = new DataSetImpl("bill.sum.payment");
		// Every payment row adds its absolute balance times the finance type's clearing factor to
		// pairsum R, which becomes part of the saldo; example: a payment of -20.00 with factor 1
		// adds 20.00.
		pairsum.setR(pairsum.getR() + Math.abs(balance) * row.getFinanceType().getClearingFactor());			
		// A zero balance still produces a payment set, but one without name or amount.
		if ( balance != 0.0) {
			dsPayment.put("payment.name", row.getFinanceType().getName());
			// The amount is always shown positive and goes through round5 when master value
			// "round" is "true".
			if( "true".equals(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"round")) )
				dsPayment.put("payment.balance",round5(Math.abs(balance)));
			else
				dsPayment.put("payment.balance",twoPlaces.format(Math.abs(balance)));
			dsPayment.put("currency", I18nManagerImpl.getInstance().getMainCurrency(appctx).toString());				
			if ( row.getAdditionalInformation() != null)
				dsPayment.put("addinfo",row.getAdditionalInformation());
			if ( row.getFinanceExtendedInfo() != null ) {
				final FinanceExtendedInfo fei = row.getFinanceExtendedInfo();
				final DataSet dsextInfo = new DataSetImpl("bill.extendedInfo");
				dsextInfo.put("extendedInfo.balancepost", ""+fei.getBalancePost());
				dsextInfo.put("extendedInfo.balancepre", ""+fei.getBalancePre());
				dsextInfo.put("extendedInfo.account", fei.getAccountId());
				dsextInfo.put("extendedInfo.serviceprovidername", fei.getFinancialServiceProvider().getName());
				dsextInfo.put("bill.extendedInfo.serviceprovidernumber", "" + fei.getFinancialServiceProvider().getNumber());
			}
		}
		// The payment set is added in every case; afterwards only a voucher with a real article
		// returns 1 and is printed again as an article line.
		pays.add(dsPayment);
		//wenn es sich um einen Gutscheine handelt der den Gutschein verkauft darf es nicht ein Artikel draufstehen
		if (!isVoucher) return 0;
		if (row.getArticle() != null && row.getArticle().getId() != 0)
			return 1;
		return 0;
	}

	/**
	 * Calculations for articles not sales
	 * @return 0 if the row is skipped, otherwise 1
	 */
	private int articleNonSales(final ApplicationContext appctx, final TableData row, final TableData mainarticle
			, final Map<Integer, Double> nsfincancetype , final Map<Integer, Double> nsfincancecat
			, final List<TableData> articles , final boolean iscumTenderInBill, final Pair<Double, Double> pairbalance
			, final boolean existFormatTender, int level) {
		//sums 
		int ftnr = 0;
		int fcatnr = 0;
		// A row whose article has no finance type is totalled under type 0 and category 0.
		try {
			ftnr = row.getArticle().getFinanceType() == null ? 0 : row.getArticle().getFinanceType().getNumber();
			fcatnr = ftnr == 0 ? 0 :  row.getArticle().getFinanceType().getCategory().getNumber();
		} catch ( final NumberFormatException e ) {
			ftnr = 0;
			fcatnr = 0;
		}
		// Totals for this type and category start at 0.0 when absent.
		double ftsnsumb = nsfincancetype.get(ftnr) == null ? 0.0 : nsfincancetype.get(ftnr);
		double fcatnssum = nsfincancecat.get(fcatnr) == null ? 0.0 : nsfincancecat.get(fcatnr);
		// This total is price per unit times amount, without count, converted by convertTwice, and
		// it is added to both the type total and the category total.
		final long gesprice = row.getPricePerUnit();
		double balancensales = 0.0;
		if ( gesprice != 0) {
			final long test = gesprice * row.getAmount();
			balancensales = MathImpl.getInstance().convertTwice(appctx, test); 
		}
		ftsnsumb += balancensales; 
		fcatnssum +=  balancensales;
		nsfincancetype.put(ftnr,ftsnsumb);
		nsfincancecat.put(fcatnr,fcatnssum);
		
		// A finance type whose relative clearing is not 100 percent gets a separate non-sales
		// line; one at exactly 100 is printed like an article line.
		if (MathImpl.getInstance().convert(appctx, row.getFinanceType().getClearingRelative()) != 100.0) {
		
			final DataSet articelNonSales = createArticlenonSalesDS(appctx, row);
			addArticleBlock(articelNonSales);
			
		} else {
			// With tender summed into the bill, referenced rows show no price, and the main row
			// below shows the sum of the group's non-finance rows with that sum divided by its
			// count as unit price.
			if ( iscumTenderInBill ) {
				pairbalance.setL(0.0);
				pairbalance.setR(0.0);
				
			}
			if(row.equals(mainarticle))
			{
				if ( iscumTenderInBill ) {
					pairbalance.setL(0.0);
					pairbalance.setR(0.0);
					final long count = row.getCount();
					for(final TableData row2 : articles ) {
						if(!row2.isFinance())
							pairbalance.setL(pairbalance.getL() + MathImpl.getInstance()
									.convert(appctx, row2.getBalance()));
					}
					pairbalance.setR(pairbalance.getL()/count);
				}
			}
			else
				if(level > 0 && (!existFormatTender ) )
				{
					// Without a tender format, a referenced row is dropped (0) when it has a zero
					// balance or when tender is summed; one with a balance is moved to level 0 and
					// printed as its own line.
					if (( row.getBalance() == 0 ) || iscumTenderInBill) {
						return 0;
					} else {
						level = 0;
					}
					
				}
			
			// The main row's VAT is used for every line of the group, and the tender template is
			// chosen only for referenced rows when the document has a tender format.
			final DataSet dsDetail = getArticelDataSet(appctx, row, pairbalance.getL(), pairbalance.getR(), mainarticle.getVat(), level
					, level>0 ? existFormatTender  : false , mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION);
			if (dsDetail != null)
			addArticleBlock(dsDetail);
		}
		return 1;
	}

	/**
	 * Books the row's VAT from its booked gross, then decides what the line shows and which VAT
	 * labels it lists; it returns -1 to stop the rest of the group and 0 otherwise, after adding
	 * at most one detail line.
	 */
	private int articleSales(final ApplicationContext appctx,final TableData row, final TableData mainarticle
			, final Pair<Double, Double> pairbalance, final Pair<Double, Double> pairvatbalance
			, final boolean is0Price, final boolean iscumTenderInBill, final boolean existFormatTender, final int level,
			final List<TableData> articles, final List<TableDataRefImpl> tdrefs
			, final Map<Integer, Double> fincancebalance, final Map<Integer, Vat> fincancename, final Map<Integer, Double> fincancenetto, final Map<Integer, Double> fincancebrutto ) {
		
		// für mwst wird bruttopreis gebraucht
		final double vatPercent = MathImpl.getInstance().convert(appctx, row.getVat().getFactor());
		
		// VAT is booked before pairbalance is cleared or rewritten below, so the VAT totals follow
		// the booked balances however the line is shown.
		final double vatumsatz = pairvatbalance.getL()  / (100 + vatPercent) * vatPercent;
		final double vatnetto = pairvatbalance.getL() - vatumsatz;
		final double vatbrutto = pairvatbalance.getL();
		
		if (vatnetto == 0 && vatbrutto == 0 && vatPercent == 0) 
			;
		else {
			// Aufbauen der Map mit allen mwst.
			if (fincancebalance.containsKey(row.getVat().getId())  ) {
				double sumbalance = fincancebalance.get(row.getVat().getId());
				double sumnetto = fincancenetto.get(row.getVat().getId());
				double sumbrutto = fincancebrutto.get(row.getVat().getId());
				sumbalance += vatumsatz;
				sumnetto += vatnetto;
				sumbrutto += vatbrutto;
				fincancebalance.put(row.getVat().getId(), sumbalance);
				fincancenetto.put(row.getVat().getId(), sumnetto);
				fincancebrutto.put(row.getVat().getId(), sumbrutto);
			} else {
				fincancebalance.put(row.getVat().getId(), vatumsatz);
				fincancename.put(row.getVat().getId(), row.getVat());
				fincancenetto.put(row.getVat().getId(), vatnetto);
				fincancebrutto.put(row.getVat().getId(), vatbrutto);
			}
		}
		
		// Under zero-price printing, a row without price on a bill with more than one chained item
		// looks at the group's referenced rows: if they total 0 the rest of the group is skipped
		// (-1), otherwise only this row is (0).
		if(is0Price && pairbalance.getL() == 0.0 && pairbalance.getR() == 0.0 && tdrefs.size() > 1)
		{
			double b = 0.0;
			if(articles.size() > 0)
			{
				for(int i =1; i < articles.size(); i++)
				{
					b += MathImpl.getInstance().convert(appctx, articles.get(i).getBalance());
				}
			}
			if(b == 0.0)
				return -1;
			return 0;
		}
		
		// Clearing pairbalance here hides the price of referenced rows; the main row rebuilds its
		// own below.
		if (  iscumTenderInBill ) {
			pairbalance.setL(0.0);
			pairbalance.setR(0.0);
		}
		
		final ArrayList<Vat> vatsused = new ArrayList<Vat>();
		// The main line carries the group total when tender is summed, or when there is no tender
		// format and the article is not a course compilation.
		final boolean tenderPriceInMain = iscumTenderInBill || (!existFormatTender  && row.getArticle().getType() != SalesArticleType.COURSE_COMPILATION );
		
		
		if ( row.equals(mainarticle) ) {
			final List<Integer> vats = new ArrayList<Integer>(4);
			if ( tenderPriceInMain ) {
				pairbalance.setL(0.0);
				pairbalance.setR(0.0);
				final long count = row.getCount();
				for(final TableData row_2 : articles ) {
					// Summed rows are the non-finance rows plus, by operator precedence,
					// cover-charge rows that have a VAT and a balance; each distinct VAT number is
					// listed once. Example: a main row of 2 x 3.00 and a referenced item of 1.00
					// give 7.00 with unit price 3.50.
					if ( ! row_2.isFinance() || row_2.getFinanceType().getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE && row_2.getVat() != null && row_2.getBalance() != 0) {
						
						if (!vats.contains(row_2.getVat().getNumber())) {
							vats.add(row_2.getVat().getNumber());
							vatsused.add(row_2.getVat());
						}

						pairbalance.setL(pairbalance.getL() + MathImpl.getInstance().convert(appctx, row_2.getBalance()));
					}
				}
				pairbalance.setR(pairbalance.getL()/count);
			} else {
				
				// For a course compilation booked below its course print price, the VATs of priced
				// rows whose price differs from their course print price are listed.
				if ( row.getArticle().getType() == SalesArticleType.COURSE_COMPILATION && row.getPricePerUnit() < row.getCourseUnitPricePrint() ) {
					
					for(final TableData row_2 : articles )
					
					if ( !row_2.isFinance() &&
							row_2.getVat() != null && row_2.getBalance() != 0 && 
							( ! vats.contains(row_2.getVat().getNumber()) &&
							row_2.getPricePerUnit() != row_2.getCourseUnitPricePrint()
							)
						) {
						vats.add(row_2.getVat().getNumber());
						vatsused.add(row_2.getVat());
					}
				} else
					vatsused.add(row.getVat());
			}
		} else {
			// A referenced row lists its VAT only when tender is not summed and it still shows a
			// price.
			if ( !iscumTenderInBill && pairbalance.getL() != 0.0 )
				vatsused.add(row.getVat());			
		}
		
		/*
		 * wenn es Preis gleich Null dann überpfüfen ab es sich nicht um einen articel handelt then do nothing get over it into the next article
		 */
		if(is0Price && pairbalance.getL() == 0.0 && pairbalance.getR() == 0.0 && tdrefs.size() > 1)
			return 0;
		
		// After the cum-tender reset, a zero-price row is dropped without a line under zero-price
		// printing; otherwise the line lists the collected VATs and uses the tender template only
		// for referenced rows in a document with a tender format.
		final DataSet dsDetail = getArticelDataSet(appctx, row,  pairbalance.getL(), pairbalance.getR(), vatsused, level
				, level>0 ? existFormatTender : false , mainarticle.getArticle().getType() == SalesArticleType.COURSE_COMPILATION);
		if (dsDetail != null)
		addArticleBlock(dsDetail);
		return 0;
	}

	// rounds to a multiple of 0.05 if needed
	private String round5(final Double d) {
		// Always formats with comma decimals and dot grouping, regardless of the configured
		// decimal format.
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
		otherSymbols.setDecimalSeparator(',');
		otherSymbols.setGroupingSeparator('.');
		final DecimalFormat df = new DecimalFormat("###,##0.00", otherSymbols);
		Double ret = d/5.0;
		// Rounding happens only when d / 5 shows three or more decimals: a quotient of 2.474 (from
		// 12.37) becomes 247.4, rounds to 247, and 247 * 5 / 100 gives 12.35, printed as 12,35;
		// 12.50 gives 2.5, so it is printed unchanged as 12,50.
		if (StringUtils.substringAfter(ret.toString(),".").length() >= 3 ) {
			ret= ret * 100;
			ret=(double)Math.round(ret) * 5 / 100.0;
			return df.format(ret);
		} else {
			return df.format(d);
		}
	}
	
}

/*
 * Imports point-of-sale journal entries into the Journal table of the current organization,
 * turning each entry's external numbers (site, terminal, person, master person, debitor, finance
 * type, VAT factor, article) into database ids. Any referenced record that is not found is created
 * on the spot. The array variant fills static per-organization lookup maps once with native
 * selects, then resolves each entry against them, adds newly created ids to them and writes each
 * row with a native INSERT. The single-entry variant resolves every reference through DAO reads on
 * each call and saves the journal object through the session. Both open and commit their own
 * transaction only when none is active.
 */
package amadeus.branch.reporting.journal.impl;

import amadeus.branch.AcfInstance;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.dao.AcfInstanceDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.reporting.journal.JournalManager;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObject;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.crm.profile.impl.NaturalPersonImpl;
import amadeus.tools.MathImpl;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.hibernate.Query;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Singleton whose lookup maps are static, so every caller of getInstance shares them across calls,
 * keyed by organization id.
 */
public final class JournalManagerImpl implements JournalManager
{

	private static JournalManager instance = new JournalManagerImpl();
	/**
	 * Organization id to (terminal serial number to terminal id); the serial_number column is
	 * parsed as an Integer by createlist.
	 */
	private static Map<Integer,Map<Integer, Integer>> listTerminals = new HashMap<Integer, Map<Integer, Integer>>();
	private static Map<Integer,Map<Integer, Integer>> listSites = new HashMap<Integer, Map<Integer, Integer>>();
	/**
	 * Person numbers map to ids here; the map is shared by the person and the master person
	 * lookups.
	 */
	private static Map<Integer,Map<Integer, Integer>> listPersones = new HashMap<Integer, Map<Integer, Integer>>();
	private static Map<Integer,Map<Integer, Integer>> listDebitores = new HashMap<Integer, Map<Integer, Integer>>();
	private static Map<Integer,Map<Integer, Integer>> listFinances = new HashMap<Integer, Map<Integer, Integer>>();
	/**
	 * Keyed by the long VAT factor rather than an int number, filled by createlistVats.
	 */
	private static Map<Integer,Map<Long, Integer>> listVats = new HashMap<Integer, Map<Long, Integer>>();
	/**
	 * Keys are article names lowercased and trimmed by createlistNames; loadArticle also rebuilds
	 * this map.
	 */
	private static Map<Integer,Map<String, Integer>> listSalesNames = new HashMap<Integer, Map<String, Integer>>();
	/**
	 * Holds PLU numbers that already have a record; the ids stored here are not copied onto
	 * journal rows.
	 */
	private static Map<Integer,Map<Integer, Integer>> listPluNumbers = new HashMap<Integer, Map<Integer, Integer>>();
	
	/**
	 * Private so that the eagerly built instance from getInstance is the only one.
	 */
	private JournalManagerImpl()
	{	
	}
	
	public static JournalManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns false at the first entry whose date or time cannot be parsed, leaving later entries
	 * unprocessed, while earlier rows are already inserted. An empty array still loads the maps
	 * and returns true.
	 */
	@Override
	public boolean importData(ApplicationContext appctx, JournalEntry[] entries)
	{
		// The organization id is the key for every map, so each organization gets its own set of
		// lookups.
		int orgid = appctx.getOrganizationId();
		// Each map is loaded only when its organization key is absent; after that this method
		// never reloads it and relies on the ids it adds itself.
		if(!listTerminals.containsKey(orgid)){
		//select serial_number,id from Terminals;
    	String terminalselect = "SELECT `serial_number`,id FROM `Terminals` WHERE organization_id = "+orgid;
    	// The native select returns each row as an Object[] of {number, id}, which createlist
    	// converts into the number-to-id map.
    	Query query = appctx.getPersistencySession().createNativeQuery(terminalselect);
    	List<Object> results = query.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, results);
    	listTerminals.put(appctx.getOrganizationId(), list);
    	list = null;
    	// Logs how many rows were loaded into the map.
    	System.out.println("Execute select for Terminal "+listTerminals.get(orgid).size());
		}
		
		if(!listSites.containsKey(orgid)){
		//select number,id from Sites
    	String siteselect = "SELECT `number`,id FROM `Sites` WHERE organization_id = "+appctx.getOrganizationId();
    	Query querysite = appctx.getPersistencySession().createNativeQuery(siteselect);
    	List<Object> resultsSite = querysite.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, resultsSite);
    	listSites.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select for Sites "+listSites.get(orgid).size());
		}
		
		if(!listPersones.containsKey(orgid))
		{
		//select number,id from NaturalPersons
    	String personselect = "SELECT `number`,id FROM `NaturalPersons` WHERE organization_id = "+appctx.getOrganizationId();
    	Query queryperson = appctx.getPersistencySession().createNativeQuery(personselect);
    	List<Object> resultsperson = queryperson.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, resultsperson);
    	listPersones.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select for NaturalPersons "+listPersones.get(orgid).size());
		}
		
		if(!listDebitores.containsKey(orgid)){
		//select number,id from Debitors
    	String debitorselect = "SELECT `number`,id FROM `Debitors` WHERE organization_id = "+appctx.getOrganizationId();
    	Query querydebitor = appctx.getPersistencySession().createNativeQuery(debitorselect);
    	List<Object> resultsdebitor = querydebitor.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, resultsdebitor);
    	listDebitores.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select for Debitores "+listDebitores.get(orgid).size());
		}
		
		if(!listFinances.containsKey(orgid)){
		//select number,id from FinanceTypes
    	String financetypselect = "SELECT `number`,id FROM `FinanceTypes` WHERE organization_id = "+appctx.getOrganizationId();
    	Query queryfinancetyp = appctx.getPersistencySession().createNativeQuery(financetypselect);
    	List<Object> resultsfinancetyp = queryfinancetyp.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, resultsfinancetyp);
    	listFinances.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select Financen "+listFinances.get(orgid).size());
		}
		
		if(!listVats.containsKey(orgid))
		{
		//select factor,id from Vats
    	String vatsselect = "SELECT `factor`,id FROM `Vats` WHERE organization_id = "+appctx.getOrganizationId();
    	Query queryvats = appctx.getPersistencySession().createNativeQuery(vatsselect);
    	List<Object> resultsvats = queryvats.list();
    	Map<Long,Integer> list = new HashMap<Long, Integer>();
    	// The VAT rows go through createlistVats because the map key is a long factor, not an int
    	// number.
    	list = createlistVats(list, resultsvats);
    	listVats.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select Vats "+listVats.get(orgid).size());
		}
		
		if(!listSalesNames.containsKey(orgid)){
		//alle Namen aus dem SalesArticles Table entnehmen
    	String salesarticleselect = "SELECT `name`, id FROM `SalesArticles` WHERE organization_id = " + appctx.getOrganizationId();
    	Query querysalesarticle = appctx.getPersistencySession().createNativeQuery(salesarticleselect);
    	List<Object> resultssalesarticle = querysalesarticle.list();
    	Map<String,Integer> list = new HashMap<String, Integer>();
    	list = createlistNames(list, resultssalesarticle);
    	listSalesNames.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select SalesArticles "+listSalesNames.get(orgid).size());
		}
		
		if(!listPluNumbers.containsKey(orgid)){
		//select number,id from PluNumbers
    	String plunumberselect = "SELECT `number`,id FROM `PluNumbers` WHERE organization_id = "+appctx.getOrganizationId();
    	Query queryplunumber = appctx.getPersistencySession().createNativeQuery(plunumberselect);
    	List<Object> resultsplunumber = queryplunumber.list();
    	Map<Integer,Integer> list = new HashMap<Integer, Integer>();
    	list = createlist(list, resultsplunumber);
    	listPluNumbers.put(appctx.getOrganizationId(), list);
    	list = null;
    	System.out.println("Execute select PluNumbers "+listPluNumbers.get(orgid).size());
		}
		
		//create Journals entries
		for(JournalEntry singleentry:entries)
		{
			// A fresh journal object is built for each entry, carrying the entry's own id.
			JournalDataImpl journal = new JournalDataImpl();
			journal.setId(singleentry.getId());
			journal.setOrganizationId(appctx.getOrganizationId());
			
			//siteid
			if(listSites.get(orgid).containsKey(singleentry.getSiteNr()))
			{
				journal.setSiteId(listSites.get(orgid).get(singleentry.getSiteNr()));
			}
			else
			{
				System.out.println("Erstelle neue Site");
				// createDomainObject retries with suffixed names when the save hits a name clash.
				int id = createDomainObject(appctx, singleentry.getSiteNr(),"SiteDao", "Site"+singleentry.getSiteNr());
				journal.setSiteId(id);
				//in map einfügen
				listSites.get(orgid).put(singleentry.getSiteNr(), id);
			}
			
			//terminalid
			if(listTerminals.get(orgid).containsKey(singleentry.getTerminalSerialNumber()))
			{
				journal.setTerminalId(listTerminals.get(orgid).get(singleentry.getTerminalSerialNumber()));
			}
			else
			{
				System.out.println("Erstelle neues Terminal");
				int id = createTerminal(appctx, singleentry.getTerminalSerialNumber(), "Terminal"+singleentry.getTerminalSerialNumber());
				journal.setTerminalId(id);
				//in map einfügen
				listTerminals.get(orgid).put(singleentry.getTerminalSerialNumber(), id);
			}
			
			//personid
			if(listPersones.get(orgid).containsKey(singleentry.getPersonNr()))
			{
				journal.setPersonId(listPersones.get(orgid).get(singleentry.getPersonNr()));
			}
			else
			{
				System.out.println("Erstelle neue Person");
				int id = createDomainObject(appctx, singleentry.getPersonNr(), "NaturalPersonDao", "Person"+singleentry.getPersonNr());
				journal.setPersonId(id);
				//in map einfügen
				listPersones.get(orgid).put(singleentry.getPersonNr(), id);
			}
			
			//masterpersonid
			if(listPersones.get(orgid).containsKey(singleentry.getMasterPersonNr()))
			{
				journal.setMasterPersonId(listPersones.get(orgid).get(singleentry.getMasterPersonNr()));
			}
			else
			{
				System.out.println("Erstelle neue MasterPerson");
				// Master persons get the same "Person"+number name as persons here.
				int id = createDomainObject(appctx, singleentry.getMasterPersonNr(), "NaturalPersonDao", "Person"+singleentry.getMasterPersonNr());
				journal.setMasterPersonId(id);
				//in map einfügen
				listPersones.get(orgid).put(singleentry.getMasterPersonNr(), id);
			}
			
			//debitorid
			if(listDebitores.get(orgid).containsKey(singleentry.getDebitorNr()))
			{
				journal.setDebitorId(listDebitores.get(orgid).get(singleentry.getDebitorNr()));
			}
			else
			{
				System.out.println("Erstelle neuen Debitor");
				int id = createDomainObject(appctx, singleentry.getDebitorNr(), "DebitorDao", "Debitor"+singleentry.getDebitorNr());
				journal.setDebitorId(id);
				//in map einfügen
				listDebitores.get(orgid).put(singleentry.getDebitorNr(), id);
			}
			
			//financeid
			if(listFinances.get(orgid).containsKey(singleentry.getFinanceNr()))
			{
				journal.setFinanceId(listFinances.get(orgid).get(singleentry.getFinanceNr()));
			}
			else
			{
				System.out.println("Erstelle neuen FinaceType");
				int id = createDomainObject(appctx, singleentry.getFinanceNr(), "FinanceTypeDao", "Financetyp"+singleentry.getFinanceNr());
				journal.setFinanceId(id);
				//in map einfügen
				listFinances.get(orgid).put(singleentry.getFinanceNr(), id);
			}
			
			//vatid
			if(listVats.get(orgid).containsKey(singleentry.getVatFactor()))
			{
				journal.setVatId(listVats.get(orgid).get(singleentry.getVatFactor()));
			}
			else
			{
				System.out.println("Erstelle neue Vats");
				String name = "Vat "+MathImpl.getInstance().convert(appctx, singleentry.getVatFactor())+"%";
				int id = createVats(appctx, singleentry.getVatFactor(), name);
				journal.setVatId(id);
				//in map einfügen
				listVats.get(orgid).put(singleentry.getVatFactor(), id);
			}
			
			//articleid
			//0 gesetzt wenn ArticleNr 0 ist
			if(singleentry.getArticleNr()!= 0)
			{
				//PLU-Objekt anlegen, falls noch nicht vorhanden
				if(!listPluNumbers.get(orgid).containsKey(singleentry.getArticleNr()))
				{
				System.out.println("ERstelle neuen PLU object");
				int id = createDomainObject(appctx, singleentry.getArticleNr(), "PluNumberDao", ""+singleentry.getArticleNr());
				listPluNumbers.get(orgid).put(singleentry.getArticleNr(), id);
				}
				// The description is lowercased and trimmed to match the key form in
				// listSalesNames, so " Cola " and "cola" both find the key "cola".
				if(listSalesNames.get(orgid).containsKey(singleentry.getArticleDescription().toLowerCase().trim()))
				{
					journal.setArticleId(listSalesNames.get(orgid).get(singleentry.getArticleDescription().toLowerCase().trim()));
				}
				else
				{
					System.out.println("Erstelle neue Sales Articel "+singleentry.getArticleDescription());
					// The new article keeps the trimmed description in its original case; only the
					// map key is lowercased.
					int id = createArticle(appctx, singleentry.getArticleDescription().trim());
					journal.setArticleId(id);
					//in map einfügen
					listSalesNames.get(orgid).put(singleentry.getArticleDescription().toLowerCase().trim(), id);
				}
			}
			else
			{
				journal.setArticleId(0);
			}
			
			// The raw description is stored, untrimmed and in its original case.
			journal.setArticleDescription(singleentry.getArticleDescription());
			journal.setCount(singleentry.getCount());
			journal.setPricePerUnit(singleentry.getPricePerUnit());
			journal.setTableNumber(singleentry.getTableNumber());
			journal.setDocumentNumber(singleentry.getDocumentNumber());
			
			try
			{
			// The booking date must match yyyyMMdd and the booking time yyyyMMddHHmmss; new
			// formatters are built for each entry.
			DateFormat  df = new SimpleDateFormat("yyyyMMdd"); 
			DateFormat dftime = new SimpleDateFormat("yyyyMMddHHmmss"); 
				journal.setBookingdate(new Date(df.parse(singleentry.getBookingdate()).getTime()));
				journal.setBookingtime(new Date(dftime.parse(singleentry.getBookingtime()).getTime()));
			}
			catch(ParseException e)
			{
				// Returning here skips the insert of this entry and all later ones.
				e.printStackTrace();
				return false;
			}
			
			// If a caller already holds a transaction, the insert joins it; otherwise each entry
			// gets its own transaction that commits right after the insert.
			boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
			if(ownTx) appctx.getPersistencySession().beginTransaction();
			
			// A native INSERT with named parameters taken from the journal object, including the
			// id that came from the entry.
			appctx.getPersistencySession().createNativeQuery("INSERT INTO Journal (id, organization_id, bookingdate, bookingtime, terminal_id, site_id, person_id, "
					+ "masterperson_id, debitor_id, financetype_id, article_id, article_description, count, price_per_unit, table_number, document_number, vat_id) "
					+ "VALUES (:id, :orgid, :bookingdate, :bookingtime, :terminalid, :siteid, :personid, :masterpersonid, :debitorid, :financetypeid, "
					+ ":articleid, :articledescr, :count, :priceperunit, :tablenumber, :docnumber, :vatid)")
					.setParameter("id", journal.getId()).setParameter("orgid", journal.getOrganizationId()).setParameter("bookingdate", journal.getBookingdate())
					.setParameter("bookingtime", journal.getBookingtime()).setParameter("terminalid", journal.getTerminalId()).setParameter("siteid", journal.getSiteId())
					.setParameter("personid", journal.getPersonId()).setParameter("masterpersonid", journal.getMasterPersonId()).setParameter("debitorid", journal.getDebitorId())
					.setParameter("financetypeid", journal.getFinanceId()).setParameter("articleid", journal.getArticleId()).setParameter("articledescr", journal.getArticleDescription())
					.setParameter("count", journal.getCount()).setParameter("priceperunit", journal.getPricePerUnit()).setParameter("tablenumber", journal.getTableNumber())
					.setParameter("docnumber", journal.getDocumentNumber()).setParameter("vatid", journal.getVatId()).executeUpdate();
			   
			if(ownTx) appctx.getPersistencySession().commitTransaction();
			
		}
		
	return true;
	}
	
	/**
	 * Makes up to five attempts, building a new terminal each time, named name, then name_2
	 * through name_5. Terminal type 0 and AcfInstance 0 must exist; if either is missing, the
	 * AmadeusConfigurationException is not caught by the loop and leaves at once. Name clashes,
	 * reported as IllegalStateException or Hibernate's ConstraintViolationException, move on to
	 * the next attempt; after five failures it throws.
	 */
	private int createTerminal(ApplicationContext appctx, int nr, String name){
		//create new Terminal
		TerminalDao dao = ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
		int i = 0;
		while(i<5){
		try{
		i++;
		TerminalImpl term = (TerminalImpl)dao.newInstance(appctx);
		if(i==1){
			term.setName(name);
		}else{
			term.setName(name+"_"+i);
		}
		// The number is used both as the serial number text and as the terminal number.
		term.setSerialNumber(""+nr);
		term.setNumber(nr);
		TerminalType ttmi = TerminalTypeManagerImpl.getInstance().readByNumber(appctx, 0);
		if (ttmi == null)
		{
			throw new AmadeusConfigurationException("Could not save Terminal because Terminaltype 0 doesn't exist!");
		}
		term.setTerminalType(ttmi);
		AcfInstance acf = (AcfInstance)AcfInstanceDao.getInstance().readByNumber(appctx, 0);
		if(acf == null)
		{
			throw new AmadeusConfigurationException("Could not save Terminal because AcfInstance 0 doesn't exist!");
		}
		term.setAcf(acf);
		dao.save(appctx, term);
		return term.getId();
		}catch(IllegalStateException ex){
			ex.printStackTrace();
			System.out.println("name already exist for Terminal try new name  "+name+"_"+i);
		}catch(ConstraintViolationException ex){
			ex.printStackTrace();
			System.out.println("ConstraintViolationException name already exist for Terminal try new name  "+name+"_"+i);
		}
		
		}
		throw new AmadeusConfigurationException("Could not save new Terminal!");
	}
	
	/**
	 * Saves a new VAT with the given factor, returning its id. After each IllegalStateException it
	 * builds a fresh instance named name_i, where i is the attempts so far, so attempts two to
	 * five use the suffixes _1 to _4. Other exceptions propagate, and after five failures it
	 * throws.
	 */
	private int createVats(ApplicationContext appctx, long vatfactor,String name){
		int i;
		System.out.println("Vats has to be created new as "+name);
		VatImpl vat = (VatImpl)ApplicationController.getInstance().getBusinessService(appctx, "VatDao").newInstance(appctx);
		vat.setFactor(vatfactor);
		vat.setName(name);
		i=0;
		while(i<5){
			i++;
			try{
				ApplicationController.getInstance().getBusinessService(appctx, "VatDao").save(appctx, vat);
				return vat.getId();
				
			}catch(IllegalStateException ex){
				System.out.println("name already exist try new name for vat "+name+"_"+i);
				vat = (VatImpl)ApplicationController.getInstance().getBusinessService(appctx, "VatDao").newInstance(appctx);
				vat.setFactor(vatfactor);
				vat.setName(name+"_"+i);
			}
		}
		
		throw new AmadeusConfigurationException("Could not save new Vats "+name);
	}
	
	/**
	 * Up to five attempts to save a new sales article, named bezeichnung first and then
	 * bezeichnung_2 to bezeichnung_5; only IllegalStateException leads to a retry.
	 */
	private int createArticle(ApplicationContext appctx, String bezeichnung){
		int i = 0;
		SalesArticleDao dao = ApplicationController.getInstance().getBusinessService(appctx,"SalesArticleDao");
		
        while(i<5){
        	try{
        	i++;
        	System.out.println("new SalesArticle "+bezeichnung);
        	SalesArticleImpl saimpl = (SalesArticleImpl)dao.newInstance(appctx);
        	if(i==1){
        		saimpl.setName(bezeichnung);
        	}else{
        		saimpl.setName(bezeichnung+"_"+i);
        	}
        	// The article number is drawn from 0 to 99,999,999 by a Random seeded with the current
        	// time in milliseconds.
        	saimpl.setNumber(new Random(System.currentTimeMillis()).nextInt(100000000));
        	dao.save(appctx, saimpl);
        	return saimpl.getId();
        	}catch(IllegalStateException ex){
        		System.out.println("name already exist try new name  "+bezeichnung+"_"+i);
        	}
        }
        throw new AmadeusConfigurationException("Could not save new SalesArticle "+bezeichnung);
	}
	
	/**
	 * Looks up the DAO by name and saves a new object with the given number and name, returning
	 * its id. A NaturalPersonImpl also gets the last name "LastName"+name, which keeps the
	 * unsuffixed name on retries. Like createVats, a retry after IllegalStateException uses name_1
	 * to name_4, so "Site3" becomes "Site3_1"; after five failures it throws.
	 */
	private int createDomainObject(ApplicationContext appctx, int nr, String daoName, String name){
		DataAccessObject dao = ApplicationController.getInstance().getBusinessService(appctx, daoName);
		int i;
		DomainObject domainob = dao.newInstance(appctx);
		if(domainob instanceof NaturalPersonImpl){
			NaturalPersonImpl np = (NaturalPersonImpl)domainob;
			np.setLastName("LastName"+name);
		}
		domainob.setName(name);
		domainob.setNumber(nr);
		i=0;
		while(i<5){
			try{
				i++;
				dao.save(appctx, domainob);
				return domainob.getId();
				
			}catch(IllegalStateException ex){
				System.out.println("name already exist try new name  "+domainob.getName());
				domainob = dao.newInstance(appctx);
				if(domainob instanceof NaturalPersonImpl){
					NaturalPersonImpl np = (NaturalPersonImpl)domainob;
					np.setLastName("LastName"+name);
				}
				domainob.setNumber(nr);
				domainob.setName(name+"_"+i);
			}
		}
		
		throw new AmadeusConfigurationException("Could not save new DaoObject "+name);
	}
	
	/**
	 * Fills the given map with rows of {number, id} and returns that same map. Both columns go
	 * through their string form and Integer parsing, so any integer-valued column type works,
	 * while a null column gives "null" and a NumberFormatException. When numbers repeat, the later
	 * row wins.
	 */
	private Map<Integer, Integer> createlist(Map<Integer, Integer> map, List<Object> resultlist){
		int i,nr, id;
		
    	for(i=0;i<resultlist.size();i++){
    		Object[] line = (Object[])resultlist.get(i);
    		String tmpnr = ""+line[0];
    		nr = new Integer(tmpnr);
    		String stringid = ""+line[1];
    		id = new Integer(stringid);
    		map.put(nr, id);
    	}
    	return map;
	}
	
	/**
	 * The factor column (first) is parsed as an Integer and widened to long, so only factors
	 * within int range load. The id column (second) is parsed as a Long and narrowed with
	 * intValue.
	 */
	private Map<Long, Integer> createlistVats(Map<Long, Integer> map, List<Object> resultlist){
		int i,id;
		long factor;
		
    	for(i=0;i<resultlist.size();i++){
    		Object[] line = (Object[])resultlist.get(i);
    		String stringid = ""+line[0];
    		factor = new Integer(stringid);
    		String tmp = ""+line[1];
    		id = new Long(tmp).intValue();
    		map.put(factor, id);
    	}
    	return map;
	}
	
	/**
	 * Keys are names lowercased and trimmed, so names that differ only in case or outer spaces
	 * collapse into one entry, with the last row winning; a null name becomes the key "null".
	 */
	private Map<String, Integer> createlistNames(Map<String, Integer> map, List<Object> resultlist){
		int i, id;
		String name;
		
    	for(i=0;i<resultlist.size();i++)
    	{
    		Object[] line = (Object[])resultlist.get(i);
    		name = ""+line[0];
    		String idstr = ""+line[1];
    		id = new Integer(idstr);
    		map.put(name.toLowerCase().trim(), id);
    	}
    	return map;
	}
	
	/**
	 * Resolves each reference through DAO reads on every call and uses none of the static lookup
	 * maps. Any exception while resolving references or parsing dates returns false before
	 * anything is saved. The master person is named "MasterPerson"+number here, not
	 * "Person"+number, and loadArticle runs even for article number 0.
	 */
	@Override
	public boolean importData(ApplicationContext appctx, int id, String date, String time, int terminalnr, int sitenr, int pernonnr, int masterpersonnr, int debitornr, int financetypnr, int articlenr, String artdescription,
			long count, long priceperunit, String tableNumber, int docNr, long vatfactor) 
	{
		JournalDataImpl journal = new JournalDataImpl();
		journal.setId(id);
		
		journal.setOrganizationId(appctx.getOrganizationId());
		try{
System.out.println("sitenr = "+sitenr);
		journal.setSiteId(loadNumber(appctx, sitenr,"SiteDao", "Site"+sitenr));
		journal.setTerminalId(loadTerminal(appctx, terminalnr, "Terminal"+terminalnr));
		journal.setPersonId(loadNumber(appctx, pernonnr, "NaturalPersonDao", "Person"+pernonnr));
		journal.setMasterPersonId(loadNumber(appctx, masterpersonnr, "NaturalPersonDao", "MasterPerson"+masterpersonnr));
		journal.setDebitorId(loadNumber(appctx, debitornr, "DebitorDao", "Debitor"+debitornr));
		journal.setFinanceId(loadNumber(appctx, financetypnr, "FinanceTypeDao", "Financetyp"+financetypnr));
		String name = "Vat "+MathImpl.getInstance().convert(appctx, vatfactor)+"%";
		Vat vat = loadVats(appctx, vatfactor, name);
		// loadVats returns null only when all five creation attempts fail.
		if(vat != null){
		journal.setVatId(vat.getId());
		}else{
			System.out.println("Vat konnte nicht angelegt werden (Faktor="+vatfactor+"name="+name+")");
			return false;
		}
		// The article id comes from a lookup by the exact description; articlenr is used only for
		// the PLU record.
		journal.setArticleId(loadArticle(appctx, articlenr,"SalesArticleDao", artdescription));
		journal.setArticleDescription(artdescription);
		journal.setCount(count);
		journal.setPricePerUnit(priceperunit);
		journal.setTableNumber(tableNumber);
		journal.setDocumentNumber(docNr);
		try{
		// Same formats as the array variant: yyyyMMdd for the date and yyyyMMddHHmmss for the
		// time.
		DateFormat  df = new SimpleDateFormat("yyyyMMdd"); 
		DateFormat dftime = new SimpleDateFormat("yyyyMMddHHmmss"); 
		
		journal.setBookingdate(new Date(df.parse(date).getTime()));
		journal.setBookingtime(new Date(dftime.parse(time).getTime()));
		}catch(ParseException e){
			e.printStackTrace();
			return false;
		}
		}catch(AmadeusConfigurationException ex){
			ex.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;	
		}
		
		// A caller's active transaction is joined; otherwise the save is committed in a
		// transaction of its own.
		boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
		if(ownTx) appctx.getPersistencySession().beginTransaction();
		
		// The journal is saved as an entity through the session, not with the native INSERT of the
		// array variant.
		appctx.getPersistencySession().save(journal);
		   
		if(ownTx) appctx.getPersistencySession().commitTransaction();
		
		return true;
	}	
	
	/**
	 * Uses HQL to find VATs of this organization with this factor and returns the first one found.
	 * If none exists, it creates one with the same retry naming as createVats (name, then name_1
	 * to name_4) and returns the saved object. Returns null after five failed attempts.
	 */
	private Vat loadVats(ApplicationContext appctx, long vatfactor,String name){
		int i;
		@SuppressWarnings("unchecked")
		List<Vat> listvat = appctx.getPersistencySession().createQuery("from Vat where organization_id = :organizationId and factor = :vatfactor")
				.setParameter("organizationId",appctx.getOrganization().getId())
				.setParameter("vatfactor", vatfactor).list();
		System.out.println("loadVats for factor "+vatfactor);
		if(listvat.size() == 0){
			System.out.println("Vats has to be created new as "+name);
			VatImpl vat = (VatImpl)ApplicationController.getInstance().getBusinessService(appctx, "VatDao").newInstance(appctx);
			vat.setFactor(vatfactor);
			vat.setName(name);
			i=0;
			while(i<5){
				i++;
				try{
					ApplicationController.getInstance().getBusinessService(appctx, "VatDao").save(appctx, vat);
					return vat;
					
				}catch(IllegalStateException ex){
					System.out.println("name already exist try new name for vat "+name+"_"+i);
					vat = (VatImpl)ApplicationController.getInstance().getBusinessService(appctx, "VatDao").newInstance(appctx);
					vat.setFactor(vatfactor);
					vat.setName(name+"_"+i);
				}
			}
			
		}else{
			System.out.println("use vat with name "+listvat.get(0).getName());
			return listvat.get(0);
		}
		return null;
	}
	
	/**
	 * Since pluobject starts as null, the block below runs on every call and saves a new PLU
	 * record for plunumber. Any exception counts as a failed attempt, and each failure reloads
	 * listSalesNames for the organization. After five failures it throws. The sales article is
	 * then found by exact name through the DAO named daoname, or created with a random number if
	 * none matches.
	 */
	private int loadArticle(ApplicationContext appctx, int plunumber,String daoname, String bezeichnung){
		
		PluNumberManager pludao = ApplicationController.getInstance().getBusinessService(appctx,"PluNumberManager");
		PluNumberImpl pluobject = null;
		
		if(pluobject == null){
			pluobject = (PluNumberImpl)pludao.newInstance(appctx);
			pluobject.setNumber(plunumber);
			int i=0;
			boolean saved = false;
			while(saved==false && i<5){
				try{
				i++;
				pludao.save(appctx, pluobject);
				saved = true;
				}catch(Exception ex){
				System.out.println("name already exist try new name for plu "+plunumber+"_"+i);
				// A fresh PLU instance with the same number is used for the next attempt.
				pluobject = (PluNumberImpl)pludao.newInstance(appctx);
				pluobject.setNumber(plunumber);
				//Liste mit Bezeichnungen neu holen
				String salesarticleselect = "SELECT `name`, id FROM `SalesArticles` WHERE organization_id = " + appctx.getOrganizationId();
		    	Query querysalesarticle = appctx.getPersistencySession().createNativeQuery(salesarticleselect);
		    	List<Object> resultssalesarticle = querysalesarticle.list();
		    	Map<String,Integer> list = new HashMap<String, Integer>();
		    	list = createlistNames(list, resultssalesarticle);
		    	// The organization's article-name map, shared with the array import, is replaced
		    	// by the reloaded one.
		    	listSalesNames.remove(appctx.getOrganizationId());
		    	listSalesNames.put(appctx.getOrganizationId(), list);
		    	list = null;
		    	System.out.println("Execute select SalesArticles "+listSalesNames.get(appctx.getOrganizationId()).size());

				}
			}
			if(saved==false){
				System.out.println("New SalesArticle could not be saved in the DB");
	    		throw new AmadeusConfigurationException("Could not save Plu " + bezeichnung);
			}
		}
		
		SalesArticleDao dao = ApplicationController.getInstance().getBusinessService(appctx,daoname);
    	// readByName matches the description as given, unlike the array import's lowercased and
    	// trimmed match.
    	SalesArticleImpl saimpl = (SalesArticleImpl)dao.readByName(appctx, bezeichnung);
	    if (saimpl == null)
	    {
	    //	create new SalesArticle
	    	saimpl = (SalesArticleImpl)dao.newInstance(appctx);
	    	saimpl.setName(bezeichnung);
	    	saimpl.setNumber(new Random(System.currentTimeMillis()).nextInt(100000000));
	    	// A false return from save is turned into an AmadeusConfigurationException, which
	    	// importData converts to a false result.
	    	if(dao.save(appctx, saimpl)==false){
	    		throw new AmadeusConfigurationException("Could not save SalesArticle " + bezeichnung); 
	    	}
		    return saimpl.getId();
	    }
	    else{
	    	// An existing article is saved again unchanged before its id is returned.
	    	dao.save(appctx, saimpl); //zum Update
	    	return saimpl.getId();
	    }

		
	}
	
	/**
	 * Returns the id of the terminal with this number if one exists, so it matches on number
	 * rather than serial number. Otherwise it creates one exactly like createTerminal, with names
	 * name and name_2 to name_5, terminal type 0 and AcfInstance 0 required, and a throw after
	 * five clashes.
	 */
	private int loadTerminal(ApplicationContext appctx, int nr,String name){
		TerminalDao dao = ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
    	TerminalImpl term = (TerminalImpl)dao.readByNumber(appctx, nr);
    	if (term != null)
        {
    		return term.getId();
        }
    	//create new Terminal
    	int i = 0;
    	while(i<5){
    	try{
    	i++;
    	term = (TerminalImpl)dao.newInstance(appctx);
    	if(i==1){
    		term.setName(name);
    	}else{
    		term.setName(name+"_"+i);
    	}
    	term.setSerialNumber(""+nr);
    	term.setNumber(nr);
        TerminalType ttmi = TerminalTypeManagerImpl.getInstance().readByNumber(appctx, 0);
        if (ttmi == null)
    	{
    		throw new AmadeusConfigurationException("Could not save Terminal because Terminaltype 0 doesn't exist!");
    	}
    	term.setTerminalType(ttmi);
        AcfInstance acf = (AcfInstance)AcfInstanceDao.getInstance().readByNumber(appctx, 0);
        if(acf == null)
        {
        	throw new AmadeusConfigurationException("Could not save Terminal because AcfInstance 0 doesn't exist!");
        }
        term.setAcf(acf);
    	dao.save(appctx, term);
        return term.getId();
    	}catch(IllegalStateException ex){
    		System.out.println("name already exist for Terminal try new name  "+name+"_"+i);
    	}catch(ConstraintViolationException ex){
			System.out.println("ConstraintViolationException name already exist for Terminal try new name  "+name+"_"+i);
		}
    	
    	}
        throw new AmadeusConfigurationException("Could not save new Terminal!");
	}
	
	/**
	 * Returns the id of the object with this number from the named DAO if one exists. Otherwise it
	 * creates one with the same retry naming as createDomainObject (name, then name_1 to name_4),
	 * including the "LastName"+name last name for natural persons, and throws after five failed
	 * saves.
	 */
	private int loadNumber(ApplicationContext appctx, int nr ,String daoName, String name){
		DataAccessObject dao = ApplicationController.getInstance().getBusinessService(appctx, daoName);
		int i;
    	DomainObject domainob = dao.readByNumber(appctx, nr);
    	if (domainob != null)
        {
    		return domainob.getId();
        }
    	domainob = dao.newInstance(appctx);
		if(domainob instanceof NaturalPersonImpl){
			NaturalPersonImpl np = (NaturalPersonImpl)domainob;
			np.setLastName("LastName"+name);
		}
    	domainob.setName(name);
    	domainob.setNumber(nr);
    	i=0;
    	while(i<5){
    		try{
    		i++;
    		System.out.println("new Domainobject "+name);
    		dao.save(appctx, domainob);
    		return domainob.getId();
    		
    		}catch(IllegalStateException ex){
    			System.out.println("name already exist try new name  "+name+"_"+i);
    			domainob = dao.newInstance(appctx);
    			if(domainob instanceof NaturalPersonImpl){
    				NaturalPersonImpl np = (NaturalPersonImpl)domainob;
    				np.setLastName("LastName"+name);
    			}
    			domainob.setNumber(nr);
    			domainob.setName(name+"_"+i);
    		}
    	}
    	
        throw new AmadeusConfigurationException("Could not save new DaoObject "+name);
	}

}

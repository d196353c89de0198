/*
 * Receives a Kost article export from a device command, compares each article with the stored
 * sales articles, and hands new or changed ones to full replication as ordered value rows.
 * kostTransfer drives the whole run. It reads the site/menu-card pairs and dates from the device
 * parameter string and decodes the command payload into JSON. For each article it picks a template
 * article, the lowest-numbered article of the same MecCode, and calls the private helpers. Those
 * helpers read instance fields (anzahl, verkaufsstellen, angebot, vatList) that kostTransfer
 * resets at the start of each call, so they only make sense inside that synchronized call. At the
 * end the device parameters get the new dates, and a push message with the dates and per-PLU log
 * messages goes back to the device.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.replication.impl.FullReplicationManagerImpl;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.MapType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.json.JSONObject;

/**
 * Single shared instance; each kostTransfer call overwrites the per-run fields below, and the
 * method is synchronized on this instance so two runs do not interleave.
 */
public class KostHandler {

	private static KostHandler instance = new KostHandler();
	/**
	 * VAT rates loaded at the start of each run and extended by getVat1 when it creates a new
	 * rate.
	 */
	private List<Vat> vatList;
	/**
	 * Names of new articles already queued in this run, used to reject a second new article with
	 * the same name.
	 */
	private List<String> checkKostName;
	/**
	 * MecCodes keyed by name, matched against each article's warengruppe value.
	 */
	private Map<String,MecCode> allMecMap;
	/**
	 * One message per PLU for skipped articles; the TreeMap keeps them sorted by PLU, and a later
	 * message for the same PLU replaces an earlier one.
	 */
	private Map<Integer,String> logs;
	private List<Integer> pluTest;
	private List<String> nameTest;
	/**
	 * Replication payload: the key articles maps to items, whose first element is an empty list
	 * and whose further elements are one ordered row per queued article.
	 */
	private Map<String, List<List<Object>>> objects;
	private List<List<Object>> items;
	/**
	 * Site numbers as strings, parallel to angebot: index j of both lists forms one site/menu-card
	 * pair, and undefined is stored as 0.
	 */
	private ArrayList<String> verkaufsstellen;
	private ArrayList<String> angebot;
	/**
	 * True until the first article has been visited, because the site/menu-card pairs are chosen
	 * only once per run.
	 */
	private boolean checkArr;
	/**
	 * Number of configured pairs as read from the parameters, then reduced to the number of pairs
	 * matching the first article's kostenstelle; every per-pair loop in the helpers runs up to
	 * this count.
	 */
	private int anzahl;
	
	private KostHandler()
	{}
	
	public static KostHandler getInstance() {
        return instance;
    }
	

	/**
	 * Runs one import: parses parameters and payload, loads MecCodes and VATs, classifies each
	 * article, sends the collected rows to replication, writes the new dates into the device
	 * parameters and pushes a reply to the device. If it gets that far, it returns one
	 * INFO/SUCCESS result.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Result[] kostTransfer(ApplicationContext appctx, 
			Command command, PeripheralEquipmentDevice equi) {
		
		// The parameter string is a list of key=value pairs, each ended by a comma;
		// substringBetween reads the text between a key and the next comma, so every key read
		// here, the last one included, needs its trailing comma to be found.
		String para = equi.getParameters();
		
		/**
		 * get the data from new String Parameter
		 */
		anzahl = Integer.valueOf(StringUtils.substringBetween(para, "Anzahl=", ","));
				
		// Reset per run and filled below from the first article's kostenstelle.
		verkaufsstellen = new ArrayList<String>();
		angebot = new ArrayList<String>();
		checkArr = true;
		
    	String s = "";
    	JSONObject jobject = null;
    	try {
			// The command text holds a Base64 Java-serialized String, optionally gzipped, whose
			// content is the JSON document.
			s = decodePayloadString(command.getXml());
			jobject = new JSONObject(s);
		} catch (IOException e) {
			e.printStackTrace();
			s = null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}    	
    	
    	// The payload must contain "Date" and "Articles" objects. Both dates are read as numbers,
    	// whether the JSON gives them as Integer or Long.
    	JSONObject jdate = (JSONObject) jobject.get("Date");
    	long dateStamm = ((Number) jdate.get("LastModifiedDateStamm")).longValue();
    	long dateZuordnung = ((Number) jdate.get("LastModifiedDateZuordnung")).longValue();
    	
    	// MecCode numbers whose template was looked up last, one for existing and one for new
    	// articles; -1 means none yet, and the lookup is repeated only when the MecCode differs
    	// from that of the previous article on the same path.
    	int test1 = -1;
    	int test2 = -1;
    	// Template articles cached for test1 and test2 respectively.
    	SalesArticle lowestArticle = null;
    	SalesArticle lowestArticle2 = null;
    	List<Integer> lowestArtikelNumber = null;
    	
    	JSONObject jarticles = (JSONObject) jobject.get("Articles");
    	ObjectMapper mapper = new ObjectMapper();
    	TypeFactory typeFactory = mapper.getTypeFactory();
    	// The Articles object is re-read with Jackson as a map from article key to a map of that
    	// article's fields, so JSON numbers arrive as Integer, Long or Double and flags as
    	// Boolean.
    	MapType mapType = typeFactory.constructMapType(HashMap.class, String.class, Object.class);
    	HashMap<String, Object> articles = null;
    	try {
			articles = mapper.readValue(new StringReader(jarticles.toString()), mapType);
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	// Keys come from a HashMap, so articles are visited in no defined order; that order
    	// decides which article fixes the site/menu-card pairs and which of two same-named new
    	// articles is kept.
    	Set<String> articleset = articles.keySet();
    	
    	MecCode[] allMec = (MecCode[]) MecCodeDao.getInstance().readAll(appctx, null);
		objects = new HashMap<String, List<List<Object>>>();
		items = new ArrayList<List<Object>>();
		// The first row of items is an empty list; article rows are appended after it.
		items.add(new ArrayList<Object>());
    	objects.put("articles", items);       
    	pluTest = new ArrayList<Integer>();
    	checkKostName = new ArrayList<String>();
    	nameTest = new ArrayList<String>();
    	logs = new TreeMap<Integer,String>();
    	allMecMap = new TreeMap<String, MecCode>();
    	vatList = new ArrayList<Vat>();
    	Vat[] vatArr = (Vat[]) VatDao.getInstance().readAll(appctx, null);
    	for(Vat element: vatArr)
    	{
    		vatList.add(element);
    	}
    	
		//create HashMap from allMec
		for(MecCode mec: allMec)
		{
			// If two MecCodes share a name, the later one in the array replaces the earlier in the
			// map.
			allMecMap.put(mec.getName(), mec);
		}
		
    	List<String> articleMec = new ArrayList<String>();
		//go through HashMap from Kost and get names of articles for later use
    	for (String string : articleset)
    	{
    		Map<String, Object> article =  (Map<String, Object>) articles.get(string);
			articleMec.add((String) article.get("warengruppe"));
    	}

		//go through HashMap from Kost
    	for (String string : articleset)
    	{
    		Map<String, Object> article =  (Map<String, Object>) articles.get(string);
			
			// The pairs are chosen from the first visited article only; all later articles reuse
			// them whatever their own kostenstelle is.
			if(checkArr)
			{
				int j = 0;
				// Example: Anzahl=2 with
				// kostenstelle_1=K1,site_1=3,menucard_1=undefined,kostenstelle_2=K2,site_2=5,menucard_2=7,
				// and a first article with kostenstelle K1 gives verkaufsstellen [3], angebot [0]
				// and anzahl 1.
				for(int i = 0; i < anzahl; i++)
				{
					// Each kostenstelle_i up to Anzahl must be present, and the article's
					// kostenstelle must be a string equal to it for pair i to be selected.
					String kostenstelle = StringUtils.substringBetween(para, "kostenstelle_"+(i+1)+"=", ",");
					if(kostenstelle.equals(article.get("kostenstelle")))
					{
						String test = StringUtils.substringBetween(para, "site_"+(i+1)+"=", ",");
						if(!test.equals("undefined")) {
							verkaufsstellen.add(test);
						} else {
							verkaufsstellen.add("0");
						}
						test = StringUtils.substringBetween(para, "menucard_"+(i+1)+"=", ",");
						if(!test.equals("undefined")) {
							angebot.add(test);
						} else {
							angebot.add("0");
						}
						j++;
					}
				}
				// anzahl now counts only the selected pairs, for example 3 configured pairs of
				// which 2 match gives anzahl 2 and two-element lists.
				anzahl = j;
				checkArr = false;
			}
			//get the MecCode for this article
			MecCode md = allMecMap.get(article.get("warengruppe"));
			
			// Articles whose warengruppe names no known MecCode are logged under their PLU and
			// skipped.
			if(md == null)
			{
				// The plu value must be an Integer in the parsed JSON for this cast.
				Integer plu = (Integer) article.get("plu");
				logs.put(plu,"MecCode for this article doesn't exist.");
				
				continue;
			}
			else
			{
				// Two lookups decide the case: by PLU as article number, and by exact article
				// name.
				Integer plu = (Integer) article.get("plu");
				//get the SalesArticle with its PLU
				SalesArticle sa = SalesArticleDao.getInstance().readNumberfromHibernate(appctx,plu);
				//get the SalesArticle with its Name
				Integer sa_2Number = getSalesArticleByName((String) article.get("name1"), appctx);
				
				// Existing article: it is queued only when something changed, and rejected when
				// its name belongs to a different article number.
				if(sa != null)
				{
					if(sa_2Number != null)
					{
						// Example: PLU 100 is found, but the name belongs to article 205, so the
						// article is logged and skipped.
						if(sa.getNumber() != sa_2Number)
						{
							logs.put(plu,"This Article exists already with other number, but same name.");
							continue;
						}
					}
					if(nameTest.contains(article.get("name1")))
					{
						logs.put(plu,"Two articles with same name in Kost-Data.");
						continue;
					}
					else
					{
						int meccode = md.getNumber();
						// When the lookup finds no template, the article is logged and the cached
						// template becomes null; later existing articles with the same MecCode
						// skip the lookup and are passed over without a log entry.
						if(test1 != meccode){
							test1 = meccode;
							lowestArtikelNumber = getArtiklesFromMeccode(appctx, meccode);
							// The MIN query returns one row even when no article matches, and that
							// row holds null, so get(0) is checked as well as emptiness.
							if(lowestArtikelNumber == null || lowestArtikelNumber.isEmpty()
									|| lowestArtikelNumber.get(0) == null)
							{
								logs.put(plu, "There is no lowest Article for this Article-MecCode");
								lowestArticle = null;
								continue;
							}
							else{
								lowestArticle = SalesArticleDao.getInstance().readNumberfromHibernate(appctx, lowestArtikelNumber.get(0));
							}
						}
						if(lowestArticle != null){
							// changedMecCode is true when the article no longer matches its
							// template on category, types, MecCode, price level or the VAT 2/3 of
							// any pair; changedKost is true when any Kost field differs from the
							// stored article.
							boolean changedMecCode = !equalsLowestArticle(sa, lowestArticle, appctx); 
							boolean changedKost = equalsKost(sa, article, appctx);
							if(changedKost || changedMecCode)
							{
								// Existing article rows pass sa, so values that Kost does not
								// carry are taken from the stored article.
								items.add(createItemForReplication(appctx, article, lowestArticle, sa));
							}
						}
					}
				}
				else if(pluTest.contains(plu))
				{
					logs.put(plu,"Duplicated entry in Kost-Data.");
					continue;
				}
				else if(sa_2Number != null)
				{
					// A new PLU whose name is already used by a stored article is rejected.
					logs.put(plu,"There is already an article with this name.");
					continue;
				}
				else
				{
					// New article: same caching as above, but in test2 and lowestArticle2, so the
					// cache for existing articles is left as it is.
					int meccode = md.getNumber();
					if(test2 != meccode){
						test2 = meccode;
						lowestArtikelNumber = getArtiklesFromMeccode(appctx, meccode);
						if(lowestArtikelNumber == null || lowestArtikelNumber.isEmpty()
								|| lowestArtikelNumber.get(0) == null)
						{
							logs.put(plu, "There is no lowest Article for this Article-MecCode");
							lowestArticle2 = null;
							continue;
						}
						else{
							lowestArticle2 = SalesArticleDao.getInstance().readNumberfromHibernate(appctx, lowestArtikelNumber.get(0));
						}
					}
					// Null here means the earlier lookup for this MecCode found no template; the
					// article is skipped without a new log entry.
					if(lowestArticle2 == null){
						continue;
					}
					else{
						//Check, if there are two articles with same name and different number.
						 
						if(!checkKostName.isEmpty() && checkKostName.contains(article.get("name1")) )
						{
							logs.put(plu, "There is already an entry in Kost with same name, but different id.");
							continue;
						}
						else
						{
							// Remember the name so that a second new article with it in this run
							// is rejected.
							checkKostName.add((String) article.get("name1"));
						}
							
						// New article rows pass null, so every value that Kost does not carry is
						// copied from the template article.
						items.add(createItemForReplication(appctx, article, lowestArticle2, null));
					}
				}
			}
		}
		
		//send S2M Replication Events for new Articles
    	FullReplicationManagerImpl.getInstance().setArticles(appctx, objects);
    	   
    	
    	/**
    	 * updating the String parameter with the new lastModifiedDates
    	 */
    	String params = equi.getParameters();
    	// Rewrites the device parameters with the new dates. Every pair is written back with a
    	// trailing comma.
    	String [] paramsentries = params.split(",");
    	// Example: a=1,lastModifiedDateStamm=5 with dateStamm 9 becomes
    	// a=1,lastModifiedDateStamm=9, and any entry whose text contains one of the keys is
    	// rewritten, keeping the part before its first equals sign.
    	String newParam = "";
    	for(String p: paramsentries)
    	{
	    	if(p.contains("lastModifiedDateStamm"))
	    	{
		    	String[] pa = p.split("=");
		    	newParam = newParam + pa[0] +"="+dateStamm +",";
	    	}
	    	else if(p.contains("lastModifiedDateZuordnung"))
	    	{
	    		String[] pa = p.split("=");
	    		newParam = newParam + pa[0] +"="+dateZuordnung +",";
	    	}
	    	else
	    	{
	    		newParam = newParam + p +",";
	    	}
    	}
    	// The device now holds the rewritten string with the dates taken from this payload.
    	equi.setParameters(newParam);
    	
    	JSONObject jsonAll = new JSONObject();
		// Log messages keyed by PLU; the reply is an object with Date holding both dates and Logs
		// holding these messages.
		JSONObject jsonLogs = new JSONObject(logs);
		
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("lastModifiedDateStamm", dateStamm);
		jsonParams.put("lastModifiedDateZuordnung", dateZuordnung);
		
		jsonAll.put("Date", jsonParams);
		jsonAll.put("Logs", jsonLogs);

		String xml64 = "";
		try {
			// If encoding fails, the message is still sent, with an empty body.
			xml64 = Base64.encodeObject(jsonAll.toString(), 1);
		} catch (IOException e) {
			xml64 = "";
		}
		
		Map<String, Object> msgparamsz = new HashMap<String, Object>();
		// The encoded JSON travels inside a json element under the innerxml parameter.
		msgparamsz.put("innerxml", "<json>" + xml64 + "</json>\r\n");
    	
    	// The reply reuses the command's message id, names the device by its number and is
    	// addressed to the device's global ACF.
    	SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), 
    			Actions.INVOKE, Subjects.INTERFACE, "" +equi.getNumber(), msgparamsz, 0);
    	pm.setRecipient(equi.getAcf().getGlobalAcf());
    	PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
    	
    	// Success is reported whatever was logged; skipped articles appear only in the pushed
    	// Logs.
    	SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.OKAY.toString());
		sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale(), new Object[0]));
		sr.setParams(new Object[] { command.getId(), "okay", ""});
		return new Result[] { sr };
	}

	/**
	 * Decodes the command text: MIME Base64, which allows line breaks, then gunzipped when the
	 * bytes start with the gzip marker, then read as one serialized object. Class and proxy
	 * resolution are both refused, so only a top-level String, which serialization reads without
	 * resolving a class, gets through. Anything else fails with InvalidClassException, and text
	 * that is not Base64 becomes an IOException.
	 */
	private String decodePayloadString(String encoded) throws IOException, ClassNotFoundException {
		byte[] bytes;
		try {
			bytes = java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		InputStream in = new ByteArrayInputStream(bytes);
		// The mask turns signed bytes into 0 to 255 so they can be compared with 0x1f and 0x8b.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			in = new GZIPInputStream(in);
		}
		try (ObjectInputStream ois = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				throw new InvalidClassException(desc.getName(), "unexpected class in payload");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class in payload");
			}
		}) {
			return (String) ois.readObject();
		}
	}

	/**
	 * Turns a JSON number into a double: Long and Integer are widened, null gives 0.0, and any
	 * other value is cast to Double, which throws ClassCastException for non-Double input.
	 * Example: Integer 7 gives 7.0, Long 1500 gives 1500.0.
	 */
	private double change(Object object) {
		double d = 0.0;
		long test = 1L;
		int testI = 0;
		if(object != null)
		{
			// isInstance on a boxed Long sample tests whether the value is a Long.
			if(object.getClass().isInstance(test))
			{
				long l = (long) object;
				d = l; 
			}
			else if(object.getClass().isInstance(testI))
			{
				int i = (int) object;
				d = i;
			}
			else
			{
				d = (double) object;
			}
		}
		return d;
	}

	/**
	 * Returns true when the stored article matches its MecCode template on the listed properties,
	 * compared with !=. For each selected pair it must also have its own price whose VAT 2 and VAT
	 * 3 match the template's price. The first mismatch, a missing own price or a missing template
	 * price returns false.
	 */
	private boolean equalsLowestArticle(SalesArticle sa, SalesArticle lowestArticle, ApplicationContext appctx) {
		if(sa.getDetailCategory() != lowestArticle.getDetailCategory()){
			return false;
		}
		if(sa.getOrganization() != lowestArticle.getOrganization()){
			return false;
		}
		if(sa.getOrganizationId() != lowestArticle.getOrganizationId()){
			return false;
		}
		if(sa.getType() != lowestArticle.getType()){
			return false;
		}
		if(sa.getFinanceType() != lowestArticle.getFinanceType()){
			return false;
		}
		if(sa.getFiscalClass() != lowestArticle.getFiscalClass()){
			return false;
		}
		if(sa.getMainMecCode() != lowestArticle.getMainMecCode()){
			return false;
		}
		if(sa.getPriceLevel() != lowestArticle.getPriceLevel())
		{
			return false;
		}
		// With anzahl 0 no prices are compared, and only the property checks decide.
		for(int j = 0 ; j < anzahl; j++)
		{
			// Site and menu card are looked up by number for each pair on every call, with 0
			// standing for undefined.
			Site s0 = (Site) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, Integer.valueOf(verkaufsstellen.get(j)));
			MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "MenuCardDao"))
					.readByNumber(appctx, Integer.valueOf(angebot.get(j)));
			SalesArticlePrice price = sa.getPrice(mc0,s0);
			if(price == null)
				return false;
			else {
				SalesArticlePrice lowestPrice  = lowestArticle.getPrice(mc0, s0);
				// A template without a price for this pair falls back to its price at 0, 0.
				if(lowestPrice == null){
					lowestPrice = lowestArticle.getPrice(0, 0);
				}
					
				if(price == null || lowestPrice == null)	
					return price == lowestPrice;
				else if(price.getVat2() != lowestPrice.getVat2())
					return false;
				else if(price.getVat3() != lowestPrice.getVat3())
					return false;
			}
		}
		return true;
	}

	/**
	 * Null matches only null; otherwise equal sizes plus one containing every element of two count
	 * as a match.
	 */
	@SuppressWarnings("unused")
	private boolean compareColl(Collection<?> one, Collection<?> two) {
	    if (one == null || two == null) {
	        return (one == two);
	    }

	    if (one.size() != two.size()) {
	        return false;
	    }

	    if (!one.containsAll(two))
	        return false;

	    return true;
	}

	/**
	 * Returns true as soon as the Kost data differs from the stored article, so true means
	 * changed. plu maps to number, warengruppe to main MecCode name and MecCode membership, name1
	 * to name, buttonText to display name, name2 to name1, name3 to name2, beschreibung to
	 * description, kontrollArtikel to quantity control, and for each pair the prices and flags;
	 * absent optional fields are not compared.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private boolean equalsKost(SalesArticle sa, Map<String, Object> article, ApplicationContext appctx) {
		// plu must be an Integer for this unboxing cast.
		int plu = (int) article.get("plu");
		if(sa.getNumber() != plu)
		{
			return true;
		}
		if(!sa.getMainMecCode().getName().equals(article.get("warengruppe"))){
			return true;
		}
		// The MecCode is read by name again and must be contained in the article's MecCode
		// collection.
		if(!sa.getMecCodes().contains(MecCodeDao.getInstance().readByName(appctx, (String) article.get("warengruppe"))))
		{
			return true;
		}
		if( sa.getName() != null ? !sa.getName().equals(article.get("name1")):
			sa.getName() != article.get("name1")){
			return true; 
		}
		// buttonText only counts when it is present in the Kost data.
		if(!nullChecker(article.get("buttonText"))) {
			if( sa.getDisplayName() != null ? !sa.getDisplayName().equals(article.get("buttonText")):
				sa.getDisplayName() != article.get("buttonText")){
				return true; 
			}
		}
		// A blank stored value becomes null through trimToNull and is then compared by reference
		// with the Kost value: stored blank with Kost null agree, stored blank with Kost empty
		// string differ; a non-blank stored value is compared with the trimmed Kost value.
		if( StringUtils.trimToNull(sa.getName1()) != null ? !sa.getName1().equals(StringUtils.trim((String) article.get("name2"))):
			StringUtils.trimToNull(sa.getName1()) != article.get("name2")){
			return true; 			}
		if( StringUtils.trimToNull(sa.getName2())!= null ? !sa.getName2().equals(StringUtils.trim((String) article.get("name3"))):
			StringUtils.trimToNull(sa.getName2()) != article.get("name3")){
			return true; 
		}
		if( 
				StringUtils.trimToNull(sa.getDescription()) != null ? 
						!sa.getDescription().equals(StringUtils.trim((String) article.get("beschreibung"))):
						StringUtils.trimToNull(sa.getDescription()) != article.get("beschreibung")){
			return true; 
		}
		if(!nullChecker(article.get("kontrollArtikel"))){
			if(sa.isQuantityControlActive() != (boolean) article.get("kontrollArtikel"))
				return true;
		}
		// Pairs where the stored article has no price are skipped.
		for(int j = 0 ; j < anzahl; j++)
		{
			Site s0 = (Site) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, Integer.valueOf(verkaufsstellen.get(j)));
			MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "MenuCardDao"))
					.readByNumber(appctx, Integer.valueOf(angebot.get(j)));
			SalesArticlePrice price = sa.getPrice(mc0,s0);
			if(price != null)
			{
				// preise must hold at least 20 values; i walks them in order for price 1 to 20,
				// each passed through change and MathImpl.convert before the comparison.
				ArrayList<Double> jprices = (ArrayList<Double>) article.get("preise");
				int i = 0;
				if(price.getPrice1() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice2() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice3() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice4() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice5() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice6() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice7() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice8() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice9() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice10() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice11() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice12() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice13() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice14() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice15() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice16() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice17() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice18() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice19() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				if(price.getPrice20() != MathImpl.getInstance().convert(change(jprices.get(i++)), null))
					return true;
				
				// verkauf is required here and is read without a null check.
				if(price.isActive() != (boolean) article.get("verkauf"))
					return true;
				if(!nullChecker(article.get("freierPreis"))){
					if(price.isOpenPrice() != (boolean) article.get("freierPreis"))
						return true;
				}
				if(!nullChecker(article.get("keinRabatt"))){
					// keinRabatt is the inverse of rabattable, so keinRabatt true must meet
					// rabattable false.
					if(price.isRabattable() != !(boolean) article.get("keinRabatt"))
						return true;
				}
				if(!nullChecker(article.get("freierText"))){
					if(price.isWithFax() != (boolean) article.get("freierText"))
						return true;
				}
				
				SalesArticleDDMode dd = sa.getDDMode(mc0, s0);
				if(dd != null){
					
					// kassaArtikel true expects a DD mode other than NONE, and false expects NONE;
					// without a DD mode record for the pair, both checks are skipped.
					if(dd.getDDMode().toString().toUpperCase().equals("NONE") 
							&& (boolean) article.get("kassaArtikel"))
						return true;
					if(!dd.getDDMode().toString().toUpperCase().equals("NONE") 
							&& !(boolean) article.get("kassaArtikel"))
						return true;
				}
				// mwst is compared with the VAT 1 factor after the same conversion as the prices.
				if(price.getVat1().getFactor() != MathImpl.getInstance().convert(change(article.get("mwst")), null))
					return true;
			}
		}
		// No difference was found on any field or pair.
		return false;
	}
		
	
	/**
	 * Get the lowest article number of the given MecCode in the current organization.
	 * 
	 * @param appctx 			application context with the DB session
	 * @param meccodenumber 	Number of searched MecCode
	 * @return List<Integer> 
	 */
	
	private List<Integer> getArtiklesFromMeccode(ApplicationContext appctx, int meccodenumber)
	{
		List<Integer> r = new ArrayList<Integer>();
		StringBuilder tmp = null;
		tmp = new StringBuilder();
		// Smallest article number among articles whose MecCode has the given number in the current
		// organization, with the join also requiring the same organization on both tables; as an
		// aggregate without GROUP BY it yields one row, holding null when no article matches.
		tmp.append("SELECT MIN(salesarticles.number) ");
		tmp.append(" FROM Salesarticles salesarticles");
		tmp.append(" INNER JOIN MecCodes meccodes  ON  (salesarticles.organization_id = meccodes.organization_id)  AND (salesarticles.meccode_id = meccodes.id)");
		tmp.append("  WHERE (meccodes.number = "+meccodenumber+")");
		tmp.append(" AND (meccodes.organization_id = " + appctx.getOrganizationId() +")");
		
		List<Integer> results = appctx.getPersistencySession().createNativeQuery(tmp.toString()).list();
		for (Integer nr : results)
		{
			r.add(nr);
		}
		
		return r;
}
	
	/**
	 * Looks up the number of the article with exactly this name in the current organization; the
	 * caller treats null as no such article. Example: O'Brien is written as 'O''Brien' in the
	 * query.
	 */
	private Integer getSalesArticleByName(String name, ApplicationContext appctx)
	{
		// quotes are doubled so the name stays a literal inside the query
		String sql = "SELECT salesarticles.number FROM SalesArticles WHERE salesarticles.organization_id = "+appctx.getOrganizationId()+" AND salesarticles.name = '" + StringUtils.replace(name, "'", "''") + "';";
		Integer q = (Integer) appctx.getPersistencySession().createNativeQuery(sql).uniqueResult();
		return q;
	}
	
	/**
	 * Builds one replication row as a positional list whose order must match the receiving table
	 * layout. Values present in Kost win; otherwise they come from orgArticle for an existing
	 * article or from the template lowestArticle for a new one. MecCode, category, finance type,
	 * sort order and price level numbers always come from the template. The row ends with a lookup
	 * list and a list of price rows, one per selected pair.
	 */
	@SuppressWarnings({ "unchecked" })
	private List<Object> createItemForReplication(ApplicationContext appctx, 
			Map<String, Object> kostInfo, SalesArticle lowestArticle, SalesArticle orgArticle)
	{
		List<Object> item = new ArrayList<Object>();

		/**
		 * The order in which the attributes are put in this list is very important!
		 * 
		 * The order is defined by the DAO Entry from the SQL Database
		 */
		item.add( String.valueOf(kostInfo.get("plu") )); // unique key
		item.add(null); //Code Value -- Is empty by KAR-fix
		item.add(kostInfo.get("name1"));
		item.add("Y"); // Always Y for foreground color
		item.add(kostInfo.get("beschreibung")); 
		if(orgArticle != null)
			item.add(orgArticle.getImage()); // image
		else item.add(lowestArticle.getImage());
		if(orgArticle != null)
			item.add(orgArticle.getType().toString()); // type
		else item.add(lowestArticle.getType().toString());
		item.add(kostInfo.get("name2"));
		item.add(kostInfo.get("name3")); 
		
		if(orgArticle != null)
			item.add(orgArticle.getName3());
		else item.add(null);
		
		if(orgArticle != null)
			item.add(orgArticle.getName4());
		else item.add(null);
		
		if(orgArticle != null)
			item.add(orgArticle.getName5()); 
		else item.add(null);
		if(orgArticle != null)
			item.add(orgArticle.getDescription1());
		else item.add(null); 
		
		if(orgArticle != null)
			item.add(orgArticle.getDescription2());
		else item.add(null); 
		
		if(orgArticle != null)
			item.add(orgArticle.getDescription3());
		else item.add(null); 
		if(orgArticle != null)			
			item.add(orgArticle.getDescription4());
		else item.add(null); 
		if(orgArticle != null)					
			item.add(orgArticle.getDescription5());
		else item.add(null); 
		// buttonText overrides the display name; with no Kost value a new article gets null.
		if(kostInfo.get("buttonText") != null)
			item.add(kostInfo.get("buttonText"));
		else if(orgArticle != null)
			item.add(orgArticle.getDisplayName());
		else item.add(null); 
		if(orgArticle != null)
			item.add(orgArticle.getInstructions());  // Only for price overview (not needed)
		else item.add(null); 
		if(orgArticle != null)
			item.add(orgArticle.isMinusPrice());
		else item.add(lowestArticle.isMinusPrice()); 
		if(orgArticle != null)
			item.add(orgArticle.isLocked()); // Locked article?
		else item.add(lowestArticle.isLocked()); 
		if(orgArticle != null)
			item.add(orgArticle.isSplitAllowed());
		else item.add(lowestArticle.isSplitAllowed()); 
		if(orgArticle != null)
			item.add(orgArticle.isNegativeTender()); 
		else item.add(lowestArticle.isNegativeTender()); 
		if(orgArticle != null)
			item.add(orgArticle.getColour() == null ? "NOTSET" :  orgArticle.getColour());
		else item.add(lowestArticle.getColour() == null ? "NOTSET" : lowestArticle.getColour()); 
		// Alternative numbers exist only for existing articles.
		item.add(orgArticle != null ? orgArticle.getNumber1() : null); // alternative numbers
		item.add(orgArticle != null ? orgArticle.getNumber2() : null);
		// kontrollArtikel is written as Y or N, falling back to the source article's quantity
		// control.
		if(kostInfo.get("kontrollArtikel") != null)
			item.add((boolean)kostInfo.get("kontrollArtikel") ? "Y" : "N");
		else if(orgArticle != null)
			item.add(orgArticle.isQuantityControlActive() ? "Y":"N");
		else item.add(lowestArticle.isQuantityControlActive() ? "Y" : "N"); 
		
		if(orgArticle != null)
			item.add(orgArticle.getCurrentQuantity());
		else item.add(lowestArticle.getCurrentQuantity()); 
		if(orgArticle != null)
			item.add(orgArticle.getNotificationQuantity());
		else item.add(lowestArticle.getNotificationQuantity()); 
		if(orgArticle != null)
			item.add(orgArticle.isStandardQuantityActive() ? "Y":"N");
		else item.add(lowestArticle.isStandardQuantityActive() ? "Y" : "N"); 
		if(orgArticle != null)
			item.add(orgArticle.getStandardQuantity());
		else item.add(lowestArticle.getStandardQuantity()); 
		// x is reused in the lookup list below, so both hold the same MecCode number or null.
		Integer x = nullChecker(lowestArticle.getMainMecCode()) ? null : lowestArticle.getMainMecCode().getNumber();
		item.add(x); 
		item.add(nullChecker(lowestArticle.getDetailCategory()) ? 
				null : lowestArticle.getDetailCategory().getNumber()); 
		item.add(nullChecker(lowestArticle.getFinanceType()) ? 
				null : lowestArticle.getFinanceType().getNumber()); 
		item.add(nullChecker(lowestArticle.getSortOrder()) ? 
				null : lowestArticle.getSortOrder().getNumber()); //not in Kost
		item.add(nullChecker(lowestArticle.getPriceLevel()) ? 
				null : lowestArticle.getPriceLevel().getNumber()); //not in Kost
	
		List<Integer> lookupmeccodes = new ArrayList<Integer>();
		lookupmeccodes.add(x);
		item.add(lookupmeccodes); // For lookup Entry
		
		// priceObjs is added to the row before it is filled; rows appended later through this
		// reference still appear in item.
		List<List<Object>> priceObjs = new ArrayList<>();
		item.add(priceObjs);
		
		// One price row per selected pair; a pair gets no row when the template has neither a
		// price for it nor one at 0, 0.
		for(int j = 0 ; j < anzahl; j++)
		{	
			Site s0 = (Site) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "SiteDao"))
					.readByNumber(appctx, Integer.valueOf(verkaufsstellen.get(j)));
			MenuCard mc0 = (MenuCard) ((DataAccessObject) ApplicationController
					.getInstance()
					.getBusinessService(appctx, "MenuCardDao"))
					.readByNumber(appctx, Integer.valueOf(angebot.get(j)));
			SalesArticlePrice p = lowestArticle.getPrice(mc0, s0);
			if (p == null)
				p = lowestArticle.getPrice(0, 0);
			if (p != null) {
				List<Object> obj = new ArrayList<Object>();
				priceObjs.add(obj);
				
				// s0 and mc0 must be found here, including the lookups by number 0 for undefined
				// values, because their numbers are read directly.
				obj.add(String.valueOf(s0.getNumber()));	// SiteId
				obj.add(String.valueOf(mc0.getNumber()));	// MenuCardId (Gibt es in KAR nicht)
				obj.add((boolean)kostInfo.get("verkauf") ? "Y":"N"); //(saved as active)laplace_AP Aktiv
				obj.add(null);											// Barcode ( Not implemented in QLaplace)
				// Every Kost price is written as the string of its double value, so Integer 12
				// becomes 12.0, and the number of price columns follows the length of preise.
				ArrayList<Double> jprices = (ArrayList<Double>) kostInfo.get("preise");
				for (int i = 0; i < jprices.size(); i++)
				{
					obj.add(String.valueOf(change(jprices.get(i))));
				}
				// An existing article with its own price for this pair supplies the remaining
				// columns; otherwise they come from the template price p.
				if (orgArticle != null && orgArticle.getPrice(mc0, s0) != null) {
					SalesArticlePrice pOrg = orgArticle.getPrice(mc0, s0);
					obj.add(String.valueOf(change(pOrg.getPricePerUnit())));	// PPU
					obj.add(String.valueOf(change(pOrg.getFixedPrice()))); 	// FP
					obj.add(pOrg.getPriceMapping1());
					obj.add(pOrg.getPriceMapping2());
					obj.add(pOrg.getPriceMapping3());
					obj.add(pOrg.getPriceMapping4());
					obj.add(pOrg.getPriceMapping5());
					obj.add(pOrg.getPriceMapping6());
					obj.add(pOrg.getPriceMapping7());
					obj.add(pOrg.getPriceMapping8());
					obj.add(pOrg.getPriceMapping9());
					obj.add(pOrg.getPriceMapping10());
					obj.add(pOrg.getPriceMapping11());
					obj.add(pOrg.getPriceMapping12());
					obj.add(pOrg.getPriceMapping13());
					obj.add(pOrg.getPriceMapping14());
					obj.add(pOrg.getPriceMapping15());
					obj.add(pOrg.getPriceMapping16());
					obj.add(pOrg.getPriceMapping17());
					obj.add(pOrg.getPriceMapping18());
					obj.add(pOrg.getPriceMapping19());
					obj.add(pOrg.getPriceMapping20());
					// Kost flags override when present; keinRabatt is inverted into the rabattable
					// flag.
					if( kostInfo.get("freierPreis") != null)
						obj.add( (boolean) kostInfo.get("freierPreis")? "Y":"N");
					else obj.add(pOrg.isOpenPrice() ? "Y" : "N");
					obj.add(pOrg.isProvisionFree() ? "Y" : "N");
					obj.add(pOrg.isWeightingArticle() ? "Y" : "N");
					if( kostInfo.get("freierText") != null)
						obj.add( (boolean) kostInfo.get("freierText")? "Y":"N");
					else obj.add(pOrg.isWithFax() ? "Y" : "N");
					obj.add(pOrg.showTenders() ? "Y" : "N");
					obj.add(pOrg.isCancellationReasonMandatory() ? "Y" : "N");
					obj.add(pOrg.isManualPrinting() ? "Y" : "N");
					obj.add(String.valueOf(pOrg.getPreparationTime()));
					obj.add(String.valueOf(pOrg.getBonDelay()));
					obj.add(String.valueOf(pOrg.getControllingTime()));
					if( kostInfo.get("keinRabatt") != null)
						obj.add(!(boolean) kostInfo.get("keinRabatt")? "Y":"N");
					else obj.add(pOrg.isRabattable() ? "Y" : "N");
					// The DD mode is kept only when one exists and kassaArtikel is true;
					// kassaArtikel must be present when a DD mode exists.
					SalesArticleDDMode pdd = orgArticle.getDDMode(mc0, s0);
					if(pdd != null && (boolean) kostInfo.get("kassaArtikel"))
					{
						obj.add(pdd.getDDMode().toString().toUpperCase());
						if(pdd.getDD() != null)
							obj.add(String.valueOf(pdd.getDD().getNumber()));
						else
							obj.add(String.valueOf(0));
						if(pdd.getTapster() != null)
							obj.add(String.valueOf(pdd.getTapster().getNumber()));
						else obj.add(null);
					}
					else
					{
						// No DD mode is written as NONE with empty device and tapster columns.
						obj.add("NONE"); // ExecuteMode.value();
						obj.add(null); // DataDevice
						obj.add(null); // Tapster
					}
					// VAT 1 comes from Kost mwst and may create a new VAT; VAT 2 comes from the
					// template price p in both branches.
					obj.add(getVat1(appctx, kostInfo));
					obj.add(nullChecker(p.getVat2()) ? null: p.getVat2().getNumber());
					obj.add(nullChecker(pOrg.getStockArticle()) ? null: pOrg.getStockArticle().getNumber());
					obj.add(nullChecker(pOrg.getBon1()) ? null: pOrg.getBon1().getNumber());
					obj.add(nullChecker(pOrg.getVBon1()) ? null: pOrg.getVBon1().getNumber());
					obj.add(nullChecker(pOrg.getBon2()) ? null: pOrg.getBon2().getNumber());
					obj.add(nullChecker(pOrg.getVBon2()) ? null: pOrg.getVBon2().getNumber());
					obj.add(nullChecker(pOrg.getBon3()) ? null: pOrg.getBon3().getNumber());
					obj.add(nullChecker(pOrg.getVBon3()) ? null: pOrg.getVBon3().getNumber());
					obj.add(nullChecker(pOrg.getBon4()) ? null: pOrg.getBon4().getNumber());
					obj.add(nullChecker(pOrg.getVBon4()) ? null: pOrg.getVBon4().getNumber());
					obj.add(nullChecker(pOrg.getBon5()) ? null: pOrg.getBon5().getNumber());
					obj.add(nullChecker(pOrg.getVBon5()) ? null: pOrg.getVBon5().getNumber());
					obj.add(nullChecker(pOrg.getCourseBon()) ? null: pOrg.getCourseBon().getNumber());
					obj.add(nullChecker(pOrg.getVCourseBon()) ? null: pOrg.getVCourseBon().getNumber());

					// Each list is added to the row first and then filled with numbers as strings;
					// an absent collection leaves it empty.
					List<String> tags = new ArrayList<String>();
					Collection<Tag> allTags = pOrg.getTags();
					obj.add(tags);
					if(allTags != null)
					{
						for(Tag tag: allTags)
						{
							tags.add(String.valueOf(tag.getNumber()));
						}
					}
					
					List<String> tenders = new ArrayList<String>();
					Collection<SalesArticle> allTenders = pOrg.getTenderArticles();
					obj.add(tenders);
					if(allTenders != null)
					{
						for(SalesArticle tender: allTenders)
						{
							tenders.add(String.valueOf(tender.getNumber()));
						}
					}
					
					List<String> chains = new ArrayList<String>();
					Collection<SalesArticle> allChains = pOrg.getChainArticles();
					obj.add(chains);
					if(allChains != null)
					{
						for(SalesArticle chain: allChains)
						{
							chains.add(String.valueOf(chain.getNumber()));
						}
					}
					
					
					List<String> tendermecs = new ArrayList<String>();
					Collection<MecCode> allTenderMecs = pOrg.getTenderMecCodes();
					obj.add(tendermecs);
					if(allTenderMecs != null)
					{
						for(MecCode tendermec: allTenderMecs)
						{
							tendermecs.add(String.valueOf(tendermec.getNumber()));
						}
					}
					
					List<String> tenderexclusives = new ArrayList<String>();
					Collection<SalesArticle> allTenderexclusives = pOrg.getTenderExclusiveArticles();
					obj.add(tenderexclusives);
					if(allTenderexclusives != null)
					{
						for(SalesArticle tenderExclusive: allTenderexclusives)
						{
							tenderexclusives.add(String.valueOf(tenderExclusive.getNumber()));
						}
					}
				}
				else
				{
					// Template price branch: same column order as above, reading every value from
					// p.
					obj.add(String.valueOf(change(p.getPricePerUnit())));	// PPU
					obj.add(String.valueOf(change(p.getFixedPrice()))); // FP
					obj.add(p.getPriceMapping1());
					obj.add(p.getPriceMapping2());
					obj.add(p.getPriceMapping3());
					obj.add(p.getPriceMapping4());
					obj.add(p.getPriceMapping5());
					obj.add(p.getPriceMapping6());
					obj.add(p.getPriceMapping7());
					obj.add(p.getPriceMapping8());
					obj.add(p.getPriceMapping9());
					obj.add(p.getPriceMapping10());
					obj.add(p.getPriceMapping11());
					obj.add(p.getPriceMapping12());
					obj.add(p.getPriceMapping13());
					obj.add(p.getPriceMapping14());
					obj.add(p.getPriceMapping15());
					obj.add(p.getPriceMapping16());
					obj.add(p.getPriceMapping17());
					obj.add(p.getPriceMapping18());
					obj.add(p.getPriceMapping19());
					obj.add(p.getPriceMapping20());
					if( kostInfo.get("freierPreis") != null)
						obj.add( (boolean) kostInfo.get("freierPreis")? "Y":"N");
					else obj.add(p.isOpenPrice() ? "Y" : "N");
					obj.add(p.isProvisionFree() ? "Y" : "N");
					obj.add(p.isWeightingArticle() ? "Y" : "N");
					if( kostInfo.get("freierText") != null)
						obj.add( (boolean) kostInfo.get("freierText")? "Y":"N");
					else obj.add(p.isWithFax() ? "Y" : "N");
					obj.add(p.showTenders() ? "Y" : "N");
					obj.add(p.isCancellationReasonMandatory() ? "Y" : "N");
					obj.add(p.isManualPrinting() ? "Y" : "N");
					obj.add(String.valueOf(p.getPreparationTime()));
					obj.add(String.valueOf(p.getBonDelay()));
					obj.add(String.valueOf(p.getControllingTime()));
					if( kostInfo.get("keinRabatt") != null)
						obj.add(!(boolean) kostInfo.get("keinRabatt")? "Y":"N");
					else obj.add(p.isRabattable() ? "Y" : "N");
					// The DD mode is taken from the template article for this pair.
					SalesArticleDDMode dd = lowestArticle.getDDMode(mc0, s0);
					if(dd != null && (boolean) kostInfo.get("kassaArtikel"))
					{
						obj.add(dd.getDDMode().toString().toUpperCase());
						if(dd.getDD() != null)
							obj.add(String.valueOf(dd.getDD().getNumber()));
						else
							obj.add(String.valueOf(0));
						if(dd.getTapster() != null)
							obj.add(String.valueOf(dd.getTapster().getNumber()));
						else obj.add(null);
					}
					else
					{
						obj.add("NONE"); // ExecuteMode.value();
						obj.add(null); // DataDevice
						obj.add(null); // Tapster
					}
					obj.add(getVat1(appctx, kostInfo));
					obj.add(nullChecker(p.getVat2()) ? null: p.getVat2().getNumber());
					obj.add(nullChecker(p.getStockArticle()) ? null: p.getStockArticle().getNumber());
					obj.add(nullChecker(p.getBon1()) ? null: p.getBon1().getNumber());
					obj.add(nullChecker(p.getVBon1()) ? null: p.getVBon1().getNumber());
					obj.add(nullChecker(p.getBon2()) ? null: p.getBon2().getNumber());
					obj.add(nullChecker(p.getVBon2()) ? null: p.getVBon2().getNumber());
					obj.add(nullChecker(p.getBon3()) ? null: p.getBon3().getNumber());
					obj.add(nullChecker(p.getVBon3()) ? null: p.getVBon3().getNumber());
					obj.add(nullChecker(p.getBon4()) ? null: p.getBon4().getNumber());
					obj.add(nullChecker(p.getVBon4()) ? null: p.getVBon4().getNumber());
					obj.add(nullChecker(p.getBon5()) ? null: p.getBon5().getNumber());
					obj.add(nullChecker(p.getVBon5()) ? null: p.getVBon5().getNumber());
					obj.add(nullChecker(p.getCourseBon()) ? null: p.getCourseBon().getNumber());
					obj.add(nullChecker(p.getVCourseBon()) ? null: p.getVCourseBon().getNumber());
					
					List<String> tags = new ArrayList<String>();
					Collection<Tag> allTags = p.getTags();
					obj.add(tags);
					if (allTags != null) {
						for (Tag tag : allTags) {
							tags.add(String.valueOf(tag.getNumber()));
						}
					}

					List<String> tenders = new ArrayList<String>();
					Collection<SalesArticle> allTenders = p.getTenderArticles();
					obj.add(tenders);
					if (allTenders != null) {
						for (SalesArticle tender : allTenders) {
							tenders.add(String.valueOf(tender.getNumber()));
						}
					}

					List<String> chains = new ArrayList<String>();
					Collection<SalesArticle> allChains = p.getChainArticles();
					obj.add(chains);
					if(allChains != null)
					{
						for(SalesArticle chain: allChains)
						{
							chains.add(String.valueOf(chain.getNumber()));
						}
					}
					
					
					List<String> tendermecs = new ArrayList<String>();
					Collection<MecCode> allTenderMecs = p.getTenderMecCodes();
					obj.add(tendermecs);
					if(allTenderMecs != null)
					{
						for(MecCode tendermec: allTenderMecs)
						{
							tendermecs.add(String.valueOf(tendermec.getNumber()));
						}
					}
					
					List<String> tenderexclusives = new ArrayList<String>();
					Collection<SalesArticle> allTenderexclusives = p.getTenderExclusiveArticles();
					obj.add(tenderexclusives);
					if(allTenderexclusives != null)
					{
						for(SalesArticle tenderExclusive: allTenderexclusives)
						{
							tenderexclusives.add(String.valueOf(tenderExclusive.getNumber()));
						}
					}
				}
			}
		}
		return item;
	}
	
	/**
	 * Returns the number of the VAT whose factor equals the converted mwst, creating and
	 * committing a new active VAT when none matches; returns null when mwst is absent.
	 */
	private Integer getVat1(ApplicationContext appctx, Map<String, Object> kostInfo) {
		if(kostInfo.get("mwst") != null)
		{
			for(Vat vat: vatList)
			{
				// Compared after the same conversion as the prices, so mwst 20 and 20.0 find the
				// same VAT.
				if(vat.getFactor() == MathImpl.getInstance().convert(change(kostInfo.get("mwst")), null))
					return vat.getNumber();
			}
			Vat newVat = (Vat) VatDao.getInstance().newInstance(appctx);
			newVat.setFactor(MathImpl.getInstance().convert(change(kostInfo.get("mwst")), null));
			newVat.setActive(true);
			((VatImpl) newVat).setId(VatDao.getInstance().getNextAvailableId(appctx));
			// Id and number both come from getNextAvailableId, which is called once for each.
			newVat.setNumber(VatDao.getInstance().getNextAvailableId(appctx));	
			// Name example: mwst 20 gives 20.0% Mwst.
			newVat.setName("" + Double.toString(change(kostInfo.get("mwst"))) +"% Mwst");
			newVat.setLabel("");
			newVat.setDescription("");
			newVat.setDescription1("");
			newVat.setDescription2("");
			newVat.setDescription3("");
			newVat.setDescription4("");
			newVat.setDescription5("");
			((VatImpl) newVat).setOrganization(appctx.getOrganization());
			((VatImpl) newVat).setOrganizationId(appctx.getOrganizationId());
			((VatDao) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).save(appctx, newVat);
			// Commit, flush and a fresh transaction make the new VAT durable at once, so work
			// already pending in the session is committed with it.
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			// Cached so later articles with the same rate reuse this VAT instead of creating
			// another.
			vatList.add(newVat);
			return newVat.getNumber();
		}
		return null;
	}
	
	private boolean nullChecker(Object o)
	{
		if(o == null)
		{
			return true;
		}else{
			return false;
		}
	}
}

/*
 * Runs the stock-control functions 503 (set the current quantity now) and 504 (set a new quantity
 * that takes effect after a number of minutes). Both public entry points check the session, the
 * waiter and the article-quantity permission, then hand over to getResult. getResult treats
 * parameters p1 to p5 as a drill-down: gross categories, then MEC codes, then articles with their
 * quantity, then a single article, and finally the write. The lists come from native SQL queries
 * limited to the session's organization and to active articles under quantity control. Writes go
 * through SalesArticleDao and are flushed at once.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.SalesArticleQuantityManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Bestandskontrolle
 * 
 * 503 Bestand setzen, 504 neuen Bestand mit Zeitpunkt setzen
 * <br> p1 Hauptwarengruppe
 * <br> p2 MEC-Code
 * <br> p3 Artikel
 * <br> p4 Bestandsmenge
 * <br> p5 Minuten (nur 504)
 */
public class QuantityControlHandler {
	
	/**
	 * Eager singleton, created when the class loads; the only state it carries is the object
	 * factory used to build result sections.
	 */
	private static QuantityControlHandler instance = new QuantityControlHandler();
	private QuantityControlHandler() {
	}

	public static QuantityControlHandler getInstance() {
		return instance;
	}

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	
	/**
	 * Entry point for function 504. The guards run in a fixed order: missing session, then missing
	 * waiter, then missing permission, and the first failure returns a single FAIL result. Past
	 * the guards, it refreshes the article quantities before any drill-down step.
	 */
	public Result [] func504 (ApplicationContext appctx, Command command, String functNbr) {
		// The session is read from the application context under a fixed key; null here means no
		// session is open and leads to the INVALID_SESSION result.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		
		// All three guard results have the same shape: FAIL severity, a CodeDefinition code and
		// localized text, and params {functNbr, "syntax"}.
		if (null == session) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};

		} else if (null == session.getWaiter()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};
		} else if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name()))) {

			// Permission is granted only when the session parameter is exactly "Y"; null or any
			// other value refuses the function.
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};	
		}
		
		// Called on every 504 request that passes the guards, including the listing steps. The
		// five-parameter branch in getResult calls it a second time just before the new quantity
		// is written.
		SalesArticleQuantityManagerImpl.getInstance().update(appctx);
		
		return getResult(appctx, command, functNbr);
	}
	
	/**
	 * Entry point for function 503, with the same three guards as func504 but without the quantity
	 * refresh.
	 */
	public Result [] func503 (ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		
		if (null == session) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};

		} else if (null == session.getWaiter()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};
		} else if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name()))) {

			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{result};	
		}
		
		return getResult(appctx, command, functNbr);
	}

	/**
	 * Chooses the drill-down level by the first missing parameter. For example, "503 2 5" gives
	 * p1="2", p2="5" and p3 null, so the article list for gross category 2 and MEC code 5 is
	 * returned. Each numeric parse failure and each failed article check returns an INVALID_INPUT
	 * result with params {functNbr, "syntax"}.
	 */
	private Result[] getResult(ApplicationContext appctx, Command command, String functNbr) {
		// No p1 means level one, the list of gross categories that hold quantity-controlled
		// articles.
		if (null == command.getParams().get("p1")) {
			return getDetailResult(appctx, command, functNbr);
			
		} else if (null == command.getParams().get("p2")) {
			int grossnumber = 0;
			try {
				// p1 is parsed as an integer; a non-numeric value such as "A1" raises
				// NumberFormatException and ends in the syntax failure below.
				grossnumber = new Integer((String) command.getParams().get("p1"));
				
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			// Level two lists the MEC codes found in the chosen gross category.
			return getDetailResult(appctx, command, functNbr, grossnumber);
		
		} else if (null == command.getParams().get("p3")) {
			int grossnumber = 0;
			int mecnumber = 0;
			try {
				grossnumber = new Integer((String) command.getParams().get("p1"));
				mecnumber = new Integer((String) command.getParams().get("p2"));
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			// Level three lists the articles for the gross category and MEC code, each with its
			// current quantity.
			return getDetailResult(appctx, command, functNbr, grossnumber, mecnumber);
		
		} else if (null == command.getParams().get("p4")) {
			int grossnumber = 0;
			int mecnumber = 0;
			int articlenumber = 0;
			try {
				grossnumber = new Integer((String) command.getParams().get("p1"));
				mecnumber = new Integer((String) command.getParams().get("p2"));
				articlenumber = new Integer((String) command.getParams().get("p3"));
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			// The article number alone is not enough: the article must also belong to the given
			// gross category and carry the given MEC code, otherwise null comes back.
			SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
				
			if(null == salesart){
				
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			} else {
				// Builds a one-entry section that shows the article's current quantity. Its action
				// repeats the first four tokens and ends in the "#INPUT;" placeholder for the
				// quantity to be entered.
				Section functionListDetails = factory.createSection();
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + convertQuantity(appctx, salesart.getCurrentQuantity()))
					.functionName(salesart.getName() + " " + convertQuantity(appctx, salesart.getCurrentQuantity()))
					.withAction(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + "#INPUT;");
					
			
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[]{functNbr, "okay", functionListDetails});
				
				return new Result[]{result};
			}
		} else if (null == command.getParams().get("p5")) {
			int grossnumber = 0;
			int mecnumber = 0;
			int articlenumber = 0;
			// Four parameters are present here, so p4 carries the quantity to set.
			double quantity = 0;
			try {
				grossnumber = new Integer((String) command.getParams().get("p1"));
				mecnumber = new Integer((String) command.getParams().get("p2"));
				articlenumber = new Integer((String) command.getParams().get("p3"));
				// p4 is parsed as a double and then truncated to an int, so "12.75" becomes 12.0
				// and "-3" becomes -3.0. No range check is made on the value.
				quantity =  (int)(new Double((String) command.getParams().get("p4")).intValue());
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
			
			if(null == salesart){
				
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			} else {
				// Only 503 writes here, setting the current quantity straight away. A 504 call
				// with four parameters falls through to the confirmation entry below.
				if("503".equals(functNbr)){
					// setze quantity
					setQuantity(appctx, salesart, quantity);
					// erzeuge Erfolgs Meldung ohne Input
					Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
					result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
					result.setParams(new Object[]{functNbr, "okay"});
					return new Result[]{result};
					
				}
				
				// For 504 the entered quantity is echoed back with a "#INPUT#" action, so the next
				// call also carries p5. Because quantity is a double, it prints as "12.0".
				Section functionListDetails = factory.createSection();
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + quantity)
					.functionName(salesart.getName() + " " + quantity)
					.withAction(functNbr + " " + grossnumber + " " + mecnumber + " " + articlenumber + " " + quantity + " #INPUT#");
					
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[]{functNbr, "okay", functionListDetails});
				
				return new Result[]{result};
			}
		} else if (null != command.getParams().get("p5") && "504".equals(functNbr)) {
			int grossnumber = 0;
			int mecnumber = 0;
			int articlenumber = 0;
			double quantity = 0;
			long timestamp = 0;
			try {
				grossnumber = new Integer((String) command.getParams().get("p1"));
				mecnumber = new Integer((String) command.getParams().get("p2"));
				articlenumber = new Integer((String) command.getParams().get("p3"));
				quantity =  (int)(new Double((String) command.getParams().get("p4")).intValue());
				int minuten = new Integer((String) command.getParams().get("p5"));
				// Zero or negative minutes are thrown as NumberFormatException, so they reuse the
				// same syntax-failure path as unparsable input.
				if(minuten <= 0) {
					throw new NumberFormatException();
				}
				// The effective time is now plus the minutes in milliseconds; for example, 30
				// minutes adds 1,800,000 ms to the current time.
				timestamp = System.currentTimeMillis() + minuten * 60 * 1000;
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			}
			SalesArticle salesart = isValidArticle(appctx, grossnumber, mecnumber, articlenumber);
				
			if(null == salesart){
				
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[]{functNbr, "syntax"});
				return new Result[]{result};
			} else {
				// Refreshes the stored quantities before the new pending quantity and its
				// timestamp are written.
				SalesArticleQuantityManagerImpl.getInstance().update(appctx);
				
				// dann neue Menge setzen
				setQuantityTimeSpamp(appctx, salesart, quantity, timestamp);
				// erzeuge Erfolgs Meldung ohne Input
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[]{functNbr, "okay"});
				return new Result[]{result};
				
			}
		}
		{	
			// Fallback for every parameter combination not handled above, returned as a
			// NOTPOSSIBLE failure.
			Result fail = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			fail.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			fail.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));		
			fail.setParams(new Object[]{functNbr, "syntax"});
			return new Result[]{fail};
		}
	}
	
	/**
	 * Stores the quantity as the article's pending new quantity together with its activation time,
	 * leaving the current quantity alone. Saving and then flushing writes the change within this
	 * call. It always returns true, and the callers here ignore the value.
	 */
	private boolean setQuantityTimeSpamp(ApplicationContext appctx, SalesArticle article, double quantity, long timestamp) {
		// MathImpl turns the double into the long form the article stores; convertQuantity applies
		// MathImpl.convert to a long quantity for display.
		long value = MathImpl.getInstance().convert(appctx, quantity); 
		article.setNewQuantity(value);
		article.setQuantityTimestamp(timestamp);
		SalesArticleDao.getInstance().save(appctx, article);
		appctx.getPersistencySession().flush();
		return true;
	}
	
	/**
	 * Overwrites the current quantity directly, saves and flushes; like the timestamp variant, it
	 * always returns true.
	 */
	private boolean setQuantity(ApplicationContext appctx, SalesArticle article, double quantity) {
		long value = MathImpl.getInstance().convert(appctx, quantity);
		article.setCurrentQuantity(value);
		SalesArticleDao.getInstance().save(appctx, article);
		appctx.getPersistencySession().flush();
		return true;
	}
	
	/**
	 * Returns the article only when four checks pass in order: it exists by number, its gross
	 * category (reached through detail category and category) has the given number, the MEC code
	 * exists, and it is the article's main MEC code or one of its listed codes. Any failed check
	 * returns null, and the last three also print a line to standard output.
	 */
	private SalesArticle isValidArticle(ApplicationContext appctx, int grossnumber, int mecnumber, int articleNumber) {
		
		SalesArticle salesart = (SalesArticle)SalesArticleDao.getInstance().readByNumber(appctx, articleNumber);
		if(salesart == null) {
			return null;
		}
		if(salesart.getDetailCategory().getCategory().getGrossCategory().getNumber() != grossnumber) {
			System.out.println("Gross Categorie falsch " + grossnumber);
			return null;
		}
		MecCode meccode = (MecCode)MecCodeDao.getInstance().readByNumber(appctx, mecnumber);
		if(meccode == null) {
			System.out.println("Meccode nicht  vorhanden " + mecnumber);
			return null;
		}
		// When the main MEC code matches, the membership test on the article's code list is
		// skipped.
		if(salesart.getMainMecCode().getNumber() != mecnumber) {
			if(!salesart.getMecCodes().contains(meccode)){
				System.out.println("Meccode nicht in SalesArtikel vorhanden " + mecnumber);
				return null;
			}
		}
		
		return salesart;
	}
	
	/**
	 * Erstelle eine Liste mit allen Hauptwarengruppen, die aktive Artikel mit Bestandskontrolle enthalten.
	 */
	Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr) {
		// The map is keyed by the category number as text. It is a HashMap, so the order of list
		// entries is not defined. Each entry's action "functNbr number" makes the next call arrive
		// with p1 set.
		Section functionListDetails = factory.createSection("function.list.details");

		Map<String,String> grosscat = getArticlesGrossCategorie(appctx);
		for(Map.Entry<String,String> e : grosscat.entrySet()) {
			String number = e.getKey();
			String name   = e.getValue();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
			.functionNumber(functNbr + " " + number)
			.functionName(name)
			.withAction(functNbr + " " + number);
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[]{functNbr, "okay", functionListDetails});
		
		return new Result[]{result};
	}
	
	/**
	 * Level three: one entry per article. Its action carries p1 to p3, so picking an entry leads
	 * to the single-article view in getResult.
	 */
	Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr, int grossNbr, int meccNbr) {
		Section functionListDetails = factory.createSection("function.list.details");

		// getInstance() returns this same singleton, so this is an ordinary call on the current
		// handler.
		Map<String,String> article = getInstance().getArticle(appctx, grossNbr, meccNbr);
		for(Map.Entry<String,String> e : article.entrySet()) {

			// Schluessel hat die Form "Nummer|Menge"
			String key = e.getKey().trim();
				
			// The key is split at the first pipe; for example, "4711|2.5" gives article number
			// 4711 and quantity 2.5, which is shown in the function number but left out of the
			// action.
			String number = StringUtils.substringBefore(key, "|");
			String quantity = StringUtils.substringAfter(key, "|");
			String name   = e.getValue();
			
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
			.functionNumber(functNbr + " " + grossNbr + " " + meccNbr + " " + number + " " + quantity)
			.functionName(name)
			.withAction(functNbr + " " + grossNbr + " " + meccNbr + " " + number);
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[]{functNbr, "okay", functionListDetails});
		
		return new Result[]{result};
	}
		
	/**
	 * Returns articles keyed "number|displayed quantity" mapped to the trimmed name. Through the
	 * joins, an article qualifies only if its main MEC code is the requested one and that same
	 * code also appears in its MecCodes_SalesArticles link rows. All categories, the MEC code and
	 * the article must be active and under quantity control.
	 */
	private Map<String,String> getArticle(ApplicationContext appctx, int grossNbr, int  meccNbr){
			
		List<?> data;
		StringBuilder sql = new StringBuilder();
		Map<String,String> ret = new HashMap<String,String>();

		sql.append("SELECT DISTINCT SalesArticles.number, SalesArticles.name, SalesArticles.current_quantity");
		sql.append(" FROM((((SalesArticles");
		sql.append(" INNER JOIN DetailCategories ON (SalesArticles.organization_id =  DetailCategories.organization_id) AND (SalesArticles.detailcategory_id =  DetailCategories.id))");
		sql.append(" INNER JOIN MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
		sql.append(" INNER JOIN MecCodes_SalesArticles  ON (MecCodes_SalesArticles.organization2_id = SalesArticles.organization_id) AND (MecCodes_SalesArticles.salesarticles_id = SalesArticles.id) AND (MecCodes_SalesArticles.organization1_id = MecCodes.organization_id) AND (MecCodes_SalesArticles.meccodes_id = MecCodes.id))");
		sql.append(" INNER JOIN Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))");
		sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id)");
		sql.append(" WHERE (Categories.is_active = 'Y') ");
		sql.append(" AND (SalesArticles.is_active = 'Y')");
		sql.append(" AND (quantity_control_active = 'Y')");              
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		sql.append(" AND (MecCodes.is_active = 'Y')");
		sql.append(" AND (GrossCategories.is_active = 'Y')");
		sql.append(" AND (SalesArticles.organization_id = :orgid)");
		sql.append(" AND (GrossCategories.number = :grossnumber)");
		sql.append(" AND (MecCodes.number = :mecnumber)"); 
		
		// The organization, gross number and MEC number are bound as named parameters of the
		// native query.
		data = appctx.getPersistencySession()
				.createNativeQuery(sql.toString())
				.setParameter("orgid", appctx.getOrganizationId())
				.setParameter("grossnumber", grossNbr)
				.setParameter("mecnumber", meccNbr)
				.list();
		
		// An empty or null result gives an empty map, which makes an empty list section rather
		// than a failure.
		if (null != data && ! data.isEmpty()) {
			for (int i=0; i<data.size(); i++) {
				int index = 0;
				// Each row is an Object[] in SELECT order: number as Integer, name as String, and
				// current_quantity as BigInteger. A driver that returns other types would make
				// these casts throw ClassCastException.
				Integer number = ((Integer)((Object[])data.get(i))[index++]);
				String name = ((String)((Object[])data.get(i))[index++]);
				BigInteger bquantity = ((BigInteger)((Object[])data.get(i))[index++]);
				Long quantity = bquantity.longValue();
				// The quantity is part of the key, so the same article number with two different
				// quantities would produce two entries.
				ret.put("" + number + "|" + convertQuantity(appctx, quantity) , name.trim());
			}	
			return ret;
		} else {
			return ret;
		}
	}
	
	/**
	 * Formats a stored quantity for display. A whole value such as 3.0 becomes "3", while a
	 * fractional value such as 2.5 is formatted with the organization's floating-point format from
	 * MasterDataManagerImpl.
	 */
	private String convertQuantity(ApplicationContext appctx, long quantity) {
		double doubletmp = MathImpl.getInstance().convert(appctx, quantity);
		int inttmp = (int)doubletmp;
		if(doubletmp - inttmp == 0) {
			return String.valueOf(inttmp);
		} else {
			return MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(doubletmp);
		}
	}
	
	/**
	 * Level two: one entry per MEC code in the gross category. Its function number carries
	 * functNbr, the gross number and the MEC number, and withAction is called without arguments.
	 */
	Result[] getDetailResult(ApplicationContext appctx, Command command, String functNbr, int grossNbr) {
		Section functionListDetails = factory.createSection("function.list.details");

		Map<String,String> meccodes = getMecCodes(appctx, grossNbr);
		for(Map.Entry<String,String> e : meccodes.entrySet()) {
			String number = e.getKey();
			String name   = e.getValue();
			
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
			.functionNumber(functNbr + " " + grossNbr + " "+ number)
			.functionName(name)
			.withAction();
			
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[]{functNbr, "okay", functionListDetails});
		
		return new Result[]{result};
	}
	
	/**
	 * Resets the current quantity to the standard quantity for every article in the organization
	 * that has both quantity control and standard quantity active. It returns the number of rows
	 * the update changed. Nothing in this class calls it.
	 */
	public int setIt2StandardforDayEnd(ApplicationContext appctx) {
		String sql = "update SalesArticles set current_quantity = standard_quantity where quantity_control_active = 'Y' and standard_quantity_active = 'Y' and organization_id = " + appctx.getOrganizationId();
		int rows = appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
		return rows;
	}
		
	/**
	 * Lists MEC codes, number to trimmed name, that are the main code of some active,
	 * quantity-controlled article in the gross category and are also linked to that article
	 * through MecCodes_SalesArticles.
	 */
	private Map<String,String> getMecCodes(ApplicationContext appctx, int grossNumber){
			
		List<?> data;
		StringBuilder sql = new StringBuilder();
		Map<String,String> ret = new HashMap<String,String>();

		sql.append("SELECT DISTINCT MecCodes.number, MecCodes.name");
		sql.append(" FROM ((((Categories ");
		sql.append(" INNER JOIN  GrossCategories  ON (Categories.organization_id = GrossCategories.organization_id)     AND (Categories.grosscategory_id = GrossCategories.id))");
		sql.append(" INNER JOIN  DetailCategories ON (DetailCategories.organization_id = Categories.organization_id)    AND (DetailCategories.category_id = categories.id))");
		sql.append(" INNER JOIN  SalesArticles    ON (SalesArticles.organization_id = DetailCategories.organization_id) AND (SalesArticles.detailcategory_id = detailcategories.id))");
		sql.append(" INNER JOIN  MecCodes_SalesArticles  ON (MecCodes_SalesArticles.organization2_id = SalesArticles.organization_id) AND (MecCodes_SalesArticles.salesarticles_id = SalesArticles.id))");
		sql.append(" INNER JOIN  MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id) AND (MecCodes_SalesArticles.organization1_id =  MecCodes.organization_id) AND (MecCodes_SalesArticles.meccodes_id = MecCodes.id)");
		sql.append(" WHERE (MecCodes.is_active = 'Y')");
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		sql.append(" AND (GrossCategories.is_active = 'Y')");
		sql.append(" AND (Categories.is_active = 'Y')");
		sql.append(" AND (SalesArticles.is_active = 'Y')");
		sql.append(" AND (quantity_control_active = 'Y')");
		sql.append(" AND (Categories.organization_id = :orgid)");
		sql.append(" AND (GrossCategories.number = :grossnumber)");
		// Rows whose MEC code id is 0 are left out of the list.
		sql.append(" AND (MecCodes.id != 0)"); 
		
		data = appctx.getPersistencySession()
				.createNativeQuery(sql.toString())
				.setParameter("orgid", appctx.getOrganizationId())
				.setParameter("grossnumber", grossNumber)
				.list();
		
		// Same row handling as getArticle, without a quantity column; an empty result gives an
		// empty map.
		if (null != data && ! data.isEmpty()) {
			for (int i=0; i<data.size(); i++) {
				int index = 0;
				Integer number = ((Integer)((Object[])data.get(i))[index++]);
				String name = ((String)((Object[])data.get(i))[index++]);
				ret.put("" + number , name.trim());
			}	
			return ret;
		} else {
			return ret;
		}
	}
	
	/**
	 * Lists gross categories, number to trimmed name, that hold at least one active article under
	 * quantity control in an active category and an active detail category. The filters here do
	 * not include GrossCategories.is_active.
	 */
	private Map<String,String> getArticlesGrossCategorie(ApplicationContext appctx){
			
		List<?> data;
		StringBuilder sql = new StringBuilder();
		Map<String,String> ret = new HashMap<String,String>();

		sql.append("SELECT DISTINCT GrossCategories.number, GrossCategories.name");
		sql.append(" FROM((DetailCategories ");
		sql.append(" INNER JOIN	Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))");
		sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id))");
		sql.append(" INNER JOIN SalesArticles  ON (SalesArticles.organization_id = DetailCategories.organization_id)  AND (SalesArticles.detailcategory_id = DetailCategories.id)");
		sql.append(" WHERE (Categories.is_active = 'Y') ");
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		sql.append(" AND (SalesArticles.is_active = 'Y')");
		sql.append(" AND (quantity_control_active = 'Y')");              
		sql.append(" AND (SalesArticles.organization_id = :orgid)");
		// Rows whose gross category id is 0 are left out of the list.
		sql.append(" AND (GrossCategories.id != 0)"); 
		
		data = appctx.getPersistencySession()
				.createNativeQuery(sql.toString())
				.setParameter("orgid", appctx.getOrganizationId())
				.list();
		
		// Row columns are number then name, as in the SELECT; DISTINCT keeps one row per pair, and
		// an empty result gives an empty map.
		if (null != data && ! data.isEmpty()) {
			for (int i=0; i<data.size(); i++) {
				int index = 0;
				Integer number = ((Integer)((Object[])data.get(i))[index++]);
				String name = ((String)((Object[])data.get(i))[index++]);
				ret.put("" + number , name.trim());
			}	
			return ret;
		} else {
			return ret;
		}
	}

}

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
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the function calls for the article locking / unlocking
 */
public final class ArticleLockHandler {

	/**
	 * Created eagerly at class load; the class keeps no per-call state, so one shared instance
	 * serves all callers.
	 */
	private static ArticleLockHandler instance = new ArticleLockHandler();

	private ArticleLockHandler() {
	}

	/**
	 * Returns the singleton instance of this class to the caller.
	 * 
	 * @return the singleton instance
	 */
	public static ArticleLockHandler getInstance() {
		return instance;
	}

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Read all the MEC codes of the articles in the given gross category of the organization in the applicationcontext
	 * 
	 * @param appctx
	 * @param grossNumber
	 * @param lock
	 * @return Map of number-name combinations
	 */
	private Map<String, String> getMecCodes(final ApplicationContext appctx, final int grossNumber, final boolean lock) {
		/* Build the query to get the meccode numbers and their names */
		List data = null;
		StringBuilder sql = new StringBuilder();
		Map<String, String> ret = new HashMap<String, String>();

		sql.append("SELECT DISTINCT MecCodes.number, MecCodes.name");
		sql.append(" FROM ((((DetailCategories detailcategories");
		sql.append(" INNER JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id))");
		sql.append(" INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id))");
		sql.append(" INNER JOIN SalesArticles salesarticles ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id))");
		// The right outer join keeps MecCodes rows without articles, but the WHERE conditions on
		// the article and category columns drop those rows again, so only MEC codes with matching
		// articles are returned.
		sql.append(" RIGHT OUTER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id))");
		sql.append(" LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)");

		sql.append(" WHERE (MecCodes.is_active = 'Y')");
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		sql.append(" AND (GrossCategories.is_active = 'Y')");
		sql.append(" AND (Categories.is_active = 'Y')");
		// With lock, locked articles are selected whatever their active state; without lock, only
		// active and unlocked articles.
		if (lock) {
			sql.append(" AND (SalesArticles.locked = 'Y')");
		} else {
			sql.append(" AND (SalesArticles.locked = 'N')");
			sql.append(" AND (SalesArticles.is_active = 'Y')");
		}
		sql.append(" AND (Categories.organization_id = :orgid)");
		sql.append(" AND (GrossCategories.number = :grossnumber)");
		// MEC code id 0 is excluded from the list.
		sql.append(" AND (MecCodes.id != 0)");

		// The organization is always taken from the application context, so results never cross
		// organizations.
		data = appctx.getPersistencySession().createNativeQuery(sql.toString()).setParameter("orgid", appctx.getOrganizationId())
				.setParameter("grossnumber", grossNumber).list();
		if (data != null && !data.isEmpty()) {
			for (int i = 0; i < data.size(); i++) {
				int index = 0;
				// Each row is an Object[] in SELECT column order: number first, then name. The
				// Integer cast relies on the driver returning the number column as Integer.
				Integer number = (Integer) ((Object[]) data.get(i))[index++];
				String name = (String) ((Object[]) data.get(i))[index++];
				// Numbers are turned into string keys, e.g. 12 becomes "12"; as the query is
				// DISTINCT on number and name, a number that appears with two names keeps only the
				// last one read.
				ret.put( "" + number, name.trim());
			}
		}
		return ret;
	}
	/**
	 * Read all the gross categories from the articles of the organization in the applicationcontext
	 * 
	 * @param appctx
	 * @param lock
	 * @return Map of number-name combinations
	 */
	private Map<String, String> getArticlesGrossCategorie(final ApplicationContext appctx, final boolean lock) {
		/* Build the query to get the categorie numbers and their names */
		List data = null;
		StringBuilder sql = new StringBuilder();
		Map<String, String> ret = new HashMap<String, String>();
		sql.append("SELECT DISTINCT GrossCategories.number, GrossCategories.name");
		sql.append(" FROM((DetailCategories ");
		sql.append(" INNER JOIN	Categories ON (DetailCategories.organization_id = Categories.organization_id)");
		sql.append(" AND (DetailCategories.category_id = Categories.id))");
		sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id)");
		sql.append(" AND (Categories.grosscategory_id = GrossCategories.id))");
		sql.append(" INNER JOIN SalesArticles  ON (SalesArticles.organization_id = DetailCategories.organization_id)");
		sql.append("  AND (SalesArticles.detailcategory_id = DetailCategories.id)");
		sql.append(" WHERE (Categories.is_active = 'Y') ");
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		if (lock) {
			sql.append(" AND (SalesArticles.locked = 'Y')");
		} else {
			sql.append(" AND (SalesArticles.is_active = 'Y')");
			sql.append(" AND (SalesArticles.locked = 'N')");
		}
		sql.append(" AND (SalesArticles.organization_id = :orgid)");
		// Gross category id 0 is excluded from the list.
		sql.append(" AND (GrossCategories.id != 0)");

		// Returns an empty map when nothing matches; callers then produce an empty but successful
		// list.
		data = appctx.getPersistencySession().createNativeQuery(sql.toString()).setParameter("orgid", appctx.getOrganizationId()).list();
		if (data != null && !data.isEmpty()) {
			for (int i = 0; i < data.size(); i++) {
				int index = 0;
				Integer number = (Integer) ((Object[]) data.get(i))[index++];
				String name = (String) ((Object[]) data.get(i))[index++];
				ret.put( "" + number, name.trim());
			}
		}
		return ret;
	}

	/**
	 * Locks or unlocks an article if it belongs to the given gross category and MEC code.
	 * 
	 * @param appctx
	 * @param grossnumber
	 * @param mecnumber
	 * @param articleNumber
	 * @param lock
	 * @return true if the article was saved with the new status
	 */
	private boolean lockArticle(final ApplicationContext appctx, final int grossnumber, final int mecnumber, final int articleNumber, final boolean lock) {
		/* Get the article, check if it is part of the grossCategorie and is part of the meccode */
		SalesArticle salesart = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, articleNumber);
		if (salesart == null) {
			return false;
		}
		// Rejects articles outside the requested gross category so that a hand-typed p3 cannot
		// lock an article that was not offered in the chosen list.
		if (salesart.getDetailCategory().getCategory().getGrossCategory().getNumber() != grossnumber) {
			return false;
		}
		// The MEC code is read by number to compare against the article's additional MEC code set;
		// a number with no MEC code fails here even if the main MEC code number would match.
		MecCode meccode = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, mecnumber);
		if (meccode == null) {
			System.out.println("Meccode nicht  vorhanden " + mecnumber);
			return false;
		}
		// An article matches the MEC code if it is either its main MEC code or one of its
		// additional MEC codes; both checks must fail to reject it.
		if (salesart.getMainMecCode().getNumber() != mecnumber && !salesart.getMecCodes().contains(meccode)) {
			return false;
		}
		/* set the lock - flag in the article */
		salesart.setLocked(lock);
		// Unlocking also reactivates the article, matching the list queries which offer unlock
		// candidates regardless of is_active but only show unlocked articles that are active.
		if (lock == false) {
			salesart.setActive(true);
		}

		/* save the article with the new status */
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).save(appctx, salesart);
		// The article is saved and committed inside a transaction, then saved again through
		// SalesArticleDao and flushed outside it; changing this sequence changes when the new flag
		// becomes persistent.
		appctx.getPersistencySession().commitTransaction();
		SalesArticleDao.getInstance().save(appctx, salesart);
		appctx.getPersistencySession().flush();
		return true;
	}

	/**
	 * Read all the articles in the given gross category and MEC code.
	 * 
	 * @param appctx
	 * @param grossnumber
	 * @param mecnumber
	 * @param lock
	 * @return Map of number-name combinations
	 */
	private Map<String, String> getArticle(final ApplicationContext appctx, final int grossnumber, final int mecnumber, final boolean lock) {

		/* execute a query to get all the articles in this grossCategorie and MecCode */
		List data = null;
		StringBuilder sql = new StringBuilder();
		Map<String, String> ret = new HashMap<String, String>();
		sql.append("SELECT DISTINCT SalesArticles.number, SalesArticles.name");
		sql.append(" FROM(((SalesArticles");
		sql
				.append(" INNER JOIN DetailCategories ON (SalesArticles.organization_id =  DetailCategories.organization_id) AND (SalesArticles.detailcategory_id =  DetailCategories.id))");
		sql
				.append(" INNER JOIN MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
		sql
				.append(" INNER JOIN Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))");
		sql
				.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id)");
		sql.append(" WHERE (Categories.is_active = 'Y') ");
		if (lock) {
			sql.append(" AND (SalesArticles.locked = 'Y')");
		} else {
			sql.append(" AND (SalesArticles.is_active = 'Y')");
			sql.append(" AND (SalesArticles.locked = 'N')");
		}
		sql.append(" AND (DetailCategories.is_active = 'Y')");
		sql.append(" AND (MecCodes.is_active = 'Y')");
		sql.append(" AND (GrossCategories.is_active = 'Y')");
		sql.append(" AND (SalesArticles.organization_id = :orgid)");
		sql.append(" AND (GrossCategories.number = :grossnumber)");
		// Filters on the article's main MEC code only, through SalesArticles.meccode_id; articles
		// linked through additional MEC codes are not listed here even though lockArticle accepts
		// them.
		sql.append(" AND (MecCodes.number = :mecnumber)");

		// All three filters are bound parameters, so grossnumber and mecnumber are never spliced
		// into the SQL text.
		data = appctx.getPersistencySession().createNativeQuery(sql.toString()).setParameter("orgid", appctx.getOrganizationId()).setParameter("grossnumber",
				grossnumber).setParameter("mecnumber", mecnumber).list();

		if (data != null && !data.isEmpty()) {
			for (int i = 0; i < data.size(); i++) {
				int index = 0;
				Integer number = (Integer) ((Object[]) data.get(i))[index++];
				String name = (String) ((Object[]) data.get(i))[index++];
				ret.put( "" + number, name.trim());
			}
		}
		return ret;
	}

	/**
	 * Execute the function with the code 502 - unlock article
	 * 
	 * @param appctx
	 * @param command
	 * @param functNbr
	 * @return the results of the function call
	 */
	public Result[] func502(final ApplicationContext appctx, final Command command, final String functNbr) {

		/* test if the amadeussession is there */
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		// Without an AMADEUS_SESSION no waiter or permission can be checked, so the call fails
		// before any query runs.
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		/* test if the waiter is a real waiter and not a logistic waiter */
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		/* test if the waiter is allowed to unlock articles */
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_UNLOCK_ARTICLE.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		return getResult(appctx, command, functNbr);

	}

	/**
	 * Execute the function with the code 501 - lock article
	 * 
	 * @param appctx
	 * @param command
	 * @param functNbr
	 * @return the results of the function call
	 */
	public Result[] func501(final ApplicationContext appctx, final Command command, final String functNbr) {


		/* test if the amadeussession is there */
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		/* test if the waiter is a real waiter and not a logistic waiter */
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		/* test if the waiter is allowed to lock articles */
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LOCK_ARTICLE.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		return getResult(appctx, command, functNbr);
	}

	/**
	 * Drill-down driven by the parameters p1..p3: none lists gross categories, p1 lists MEC codes
	 * in that gross category, p1+p2 lists articles, and p1+p2+p3 locks or unlocks one article.
	 * Each listed entry's function number carries the already chosen parameters, so selecting it
	 * issues the next deeper call, e.g. "501 3 12 4711".
	 */
	private Result[] getResult(ApplicationContext appctx, final Command command, final String functNbr) {
		/* 
		 * if no p1 is given the service will return the GrossCategories 
		 * which are used in the contained articles
		 */
		if (command.getParams().get("p1") == null) {
			ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
			Section functionListDetails = factory.createSection("function.list.details");
			Map<String, String> grosscat;
			// Lock (501) offers only not-locked articles and unlock (502) only locked ones, so the
			// lock flag passed to the queries is the inverse of the action; any number other than
			// "501" is treated as unlock.
			if ("501".equals(functNbr)) {
				grosscat = getArticlesGrossCategorie(appctx, false);
			} else {
				grosscat = getArticlesGrossCategorie(appctx, true);
			}
			for (Map.Entry<String, String> e : grosscat.entrySet()) {
				String number = e.getKey();
				String name = e.getValue();
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + number).functionName(name).withAction();
			}
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };

		} else {
			/* if p2 is null the gross categorie number is fetched from p1 and returns the MecCodes */
			if (command.getParams().get("p2") == null) {
				int grossnumber = 0;
				try {
					// A non-numeric p1 ends in an INVALID_INPUT result instead of an exception.
					// Integer conversion accepts a leading sign, so negative numbers pass and
					// simply match nothing.
					grossnumber = (new Integer((String) command.getParams().get("p1")));
				} catch (NumberFormatException e) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
					result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
					result.setParams(new Object[] { functNbr, "syntax" });
					return new Result[] { result };
				}
				Section functionListDetails = factory.createSection("function.list.details");
				Map<String, String> meccodes = null;
				if ("501".equals(functNbr)) {						/* if we want to lock then the meccodes of all not locked articles in the selected grossCategorie are returned */
					meccodes = getMecCodes(appctx, grossnumber, false);
				} else {
					meccodes = getMecCodes(appctx, grossnumber, true);		/* if unlock was called the meccodes of the locked articles are returned */
				}
				for (Map.Entry<String, String> e : meccodes.entrySet()) {
					String number = e.getKey();
					String name = e.getValue();
					// The key is the MEC code number, so the next call gets it as p2 after the
					// gross category number.
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + grossnumber + " " + number).functionName(name).withAction();
				}
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[] { functNbr, "okay", functionListDetails });
				return new Result[] { result };

			} else {

				/* when p3 is null the articles are returned which are in this grosscategorie and are part of this mec code */
				if (command.getParams().get("p3") == null) {
					int grossnumber = 0;
					int mecnumber = 0;
					try {
						grossnumber = (new Integer((String) command.getParams().get("p1")));
						mecnumber = (new Integer((String) command.getParams().get("p2")));
					} catch (NumberFormatException e) {
						Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
						result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
						result.setParams(new Object[] { functNbr, "syntax" });
						return new Result[] { result };
					}
					Section functionListDetails = factory.createSection("function.list.details");
					Map<String, String> article = null;
					if ("501".equals(functNbr)) {
						article = getInstance().getArticle(appctx, grossnumber, mecnumber, false);
					} else {
						article = getInstance().getArticle(appctx, grossnumber, mecnumber, true);
					}
					for (Map.Entry<String, String> numberKnameV : article.entrySet()) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + numberKnameV.getKey()).functionName(
								numberKnameV.getValue()).withAction();
					}
					Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
					result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
					result.setParams(new Object[] { functNbr, "okay", functionListDetails });
					return new Result[] { result };

				} else {
					/* All params are not null, therefore the article will be locked / unlocked */
					if (command.getParams().get("p3") != null) {
						int grossnumber = 0;
						int mecnumber = 0;
						int articlenumber = 0;
						try {
							grossnumber = (new Integer((String) command.getParams().get("p1")));
							mecnumber = (new Integer((String) command.getParams().get("p2")));
							articlenumber = (new Integer((String) command.getParams().get("p3")));
						} catch (NumberFormatException e) {
							Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
							result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
							result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
							result.setParams(new Object[] { functNbr, "syntax" });
							return new Result[] { result };
						}
						boolean lock;
						// Here the flag is the action itself, not its inverse: 501 sets locked,
						// everything else clears it.
						if ("501".equals(functNbr)) {
							lock = true;
						} else {
							lock = false;
						}
						// Any failed check in lockArticle (unknown article, wrong gross category,
						// unknown or non-matching MEC code) is reported as the same INVALID_INPUT
						// failure.
						if (lockArticle(appctx, grossnumber, mecnumber, articlenumber, lock)) {
							Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
							result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
							result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
							result.setParams(new Object[] { functNbr, "okay" });
							return new Result[] { result };
						} else {
							Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
							result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
							result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
							result.setParams(new Object[] { functNbr, "syntax" });
							return new Result[] { result };
						}
					} else {
						Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
						result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
						result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
						result.setParams(new Object[] { functNbr, "syntax" });
						return new Result[] { result };
					}
				}
			}
		}
	}
}

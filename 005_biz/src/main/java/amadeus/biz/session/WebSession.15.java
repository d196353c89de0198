package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceType;
import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	/**
	 * Deletes the financetype.
	 * 
	 * @param nbr FinanceType number
	 * @return Boolean
	 */
	@Override
	public boolean deleteFinanceType(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			FinanceType fintype = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
			if (fintype == null) return true;
			if (fintype.hasFixedNumber()) return false;
			List<Integer> matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FinanceTypes.id " +
							"FROM SalesArticles salesarticles " +
							"INNER JOIN FinanceTypes FinanceTypes ON " +
							"(salesarticles.organization_id = FinanceTypes.organization_id) " +
							"AND (salesarticles.FinanceType_id = FinanceTypes.id) " +
							"WHERE (salesarticles.FinanceType_id = :mcId) " +
							"AND (FinanceTypes.organization_id = :orgId)")
					.setParameter("mcId", fintype.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			// retry with lower-case table aliases and column names
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession()
						.createNativeQuery("SELECT FinanceTypes.id " +
								"FROM SalesArticles salesarticles " +
								"INNER JOIN FinanceTypes financetypes ON " +
								"(salesarticles.organization_id = financetypes.organization_id) " +
								"AND (salesarticles.financetype_id = financetypes.id) " +
								"WHERE (salesarticles.financetype_id = :mcId) " +
								"AND (financetypes.organization_id = :orgId)")
						.setParameter("mcId", fintype.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty() == false) return false;
			if (fintype.getId() != 0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).delete(appctx, fintype);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	private Map<String, Object> mapPluNumber(PluNumber plunumber) {
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> map = new HashMap<String, Object>();
		if (plunumber != null) {
			map.put("number", String.valueOf(plunumber.getNumber()));
			map.put("article.name", plunumber.getArticle().getName());
			map.put("article.number", String.valueOf(plunumber.getArticle().getNumber()));
			map.put("code", StringUtils.trimToNull(plunumber.getAlphacode())==null ? "" : plunumber.getAlphacode());
			if (plunumber.getPriceLevel()!=null) map.put("pricelevel", String.valueOf(plunumber.getPriceLevel()));
		}
		closeApplicationContext(appctx);
		return map;
	}

	/**
	 * Returns the plulist with the number <code>nbr</code>.
	 * 
	 * @param nbr The number of the PluList that needs to be retrieved.
	 * @return Map with information about the plulist.
	 */
	@Override
	public Map<String,Object> getPluList(int nbr) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapPluList(plulist);
		closeApplicationContext(appctx);
		return map;
	}

	/**
	 * Returns a list of all PluLists.
	 * 
	 * @return List of all PluLists
	 */
	@Override
	public List<Map<String,Object>> getPluLists() {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		PluList[] plulists = (PluList[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
		for (PluList plulist : plulists) {
			list.add(mapPluList(plulist));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	/**
	 * Returns an Overview of all PluLists.
	 * 
	 * @return Overview of all PluLists
	 */
	@Override
	public DomainObjectOverview getPluListOverview() {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}

	/**
	 * Return a list of PluLists where the list name, or the name of an article,
	 * MEC code or category on the list, matches <code>q</code>.
	 * 
	 * @param q The name
	 * @return List of similar PluLists
	 */	
	@Override
	public List<Map<String,Object>> getPluLists(String q) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches = appctx.getPersistencySession()
		.createNativeQuery("SELECT DISTINCT(PluLists.id) " +
				"FROM (((((SalesArticles salesarticles " +
				"INNER JOIN DetailCategories detailcategories ON " +
				"(salesarticles.organization_id = detailcategories.organization_id) " +
				"AND (salesarticles.detailcategory_id = detailcategories.id)) " +
				"INNER JOIN PluNumbers plunumbers ON " +
				"(salesarticles.organization_id = plunumbers.organization_id) " +
				"AND (plunumbers.organization_id = salesarticles.organization_id) " +
				"AND (plunumbers.article_id = salesarticles.id)) " +
				"INNER JOIN PluLists plulists ON " +
				"(plunumbers.list = plulists.id) " +
				"AND (plunumbers.organization_id = plulists.organization_id)) " +
				"INNER JOIN MecCodes meccodes ON " +
				"(salesarticles.organization_id = meccodes.organization_id) " +
				"AND (salesarticles.meccode_id = meccodes.id)) " +
				"INNER JOIN Categories categories ON " +
				"(detailcategories.organization_id = categories.organization_id) " +
				"AND (detailcategories.category_id = categories.id)) " +
				"INNER JOIN GrossCategories grosscategories ON " +
				"(categories.organization_id = grosscategories.organization_id) " +
				"AND (categories.grosscategory_id = grosscategories.id) " +
				"WHERE ((UPPER(plulists.name) LIKE UPPER(:query)) " +
				"OR (UPPER(salesarticles.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(meccodes.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(detailcategories.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(categories.NAME) LIKE UPPER(:query)) " +
				"OR (UPPER(grosscategories.NAME) LIKE UPPER(:query))) " +
				"AND plulists.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		PluList[] plulists = (PluList[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
		for (PluList plulist : plulists) {
			if (matches.contains(plulist.getId())) {
				list.add(mapPluList(plulist));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * Check if the new pluList number is availble. If not, returns next available number for PluList.
	 * 
	 * @param PluList number
	 * @return Returns the number or an available number.
	 */
	@Override
	public int isPluListAvailable(int plulist) {
		if (! isLoggedIn()) return 0;
		int proposedNumber = plulist;
		ApplicationContext appctx = getApplicationContext();
		PluList plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, plulist);
		if (plu != null || plulist == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	/**
	 * Check if the PlulistName is availble.
	 * 
	 * @param PluListName
	 * @return boolean
	 */
	@Override
	public boolean isPluListNameAvailable(String pluName, int nbr) {
		if (! isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		PluList plulist = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByName(appctx, pluName);
		closeApplicationContext(appctx);
		if (plulist == null || plulist.getNumber() == nbr) {
			return true;
		}
		return false;
	}

	private Map<String, Object> mapPluList(PluList plulist) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (plulist != null) {
			map.put("number", String.valueOf(plulist.getNumber()));
			map.put("name", plulist.getName());
			map.put("active", (plulist.isActive() ? "true" : "false"));
			map.put("description", plulist.getDescription());
			if (plulist.getImage() != null) {
				map.put("image", plulist.getImage());
			}
			List<Map<String, Object>> plunumbers = new ArrayList<Map<String, Object>>();
			for (PluNumber plu : plulist.getPluNumbers()) {
				plunumbers.add(mapPluNumber(plu));
			}
			map.put("plunumbers", plunumbers);
		}
		return map;
	}

	/**
	 * Returns the data for a new PluList with number and proposedNumber.
	 * 
	 * @return The number and proposedNumber.
	 */
	@Override
	public Map<String, Object> makeNewPluList() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isPluListAvailable(0)));
		response.put("active", "true");
		return response;
	}
	
/**
 * Save PluList.
 * @return response with number for the new or existing PLU.
 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> savePluList(Map<String, Object> plulist) {
		Map<String, Object> response = null;
		int oldnbr = (plulist.get("oldnbr")!=null) ? Integer.valueOf((String)plulist.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		PluList plu;
		if (oldnbr == -1) {
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).newInstance(appctx);
		} else {
			plu = (PluList) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, oldnbr);
		}
		if (plu != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)plulist.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			plu.setNumber(nbr);
			plu.setName((String)plulist.get("name"));
			plu.setDescription((String)plulist.get("description"));
			if (plulist.get("image") != null) {
				if ("-1".equals(plulist.get("image"))) {
					plu.setImage(null);
				} else {
					plu.setImage((String)plulist.get("image"));
				}
			}
			plu.setActive(("true".equals(plulist.get("active"))));
			appctx.getPersistencySession().beginTransaction();
			PluNumber[] oldPluNumbers = plu.getPluNumbers();
			for (PluNumber pn: oldPluNumbers) {
				if (containsPluNumber((List<Map<String, Object>>)plulist.get("plunumbers"), pn.getNumber()) == false) {
					plu.removePluNumber(pn);
					((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).delete(appctx, pn);
					appctx.getPersistencySession().flush();
				}
			}
			int nextId = ((PluNumberManager) ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).getNextAvailableId(appctx);
			for (Map<String, Object> plunumber : (List<Map<String, Object>>)plulist.get("plunumbers")) {
				Integer number = (Integer)plunumber.get("number");
				PluNumber pn = null;
				if (containsPluNumber(oldPluNumbers, number) == true) {
					for (PluNumber nr : plu.getPluNumbers()) {
						if (nr.getNumber() == number) {
							pn = nr;
						}
					}
				} else {
					pn = (PluNumber) ((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).newInstance(appctx);
					plu.addPluNumber(pn);
					((PluNumberImpl)pn).setId(nextId++);
				}
				if (pn != null) {
					pn.setNumber(number);
					pn.setPluList(plu);
					String acode = "" + plunumber.get("code");
					if (!"null".equals(acode) && StringUtils.trimToNull(acode) != null) {
						pn.setAlphacode("" + plunumber.get("code"));
					} else {
						pn.setAlphacode(null);
					}
					pn.setPriceLevel((Integer)plunumber.get("pricelevel"));
					Integer aNbr = (Integer)plunumber.get("article");
					SalesArticle article = (SalesArticle)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, aNbr);
					pn.setArticle(article);
					try {
						((PluNumberManager)ApplicationController.getInstance().getBusinessService(appctx, "PluNumberManager")).save(appctx, pn);
					} catch (Exception e) {
						return null;
					}
				}
			}
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).save(appctx, plu);
			appctx.getPersistencySession().commitTransaction();
			response = getPluList(plu.getNumber()); // replaces oldnbr
		}
		closeApplicationContext(appctx);
		return response;
	}

	
	private boolean containsPluNumber(PluNumber[] pluNumbers, int aNumber) {
		if (pluNumbers == null) return false;
		for (PluNumber pn : pluNumbers) {
			if (pn.getNumber() == aNumber) return true;
		}
		return false;
	}
	
	private boolean containsPluNumber(List<Map<String, Object>> pluNumbers, int aNumber) {
		if (pluNumbers == null) return true;
		for (Map<String, Object> pn : pluNumbers) {
			if ((Integer)pn.get("number") == aNumber) return true;
		}
		return false;
	}

	/**
	 * Deletes the PluList.
	 * 
	 * @param nbr PluList number
	 * @return Boolean
	 */
	@Override
	public boolean deletePluList(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PluList plulist = (PluList)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
			if (plulist == null) return true;
			List<Integer> matches = new ArrayList<Integer>();
			if (matches.isEmpty() == false) return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).delete(appctx, plulist);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/**
	 * Returns the sales article with the number <code>nbr</code>.
	 * 
	 * @param nbr The number of the sales article that needs to be retrieved.
	 * @return Map with information about the sales article.
	 */
	@Override
	public Map<String,Object> getArticle(int nbr) {
		if (! isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapArticle(appctx, article);
		closeApplicationContext(appctx);
		return map;
	}


}

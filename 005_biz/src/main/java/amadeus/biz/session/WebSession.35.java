package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public boolean deleteSuperStockGroup(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			SuperStockGroup obj = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockGroup(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockGroup(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockGroups(final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockGroup[] objs = (StockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
		for (StockGroup obj: objs) {
			if (parent == 0 || obj.getSuperStockGroup().getNumber() == parent) {
				list.add(mapStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockGroups(final String q, final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if (parent == 0) {
			matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleGroups.id FROM StockArticleGroups WHERE (LOWER(StockArticleGroups.name) LIKE LOWER(:query)) AND StockArticleGroups.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		} else {
			matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM StockArticleGroups categories INNER JOIN StockArticleSuperGroups grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("parent", parent)
				.list();
		}
		StockGroup[] objs = (StockGroup[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
		for (StockGroup obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockGroup(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockGroupNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockGroupNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockGroup(final StockGroup obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if (obj.getSuperStockGroup() != null) {
				map.put("supergroup.number", String.valueOf(obj.getSuperStockGroup().getNumber()));
				map.put("supergroup.name", obj.getSuperStockGroup().getName());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewStockGroup() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isStockGroupNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveStockGroup(final Map<String, Object> map) {
		Map<String, Object> response = null;
		int oldnbr = (map.get("oldnbr") != null)?Integer.valueOf((String)map.get("oldnbr")):-1;
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj;
			if (oldnbr == -1) {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).newInstance(appctx);
			} else {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, oldnbr);
			}
			if (obj == null) {
				return response;
			}
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));
			try {
				SuperStockGroup gcat = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, Integer.valueOf((String)map.get("superstockgroup")));
				((StockGroupImpl)obj).setSuperStockGroup(gcat);
			} catch (NumberFormatException exc) {
				return response;
			} catch (NullPointerException exc) {
				return response;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).save(appctx, obj);
			response = mapStockGroup(obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteStockGroup(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockArticleUnit(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockArticleUnit(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockArticleUnits() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readAll(appctx, null);
		for (StockArticleUnit obj: objs) {
			list.add(mapStockArticleUnit(appctx, obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockArticleUnits(final String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleUnits.id FROM StockArticleUnits WHERE (LOWER(StockArticleUnits.name) LIKE LOWER(:query)) AND StockArticleUnits.organization_id=:orgId")
			.setParameter("query", q)
			.setParameter("orgId", appctx.getOrganizationId())
			.list();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readAll(appctx, null);
		for (StockArticleUnit obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticleUnit(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockArticleUnitNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockArticleUnitNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockArticleUnit(final ApplicationContext appctx, final StockArticleUnit obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			map.put("measure", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(obj.getMeasure()))));
			map.put("metricunit", obj.getUnit().name());
			map.put("package", obj.getPackage().name());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewStockArticleUnit() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isStockArticleUnitNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}

	@Override
	public Map<String, Object> saveStockArticleUnit(final Map<String, Object> map) {
		Map<String, Object> response = null;
		int oldnbr = (map.get("oldnbr") != null)?Integer.valueOf((String)map.get("oldnbr")):-1;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj;
		if (oldnbr == -1) {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).newInstance(appctx);
		} else {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, oldnbr);
		}
		if (obj == null) {
			closeApplicationContext(appctx);
			return response;
		}
		int nbr;
		try {
			nbr = Integer.valueOf((String)map.get("number"));
		} catch (NumberFormatException exc) {
			nbr = 0;
		}
		obj.setNumber(nbr);
		obj.setName((String)map.get("name"));
		obj.setDescription((String)map.get("description"));
		if (map.get("image") != null) {
			if ("-1".equals(map.get("image"))) {
				obj.setImage(null);
			} else {
				obj.setImage((String)map.get("image"));
			}
		}
		obj.setActive("true".equals(map.get("active")));
		try {
			obj.setMeasure(MathImpl.getInstance().convert(appctx, Double.valueOf((String)map.get("measure"))));
		} catch (Exception exc) {
			obj.setMeasure(0L);
		}
		try {
			obj.setUnit(StockArticleUnit.MetricUnit.valueOf((String)map.get("metricunit")));
		} catch (Exception exc) {
			obj.setUnit(StockArticleUnit.MetricUnit.piece);
		}
		try {
			obj.setPackage(StockArticleUnit.Package.valueOf((String)map.get("package")));
		} catch (Exception exc) {
			obj.setPackage(StockArticleUnit.Package.piece);
		}
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).save(appctx, obj);
		response = mapStockArticleUnit(appctx, obj);
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteStockArticleUnit(final int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, nbr);
			if (obj == null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getStockArticle(final int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapStockArticle(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getStockArticles(final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readAll(appctx, null);
		for (StockArticle obj: objs) {
			if (parent == 0 || obj.getStockGroup().getNumber() == parent) {
				list.add(mapStockArticle(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getStockArticles(final String q, final int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticles.id FROM StockArticles WHERE (LOWER(StockArticles.name) LIKE LOWER(:query)) AND StockArticles.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readAll(appctx, null);
		for (StockArticle obj: objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticle(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isStockArticleNumberAvailable(final int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isStockArticleNameAvailable(final String name, final int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapStockArticle(final ApplicationContext appctx, final StockArticle obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive()? "true" :"false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if (obj.getStockGroup() != null) {
				map.put("stockgroup.number", String.valueOf(obj.getStockGroup().getNumber()));
				map.put("stockgroup.name", obj.getStockGroup().getName());
			}
			if (obj.getUnit() != null) {
				map.put("stockarticleunit.number", String.valueOf(obj.getUnit().getNumber()));
				map.put("stockarticleunit.name", obj.getUnit().getName());
			}
			if (obj.getDetailCategory() != null) {
				map.put("detailcategory.number", String.valueOf(obj.getDetailCategory().getNumber()));
				map.put("detailcategory.name", obj.getDetailCategory().getName());
			}
			map.put("tara", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(obj.getTara()))));
		}
		return map;
	}

}

package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.StockArticleUnitDao;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.article.impl.SpecializedPriceFormulaImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.MasterDataManager;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * The session methods for the amadeus API.
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deleteWaiterTeam(int)
	 */
	@Override
	public boolean deleteWaiterTeam(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			WaiterTeam waiterteam = (WaiterTeam) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, nbr);
			if(waiterteam == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				{
					matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
						.setParameter("waiterteamId", waiterteam.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				}
				if(matches.isEmpty()) {
					matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
						.setParameter("waiterteamId", waiterteam.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				}
				if(!matches.isEmpty()) {
					return false;
				} else {
				
					appctx.getPersistencySession().beginTransaction();
					((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).delete(appctx, waiterteam);
					appctx.getPersistencySession().commitTransaction();
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormula(int)
	 */
	@Override
	public Map<String, Object> getPriceFormula(int nbr) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapPriceFormula(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormulas()
	 */
	@Override
	public List<Map<String, Object>> getPriceFormulas() {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		PriceFormula objs[] = (PriceFormula[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);
		for(PriceFormula obj : objs) {
			list.add(mapPriceFormula(appctx, obj));
		}
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceFormulas(java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getPriceFormulas(String q) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceFormulas.id FROM PriceFormulas WHERE (LOWER(PriceFormulas.name) LIKE LOWER(:query)) AND PriceFormulas.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		
		PriceFormula objs[] = (PriceFormula[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);
		for(PriceFormula obj : objs) {
			if(matches.contains(obj.getId())) {
				list.add(mapPriceFormula(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceFormulaNumberAvailable(int)
	 */
	@Override
	public int isPriceFormulaNumberAvailable(int number) {
		if(!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, number);
		if(obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceFormulaNameAvailable(java.lang.String, int)
	 */
	@Override
	public boolean isPriceFormulaNameAvailable(String name, int nbr) {
		if(!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * Map the PriceFormula to a HashMap for serialization. The specific logic for package internal 
	 * objects is kept here.
	 * 
	 * @param appctx the application context
	 * @param obj the object
	 * @return the map
	 */
	private Map<String, Object> mapPriceFormula(ApplicationContext appctx, PriceFormula obj) {
		String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
		
		Map<String, Object> map = new HashMap<String, Object>();
		if(obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			map.put("base", String.valueOf(obj.getBasePrice().getNumber()));
			map.put("factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getFactor()), format)));
			map.put("addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getAddition()), format)));
			map.put("mainarticle_only", obj.useForMainArticleOnly() ? "true" : "false");
			
			for(SpecializedPriceFormula f : obj.getSpecializedFormulas()) {
				map.put(f.getStockArticleUnit().getNumber() + "_base", String.valueOf(f.getBasePrice().getNumber()));
				map.put(f.getStockArticleUnit().getNumber() + "_factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getFactor()), format)));
				map.put(f.getStockArticleUnit().getNumber() + "_addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getAddition()), format)));
			}
		}
		return map;
	}
	

	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#makeNewPriceFormula()
	 */
	@Override
	public Map<String, Object> makeNewPriceFormula() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isPriceFormulaNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#savePriceFormula(java.util.Map)
	 */
	@Override
	public Map<String, Object> savePriceFormula(Map<String, Object> map) {
		Map<String, Object> response = null;
		PriceFormula obj;
		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		if(oldnbr == -1) {
			obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).newInstance(appctx);
		} else {
			obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, oldnbr);
		}
		if(obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String) map.get("number"));
			} catch(NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) map.get("name"));
			obj.setDescription((String) map.get("description"));
			if(map.get("image") != null) {
				if("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) map.get("image"));
				}
			}			
			obj.setActive("true".equals(map.get("active")));
			obj.setForMainArticleOnly("true".equals(map.get("mainarticle_only")));
			
			try {
				obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get("factor")))));
			} catch(Exception exc) {
				obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(1d)));
			}
			try {
				obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get("addition")))));
			} catch(Exception exc) {
				obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(0d)));
			}
			try {
				int plonbr = Integer.valueOf((String) map.get("base"));
				PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, plonbr);
				if(plo == null) {
					plo = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0);
				}
				obj.setBasePrice(plo);
			} catch(Exception exc) {
				PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0);
				obj.setBasePrice(plo);
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).save(appctx, obj);
			response = mapPriceFormula(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			
			// Now delete and re-insert the specialized formulas
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			appctx.getPersistencySession().createNativeQuery("DELETE FROM SpecializedPriceFormulas WHERE organization_id = :orgId AND priceformulas_id = :formulaId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("formulaId", obj.getId())
				.executeUpdate();
			appctx.getPersistencySession().commitTransaction();
			
			// Insert the specialized formulas
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			String unitList = StringUtils.trimToEmpty((String) map.get("unitlist"));
			String units[] = unitList.split(",");
			for(String unit : units) {
				if(StringUtils.trimToNull(unit) != null) {
					try {
						StockArticleUnit u = (StockArticleUnit) StockArticleUnitDao.getInstance().readByNumber(appctx, Integer.valueOf(unit));
						int base = Integer.valueOf((String) map.get(unit + "_base"));
						PriceLevelObject level = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, base);
						long factor = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get(unit + "_factor"))));
						long addition = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) map.get(unit + "_addition"))));
						if(parseDouble((String) map.get(unit + "_factor")) > 0) {
							SpecializedPriceFormulaImpl formula = new SpecializedPriceFormulaImpl();
							formula.setOrganization(appctx.getOrganization());
							formula.setPriceFormula(obj);
							formula.setStockArticleUnit(u);
							formula.setBasePrice(level);
							formula.setFactor(factor);
							formula.setAddition(addition);
							appctx.getPersistencySession().save(formula);
						}
					} catch(Exception e) {
						// Skip this unit and continue with the next one
					}
				}
			}
			appctx.getPersistencySession().commitTransaction();
			response = mapPriceFormula(appctx, obj);
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deletePriceFormula(int)
	 */
	@Override
	public boolean deletePriceFormula(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PriceFormula obj = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
			if(obj == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				if(!matches.isEmpty()) {
					return false;
				} else {
					if(obj.getId() != 0) {
						appctx.getPersistencySession().beginTransaction();
						((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).delete(appctx, obj);
						appctx.getPersistencySession().commitTransaction();
					}
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevel(int)
	 */
	@Override
	public Map<String, Object> getPriceLevel(int nbr) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapPriceLevel(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevels()
	 */
	@Override
	public List<Map<String, Object>> getPriceLevels() {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		PriceLevelObject objs[] = (PriceLevelObject[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
		for(PriceLevelObject obj : objs) {
			list.add(mapPriceLevel(obj));
		}
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevels(java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getPriceLevels(String q) {
		if(!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceLevels.id FROM PriceLevels WHERE (LOWER(PriceLevels.name) LIKE LOWER(:query)) AND PriceLevels.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		
		PriceLevelObject objs[] = (PriceLevelObject[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
		for(PriceLevelObject obj : objs) {
			if(matches.contains(obj.getId())) {
				list.add(mapPriceLevel(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceLevelNumberAvailable(int)
	 */
	@Override
	public int isPriceLevelNumberAvailable(int number) {
		if(!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, number);
		if(obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#isPriceLevelNameAvailable(java.lang.String, int)
	 */
	@Override
	public boolean isPriceLevelNameAvailable(String name, int nbr) {
		if(!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * Map the PriceLevel to a HashMap for serialization. The specific logic for package internal 
	 * objects is kept here.
	 * 
	 * @param obj the object
	 * @return the map
	 */
	private Map<String, Object> mapPriceLevel(PriceLevelObject obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if(obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if(obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			if(obj.getFormula() != null) {
				map.put("formula.number", String.valueOf(obj.getFormula().getNumber()));
				map.put("formula.name", obj.getFormula().getName());
			}
			map.put("pltype", obj.getType().name());
			map.put("code", StringUtils.trimToEmpty(obj.getCode()));
		}
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#makeNewPriceLevel()
	 */
	@Override
	public Map<String, Object> makeNewPriceLevel() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isPriceLevelNumberAvailable(0)));
		map.put("active", "true");
		return map;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#savePriceLevel(java.util.Map)
	 */
	@Override
	public Map<String, Object> savePriceLevel(Map<String, Object> map) {
		Map<String, Object> response = null;
		PriceLevelObject obj;
		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		try {
			if(oldnbr == -1) {
				obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).newInstance(appctx);
			} else {
				obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, oldnbr);
			}
			if(obj != null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String) map.get("number"));
				} catch(NumberFormatException exc) {
					nbr = 0;
				}
				obj.setNumber(nbr);
				obj.setName((String) map.get("name"));
				obj.setDescription((String) map.get("description"));
				if(map.get("image") != null) {
					if("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String) map.get("image"));
					}
				}			
				obj.setActive("true".equals(map.get("active")));
				obj.setCode(StringUtils.trimToNull((String) map.get("code")));
				
				try {
					if(map.get("formula") != null && !"0".equals(map.get("formula"))) {
						PriceFormula pf = (PriceFormula) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, Integer.valueOf((String) map.get("formula")));
						obj.setFormula(pf);
					} else {
						obj.setFormula(null);
					}
				} catch(NumberFormatException exc) {
					return response;
				} catch(NullPointerException exc) {
					return response;
				}
				
				PriceLevelType type = PriceLevelType.SYSTEM;
				try {
					type = PriceLevelType.valueOf((String) map.get("pltype"));
				} catch(Exception e) {
					// Fall back to the system type
				}
				obj.setType(type);

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).save(appctx, obj);
				response = mapPriceLevel(obj);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#deletePriceLevel(int)
	 */
	@Override
	public boolean deletePriceLevel(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PriceLevelObject obj = (PriceLevelObject) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
			if(obj == null) {
				return true;
			} else {
				List<Integer> matches = new ArrayList<Integer>();
				if(!matches.isEmpty()) {
					return false;
				} else {
					if(obj.getId() != 0) {
						appctx.getPersistencySession().beginTransaction();
						((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).delete(appctx, obj);
						appctx.getPersistencySession().commitTransaction();
					}
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.session.WebSessionLocal#getPriceLevelSequence()
	 */
	@Override
	public List<Map<String, Object>> getPriceLevelSequence() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = getApplicationContext();
		PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
		for(PriceLevelObject pl : sequence) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", String.valueOf(pl.getNumber()));
			map.put("name", pl.getName());
			list.add(map);
		}
		closeApplicationContext(appctx);
		return list;
	}
}

package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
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
	public Map<String,Object> saveStockGroup(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);	
		
		ApplicationContext appctx = getApplicationContext();
		try {
		
			StockGroup obj = null;
			if (oldnbr==-1) {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).newInstance(appctx);
			} else {
				obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,oldnbr);
			}	
		
			if (obj!=null) {
				
				try {
					nbr = Integer.valueOf((String)map.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				
				obj.setNumber(nbr);
				obj.setName((String)map.get("name"));
				obj.setDescription((String)map.get("description"));
				if (map.get("image")!=null) {
					if ("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String)map.get("image"));
					}
				}
				obj.setActive("true".equals(map.get("active")));
				
				try {
					SuperStockGroup gcat = (SuperStockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"SuperStockGroupDao")).readByNumber(appctx,Integer.valueOf((String)map.get("superstockgroup")));
					((StockGroupImpl)obj).setSuperStockGroup(gcat);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
			
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).save(appctx,obj);
				response = mapStockGroup(obj);
				appctx.getPersistencySession().commitTransaction();
				
			}
			
		} finally {
			
			closeApplicationContext(appctx);
		}
		
		return response;
	}
	
	@Override
	public boolean deleteStockGroup(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockGroup obj = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String,Object> getStockArticleUnit(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapStockArticleUnit(appctx,obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getStockArticleUnits() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readAll(appctx,null);
		for (StockArticleUnit obj : objs) {
			list.add(mapStockArticleUnit(appctx,obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@SuppressWarnings({"unchecked"})
	@Override
	public List<Map<String,Object>> getStockArticleUnits(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches= (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticleUnits.id FROM StockArticleUnits WHERE (LOWER(StockArticleUnits.name) LIKE LOWER(:query)) AND StockArticleUnits.organization_id=:orgId").setParameter("query",q).setParameter("orgId",Integer.valueOf(appctx.getOrganizationId())).list();
		StockArticleUnit[] objs = (StockArticleUnit[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readAll(appctx,null);
		for (StockArticleUnit obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticleUnit(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isStockArticleUnitNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,number);
		if (obj!=null || number==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isStockArticleUnitNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByName(appctx,name);
		closeApplicationContext(appctx);
		return (obj==null || obj.getNumber()==nbr);
	}
	
	private Map<String,Object> mapStockArticleUnit(ApplicationContext appctx, StockArticleUnit obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if (obj!=null) {
			map.put("number",String.valueOf(obj.getNumber()));
			map.put("name",obj.getName());
			map.put("description",obj.getDescription());
			map.put("active",(obj.isActive() ? "true" : "false"));
			if (obj.getImage()!=null) {
				map.put("image",obj.getImage());
			}
			map.put("measure",formatDouble(MathImpl.getInstance().convert(appctx,Long.valueOf(obj.getMeasure()))));
			map.put("metricunit",obj.getUnit().name());
			map.put("package",obj.getPackage().name());
		}
		return map;
	}
	
	@Override
	public Map<String,Object> makeNewStockArticleUnit() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number",String.valueOf(-1));
		map.put("proposedNumber",String.valueOf(isStockArticleUnitNumberAvailable(0)));
		map.put("active","true");
		return map;
	}
	
	@Override
	public Map<String,Object> saveStockArticleUnit(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);
		
		ApplicationContext appctx = getApplicationContext();
			
		StockArticleUnit obj = null;
		if (oldnbr==-1) {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).newInstance(appctx);
		} else {
			obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,oldnbr);
		}	
	
		if (obj!=null) {
			
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image")!=null) {
				if ("-1".equals(map.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)map.get("image"));
				}
			}
			obj.setActive("true".equals(map.get("active")));

			try {
				obj.setMeasure(MathImpl.getInstance().convert(appctx,Double.valueOf((String)map.get("measure"))));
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
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).save(appctx,obj);
			response = mapStockArticleUnit(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
			
		}
		
		closeApplicationContext(appctx);
		return response;
	}
	
	@Override
	public boolean deleteStockArticleUnit(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticleUnit obj = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String,Object> getStockArticle(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapStockArticle(appctx,obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getStockArticles(int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readAll(appctx,null);
		for (StockArticle obj : objs) {
			if (parent==0 || obj.getStockGroup().getNumber()==parent) {
				list.add(mapStockArticle(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@SuppressWarnings({"unchecked"})
	@Override
	public List<Map<String,Object>> getStockArticles(String q, int parent) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<Integer> matches= (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT StockArticles.id FROM StockArticles WHERE (LOWER(StockArticles.name) LIKE LOWER(:query)) AND StockArticles.organization_id=:orgId").setParameter("query",q).setParameter("orgId",Integer.valueOf(appctx.getOrganizationId())).list();
		StockArticle[] objs = (StockArticle[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readAll(appctx,null);
		for (StockArticle obj : objs) {
			if (matches.contains(obj.getId())) {
				list.add(mapStockArticle(appctx,obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isStockArticleNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,number);
		if (obj!=null || number==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isStockArticleNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByName(appctx,name);
		closeApplicationContext(appctx);
		return (obj==null || obj.getNumber()==nbr);
	}
	
	private Map<String,Object> mapStockArticle(ApplicationContext appctx, StockArticle obj) {
		Map<String,Object> map = new HashMap<String,Object>();
		if (obj!=null) {
			map.put("number",String.valueOf(obj.getNumber()));
			map.put("name",obj.getName());
			map.put("description",obj.getDescription());
			map.put("active",(obj.isActive() ? "true" : "false"));
			if (obj.getImage()!=null) {
				map.put("image",obj.getImage());
			}
			if (obj.getStockGroup()!=null) {
				map.put("stockgroup.number",String.valueOf(obj.getStockGroup().getNumber()));
				map.put("stockgroup.name",obj.getStockGroup().getName());
			}
			if (obj.getUnit()!=null) {
				map.put("stockarticleunit.number",String.valueOf(obj.getUnit().getNumber()));
				map.put("stockarticleunit.name",obj.getUnit().getName());
			}
			if (obj.getDetailCategory()!=null) {
				map.put("detailcategory.number",String.valueOf(obj.getDetailCategory().getNumber()));
				map.put("detailcategory.name",obj.getDetailCategory().getName());
			}
			map.put("tara",formatDouble(MathImpl.getInstance().convert(appctx,Long.valueOf(obj.getTara()))));
		}
		return map;
	}
	
	@Override
	public Map<String,Object> makeNewStockArticle() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("number",String.valueOf(-1));
		map.put("proposedNumber",String.valueOf(isStockArticleNumberAvailable(0)));
		map.put("active","true");
		return map;
	}
	
	@Override
	public Map<String,Object> saveStockArticle(Map<String,Object> map) {
		Map<String,Object> response = null;
		int nbr;
		
		int oldnbr = (map.get("oldnbr")!=null ? Integer.valueOf((String)map.get("oldnbr")) : -1);
		
		ApplicationContext appctx = getApplicationContext();	
		try {
		
			StockArticle obj = null;
			if (oldnbr==-1) {
				obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).newInstance(appctx);
			} else {
				obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,oldnbr);
			}	
		
			if (obj!=null) {
				
				try {
					nbr = Integer.valueOf((String)map.get("number"));
				} catch (NumberFormatException exc) {
					nbr = 0;
				}
				
				obj.setNumber(nbr);
				obj.setName((String)map.get("name"));
				obj.setDescription((String)map.get("description"));
				if (map.get("image")!=null) {
					if ("-1".equals(map.get("image"))) {
						obj.setImage(null);
					} else {
						obj.setImage((String)map.get("image"));
					}
				}
				obj.setActive("true".equals(map.get("active")));
				
				try {
					StockGroup group = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockGroupDao")).readByNumber(appctx,Integer.valueOf((String)map.get("stockgroup")));
					((StockArticleImpl)obj).setStockGroup(group);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					StockArticleUnit unit = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleUnitDao")).readByNumber(appctx,Integer.valueOf((String)map.get("stockarticleunit")));
					((StockArticleImpl)obj).setUnit(unit);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					DetailCategory detcat = (DetailCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"DetailCategoryDao")).readByNumber(appctx,Integer.valueOf((String)map.get("detailcategory")));
					((StockArticleImpl)obj).setDetailCategory(detcat);
				} catch (NumberFormatException exc) {
					return response;
				} catch (NullPointerException exc) {
					return response;
				}
				
				try {
					obj.setTara(MathImpl.getInstance().convert(appctx,Double.valueOf(parseDouble((String)map.get("tara")))));
				} catch (Exception exc) {
					// do nothing
				}
			
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).save(appctx,obj);
				response = mapStockArticle(appctx,obj);
				appctx.getPersistencySession().commitTransaction();
				
			}
			
		} finally {
			closeApplicationContext(appctx);
		}
		
		return response;
	}
	
	@Override
	public boolean deleteStockArticle(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			StockArticle obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).readByNumber(appctx,nbr);
			if (obj==null) {
				return true;
			}
			List<Integer> matches = new ArrayList<Integer>();
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"StockArticleDao")).delete(appctx,obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		
		closeApplicationContext(appctx);
		return true;
	}
	
	@Override
	public Map<String,Object> getOrdermanNetwork(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"PeripheralEquipmentDeviceDao")).readByNumber(appctx,nbr);
		Map<String,Object> map = mapOrdermanNetwork(obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String,Object>> getOrdermanNetworks() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx,"PeripheralEquipmentDeviceDao")).readAll(appctx,null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (obj.getCategory()==PeripheralEquipmentCategory.ORDERMANNETWORK) {
				list.add(mapOrdermanNetwork(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
}

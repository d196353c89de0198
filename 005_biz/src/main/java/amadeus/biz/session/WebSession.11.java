package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
	
	
	
	@Override
	public List<Map<String, Object>> getDetailCategories(String q, int parent)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches;
		if(parent == 0)
		{
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories " +
					"INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
					"INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) " +
					"WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId)").
				setParameter("query", q).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
		} else
		{
			matches = appctx.getPersistencySession().createNativeQuery("SELECT detailcategories.id FROM (Categories categories " +
					"INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
					"INNER JOIN DetailCategories detailcategories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id) " +
					"WHERE ((detailcategories.name LIKE :query) OR (categories.name LIKE :query) OR (grosscategories.name LIKE :query)) AND (detailcategories.organization_id = :orgId) AND (categories.number = :parent)").					
				setParameter("query", q).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("parent", parent).
				list();			
		}
		DetailCategory[] detailcategories = (DetailCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);
		for(DetailCategory detailcategory : detailcategories)
		{
			if(matches.contains(detailcategory.getId()))
			{
				list.add(mapDetailCategory(detailcategory));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isDetailCategoryNumberAvailable(int detailcategoryNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = detailcategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, detailcategoryNumber);
		if(detailcategory != null)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isDetailCategoryNameAvailable(String detailcategoryName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		DetailCategory detailcategory = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByName(appctx, detailcategoryName);
		closeApplicationContext(appctx);
		return detailcategory == null || (detailcategory.getNumber() == nbr);
	}

	private Map<String, Object> mapDetailCategory(DetailCategory detailCategory)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(detailCategory != null)
		{
			map.put("number", String.valueOf(detailCategory.getNumber()));
			map.put("name", detailCategory.getName());
			map.put("description", detailCategory.getDescription());
			map.put("category.number", String.valueOf(detailCategory.getCategory().getNumber()));
			map.put("category.name", detailCategory.getCategory().getName());			
			map.put("active", detailCategory.isActive() ? "true" : "false");
			if(detailCategory.getImage() != null)
			{
				map.put("image", detailCategory.getImage());			
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewDetailCategory()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDetailCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveDetailCategory(Map<String, Object> detailcategory)
	{
		Map<String, Object> response = null;
		int oldnbr = detailcategory.get("oldnbr") != null ? Integer.valueOf((String) detailcategory.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		DetailCategory dcat;
		if(oldnbr == -1)
		{
			dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).newInstance(appctx);		
		} else
		{
			dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, oldnbr);
		}
		if(dcat != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)detailcategory.get("number"));
			} catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			dcat.setNumber(nbr);			
			dcat.setName((String)detailcategory.get("name"));
			try
			{
				Category cat = (Category) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, Integer.valueOf((String)detailcategory.get("category")));
				((DetailCategoryImpl) dcat).setCategory(cat);
			} catch (NumberFormatException exc)
			{
				return response;
			} catch (NullPointerException exc)
			{
				return response;				
			}
			if(detailcategory.get("image") != null)
			{
				dcat.setImage((String) detailcategory.get("image"));			
			}
			dcat.setActive("true".equals(detailcategory.get("active")));			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).save(appctx, dcat);
			response = mapDetailCategory(dcat);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean deleteDetailCategory(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			DetailCategory dcat = (DetailCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);
			if(dcat == null)
			{
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT articles.id FROM SalesArticles articles " +
					"WHERE (articles.detailcategory_id = :dcatId) AND (articles.organization_id = :orgId)").
				setParameter("dcatId", dcat.getId()).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
			if(!matches.isEmpty())
			{
				return false;
			}
			if(dcat.getId() != 0)
			{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).delete(appctx, dcat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally
		{
			closeApplicationContext(appctx);
		}
		return true;		
	}
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getMenuCard(int nbr)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapMenuCard(menucard); 
		closeApplicationContext(appctx);
		return map;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getMenuCards()
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(mapMenuCard((MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).read(appctx, 0)));
		MenuCard[] menucards = (MenuCard[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
		for(MenuCard menucard : menucards)
		{
			list.add(mapMenuCard(menucard));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getMenuCards(String q)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT menucards.id FROM MenuCards menucards WHERE (LOWER(menucards.name) LIKE LOWER(:query)) AND menucards.organization_id=:orgId").
			setParameter("query", q).
			setParameter("orgId", appctx.getOrganizationId()).
			list();
		MenuCard[] menucards = (MenuCard[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
		for(MenuCard menucard : menucards)
		{
			if(matches.contains(menucard.getId()))
			{
				list.add(mapMenuCard(menucard));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isMenuCardNumberAvailable(int menucardNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = menucardNumber;
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNumber);
		if(menucard != null || menucardNumber == 0)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isMenuCardNameAvailable(String menucardName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByName(appctx, menucardName);
		closeApplicationContext(appctx);
		return menucard == null || (menucard.getNumber() == nbr);
	}

	private Map<String, Object> mapMenuCard(MenuCard menucard)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(menucard != null)
		{
			map.put("number", String.valueOf(menucard.getNumber()));
			map.put("name", menucard.getName());
			map.put("description", menucard.getDescription());
			map.put("active", menucard.isActive() ? "true" : "false");
			if(menucard.getImage() != null)
			{
				map.put("image", menucard.getImage());			
			}
			List<Map<String, Object>> sites = new ArrayList<Map<String, Object>>();
			for(Site s : menucard.getAssignedSites())
			{
				sites.add(mapSite(s));				
			}
			map.put("sites", sites);
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewMenuCard()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMenuCardNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMenuCard(Map<String, Object> menucard)
	{
		Map<String, Object> response = null;
		int oldnbr = menucard.get("oldnbr") != null ? Integer.valueOf((String) menucard.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		MenuCard mc;
		if(oldnbr == -1)
		{
			mc = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).newInstance(appctx);
		} else
		{
			mc = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, oldnbr);
		}
		if(mc != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)menucard.get("number"));
			} catch (NumberFormatException exc)
			{
				nbr = 0;
			}
			mc.setNumber(nbr);			
			mc.setName((String)menucard.get("name"));
			mc.setDescription((String) menucard.get("description"));
			if(menucard.get("image") != null)
			{
				if("-1".equals(menucard.get("image")))
				{
					mc.setImage(null);
				} else 
				{
					mc.setImage((String) menucard.get("image"));			
				}
			}
			mc.setActive("true".equals(menucard.get("active")));			
			mc.getAssignedSites().clear();
			if(menucard.get("sitelist") != null && !((String) menucard.get("sitelist")).isEmpty())
			{
				String[] sitelist = ((String) menucard.get("sitelist")).split(",");
				for(String m : sitelist)
				{
					try
					{
						int mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
						Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, mnr);
						if(site != null)
						{
							mc.getAssignedSites().add(site);
						}
					} catch (NumberFormatException e)
					{
						// entries that are not numbers are skipped
					}
				}				
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).save(appctx, mc);
			response = mapMenuCard(mc);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean deleteMenuCard(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			MenuCard menucard = (MenuCard) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
			if(menucard == null)
			{
				return true;
			}
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices sap " +
					"WHERE (sap.menucard_id = :mcId) AND (sap.organization_id = :orgId)").
				setParameter("mcId", menucard.getId()).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
			if(matches.isEmpty())
			{
				matches = appctx.getPersistencySession().
					createNativeQuery("SELECT t.menucard_id FROM TableData t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").
					setParameter("mcId", menucard.getId()).
					setParameter("orgId", appctx.getOrganizationId()).
					list();
				if(matches.isEmpty())
				{
					matches = appctx.getPersistencySession().
						createNativeQuery("SELECT t.menucard_id FROM TableDataArchive t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").
						setParameter("mcId", menucard.getId()).
						setParameter("orgId", appctx.getOrganizationId()).
						list();
				}				
			}
			if(!matches.isEmpty())
			{
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).delete(appctx, menucard);
			appctx.getPersistencySession().commitTransaction();
		} finally
		{
			closeApplicationContext(appctx);
		}
		return true;		
	}
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getSite(int nbr)
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSite(site); 
		closeApplicationContext(appctx);
		return map;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getSites()
	{
		if(!isLoggedIn())
		{
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(mapSite((Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0)));
		Site[] sites = (Site[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
		for(Site site : sites)
		{
			list.add(mapSite(site));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getSites(String q)
	{
		if(!isLoggedIn())
		{
			return null;
		}
	
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT Sites.id FROM Sites Sites WHERE (LOWER(Sites.name) LIKE LOWER(:query)) AND Sites.organization_id=:orgId").
			setParameter("query", q).
			setParameter("orgId", appctx.getOrganizationId()).
			list();
		Site[] sites = (Site[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null);
		for(Site site : sites)
		{
			if(matches.contains(site.getId()))
			{
				list.add(mapSite(site));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isSiteNumberAvailable(int siteNumber)
	{
		if(!isLoggedIn())
		{
			return 0;
		}
		int proposedNumber = siteNumber;
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNumber);
		if(site != null || siteNumber == 0)
		{
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isSiteNameAvailable(String siteName, int nbr)
	{
		if(!isLoggedIn())
		{
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		Site site = (Site) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByName(appctx, siteName);
		closeApplicationContext(appctx);
		return site == null || (site.getNumber() == nbr);
	}

	private Map<String, Object> mapSite(Site site)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(site != null)
		{
			map.put("number", String.valueOf(site.getNumber()));
			map.put("name", site.getName());
			map.put("description", site.getDescription());
			map.put("active", site.isActive() ? "true" : "false");
			if(site.getImage() != null)
			{
				map.put("image", site.getImage());			
			}
			map.put("vatlevel", String.valueOf(site.getVatLevel()));
			if(site.getPriceLevel() != null)
			{
				map.put("pricelevel.number", String.valueOf(site.getPriceLevel().getNumber()));
				map.put("pricelevel.name", site.getPriceLevel().getName());			
			}
			map.put("printonhold", site.isManualPrinting() ? "true" : "false");
			map.put("printslips", site.doPrintSlips() ? "true" : "false");
			map.put("code", StringUtils.trimToEmpty(site.getCode()));
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewSite()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isSiteNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	
}

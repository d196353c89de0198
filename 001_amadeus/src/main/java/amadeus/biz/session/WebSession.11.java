package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  @Override
  public List<Map<String, Object>> getMenuCards() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // the menucard with id 0 comes first
    list.add(mapMenuCard((MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).read(appctx, 0)));

    MenuCard[] menucards = (MenuCard[]) ((MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null));
    for (MenuCard menucard : menucards) {
      list.add(mapMenuCard(menucard));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getMenuCards(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT menucards.id FROM MenuCards menucards " +
            "WHERE (LOWER(menucards.name) LIKE LOWER(:query)) AND menucards.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    MenuCard[] menucards = (MenuCard[]) ((MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null));
    for (MenuCard menucard : menucards) {
      if (matches.contains(menucard.getId())) {
        list.add(mapMenuCard(menucard));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isMenuCardNumberAvailable(int menucardNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = menucardNumber;
    ApplicationContext appctx = getApplicationContext();
    MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardNumber);
    if ((menucard != null) || (menucardNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isMenuCardNameAvailable(String menucardName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByName(appctx, menucardName);
    closeApplicationContext(appctx);
    return ((menucard == null) || (menucard.getNumber() == nbr));
  }

  private Map<String, Object> mapMenuCard(MenuCard menucard) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (menucard != null) {
      map.put("number", String.valueOf(menucard.getNumber()));
      map.put("name", menucard.getName());
      map.put("description", menucard.getDescription());
      map.put("active", menucard.isActive() ? "true" : "false");
      if (menucard.getImage() != null) {
        map.put("image", menucard.getImage());
      }
      List<Map<String, Object>> sites = new ArrayList<Map<String, Object>>();
      for (Site s : menucard.getAssignedSites()) {
        sites.add(mapSite(s));
      }
      map.put("sites", sites);
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewMenuCard() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isMenuCardNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveMenuCard(Map<String, Object> menucard) {
    Map<String, Object> response = null;
    int oldnbr = menucard.get("oldnbr") != null ? Integer.valueOf((String) menucard.get("oldnbr")) : -1;

    ApplicationContext appctx = getApplicationContext();
    MenuCard mc;
    if (oldnbr == -1) {
      mc = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).newInstance(appctx);
    } else {
      mc = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, oldnbr);
    }
    if (mc != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) menucard.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      mc.setNumber(nbr);
      mc.setName((String) menucard.get("name"));
      mc.setDescription((String) menucard.get("description"));
      if (menucard.get("image") != null) {
        if ("-1".equals(menucard.get("image"))) {
          mc.setImage(null);
        } else {
          mc.setImage((String) menucard.get("image"));
        }
      }
      mc.setActive("true".equals(menucard.get("active")));

      mc.getAssignedSites().clear();
      if (menucard.get("sitelist") != null && !((String) menucard.get("sitelist")).isEmpty()) {
        String sitelist[] = ((String) menucard.get("sitelist")).split(",");
        for (String m : sitelist) {
          try {
            int mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, mnr);
            if (site != null) {
              mc.getAssignedSites().add(site);
            }
          } catch (NumberFormatException exc) {
          }
        }
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).save(appctx, mc);
      response = mapMenuCard(mc);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteMenuCard(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, nbr);
      if (menucard == null) {
        return true;
      }
      // SalesArticles that have prices assigned to this menucard
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices sap WHERE (sap.menucard_id = :mcId) AND (sap.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        // current TableData that use this menucard
        matches = appctx.getPersistencySession().createNativeQuery("SELECT t.menucard_id FROM TableData t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty()) {
          // archives of closed tables that used this menucard
          matches = appctx.getPersistencySession().createNativeQuery("SELECT t.menucard_id FROM TableDataArchive t WHERE (t.menucard_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", menucard.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      // the menucard is still in use
      if (!matches.isEmpty()) {
        return false;
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).delete(appctx, menucard);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getSite(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapSite(site);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getSites() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // the site with number 0 comes first
    list.add(mapSite((Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, 0)));

    Site[] sites = (Site[]) ((Site[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null));
    for (Site site : sites) {
      list.add(mapSite(site));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getSites(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT Sites.id FROM Sites Sites " +
            "WHERE (LOWER(Sites.name) LIKE LOWER(:query)) AND Sites.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    Site[] sites = (Site[]) ((Site[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readAll(appctx, null));
    for (Site site : sites) {
      if (matches.contains(site.getId())) {
        list.add(mapSite(site));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isSiteNumberAvailable(int siteNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = siteNumber;
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteNumber);
    if ((site != null) || (siteNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isSiteNameAvailable(String siteName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByName(appctx, siteName);
    closeApplicationContext(appctx);
    return ((site == null) || (site.getNumber() == nbr));
  }

  private Map<String, Object> mapSite(Site site) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (site != null) {
      map.put("number", String.valueOf(site.getNumber()));
      map.put("name", site.getName());
      map.put("description", site.getDescription());
      map.put("active", site.isActive() ? "true" : "false");
      if (site.getImage() != null) {
        map.put("image", site.getImage());
      }
      map.put("vatlevel", String.valueOf(site.getVatLevel()));
      if (site.getPriceLevel() != null) {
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
  public Map<String, Object> makeNewSite() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isSiteNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveSite(Map<String, Object> site) {
    Map<String, Object> response = null;
    int oldnbr = site.get("oldnbr") != null ? Integer.valueOf((String) site.get("oldnbr")) : -1;

    ApplicationContext appctx = getApplicationContext();
    Site s;
    if (oldnbr == -1) {
      s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).newInstance(appctx);
    } else {
      s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, oldnbr);
    }
    if (s != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) site.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      s.setNumber(nbr);
      s.setName((String) site.get("name"));
      s.setDescription((String) site.get("description"));
      if (site.get("image") != null) {
        if ("-1".equals(site.get("image"))) {
          s.setImage(null);
        } else {
          s.setImage((String) site.get("image"));
        }
      }
      s.setActive("true".equals(site.get("active")));
      int vatLevel;
      try {
        vatLevel = Integer.valueOf((String) site.get("vatlevel"));
      } catch (NumberFormatException exc) {
        vatLevel = 0;
      }
      s.setVatLevel(vatLevel);
      int priceLevel;
      try {
        priceLevel = Integer.valueOf((String) site.get("pricelevel"));
      } catch (NumberFormatException exc) {
        priceLevel = -1;
      }
      PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, priceLevel);
      if (priceLevel == -1 || pl == null) {
        // fall back to price level 0
        PriceLevelObject defaultPriceLevel = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, 0);
        s.setPriceLevel(defaultPriceLevel);
      } else {
        s.setPriceLevel(pl);
      }
      s.setManualPrinting("true".equals(site.get("printonhold")));
      s.setPrintSlips("true".equals(site.get("printslips")));
      s.setCode(StringUtils.trimToNull((String) site.get("code")));

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).save(appctx, s);
      response = mapSite(s);
      if (oldnbr == -1) {
        // a new site gets an operations profile of the same name
        OperationsProfile op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, s.getName());
        if (op == null) {
          op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
          op.setName(s.getName());
          Parameter p = new ParameterImpl();
          p.setName(ParameterDefinition.CommonStuff.SITE.name());
          p.setValue(String.valueOf(s.getNumber()));
          op.addParameter(p);
          ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, op);
        }
      }
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteSite(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      Site site = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
      if (site == null) {
        return true;
      }
      // SalesArticles that have prices assigned to this site
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM SalesArticlePrices t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        // current TableData that use this site
        matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM TableData t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty()) {
          // archives of closed tables that used this site
          matches = appctx.getPersistencySession().createNativeQuery("SELECT t.site_id FROM TableDataArchive t WHERE (t.site_id = :mcId) AND (t.organization_id = :orgId)").setParameter("mcId", site.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      // we can't delete the site if this condition is true
      if (!matches.isEmpty()) {
        // return the 'in use' state
        return false;
      }

      // start the deletion transaction
      appctx.getPersistencySession().beginTransaction();

      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).delete(appctx, site);

      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getVat(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapVat(appctx, vat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getVats() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    Vat[] vats = (Vat[]) ((Vat[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readAll(appctx, null));
    for (Vat vat : vats) {
      list.add(mapVat(appctx, vat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getVats(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
        "SELECT Vats.id FROM Vats Vats " +
            "WHERE (LOWER(Vats.name) LIKE LOWER(:query)) AND Vats.organization_id=:orgId"
        ).setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId())
        .list();
    Vat[] vats = (Vat[]) ((Vat[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readAll(appctx, null));
    for (Vat vat : vats) {
      if (matches.contains(vat.getId())) {
        list.add(mapVat(appctx, vat));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isVatNumberAvailable(int vatNumber) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = vatNumber;
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, vatNumber);
    if ((vat != null) || (vatNumber == 0)) {
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isVatNameAvailable(String vatName, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByName(appctx, vatName);
    closeApplicationContext(appctx);
    return ((vat == null) || (vat.getNumber() == nbr));
  }

  @Override
  public boolean isVatLabelAvailable(String vatLabel, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Integer> result = appctx.getPersistencySession().createNativeQuery(
        "SELECT id FROM Vats WHERE organization_id = :orgId AND label = :label AND number <> :nbr"
        ).setParameter("orgId", appctx.getOrganizationId())
        .setParameter("label", String.valueOf(vatLabel))
        .setParameter("nbr", nbr)
        .list();
    closeApplicationContext(appctx);
    return result.isEmpty();
  }
}

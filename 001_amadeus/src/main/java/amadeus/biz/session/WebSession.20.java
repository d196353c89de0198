package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.WaiterRole;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.SortOrderSequenceManager;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public boolean deleteArticle(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            // valid article?
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, nbr);
            if (article == null) {
                return true;
            }
            // table data exists?
            List<Integer> matches = appctx.getPersistencySession()
                    .createNativeQuery(
                            "SELECT id FROM TableData WHERE (article_id = :articleId) AND (organization_id = :orgId)")
                    .setParameter("articleId", Integer.valueOf(article.getId()))
                    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                    .list();
            if (!matches.isEmpty()) {
                return false;
            }
            // archive table data exists?
            matches = appctx.getPersistencySession()
                    .createNativeQuery(
                            "SELECT id FROM TableDataArchive WHERE (article_id = :articleId) AND (organization_id = :orgId)")
                    .setParameter("articleId", Integer.valueOf(article.getId()))
                    .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                    .list();
            if (!matches.isEmpty()) {
                return false;
            }
            if (article.getId() != 0) {
                // delete price objects
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SalesArticlePrices WHERE organization_id = :orgId AND article_id = :artId")
                        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                        .setParameter("artId", Integer.valueOf(article.getId()))
                        .executeUpdate();
                // delete article
                appctx.getPersistencySession()
                        .createNativeQuery(
                                "DELETE FROM SalesArticles WHERE organization_id = :orgId AND id = :artId")
                        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                        .setParameter("artId", Integer.valueOf(article.getId()))
                        .executeUpdate();
                // commit
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().evict(article);
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }


    @Override
    public void addPricesForMenuCard(int menuCard, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // read menu card
        MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MenuCardDao"))
                        .readByNumber(appctx, menuCard);
        // if valid menu card with assigned sites
        if (menucard != null && menucard.getAssignedSites() != null) {
            // iterate over articles
            for (int a : articleList) {
                // read article
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "SalesArticleDao"))
                                .readByNumber(appctx, a);
                // if valid article
                if (article != null) {
                    // iterate over sites
                    for (Site s : menucard.getAssignedSites()) {
                        if (article.getPrice(menucard, s) == null) {
                            // no entry exists -> create
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(menucard, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void removePricesForMenuCard(int menuCard, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // iterate over articles
        for (int a : articleList) {
            // read article
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, a);
            if (article != null) {
                // iterate over prices
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices()) {
                    if (p.getMenuCard().getNumber() == menuCard) {
                        // remove price
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void addPricesForSite(int site, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // read site
        Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao"))
                .readByNumber(appctx, site);
        // get all menu cards
        MenuCard[] menucards = (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MenuCardDao"))
                        .readAll(appctx, null);
        // if valid site
        if (s != null) {
            // iterate over articles
            for (int a : articleList) {
                // read article
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "SalesArticleDao"))
                                .readByNumber(appctx, a);
                // if valid article
                if (article != null) {
                    // iterate over menu cards
                    for (MenuCard m : menucards) {
                        if ((m.getAssignedSites() != null) && m.getAssignedSites().contains(s)) {
                            // create price
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(m, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public void removePricesForSite(int site, List<Integer> articleList) {
        ApplicationContext appctx = getApplicationContext();
        // iterate over articles
        for (int a : articleList) {
            // read article
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "SalesArticleDao"))
                            .readByNumber(appctx, a);
            if (article != null) {
                // iterate over prices
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices()) {
                    if (p.getSite().getNumber() == site) {
                        // remove price
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
                }
            }
        }
        closeApplicationContext(appctx);
    }


    @Override
    public List<Map<String, Object>> getPriceLevelNames() {
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get all price levels
        PriceLevelObject[] plos = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (plos != null) {
            for (PriceLevelObject plo : plos) {
                // map object
                r.add(mapPriceLevel(plo));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        return r;
    }


    @Override
    public List<Map<String, Object>> getSortOrderNames() {
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get all sort orders
        SortOrder[] result = ((SortOrderSequenceManager) ApplicationController.getInstance()
                .getBusinessService(appctx, "SortOrderSequenceManager")).getSortOrderSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (result != null) {
            for (SortOrder so : result) {
                // map object
                r.add(mapSortOrder(so));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        return r;
    }


    @Override
    public Map<String, Object> getWaiterRole(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // get object from database
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByNumber(appctx, nbr);
        // map object
        Map<String, Object> map = mapWaiterRole(appctx, obj);
        // close application context
        closeApplicationContext(appctx);
        return map;
    }


    @Override
    public List<Map<String, Object>> getWaiterRoles() {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // create list
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // get objects from database
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readAll(appctx, null);
        // map objects
        for (WaiterRole obj : waiterroles) {
            // map object
            list.add(mapWaiterRole(appctx, obj));
        }
        // close application context
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }


    @Override
    public List<Map<String, Object>> getWaiterRoles(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        // create list
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // search using query
        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery(
                        "SELECT waiterroles.id FROM WaiterRoles waiterroles WHERE (LOWER(waiterroles.name) LIKE LOWER(:query)) AND waiterroles.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
                .list();
        // get objects from database
        WaiterRole[] waiterroles = (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readAll(appctx, null);
        // map objects
        for (WaiterRole obj : waiterroles) {
            // if list contains id
            if (matches.contains(obj.getId())) {
                // map object
                list.add(mapWaiterRole(appctx, obj));
            }
        }
        // close application context
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }


    @Override
    public int isWaiterRoleNumberAvailable(int objNumber) {
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = objNumber;
        // open application context
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByNumber(appctx, objNumber);
        if (obj != null || objNumber == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "WaiterRoleDao")).getNextAvailableNumber(appctx);
        }
        // close application context
        closeApplicationContext(appctx);
        return proposedNumber;
    }


    @Override
    public boolean isWaiterRoleNameAvailable(String objName, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }
        // open application context
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "WaiterRoleDao"))
                        .readByName(appctx, objName);
        // close application context
        closeApplicationContext(appctx);
        return (obj == null || obj.getNumber() == nbr);
    }

}

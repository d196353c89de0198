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

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
    @Override
    public boolean isWaiterRoleNameAvailable(String objName, int nbr)
    {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByName(appctx, objName);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    @Override
    public boolean deleteArticle(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();
        try
        {
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
            if (article == null)
                return true;
            // an article still referenced by current or archived table data cannot be deleted
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (article_id = :articleId) AND (organization_id = :orgId)").setParameter("articleId", article.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (!matches.isEmpty())
                return false;
            matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (article_id = :articleId) AND (organization_id = :orgId)").setParameter("articleId", article.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (!matches.isEmpty())
                return false;
            if (article.getId() != 0)
            {
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM SalesArticlePrices WHERE organization_id = :orgId AND article_id = :artId").setParameter("orgId", appctx.getOrganizationId()).setParameter("artId", article.getId()).executeUpdate();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM SalesArticles WHERE organization_id = :orgId AND id = :artId").setParameter("orgId", appctx.getOrganizationId()).setParameter("artId", article.getId()).executeUpdate();
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().evict(article);
            }
        } finally
        {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public void addPricesForMenuCard(int menuCard, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        MenuCard menucard = (MenuCard) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menuCard);
        if (menucard != null && menucard.getAssignedSites() != null)
            for (Integer integer : articleList)
            {
                int articleNumber = integer;
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
                if (article != null)
                    for (Site s : menucard.getAssignedSites())
                        if (article.getPrice(menucard, s) == null)
                        {
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(menucard, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
            }
        closeApplicationContext(appctx);
    }

    @Override
    public void removePricesForMenuCard(int menuCard, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        for (Integer integer : articleList)
        {
            int articleNumber = integer;
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
            if (article != null)
            {
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices())
                    if (p.getMenuCard().getNumber() == menuCard)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
            }
        }
        closeApplicationContext(appctx);
    }

    @Override
    public void addPricesForSite(int site, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        Site s = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, site);
        MenuCard[] menucards = (MenuCard[]) (MenuCard[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readAll(appctx, null);
        if (s != null)
            for (Integer integer : articleList)
            {
                int articleNumber = integer;
                SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
                if (article != null)
                    for (MenuCard m : menucards)
                        if (m.getAssignedSites() != null && m.getAssignedSites().contains(s))
                        {
                            appctx.getPersistencySession().beginTransaction();
                            SalesArticlePrice p = article.addPrice(m, s);
                            appctx.getPersistencySession().save(p);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
            }
        closeApplicationContext(appctx);
    }

    @Override
    public void removePricesForSite(int site, List<Integer> articleList)
    {
        ApplicationContext appctx = getApplicationContext();
        for (Integer integer : articleList)
        {
            int articleNumber = integer;
            SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, articleNumber);
            if (article != null)
            {
                Arrays.asList(article.getPrices());
                for (SalesArticlePrice p : article.getPrices())
                    if (p.getSite().getNumber() == site)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        article.removePrice(p);
                        appctx.getPersistencySession().save(article);
                        appctx.getPersistencySession().remove(p);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                    }
            }
        }
        closeApplicationContext(appctx);
    }

    @Override
    public List<Map<String, Object>> getPriceLevelNames()
    {
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject[] plos = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (plos != null)
            for (PriceLevelObject plo : plos)
                r.add(mapPriceLevel(plo));
        closeApplicationContext(appctx);
        return r;
    }

    @Override
    public List<Map<String, Object>> getSortOrderNames()
    {
        ApplicationContext appctx = getApplicationContext();
        SortOrder[] result = ((SortOrderSequenceManager) ApplicationController.getInstance().getBusinessService(appctx, "SortOrderSequenceManager")).getSortOrderSequence(appctx);
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        if (result != null)
        {
            for (SortOrder so : result)
                r.add(mapSortOrder(so));
        }
        closeApplicationContext(appctx);
        return r;
    }

    @Override
    public Map<String, Object> getWaiterRole(int nbr)
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapWaiterRole(appctx, obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getWaiterRoles()
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        WaiterRole[] waiterroles = (WaiterRole[]) (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readAll(appctx, null);
        for (WaiterRole obj : waiterroles)
            list.add(mapWaiterRole(appctx, obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterRoles(String q)
    {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT waiterroles.id FROM WaiterRoles waiterroles WHERE (LOWER(waiterroles.name) LIKE LOWER(:query)) AND waiterroles.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
        WaiterRole[] waiterroles = (WaiterRole[]) (WaiterRole[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readAll(appctx, null);
        for (WaiterRole obj : waiterroles)
            if (matches.contains(obj.getId()))
                list.add(mapWaiterRole(appctx, obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isWaiterRoleNumberAvailable(int objNumber)
    {
        if (!isLoggedIn())
            return 0;
        int proposedNumber = objNumber;
        ApplicationContext appctx = getApplicationContext();
        WaiterRole obj = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, objNumber);
        if (obj != null || objNumber == 0)
             proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).getNextAvailableNumber(appctx);
        closeApplicationContext(appctx);
        return proposedNumber;
    }
}

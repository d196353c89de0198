package amadeus.biz.session;
import amadeus.biz.session.comparator.SalesArticlePriceComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DomainObjectOverview;
import amadeus.common.MasterDataManager;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public List<java.util.Map<String,Object>> getArticles(SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite) {
        if (!isLoggedIn()) { return null; }
        List<Integer> ids = null;
        if (parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1) {
        	ApplicationContext appctx = this.getApplicationContext();
            ids = new ArrayList<>();
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT " +
            		"salesarticles.id " +
            		"FROM " + 
            		"((((((SalesArticlePrices salesarticleprices JOIN Sites sites " +
            		"ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
            		"JOIN MenuCards menucards " +
            		"ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
            		"RIGHT OUTER JOIN SalesArticles salesarticles " +
            		"ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)) " +
            		"JOIN MecCodes meccodes " +
            		"ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
            		"JOIN DetailCategories detailcategories " +
            		"ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
            		"LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " +
            		"ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
            		"LEFT OUTER JOIN MecCodes meccodes_1 " +
            		"ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
            		"WHERE " +
            		"salesarticles.organization_id = " + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND (meccodes.number = " + parentMecCode + " OR meccodes_1.number = " + parentMecCode + ")" : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "") + ";");
            for (List<Object> id : result) { if (!ids.contains(id.get(0))) { ids.add((Integer)id.get(0)); } }
            this.closeApplicationContext(appctx);
        }
        return this.getArticlesV2(type, ids);
    }

    @Override
    public List<java.util.Map<String,Object>> getArticles(String query, SalesArticleType type, int parentMecCode, int parentDetailCategory, int parentMenuCard, int parentSite) {
    	if (!isLoggedIn()) { return null; }
    	List<Integer> ids = null;
        if (query != null || parentMecCode != -1 || parentDetailCategory != -1 || parentSite != -1 || parentMenuCard != -1) {
        	ApplicationContext appctx = this.getApplicationContext();	
            ids = new ArrayList<>();
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
                    ("SELECT " +
            		"salesarticles.id " +
            		"FROM " + 
            		"(((((((((Categories categories JOIN GrossCategories grosscategories " +
            		"ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) " +
            		"JOIN DetailCategories detailcategories " +
            		"ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) " +
            		"JOIN SalesArticles salesarticles " +
            		"ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
            		"JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
            		"JOIN MecCodeGroups meccodegroups " +
            		"ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id)) " +
            		"LEFT OUTER JOIN SalesArticlePrices salesarticleprices " +
            		"ON (salesarticleprices.organization_id = salesarticles.organization_id) AND (salesarticleprices.article_id = salesarticles.id)) " +
            		"JOIN Sites sites " +
            		"ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
            		"JOIN MenuCards menucards " +
            		"ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
            		"LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles " +
            		"ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
            		"LEFT OUTER JOIN MecCodes meccodes_1 " +
            		"ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
            		"WHERE (" +
            		"(UPPER(salesarticles.name) LIKE UPPER(:name)) OR (UPPER(meccodes.name) LIKE UPPER(:name)) OR (UPPER(meccodegroups.name) LIKE UPPER(:name))" +
            		" OR (UPPER(detailcategories.name) LIKE UPPER(:name)) OR (UPPER(categories.name) LIKE UPPER(:name)) OR (UPPER(grosscategories.name) LIKE UPPER(:name))" +
            		" OR (UPPER(sites.name) LIKE UPPER(:name)) OR (UPPER(menucards.name) LIKE UPPER(:name)) OR (UPPER(meccodes_1.name) LIKE UPPER(:name)) " +
            		"OR (CONCAT(salesarticles.number) LIKE UPPER(:name))" +
            		") AND salesarticles.organization_id = ")
            		// quotes in the search text are doubled so it stays one SQL literal
            		.replace(":name", "'" + (query != null ? query.replace("'", "''") : query) + "'") + appctx.getOrganizationId() + (parentMecCode != -1 ? " AND meccodes.number = " + parentMecCode : "") + (parentDetailCategory != -1 ? " AND detailcategories.number = " + parentDetailCategory : "") + (parentSite != -1 ? " AND sites.number = " + parentSite : "") + (parentMenuCard != -1 ? " AND menucards.number = " + parentMenuCard : "") + ";");
            for (List<Object> id : result) { if (!ids.contains(id.get(0))) { ids.add((Integer)id.get(0)); } }
			this.closeApplicationContext(appctx);
        } 
    	return this.getArticlesV2(type, ids);
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(SalesArticleType type) {
        ApplicationContext appctx = this.getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<java.util.Map<String,Object>> list = this.getArticles(type, -1, -1, -1, -1);
        for (java.util.Map<String,Object> m : list) {
            if (type == null || type.name().equals(m.get("type"))) {
                DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
                e.getParams().put("type", SalesArticleType.valueOf((String)m.get("type")));
                e.getParams().put("number1", m.get("number1"));
                e.getParams().put("number2", m.get("number2"));
                o.add(e);
            }
        }
        this.closeApplicationContext(appctx);
        return o;
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(String query, SalesArticleType type) {
        ApplicationContext appctx = this.getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<java.util.Map<String,Object>> list = this.getArticles(query, type, -1, -1, -1, -1);
        for (java.util.Map<String,Object> m : list) {
            if (type == null || type.name().equals(m.get("type"))) {
                DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
                e.getParams().put("type", m.get("type"));
                o.add(e);
            }
        }
        this.closeApplicationContext(appctx);
        return o;
    }
    
    @Override
    public DomainObjectOverview getArticleOverview(String query, SalesArticleType type, int parentMenuCard, int parentSite) {
    	ApplicationContext appctx = this.getApplicationContext();
    	DomainObjectOverview o = new DomainObjectOverviewImpl();
    	List<java.util.Map<String,Object>> list = this.getArticles(query, type, -1, -1, parentMenuCard, parentSite);
    	for (java.util.Map<String,Object> m : list) {
    		if (type == null || type.name().equals(m.get("type"))) {
    			DomainObjectOverview.Entry e = new DomainObjectOverview.Entry((Integer)m.get("id"), Integer.valueOf((String)m.get("number")), (String)m.get("name"));
    			e.getParams().put("type", m.get("type"));
    			o.add(e);
    		}
    	}
    	this.closeApplicationContext(appctx);
    	return o;
    }

    private java.util.Map<String,Object> getArticleMap(List<Map<String,Object>> list, Integer id) {
    	for (java.util.Map<String,Object> m : list) {
    		if (((Integer)m.get("id")).intValue() == id.intValue()) {
    			return m;
    		}
    	}
    	return null;
    }
    
    private java.util.Map<String,Object> getArticlePriceMap(List<Map<String,Object>> list, Integer id) {
    	for (java.util.Map<String,Object> m : list) {
    		if (((Integer)m.get("id")).intValue() == id.intValue()) {
    			return m;
    		}
    	}
    	return null;
    }
    
    private java.util.Map<String,Object> mapArticle(ApplicationContext appctx, SalesArticle article) {
        java.util.Map<String,Object> map = new java.util.HashMap<String,Object>();
        if (article != null) {
            map.put("id", String.valueOf(article.getId()));
            map.put("number", String.valueOf(article.getNumber()));
            map.put("name", article.getName());
            map.put("name1", article.getName1());
            map.put("name2", article.getName2());
            map.put("name3", article.getName3());
            map.put("name4", article.getName4());
            map.put("name5", article.getName5());
            map.put("displayname", article.getDisplayName());
            map.put("description", article.getDescription());
            map.put("description1", article.getDescription1());
            map.put("description2", article.getDescription2());
            map.put("description3", article.getDescription3());
            map.put("description4", article.getDescription4());
            map.put("description5", article.getDescription5());
            map.put("instructions", article.getInstructions());
            map.put("type", article.getType().name());
            map.put("meccode.number", String.valueOf(article.getMainMecCode().getNumber()));
            map.put("meccode.name", article.getMainMecCode().getName());
            map.put("detailcategory.number", String.valueOf(article.getDetailCategory().getNumber()));
            map.put("detailcategory.name", article.getDetailCategory().getName());
            map.put("financetype.number", String.valueOf(article.getFinanceType().getNumber()));
            map.put("financetype.name", article.getFinanceType().getName());
            if (article.getFiscalClass() != null) {
                map.put("fiscalclass.number", String.valueOf(article.getFiscalClass().getNumber()));
                map.put("fiscalclass.name", article.getFiscalClass().getName());
            }
            map.put("active", (article.isActive() ? "true" : "false"));
            map.put("locked", (article.isLocked() ? "true" : "false"));
            if (article.getImage() != null) { map.put("image", article.getImage()); }
            if (article.getSortOrder() != null) { map.put("sortorder", String.valueOf(article.getSortOrder().getNumber())); }
            if (article.getPriceLevel() != null) { map.put("pricelevel", String.valueOf(article.getPriceLevel().getNumber())); }
            map.put("minusprice", (article.isMinusPrice() ? "true" : "false"));
            map.put("splitallowed", (article.isSplitAllowed() ? "true" : "false"));
            map.put("negativeTender", (article.isNegativeTender() ? "true" : "false"));
            map.put("colour", article.getColour().toString());
            map.put("usenetto", "true");
            map.put("quantitycontrolactive", (article.isQuantityControlActive() ? "true" : "false"));
            map.put("usestandardquantity", (article.isStandardQuantityActive() ? "true" : "false"));
            String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
            String quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getCurrentQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("currentquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getStandardQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("standardquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getNotificationQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("notificationquantity", quantity);
            quantity = formatDouble6(MathImpl.getInstance().convert(Long.valueOf(article.getNewQuantity()), format));
            if (quantity.endsWith("000000")) { quantity = quantity.substring(0, quantity.length() - 7); }
            map.put("delayedquantity", quantity);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
            map.put("delaytimestamp", sdf.format(new java.util.Date(article.getQuantityTimestamp())));
            List<java.util.Map<String,Object>> prices = new ArrayList<java.util.Map<String,Object>>();
            for (SalesArticlePrice price : article.getPrices()) {
                prices.add(mapArticlePrice(appctx, article, price));
            }
            Collections.sort(prices, new SalesArticlePriceComparator());
            map.put("prices", prices);
            DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
            for (MecCode m : article.getMecCodes()) {
                meccodes.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
            }
            map.put("meccodes", meccodes);
            map.put("priority", article.getPriority());
            map.put("number1", article.getNumber1());
            map.put("number2", article.getNumber2());
        }
        return map;
    }
}

/*
 * Builds the master data sent to Qnips from the organization's database. Active, unlocked sales
 * articles become products, and active detail categories become product groups. getAllArticles
 * does the main work: it runs two queries of its own, then one price query per article through
 * getSaleArticlePricesForQnips, and fills ObjectFactory objects into a MasterData tree.
 * getSaleArticleForQnips looks up articles by number on its own. Every query is built by string
 * concatenation and scoped to the organization id of the given ApplicationContext. The class is a
 * singleton reached through getInstance.
 */
package amadeus.qnips.impl;

import amadeus.common.ApplicationContext;
import amadeus.qnips.masterdata.MasterData;
import amadeus.qnips.masterdata.ObjectFactory;
import amadeus.tools.MathImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class DataImpl {
    /**
     * Created once when the class loads; with the private constructor, getInstance is the only way
     * to reach an instance.
     */
    private static DataImpl instance = new DataImpl();
    private Object data;

    private DataImpl() {
    }

    public static DataImpl getInstance() {
        return instance;
    }

    /**
     * Returns null when the category query returns null. A null article result still yields a
     * MasterData with no products but with every active category as a group.
     */
    public MasterData getAllArticles(ApplicationContext applicationContext) {
        String detailcategories = null;
        // query all active, unlocked sales articles together with their PLU numbers
        detailcategories ="SELECT SalesArticles.number, SalesArticles.name, SalesArticles.detailcategory_id, CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity FROM SalesArticles "+
                "LEFT JOIN PriceLevels ON PriceLevels.organization_id = "+applicationContext.getOrganizationId()+" AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "+
                "LEFT JOIN PluNumbers ON PluNumbers.organization_id = "+applicationContext.getOrganizationId()+" AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN("+0+") " +
                " WHERE SalesArticles.organization_id = "+applicationContext.getOrganizationId()+" AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N'";
        // Each row is a list of column values in SELECT order: 0 is the article number (sent as
        // PLU), 1 the name, 2 the detail category id and 5 the article id. The other columns are
        // not read below.
        List result = applicationContext.getPersistencySession().executeJdbcQueryArray(detailcategories);
        StringBuilder detailcategorie = new StringBuilder();
        detailcategorie.append("SELECT id, name, number  FROM `detailcategories` WHERE is_active='Y' AND organization_id = ");
        detailcategorie.append(applicationContext.getOrganizationId());
        List detailcategorie2 = applicationContext.getPersistencySession().executeJdbcQueryArray(detailcategorie.toString());
        // Keys are the category ids as the driver returns them, and lookups use the article's
        // column 2 value, so both must come back as the same boxed type to be equal.
        Map test1 = new HashMap<Integer, Integer>();


        if (detailcategorie2 == null) {
            return null;
        }
        // maps the detail category id to its row index
        for (int i = 0; i < detailcategorie2.size(); i++) {
            test1.put(((List<Integer>) detailcategorie2.get(i)).get(0), i);
        }

        List<MasterData.Sortiment.Products.Prod> prodList = new ArrayList<>();
        ObjectFactory objectFactory = new ObjectFactory();
        MasterData sldata = objectFactory.createMasterData();
        if (result != null) {
            for (int j = 0; j < result.size(); j++) {
                MasterData.Sortiment.Products.Prod prods = objectFactory.createMasterDataSortimentProductsProd();
                // The PLU given to Qnips is SalesArticles.number, not a PluNumbers value, and the
                // cast needs the driver to return an Integer.
                int plu = (int) ((List<Object>) result.get(j)).get(0);
                String prodname = (String) ((List<Object>) result.get(j)).get(1);
                // Column 2 of the article row is its detail category id; an article whose category
                // is missing, inactive or belongs to another organization is absent from the map
                // and is left out.
                Object categoryId = ((List<Object>) result.get(j)).get(2);
                Integer categoryRow = categoryId == null ? null : (Integer) test1.get(categoryId);
                if (categoryRow == null) {
                    continue;
                }
                // The product's group id is the category's number (column 2 of the category row),
                // not its database id, so it matches the ids given to the groups built below.
                int groupid = (int) ((List<Object>) detailcategorie2.get(categoryRow)).get(2);

                // The price is the first price of the article's first price row (column 5 is
                // SalesArticles.id); an article without price row costs 0.
                List<List<Object>> prices = getSaleArticlePricesForQnips(applicationContext, (Integer) ((List<Object>) result.get(j)).get(5));
                // For example, a first price row of (menucard, site, 250) gives convert(context,
                // 250). Only the first row in query order counts, whatever menucard or site it
                // belongs to.
                double price = prices == null || prices.isEmpty() ? 0
                        : MathImpl.getInstance().convert(applicationContext, ((Number) prices.get(0).get(2)).longValue());
                prods.setName((StringEscapeUtils.escapeXml(prodname)));
                prods.setPLU(plu);
                prods.setGroupId(groupid);
                prods.setPrice(BigDecimal.valueOf(price));
                prodList.add(prods);
            }
        }
        List<MasterData.Sortiment.ProductGroups.ProdGr> prodGroupList = new ArrayList<MasterData.Sortiment.ProductGroups.ProdGr>();
        // One group is made for every active category, whether or not any kept article points to
        // it. The order follows HashMap iteration, not the order of the query.
        Iterator<Integer> iterator = test1.keySet().iterator();
        while (iterator.hasNext()) {
            int index = iterator.next();
            System.out.println(index);
            if (!test1.containsKey(index)) {
                System.out.println("Fehler");
            }
            int p = (int) test1.get(index);
            MasterData.Sortiment.ProductGroups.ProdGr prodGroup = objectFactory.createMasterDataSortimentProductGroupsProdGr();
            String groupName = (String) ((List<Object>) detailcategorie2.get(p)).get(1);
            int groupId = (int) ((List<Object>) detailcategorie2.get(p)).get(2);
            prodGroup.setName(StringEscapeUtils.escapeXml(groupName));
            prodGroup.setId(groupId);
            // Every group is placed at the top level, with up group id 0.
            prodGroup.setUpGroupId(0);
            prodGroupList.add(prodGroup);
        }
        MasterData.Sortiment sl = objectFactory.createMasterDataSortiment();
        MasterData.Sortiment.ProductGroups prodGroup = objectFactory.createMasterDataSortimentProductGroups();
        MasterData.Sortiment.Products prods = objectFactory.createMasterDataSortimentProducts();
        for (MasterData.Sortiment.Products.Prod prod1 : prodList) {
            prods.getProd().add(prod1);
        }
        sl.setProducts(prods);
        for (MasterData.Sortiment.ProductGroups.ProdGr prodGr : prodGroupList) {
            prodGroup.getProdGr().add(prodGr);
        }

        sl.setProductGroups(prodGroup);
        // The hardware identifier is the fixed string "0" for every master data built here.
        sldata.setHardwareIdentifier("0");
        sldata.setSortiment(sl);

        return sldata;
    }

    /**
     * Looks up the articles whose number is in plu. The list's toString becomes the IN clause, so
     * [101, 102] turns into (101, 102). Rows hold id, number, name, description and meccode_id in
     * that order.
     */
    public List<List<Object>> getSaleArticleForQnips(ApplicationContext applicationContext, List<Integer> plu) {
        String detailcategories = null;

        detailcategories = "SELECT id,number, name, description, meccode_id  FROM SalesArticles WHERE number IN" + String.valueOf(plu).replace('[', '(').replace(']', ')') + " AND organization_id =" + applicationContext.getOrganizationId();
        List<List<Object>> listquery = applicationContext.getPersistencySession().executeJdbcQueryArray(detailcategories);

        return listquery;
    }

    /**
     * Returns every price row of one article in the organization as menucard_id, site_id, price1;
     * getAllArticles reads price1 of the first row only.
     */
    public List<List<Object>> getSaleArticlePricesForQnips(ApplicationContext applicationContext, Integer article) {
        String detailcategories = null;

        detailcategories = "SELECT menucard_id, site_id, price1 FROM SalesArticlePrices WHERE article_id =" + article + " AND organization_id =" + applicationContext.getOrganizationId();
        List<List<Object>> listquery = applicationContext.getPersistencySession().executeJdbcQueryArray(detailcategories);

        return listquery;
    }

}

package amadeus.biz.session;

import amadeus.biz.session.comparator.SalesArticlePriceComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.Colour;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DomainObjectOverview;
import amadeus.common.MasterDataManager;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Session bean for the web interface; the method shown builds the article and price overview as
 * plain maps and lists, so callers need no domain classes.
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    /**
     * Gets the sales articles of the current organization together with their prices.
     * 
     * @param type the sales article type to filter by, or null for all types.
     * @param idSet the set of sales article ids to return. If null, all ids are returned; if empty, none.
     * @return null if not logged in, otherwise a List of Maps each containing the following parameters:<br>
     *         Article details: "id", "active", "number", "name", "description", "image", 5 "names",
     *         "displayname", "instructions", "type", "minusprice", "locked", "quantitycontrolactive",
     *         "currentquantity", "notificationquantity", "usestandardquantity", "standardquantity", 5 "descriptions",
     *         "meccode", "detailcategory", "financetype", "meccodes", "sortorder", "pricelevel", "priority",
     *         "splitallowed", "negativeTender", "colour", "usenetto", "number1", "number2".<br>
     *         <br>
     *         Article prices list ("prices") with prices details: Map: "id", "active, "site.number", "site.name",
     *         "menucard.number", "menucard.name", "vat1", "vat2", "vat3", "bon1", "bon2", "bon3", "bon4", "bon5","coursebon",
     *         "stockarticles.number", "stockarticles.name", 20 "prices", "priceperunit", "fixedprice", 20 "pricemaps",
     *         "openprice", "provisionfree", "rabattable", "weightingarticle", "withfax", "showtenders", "cancellationreason",
     *         "manualprint", "preparationtime", "bondelay", "controllingtime", "dd".<br>
     *         Tenders, chains, tender exclusions and tender mec codes: "tenderlist", "chainlist", "tenderexclusionlist",
     *         "tendermeclist".<br>
     *         Tags: List of Maps "tags" with details: 1 tag: Map: "number", "name".<br>
     */
    public List<Map<String, Object>> getArticlesV2(SalesArticleType type, List<Integer> idSet) {
        // Callers must treat null as "not logged in", distinct from an empty list, which means no
        // matching articles.
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The "Decimal Places" master value is the format for every stored Long quantity and price
        // converted below, so one lookup serves the whole call.
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

        // Builds a comma-separated id list for the SQL IN clause, e.g. [3, 7] gives ", 3, 7", and
        // cutting the first two characters leaves "3, 7".
        StringBuilder set = new StringBuilder();
        if (idSet != null) {
            for (Integer id : idSet) {
                set.append(", " + id);
            }
        }
        String ids = set.toString();
        ids = ids.length() > 0 ? ids.substring(2) : "";
        // A null idSet means no id filter. An empty idSet returns the empty list before any query
        // is run, because "IN ()" would not be valid SQL.
        if (idSet == null) {
            ids = null;
        } else if (ids.isEmpty()) {
            return list;
        }

        try {
            // Collects the ids of the articles actually found, so the price query fetches only
            // prices for those articles.
            StringBuilder articleIds = new StringBuilder();

            // an article appears once per additional mec code; only its first row creates the entry
            List<List<Object>> articles = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.is_active, salesarticles.number, salesarticles.name, salesarticles.description, " +
                    "salesarticles.image, salesarticles.name1, salesarticles.name2, salesarticles.name3, salesarticles.name4, " +
                    "salesarticles.name5, salesarticles.name_display, salesarticles.instructions, salesarticles.type, " +
                    "salesarticles.minusprice, salesarticles.locked, " +
                    "salesarticles.quantity_control_active, salesarticles.current_quantity, salesarticles.notification_quantity, " +
                    "salesarticles.standard_quantity_active, salesarticles.standard_quantity, " +
                    "salesarticles.description1, salesarticles.description2, salesarticles.description3, " +
                    "salesarticles.description4, salesarticles.description5, meccodes.number, meccodes.name, " +
                    "detailcategories.number, detailcategories.name, " +
                    "financetypes.number, financetypes.name, meccodes_1.id, meccodes_1.number, meccodes_1.name, salesarticles.sortorder_id, salesarticles.pricelevel_id, " +
                    "salesarticles.priority, salesarticles.allowed_split_always, salesarticles.allowed_negative_tender, salesarticles.colour, salesarticles.use_netto, " +
                    "salesarticles.number1, salesarticles.number2 " +
                            "FROM ((((((MecCodes_SalesArticles meccodes_salesarticles LEFT OUTER JOIN MecCodes meccodes_1 ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id)) RIGHT OUTER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) " +
                            "LEFT OUTER JOIN SortOrders sortorders ON (salesarticles.organization_id = sortorders.organization_id) AND (salesarticles.sortorder_id = sortorders.id)) " +
                            "LEFT OUTER JOIN PriceLevels pricelevels ON (salesarticles.organization_id = pricelevels.organization_id) AND (salesarticles.pricelevel_id = pricelevels.id)) " +
                            "JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) " +
                            "JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) " +
                            "JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) " +
                            "WHERE salesarticles.organization_id = " + appctx.getOrganizationId() + " AND salesarticles.id <> 0 AND salesarticles.number >= 0 " +
                            (type != null ? " AND salesarticles.type = '" + type.name() + "'" : "") + (ids != null ? " AND salesarticles.id IN (" + ids + ")" : "") + " ORDER BY salesarticles.number ASC;");

            // Each row is one article joined with one of its additional mec codes, so an article
            // with three such codes arrives as three rows with the same id. getArticleMap finds
            // the entry already built for that id.
            for (List<Object> article : articles) {
                Map<String, Object> map = getArticleMap(list, (Integer) article.get(0));
                if (map == null) {
                    map = new HashMap<String, Object>();
                    list.add(map);
                    // Only first rows append here, so every article id appears in the price filter
                    // exactly once.
                    articleIds.append(", " + article.get(0));

                    map.put("id", article.get(0));
                    // Only "Y" gives "true"; any other value, including null, gives "false". The
                    // same rule applies to every Y/N flag below.
                    map.put("active", "Y".equals(article.get(1)) ? "true" : "false");
                    // String.valueOf turns a null number into the text "null", not into null.
                    map.put("number", String.valueOf(article.get(2)));
                    map.put("name", article.get(3));
                    map.put("description", article.get(4));
                    // Blank image names become null, so callers test for null only.
                    map.put("image", StringUtils.trimToNull((String) article.get(5)));
                    map.put("name1", article.get(6));
                    map.put("name2", article.get(7));
                    map.put("name3", article.get(8));
                    map.put("name4", article.get(9));
                    map.put("name5", article.get(10));
                    map.put("displayname", article.get(11));
                    map.put("instructions", article.get(12));
                    map.put("type", article.get(13));
                    map.put("minusprice", "Y".equals(article.get(14)) ? "true" : "false");
                    map.put("locked", "Y".equals(article.get(15)) ? "true" : "false");
                    map.put("quantitycontrolactive", "Y".equals(article.get(16)) ? "true" : "false");
                    // Quantities are stored as scaled Longs and converted with the decimal-places
                    // format before the 6-digit formatting.
                    map.put("currentquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(17), format)));
                    map.put("notificationquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(18), format)));
                    map.put("usestandardquantity", "Y".equals(article.get(19)) ? "true" : "false");
                    map.put("standardquantity", formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(20), format)));
                    map.put("description1", article.get(21));
                    map.put("description2", article.get(22));
                    map.put("description3", article.get(23));
                    map.put("description4", article.get(24));
                    map.put("description5", article.get(25));
                    map.put("meccode.number", String.valueOf(article.get(26)));
                    map.put("meccode.name", article.get(27));
                    map.put("detailcategory.number", String.valueOf(article.get(28)));
                    map.put("detailcategory.name", article.get(29));
                    map.put("financetype.number", String.valueOf(article.get(30)));
                    map.put("financetype.name", article.get(31));
                    // The mec code columns 32 to 34 come from the outer join and are null when the
                    // article has no additional mec code; in that case no "meccodes" key is set.
                    if (article.get(32) != null) {
                        DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
                        meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(), (Integer) article.get(33), (String) article.get(34)));
                        map.put("meccodes", meccodes);
                    }
                    if (article.get(35) != null) {
                        // Sort order and price level are stored as ids, and the map carries their
                        // numbers, which costs one DAO read per article. A row the DAO cannot find
                        // leaves the key unset.
                        SortOrder so = (SortOrder) SortOrderDao.getInstance().read(appctx, (Integer) article.get(35));
                        if (so != null) {
                            map.put("sortorder", so.getNumber());
                        }
                    }
                    // From column 36 on, each value is guarded by the row size and by null. When a
                    // column is absent the key is unset, or takes the default in its else branch.
                    if (article.size() >= 37 && article.get(36) != null) {
                        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, (Integer) article.get(36));
                        if (pl != null) {
                            map.put("pricelevel", pl.getNumber());
                        }
                    }
                    if (article.size() >= 38 && article.get(37) != null) {
                        // The outer check already excludes null, so priority is set from the
                        // column here; 0 is used only when the column is absent or null.
                        Integer priority = (Integer) article.get(37);
                        if (priority != null) {
                            map.put("priority", priority.intValue());
                        } else {
                            map.put("priority", 0);
                        }
                    } else {
                        map.put("priority", 0);
                    }
                    if (article.size() >= 39 && article.get(38) != null) {
                        map.put("splitallowed", "Y".equals(article.get(38)) ? "true" : "false");
                    } else {
                        // The default here is "N", while a present value gives "true" or "false".
                        // Callers must accept both spellings.
                        map.put("splitallowed", "N");
                    }
                    if (article.size() >= 40 && article.get(39) != null) {
                        map.put("negativeTender", "Y".equals(article.get(39)) ? "true" : "false");
                    } else {
                        map.put("negativeTender", "N");
                    }
                    if (article.size() >= 41 && article.get(40) != null) {
                        // Colour.valueOf needs the stored text to match a constant name exactly;
                        // any other text throws IllegalArgumentException and aborts the whole
                        // call.
                        map.put("colour", Colour.valueOf("" + article.get(40)));
                    } else {
                        map.put("colour", Colour.NOTSET);
                    }
                    if (article.size() >= 42 && article.get(41) != null) {
                        map.put("usenetto", "Y".equals(article.get(41)) ? "true" : "false");
                    } else {
                        map.put("usenetto", "N");
                    }
                    if (article.size() >= 43 && article.get(42) != null) {
                        map.put("number1", article.get(42));
                    }
                    if (article.size() >= 44 && article.get(43) != null) {
                        map.put("number2", article.get(43));
                    }
                    // Created empty here and filled by the price loop below, which reaches it
                    // through the article map.
                    List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
                    map.put("prices", prices);
                } else {
                    // A further row for a known article only adds its extra mec code to the
                    // overview created from the first row.
                    DomainObjectOverview meccodes = (DomainObjectOverview) map.get("meccodes");
                    meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(), (Integer) article.get(33), (String) article.get(34)));
                }
            }
            // The raw rows are no longer needed once the maps are built.
            articles.clear();

            ids = articleIds.toString();
            // If no article was found, ids becomes null and the price query runs without an IN
            // filter. Rows for unknown articles are then skipped by the null check in the price
            // loop.
            ids = ids.length() > 0 ? ids.substring(2) : null;

            // Column layout of each price row by index: 0 article id, 1 price id, 2 active, 3-4
            // site, 5-6 menu card, 7-12 vat1 to vat3, 13-22 bon1 to bon5, 23-24 course bon, 25-26
            // virtual course bon, 27-36 virtual bon1 to bon5, 37-38 stock article, 39-58 price1 to
            // price20, 59 price per unit, 60 fixed price, 61-80 price maps, 81-88 flags, 89-91
            // times, 92-93 tag, 94-96 tender article, 97 dd active, 98 dd mode, 99-100 terminal,
            // 101-102 waiter. Any change to the select list must keep the index walk below and the
            // fixed indexes 92 to 96 in step.
            String sql = "SELECT salesarticleprices.article_id, salesarticleprices.id, salesarticleprices.is_active, " +
                    "sites.number, sites.name, " +
                    "menucards.number, menucards.name, vats.number, vats.name, vats_1.number, vats_1.name, vats_2.number, vats_2.name,  " +
                    "documents.number, documents.name, documents_1.number, documents_1.name, documents_2.number, documents_2.name, " +
                    "documents_3.number, documents_3.name, documents_4.number, documents_4.name, coursedoc.number, coursedoc.name,  " +
                    "vcoursedoc.number, vcoursedoc.name, " +
                    "virtualdocuments.number, virtualdocuments.name, virtualdocuments_1.number, virtualdocuments_1.name, " +
                    "virtualdocuments_2.number, virtualdocuments_2.name, virtualdocuments_3.number, virtualdocuments_3.name, " +
                    "virtualdocuments_4.number, virtualdocuments_4.name, stockarticles.number, stockarticles.name, " +
                    "salesarticleprices.price1, salesarticleprices.price2, salesarticleprices.price3, salesarticleprices.price4, " +
                    "salesarticleprices.price5, salesarticleprices.price6, salesarticleprices.price7, salesarticleprices.price8, " +
                    "salesarticleprices.price9, salesarticleprices.price10, salesarticleprices.price11, salesarticleprices.price12, " +
                    "salesarticleprices.price13, salesarticleprices.price14, salesarticleprices.price15, salesarticleprices.price16, " +
                    "salesarticleprices.price17, salesarticleprices.price18, salesarticleprices.price19, salesarticleprices.price20, " +
                    "salesarticleprices.price_per_unit, salesarticleprices.price_fixed, salesarticleprices.pricemap1, " +
                    "salesarticleprices.pricemap2, salesarticleprices.pricemap3, salesarticleprices.pricemap4, salesarticleprices.pricemap5, " +
                    "salesarticleprices.pricemap6, salesarticleprices.pricemap7, salesarticleprices.pricemap8, salesarticleprices.pricemap9, " +
                    "salesarticleprices.pricemap10, salesarticleprices.pricemap11, salesarticleprices.pricemap12, salesarticleprices.pricemap13, " +
                    "salesarticleprices.pricemap14, salesarticleprices.pricemap15, salesarticleprices.pricemap16, salesarticleprices.pricemap17, " +
                    "salesarticleprices.pricemap18, salesarticleprices.pricemap19, salesarticleprices.pricemap20, salesarticleprices.open_price, " +
                    "salesarticleprices.provision_free, salesarticleprices.rabatt_able, salesarticleprices.weighting_article, " +
                    "salesarticleprices.with_fax, salesarticleprices.show_tenders, salesarticleprices.cancellationreason, " +
                    "salesarticleprices.manual_printing, salesarticleprices.preparation_time, salesarticleprices.bon_delay, " +
                    "salesarticleprices.controlling_time, tags.number, tags.name, salesarticles.id, salesarticles.number, " +
                    "salesarticles.name, salesarticleddmodes.is_active, salesarticleddmodes.ddmode, terminals.number, terminals.name, " +
                    "waiters.number, waiters.name " +
                    " FROM ((((((((((((((((((((((" +
                    "SalesArticlePrices salesarticleprices  LEFT OUTER JOIN Documents documents ON " +
                    "(salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id)) " +
                    " JOIN Sites sites ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) " +
                    "JOIN MenuCards menucards ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) " +
                    "LEFT OUTER JOIN Vats vats_2 ON (salesarticleprices.vat3_id = vats_2.id) AND (salesarticleprices.organization_id = vats_2.organization_id)) " +
                    "LEFT OUTER JOIN Vats vats ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id)) " +
                    "LEFT OUTER JOIN Vats vats_1 ON (salesarticleprices.vat2_id = vats_1.id) AND (salesarticleprices.organization_id = vats_1.organization_id)) " +
                    " LEFT OUTER JOIN Documents documents_1 ON (salesarticleprices.bon2_id = documents_1.id) AND (salesarticleprices.organization_id = documents_1.organization_id)) " +
                    "LEFT OUTER JOIN Documents documents_2 ON (salesarticleprices.organization_id = documents_2.organization_id) AND (salesarticleprices.bon3_id = documents_2.id)) " +
                    " LEFT OUTER JOIN Documents documents_3 ON (salesarticleprices.bon4_id = documents_3.id) AND (salesarticleprices.organization_id = documents_3.organization_id)) " +
                    " LEFT OUTER JOIN Documents documents_4 ON (salesarticleprices.organization_id = documents_4.organization_id) AND (salesarticleprices.bon5_id = documents_4.id)) " +
                    " LEFT OUTER JOIN Documents coursedoc ON (salesarticleprices.organization_id = coursedoc.organization_id) AND (salesarticleprices.course_bon_id = coursedoc.id) " +
                    " LEFT OUTER JOIN VirtualDocuments vcoursedoc ON (salesarticleprices.organization_id = vcoursedoc.organization_id) AND (salesarticleprices.vcourse_bon_id = vcoursedoc.id) " +
                    " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_1 ON (salesarticleprices.vbon2_id = virtualdocuments_1.id) AND (salesarticleprices.organization_id = virtualdocuments_1.organization_id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_2 ON (salesarticleprices.organization_id = virtualdocuments_2.organization_id) AND (salesarticleprices.vbon3_id = virtualdocuments_2.id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_3 ON (salesarticleprices.vbon4_id = virtualdocuments_3.id) AND (salesarticleprices.organization_id = virtualdocuments_3.organization_id)) " +
                    "LEFT OUTER JOIN VirtualDocuments virtualdocuments_4 ON (salesarticleprices.organization_id = virtualdocuments_4.organization_id) AND (salesarticleprices.vbon5_id = virtualdocuments_4.id)) " +
                    "LEFT OUTER JOIN StockArticles stockarticles ON (salesarticleprices.organization_id = stockarticles.organization_id) AND (salesarticleprices.stockarticle_id = stockarticles.id)) " +
                    "LEFT OUTER JOIN Tags_SalesArticlePrices tags_salesarticleprices ON (tags_salesarticleprices.organization2_id = salesarticleprices.organization_id) AND (tags_salesarticleprices.salesarticleprices_id = salesarticleprices.id)) " +
                    "LEFT OUTER JOIN Tags tags ON (tags_salesarticleprices.organization1_id = tags.organization_id) AND (tags_salesarticleprices.tag_id = tags.id)) " +
                    "LEFT OUTER JOIN TenderAssociation tenderassociation ON (tenderassociation.article_price_id = salesarticleprices.id) AND (tenderassociation.organization1_id = salesarticleprices.organization_id)) " +
                    "LEFT OUTER JOIN SalesArticles salesarticles ON (tenderassociation.tender_article_id = salesarticles.id) AND (tenderassociation.organization2_id = salesarticles.organization_id)) " +
                    "LEFT OUTER JOIN SalesArticleDDModes salesarticleddmodes ON (salesarticleddmodes.organization_id = salesarticleprices.organization_id) AND (salesarticleddmodes.salesarticle_id = salesarticleprices.article_id) AND (salesarticleddmodes.menucard_id = salesarticleprices.menucard_id) AND (salesarticleddmodes.site_id = salesarticleprices.site_id)) " +
                    "LEFT OUTER JOIN Waiters waiters ON (salesarticleddmodes.waiter_id = waiters.id) AND (salesarticleddmodes.organization_id = waiters.organization_id)) " +
                    "LEFT OUTER JOIN Terminals terminals ON (salesarticleddmodes.dd_id = terminals.id) AND (salesarticleddmodes.organization_id = terminals.organization_id) " +
                    "WHERE salesarticleprices.organization_id = " + appctx.getOrganizationId() +
                    (ids != null ? " AND salesarticleprices.article_id IN (" + ids + ")" : "") + " ORDER BY salesarticleprices.article_id ASC ;";

            // The tag and tender joins multiply rows: a price with two tags and three tenders
            // arrives as six rows, all sharing price id 1.
            List<List<Object>> prices = appctx.getPersistencySession().executeJdbcQueryArray(sql);

            for (List<Object> price : prices) {
                Map<String, Object> article = getArticleMap(list, (Integer) price.get(0));
                // Skips price rows whose article is not in the result, which can happen only when
                // the query ran without an id filter.
                if (article == null) {
                    continue;
                }

                List<Map<String, Object>> priceList = (List<Map<String, Object>>) article.get("prices");
                // Looks up the price by its id within this article's price list; null means this
                // is the first row for the price.
                Map<String, Object> map = getArticlePriceMap(priceList, (Integer) price.get(1));
                if (map == null) {

                    // index is pre-incremented before each read, so each put reads the next
                    // column. Starting at 0 makes the first read column 1, the price id.
                    int index = 0;
                    map = new HashMap<String, Object>();
                    priceList.add(map);

                    map.put("id", price.get(++index));
                    map.put("active", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("site.number", String.valueOf(price.get(++index)));
                    map.put("site.name", price.get(++index));
                    map.put("menucard.number", String.valueOf(price.get(++index)));
                    map.put("menucard.name", price.get(++index));
                    // Each number/name pair is read only when the number is not null. The name is
                    // read as index + 1, and the bare ++index after the block steps past it.
                    if (price.get(++index) != null) {
                        map.put("vat1.number", String.valueOf(price.get(index)));
                        map.put("vat1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("vat2.number", String.valueOf(price.get(index)));
                        map.put("vat2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("vat3.number", String.valueOf(price.get(index)));
                        map.put("vat3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon1.number", String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    ++index;
                    // The virtual course bon is read after the plain one and writes the same keys
                    // with a "v_" prefix. When both are set, the virtual one wins.
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", "v_" + String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    ++index;
                    // Virtual bons 1 to 5 likewise overwrite bon1 to bon5, marked by the "v_"
                    // prefix, so a caller can tell the two kinds apart by the number text.
                    if (price.get(++index) != null) {
                        map.put("bon1.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    ++index;
                    if (price.get(++index) != null) {
                        map.put("stockarticles.number", String.valueOf(price.get(index)));
                        map.put("stockarticles.name", price.get(index + 1));
                    }
                    ++index;

                    // price1 and the price per unit go through formatDouble4, while the other
                    // prices use formatDouble, so their text can differ in precision.
                    map.put("price1", formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price2", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price3", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price4", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price5", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price6", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price7", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price8", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price9", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price10", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price11", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price12", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price13", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price14", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price15", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price16", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price17", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price18", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price19", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price20", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("priceperunit", formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("fixedprice", formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));

                    // Price map values are passed through unconverted, null included.
                    map.put("pricemap1", price.get(++index));
                    map.put("pricemap2", price.get(++index));
                    map.put("pricemap3", price.get(++index));
                    map.put("pricemap4", price.get(++index));
                    map.put("pricemap5", price.get(++index));
                    map.put("pricemap6", price.get(++index));
                    map.put("pricemap7", price.get(++index));
                    map.put("pricemap8", price.get(++index));
                    map.put("pricemap9", price.get(++index));
                    map.put("pricemap10", price.get(++index));
                    map.put("pricemap11", price.get(++index));
                    map.put("pricemap12", price.get(++index));
                    map.put("pricemap13", price.get(++index));
                    map.put("pricemap14", price.get(++index));
                    map.put("pricemap15", price.get(++index));
                    map.put("pricemap16", price.get(++index));
                    map.put("pricemap17", price.get(++index));
                    map.put("pricemap18", price.get(++index));
                    map.put("pricemap19", price.get(++index));
                    map.put("pricemap20", price.get(++index));

                    map.put("openprice", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("provisionfree", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("rabattable", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("weightingarticle", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("withfax", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("showtenders", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("cancellationreason", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("manualprint", "Y".equals(price.get(++index)) ? "true" : "false");
                    // A null time gives "0"; otherwise the stored value is rendered as text.
                    map.put("preparationtime", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("bondelay", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("controllingtime", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));

                    // The first row starts the tag list and tender overview with at most one entry
                    // each. Later rows of the same price add to them in the else branch.
                    List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
                    map.put("tags", tags);
                    if (price.get(++index) != null) {
                        Map<String, Object> tag = new HashMap<String, Object>();
                        tags.add(tag);
                        tag.put("number", String.valueOf(price.get(index)));
                        tag.put("name", price.get(index + 1));
                    }
                    ++index;
                    DomainObjectOverview tenders = new DomainObjectOverviewImpl();
                    map.put("tenderlist", tenders);
                    if (price.get(++index) != null) {
                        tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(index)).intValue(), (Integer) price.get(index + 1), (String) price.get(index + 2)));
                    }
                    // Skips the tender number and name (95, 96) and lands on column 97, the dd
                    // active flag, without pre-incrementing.
                    ++index;
                    ++index;
                    ++index;

                    // The dd columns come from an outer join, so a null active flag means no dd
                    // mode row exists for this article, menu card and site. All dd keys are then
                    // left out.
                    if (price.get(index) != null) {
                        map.put("dd.active", "Y".equals(price.get(index)) ? "true" : "false");
                        map.put("dd.mode", price.get(++index));
                        map.put("dd.terminal.number", String.valueOf(price.get(++index)));
                        map.put("dd.terminal.name", price.get(++index));
                        map.put("dd.tapster.number", String.valueOf(price.get(++index)));
                        map.put("dd.tapster.name", price.get(++index));
                    }

                    // Chains, tender exclusions and tender mec codes are loaded with one query
                    // each, per distinct price rather than per row. This costs three extra queries
                    // for every price.
                    int id = (Integer) price.get(1);

                    List<List<Object>> chainarticles = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (ChainAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.chain_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview chains = new DomainObjectOverviewImpl();
                    map.put("chainlist", chains);
                    if (!chainarticles.isEmpty()) {
                        for (List<Object> art : chainarticles) {
                            chains.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    chainarticles.clear();

                    // This query reuses the alias chainassociation for the tender exclusion table;
                    // only the table name differs from the chain query.
                    List<List<Object>> tenderexclusions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (TenderExclusiveAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.tender_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tenderexclusionlist = new DomainObjectOverviewImpl();
                    map.put("tenderexclusionlist", tenderexclusionlist);
                    if (!tenderexclusions.isEmpty()) {
                        for (List<Object> art : tenderexclusions) {
                            tenderexclusionlist.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    tenderexclusions.clear();

                    // In this query the alias salesarticles names the MecCodes table, so the
                    // entries hold mec code id, number and name.
                    List<List<Object>> tendermecs = appctx.getPersistencySession().executeJdbcQueryArray("SELECT salesarticles.id, salesarticles.number, salesarticles.name " +
                            "FROM (TenderMecAssociation chainassociation JOIN MecCodes salesarticles ON (chainassociation.meccode_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) " +
                            "JOIN SalesArticlePrices salesarticleprices ON (chainassociation.salesarticleprices_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id) " +
                            "WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = " + appctx.getOrganizationId() + ") ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tendermeclist = new DomainObjectOverviewImpl();
                    map.put("tendermeclist", tendermeclist);
                    if (!tendermecs.isEmpty()) {
                        for (List<Object> art : tendermecs) {
                            tendermeclist.add(new DomainObjectOverview.Entry(((Integer)art.get(0)).intValue(), (Integer)art.get(1), (String)art.get(2)));
                        }
                    }
                    tendermecs.clear();

                } else {
                    // further rows of an already known price only add their tag and tender

                    List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
                    // 92 and 93 are the tag number and name, the same positions the index walk
                    // reaches for the first row. Tags are deduplicated by number text, because the
                    // tender join repeats each tag once per tender.
                    if (price.get(92) != null) {
                        boolean found = false;
                        for (Map<String, Object> tag : tags) {
                            if (String.valueOf(price.get(92)).equals(tag.get("number"))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Map<String, Object> tag = new HashMap<String, Object>();
                            tags.add(tag);
                            tag.put("number", String.valueOf(price.get(92)));
                            tag.put("name", price.get(93));
                        }
                    }

                    DomainObjectOverview tenders = (DomainObjectOverview) map.get("tenderlist");
                    // 94 to 96 are the tender article id, number and name. Tenders are
                    // deduplicated by id, because the tag join repeats each tender once per tag.
                    if (price.get(94) != null) {
                        boolean found = false;
                        for (DomainObjectOverview.Entry tender : tenders) {
                            if (tender.getId() == ((Integer) price.get(94)).intValue()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(94)).intValue(), (Integer) price.get(95), (String) price.get(96)));
                        }
                    }
                }

                // Sorts this article's price list after every price row, so the list is ordered
                // whenever the loop ends, whatever order the rows arrived in.
                Collections.sort(priceList, new SalesArticlePriceComparator());

            }
            prices.clear();

        } finally {
            // Closes the context on every exit from the try block, including exceptions from a
            // cast, a query or Colour.valueOf.
            closeApplicationContext(appctx);
        }
        return list;
    }

}

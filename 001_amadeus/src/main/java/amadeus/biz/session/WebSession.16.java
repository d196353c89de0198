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
 * Builds the article export for the web client as one map per sales article, each carrying a
 * "prices" list of price maps with their tags, tenders, chain articles, tender exclusions and
 * tender meccodes.
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public List<Map<String, Object>> getArticlesV2(SalesArticleType type, List<Integer> idSet) {
        // A caller that is not logged in gets null, which is different from the empty list
        // returned when an empty id list is passed.
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The "Decimal Places" master data value is the format used by every quantity and price
        // conversion below, so all of them share one precision.
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx,
                MasterDataManager.class.getSimpleName())).getMasterDataValue(appctx, "Decimal Places");
        // Joins the ids into a comma list for the IN clause. For example [3, 7] becomes ", 3, 7"
        // here and "3, 7" after the first two characters are cut off.
        StringBuilder set = new StringBuilder();
        if (idSet != null) {
            for (Integer id : idSet) {
                set.append(", " + id);
            }
        }
        String ids = set.toString();
        ids = ids.length() > 0 ? ids.substring(2) : "";
        // A null idSet means no id filter at all, so every article of the organization is read. An
        // empty list means nothing was asked for, so the empty list is returned without running a
        // query.
        if (idSet == null) {
            ids = null;
        } else if (ids.isEmpty()) {
            return list;
        }
        try {
            StringBuilder articleIds = new StringBuilder();
            // Articles with id 0 or a negative number are never returned. The meccode link table
            // is outer joined, so an article with several meccodes comes back as several rows, one
            // per meccode.
            List<List<Object>> articles = appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT salesarticles.id, salesarticles.is_active, salesarticles.number, salesarticles.name, salesarticles.description, salesarticles.image, salesarticles.name1, salesarticles.name2, salesarticles.name3, salesarticles.name4, salesarticles.name5, salesarticles.name_display, salesarticles.instructions, salesarticles.type, salesarticles.minusprice, salesarticles.locked, salesarticles.quantity_control_active, salesarticles.current_quantity, salesarticles.notification_quantity, salesarticles.standard_quantity_active, salesarticles.standard_quantity, salesarticles.description1, salesarticles.description2, salesarticles.description3, salesarticles.description4, salesarticles.description5, meccodes.number, meccodes.name, detailcategories.number, detailcategories.name, financetypes.number, financetypes.name, meccodes_1.id, meccodes_1.number, meccodes_1.name, salesarticles.sortorder_id, salesarticles.pricelevel_id, salesarticles.priority, salesarticles.allowed_split_always, salesarticles.allowed_negative_tender, salesarticles.colour, salesarticles.use_netto, salesarticles.number1, salesarticles.number2"
                            + " FROM ((((((MecCodes_SalesArticles meccodes_salesarticles LEFT OUTER JOIN MecCodes meccodes_1 ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id)) RIGHT OUTER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) LEFT OUTER JOIN SortOrders sortorders ON (salesarticles.organization_id = sortorders.organization_id) AND (salesarticles.sortorder_id = sortorders.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (salesarticles.organization_id = pricelevels.organization_id) AND (salesarticles.pricelevel_id = pricelevels.id)) JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id)"
                            + " WHERE salesarticles.organization_id = " + appctx.getOrganizationId()
                            + " AND salesarticles.id <> 0 AND salesarticles.number >= 0 "
                            + (type != null ? " AND salesarticles.type = '" + type.name() + "'" : "")
                            + (ids != null ? " AND salesarticles.id IN (" + ids + ")" : "")
                            + " ORDER BY salesarticles.number ASC;");
            // Rows come ordered by article number, so the result list keeps that order. A repeated
            // article id only adds another meccode entry to the map already built for that id.
            for (List<Object> article : articles) {
                Map<String, Object> map = getArticleMap(list, (Integer) article.get(0));
                if (map == null) {
                    map = new HashMap<String, Object>();
                    list.add(map);
                    // The ids collected here are the only ones used to filter the price query, so
                    // prices are read just for articles that really came back.
                    articleIds.append(", " + article.get(0));
                    map.put("id", article.get(0));
                    // Flag columns hold "Y" for true. Any other value, including null, is exported
                    // as "false".
                    map.put("active", "Y".equals(article.get(1)) ? "true" : "false");
                    map.put("number", String.valueOf(article.get(2)));
                    map.put("name", article.get(3));
                    map.put("description", article.get(4));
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
                    // Quantities are stored as Long values and are turned into decimals with the
                    // master data format before they are formatted.
                    map.put("currentquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(17), format)));
                    map.put("notificationquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(18), format)));
                    map.put("usestandardquantity", "Y".equals(article.get(19)) ? "true" : "false");
                    map.put("standardquantity",
                            formatDouble6Cut(MathImpl.getInstance().convert((Long) article.get(20), format)));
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
                    // Column 32 is null when the article has no meccode link row. In that case no
                    // "meccodes" entry is put in the map.
                    if (article.get(32) != null) {
                        DomainObjectOverview meccodes = new DomainObjectOverviewImpl();
                        meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(),
                                ((Integer) article.get(33)).intValue(), (String) article.get(34)));
                        map.put("meccodes", meccodes);
                    }
                    if (article.get(35) != null) {
                        // The sort order and price level are read one by one through their DAOs.
                        // Only their numbers are exported, and nothing is exported when the read
                        // returns null.
                        SortOrder so = (SortOrder) SortOrderDao.getInstance().read(appctx, (Integer) article.get(35));
                        if (so != null) {
                            map.put("sortorder", so.getNumber());
                        }
                    }
                    // Every optional trailing column is guarded by the row size and by a null
                    // check, so a missing value falls back to the default in the else branch.
                    if (article.size() >= 37 && article.get(36) != null) {
                        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx,
                                (Integer) article.get(36));
                        if (pl != null) {
                            map.put("pricelevel", pl.getNumber());
                        }
                    }
                    // A missing priority is exported as the Integer 0.
                    if (article.size() >= 38 && article.get(37) != null) {
                        Integer priority = (Integer) article.get(37);
                        if (priority != null) {
                            map.put("priority", priority.intValue());
                        } else {
                            map.put("priority", 0);
                        }
                    } else {
                        map.put("priority", 0);
                    }
                    // A null split flag is exported as "N", not "false". negativeTender and
                    // usenetto below follow the same rule.
                    if (article.size() >= 39 && article.get(38) != null) {
                        map.put("splitallowed", "Y".equals(article.get(38)) ? "true" : "false");
                    } else {
                        map.put("splitallowed", "N");
                    }
                    if (article.size() >= 40 && article.get(39) != null) {
                        map.put("negativeTender", "Y".equals(article.get(39)) ? "true" : "false");
                    } else {
                        map.put("negativeTender", "N");
                    }
                    if (article.size() >= 41 && article.get(40) != null) {
                        // The colour column is read by its text name through Colour.valueOf. A
                        // null column gives Colour.NOTSET.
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
                    // The price list starts empty and is filled by the second query.
                    List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
                    map.put("prices", prices);
                } else {
                    // This row repeats a known article for one more meccode link, so only that
                    // meccode is appended.
                    DomainObjectOverview meccodes = (DomainObjectOverview) map.get("meccodes");
                    meccodes.add(new DomainObjectOverview.Entry(((Integer) article.get(32)).intValue(),
                            ((Integer) article.get(33)).intValue(), (String) article.get(34)));
                }
            }
            // Clearing the row list releases the article rows before the larger price query runs.
            articles.clear();
            ids = articleIds.toString();
            // With no articles found, ids becomes null and the price query drops its article
            // filter. Every price row then fails the article lookup and is skipped.
            ids = ids.length() > 0 ? ids.substring(2) : null;
            // The column order here fixes the index layout read below: 0 article_id, 1 price id, 2
            // active, 3 to 38 number/name pairs, 39 to 58 price1 to price20, 59 price per unit, 60
            // fixed price, 61 to 80 pricemap1 to pricemap20, 81 to 91 flags and times, 92 and 93
            // tag, 94 to 96 tender article, 97 to 102 dd mode, terminal and waiter. Adding or
            // moving a column shifts every index after it.
            String sql = "SELECT salesarticleprices.article_id, salesarticleprices.id, salesarticleprices.is_active, "
                    + "sites.number, sites.name, menucards.number, menucards.name, vats.number, vats.name, vats_1.number, vats_1.name, vats_2.number, vats_2.name, "
                    + " documents.number, documents.name, documents_1.number, documents_1.name, documents_2.number, documents_2.name, documents_3.number, documents_3.name, documents_4.number, documents_4.name, coursedoc.number, coursedoc.name, "
                    + " vcoursedoc.number, vcoursedoc.name, virtualdocuments.number, virtualdocuments.name, virtualdocuments_1.number, virtualdocuments_1.name, virtualdocuments_2.number, virtualdocuments_2.name, virtualdocuments_3.number, virtualdocuments_3.name, virtualdocuments_4.number, virtualdocuments_4.name, "
                    + "stockarticles.number, stockarticles.name, "
                    + "salesarticleprices.price1, salesarticleprices.price2, salesarticleprices.price3, salesarticleprices.price4, salesarticleprices.price5, "
                    + "salesarticleprices.price6, salesarticleprices.price7, salesarticleprices.price8, salesarticleprices.price9, salesarticleprices.price10, "
                    + "salesarticleprices.price11, salesarticleprices.price12, salesarticleprices.price13, salesarticleprices.price14, salesarticleprices.price15, "
                    + "salesarticleprices.price16, salesarticleprices.price17, salesarticleprices.price18, salesarticleprices.price19, salesarticleprices.price20, "
                    + "salesarticleprices.price_per_unit, salesarticleprices.price_fixed, salesarticleprices.pricemap1, salesarticleprices.pricemap2, salesarticleprices.pricemap3, "
                    + "salesarticleprices.pricemap4, salesarticleprices.pricemap5, salesarticleprices.pricemap6, salesarticleprices.pricemap7, salesarticleprices.pricemap8, salesarticleprices.pricemap9, "
                    + "salesarticleprices.pricemap10, salesarticleprices.pricemap11, salesarticleprices.pricemap12, salesarticleprices.pricemap13, salesarticleprices.pricemap14, "
                    + "salesarticleprices.pricemap15, salesarticleprices.pricemap16, salesarticleprices.pricemap17, salesarticleprices.pricemap18, salesarticleprices.pricemap19, "
                    + "salesarticleprices.pricemap20, salesarticleprices.open_price, salesarticleprices.provision_free, salesarticleprices.rabatt_able, salesarticleprices.weighting_article, "
                    + "salesarticleprices.with_fax, salesarticleprices.show_tenders, salesarticleprices.cancellationreason, salesarticleprices.manual_printing, salesarticleprices.preparation_time, "
                    + "salesarticleprices.bon_delay, salesarticleprices.controlling_time, tags.number, tags.name, salesarticles.id, salesarticles.number, salesarticles.name, salesarticleddmodes.is_active, salesarticleddmodes.ddmode, terminals.number, terminals.name, waiters.number, waiters.name "
                    + " FROM ((((((((((((((((((((((SalesArticlePrices salesarticleprices "
                    + " LEFT OUTER JOIN Documents documents ON (salesarticleprices.organization_id = documents.organization_id) AND (salesarticleprices.bon1_id = documents.id)) "
                    + " JOIN Sites sites ON (salesarticleprices.organization_id = sites.organization_id) AND (salesarticleprices.site_id = sites.id)) "
                    + "JOIN MenuCards menucards ON (salesarticleprices.organization_id = menucards.organization_id) AND (salesarticleprices.menucard_id = menucards.id)) "
                    + "LEFT OUTER JOIN Vats vats_2 ON (salesarticleprices.vat3_id = vats_2.id) AND (salesarticleprices.organization_id = vats_2.organization_id)) LEFT OUTER JOIN Vats vats ON (salesarticleprices.vat1_id = vats.id) AND (salesarticleprices.organization_id = vats.organization_id)) "
                    + "LEFT OUTER JOIN Vats vats_1 ON (salesarticleprices.vat2_id = vats_1.id) AND (salesarticleprices.organization_id = vats_1.organization_id)) "
                    + " LEFT OUTER JOIN Documents documents_1 ON (salesarticleprices.bon2_id = documents_1.id) AND (salesarticleprices.organization_id = documents_1.organization_id)) "
                    + "LEFT OUTER JOIN Documents documents_2 ON (salesarticleprices.organization_id = documents_2.organization_id) AND (salesarticleprices.bon3_id = documents_2.id)) "
                    + " LEFT OUTER JOIN Documents documents_3 ON (salesarticleprices.bon4_id = documents_3.id) AND (salesarticleprices.organization_id = documents_3.organization_id)) "
                    + " LEFT OUTER JOIN Documents documents_4 ON (salesarticleprices.organization_id = documents_4.organization_id) AND (salesarticleprices.bon5_id = documents_4.id)) "
                    + " LEFT OUTER JOIN Documents coursedoc ON (salesarticleprices.organization_id = coursedoc.organization_id) AND (salesarticleprices.course_bon_id = coursedoc.id) "
                    + " LEFT OUTER JOIN VirtualDocuments vcoursedoc ON (salesarticleprices.organization_id = vcoursedoc.organization_id) AND (salesarticleprices.vcourse_bon_id = vcoursedoc.id) "
                    + " LEFT OUTER JOIN VirtualDocuments virtualdocuments ON (salesarticleprices.organization_id = virtualdocuments.organization_id) AND (salesarticleprices.vbon1_id = virtualdocuments.id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_1 ON (salesarticleprices.vbon2_id = virtualdocuments_1.id) AND (salesarticleprices.organization_id = virtualdocuments_1.organization_id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_2 ON (salesarticleprices.organization_id = virtualdocuments_2.organization_id) AND (salesarticleprices.vbon3_id = virtualdocuments_2.id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_3 ON (salesarticleprices.vbon4_id = virtualdocuments_3.id) AND (salesarticleprices.organization_id = virtualdocuments_3.organization_id)) "
                    + "LEFT OUTER JOIN VirtualDocuments virtualdocuments_4 ON (salesarticleprices.organization_id = virtualdocuments_4.organization_id) AND (salesarticleprices.vbon5_id = virtualdocuments_4.id)) "
                    + "LEFT OUTER JOIN StockArticles stockarticles ON (salesarticleprices.organization_id = stockarticles.organization_id) AND (salesarticleprices.stockarticle_id = stockarticles.id)) "
                    + "LEFT OUTER JOIN Tags_SalesArticlePrices tags_salesarticleprices ON (tags_salesarticleprices.organization2_id = salesarticleprices.organization_id) AND (tags_salesarticleprices.salesarticleprices_id = salesarticleprices.id)) "
                    + "LEFT OUTER JOIN Tags tags ON (tags_salesarticleprices.organization1_id = tags.organization_id) AND (tags_salesarticleprices.tag_id = tags.id)) "
                    + "LEFT OUTER JOIN TenderAssociation tenderassociation ON (tenderassociation.article_price_id = salesarticleprices.id) AND (tenderassociation.organization1_id = salesarticleprices.organization_id)) "
                    + "LEFT OUTER JOIN SalesArticles salesarticles ON (tenderassociation.tender_article_id = salesarticles.id) AND (tenderassociation.organization2_id = salesarticles.organization_id)) "
                    + "LEFT OUTER JOIN SalesArticleDDModes salesarticleddmodes ON (salesarticleddmodes.organization_id = salesarticleprices.organization_id) AND (salesarticleddmodes.salesarticle_id = salesarticleprices.article_id) AND (salesarticleddmodes.menucard_id = salesarticleprices.menucard_id) AND (salesarticleddmodes.site_id = salesarticleprices.site_id)) "
                    + "LEFT OUTER JOIN Waiters waiters ON (salesarticleddmodes.waiter_id = waiters.id) AND (salesarticleddmodes.organization_id = waiters.organization_id)) "
                    + "LEFT OUTER JOIN Terminals terminals ON (salesarticleddmodes.dd_id = terminals.id) AND (salesarticleddmodes.organization_id = terminals.organization_id)"
                    + " WHERE salesarticleprices.organization_id = " + appctx.getOrganizationId()
                    + (ids != null ? " AND salesarticleprices.article_id IN (" + ids + ")" : "")
                    + " ORDER BY salesarticleprices.article_id ASC ;";
            // The tag, tender and dd mode joins can return the same price several times, once per
            // tag or tender combination. The rows are ordered by article id.
            List<List<Object>> prices = appctx.getPersistencySession().executeJdbcQueryArray(sql);
            for (List<Object> price : prices) {
                // A price whose article is not in the result list is skipped.
                Map<String, Object> article = getArticleMap(list, (Integer) price.get(0));
                if (article == null) {
                    continue;
                }
                List<Map<String, Object>> priceList = (List<Map<String, Object>>) article.get("prices");
                // A price id seen before only merges its extra tag and tender into the existing
                // map.
                Map<String, Object> map = getArticlePriceMap(priceList, (Integer) price.get(1));
                if (map == null) {
                    // index starts at 0, so the first ++index reads column 1, the price id. Each
                    // pre-increment moves to the next column.
                    int index = 0;
                    map = new HashMap<String, Object>();
                    priceList.add(map);
                    map.put("id", price.get(++index));
                    map.put("active", "Y".equals(price.get(++index)) ? "true" : "false");
                    map.put("site.number", String.valueOf(price.get(++index)));
                    map.put("site.name", price.get(++index));
                    map.put("menucard.number", String.valueOf(price.get(++index)));
                    map.put("menucard.name", price.get(++index));
                    // For each number/name pair the number sits at index and the name at index +
                    // 1. The bare index++ after each block steps over the name, so the pair is
                    // skipped whole even when the number is null.
                    if (price.get(++index) != null) {
                        map.put("vat1.number", String.valueOf(price.get(index)));
                        map.put("vat1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("vat2.number", String.valueOf(price.get(index)));
                        map.put("vat2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("vat3.number", String.valueOf(price.get(index)));
                        map.put("vat3.name", price.get(index + 1));
                    }
                    index++;
                    // Documents: bon1 to bon5 and the course bon come from the Documents joins,
                    // columns 13 to 24.
                    if (price.get(++index) != null) {
                        map.put("bon1.number", String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    index++;
                    // The virtual documents write the same coursebon and bon keys with a "v_"
                    // prefix on the number. They are written after the real documents, so when
                    // both are set the virtual one wins.
                    if (price.get(++index) != null) {
                        map.put("coursebon.number", "v_" + String.valueOf(price.get(index)));
                        map.put("coursebon.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon1.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon1.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon2.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon2.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon3.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon3.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon4.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon4.name", price.get(index + 1));
                    }
                    index++;
                    if (price.get(++index) != null) {
                        map.put("bon5.number", "v_" + String.valueOf(price.get(index)));
                        map.put("bon5.name", price.get(index + 1));
                    }
                    index++;
                    // After the stock article pair index is 38, so price1 below reads column 39.
                    if (price.get(++index) != null) {
                        map.put("stockarticles.number", String.valueOf(price.get(index)));
                        map.put("stockarticles.name", price.get(index + 1));
                    }
                    index++;
                    // price1 and the price per unit are formatted with formatDouble4. The other
                    // prices use formatDouble.
                    map.put("price1",
                            formatDouble4(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price2",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price3",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price4",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price5",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price6",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price7",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price8",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price9",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price10",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price11",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price12",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price13",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price14",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price15",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price16",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price17",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price18",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price19",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("price20",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("priceperunit", formatDouble4(
                            MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    map.put("fixedprice",
                            formatDouble(MathImpl.getInstance().convert((Long) price.get(++index), format)));
                    // The pricemap columns are put into the map as raw values, with no conversion.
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
                    // Null preparation, bon delay and controlling times are exported as "0".
                    map.put("preparationtime",
                            price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("bondelay", price.get(++index) == null ? "0" : String.valueOf(price.get(index)));
                    map.put("controllingtime",
                            price.get(++index) == null ? "0" : String.valueOf(price.get(index)));

                    // Only the first row's tag is added here. Later rows of the same price add
                    // theirs in the else branch, with duplicates removed.
                    List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
                    map.put("tags", tags);
                    if (price.get(++index) != null) {
                        Map<String, Object> tag = new HashMap<String, Object>();
                        tags.add(tag);
                        tag.put("number", String.valueOf(price.get(index)));
                        tag.put("name", price.get(index + 1));
                    }
                    // This skips the tag name, so the next ++index reads the tender article id at
                    // column 94.
                    index++;

                    DomainObjectOverview tenders = new DomainObjectOverviewImpl();
                    map.put("tenderlist", tenders);
                    if (price.get(++index) != null) {
                        // A tender entry takes the id, number and name from columns 94 to 96.
                        tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(index)).intValue(),
                                ((Integer) price.get(index + 1)).intValue(), (String) price.get(index + 2)));
                    }
                    // These two steps skip the tender number and name, so the next ++index reads
                    // the dd mode active flag at column 97.
                    index++;
                    index++;
                    // The six dd fields are filled only when a SalesArticleDDModes row matched,
                    // that is when its active column is not null.
                    if (price.get(++index) != null) {
                        map.put("dd.active", "Y".equals(price.get(index)) ? "true" : "false");
                        map.put("dd.mode", price.get(++index));
                        map.put("dd.terminal.number", String.valueOf(price.get(++index)));
                        map.put("dd.terminal.name", price.get(++index));
                        map.put("dd.tapster.number", String.valueOf(price.get(++index)));
                        map.put("dd.tapster.name", price.get(++index));
                    }
                    // The price id keys the three per-price association queries below.
                    int id = ((Integer) price.get(1)).intValue();
                    // Each new price runs three more queries for its chain articles, tender
                    // exclusions and tender meccodes, each ordered by number.
                    List<List<Object>> chainarticles = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (ChainAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.chain_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    // An empty overview is always put in the map, so "chainlist" is present even
                    // when there are no chain articles.
                    DomainObjectOverview chains = new DomainObjectOverviewImpl();
                    map.put("chainlist", chains);
                    if (!chainarticles.isEmpty()) {
                        for (List<Object> art : chainarticles) {
                            chains.add(new DomainObjectOverview.Entry(((Integer) art.get(0)).intValue(),
                                    ((Integer) art.get(1)).intValue(), (String) art.get(2)));
                        }
                    }
                    chainarticles.clear();
                    List<List<Object>> tenderexclusions = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (TenderExclusiveAssociation chainassociation JOIN SalesArticles salesarticles ON (chainassociation.tender_article_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.article_price_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tenderexclusionlist = new DomainObjectOverviewImpl();
                    map.put("tenderexclusionlist", tenderexclusionlist);
                    if (!tenderexclusions.isEmpty()) {
                        for (List<Object> art : tenderexclusions) {
                            tenderexclusionlist.add(new DomainObjectOverview.Entry(
                                    ((Integer) art.get(0)).intValue(), ((Integer) art.get(1)).intValue(),
                                    (String) art.get(2)));
                        }
                    }
                    tenderexclusions.clear();
                    // Here the alias salesarticles stands for MecCodes, so the entries are
                    // meccodes, not sales articles.
                    List<List<Object>> tendermecs = appctx.getPersistencySession().executeJdbcQueryArray(
                            "SELECT salesarticles.id, salesarticles.number, salesarticles.name"
                                    + " FROM (TenderMecAssociation chainassociation JOIN MecCodes salesarticles ON (chainassociation.meccode_id = salesarticles.id) AND (chainassociation.organization2_id = salesarticles.organization_id)) JOIN SalesArticlePrices salesarticleprices ON (chainassociation.salesarticleprices_id = salesarticleprices.id) AND (chainassociation.organization1_id = salesarticleprices.organization_id)"
                                    + " WHERE (salesarticleprices.id = " + id + " AND salesarticleprices.organization_id = "
                                    + appctx.getOrganizationId() + ")" + " ORDER BY salesarticles.number ASC;");
                    DomainObjectOverview tendermeclist = new DomainObjectOverviewImpl();
                    map.put("tendermeclist", tendermeclist);
                    if (!tendermecs.isEmpty()) {
                        for (List<Object> art : tendermecs) {
                            tendermeclist.add(new DomainObjectOverview.Entry(
                                    ((Integer) art.get(0)).intValue(), ((Integer) art.get(1)).intValue(),
                                    (String) art.get(2)));
                        }
                    }
                    tendermecs.clear();
                } else {
                    // further joined rows of a known price only contribute extra tags and tenders
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
                    // Column 92 is the tag number. Tags are matched on their number as a string,
                    // so a tag seen on an earlier row is not added twice.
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
                    // Column 94 is the tender article id. Tenders are matched on their id, and a
                    // new one takes its number and name from columns 95 and 96.
                    if (price.get(94) != null) {
                        boolean found = false;
                        for (DomainObjectOverview.Entry tender : tenders) {
                            if (tender.getId() == ((Integer) price.get(94)).intValue()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            tenders.add(new DomainObjectOverview.Entry(((Integer) price.get(94)).intValue(),
                                    ((Integer) price.get(95)).intValue(), (String) price.get(96)));
                        }
                    }
                }
                // The price list is sorted again after every row, so it stays in
                // SalesArticlePriceComparator order whichever price changed last.
                Collections.sort(priceList, new SalesArticlePriceComparator());
            }
            prices.clear();
        } finally {
            // The application context is closed whether the queries succeed or throw.
            closeApplicationContext(appctx);
        }
        return list;
    }
}

package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.CancellationReasonDao;
import amadeus.branch.booking.impl.SplitJournalManager;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArticleCommandHandler implements CommandHandler {
    private boolean storeCancel(ApplicationContext appctx, AmadeusSession session,
                                BookingManager bm, TableHeader table, String id, long count,
                                Object priceobj, boolean check, int reason, String addinfoobj) {
        // The map acts as an out parameter: getArticle sets "plunumber" to true when the id was
        // matched as a PLU number.
        Map<String, Boolean> plunumber2entered = new HashMap<>();
        plunumber2entered.put("plunumber", false);
        SalesArticle article = getArticle(appctx, session, bm, id, plunumber2entered);
        if (article == null || article.getId() == 0) {
            return false;
        }

        String plulist = session.getPluList();
        // An empty PLU list is replaced by "0" before the PLU lookup.
        if (plulist.isEmpty()) {
            plulist = "0";
        }
        Long pricePerUnit = null;
        Integer pricelevel = null;
        // A PLU-specific price level is used only when the article was found through a PLU number.
        if (plunumber2entered.get("plunumber")) {
            PluNumber plu = article.getPluNumber(appctx, plulist, id);
            if (plu != null) {
                pricelevel = plu.getPriceLevel();
            }
        }

        // An entered price takes precedence over any stored price; it must be a string that
        // Double.parseDouble accepts, or parsing throws.
        if (priceobj != null) {
            double price = Double.parseDouble((String) priceobj);
            pricePerUnit = MathImpl.getInstance().convert(appctx, Double.valueOf(price));
        }

        Site site = session.getSite();
        MenuCard menucard = session.getMenucard(appctx);

        if (pricelevel == null) {
            pricelevel = session.getPriceLevel(appctx);
        }

        if (pricePerUnit == null) {
            pricePerUnit = article
                    .getPriceWithFallback(appctx, session, site.getId(),
                            menucard.getId(), pricelevel);
        }
        // No booking is made when neither an entered nor a stored price exists.
        if (pricePerUnit == null) {
            return false;
        }

        FinanceType finance = bm.getFinanceTypeCancellation(appctx);
        // Worked example: count 2, clearing factor -1, price 350 gives a balance of -700.
        long balance = count * finance.getClearingFactor() * pricePerUnit;
        TableData newtd = bm.prepareBooking(appctx, table, session);
        newtd.setFinanceType(finance);
        newtd.setArticle(article);
        newtd.setMenuCard(menucard);
        newtd.setSite(session.getStandardSite());
        newtd.setSituation(session.getOverrideSite());
        newtd.setCount(count);
        newtd.setPricePerUnit(pricePerUnit);
        newtd.setBalance(balance);
        PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance()
                .readByNumber(appctx, pricelevel);
        newtd.setPriceLevel(pl);
        int vatlevel = session.getVatLevel();
        newtd.setVat(article.getVatWithFallback(session, site.getId(), menucard.getId(),
                vatlevel));
        CancellationReason c =
                (CancellationReason) CancellationReasonDao.getInstance().readByNumber
                (appctx, reason);
        // An unknown reason number leaves the cancellation reason unset instead of failing.
        if (c != null) {
            newtd.setCancellationReason(c.getId());
        }
        newtd.setAdditionalInformation(addinfoobj);
        if (article.getFinanceType() != null && !article.getFinanceType()
                .isSales()) {
            newtd.setFinanceType(article.getFinanceType());
            // Articles with a non-sales finance type reverse the sign of count and amount
            newtd.setCount(-newtd.getCount());
            newtd.setAmount(-newtd.getAmount());
            newtd.setBalance(
                    newtd.getCount() * newtd.getFinanceType().getClearingFactor() * pricePerUnit);

        }
        if (newtd.getArticle().isQuantityControlActive()) {
            // The count is converted the same way as an entered price, so stock is kept in the
            // same units as prices.
            long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(newtd.getCount()));
            newtd.getArticle().setCurrentQuantity(
                    newtd.getArticle().getCurrentQuantity() + quantity);
            appctx.getPersistencySession().save(newtd.getArticle());
            appctx.getPersistencySession().flush();
        }
        boolean usehibernate = false;
        SalesArticlePrice price = article
                .getPriceWithFallback(session, menucard.getId(), site.getId());
        if (price != null && price.getChainArticles().size() > 0) {
            // Split up chain article
            usehibernate = true;
        }
        long refid = bm.storeBooking(appctx, session, newtd, usehibernate);
        if (refid != -1 && price != null && price.getChainArticles().size() > 0) {
            // Split up chain article
            Collection<SalesArticle> chainarticles = price.getChainArticles();
            for (SalesArticle chainarticle : chainarticles) {
                TableData chaindata = bm.prepareBooking(appctx, table, session);
                // Each chain row references the id of the previous stored booking, not always the
                // main one, because refid is reassigned after every chain booking.
                chaindata.setReferenceId(refid);
                chaindata.setFinanceType(bm.getFinanceTypeCancellation(appctx));
                chaindata.setArticle(chainarticle);
                chaindata.setMenuCard(menucard);
                chaindata.setSite(session.getStandardSite());
                chaindata.setSituation(session.getOverrideSite());
                chaindata.setCount(count);
                long chainprice = chainarticle
                        .getPriceWithFallback(appctx, session, site.getId(),
                                menucard.getId(), session.getPriceLevel(appctx));
                chaindata.setPricePerUnit(chainprice);
                chaindata.setBalance(count * finance.getClearingFactor() * chainprice);
                chaindata.setPriceLevel(pl);
                chaindata
                        .setVat(chainarticle
                                .getVatWithFallback(session, site.getId(), menucard
                                        .getId(), vatlevel));
                if (chaindata.getArticle().isQuantityControlActive()) {
                    long quantity = MathImpl.getInstance().convert
                            (appctx, Double.valueOf(chaindata.getCount()));
                    chaindata.getArticle()
                            .setCurrentQuantity(chaindata.getArticle().getCurrentQuantity() +
                                    quantity);
                    appctx.getPersistencySession().save(chaindata.getArticle());
                    appctx.getPersistencySession().flush();
                }
                refid = bm.storeBooking(appctx, session, chaindata, false);
            }
        }
        // Only the result of the last store decides success; an earlier chain booking returning -1
        // is not seen if a later one succeeds.
        return refid != -1;
    }

    /**
     * Rows are read by position: 0 number, 3 PLU number, 5 price, 6 article id; open price, fax
     * and weight flags are appended to the end of each matching row.
     */
    private void setArticleData(List<List<Object>> articles, int id, Long price,
                                String openprice, String withfax, String weight) {
        List<Integer> indexes = getArticleIndex(articles, id);
        if (indexes != null) {
            for (Integer index : indexes) {
                String plunumber = (String) articles.get(index).get(3);
                // A row without a PLU number takes the article number instead.
                if (plunumber == null) {
                    articles.get(index).set(3, articles.get(index).get(0));
                }
                Long articleprice = (Long) articles.get(index).get(5);
                if (articleprice == null) {
                    articles.get(index).set(5, price);
                }
                // These fields are appended on every call, so an article matched by several price
                // rows gets them more than once.
                articles.get(index).add(openprice);
                articles.get(index).add(withfax);
                articles.get(index).add(weight);
            }
        }
    }

    private List<Integer> getArticleIndex(List<List<Object>> articles, int id) {
        List<Integer> result = new ArrayList<>();
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                // Column 6 must hold a non-null Integer, or unboxing throws.
                int articleid = (Integer) articles.get(i).get(6);
                if (articleid == id) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Fills id2pricelevel and raises max2pricelevel's "max" entry, which must already be present;
     * returns distinct ids joined as "1,2,", with a trailing comma.
     */
    private String getArticleIds(List<List<Object>> articles, Map<Integer, Integer> id2pricelevel,
                                 Map<String, Integer> max2pricelevel) {
        List<String> articleids = new ArrayList<>();
        for (List<Object> detail : articles) {
            int index = 0;
            String number = (String) detail.get(index++);
            String name = (String) detail.get(index++);
            String displayname = (String) detail.get(index++);
            String type = (String) detail.get(index++);
            String plunumber = (String) detail.get(index++);
            BigInteger price = (BigInteger) detail.get(index++);
            Integer id = (Integer) detail.get(index++);
            if (!articleids.contains(id.toString())) {
                articleids.add(id.toString());
            }
            String sapricelevelstr = (String) detail.get(index++);
            // A null or "0" level means none is set; a PLU level processed after the article level
            // overwrites it for the same id.
            if (sapricelevelstr != null && !"0".equals(sapricelevelstr)) {
                Integer sapricelevel = Integer.parseInt(sapricelevelstr);
                id2pricelevel.put(id, sapricelevel);
                if (sapricelevel > max2pricelevel.get("max")) {
                    max2pricelevel.put("max", sapricelevel);
                }
            }
            String plupricelevelstr = (String) detail.get(index++);
            if (plupricelevelstr != null && !"0".equals(plupricelevelstr)) {
                Integer plupricelevel = Integer.parseInt(plupricelevelstr);
                id2pricelevel.put(id, plupricelevel);
                if (plupricelevel > max2pricelevel.get("max")) {
                    max2pricelevel.put("max", plupricelevel);
                }
            }
        }
        // With an empty article list this returns an empty string, which setArticlePrices treats
        // as nothing to price.
        String ids = "";
        for (String id : articleids) {
            ids += id + ",";
        }
        return ids;
    }

    private void setArticlePrices(ApplicationContext appctx, List<List<Object>> articles,
                                  Map<Integer, Integer> id2pricelevel, String articleids,
                                  int maxpricelevel, int pricelevel, Integer siteid,
                                  Integer menucardid) {
        // The id string arrives with a trailing comma, as built by getArticleIds; it is stripped
        // here, so an empty string means no rows and no query at all.
        if (!articleids.isEmpty()) {
            articleids = articleids.substring(0, articleids.length() - 1);
            String pricelevelcolumns = "";
            // Only columns up to the highest level in use are selected; with maxpricelevel 0 no
            // column is built and no query runs.
            for (int i = 1; i <= maxpricelevel; i++) {
                pricelevelcolumns = pricelevelcolumns + "price" + i + ",";
            }
            if (!pricelevelcolumns.isEmpty()) {
                pricelevelcolumns = pricelevelcolumns
                        .substring(0, pricelevelcolumns.length() - 1);
                String pricessql = "SELECT menucard_id, site_id, article_id, open_price, " +
                        "with_fax, weighting_article, " + pricelevelcolumns +
                        " FROM SalesArticlePrices WHERE organization_id = " +
                        appctx.getOrganizationId() +
                        " AND is_active = 'Y' AND menucard_id = " + menucardid +
                        " AND site_id = " + siteid + " AND article_id IN (" + articleids + ") ";
                // Each UNION branch adds a fallback where site or menu card is 0; when the given
                // id is already 0 that branch would only repeat the first query, so it is skipped.
                if (siteid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = " + menucardid + " AND site_id = 0 AND " +
                            "article_id IN (" + articleids + ") ";
                }
                if (menucardid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = 0 AND site_id = " + siteid + " AND " +
                            "article_id IN (" + articleids + ") ";
                }
                if (siteid > 0 && menucardid > 0) {
                    pricessql = pricessql + "UNION ";
                    pricessql = pricessql + "SELECT menucard_id, site_id, article_id, " +
                            "open_price, with_fax, weighting_article, " + pricelevelcolumns +
                            " FROM SalesArticlePrices WHERE organization_id = " +
                            appctx.getOrganizationId() + " AND is_active = 'Y' AND " +
                            "menucard_id = 0 AND site_id = 0 AND article_id IN (" +
                            articleids + ") ";
                }
                // Rows come back with specific site and menu card first and the 0 rows last;
                // setArticleData only fills a price that is still null, so the first row seen for
                // an article wins.
                pricessql = pricessql + "ORDER BY Site_id DESC, menucard_id DESC";
                List<List<Object>> prices = appctx.getPersistencySession()
                        .executeJdbcQueryArray(pricessql);
                if (prices != null && !prices.isEmpty()) {
                    for (List<Object> detail : prices) {
                        int index = 0;
                        Integer pricemenuid = (Integer) detail.get(index++);
                        Integer pricesiteid = (Integer) detail.get(index++);
                        Integer articleid = (Integer) detail.get(index++);
                        String openprice = (String) detail.get(index++);
                        String withfax = (String) detail.get(index++);
                        String weight = (String) detail.get(index++);
                        Long[] pricearray = new Long[maxpricelevel];
                        for (int j = 0; j < maxpricelevel; j++) {
                            pricearray[j] = (Long) detail.get(index++);
                        }
                        int articlepricelevel = pricelevel;
                        if (id2pricelevel.containsKey(articleid)) {
                            articlepricelevel = id2pricelevel.get(articleid);
                        }
                        // Price columns are price1..priceN, so level 3 reads pricearray[2]; a
                        // level of 0 or one above maxpricelevel would index outside the array.
                        Long price = pricearray[articlepricelevel - 1];
                        // A missing or zero price at the chosen level falls back to the first
                        // price level.
                        if (price == null || price == 0) {
                            price = pricearray[0];
                        }
                        setArticleData(articles, articleid, price, openprice, withfax, weight);
                    }
                }
            }
        }
    }

    /**
     * Runs backwards so removing a row does not shift the indexes still to be visited.
     */
    private void removeArticlesWithoutPrice(List<List<Object>> articles) {
        for (int i = articles.size() - 1; i >= 0; i--) {
            if (articles.get(i).get(5) == null) {
                articles.remove(i);
            }
        }
    }

    /**
     * Parses "from-until": "5" gives 5..5, "-5" gives 1..5, "5-" gives 5..Integer.MAX_VALUE; text
     * commands leave both at 0.
     */
    private void getNumberFromUntil(Command command, boolean text,
                                    Map<String, Integer> number2fromuntil) {
        int numberfrom = 0;
        int numberuntil = 0;
        if (!text) {
            int index = command.getId().indexOf("-");
            if (index == -1) {
                numberfrom = new Integer(command.getId());
                numberuntil = numberfrom;
            }
            else {
                if (index == 0) {
                    numberfrom = 1;
                }
                else {
                    numberfrom = new Integer(command.getId().substring(0, index));
                }
                if (index == command.getId().length() - 1) {
                    numberuntil = Integer.MAX_VALUE;
                }
                else {
                    numberuntil = new Integer(command.getId().substring(index + 1,
                            command.getId().length()));
                }
            }
        }
        number2fromuntil.put("from", numberfrom);
        number2fromuntil.put("until", numberuntil);
    }

    /**
     * An 'x' takes precedence over '*'; -1 means no count separator.
     */
    private int getCountIndex(String id) {
        int index = id.indexOf('x');
        if (index == -1) {
            index = id.indexOf('*');
        }
        return index;
    }

    private String insertExtendedInfo(String sql, String insertsql, boolean extendedinfo) {
        if (extendedinfo) {
            // Inserts the extra columns before every " FROM" in the SQL, including any in
            // subqueries.
            String result = sql.replace(" FROM", insertsql);
            return result;
        }
        return sql;
    }

    private boolean waiterNotallowedBook(ApplicationContext appctx, TableHeader table,
                                         Waiter waiter, AmadeusSession session, Command commando) {
        // Returns true only when splitting is active for an open table with a split id, the
        // article separation parameter is "Y", and the split is neither entirely from this table
        // nor from the master waiter nor limited to allowed articles.
        if(table==null||waiter==null) return false;
        if(table.getAccountingType()==AccountingType.OPENTABLE) {
            if(table.getSplitId() == null) {
                return false;
            } else {
                if ("Y".equals(session.getParameter(ParameterDefinition
                        .WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name()))) {
                    boolean orginTable = false;
                    Map<Integer, Integer> map = SplitJournalManager
                            .getInstance()
                            .isFromOriginTable(appctx, table, null, true);
                    if (map == null) return false;
                    // The split counts as coming from the origin table only if every mapped value
                    // equals this table's id; an empty map leaves the flag false.
                    for(Map.Entry<Integer, Integer> entry : map.entrySet())
                    {
                        Integer value = entry.getValue();
                        if(value.intValue() != table.getId()) {
                            orginTable = false;
                            break;
                        }
                        orginTable = true;
                    }
                    if(orginTable){
                        return false;
                    }
                    boolean mw = SplitJournalManager.getInstance()
                            .SplitFromMasterWaiter(appctx, table, table.getZCount());
                    if(mw) {
                        return false;
                    }
                    boolean onlyfromallowedArticles = SplitJournalManager.getInstance()
                            .splitonlyallowedArticles(appctx, table,
                                    table.getZCount(), false);
                    return !onlyfromallowedArticles;
                } else if ("Y".equals(session.getParameter(ParameterDefinition
                        .WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
                    return false;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}

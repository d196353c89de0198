package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ArticleCommandHandler implements CommandHandler {

 private Result[] searchMec(ApplicationContext appctx, AmadeusSession session, Command command, Site site,
                                             MenuCard menucard, boolean search, boolean extendedinfo, boolean text,
                                             String plulist, String name, Integer sessionpricelevel)
    {
        return searchMec(appctx, session, command, site, menucard, search, extendedinfo, text, plulist, name,
                         sessionpricelevel, false);
    }
    
  private Result[] searchMec(ApplicationContext appctx, AmadeusSession session, Command command, Site site,
                                             MenuCard menucard, boolean search, boolean extendedinfo, boolean text,
                                             String plulist, String name, Integer sessionpricelevel,
                                             boolean ignoreoffer)
    {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        
        // Holds the "from" and "until" numbers
        Map<String, Integer> number2fromuntil = new HashMap<String, Integer>();
        
        try
        {
            getNumberFromUntil(command, text, number2fromuntil);
        }
        catch (NumberFormatException ex)
        {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[]{ command.getId() }));
            sr.setParams(new Object[]{ command.getId() });
            
            return new Result[]{ sr };
        }
        
        extendedinfo = extendedinfo && Objects.equals(number2fromuntil.get("from"), number2fromuntil.get("until"));
        
        List<List<Object>> data = null;
        
        if (search)
        {
            if (text)
            {
                if ("Y".equals(command.getParams().get("mec mecgroup"))) // Searching menucards for menu card group
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mg.name LIKE '" + escapeLiteral(name) + "'");
                }
                else // Searching menu cards for specific menu card
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mc.name LIKE '" + escapeLiteral(name) + "'");
                }
            }
            else
            {
                if ("Y".equals(command.getParams().get("mec mecgroup"))) // Searching menucards for menu card group
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                          + "FROM MecCodes mc "
                            + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                          + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mg.number " + 
                              "BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                }
                else // Searching menu cards for specific menu card
                {
                    data = appctx.getPersistencySession().executeJdbcQueryArray(
                      insertExtendedInfo(
                        "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mc.meccodegroup_id, mg.name "
                        + "FROM MecCodes mc "
                          + "INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                        + "WHERE mc.organization_id = " + appctx.getOrganizationId() + " AND mc.visible = 'Y' AND mc.number " + 
                          "BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                }
            }
            
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale(), new Object[0]));
        }
        else
        {
            String offer = null;
            if (session.useMenucardOnly() && !ignoreoffer)
                offer = " INNER JOIN SalesArticlePrices salesarticleprices ON "
                          + "(SalesArticles.id = salesarticleprices.article_id) "
                          + "AND (salesarticleprices.is_active = 'Y') "
                          + "AND (SalesArticles.organization_id = salesarticleprices.organization_id) "
                          + "AND (salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + ") "
                          + "AND (salesarticleprices.site_id = " + session.getStandardSite().getId() + " )";
              
            // Get the articles of the given mec codes
            String xdata = null;
            if (text)
            {
                xdata = "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, "
                          + "SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND PriceLevels.is_active = 'Y' "
                            + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = "+appctx.getOrganizationId()+" "
                        + "AND SalesArticles.is_active = 'Y' "
                        + "AND SalesArticles.locked = 'N' "
                        + "AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + escapeLiteral(name) + "') "
                        + "UNION "
                        + "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)), "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PriceLevels.is_active = 'Y' "
                          + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "JOIN MecCodes_SalesArticles "
                          + "ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                          + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                          + "AND MecCodes_SalesArticles.meccodes_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + escapeLiteral(name) + "') "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                        + "AND SalesArticles.is_active = 'Y' "
                        + "AND SalesArticles.locked = 'N' "
                        + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                
                data = appctx.getPersistencySession().executeJdbcQueryArray(xdata);
            }
            else
            {
                xdata = "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, "
                          + "SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND PriceLevels.is_active = 'Y' "
                            + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = "+appctx.getOrganizationId()+" "
                          + "AND SalesArticles.is_active = 'Y' "
                          + "AND SalesArticles.locked = 'N' "
                          + "AND SalesArticles.meccode_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                        + "UNION "
                        + "SELECT "
                          + "CONCAT(CONVERT(SalesArticles.number,CHAR)), "
                          + "SalesArticles.name, "
                          + "SalesArticles.name_display, "
                          + "SalesArticles.type, "
                          + "CONCAT(CONVERT(PluNumbers.number,CHAR)), "
                          + "null, "
                          + "SalesArticles.id, "
                          + "CONCAT(CONVERT(PriceLevels.number,CHAR)), "
                          + "CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), "
                          + "SalesArticles.is_active, SalesArticles.version, "
                          + "PluNumbers.is_active, "
                          + "quantity_control_active, "
                          + "current_quantity, "
                          + "notification_quantity, "
                          + "SalesArticles.priority, "
                          + "SalesArticles.colour, "
                          + "meccodes.number, "
                          + "meccodes.name "
                        + "FROM SalesArticles " + (offer == null ? "" : offer)
                        + "LEFT JOIN PriceLevels "
                          + "ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PriceLevels.is_active = 'Y' "
                          + "AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers "
                          + "ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND PluNumbers.is_active = 'Y' "
                          + "AND SalesArticles.organization_id = PluNumbers.organization_id "
                          + "AND SalesArticles.id = PluNumbers.article_id "
                          + "AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes "
                          + "ON salesarticles.organization_id = meccodes.organization_id  "
                          + "AND salesarticles.meccode_id = meccodes.id "
                        + "JOIN MecCodes_SalesArticles "
                          + "ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                          + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                          + "AND MecCodes_SalesArticles.meccodes_id IN "
                            + "(SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                          + "AND SalesArticles.is_active = 'Y' "
                          + "AND SalesArticles.locked = 'N' "
                          + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                    
                data = appctx.getPersistencySession().executeJdbcQueryArray(xdata);
            }
            
            if (session.useMenucardOnly() && (data == null || data.size() == 0))
            {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                
                sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), new Object[]{session.getMenucard(appctx).getName(), session.getSite().getName()}));
                
                return new Result[]{ sr };
            }
            
            if (data != null && !data.isEmpty()) 
            {
                // Get prices for all articles
                int maxpricelevel = sessionpricelevel;
                Map<Integer, Integer> id2pricelevel = new HashMap<Integer, Integer>();
                Map<String, Integer> max2pricelevel = new HashMap<String, Integer>();
                max2pricelevel.put("max", maxpricelevel);
                
                String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                maxpricelevel = max2pricelevel.get("max");
                
                if (session.useMenucardOnly())
                    setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, session.getStandardSite().getId(), menucard.getId());
                else
                    setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                
                // Get the mec code group information for each article
                List<List<Object>> entries = 
                        appctx.getPersistencySession().executeJdbcQueryArray(
                        "SELECT " +
                            "salesarticles.id, " +
                            "meccodegroups.number, " +
                            "meccodegroups.name, " +
                            "meccodes.number, " +
                            "meccodes.name, " +
                            "meccodes_1.number " +
                        "FROM " +
                            "(((SalesArticles salesarticles JOIN " +
                            "MecCodes meccodes " +
                                "ON (salesarticles.organization_id = meccodes.organization_id) " +
                                "AND (salesarticles.meccode_id = meccodes.id)) JOIN " + 
                            "MecCodeGroups meccodegroups " +
                                "ON (meccodes.meccodegroup_id = meccodegroups.id) " +
                                "AND (meccodes.organization_id = meccodegroups.organization_id)) JOIN " +
                            "MecCodes_SalesArticles meccodes_salesarticles " +
                                "ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) " +
                                "AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) JOIN " +
                            "MecCodes meccodes_1 " +
                                "ON (meccodes_salesarticles.meccodes_id = meccodes_1.id) " +
                                "AND (meccodes_salesarticles.organization1_id = meccodes_1.organization_id) " +
                        "WHERE (salesarticles.id IN (" + articleids.substring(0, articleids.length()-1) + ")) " +
                            "AND (salesarticles.organization_id = " + appctx.getOrganizationId() + ");");
                
                for (List<Object> entry : entries)
                {
                    boolean isFirst = true;
                    for (List<Object> article : data)
                    {
                        if (article.get(5) != null)
                        {
                            if (article.get(5).equals(entry.get(0)))
                            {
                                if (isFirst) // The first matching article gets the group information
                                {
                                    article.add(String.valueOf(entry.get(1)));
                                    article.add(entry.get(2));
                                    article.add(String.valueOf(entry.get(3)));
                                    article.add(entry.get(4));
                                    article.add(String.valueOf(entry.get(5)));
                                    
                                    isFirst = false;
                                }
                                else // Append the mec code number to the last field
                                {
                                    article.set(article.size()-1, article.get(article.size()-1) + ", " + String.valueOf(entry.get(5)));
                                }
                            }
                        }
                    }
                }
                
                // Remove items from list that have no price
                removeArticlesWithoutPrice(data);
            }

            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_ARTICLE_LIST.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_ARTICLE_LIST.getLongText(appctx.getLocale(), new Object[0]));
        }

        sr.setParams(new Object[]{ null, data });
        
        return new Result[]{ sr };
    }
    
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}

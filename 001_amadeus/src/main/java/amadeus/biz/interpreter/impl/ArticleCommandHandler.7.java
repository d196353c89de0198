package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.PagerStaffHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.model.Section;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class ArticleCommandHandler implements CommandHandler {

    public enum BOOKMENU {
        NORMAL,
        MENU_MAIN,
        MENU_ARTICLE
    }

    /**
     * Opens an article request and routes it to the matching search, listing or booking branch.
     */
    private Result[] openArticle(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        boolean search = "Y".equals(command.getParams().get("search"));
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        if (session != null && (search || session.getWaiter() != null)) {
            if (!session.isTerminalOpen()) {
                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), session.getTerminal().getNumber()));
                result.setParams(new Object[]{command.getId(), "syntax"});
                return new Result[]{result};
            }
            else if (!search && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name())) && session.getTable() == null) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
                sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            else if (!search && session.isProtectedStation()) {
                // On a protected station only the table's waiter or waiter team may book
                if (session.getWaiter() != null && session.getTable() != null && (session.getWaiter().getTeam() == null && session.getTable().getWaiterTeam() == null)) {
                    if (session.getWaiter() != null && (session.getWaiter().getId() != session.getTable().getWaiter().getId())) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
                        sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(), session.getTable().getTableNumber(), session.getWaiter().getName()));
                        return new Result[]{sr};
                    }
                }
                else if (session.getWaiter() != null && session.getTable() != null && (session.getWaiter().getTeam() != session.getTable().getWaiterTeam())) {
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
                    sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(), session.getTable().getTableNumber(), session.getWaiter().getName()));
                    return new Result[]{sr};
                }
            }

            Site site = session.getSite();
            MenuCard menucard = session.getMenucard(appctx);
            String plulist = session.getPluList();
            if (plulist.isEmpty()) {
                plulist = "0";
            }
            Integer sessionpricelevel = session.getPriceLevel(appctx);
            boolean text = "Y".equals(command.getParams().get("text"));
            String name = command.getId().toUpperCase();
            if (name.startsWith("\"")) {
                name = name.substring(1);
            }
            if (name.endsWith("\"")) {
                name = name.substring(0, (name.length() - 1));
            }
            boolean extendedinfo = "Y".equals(command.getParams().get("extendedinfo")) && !name.isEmpty();
            // Escape backslashes and quotes before the name is put into SQL literals
            name = name.replace("\\", "\\\\").replace("'", "''");

            // Sanity: search with no parameters
            if (search && command.getParams().size() == 1) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{""});
                return new Result[]{sr};
            }

            //Respect Parametrsation iff table is opened, does not apply for tableMarkers (*, .) or split tables.
            if (session.isGuestNumber4Tablemandatory() && session.getTable() != null && session.getTable().getSplitId() == null && !session.getTable().getTableNumber().equals("*") && !session.getTable().getTableNumber().equals(".")
                    && (session.getTable().getNumberOfAdults() == 0 && session.getTable().getNumberOfInfants() == 0 && session.getTable().getNumberOfKids() == 0)) {
                Section functionList = GuestNumberHandler.getFunctioList(session.getTable().getTableNumber());
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PERSONS.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{"", functionList});
                return new Result[]{sr};
            }

            //Respect Parametrsation iff table is opened, does not apply for tableMarkers (*, .) or split tables.
            if (session.isPagerNumber4Tablemandatory() && session.getTable() != null && session.getTable().getSplitId() == null && !session.getTable().getTableNumber().equals("*") && !session.getTable().getTableNumber().equals(".")
                    && (session.getTable().getPagerNumber() == null)) {
                Section functionList = PagerStaffHandler.getInstance().getFunctioList(session.getTable().getTableNumber());
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NEED_NUMBER_PAGER.getLongText(appctx.getLocale(), ""));
                sr.setParams(new Object[]{"", functionList});
                return new Result[]{sr};
            }

            if (waiterNotallowedBook(appctx, session.getTable(), session.getWaiter(), session, command)) {
                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText(appctx.getLocale()));
                return new Result[]{sr};
            }
            // amclass <xyz>
            else if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null) {
                // amclass xyz article / amc xyz article
                if ("Y".equals(command.getParams().get("article"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amsearch xyz article
                    if (search) {
                        // amclass name text
                        if (text) {
                            // amclass name mec
                            if ("Y".equals(command.getParams().get("article mec"))) {
                                // Find all articles belonging to a meccode
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND UPPER(MecCodes.name) LIKE '" + name + "' )"
                                        + " UNION "
                                        + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                        + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                        + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND UPPER(MecCodes.name) LIKE '" + name + "' ) "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                            }
                            // amclass name article text
                            else {
                                String sql = "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " "
                                        + "AND SalesArticles.name LIKE '" + name + "' "
                                        + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END";
                                data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                            }
                        }
                        // amclass 0-9 article
                        else {
                            // amclass 0-9 article mec
                            if ("Y".equals(command.getParams().get("article mec"))) {
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                        + "UNION "
                                        + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + " INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                        + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                        + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                            }
                            // amclass 0-9 article
                            else {
                                data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                        + "meccodes.number, meccodes.name "
                                        + "FROM SalesArticles "
                                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                        + " AND salesarticles.meccode_id = meccodes.id "
                                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", SalesArticles.description, SalesArticles.image, SalesArticles.description1, "
                                        + "SalesArticles.description2, SalesArticles.description3, SalesArticles.description4, SalesArticles.description5 FROM", extendedinfo));
                            }
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass name article
                    else {
                        // amclass name article text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.name LIKE '" + name + "' "
                                    + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        // amclass 0-9 article
                        else {
                            String sql = "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber";
                            data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, 0, 0);
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("search tender"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amsearch tenderart name
                    if (text) {
                        // amlcass name mec
                        if ("Y".equals(command.getParams().get("search tender mec"))) {
                            // Find all articles belonging to a meccode
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.name LIKE '" + name + "') "
                                    + "UNION "
                                    + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                    + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                    + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND MecCodes.name LIKE '" + name + "') "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        // amlcass name  article text
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.name LIKE '" + name + "' "
                                    + "ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                    }
                    // amlcass 0-9  article
                    else {
                        if ("Y".equals(command.getParams().get("search tender mec"))) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' "
                                    + "AND SalesArticles.meccode_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                    + "UNION "
                                    + "SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "JOIN MecCodes_SalesArticles ON MecCodes_SalesArticles.salesarticles_id = SalesArticles.id "
                                    + "AND MecCodes_SalesArticles.organization1_id = " + appctx.getOrganizationId() + " "
                                    + "AND MecCodes_SalesArticles.meccodes_id IN (SELECT id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ") "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                        }
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.type = 'TENDER' AND SalesArticles.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", SalesArticles.description, SalesArticles.image, SalesArticles.description1, "
                                            + "SalesArticles.description2, SalesArticles.description3, SalesArticles.description4, SalesArticles.description5 FROM", extendedinfo));
                        }
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    sr.setParams(new Object[]{null, data});
                }
                // amclass mec 'description'
                else if ("Y".equals(command.getParams().get("mec"))) {
                    return searchMec(appctx, session, command, site, menucard, search, extendedinfo, text, plulist, name, sessionpricelevel);
                }
                // amclass meccodegroup <10?> or amc mecgroup <10?>
                else if ("Y".equals(command.getParams().get("mecgroup"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass meccodegroup <10?> search
                    if (search) {
                        // amclass meccodegroup <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version, description, image, colour "
                                    + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND name LIKE '" + name + "'");
                        }
                        // amloder meccodegroup <10?>
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version, description, image, colour "
                                    + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass meccodegroup <10?> normal
                    else {
                        String offer = null;
                        if (session.useMenucardOnly()) {
                            offer = "(SELECT DISTINCT meccodes_salesarticles.meccodes_id FROM (MecCodes_SalesArticles meccodes_salesarticles INNER JOIN SalesArticles salesarticles ON (meccodes_salesarticles.organization2_id =  salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)) "
                                    + "INNER JOIN SalesArticlePrices salesarticleprices ON  (salesarticleprices.organization_id = salesarticles.organization_id)\tAND (salesarticleprices.article_id = salesarticles.id) "
                                    + "WHERE salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + " AND salesarticleprices.site_id = " + session.getStandardSite().getId() + " AND salesarticleprices.is_active = 'Y' )";

                        }
                        String sql;
                        if (text) {
                            sql = "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mg.number, mg.name, mc.description, mc.image "
                                    + " FROM MecCodes mc "
                                    + " INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id) "
                                    + " WHERE mc.organization_id = " + appctx.getOrganizationId()
                                    + " AND mc.visible = 'Y' AND mc.is_active = 'Y' "
                                    + " AND mg.name LIKE '" + name + "' " + ((offer == null) ? "" : " AND mc.id IN " + offer);
                        }
                        else {
                            sql = "SELECT mc.number, mc.name, mc.is_active, mc.version, mc.colour, mg.number, mg.name, mc.description, mc.image "
                                    + " FROM MecCodes mc "
                                    + " INNER JOIN MecCodegroups mg ON (mc.meccodegroup_id = mg.id) AND (mc.organization_id = mg.organization_id)"
                                    + " WHERE mc.organization_id = " + appctx.getOrganizationId()
                                    + " AND mc.visible = 'Y'"
                                    + " AND mg.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + ((offer == null) ? "" : " AND mc.id IN " + offer);
                        }
                        data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                        if (session.useMenucardOnly() && (data == null || data.size() == 0)) {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                            sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), session.getMenucard(appctx).getName(), session.getSite().getName()));
                            return new Result[]{sr};
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass cat <10?> or amc cat <10?>
                else if ("Y".equals(command.getParams().get("cat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass cat <10?> search
                    if (search) {
                        // amclass cat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass cat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass cat <10?> normal
                    else {

                        // amclass cat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND category_id IN (SELECT id from Categories where organization_id = " + appctx.getOrganizationId() + " AND UPPER(name) LIKE '" + name + "'))");
                        }
                        // amclass cat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND category_id IN (SELECT id from Categories where organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + "))");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass detailcat <10?> or amc detailcat <10?>
                else if ("Y".equals(command.getParams().get("detailcat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass detailcat <10?> search
                    if (search) {
                        // amclass detailcat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass detailcat <number/0-9?> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass detailcat <10?>
                    else {
                        // amclass detailcat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "')");
                        }
                        // amclass detailcat <10?> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' AND SalesArticles.detailcategory_id IN (SELECT id from DetailCategories where organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + ")");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass grosscat <10?> or amc grosscat <10?>
                else if ("Y".equals(command.getParams().get("grosscat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass grosscat <10?> search
                    if (search) {
                        // amclass grosscat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass grosscat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass grosscat <10?> normal
                    else {
                        // amclass grosscat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND grosscategory_id IN (SELECT id FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'))");
                        }
                        // amclass grosscat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                                    + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                                    + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                                    + "meccodes.number, meccodes.name "
                                    + "FROM SalesArticles "
                                    + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                                    + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                                    + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                                    + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                                    + " AND salesarticles.meccode_id = meccodes.id "
                                    + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' "
                                    + "AND SalesArticles.detailcategory_id IN (SELECT id FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND grosscategory_id IN (SELECT id FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until") + "))");
                        }
                        // Remove articles with no price
                        if (data != null && !data.isEmpty()) {
                            // Get the prices for all articles
                            Integer maxpricelevel = sessionpricelevel;
                            Map<Integer, Integer> id2pricelevel = new HashMap<>();
                            Map<String, Integer> max2pricelevel = new HashMap<>();
                            max2pricelevel.put("max", maxpricelevel);
                            // Put the article ids of all articles in a list
                            String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                            maxpricelevel = max2pricelevel.get("max");
                            // Fill the lists with prices
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                            removeArticlesWithoutPrice(data);
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_GROSSCAT_ARTICLE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_GROSSCAT_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass waiter <10?> or amc waiter <10?>
                else if ("Y".equals(command.getParams().get("waiter"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass waiter <10?> search
                    if (search) {
                        // amclass waiter <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "'");
                        }
                        // amclass waiter <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass waiter <10?> normal
                    else {
                        // amclass waiter <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND name LIKE '" + name + "'");
                        }
                        // amclass waiter <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass financecat <10?> or amc financecat <10?>
                else if ("Y".equals(command.getParams().get("financecat"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass financecat <10?> search
                    if (search) {
                        // amclass financecat <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND name LIKE '" + name + "' AND number >= 20");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));

                        }
                        // amclass financecat <number> finance/search
                        else // if the from and until are same, search for finance types
                        if (number2fromuntil.get("from") == number2fromuntil.get("until")) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id "
                                    + "FROM FinanceTypes "
                                    + "LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " "
                                    + "AND FinanceTypes.category_id = (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceCategories.number = " + number2fromuntil.get("from")
                                    + ")", ", FinanceTypes.description, FinanceTypes.image FROM", extendedinfo));
                            command.getParams().remove("financecat");
                            command.getParams().put("finance", "Y");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                    }
                    // amclass financecat <10?> normal
                    else {
                        // amclass financecat <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND name LIKE '" + name + "' AND number >= 20");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <number>
                        else // if the from and until are same, search for finance types
                        if (number2fromuntil.get("from") == number2fromuntil.get("until")) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.is_active = 'Y' "
                                    + "AND FinanceTypes.category_id = (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceCategories.number = " + number2fromuntil.get("from")
                                    + ")");
                            command.getParams().remove("financecat");
                            command.getParams().put("finance", "Y");
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                        }
                        // amclass financecat <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                        }
                    }
                    sr.setParams(new Object[]{null, data});
                }
                //	amclass finance <nr>
                else if ("Y".equals(command.getParams().get("finance"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass finance <10?> search
                    if (search) {
                        // amclass finance <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.name LIKE '" + name + "' "
                                    + "AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        // amclass finance <number>, search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' "
                                    + "OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))", ", FinanceTypes.description, FinanceTypes.image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass finance <10?> normal
                    else {
                        // amclass finance <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.is_active = 'Y' "
                                    + "AND FinanceTypes.name LIKE '" + name + "' "
                                    + "AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        // amclass finance <number>, normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                                    + "FinancialServiceProviderAssociation.financetype_id, "
                                    + "fcat.number, fcat.name, fcat.cattype "
                                    + "FROM FinanceTypes "
                                    + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) "
                                    + "AND (FinanceTypes.organization_id = fcat.organization_id) "
                                    + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                                    + "WHERE FinanceTypes.organization_id = " + appctx.getOrganizationId() + " "
                                    + "AND FinanceTypes.is_active = 'Y' AND FinanceTypes.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until")
                                    + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                                    + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                                    + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("pricelevel"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass pricelevel <10?> search
                    if (search) {
                        // amclass pricelevel <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.name LIKE '" + name + "'");
                        }
                        // amclass pricelevel <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass pricelevel <10?> normal
                    else {
                        // amclass pricelevel <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.name LIKE '" + name + "'");
                        }
                        // amclass pricelevel <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                else if ("Y".equals(command.getParams().get("sortorder"))) {
                    Map<String, Integer> number2fromuntil = new HashMap<>();
                    try {
                        getNumberFromUntil(command, text, number2fromuntil);
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    // Get only extended information if it is a single search
                    extendedinfo = extendedinfo && number2fromuntil.get("from") == number2fromuntil.get("until");

                    List<List<Object>> data = null;
                    // amclass sortorder <10?> search
                    if (search) {
                        // amclass sortorder <description> text/search
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.name LIKE '" + name + "'");
                        }
                        // amclass sortorder <0-9> search
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray(insertExtendedInfo("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"), ", description, image FROM", extendedinfo));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.getLongText(appctx.getLocale()));
                    }
                    // amclass sortorder <10?> normal
                    else {
                        // amclass sortorder <description> text
                        if (text) {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y' AND SortOrders.name LIKE '" + name + "'");
                        }
                        // amclass sortorder <number> normal
                        else {
                            data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y' AND SortOrders.number BETWEEN " + number2fromuntil.get("from") + " AND " + number2fromuntil.get("until"));
                        }
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.getLongText(appctx.getLocale()));
                    }
                    sr.setParams(new Object[]{null, data});
                }
                // amclass seller +/-<0-9> where the value is the number of sellers to display
                // a positive value lists the most sold articles first, a negative one the least sold
                else if ("Y".equals(command.getParams().get("seller"))) {
                    String ascdesc;
                    int count = 0;
                    try {
                        count = Integer.parseInt(command.getId());
                        ascdesc = (count > 0) ? "DESC" : "ASC";
                    }
                    catch (NumberFormatException nfe) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    List<List<Object>> data = null;
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)), SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, priority, priorCONCAT(CONVERT(SUM(TableData.count * FinanceTypes.clearing_factor),CHAR)) FROM TableData "
                            + "JOIN SalesArticles ON SalesArticles.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.id = TableData.article_id "
                            + "JOIN FinanceTypes ON FinanceTypes.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.id = TableData.financetype_id "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " "
                            + "AND SalesArticles.organization_id = PluNumbers.organization_id AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "WHERE TableData.organization_id = " + appctx.getOrganizationId() + " AND TableData.financetype_id IN(1, 10, 11) "
                            + "GROUP BY TableData.article_id "
                            + "ORDER BY SUM(TableData.count * FinanceTypes.clearing_factor) " + ascdesc + " LIMIT " + (Math.abs(count)));
                    // Remove articles without price
                    if (data != null && !data.isEmpty()) {
                        // Get the prices for all articles
                        Integer maxpricelevel = sessionpricelevel;
                        Map<Integer, Integer> id2pricelevel = new HashMap<>();
                        Map<String, Integer> max2pricelevel = new HashMap<>();
                        max2pricelevel.put("max", maxpricelevel);
                        // Put the article ids of all articles in a list
                        String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                        maxpricelevel = max2pricelevel.get("max");
                        // Fill the lists with prices
                        setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                        removeArticlesWithoutPrice(data);
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SELLER_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SELLER_ARTICLE_LIST.getLongText(appctx.getLocale()));
                    sr.setParams(new Object[]{null, data});
                }

                //booking
                else {
                    if ("Y".equals(command.getParams().get("plu"))) {
                        if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.getLongText(appctx.getLocale()));
                            return new Result[]{sr};
                        }
                        String id = command.getId();
                        String countstr = "1";
                        int index = getCountIndex(id);
                        if (index != -1) {
                            countstr = id.substring(0, index);
                            id = id.substring(index + 1);
                        }
                        String financeobj = (String) command.getParams().get("finance");
                        String pricelevelobj = (String) command.getParams().get("pricelevel");
                        String weightobj = (String) command.getParams().get("weight");
                        String priceobj = (String) command.getParams().get("price");
                        String sortorderobj = (String) command.getParams().get("sortorder");
                        String foridobj = (String) command.getParams().get("for id");
                        String addinfoobj = StringUtils.trimToNull((String) command.getParams().get("addinfo"));
                        if (addinfoobj != null) {
                            try {
                                addinfoobj = new String(Base64.decode(addinfoobj), "UTF-8");
                            }
                            catch (Exception ex) {
                                addinfoobj = null;
                            }
                        }
                        boolean onhold = "Y".equalsIgnoreCase((String) command.getParams().get("onhold"));
                        boolean isinactive = "Y".equalsIgnoreCase((String) command.getParams().get("isinactive"));
                        return book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, null, BOOKMENU.NORMAL, false);
                    }
                    else if ("Y".equals(command.getParams().get("menu"))) {
                        return bookMenu(appctx, session, command, site, menucard, plulist);
                    }
                    else if ("Y".equals(command.getParams().get("tender"))) {
                        // Booking of multiple articles given in quotes and separated by |
                        if (command.getId().startsWith("\"") && command.getId().endsWith("\"")) {
                            if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.PLU_ALLOWED.name()))) {
                                sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.toString());
                                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_NOT_ALLOWED.getLongText(appctx.getLocale()));
                                return new Result[]{sr};
                            }
                            Result[] result = new Result[]{sr};
                            String financeobj;
                            String pricelevelobj;
                            String weightobj;
                            String priceobj;
                            String sortorderobj;
                            String addinfoobj;
                            String id;
                            int index;
                            String countstr;
                            boolean onhold;
                            boolean isinactive;
                            String foridobj = (String) command.getParams().get("for id");
                            Map<String, TableData> refid = new HashMap<>();
                            long maincount = 1;
                            String articlename = "";
                            if (foridobj == null) {
                                CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                                TableData[] tabledata = session.getTable().getDataFromDB(appctx);
                                TableData lasttd = cm.getLastTableDataNotCanceledNotPrinted(session.getWaiter().getId(), tabledata);
                                if (lasttd == null) {
                                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                                    sr.setParams(new Object[]{command.getId()});
                                    return new Result[]{sr};
                                }
                                articlename = lasttd.getArticle().getName();
                                maincount = lasttd.getCount();
                                refid.put("set", lasttd);
                                command.getParams().put("previousid", lasttd.getId());
                            }
                            String[] articles = command.getId().replaceAll("\"", "").trim().split("\\|");
                            for (String article : articles) {
                                article = article.trim();
                                id = getId(article);
                                countstr = "1";
                                index = getCountIndex(id);
                                if (index != -1) {
                                    countstr = id.substring(0, index);
                                    id = id.substring(index + 1);
                                }
                                try {
                                    countstr = String.valueOf(maincount * Long.parseLong(countstr));
                                }
                                catch (NumberFormatException nfe) {
                                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), countstr));
                                    sr.setParams(new Object[]{countstr});
                                    return new Result[]{sr};
                                }
                                financeobj = getValue(article, "finance");
                                pricelevelobj = getValue(article, "pricelevel");
                                weightobj = getValue(article, "weight");
                                priceobj = getValue(article, "price");
                                sortorderobj = getValue(article, "sortorder");
                                addinfoobj = getValue(article, "addinfo");
                                onhold = "Y".equalsIgnoreCase(getValue(article, "onhold"));
                                isinactive = "Y".equalsIgnoreCase(getValue(article, "isinactive"));
                                if (addinfoobj != null) {
                                    try {
                                        addinfoobj = new String(Base64.decode(addinfoobj), "UTF-8");
                                    }
                                    catch (Exception ex) {
                                        addinfoobj = null;
                                    }
                                }
                                result = book(appctx, session, menucard, site, plulist, command, id, countstr, financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, onhold, isinactive, refid, BOOKMENU.NORMAL, false);
                                if (result[0].getCode() != Code.SUCCESS) {
                                    return result;
                                }
                            }
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_TENDER_BOOK_OK.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_TENDER_BOOK_OK.getLongText(appctx.getLocale(), articlename));
                            sr.setParams(new Object[]{articlename});
                            result = new Result[]{sr};
                            return result;
                        }
                        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
                        DataAccessObject salesarticledao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
                        SalesArticle article = null;
                        int number = 0;
                        try {
                            article = bm.getArticle(appctx, command.getId(), plulist);
                            if (article == null) {
                                number = Integer.parseInt(command.getId());
                                article = (SalesArticle) salesarticledao.readByNumber(appctx, number);
                            }
                            else {
                                number = PluNumberManagerImpl.getInstance().getPluNumber(appctx, command.getId(), plulist);
                            }
                        } catch (NumberFormatException exc) {
                            article = (SalesArticle) salesarticledao.readByName(appctx, command.getId());
                        }
                        if (article != null && article.getId() != 0 && article.isActive()) {
                            command.getParams().put("coursecompilation", BookingManagerImpl.getInstance().getTenderSection(appctx, session, 1L, article, menucard, site));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), article.getName()));
                            sr.setParams(new Object[]{command.getId(), article.getName()});
                            return new Result[]{sr};
                        }
                        else {
                            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(), command.getAction());
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), number));
                            return new Result[]{sr};
                        }
                    }
                }
            }
            // amclass article without id: all articles
            else if ("Y".equals(command.getParams().get("article"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour,meccodes.number,meccodes.name "
                            + "FROM SalesArticles "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                            + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                            + " AND salesarticles.meccode_id = meccodes.id "
                            + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                            + " ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                            + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                            + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                            + "meccodes.number, meccodes.name "
                            + "FROM SalesArticles "
                            + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                            + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND PluNumbers.is_active = 'Y' AND SalesArticles.organization_id = PluNumbers.organization_id "
                            + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                            + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                            + " AND salesarticles.meccode_id = meccodes.id "
                            + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                            + " AND SalesArticles.is_active = 'Y' AND SalesArticles.locked = 'N' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                    // Remove articles with no price
                    if (data != null && !data.isEmpty()) {
                        // Get the prices for all articles
                        Integer maxpricelevel = sessionpricelevel;
                        Map<Integer, Integer> id2pricelevel = new HashMap<>();
                        Map<String, Integer> max2pricelevel = new HashMap<>();
                        max2pricelevel.put("max", maxpricelevel);
                        // Put the article ids of all articles in a list
                        String articleids = getArticleIds(data, id2pricelevel, max2pricelevel);
                        maxpricelevel = max2pricelevel.get("max");
                        // Fill the lists with prices
                        if (session.useMenucardOnly()) {
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, session.getStandardSite().getId(), menucard.getId());
                        }
                        else {
                            setArticlePrices(appctx, data, id2pricelevel, articleids, maxpricelevel, sessionpricelevel, site.getId(), menucard.getId());
                        }
                        removeArticlesWithoutPrice(data);
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ARTICLE_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amsearch tender without id: all tender articles
            else if ("Y".equals(command.getParams().get("search tender"))) {
                List<List<Object>> data = null;
                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT CONCAT(CONVERT(SalesArticles.number,CHAR)) as sanumber, SalesArticles.name, SalesArticles.name_display, SalesArticles.type, "
                        + "CONCAT(CONVERT(PluNumbers.number,CHAR)), null, SalesArticles.id, CONCAT(CONVERT(PriceLevels.number,CHAR)), CONCAT(CONVERT(PluNumbers.pricelevel,CHAR)), SalesArticles.is_active, SalesArticles.version, "
                        + "PluNumbers.is_active, quantity_control_active, current_quantity, notification_quantity, SalesArticles.priority, SalesArticles.colour, "
                        + "meccodes.number, meccodes.name "
                        + "FROM SalesArticles "
                        + "LEFT JOIN PriceLevels ON PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y' AND PriceLevels.id = SalesArticles.pricelevel_id "
                        + "LEFT JOIN PluNumbers ON PluNumbers.organization_id = " + appctx.getOrganizationId() + " AND SalesArticles.organization_id = PluNumbers.organization_id "
                        + "AND SalesArticles.id = PluNumbers.article_id AND PluNumbers.list IN(" + plulist + ") "
                        + "INNER JOIN Meccodes ON salesarticles.organization_id = meccodes.organization_id "
                        + " AND salesarticles.meccode_id = meccodes.id "
                        + "WHERE SalesArticles.organization_id = " + appctx.getOrganizationId()
                        + " AND SalesArticles.type = 'TENDER' ORDER BY CASE WHEN priority = 0 THEN 9999 ELSE priority END, sanumber");
                sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_ARTICLE_LIST.getLongText(appctx.getLocale()));
                sr.setParams(new Object[]{null, data});
            }
            // amclass mec without id: all mec codes
            else if ("Y".equals(command.getParams().get("mec"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT m1.number, m1.name, m1.is_active, m1.version, m1.colour, m2.number, m2.name, m1.description, m1.image "
                            + "FROM MecCodes m1 LEFT JOIN MecCodegroups m2 ON m1.meccodegroup_id = m2.id AND m1.organization_id = m2.organization_id "
                            + "WHERE m1.organization_id = " + appctx.getOrganizationId() + " AND m1.visible = 'Y' AND m1.id <> 0 ORDER BY m1.number ");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MEC_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT m1.number, m1.name, m1.is_active, m1.version, m1.colour, m2.number, m2.name, m1.description, m1.image "
                            + "FROM MecCodes m1 INNER JOIN MecCodegroups m2 ON m1.meccodegroup_id = m2.id AND m1.organization_id = m2.organization_id "
                            + "WHERE m1.organization_id = " + appctx.getOrganizationId()
                            + " AND m1.is_active = 'Y' AND m1.visible = 'Y' ORDER BY m1.number ");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MEC_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MEC_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass mecgroup without id: all mec code groups
            else if ("Y".equals(command.getParams().get("mecgroup"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version, description, image, colour "
                            + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId() + " AND visible = 'Y' AND id <> 0 ORDER BY number;");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_MECGROUP_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_MECGROUP_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    String sql;
                    if (session.useMenucardOnly()) {
                        sql = "SELECT DISTINCT meccodegroups.number, meccodegroups.name, meccodegroups.is_active, meccodegroups.version, meccodegroups.description, meccodegroups.image, meccodegroups.colour, salesarticleprices.menucard_id, salesarticleprices.site_id "
                                + " FROM ((MecCodes_SalesArticles meccodes_salesarticles "
                                + " INNER JOIN SalesArticlePrices salesarticleprices ON (meccodes_salesarticles.organization2_id = salesarticleprices.organization_id) AND (meccodes_salesarticles.organization1_id = salesarticleprices.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticleprices.article_id)) "
                                + "INNER JOIN meccodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id)) "
                                + "LEFT OUTER JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) "
                                + "WHERE  (meccodegroups.id != '0') AND (meccodegroups.is_active = 'Y') AND (meccodegroups.visible = 'Y') AND (meccodegroups.organization_id = " + appctx.getOrganizationId() + " ) "
                                + " AND (meccodes.is_active = 'Y') AND (meccodes.visible = 'Y') AND (salesarticleprices.menucard_id = " + session.getMenucard(appctx).getId() + ") "
                                + " AND (salesarticleprices.site_id = " + session.getStandardSite().getId() + " ) "
                                + " AND (salesarticleprices.is_active = 'Y') ORDER BY meccodegroups.number";
                    }
                    else {
                        sql = "SELECT number, name, is_active, version, description, image, colour "
                                + "FROM MecCodeGroups WHERE organization_id = " + appctx.getOrganizationId()
                                + " AND is_active = 'Y' AND visible = 'Y' AND EXISTS (SELECT MecCodes.id FROM MecCodes WHERE organization_id = " + appctx.getOrganizationId()
                                + " AND is_active = 'Y' AND visible = 'Y' AND meccodegroup_id = MecCodeGroups.id) ORDER BY number";
                    }
                    data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
                    if (session.useMenucardOnly() && (data == null || data.size() == 0)) {
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.NOARTICLESFORMENUCARD.toString());
                        sr.setAmadeusMessage(CodeDefinition.NOARTICLESFORMENUCARD.getLongText(appctx.getLocale(), session.getMenucard(appctx).getName(), session.getSite().getName()));
                        return new Result[]{sr};
                    }
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_MECGROUP_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_MECGROUP_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass cat without id: all categories
            else if ("Y".equals(command.getParams().get("cat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_CAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Categories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_CAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_CAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass detailcat without id: all detail categories
            else if ("Y".equals(command.getParams().get("detailcat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_DETAILCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_DETAILCAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM DetailCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_DETAILCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_DETAILCAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass grosscat without id: all gross categories
            else if ("Y".equals(command.getParams().get("grosscat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM GrossCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_GROSSCAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_GROSSCAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass waiter without id: all waiters
            else if ("Y".equals(command.getParams().get("waiter"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_WAITER_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM Waiters WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_WAITER_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass financecat without id: all finance categories from number 20 on
            else if ("Y".equals(command.getParams().get("financecat"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND number >= 20");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT number, name, is_active, version FROM FinanceCategories WHERE organization_id = " + appctx.getOrganizationId() + " AND is_active = 'Y' AND number >= 20");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCECAT_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass finance without id: all finance types, each marked with whether it has a service provider
            else if ("Y".equals(command.getParams().get("finance"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                            + "FinancialServiceProviderAssociation.financetype_id, "
                            + "fcat.number, fcat.name, fcat.cattype, FinanceTypes.clearing_factor, FinancialServiceProviders.number, FinancialServiceProviders.name "
                            + "FROM FinanceTypes "
                            + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) AND (FinanceTypes.organization_id = fcat.organization_id) "
                            + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                            + " LEFT JOIN FinancialServiceProviders ON FinancialServiceProviderAssociation.financialserviceprovider_id = FinancialServiceProviders.id "
                            + " WHERE FinanceTypes.id <> 0 AND FinanceTypes.organization_id = " + appctx.getOrganizationId()
                            + " AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                            + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId() + " AND FinanceTypes.id <> " + 21
                            + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_FINANCE_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT FinanceTypes.number, FinanceTypes.name, FinanceTypes.is_active, FinanceTypes.version, FinanceTypes.addinfo_required, "
                            + "FinancialServiceProviderAssociation.financetype_id, "
                            + "fcat.number, fcat.name, fcat.cattype, FinanceTypes.clearing_factor, FinancialServiceProviders.number, FinancialServiceProviders.name "
                            + "FROM FinanceTypes "
                            + " LEFT JOIN FinanceCategories fcat ON (FinanceTypes.category_id = fcat.id) AND (FinanceTypes.organization_id = fcat.organization_id) "
                            + " LEFT JOIN FinancialServiceProviderAssociation ON FinanceTypes.id = FinancialServiceProviderAssociation.financetype_id "
                            + " LEFT JOIN FinancialServiceProviders ON FinancialServiceProviderAssociation.financialserviceprovider_id = FinancialServiceProviders.id "
                            + " WHERE FinanceTypes.id <> 0 AND FinanceTypes.organization_id = " + appctx.getOrganizationId()
                            + " AND FinanceTypes.is_active = 'Y' AND FinanceTypes.category_id IN (SELECT FinanceCategories.id "
                            + "FROM FinanceCategories WHERE FinanceCategories.organization_id = " + appctx.getOrganizationId()
                            + " AND (FinanceCategories.cattype = 'CASH' OR FinanceCategories.cattype = 'NONCASH' OR FinanceCategories.cattype = 'PAYMENT' OR FinanceCategories.cattype = 'CAPTIVE_SUPPLY'))");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_FINANCE_LIST.getLongText(appctx.getLocale()));
                }
                for (List<Object> ft : data) {
                    FinanceType financeType = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, (Integer) ft.get(0));
                    ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
                    if (sp != null) {
                        ft.add("Y");
                        continue;
                    }
                    ft.add("N");
                }
                sr.setParams(new Object[]{null, data});
            }
            // amclass pricelevel without id: all price levels
            else if ("Y".equals(command.getParams().get("pricelevel"))) {
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT PriceLevels.number, PriceLevels.name, PriceLevels.is_active, PriceLevels.version FROM PriceLevels WHERE PriceLevels.organization_id = " + appctx.getOrganizationId() + " AND PriceLevels.is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_PRICELEVEL_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
            else {
                if (!"Y".equals(command.getParams().get("sortorder"))) {
                    // tender without id: course compilation for the last booked article
                    if ("Y".equals(command.getParams().get("tender"))) {
                        CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
                        TableData[] tabledata = session.getTable().getData(appctx);
                        TableData lasttd = cm.getLastTableDataNotCanceledNotPrinted(session.getWaiter().getId(), tabledata);
                        if (lasttd != null) {
                            command.getParams().put("coursecompilation", BookingManagerImpl.getInstance().getTenderSection(appctx, session, lasttd.getCount(), lasttd.getArticle(), menucard, site));
                            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.toString());
                            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_COURSE_COMPILATION.getLongText(appctx.getLocale(), command.getId(), lasttd.getArticle().getName()));
                            sr.setParams(new Object[]{command.getId(), lasttd.getArticle().getName()});
                            return new Result[]{sr};
                        }
                        sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                        sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                        sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
                        sr.setParams(new Object[]{command.getId()});
                        return new Result[]{sr};
                    }
                    sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), ""));
                    sr.setParams(new Object[]{""});
                    return new Result[]{sr};
                }
                // amclass sortorder without id: all sort orders
                List<List<Object>> data = null;
                if (search) {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId());
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SEARCH_SORTORDER_LIST.getLongText(appctx.getLocale()));
                }
                else {
                    data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT SortOrders.number, SortOrders.name, SortOrders.is_active, SortOrders.version FROM SortOrders WHERE SortOrders.organization_id = " + appctx.getOrganizationId() + " AND SortOrders.is_active = 'Y'");
                    sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.toString());
                    sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_SORTORDER_LIST.getLongText(appctx.getLocale()));
                }
                sr.setParams(new Object[]{null, data});
            }
        }
        else {
            sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_SESSION.toString());
            sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_SESSION.getLongText(appctx.getLocale()));
            return new Result[]{sr};
        }
        return new Result[]{sr};
    }

}

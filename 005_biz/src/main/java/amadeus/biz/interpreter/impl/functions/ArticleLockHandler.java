/*
 * Drives a stepwise menu for locking and unlocking sales articles: each call either lists the next
 * level of choices or, once three numbers are given, changes one article. func501 and func502
 * check the session, its waiter and a role permission, then hand over to getResult, which looks at
 * the parameters p1 to p3 to choose the level. The three listing levels run native SQL queries
 * scoped to the context's organization and turn each row into a numbered entry whose function
 * number already carries the numbers chosen so far. The last level loads the article through DAOs,
 * checks that it belongs to the chosen gross category and MEC code, and saves the new lock state.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state, so the one shared instance serves every call; each method works only on
 * the ApplicationContext and Command passed in.
 */
public final class ArticleLockHandler {

    /**
     * Created eagerly when the class loads; getResult reaches the query and lock methods through
     * it.
     */
    private static ArticleLockHandler instance = new ArticleLockHandler();

    /**
     * Private so that getInstance is the only way to obtain a handler.
     */
    private ArticleLockHandler() {
    }

    public static ArticleLockHandler getInstance() {
        return instance;
    }
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    // zweite Ebene: MEC-Codes der Artikelgruppe laden
    private Map<String, String> getMecCodes(ApplicationContext appctx, int grossNumber, boolean lock) {

        List data = null;
        StringBuilder sql = new StringBuilder();
        Map<String, String> ret = new HashMap<String, String>();

        // Walks from detail category up through category to gross category and across to the sales
        // articles and their main MEC code; the WHERE conditions on the category and article
        // columns discard rows without a matching article, and DISTINCT collapses a code used by
        // many articles into one row.
        sql.append("SELECT DISTINCT MecCodes.number, MecCodes.name");
        sql.append(" FROM ((((DetailCategories detailcategories");
        sql.append(" INNER JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id))");
        sql.append(" INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id))");
        sql.append(" INNER JOIN SalesArticles salesarticles ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id))");
        sql.append(" RIGHT OUTER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id))");
        sql.append(" LEFT OUTER JOIN MecCodes_SalesArticles meccodes_salesarticles ON (meccodes_salesarticles.organization2_id = salesarticles.organization_id) AND (meccodes_salesarticles.salesarticles_id = salesarticles.id)");
        sql.append(" WHERE (MecCodes.is_active = 'Y')");
        sql.append(" AND (DetailCategories.is_active = 'Y')");
        sql.append(" AND (GrossCategories.is_active = 'Y')");
        sql.append(" AND (Categories.is_active = 'Y')");
        // The flag names the article state to look for, not the action: true finds locked
        // articles, the ones an unlock can act on, while false finds articles that are both
        // unlocked and active, the ones a lock can act on.
        if (lock) {
            sql.append(" AND (SalesArticles.locked = 'Y')");
        } else {
            sql.append(" AND (SalesArticles.locked = 'N')");
            sql.append(" AND (SalesArticles.is_active = 'Y')");
        }
        // Values are bound as named parameters, so only the organization of the current context
        // and the requested gross category number vary between calls.
        sql.append(" AND (Categories.organization_id = :orgid)");
        sql.append(" AND (GrossCategories.number = :grossnumber)");
        // Leaves the MEC code with id 0 out of the menu.
        sql.append(" AND (MecCodes.id != 0)");

        // Each row of a multi-column native query comes back as an Object[] in SELECT order, here
        // number then name.
        data = appctx.getPersistencySession().createNativeQuery(sql.toString())
                .setParameter("orgid", appctx.getOrganizationId())
                .setParameter("grossnumber", grossNumber)
                .list();


        // A null or empty list gives an empty map, which getResult turns into a success result
        // with an empty section.
        if (data != null && !data.isEmpty()) {

            for (int i = 0; i < data.size(); i++) {
                int index = 0;
                // The index advances with each read, so the first column must be the number and
                // the second the name, as in the SELECT list; the number is cast to Integer, so
                // the column must map to that type.
                Integer number = (Integer) ((Object[]) data.get(i))[index++];
                String name = (String) ((Object[]) data.get(i))[index++];
                // The key is the number as text and the name is trimmed, for example 7 and "Beer
                // " become key "7" with value "Beer"; a number seen twice keeps the last name, and
                // the HashMap keeps no order, so the menu order is unspecified.
                ret.put(number + "", name.trim());

            }
            return ret;
        } else {
            return ret;
        }


    }

    // erste Ebene: hier zunächst die Artikelgruppen laden
    private Map<String, String> getArticlesGrossCategorie(ApplicationContext appctx, boolean lock) {

        List data = null;
        StringBuilder sql = new StringBuilder();
        Map<String, String> ret = new HashMap<String, String>();

        // Collects every gross category that has at least one article in the requested state,
        // reached through detail category and category; this query has no condition on
        // GrossCategories.is_active, unlike the MEC code and article queries.
        sql.append("SELECT DISTINCT GrossCategories.number, GrossCategories.name");
        sql.append(" FROM((DetailCategories ");
        sql.append(" INNER JOIN	Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))");
        sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id))");
        sql.append(" INNER JOIN SalesArticles  ON (SalesArticles.organization_id = DetailCategories.organization_id)  AND (SalesArticles.detailcategory_id = DetailCategories.id)");
        sql.append(" WHERE (Categories.is_active = 'Y') ");
        sql.append(" AND (DetailCategories.is_active = 'Y')");
        // Same meaning as in getMecCodes: true lists gross categories holding locked articles,
        // false those holding active unlocked ones.
        if (lock) {
            sql.append(" AND (SalesArticles.locked = 'Y')");
        } else {
            sql.append(" AND (SalesArticles.is_active = 'Y')");
            sql.append(" AND (SalesArticles.locked = 'N')");
        }
        // The organization is taken from the article here; the joins also require equal
        // organization ids, so the categories belong to the same organization.
        sql.append(" AND (SalesArticles.organization_id = :orgid)");
        // Leaves the gross category with id 0 out of the menu.
        sql.append(" AND (GrossCategories.id != 0)");


        data = appctx.getPersistencySession().createNativeQuery(sql.toString())
                .setParameter("orgid", appctx.getOrganizationId())
                .list();


        if (data != null && !data.isEmpty()) {

            for (int i = 0; i < data.size(); i++) {
                int index = 0;
                Integer number = (Integer) ((Object[]) data.get(i))[index++];
                String name = (String) ((Object[]) data.get(i))[index++];
                // Same row layout and map building as in getMecCodes: the key is the gross
                // category number as text, the value its trimmed name.
                ret.put(number + "", name.trim());

            }
            return ret;
        } else {
            return ret;
        }


    }

    // führt das lock/unlock durch.
    private boolean lockArticle(ApplicationContext appctx, int grossnumber, int mecnumber, int articleNumber, boolean lock) {


        // Looks the article up by its number within the context; an unknown number returns false,
        // which getResult reports as an INVALID_INPUT failure.
        SalesArticle salesart = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, articleNumber);
        if (salesart == null) {
            return false;
        }


        // Follows detail category, category and gross category from the article and rejects it
        // when the group number differs, so the three numbers must describe one consistent path.
        if (salesart.getDetailCategory().getCategory().getGrossCategory().getNumber() != grossnumber) {
            return false;
        }

        // An unknown MEC code number is printed to standard output and rejected.
        MecCode meccode = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, mecnumber);
        if (meccode == null) {
            System.out.println("Meccode nicht  vorhanden " + mecnumber);
            return false;
        }
        // Accepts the article when the MEC code is either its main code, compared by number, or
        // one of its additional codes, found with contains; it is rejected only when both tests
        // fail.
        if (salesart.getMainMecCode().getNumber() != mecnumber && salesart.getMecCodes().contains(meccode) == false) {
            return false;
        }

        // Unlocking also marks the article active, matching the listing queries, which offer only
        // unlocked articles that are active; locking leaves the active flag as it is.
        salesart.setLocked(lock);
        if (lock == false) {
            salesart.setActive(true);
        }

        // The save through the DAO looked up by name from the application controller runs between
        // an explicit begin and commit.
        appctx.getPersistencySession().beginTransaction();
        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
        dao.save(appctx, salesart);
        appctx.getPersistencySession().commitTransaction();

        // After the commit the article is saved again through the SalesArticleDao singleton and
        // the session is flushed; the method returns true once these calls finish without an
        // exception.
        SalesArticleDao.getInstance().save(appctx, salesart);
        appctx.getPersistencySession().flush();
        return true;
    }

    // dritte Ebene: lädt die Artikel
    private Map<String, String> getArticle(ApplicationContext appctx, int grossnumber, int mecnumber, boolean lock) {

        List data = null;
        StringBuilder sql = new StringBuilder();
        Map<String, String> ret = new HashMap<String, String>();

        // Lists articles whose main MEC code (SalesArticles.meccode_id) has the given number;
        // articles linked only through additional MEC codes are not listed here, while lockArticle
        // also accepts them.
        sql.append("SELECT DISTINCT SalesArticles.number, SalesArticles.name");
        sql.append(" FROM(((SalesArticles");
        sql.append(" INNER JOIN DetailCategories ON (SalesArticles.organization_id =  DetailCategories.organization_id) AND (SalesArticles.detailcategory_id =  DetailCategories.id))");
        sql.append(" INNER JOIN MecCodes  ON (SalesArticles.organization_id = MecCodes.organization_id) AND (SalesArticles.meccode_id = MecCodes.id))");
        sql.append(" INNER JOIN Categories ON (DetailCategories.organization_id = Categories.organization_id) AND (DetailCategories.category_id = Categories.id))");
        sql.append(" INNER JOIN GrossCategories ON (Categories.organization_id = GrossCategories.organization_id) AND (Categories.grosscategory_id = GrossCategories.id)");
        sql.append(" WHERE (Categories.is_active = 'Y') ");
        // As in the other queries, true lists locked articles and false lists active unlocked
        // ones.
        if (lock) {
            sql.append(" AND (SalesArticles.locked = 'Y')");
        } else {
            sql.append(" AND (SalesArticles.is_active = 'Y')");
            sql.append(" AND (SalesArticles.locked = 'N')");
        }
        sql.append(" AND (DetailCategories.is_active = 'Y')");
        sql.append(" AND (MecCodes.is_active = 'Y')");
        sql.append(" AND (GrossCategories.is_active = 'Y')");
        // Organization, gross category and MEC code must all match, so the numbers chosen on the
        // earlier levels narrow the list to one group and one code.
        sql.append(" AND (SalesArticles.organization_id = :orgid)");
        sql.append(" AND (GrossCategories.number = :grossnumber)");
        sql.append(" AND (MecCodes.number = :mecnumber)");


        data = appctx.getPersistencySession().createNativeQuery(sql.toString())
                .setParameter("orgid", appctx.getOrganizationId())
                .setParameter("grossnumber", grossnumber)
                .setParameter("mecnumber", mecnumber)
                .list();


        if (data != null && !data.isEmpty()) {

            for (int i = 0; i < data.size(); i++) {
                int index = 0;
                Integer number = (Integer) ((Object[]) data.get(i))[index++];
                String name = (String) ((Object[]) data.get(i))[index++];
                // The key is the article number as text and the value its trimmed name, the same
                // layout as the other listing maps.
                ret.put(number + "", name.trim());

            }
            return ret;
        } else {
            return ret;
        }
    }

    // Entsperren von Artikeln: prüft Sitzung, Kellner und Berechtigung
    public Result[] func502(ApplicationContext appctx, Command command, String functNbr) {
        // The session is kept in the context under the key AMADEUS_SESSION; without it the command
        // fails with INVALID_SESSION before anything else is checked.
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        Result result = null;
        Result[] results = null;

        if (session == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        // A session without a waiter fails with INVALID_WAITER and the TERMINAL_OPEN_NO_WAITER
        // code.
        if (session.getWaiter() == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        // Only the exact value Y for the unlock permission passes; a missing parameter or any
        // other value fails with NOTALLOWED.
        if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_UNLOCK_ARTICLE.name())) == false) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        // No check here looks at functNbr; getResult treats "501" as lock and every other value as
        // unlock.
        results = getResult(appctx, command, functNbr);

        return results;

    }

    // Sperren von Artikeln: prüft Sitzung, Kellner und Berechtigung
    public Result[] func501(ApplicationContext appctx, Command command, String functNbr) {
        // Runs the same three checks as func502 in the same order; only the permission parameter
        // differs.
        AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
        Result result = null;
        Result[] results = null;

        if (session == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        if (session.getWaiter() == null) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        // Requires the lock permission to be exactly Y; null or any other value fails with
        // NOTALLOWED.
        if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LOCK_ARTICLE.name())) == false) {
            result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{functNbr, "syntax"});
            results = new Result[]{result};
            return results;
        }

        results = getResult(appctx, command, functNbr);

        return results;

    }

    // Ebenen abhängig von der Parameterzahl; mit allen drei Parametern wird die eigentliche Sperrung vorgenommen.
    private Result[] getResult(ApplicationContext appctx, Command command, String functNbr) {

        Result result;
        Result[] results = null;
        // The factory creates the section that carries the listed entries back inside the result
        // params.
        ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

        // The level is chosen by the first missing parameter: no p1 lists gross categories, p1
        // alone lists MEC codes, p1 and p2 list articles, and p3 performs the change; later
        // parameters are ignored once an earlier one is missing.
        if (command.getParams().get("p1") == null) {

            Section functionListDetails = factory.createSection("function.list.details");
            Map<String, String> grosscat = null;
            // For "501" the menu shows gross categories with active unlocked articles to lock,
            // otherwise those with locked articles to unlock.
            if ("501".equals(functNbr)) {
                grosscat = getInstance().getArticlesGrossCategorie(appctx, false);

            } else {
                grosscat = getInstance().getArticlesGrossCategorie(appctx, true);
            }
            for (Map.Entry<String, String> e : grosscat.entrySet()) {
                String number = e.getKey();//gross category number
                String name = e.getValue();//gross category

                // Each entry's function number holds the path so far: with functNbr 501 and gross
                // category 12 the entry carries "501 12".
                FunctionBuilder
                        .addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + number)
                        .functionName(name)
                        .withAction();
            }

            // Success results carry functNbr, "okay" and the section, in that order; the section
            // may be empty.
            result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            results = new Result[]{result};

            return results;
        } else if (command.getParams().get("p2") == null) {
            int grossnumber = 0;
            try {
                // p1 must parse as a decimal integer: "12" gives 12, while "1a" throws
                // NumberFormatException and returns an INVALID_INPUT failure carrying the
                // FUNCTION_NO_PERMISSION code.
                grossnumber = new Integer((String) command.getParams().get("p1"));
            } catch (NumberFormatException e) {
                result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[]{functNbr, "syntax"});
                results = new Result[]{result};
                return results;
            }


            Section functionListDetails = factory.createSection("function.list.details");
            Map<String, String> meccodes = null;
            if ("501".equals(functNbr)) {
                meccodes = getInstance().getMecCodes(appctx, grossnumber, false);

            } else {
                meccodes = getInstance().getMecCodes(appctx, grossnumber, true);

            }

            for (Map.Entry<String, String> e : meccodes.entrySet()) {
                String number = e.getKey();//mec code number
                String name = e.getValue();//mec code name

                // For functNbr 501, gross category 12 and MEC code 7 the entry carries "501 12 7".
                FunctionBuilder
                        .addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + grossnumber + " " + number)
                        .functionName(name)
                        .withAction();
            }

            result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            results = new Result[]{result};

            return results;

        } else if (command.getParams().get("p3") == null) {
            int grossnumber = 0;
            int mecnumber = 0;
            try {
                // Both numbers are parsed before any query runs, so if either is not numeric
                // nothing is read from the database.
                grossnumber = new Integer((String) command.getParams().get("p1"));
                mecnumber = new Integer((String) command.getParams().get("p2"));
            } catch (NumberFormatException e) {
                result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[]{functNbr, "syntax"});
                results = new Result[]{result};
                return results;
            }


            Section functionListDetails = factory.createSection("function.list.details");
            Map<String, String> article = null;
            if ("501".equals(functNbr)) {
                article = getInstance().getArticle(appctx, grossnumber, mecnumber, false);

            } else {
                article = getInstance().getArticle(appctx, grossnumber, mecnumber, true);
            }

            for (Map.Entry<String, String> entry : article.entrySet()) {

                // The article number extends the path, for example "501 12 7 345", which holds all
                // three numbers the change level needs.
                FunctionBuilder
                        .addToFunctionListDetailsSection(functionListDetails)
                        .functionNumber(functNbr + " " + grossnumber + " " + mecnumber + " " + entry.getKey())
                        .functionName(entry.getValue())
                        .withAction();
            }

            result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[]{functNbr, "okay", functionListDetails});
            results = new Result[]{result};

            return results;
        } else if (command.getParams().get("p3") != null) {
            int grossnumber = 0;
            int mecnumber = 0;
            int articlenumber = 0;
            try {
                grossnumber = new Integer((String) command.getParams().get("p1"));
                mecnumber = new Integer((String) command.getParams().get("p2"));
                // All three numbers must parse before anything is read; one bad value returns the
                // same INVALID_INPUT failure as on the other levels.
                articlenumber = new Integer((String) command.getParams().get("p3"));
            } catch (NumberFormatException e) {
                result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[]{functNbr, "syntax"});
                results = new Result[]{result};
                return results;
            }

            // Unlike the listing levels, the flag here is the action itself: "501" sets locked to
            // true and any other function number clears it.
            boolean lock = false;
            if ("501".equals(functNbr)) {
                lock = true;
            } else {
                lock = false;
            }

            // A false return covers an unknown article, an unknown MEC code and a mismatch between
            // the article and the given group or code; all of them give the same INVALID_INPUT
            // failure without saying which check failed.
            if (getInstance().lockArticle(appctx, grossnumber, mecnumber, articlenumber, lock)) {
                result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                // The result of a change carries no section, only functNbr and "okay".
                result.setParams(new Object[]{functNbr, "okay"});
                results = new Result[]{result};

                return results;
            } else {
                result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                result.setParams(new Object[]{functNbr, "syntax"});
                results = new Result[]{result};
                return results;
            }
        }

        result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{functNbr, "syntax"});
        results = new Result[]{result};


        return results;

    }
}

package amadeus.biz.session;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.Trigger;
import amadeus.biz.timer.TriggerType;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.biz.timer.impl.TriggerManagerImpl;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.branch.Macro;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.SuperStockGroup;
import amadeus.branch.dao.MacroDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public boolean saveTimeRules(Map<String, Object> list) {
        ApplicationContext appctx = getApplicationContext();
        appctx.getPersistencySession().beginTransaction();

        String csv = (String) list.get("timerules");
        System.out.println("**** " + csv);
        if (csv != null) {
            String[] lines = csv.split("\n");
            TimeRule timerule = null;
            StringBuilder actionInsert = new StringBuilder();
            actionInsert.append("INSERT INTO TimeRuleActions (organization_id, timerule_id, target, number, parameter, value) VALUES ");
            for (String line : lines) {
                String[] values = line.split(",");
                if (values.length > 1) {
                    if ("rule".equals(values[0])) {
                        if (timerule != null) {
                            TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
                            timerule = null;
                        }

                        int id;
                        try {
                            id = Integer.valueOf(values[1]);
                        } catch (Exception exc) {
                            id = 0;
                        }
                        if (id > 0) {
                            timerule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, id);
                        }
                        if (timerule == null) {
                            timerule = TimeRuleManagerImpl.getInstance().newInstance(appctx);

                            Trigger trigger = TriggerManagerImpl.getInstance().newInstance(appctx);
                            trigger.setType(TriggerType.FIXED_TIME);
                            trigger.setTime(values[4].replace(":", ""));
                            TriggerManagerImpl.getInstance().saveTrigger(appctx, trigger);

                            Macro macro = (Macro) MacroDao.getInstance().newInstance(appctx);
                            macro.setName(String.valueOf(System.currentTimeMillis()));
                            MacroDao.getInstance().save(appctx, macro);

                            Recurrence recurrence = null;
                            if ("DAILY".equals(values[5])) {
                                recurrence = DailyRecurrenceDao.getInstance().newInstance(appctx);
                                DailyRecurrenceDao.getInstance().save(appctx, recurrence);
                            }

                            appctx.getPersistencySession().flush();
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().beginTransaction();

                            timerule.setTrigger(trigger);
                            timerule.setMacro(macro);
                            timerule.setRecurrence(recurrence);

                            timerule.setName("test");

                            TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
                            appctx.getPersistencySession().flush();

                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().beginTransaction();
                        }
                        timerule.setName(values[2]);
                        timerule.setActive(parseBoolean(values[3]));

                        String t = values[4];
                        if (StringUtils.trimToNull(t) == null) {
                            t = "00:00:00";
                        }
                        timerule.getTrigger().setTime(t.replace(":", ""));

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        if ("DAILY".equalsIgnoreCase(values[5])) {
                            DailyRecurrenceImpl rec = (DailyRecurrenceImpl) timerule.getRecurrence(appctx);
                            /* 6 and 7 contains start FROM date/time */
                            String start = values[6] + " " + values[7];
                            try {
                                rec.setStartDate(sdf.parse(start));
                            } catch (Exception exc) {
                                rec.setStartDate(new Date());
                            }
                            /* 8 and 9 contains end TO date/time */
                            String end = values[8] + " " + values[9];
                            try {
                                rec.setEndDate(sdf.parse(end));
                            } catch (Exception exc) {
                                rec.setEndDate(null);
                            }
                            /* 10 indicates forever Y/N */
                            rec.setForever(parseBoolean(values[10]));
                            /* 11 contains number of occurrences */
                            rec.setNumberOfOccurrences(parseInt(values[11]));
                            /* 12 to 18 contain weekdays */
                            WeekDayCollection wdc = rec.getWeekDayExceptions();
                            if (parseBoolean(values[12])) {
                                wdc.setWeekday(WeekDay.MONDAY);
                            }
                            if (parseBoolean(values[13])) {
                                wdc.setWeekday(WeekDay.TUESDAY);
                            }
                            if (parseBoolean(values[14])) {
                                wdc.setWeekday(WeekDay.WEDNESDAY);
                            }
                            if (parseBoolean(values[15])) {
                                wdc.setWeekday(WeekDay.THURSDAY);
                            }
                            if (parseBoolean(values[16])) {
                                wdc.setWeekday(WeekDay.FRIDAY);
                            }
                            if (parseBoolean(values[17])) {
                                wdc.setWeekday(WeekDay.SATURDAY);
                            }
                            if (parseBoolean(values[18])) {
                                wdc.setWeekday(WeekDay.SUNDAY);
                            }
                            rec.setRecurOnWorkDays(parseBoolean(values[19]));

                            DailyRecurrenceDao.getInstance().save(appctx, rec);
                            appctx.getPersistencySession().flush();
                        }
                    } else if ("action".equals(values[0])) {
                        TimeRuleAction action = null;
                        int id;
                        try {
                            id = Integer.valueOf(values[2]);
                        } catch (Exception exc) {
                            id = 0;
                        }
                        if (id > 0) {
                            action = TimeRuleManagerImpl.getInstance().readTimeRuleAction(appctx, id);
                        }
                        TimeRuleAction.TimeRuleActionTarget target;
                        try {
                            target = TimeRuleAction.TimeRuleActionTarget.valueOf(values[3]);
                        } catch (Exception exc) {
                            target = TimeRuleAction.TimeRuleActionTarget.TERMINAL;
                        }
                        int number;
                        try {
                            number = Integer.valueOf(values[4]);
                        } catch (Exception exc) {
                            number = 0;
                        }
                        if (action == null) {
                            actionInsert.append("("
                                    + appctx.getOrganizationId() + ", "
                                    + timerule.getId() + ", '"
                                    + target.name() + "', "
                                    + number + ", '"
                                    + values[5].replace("'", "''") + "', '"
                                    + values[6].replace("'", "''")
                                    + "'), ");
                        } else {
                            action.setTarget(target);
                            action.setNumber(number);
                            action.setParameter(values[5]);
                            action.setValue(values[6]);

                            TimeRuleManagerImpl.getInstance().saveTimeRuleAction(appctx, action);
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
            }
            if (timerule != null) {
                TimeRuleManagerImpl.getInstance().saveTimeRule(appctx, timerule);
            }
            if (actionInsert.toString().endsWith(", ")) {
                String sql = actionInsert.toString();
                sql = sql.substring(0, sql.length() - 2);
                appctx.getPersistencySession().createNativeQuery(sql).executeUpdate();
            }
        }
        appctx.getPersistencySession().createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId").setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
        appctx.getPersistencySession().flush();
        appctx.getPersistencySession().commitTransaction();

        appctx.getPersistencySession().flush();

        closeApplicationContext(appctx);
        appctx = getApplicationContext();
        appctx.getPersistencySession().beginTransaction();

        TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
        if (rules != null) {
            for (TimeRule rule : rules) {
                StringBuilder macro = new StringBuilder();
                for (TimeRuleAction action : rule.getActions()) {
                    StringBuilder xml = new StringBuilder();
                    xml.append("<cmd><action>");
                    xml.append("<target>" + action.getTarget().name() + "</target>");
                    xml.append("<number>" + action.getNumber() + "</number>");
                    xml.append("<set>" + action.getParameter() + "</set>");
                    xml.append("<value>" + action.getValue() + "</value>");
                    xml.append("</action></cmd>");

                    macro.append("set xml " + Base64.encodeBytes(xml.toString().getBytes()) + ";");
                }
                rule.getMacro().setMacro(macro.toString());
                MacroDao.getInstance().save(appctx, rule.getMacro());
                appctx.getPersistencySession().flush();

                if (rule.isActive()) {
                    Date occurrence = rule.getNextOccurrence(appctx);
                    if (occurrence != null) {
                        appctx.getPersistencySession().createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :ruleId, :occurrence)")
                                .setParameter("orgId", appctx.getOrganizationId())
                                .setParameter("ruleId", rule.getId())
                                .setParameter("occurrence", occurrence)
                                .executeUpdate();
                        appctx.getPersistencySession().flush();
                    }
                }
            }
        }
        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();
        closeApplicationContext(appctx);

        return true;
    }

    /* Single-character values are Y/N flags, longer ones true/false */
    private boolean parseBoolean(String value) {
        if (value.length() == 1) {
            return "Y".equalsIgnoreCase(value);
        }
        return "true".equalsIgnoreCase(value);
    }

    private int parseInt(String value) {
        int v = 0;

        try {
            v = Integer.parseInt(value);
        } catch (Exception e) {
        }

        return v;
    }

    @Override
    public Map<String, Object> getSuperStockGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapSuperStockGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getSuperStockGroups() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList();
        SuperStockGroup[] objs = (SuperStockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
        for (SuperStockGroup obj : objs) {
            list.add(mapSuperStockGroup(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getSuperStockGroups(String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();

        SuperStockGroup[] objs = (SuperStockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readAll(appctx, null);
        for (SuperStockGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapSuperStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isSuperStockGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isSuperStockGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapSuperStockGroup(SuperStockGroup obj) {
        Map<String, Object> map = new HashMap();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewSuperStockGroup() {
        Map<String, Object> map = new HashMap();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSuperStockGroupNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveSuperStockGroup(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();
        SuperStockGroup obj;
        if (oldnbr == -1) {
            obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).newInstance(appctx);
        } else {
            obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);

            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));

            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }

            obj.setActive("true".equals(map.get("active")));

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).save(appctx, obj);

            response = mapSuperStockGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSuperStockGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();

        try {
            SuperStockGroup obj = (SuperStockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList();
            if (!matches.isEmpty()) {
                return false;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SuperStockGroupDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getStockGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapStockGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getStockGroups(int parent) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList();
        StockGroup[] objs = (StockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
        for (StockGroup obj : objs) {
            if (parent == 0 || (obj.getSuperStockGroup() != null && obj.getSuperStockGroup().getNumber() == parent)) {
                list.add(mapStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getStockGroups(String q, int parent) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches;
        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleGroups.id FROM StockArticleGroups WHERE (LOWER(StockArticleGroups.name) LIKE LOWER(:query)) AND StockArticleGroups.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM StockArticleGroups categories INNER JOIN StockArticleSuperGroups grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("parent", parent)
                    .list();
        }

        StockGroup[] objs = (StockGroup[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readAll(appctx, null);
        for (StockGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapStockGroup(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isStockGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isStockGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        StockGroup obj = (StockGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapStockGroup(StockGroup obj) {
        Map<String, Object> map = new HashMap();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            if (obj.getSuperStockGroup() != null) {
                map.put("supergroup.number", String.valueOf(obj.getSuperStockGroup().getNumber()));
                map.put("supergroup.name", obj.getSuperStockGroup().getName());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewStockGroup() {
        Map<String, Object> map = new HashMap();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isStockGroupNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

}

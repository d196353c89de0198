package amadeus.biz.session;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.Colour;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.TableRange;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    /**
     * Returns mec code groups. The session must be logged in
     * 
     * @return list of mec code groups (as map)
     */
    @Override
    public List<Map<String, Object>> getMecCodeGroups() {

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        MecCodeGroup[] objs = ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            list.add(mapMecCodeGroup(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    /**
     * Returns an overview of the mec code groups whose name matches the query.
     * 
     * @param query
     *            the name pattern
     * @return list of entries
     */
    @Override
    public DomainObjectOverview getMecCodeGroupsOverview(final String query) {
        ApplicationContext appctx = getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();

        // quotes are doubled so the query stays inside the SQL string literal
        List<List<Object>> objects =
            appctx.getPersistencySession().executeJdbcQueryArray(
                    "SELECT id, number, name FROM MecCodeGroups " + " WHERE organization_id = " + appctx.getOrganizationId()
                        + " AND (name LIKE '" + StringUtils.replace(query, "'", "''") + "')" + ";");

        for (List<Object> object : objects) {
            o.add(new DomainObjectOverview.Entry(((Integer)object.get(0)).intValue(), (Integer)object.get(1),
                    (String)object.get(2)));
        }

        closeApplicationContext(appctx);
        return o;
    }

    @Override
    public List<Map<String, Object>> getMecCodeGroups(final String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches =
            (List<Integer>)appctx
                .getPersistencySession()
                .createNativeQuery(
                        "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE "
                            + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query))"
                            + " AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter(
                        "orgId", appctx.getOrganizationId()).list();

        MecCodeGroup[] objs = ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapMecCodeGroup(obj));
            }
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isMecCodeGroupNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj =
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isMecCodeGroupNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj =
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;

    }

    private Map<String, Object> mapMecCodeGroup(MecCodeGroup obj) {
        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("colour", obj.getColour().toString());
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewMecCodeGroup() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isMecCodeGroupNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveMecCodeGroup(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        MecCodeGroup obj;
        if (oldnbr == -1) {
            obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).newInstance(appctx);
        } else {
            obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String)map.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String)map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            obj.setColour(map.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + map.get("colour")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                    "MecCodeGroupDao")).save(appctx, obj);
            response = mapMecCodeGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteMecCodeGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            MecCodeGroup obj =
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<MecCodeGroup>)ApplicationController.getInstance().getBusinessService(appctx,
                        "MecCodeGroupDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return true;
        } finally {
            closeApplicationContext(appctx);
        }

    }

    @Override
    public boolean deleteSlip(String slipid, int printernr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();
        try {
            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date bdate = null;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
                // ignore
            }

            PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr, slipid, bdate,zcount, SlipState.SET2CANCEL);
            appctx.getPersistencySession().beginTransaction();
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().commitTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeApplicationContext(appctx);
        }
    }


    @Override
    public boolean printSlip(String slipid, int printernr, int newprinternr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();

        java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
        java.util.Date bdate = null;
        long sid = 0l;
        try {
            bdate = dbformatdate.parse(businessdate.trim());
            sid = new Long(slipid);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            PushMessage pm = SlipStateManagerImpl.getInstance().reprintSlip(appctx, sid, printernr, newprinternr, bdate, zcount);
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public String bonInfo(String slipid, String businessdate, int zcount) {
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();

            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            java.util.Date bdate = null;
            long id = 0;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
                id = new Long(slipid);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String bon = SlipStateManagerImpl.getInstance().getBonInfoFromSlipId(appctx, id, bdate, zcount);
            return bon;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public List<Map<String, Object>> bonSearch(int sysnumber, int bonnumber, int billnumber, String businessdate, List<Integer> printers) {
        java.text.SimpleDateFormat uiformat = new java.text.SimpleDateFormat("dd.MM.yyyy");
        java.util.Date bdate = null;
        ApplicationContext appctx = null;

        try {
            java.text.SimpleDateFormat dbformatdate = new java.text.SimpleDateFormat("yyyyMMdd");
            appctx = getApplicationContext();

            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
                // if date could not be parsed -> no date to search for
                e.printStackTrace();
            }

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Integer printernr : printers) {
                PrinterDevice printer = (PrinterDevice)PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
                PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, bdate);
                PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, bdate);
                SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().search(appctx, sysnumber, bonnumber, billnumber, printer, bdate);

                Map<String, Object> tmp = mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, bdate == null ? uiformat.format(appctx.getOrganization()
                        .getBusinessDate()) : businessdate);

                list.add(tmp);
            }
            return list;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    /**
     * Returns table range. The session must be logged in
     * 
     * @return the table range (as map)
     */
    @Override
    public Map<String, Object> getTableRange(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTableRange(obj);

        closeApplicationContext(appctx);
        return map;
    }

    /**
     * Returns table ranges. The session must be logged in
     * 
     * @return list of table ranges (as map)
     */
    @Override
    public List<Map<String, Object>> getTableRanges() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TableRange[] objs =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            list.add(mapTableRange(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTableRanges(final String q) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches =
            (List<Integer>)appctx
                .getPersistencySession()
                .createNativeQuery(
                        "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE "
                            + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query))"
                            + " AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter(
                        "orgId", appctx.getOrganizationId()).list();

        TableRange[] objs =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapTableRange(obj));
            }
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTableRangeNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber =
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isTableRangeNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj =
            ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                    "TableRangeDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;

    }

    private Map<String, Object> mapTableRange(TableRange obj) {
        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");

            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            if (obj.getProfile() != null) {
                map.put("profile.number", String.valueOf(obj.getProfile().getNumber()));
                map.put("profile.name", obj.getProfile().getName());
            }
            map.put("range", StringUtils.trimToEmpty(obj.getTableNumbers()));
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewTableRange() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTableRangeNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTableRange(Map<String, Object> map) {
        Map<String, Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj;
            if (oldnbr == -1) {
                obj =
                    ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                            "TableRangeDao")).newInstance(appctx);
            } else {
                obj =
                    ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                            "TableRangeDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String)map.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                obj.setNumber(nbr);
                obj.setName((String)map.get("name"));
                obj.setDescription((String)map.get("description"));
                if (map.get("image") != null) {
                    if ("-1".equals(map.get("image"))) {
                        obj.setImage(null);
                    } else {
                        obj.setImage((String)map.get("image"));
                    }
                }
                obj.setActive("true".equals(map.get("active")));
                try {
                    OperationsProfile cat =
                        ((DataAccessObject<OperationsProfile>)ApplicationController.getInstance().getBusinessService(
                                appctx, "OperationsProfileDao")).readByNumber(appctx,
                                Integer.valueOf((String)map.get("profile")));
                    obj.setProfile(cat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                obj.setTableNumbers(StringUtils.trimToNull((String)map.get("range")));
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).save(appctx, obj);
                response = mapTableRange(obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return response;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public boolean deleteTableRange(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj =
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject<TableRange>)ApplicationController.getInstance().getBusinessService(appctx,
                        "TableRangeDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

            return true;
        } finally {
            closeApplicationContext(appctx);
        }

    }

}

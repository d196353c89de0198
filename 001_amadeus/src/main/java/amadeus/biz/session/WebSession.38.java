package amadeus.biz.session;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.TableRange;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import java.io.PrintWriter;
import java.text.ParseException;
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
    public boolean printSlip(String slipid, int printernr, int newprinternr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();
        SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");

        Date bdate = null;
        long sid = 0;
        try {
            bdate = dbformatdate.parse(businessdate.trim());
            sid = Long.valueOf(slipid);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        try {
            PushMessage pm = SlipStateManagerImpl.getInstance().reprintSlip(appctx, sid, printernr, newprinternr, bdate, zcount);

            // Auftrag an Drucker senden
            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
            appctx.getPersistencySession().commitTransaction();

        } catch (Exception ex) {

            ex.printStackTrace();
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
            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");

            Date bdate = null;
            long id = 0;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
                id = Long.valueOf(slipid);

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            String bon = SlipStateManagerImpl.getInstance().getBonInfoFromSlipId(appctx, id, bdate, zcount);
            return bon;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public List<Map<String, Object>> bonSearch(int sysnumber, int bonnumber, int billnumber, String businessdate, List<Integer> printers) {
        ApplicationContext appctx = null;

        SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
        Date bdate = null;
        try {


            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
            appctx = getApplicationContext();
            try {
                bdate = dbformatdate.parse(businessdate.trim());

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

            for (Integer printernr : printers) {
                PrinterDevice printer = (PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
                PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, bdate);
                PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, bdate);

                SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().search(appctx, sysnumber, bonnumber, billnumber, printer, bdate);

                Map<String, Object> tmp = mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, bdate == null ? uiformat.format(appctx.getOrganization().getBusinessDate()) : businessdate);
                list.add(tmp);
            }

            return list;

        } finally {

            closeApplicationContext(appctx);
        }
    }

    @Override
    public Map<String, Object> getTableRange(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTableRange(obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getTableRanges() {
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TableRange[] objs = (TableRange[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readAll(appctx, null);
        for (TableRange obj : objs) {
            list.add(mapTableRange(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getTableRanges(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();

        TableRange[] objs = (TableRange[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readAll(appctx, null);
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
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).getNextAvailableNumber(appctx);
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
        TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByName(appctx, name);

        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapTableRange(TableRange obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", ((obj.isActive()) ? "true" : "false"));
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
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")).intValue() : -1;
        TableRange obj;

        ApplicationContext appctx = getApplicationContext();
        try {
            if (oldnbr == -1) {
                obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).newInstance(appctx);
            } else {
                obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) map.get("number")).intValue();
                } catch (NumberFormatException ex) {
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

                try {
                    OperationsProfile cat = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, Integer.valueOf((String) map.get("profile")));
                    obj.setProfile(cat);
                } catch (NumberFormatException ex) {
                    return response;
                } catch (NullPointerException ex) {
                    return response;
                }

                obj.setTableNumbers(StringUtils.trimToNull((String) map.get("range")));

                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).save(appctx, obj);
                response = mapTableRange(obj);

                appctx.getPersistencySession().commitTransaction();
            }

        } finally {

            closeApplicationContext(appctx);
        }

        return response;
    }

    @Override
    public boolean deleteTableRange(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            TableRange obj = (TableRange) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TableRangeDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }

        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public String initiateInsikaExport(String dateFrom, String dateUntil) {
        Boolean writeXxmlHeader = true;
        PrintWriter writer = null;
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();
            if (!MasterDataManagerImpl.getInstance().getINSIKAactive(appctx)) {
                return "initiateInsikaExport(): Insika is not active";
            }

            // These are the local export target data
            SimpleDateFormat fileNameDateTimeFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
            String insikaExportPathName = InsikaImpl.getInstance().getPropertyInsikaExportDirectory() + "/InsikaExport_" + fileNameDateTimeFormat.format(new Date()) + ".xml";

            SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
            List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive" +
                    " WHERE organization_id = " + appctx.getOrganizationId() +
                    " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "'" +
                    " AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");

            writer = new PrintWriter(insikaExportPathName, "ISO-8859-1");

            if ((zcounts != null) && (zcounts.size() > 0)) {
                for (List<Object> zcount : zcounts) {

// Get the Report
                    List<List<Object>> closebusiness = appctx.getPersistencySession().executeJdbcQueryArray("SELECT closebusinesslog.insikadata FROM closebusinesslog" +
                            " WHERE closebusinesslog.organization_id = " + appctx.getOrganizationId() +
                            " AND closebusinesslog.insikadata is not null" +
                            " AND closebusinesslog.new_zcount = " + (((Integer) zcount.get(0)) + 1) + " ;");

                    if ((closebusiness != null) && (closebusiness.size() > 0)) {
// Write Report
                        String rvString = writeInsikaData("Report", appctx, writeXxmlHeader, writer, closebusiness);
                        if (!rvString.equals("")) {
                            return rvString;
                        } else {
                            writeXxmlHeader = false;
                        }
                    }
// Get the Transactions
                    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.insikadata, tableheaderarchive.tableheaderarchive_id FROM TableHeaderArchive" +
                            " WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() +
                            " AND tableheaderarchive.insikadata is not null" +
                            " AND tableheaderarchive.zcount = " + zcount.get(0) + ";");

                    if ((matches != null) && (matches.size() > 0)) {
// Write Transactions
                        String rvString = writeInsikaData("Transaction", appctx, writeXxmlHeader, writer, matches);
                        if (!rvString.equals("")) {
                            return rvString;
                        } else {
                            writeXxmlHeader = false;
                        }
                    }
                }
                if (!writeXxmlHeader) {
                    String xmlTrailer = InsikaImpl.getInstance().getInsikaExportXmlTrailer();
                    if (xmlTrailer == null) {
                        return "initiateInsikaExport(): xmlTrailer is null";
                    } else {
                        writer.print(xmlTrailer);
                    }
                }
            }
            return "okay";
        } catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
        } finally {
            if (appctx != null) {
                ApplicationController.getInstance().closeApplicationContext(appctx);
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    private String writeInsikaData(String type, ApplicationContext appctx, Boolean writeXxmlHeader, PrintWriter writer, List<List<Object>> insikaData) {
        StringBuffer buf = new StringBuffer();
        if (writeXxmlHeader) {
            String xmlHeader = InsikaImpl.getInstance().getInsikaExportXmlHeader();
            if (xmlHeader == null) {
                return "writeInsikaData(): xmlHeader is null";
            } else {
                buf.append(xmlHeader);
            }
        }

        for (List<Object> match : insikaData) {
            if ((match.get(0) != null) && (!"(NULL)".equals(match.get(0)))) {
                if ("Report".equals(type)) {
                    buf.append(match.get(0));
                } else {
                    buf.append(InsikaImpl.getInstance().exportInsikaTransaction(appctx, (Long) match.get(1)));
                }
            }
        }

        if (writer != null) {
            writer.print(buf.toString());
            return "";
        } else {
            return "writeInsikaData(): writer is null)";
        }

    }

    @Override
    public String initiateRksvExport(String dateFrom, String dateUntil) {
        ApplicationContext appctx = null;
        try {
            appctx = getApplicationContext();
            if (!MasterDataManagerImpl.getInstance().getRKSVactive(appctx)) {
                return "initiateRksvExport(): RKSV is not active";
            }

            RKSVImpl.getInstance().initRKSV(appctx);

            // The export always starts at a fixed early date, whatever dateFrom was given
            dateFrom = "01.01.2000";

            // These are the local export target data
            String rksvExportPathName = RKSVImpl.getInstance().getPropertyRksvExportDirectory() + "/dep-export-from-Amadeus.json";
            List<String> receiptsInJWSCompactRepresentation = new ArrayList<String>();

            SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
            List<List<Object>> zcounts = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(zcount) FROM TableHeaderArchive" +
                    " WHERE organization_id = " + appctx.getOrganizationId() +
                    " AND bookdate >= '" + (StringUtils.trimToNull(dateFrom) != null ? dbformat.format(uiformat.parse(dateFrom)) : dbformat.format(new Date())) + "'" +
                    " AND bookdate <= '" + (StringUtils.trimToNull(dateUntil) != null ? dbformat.format(uiformat.parse(dateUntil)) : dbformat.format(new Date())) + "';");
            if ((zcounts != null) && (zcounts.size() > 0)) {

                for (List<Object> zcount : zcounts) {

// Get the Transactions
                    List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.rksvdata FROM TableHeaderArchive" +
                            " WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() +
                            " AND tableheaderarchive.rksvdata is not null" +
                            " AND tableheaderarchive.zcount = " + zcount.get(0) + " ORDER BY rksvbillnumber ASC;");
                    if ((matches != null) && (matches.size() > 0)) {
                        for (int i = 0; i < matches.size(); i++) {
                            receiptsInJWSCompactRepresentation.add((String) matches.get(i).get(0));
                        }
                    }
                }
            }
            RKSVImpl.getInstance().exportDEP(rksvExportPathName, receiptsInJWSCompactRepresentation);

            return "\nRKSV_Export_erfolgreich\nAber_von_STARTBELEG_bis_" + dateUntil;

        } catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
        } finally {
            if (appctx != null) {
                ApplicationController.getInstance().closeApplicationContext(appctx);
            }
        }
    }
}

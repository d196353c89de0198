package amadeus.biz.session;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.comparator.TableComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.Waiter;
import amadeus.branch.article.Colour;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.article.ArticleReportDataSource;
import amadeus.branch.reporting.tools.category.CategoryReportDataSource;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
import amadeus.branch.reporting.tools.opentable.OpenTableReportDataSource;
import amadeus.branch.reporting.tools.site.SiteReportDataSource;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.jaxb.model.Dataset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDocumentTemplate(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapDocumentTemplate(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getDocumentTemplates() {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DocumentTemplate[] objs = (DocumentTemplate[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);
        for (DocumentTemplate obj : objs) {
            list.add(mapDocumentTemplate(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getDocumentTemplates(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = new ArrayList<Integer>();
        DocumentTemplate[] objs = (DocumentTemplate[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readAll(appctx, null);
        for (DocumentTemplate obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapDocumentTemplate(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isDocumentTemplateNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isDocumentTemplateNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "DocumentTemplateDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return ((obj == null) || (obj.getNumber() == nbr));
    }

    @SuppressWarnings("boxing")
    private Map<String, Object> mapDocumentTemplate(DocumentTemplate obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("pagewidth", String.valueOf(obj.getPageWidth()));
            map.put("pageheight", String.valueOf(obj.getPageHeight()));
            map.put("margintop", String.valueOf(obj.getMarginTop()));
            map.put("marginbottom", String.valueOf(obj.getMarginBottom()));
            map.put("marginright", String.valueOf(obj.getMarginRight()));
            map.put("marginleft", String.valueOf(obj.getMarginLeft()));
            map.put("headerfirstpage", obj.printFirstPageHeader() ? "true" : "false");
            map.put("footerlastpage", obj.printLastPageFooter() ? "true" : "false");
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewDocumentTemplate() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isDocumentTemplateNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @SuppressWarnings({ "boxing", "null", "unchecked" })
    @Override
    public Map<String, Object> saveDocumentTemplate(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        DocumentTemplate obj = null;
        if (oldnbr == -1) {
            // Sou den mit einer neuen ID...
            obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).newInstance(appctx);
        } else {
            // ...sonst den existierenden.
            obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, oldnbr);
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
            // if image is set to "-1" no image is selected
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            int pageWidth;
            try {
                pageWidth = Integer.valueOf((String) map.get("pagewidth"));
            } catch (NumberFormatException exc) {
                pageWidth = 0;
            }
            obj.setPageWidth(pageWidth);
            int pageHeight;
            try {
                pageHeight = Integer.valueOf((String) map.get("pageheight"));
            } catch (NumberFormatException exc) {
                pageHeight = 0;
            }
            obj.setPageHeight(pageHeight);
            int marginTop;
            try {
                marginTop = Integer.valueOf((String) map.get("margintop"));
            } catch (NumberFormatException exc) {
                marginTop = 0;
            }
            obj.setMarginTop(marginTop);
            int marginRight;
            try {
                marginRight = Integer.valueOf((String) map.get("marginright"));
            } catch (NumberFormatException exc) {
                marginRight = 0;
            }
            obj.setMarginRight(marginRight);
            int marginBottom;
            try {
                marginBottom = Integer.valueOf((String) map.get("marginbottom"));
            } catch (NumberFormatException exc) {
                marginBottom = 0;
            }
            obj.setMarginBottom(marginBottom);
            int marginLeft;
            try {
                marginLeft = Integer.valueOf((String) map.get("marginleft"));
            } catch (NumberFormatException exc) {
                marginLeft = 0;
            }
            obj.setMarginLeft(marginLeft);
            obj.setPrintFirstPageHeader("true".equals(map.get("headerfirstpage")));
            obj.setPrintLastPageFooter("true".equals(map.get("footerlastpage")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).save(appctx, obj);
            response = mapDocumentTemplate(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean deleteDocumentTemplate(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            DocumentTemplate obj = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getQuickViewData(String reportType, String tableNumberParam, Date dateFrom, Date dateUntil, String waiterString) {
        ApplicationContext appctx = getApplicationContext();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("organization.number", String.valueOf(appctx.getOrganization().getNumber()));
        data.put("organization.name", appctx.getOrganization().getName());
        data.put("timespan", TimeSpanTool.getInstance().getDateString(appctx, dateFrom, dateUntil));
        Waiter waiter = null;
        if (null != waiterString) {
            try {
                waiter = (Waiter) WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(waiterString));
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }
        }
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("LIMIT", "150");
        final long start = System.currentTimeMillis();
        if ((reportType == null) || ("finance".equals(reportType))) {
            data.put("finance", FinanceReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("waiter".equals(reportType))) {
            data.put("waiter", WaiterReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("category".equals(reportType))) {
            data.put("category", CategoryReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("opentable".equals(reportType))) {
            data.put("opentable", gatherOpenTableReport(appctx, dateFrom, dateUntil, waiter, queryParams));
        }
        if ((reportType == null) || ("site".equals(reportType))) {
            data.put("site", SiteReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("article".equals(reportType))) {
            data.put("article", ArticleReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if ((reportType == null) || ("journal".equals(reportType))) {
            data.put("journal", JournalReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null));
        }
        if (tableNumberParam != null) {
            data.put("tableNumber", tableNumberParam);
            data.put("table", OpenTableReportDataSource.getInstance().getOpenTableData(appctx, tableNumberParam));
        }
        final long stop = System.currentTimeMillis();
        System.out.println("QUICKVIEW TOTAL: " + (stop - start) + "ms");
        closeApplicationContext(appctx);
        return data;
    }

    private List<Dataset> gatherOpenTableReport(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams) {
        List<Dataset> result = OpenTableReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null);
        if (dateFrom == null) {
            try {
                Collections.sort(result, new TableComparator());
            } catch (IllegalArgumentException exc) {
                // ignore
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMecCodeGroup(int nbr) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapMecCodeGroup(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMecCodeGroups() {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        MecCodeGroup[] objs = (MecCodeGroup[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "MecCodeGroupDao")).readAll(appctx, null);
        for (MecCodeGroup obj : objs) {
            list.add(mapMecCodeGroup(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DomainObjectOverview getMecCodeGroupsOverview(String query) {
        ApplicationContext appctx = getApplicationContext();
        DomainObjectOverview o = new DomainObjectOverviewImpl();
        List<Object[]> objects = appctx.getPersistencySession()
                .createNativeQuery("SELECT id, number, name FROM MecCodeGroups "
                        + " WHERE organization_id = :orgId"
                        + " AND (name LIKE :query)").setParameter("query", query)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        for (Object[] object : objects) {
            o.add(new DomainObjectOverview.Entry((Integer) object[0], (Integer) object[1], (String) object[2]));
        }
        closeApplicationContext(appctx);
        return o;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getMecCodeGroups(String q) {
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM " + "StockArticleSuperGroups WHERE "
                + "(LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) " + "AND StockArticleSuperGroups.organization_id=:orgId").setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        MecCodeGroup[] objs = (MecCodeGroup[]) ((DataAccessObject) ApplicationController.getInstance()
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
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao"))
                .readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao"))
                    .getNextAvailableNumber(appctx);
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
        MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByName(appctx,
                name);
        closeApplicationContext(appctx);
        return ((obj == null) || (obj.getNumber() == nbr));
    }

    @SuppressWarnings("boxing")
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

    @SuppressWarnings({ "boxing", "null", "unchecked" })
    @Override
    public Map<String, Object> saveMecCodeGroup(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null) ? Integer.valueOf((String) map.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        MecCodeGroup obj = null;
        if (oldnbr == -1) {
            // Sou den mit einer neuen ID...
            obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).newInstance(appctx);
        } else {
            // ...sonst den existierenden.
            obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, oldnbr);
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
            // if image is set to "-1" no image is selected
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            obj.setActive("true".equals(map.get("active")));
            obj.setColour((map.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + map.get("colour"))));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).save(appctx, obj);
            response = mapMecCodeGroup(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean deleteMecCodeGroup(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            MecCodeGroup obj = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }
            // groups with id 0 are never deleted
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean deleteSlip(String slipid, int printernr, String businessdate, int zcount) {
        ApplicationContext appctx = getApplicationContext();
        try {
            SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
            Date bdate = null;
            try {
                bdate = dbformatdate.parse(businessdate.trim());
            } catch (ParseException e) {
            }

            PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr, slipid, bdate, zcount, SlipState.SET2CANCEL);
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

}

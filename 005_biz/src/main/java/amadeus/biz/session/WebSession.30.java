package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.branch.article.impl.SortOrderSequenceManagerImpl;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
        // price level

    @Override
    public List<Map<String,Object>> getPriceLevels(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT PriceLevels.id FROM PriceLevels WHERE (LOWER(PriceLevels.name) LIKE LOWER(:query)) AND PriceLevels.organization_id=:orgId")
            .setParameter("query", q)
            .setParameter("orgId", appctx.getOrganizationId())
            .list();
        PriceLevelObject[] objs = (PriceLevelObject[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);
        for (PriceLevelObject obj : objs) if (matches.contains(obj.getId())) list.add(mapPriceLevel(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isPriceLevelNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isPriceLevelNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String,Object> mapPriceLevel(PriceLevelObject obj) {
        Map<String,Object> map = new HashMap<String,Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) map.put("image", obj.getImage());
            if (obj.getFormula() != null) {
                map.put("formula.number", String.valueOf(obj.getFormula().getNumber()));
                map.put("formula.name", obj.getFormula().getName());
            }
            map.put("pltype", obj.getType().name());
            map.put("code", StringUtils.trimToEmpty(obj.getCode()));
        }
        return map;
    }

    @Override
    public Map<String,Object> makeNewPriceLevel() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isPriceLevelNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String,Object> savePriceLevel(Map<String,Object> map) {
        Map<String,Object> response = null;
        int oldnbr = -1;
        if (map.get("oldnbr") != null) oldnbr = Integer.valueOf((String)map.get("oldnbr"));
        ApplicationContext appctx = getApplicationContext();
        try {
            PriceLevelObject obj;
            if (oldnbr == -1) {
                obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).newInstance(appctx);
            } else {
                obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, oldnbr);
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
                obj.setCode(StringUtils.trimToNull((String)map.get("code")));
                try {
                    if ((map.get("formula")!= null) && (!"0".equals(map.get("formula")))) {
                        PriceFormula pf = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, Integer.valueOf((String)map.get("formula")));
                        obj.setFormula(pf);
                    } else {
                        obj.setFormula(null);
                    }
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                PriceLevelType type = PriceLevelType.SYSTEM;
                try {
                    type = PriceLevelType.valueOf((String)map.get("pltype"));
                } catch (Exception exc) {
                }
                obj.setType(type);
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).save(appctx, obj);
                response = mapPriceLevel(obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deletePriceLevel(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public List<Map<String,Object>> getPriceLevelSequence() {
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        ApplicationContext appctx = getApplicationContext();
        PriceLevelObject[] sequence = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
        for (PriceLevelObject pl : sequence) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("number", String.valueOf(pl.getNumber()));
            map.put("name", pl.getName());
            list.add(map);
        }
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public boolean setPriceLevelSequence(List<Map<String, Object>> sequence) {
        List<PriceLevelObject> list = new ArrayList<PriceLevelObject>();
        ApplicationContext appctx = getApplicationContext();
        for (Map<String, Object> map : sequence) {
            try {
                int nbr = Integer.valueOf((String)map.get("number"));
                PriceLevelObject obj = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, nbr);
                if (obj != null) list.add(obj);
            } catch (NumberFormatException exc) {
            }
        }
        appctx.getPersistencySession().beginTransaction();
        PriceLevelSequenceManagerImpl.getInstance().setPriceLevelSequence(appctx, list.toArray(new PriceLevelObject[list.size()]));
        appctx.getPersistencySession().commitTransaction();
        closeApplicationContext(appctx);
        return true;
    }

    @Override
    public Map<String,Object> getSortOrder(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
        Map<String,Object> map = mapSortOrder(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String,Object>> getSortOrders() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        SortOrder[] objs = (SortOrder[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
        for (SortOrder obj : objs) list.add(mapSortOrder(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getSortOrders(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT SortOrders.id FROM SortOrders WHERE (LOWER(SortOrders.name) LIKE LOWER(:query)) AND SortOrders.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        SortOrder[] objs = (SortOrder[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readAll(appctx, null);
        for (SortOrder obj : objs) if (matches.contains(obj.getId())) list.add(mapSortOrder(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isSortOrderNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isSortOrderNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String,Object> mapSortOrder(SortOrder obj) {
        Map<String,Object> map = new HashMap<String,Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) map.put("image", obj.getImage());
            map.put("manualprint", obj.isManualPrinting() ? "true" : "false");
            map.put("code", StringUtils.trimToEmpty(obj.getCode()));
        }
        return map;
    }

    @Override
    public Map<String,Object> makeNewSortOrder() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSortOrderNumberAvailable(0)));
        map.put("active", "true");
        map.put("manualprint", "false");
        return map;
    }

    @Override
    public Map<String,Object> saveSortOrder(Map<String,Object> map) {
        Map<String,Object> response = null;
        int oldnbr = -1;
        if (map.get("oldnbr") != null) oldnbr = Integer.valueOf((String)map.get("oldnbr"));
        ApplicationContext appctx = getApplicationContext();
        SortOrder obj;
        if (oldnbr == -1) {
            obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).newInstance(appctx);
        } else {
            obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, oldnbr);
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
            ((SortOrderImpl)obj).setManualPrinting("true".equals(map.get("manualprint")));
            obj.setCode(StringUtils.trimToNull((String)map.get("code")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).save(appctx, obj);
            response = mapSortOrder(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSortOrder(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            SortOrder obj = (SortOrder)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)")
                    .setParameter("sortorderId", obj.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
            if (matches.isEmpty()) matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (sortorder_id = :sortorderId) AND (organization_id = :orgId)")
                    .setParameter("sortorderId", obj.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
            if (!matches.isEmpty()) return false;
            if (obj.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SortOrderDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public List<Map<String,Object>> getSortOrderSequence() {
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        ApplicationContext appctx = getApplicationContext();
        SortOrder[] sequence = SortOrderSequenceManagerImpl.getInstance().getSortOrderSequence(appctx);
        for (SortOrder pl : sequence) {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("number", String.valueOf(pl.getNumber()));
            map.put("name", pl.getName());
            list.add(map);
        }
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public boolean setSortOrderSequence(List<Map<String, Object>> sequence) {
        List<SortOrder> list = new ArrayList<SortOrder>();
        ApplicationContext appctx = getApplicationContext();
        for (Map<String, Object> map : sequence) {
            try {
                int nbr = Integer.valueOf((String)map.get("number"));
                SortOrder obj = (SortOrder)SortOrderDao.getInstance().readByNumber(appctx, nbr);
                if (obj != null) list.add(obj);
            } catch (NumberFormatException exc) {
            }
        }
        appctx.getPersistencySession().beginTransaction();
        SortOrderSequenceManagerImpl.getInstance().setSortOrderSequence(appctx, list.toArray(new SortOrder[list.size()]));
        appctx.getPersistencySession().commitTransaction();
        closeApplicationContext(appctx);
        return true;
    }

    @Override
    public Map<String,Object> getWaiterTeamRole(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);
        Map<String,Object> map = mapWaiterTeamRole(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String,Object>> getWaiterTeamRoles() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        WaiterTeamRole[] objs = (WaiterTeamRole[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
        for (WaiterTeamRole obj : objs) list.add(mapWaiterTeamRole(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterTeamRoles(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT WaiterTeamRoles.id FROM WaiterTeamRoles WHERE (LOWER(WaiterTeamRoles.name) LIKE LOWER(:query)) AND WaiterTeamRoles.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        WaiterTeamRole[] objs = (WaiterTeamRole[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readAll(appctx, null);
        for (WaiterTeamRole obj : objs) if (matches.contains(obj.getId())) list.add(mapWaiterTeamRole(obj));
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isWaiterTeamRoleNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isWaiterTeamRoleNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        WaiterTeamRole obj = (WaiterTeamRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return (obj == null) || (obj.getNumber() == nbr);
    }

}

package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.StockGroup;
import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.branch.article.tagging.TagCategory;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public Map<String, Object> makeNewStockArticle() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isStockArticleNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveStockArticle(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        StockArticle obj;
        int nbr;
        ApplicationContext appctx = getApplicationContext();

        try {
            if (oldnbr == -1) {
                obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).newInstance(appctx);
            } else {
                obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, oldnbr);
            }
            if (obj != null) {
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
                    StockGroup group = (StockGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockGroupDao")).readByNumber(appctx, Integer.valueOf((String)map.get("stockgroup")));
                    ((StockArticleImpl)obj).setStockGroup(group);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    StockArticleUnit unit = (StockArticleUnit)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleUnitDao")).readByNumber(appctx, Integer.valueOf((String)map.get("stockarticleunit")));
                    ((StockArticleImpl)obj).setUnit(unit);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    DetailCategory detcat = (DetailCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, Integer.valueOf((String)map.get("detailcategory")));
                    ((StockArticleImpl)obj).setDetailCategory(detcat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }

                try {
                    obj.setTara(MathImpl.getInstance().convert(appctx, parseDouble((String)map.get("tara"))));
                } catch (Exception exc) {}

                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).save(appctx, obj);
                response = mapStockArticle(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
            return response;
        } finally {
            closeApplicationContext(appctx);
        }
    }

    @Override
    public boolean deleteStockArticle(int nbr) {
        StockArticle obj;
        ApplicationContext appctx = getApplicationContext();
        List<Integer> matches = new ArrayList<>();

        try {
            obj = (StockArticle)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            if (matches.isEmpty()) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "StockArticleDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            } else {
                return false;
            }
        } finally {
            closeApplicationContext(appctx);
        }
        closeApplicationContext(appctx);

        return true;
    }

    @Override
    public Map<String, Object> getOrdermanNetwork(int nbr) {
        PeripheralEquipmentDevice obj;
        Map<String, Object> map;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
        map = mapOrdermanNetwork(obj);
        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getOrdermanNetworks() {
        List<Map<String, Object>> list;
        PeripheralEquipmentDevice[] objs;
        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getOrdermanNetworks(String q) {
        List<Map<String, Object>> list;

        PeripheralEquipmentDevice[] objs;
        List<Integer> matches;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        matches = appctx.getPersistencySession().createNativeQuery("SELECT PeripheralEquipmentDevices.id FROM PeripheralEquipmentDevices WHERE (LOWER(PeripheralEquipmentDevices.name) LIKE LOWER(:query)) AND PeripheralEquipmentDevices.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        objs = (PeripheralEquipmentDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (matches.contains(obj.getId()) && obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isOrdermanNetworkNumberAvailable(int number) {
        int proposedNumber = number;
        PeripheralEquipmentDevice obj;

        if (!isLoggedIn()) {
            return 0;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isOrdermanNetworkNameAvailable(String name, int nbr) {
        PeripheralEquipmentDevice obj;

        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapOrdermanNetwork(PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("acf.number", String.valueOf(obj.getAcf().getNumber()));
            map.put("acf.name", obj.getAcf().getName());

            // connection type comes from the device's type attribute, else from the <type> element
            String config = obj.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type == null) {
                type = StringUtils.substringBetween(config, "<type>", "</type>");
            }
            if (type != null) {
                map.put("connection.type", type.toLowerCase());
            }

            if ("ip".equals(map.get("connection.type"))) {
                String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
                String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
                map.put("connection.ipaddr", ipaddr);
                map.put("connection.ipport", ipport);
            } else {
                String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
                String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
                String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
                map.put("connection.serialport", serialport);
                map.put("connection.serialbaud", serialbaud);
                map.put("connection.mode", mode);
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewOrdermanNetwork() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isOrdermanNetworkNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveOrdermanNetwork(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        int nbr;
        PeripheralEquipmentDevice obj;
        ApplicationContext appctx = getApplicationContext();

        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
            PeripheralEquipmentType pet = PeripheralEquipmentManagerImpl.getInstance().read(1);
            obj.setCategory(PeripheralEquipmentCategory.ORDERMANNETWORK);
            obj.setPeripheralEquipmentType(pet);
        } else {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }

        if (obj != null) {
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

            Integer acf = 0;
            try {
                acf = Integer.valueOf((String)map.get("acf"));
            } catch (NumberFormatException ignored) {}
            AcfInstance acfInstance = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(acfInstance);

            StringBuilder config = new StringBuilder();
            config.append("<config>");
            if ("IP".equalsIgnoreCase((String)map.get("connection.type"))) {
                config.append("<device type=\"IP\">");
                config.append("<type>IP</type>");
                config.append("<name>" + ((String)map.get("connection.ipaddr")) + "</name>");
                config.append("<port>" + ((String)map.get("connection.ipport")) + "</port>");
                config.append("</device>");
            } else {
                config.append("<device type=\"SERIAL\">");
                config.append("<type>SERIAL</type>");
                config.append("<name>" + ((String)map.get("connection.serialport")) + "</name>");
                config.append("<baud>" + ((String)map.get("connection.serialbaud")) + "</baud>");
                config.append("</device>");
            }
            config.append("</config>");
            obj.setInfrastructureConfig(config.toString());

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapOrdermanNetwork(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteOrdermanNetwork(int nbr) {
        PeripheralEquipmentDevice obj;
        ApplicationContext appctx = getApplicationContext();
        List<Integer> matches = new ArrayList<>();

        try {
            obj = (PeripheralEquipmentDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            if (matches.isEmpty()) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            } else {
                return false;
            }
        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public Map<String, Object> getTagCategory(int nbr) {
        TagCategory obj;
        Map<String, Object> map;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
        map = mapTagCategory(obj);
        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getTagCategories() {
        List<Map<String, Object>> list;
        TagCategory[] objs;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        objs = (TagCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            list.add(mapTagCategory(obj));
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTagCategories(String q) {
        List<Map<String, Object>> list;
        TagCategory[] objs;
        List<Integer> matches;

        if (!isLoggedIn()) {
            return null;
        }

        ApplicationContext appctx = getApplicationContext();
        list = new ArrayList<>();
        matches = appctx.getPersistencySession().createNativeQuery("SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups WHERE (LOWER(StockArticleSuperGroups.name) LIKE LOWER(:query)) AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
        objs = (TagCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            if (matches.contains(obj.getId())) {
                list.add(mapTagCategory(obj));
            }
        }
        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTagCategoryNumberAvailable(int number) {
        int proposedNumber = number;
        TagCategory obj;

        if (!isLoggedIn()) {
            return 0;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, number);
        if ((obj != null) || (number == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isTagCategoryNameAvailable(String name, int nbr) {
        TagCategory obj;

        if (!isLoggedIn()) {
            return false;
        }

        ApplicationContext appctx = getApplicationContext();
        obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByName(appctx, name);
        closeApplicationContext(appctx);

        return (obj == null) || (obj.getNumber() == nbr);
    }

    private Map<String, Object> mapTagCategory(TagCategory obj) {
        Map<String, Object> map = new HashMap<>();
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
    public Map<String, Object> makeNewTagCategory() {
        Map<String, Object> map = new HashMap<>();

        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagCategoryNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> saveTagCategory(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;
        TagCategory obj;
        int nbr;
        ApplicationContext appctx = getApplicationContext();

        if (oldnbr == -1) {
            obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).newInstance(appctx);
        } else {
            obj = (TagCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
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

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).save(appctx, obj);
            response = mapTagCategory(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);

        return response;
    }

}

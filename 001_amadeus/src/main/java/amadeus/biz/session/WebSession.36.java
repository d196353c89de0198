package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.article.tagging.Tag;
import amadeus.branch.article.tagging.TagCategory;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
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
    public List<Map<String, Object>> getOrdermanNetworks(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                "SELECT PeripheralEquipmentDevices.id FROM PeripheralEquipmentDevices" +
                " WHERE (LOWER(PeripheralEquipmentDevices.name) LIKE" +
                " LOWER(:query))" +
                " AND PeripheralEquipmentDevices.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice obj : objs) {
            if (matches.contains(obj.getId()) &&
                    obj.getCategory() == PeripheralEquipmentCategory.ORDERMANNETWORK) {
                list.add(mapOrdermanNetwork(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isOrdermanNetworkNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isOrdermanNetworkNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapOrdermanNetwork(PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<String, Object>();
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
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isOrdermanNetworkNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveOrdermanNetwork(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
            PeripheralEquipmentType pet = PeripheralEquipmentManagerImpl.getInstance().read(1);
            obj.setCategory(PeripheralEquipmentCategory.ORDERMANNETWORK);
            obj.setPeripheralEquipmentType(pet);
        } else {
            obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, (int) oldnbr);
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
            Integer acf = 0;
            try {
                acf = Integer.valueOf((String) map.get("acf"));
            } catch (NumberFormatException e) {
            }
            AcfInstance a = ((DataAccessObject<AcfInstance>) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(a);
            StringBuilder config = new StringBuilder();
            config.append("<config>");
            if ("IP".equalsIgnoreCase((String) map.get("connection.type"))) {
                config.append("<device type=\"IP\">");
                config.append("<type>IP</type>");
                config.append("<name>" + (String)map.get("connection.ipaddr") + "</name>");
                config.append("<port>" + (String)map.get("connection.ipport") + "</port>");
                config.append("</device>");
            } else {
                config.append("<device type=\"SERIAL\">");
                config.append("<type>SERIAL</type>");
                config.append("<name>" + (String)map.get("connection.serialport") + "</name>");
                config.append("<baud>" + (String)map.get("connection.serialbaud") + "</baud>");
                config.append("</device>");
            }
            config.append("</config>");
            obj.setInfrastructureConfig(config.toString());
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapOrdermanNetwork(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteOrdermanNetwork(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<PeripheralEquipmentDevice>) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getTagCategory(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTagCategory(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getTagCategories() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TagCategory[] objs = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
        for (TagCategory obj : objs) {
            list.add(mapTagCategory(obj));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTagCategories(String q) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                "SELECT StockArticleSuperGroups.id FROM StockArticleSuperGroups" +
                " WHERE (LOWER(StockArticleSuperGroups.name) LIKE" +
                " LOWER(:query))" +
                " AND StockArticleSuperGroups.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId()).list();
        TagCategory[] objs = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readAll(appctx, null);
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
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isTagCategoryNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapTagCategory(TagCategory obj) {
        Map<String, Object> map = new HashMap<String, Object>();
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
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagCategoryNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTagCategory(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        TagCategory obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).newInstance(appctx);
        } else {
            obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, (int) oldnbr);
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
            ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).save(appctx, obj);
            response = mapTagCategory(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteTagCategory(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            TagCategory obj = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getTag(int nbr) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = mapTag(obj);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getTags(int parent) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Tag[] objs = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);
        for (Tag obj : objs) {
            if (parent == 0 || obj.getCategory().getNumber() == parent) {
                list.add(mapTag(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getTags(String q, int parent) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Integer> matches = new ArrayList<Integer>();
        Tag[] objs = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readAll(appctx, null);
        for (Tag obj : objs) {
            if (matches.contains(obj.getId()) &&
                    (parent == 0 || obj.getCategory().getNumber() == parent)) {
                list.add(mapTag(obj));
            }
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isTagNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, number);
        if (obj != null || number == 0) {
            proposedNumber = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isTagNameAvailable(String name, int nbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapTag(Tag obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            if (obj.getCategory() != null) {
                map.put("tagcategory.number", String.valueOf(obj.getCategory().getNumber()));
                map.put("tagcategory.name", obj.getCategory().getName());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewTag() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isTagNumberAvailable(0)));
        map.put("active", "true");
        return map;
    }

    @Override
    public Map<String, Object> saveTag(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        Tag obj;
        if (oldnbr == -1) {
            obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).newInstance(appctx);
        } else {
            obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, (int) oldnbr);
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
            try {
                TagCategory cat = ((DataAccessObject<TagCategory>) ApplicationController.getInstance().getBusinessService(appctx, "TagCategoryDao")).readByNumber(appctx, Integer.valueOf((String) map.get("tagcategory")));
                ((TagImpl) obj).setCategory(cat);
            } catch (NumberFormatException exc) {
                closeApplicationContext(appctx);
                return response;
            } catch (NullPointerException exc) {
                closeApplicationContext(appctx);
                return response;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).save(appctx, obj);
            response = mapTag(obj);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteTag(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            Tag obj = ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).readByNumber(appctx, nbr);
            if (obj == null) return true;
            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) return false;
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject<Tag>) ApplicationController.getInstance().getBusinessService(appctx, "TagDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }

}

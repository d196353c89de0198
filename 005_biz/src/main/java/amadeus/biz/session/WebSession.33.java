package amadeus.biz.session;

import amadeus.biz.interpreter.serverdevice.ServerProvider;
import amadeus.biz.interpreter.serverdevice.ServerProviderCoordinator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.impl.TimeRuleManagerImpl;
import amadeus.branch.AcfInstance;
import amadeus.branch.devices.PeripheralEquipmentCategory;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.SecretKey;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Session EJB
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
    /** Session key */
    private SecretKey key;

    @Override
    public Map<String, Object> makeNewSoftwareInterface() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isSoftwareInterfaceNumberAvailable(0)));
        map.put("active", "true");
        map.put("parameters", "");
        return map;
    }

    @Override
    public boolean checkPemFile(int nbr, byte[] design) {
        boolean success = false;
        ApplicationContext appctx = getApplicationContext();
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(design);

            int size = is.available();
            char[] theChars = new char[size];
            byte[] bytes = new byte[size];

            is.read(bytes, 0, size);

            for (int i = 0; i < size;) {
                theChars[i] = (char) (bytes[i++] & 0xff);
            }
            String output = new String(theChars);

            PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, nbr);
            StringBuilder paramsnew = new StringBuilder();
            String[] infos = StringUtils.split(dev.getParameters(), ",");
            boolean keychanged = false;
            for (String p : infos) {
                if (StringUtils.startsWith(p.trim(), "key")) {
                    try {
                        paramsnew.append("key=" + output + ",");
                        keychanged = true;
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StringUtils.trimToNull(p) != null) {
                        paramsnew.append(p + ",");
                    }
                }
            }
            if (!keychanged) {
                paramsnew.append("key=" + output);
            }

            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("Update PeripheralEquipmentDevices set parameters = :params WHERE organization_id = :orgId AND number = :number").setParameter("params", paramsnew.toString()).setParameter("number", nbr).setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            closeApplicationContext(appctx);
        }

        return success;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> saveSoftwareInterface(Map<String, Object> map) {
        Map<String, Object> response = null;
        int oldnbr = (Integer) (map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1);
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;
        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
        } else {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }
        if (obj != null) {
            appctx.getPersistencySession().beginTransaction();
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

            obj.setActive("true".equals((String) map.get("active")));

            Integer acf = 0;
            try {
                acf = Integer.valueOf((String) map.get("acf"));
            } catch (NumberFormatException exc) {
            }
            AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);

            obj.setAcf(a);

            int typeNbr = 0;
            try {
                typeNbr = Integer.valueOf((String) map.get("typenumber"));
                PeripheralEquipmentType type = PeripheralEquipmentManagerImpl.getInstance().readByNumber(appctx, typeNbr);
                if (type != null && type.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
                    ((PeripheralEquipmentDeviceImpl) obj).setPeripheralEquipmentType(type);
                }
            } catch (Exception e1) {
                // typ nbr nicht mitgeschickt
            }

            if (obj.getPeripheralEquipmentType() == null) {
                return response;
            }

            String mappings = null;

            // map the type number onto the device category
            switch (typeNbr) {
                case 3:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HERMESCOUPON);
                    break;
                case 4:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HERMESTRANSFER);
                    break;
                case 5:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.RATSKELLERRESERVATION);
                    break;
                case 6:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.LIVEBOOKINGRESERVATION);
                    break;
                case 7:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.DATEV);
                    mappings = (String) map.get("mappings");
                    break;
                case 8:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.ELPAY);
                    mappings = (String) map.get("mappings");
                    break;
                case 9:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.PROALPHA);
                    mappings = (String) map.get("mappings");
                    break;
                case 10:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.DELEGATE);
                    mappings = (String) map.get("mappings");
                    break;
                case 11:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.VELOX);
                    mappings = (String) map.get("mappings");
                    break;
                case 13:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.IMPORTEXPORT);
                    mappings = (String) map.get("mappings");
                    break;
                case 14:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.PROTEL);
                    mappings = (String) map.get("mappings");
                    break;
                case 15:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.GASTRODAT);
                    mappings = (String) map.get("mappings");
                    break;
                case 16:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HOPE);
                    mappings = (String) map.get("mappings");
                    break;
                case 17:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.HOTLINE);
                    mappings = (String) map.get("mappings");
                    break;
                case 18:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.IDEA);
                    mappings = (String) map.get("mappings");
                    break;
                case 19:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.INSIKA);
                    mappings = (String) map.get("mappings");
                    break;
                case 20: {
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.KOST);
                    mappings = (String) map.get("mappings");
                    String tmp = (String) map.get("parameters");

                    String[] kostmaps = StringUtils.split(mappings, "\r\n");
                    String kostenstelle = null;

                    String t = null;
                    tmp = tmp + "Anzahl=" + kostmaps.length + ",";
                    for (int i = 0; i < kostmaps.length; i++) {
                        String k = kostmaps[i];
                        String[] val = StringUtils.splitByWholeSeparatorPreserveAllTokens(k, ",");
                        // site, financecategory, selector, number, vat, account, contraAccount, costCenter, costCategory
                        if (val.length >= 9) {
                            tmp = tmp + "site_" + (i + 1) + "=" + val[0] + ",";
                            tmp = tmp + "kostenstelle_" + (i + 1) + "=" + val[5] + ",";
                            if (StringUtils.trimToNull(val[5]) != null) {
                                kostenstelle = (kostenstelle == null ? "" : kostenstelle + ", ") + val[5];
                            }

                            tmp = tmp + "menucard_" + (i + 1) + "=" + val[9] + ",";
                        }
                    }

                    map.put("parameters", tmp);

                    String params[] = tmp.split(",");

                    StringBuilder config = new StringBuilder();
                    config.append("<config>");
                    config.append("<ppdevice>");
                    if (kostenstelle != null) {
                        config.append("<kostenstelle>");
                        config.append(StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJava(kostenstelle)));
                        config.append("</kostenstelle>");
                    }
                    for (String param : params) {
                        String input[] = param.split("=");
                        String element = StringEscapeUtils.escapeXml(input[0]);
                        config.append("<" + element + ">");
                        config.append(input.length < 2 ? "" : StringEscapeUtils.escapeXml(input[1]));
                        config.append("</" + element + ">");
                    }
                    config.append("</ppdevice>");
                    config.append("</config>");

                    obj.setInfrastructureConfig(config.toString());
                    break;
                }
                case 21:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.BOOK);
                    String ladennummer = (String) map.get("ladennummer");
                    String bookurl = (String) map.get("bookurl");
                    String key = StringUtils.substringBetween(obj.getParameters(), "key=", "-----END PUBLIC KEY-----");
                    StringBuilder parmas = new StringBuilder();
                    parmas.append("ladennummer=" + ladennummer + ", ");
                    parmas.append("bookurl=" + bookurl + ", ");
                    if (key != null) {
                        parmas.append("key=" + key + "-----END PUBLIC KEY-----");
                    }
                    map.put("parameters", parmas.toString());
                    break;
                case 23:
                    ((PeripheralEquipmentDeviceImpl) obj).setCategory(PeripheralEquipmentCategory.BANKETT);
                    String tmp1 = (String) map.get("parameters");

                    break;
                default:
                    break;
            }

            obj.setParameters((String) map.get("parameters"));

            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            response = mapSoftwareInterface(appctx, obj);

            appctx.getPersistencySession().commitTransaction();

            if (obj.getCategory() == PeripheralEquipmentCategory.DATEV && StringUtils.trimToNull(mappings) != null) {
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().beginTransaction();
                appctx.getPersistencySession().createNativeQuery("DELETE FROM AccountingMappings WHERE organization_id = :orgId and interface_id = :ifId").setParameter("orgId", appctx.getOrganizationId()).setParameter("ifId", obj.getId()).executeUpdate();

                String[] lines = mappings.split("\r\n");
                for (String line : lines) {
                    String[] values = line.split(",");
                    // site, financecategory, selector, number, vat, account, contraAccount, costCenter, costCategory
                    if (values != null && values.length >= 5) {
                        appctx.getPersistencySession().createNativeQuery("INSERT INTO AccountingMappings (organization_id, interface_id, site, financecategory, selector, number, vat, account, contra_account, cost_center, cost_category) VALUES (:orgId, :interface, :site, :fincat, :selector, :number, :vat, :account, :contraaccount, :costcenter, :costcategory)").setParameter("orgId", appctx.getOrganizationId()).setParameter("interface", obj.getId()).setParameter("site", StringUtils.trimToEmpty(values[0])).setParameter("fincat", StringUtils.trimToEmpty(values[1])).setParameter("selector", StringUtils.trimToEmpty(values[2])).setParameter("number", StringUtils.trimToEmpty(values[3])).setParameter("vat", StringUtils.trimToEmpty(values[4])).setParameter("account", StringUtils.trimToEmpty(values.length > 5 ? values[5] : "")).setParameter("contraaccount", StringUtils.trimToEmpty(values.length > 6 ? values[6] : "")).setParameter("costcenter", StringUtils.trimToEmpty(values.length > 7 ? values[7] : "")).setParameter("costcategory", StringUtils.trimToEmpty(values.length > 8 ? values[8] : "")).executeUpdate();
                    }
                }

                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
            }

            // Let the server provider pick up the saved device and start or stop it
            if (((PeripheralEquipmentDeviceImpl) obj).getPeripheralEquipmentType().getConnectionCategory() == PeripheralEquipmentTypeConnectionCategory.SERVER) {
                appctx.getPersistencySession().flush();

                appctx.getPersistencySession().beginTransaction();
                ServerProvider sp = ServerProviderCoordinator.getInstance().getServerProvider(appctx, obj);
                sp.savedfromWebSession(appctx, obj);
                if (obj.isActive()) {
                    sp.execute(appctx, obj, null);
                } else {
                    sp.stop(appctx, obj);
                }
                appctx.getPersistencySession().commitTransaction();

                appctx.getPersistencySession().flush();
            }
        }
        closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteSoftwareInterface(int nbr) {
        ApplicationContext appctx = getApplicationContext();
        try {
            PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();

            if (!matches.isEmpty()) {
                return false;
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public List<Map<String, Object>> getTimeRules() {
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            TimeRule[] rules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
            if (rules != null) {
                for (TimeRule rule : rules) {
                    list.add(mapTimeRule(appctx, rule));
                }
            }
        closeApplicationContext(appctx);
        return list;
    }

    /**
     * Map the software interface onto a map object
     * @param appctx Application context
     * @param obj Software interface
     * @return Mapped object, empty if obj is null
     */
    private Map<String, Object> mapSoftwareInterface(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (obj != null) {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null) {
                map.put("image", obj.getImage());
            }
            map.put("type.number", String.valueOf(obj.getPeripheralEquipmentType().getNumber()));
            map.put("type.name", obj.getPeripheralEquipmentType().getName());
            if (obj.getAcf() != null && obj.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER) {
                map.put("acf.number", String.valueOf(obj.getAcf().getNumber()));
                map.put("acf.name", obj.getAcf().getName());
            }
            if (obj.getSerialNumber() != null) {
                map.put("serial", obj.getSerialNumber());
            }
            if (obj.getParameters() != null) {
                map.put("parameters", obj.getParameters());
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.KOST) {
                String par = obj.getParameters();
                String count = StringUtils.substringBetween(par, "Anzahl=", ",");
                if (StringUtils.trimToNull(count) != null) {
                    int anzahl = (int) new Integer(count);

                    List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
                    map.put("mappings", mappings);

                    for (int i = 0; i < anzahl; i++) {
                        String site = StringUtils.substringBetween(par, "site_" + (i + 1) + "=", ",");
                        String kostenstelle = StringUtils.substringBetween(par, "kostenstelle_" + (i + 1) + "=", ",");
                        String menucard = StringUtils.substringBetween(par, "menucard_" + (i + 1) + "=", ",");

                        Map<String, Object> mapping = new HashMap<String, Object>();
                        mappings.add(mapping);

                        mapping.put("site", site);
                        mapping.put("financecategory", "");
                        mapping.put("selector", "GROSSCATEGORY");
                        mapping.put("number", "");
                        mapping.put("vat", "");
                        mapping.put("account", kostenstelle);
                        mapping.put("contraaccount", "");
                        mapping.put("costcenter", "");
                        mapping.put("costcategory", "");

                        mapping.put("menucard", menucard);
                    }
                }
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BANKETT) {
                String[] infos = StringUtils.split(obj.getParameters(), ",");
                for (String p : infos) {
                    if (StringUtils.startsWith(p.trim(), "ladennummer")) {
                        String[] v = StringUtils.split(p, "=");
                        map.put("ladennummer", (v.length > 1 ? v[1] : null));
                    } else if (StringUtils.startsWith(p.trim(), "bookurl")) {
                        String[] v = StringUtils.split(p, "=");
                        map.put("bookurl", (v.length > 1 ? v[1] : null));
                    }
                }
            }
            if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BOOK) {
                String[] infos = StringUtils.split(obj.getParameters(), ",");
                if (infos != null) {
                    for (String p : infos) {
                        if (StringUtils.startsWith(p.trim(), "ladennummer")) {
                            String[] v = StringUtils.split(p, "=");
                            map.put("ladennummer", (v.length > 1 ? v[1] : null));
                        } else if (StringUtils.startsWith(p.trim(), "bookurl")) {
                            String[] v = StringUtils.split(p, "=");
                            map.put("bookurl", (v.length > 1 ? v[1] : null));
                        }
                    }
                }
            }
            map.put("connectioncategory", obj.getPeripheralEquipmentType().getConnectionCategory());
            if (obj.getPeripheralEquipmentType().isSoftwareInterface() && obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
                AccountMappingEntry[] entries = AccountingMappingManagerImpl.getInstance().getMappings(appctx, obj);

                List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
                map.put("mappings", mappings);
                if (entries != null) {

                    for (AccountMappingEntry entry : entries) {
                        Map<String, Object> mapping = new HashMap<String, Object>();
                        mappings.add(mapping);

                        mapping.put("site", String.valueOf(entry.getSite()));
                        mapping.put("financecategory", String.valueOf(entry.getFinanceCategory()));
                        mapping.put("selector", entry.getSelector().name());
                        mapping.put("number", String.valueOf(entry.getNumber()));
                        mapping.put("vat", String.valueOf(entry.getVat()));
                        mapping.put("account", entry.getAccount());
                        mapping.put("contraaccount", entry.getContraAccount());
                        mapping.put("costcenter", entry.getCostCenter());
                        mapping.put("costcategory", entry.getCostCategory());
                    }
                }
            }
        }
        return map;
    }
}

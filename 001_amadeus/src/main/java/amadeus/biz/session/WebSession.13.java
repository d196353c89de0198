package amadeus.biz.session;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACX;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACXServerImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public Map<String, Object> makeNewFinancialServiceProvider() {
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isFinancialServiceProviderNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveFinancialServiceProvider(Map<String, Object> fincat) {
        Map<String, Object> response = null;
        int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = this.getApplicationContext();
        FinancialServiceProvider mc;
        if (oldnbr == -1) {
            mc = (FinancialServiceProvider) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).newInstance(appctx);
        } else {
            mc = (FinancialServiceProvider) ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, oldnbr);
        }
        if (mc != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) fincat.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            mc.setNumber(nbr);
            mc.setName((String) fincat.get("name"));
            mc.setDescription((String) fincat.get("description"));
            if (fincat.get("image") != null) {
                if ("-1".equals(fincat.get("image"))) {
                    mc.setImage((String) null);
                } else {
                    mc.setImage((String) fincat.get("image"));
                }
            }
            mc.setActive("true".equals(fincat.get("active")));
            FinancialServiceProviderType type;
            try {
                type = FinancialServiceProviderType.valueOf((String) fincat.get("type"));
            } catch (Exception exc) {
                type = FinancialServiceProviderType.APOS;
            }
            mc.setType(type);
            switch (type)
            {
                case VOUCHER:
                    VoucherOnline.VoucherType oldtype = null;
                    try
                    {
                        oldtype = VoucherOnline.VoucherType.valueOf((String) mc.getParams().get("vtype"));
                    } catch (Exception e) {}
                    VoucherOnline.VoucherType newtype = null;
                    try
                    {
                        newtype = VoucherOnline.VoucherType.valueOf((String) fincat.get("vtype"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if ((oldtype != newtype) && (oldtype != null))
                    {
                        VoucherOnline vold = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
                        vold.closeTimer();
                    }
                    mc.getParams().put("user", "" + fincat.get("user"));
                    mc.getParams().put("passwort", "" + fincat.get("passwort"));
                    mc.getParams().put("storenumber", "" + fincat.get("storenumber"));
                    mc.getParams().put("urlvoucher", "" + fincat.get("urlvoucher"));
                    mc.getParams().put("vtype", "" + fincat.get("vtype"));
                    if (newtype == VoucherOnline.VoucherType.GASTROTOKEN)
                    {
                        mc.getParams().put("vatnumber", "" + fincat.get("vatnumber"));
                    }
                    VoucherOnline voucher = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
                    if (mc.isActive())
                    {
                        voucher.startTimer(appctx, mc, "" + fincat.get("user"), "" + fincat.get("passwort"), "" + fincat.get("storenumber"), "" + fincat.get("urlvoucher"));
                    }
                    else
                    {
                        voucher.closeTimer();
                    }
                    break;
                case VOUCHERLOCAL:
                    mc.getParams().put("negative_amount", "" + fincat.get("negative_amount"));
                    mc.getParams().put("only_numbers", "" + fincat.get("only_numbers"));
                    mc.getParams().put("countdigit", "" + fincat.get("countdigit"));
                    mc.getParams().put("precode", "" + fincat.get("precode"));
                    mc.getParams().put("vatnumber", "" + fincat.get("vatnumber"));
                    break;
                case MACX:
                    mc.getParams().put("user", "" + fincat.get("user"));
                    mc.getParams().put("urlvoucher", "" + fincat.get("urlvoucher"));
                    mc.getParams().put("sourceId", "" + fincat.get("sourceId"));
                    mc.getParams().put("storenumber", "" + fincat.get("storenumber"));
                    mc.getParams().put("nameSys", "" + fincat.get("nameSys"));
                    mc.getParams().put("serverPort", "" + fincat.get("serverPort"));
                    mc.getParams().put("tipNumber", "" + fincat.get("tipNumber"));
                    if (!mc.isActive())
                    {
                       MACX.getInstance().closeTimer();
                       MACXServerImpl.getInstance().stopListening();
                    }
                    else
                    {
                        if (!MACXServerImpl.getInstance().isRunning())
                        {
                            MACXServerImpl.getInstance().setApplicationContext(appctx);
                            MACXServerImpl.getInstance().start();
                        }
                    }
                    break;
                case ELPAY:
                    String mappings = (String)fincat.get("mappings");
                    String[] elpaymaps = StringUtils.split(mappings, "\r\n");
                    int containstimeout = 0;
                    if (mappings.contains("timeout="))
                    {
                        containstimeout = 1;
                    }
                    mc.getParams().clear();
                    mc.getParams().put("count", "" + (elpaymaps.length - containstimeout));
                    int j = 0;
                    for (String k : elpaymaps)
                    {
                        if (k.startsWith("timeout="))
                        {
                            String t = StringUtils.substringAfter(k, "timeout=");
                            mc.getParams().put("timeout", t);
                        }
                        else
                        {
                            String[] val = StringUtils.splitByWholeSeparatorPreserveAllTokens(k, ",");
                            if (val.length >= 3)
                            {
                                mc.getParams().put("name_" + (j+1), val[0]);
                                mc.getParams().put("ip_" + (j+1), val[1]);
                                mc.getParams().put("port_" + (j+1), val[2]);
                                j++;
                            }
                        }
                    }
                    ((ElPay)ElPay.getInstance()).setTerminals(mc.getParams());
                    break;
                default:
                    break;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance()
                    .getBusinessService(appctx, "FinancialServiceProviderDao")).save(appctx, mc);
            response = this.mapFinancialServiceProvider(mc);
            appctx.getPersistencySession().commitTransaction();
        }
        this.closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteFinancialServiceProvider(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
                    .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
            if (fincat == null) {
                return true;
            }
            List<Integer> matches = new ArrayList<>();
            if (!matches.isEmpty()) {
                return false;
            }
            FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
            FinanceType[] types = fintypes;
            int length = types.length;
            int i = 0;
            // a provider still referenced by any finance type must not be deleted
            while (i < length) {
                FinanceType f = types[i];
                Collection<FinancialServiceProvider> sps = f.getFinancialserviceProviders();
                for (FinancialServiceProvider s : sps) {
                    if (s.getNumber() == nbr) {
                        return false;
                    }
                }
                ++i;
            }
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
                    .delete(appctx, fincat);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getFinanceCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapFinanceCategory(fincat);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getFinanceCategories() {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx, null);
        for (FinanceCategory fincat : fiscalclasses) {
            list.add(this.mapFinanceCategory(fincat));
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getFinanceCategories(String q) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceCategoryes.id FROM FinanceCategoryes FinanceCategoryes WHERE (LOWER(FinanceCategoryes.name) LIKE LOWER(:query)) AND FinanceCategoryes.organization_id=:orgId").
                setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();

        FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx, null);
        for (FinanceCategory fincat : fiscalclasses) {
            if (matches.contains(fincat.getId())) {
                list.add(this.mapFinanceCategory(fincat));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isFinanceCategoryNumberAvailable(int fincatNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber = fincatNumber;
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, fincatNumber);
        if ((fincat != null) || (fincatNumber == 0)) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().
                    getBusinessService(appctx, "FinanceCategoryDao")).getNextAvailableNumber(appctx);
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isFinanceCategoryNameAvailable(String fincatName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceCategoryDao")).readByName(appctx, fincatName);
        this.closeApplicationContext(appctx);
        return (fincat == null) || (fincat.getNumber() == nbr);
    }

    private Map<String, Object> mapFinanceCategory(FinanceCategory fincat) {
        Map<String, Object> map = new HashMap<>();
        if (fincat != null) {
            map.put("id", fincat.getId());
            map.put("number", String.valueOf(fincat.getNumber()));
            map.put("name", fincat.getName());
            map.put("description", fincat.getDescription());
            map.put("active", fincat.isActive() ? "true" : "false");
            if (fincat.getImage() != null) {
                map.put("image", fincat.getImage());
            }
            map.put("cattype", fincat.getType().name());
            map.put("numberreadonly", fincat.hasFixedNumber() ? "true" : "false");
            map.put("exclude", "false");
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewFinanceCategory() {
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isFinanceCategoryNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveFinanceCategory(Map<String, Object> fincat) {
        Map<String, Object> response = null;
        int oldnbr = fincat.get("oldnbr") != null ? Integer.valueOf((String) fincat.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinanceCategory mc;
            if (oldnbr == -1) {
                mc = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).newInstance(appctx);
            } else {
                mc = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, oldnbr);
            }
            if (mc != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) fincat.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                mc.setNumber(nbr);
                mc.setName((String) fincat.get("name"));
                mc.setDescription((String) fincat.get("description"));
                if (fincat.get("image") != null) {
                    if ("-1".equals(fincat.get("image"))) {
                        mc.setImage(null);
                    } else {
                        mc.setImage((String) fincat.get("image"));
                    }
                }
                mc.setActive("true".equals(fincat.get("active")));
                try {
                    FinanceCategoryType type = FinanceCategoryType.NONCASH;
                    type = FinanceCategoryType.valueOf((String) fincat.get("cattype"));
                    mc.setType(type);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().
                        getBusinessService(appctx, "FinanceCategoryDao")).save(appctx, mc);
                response = this.mapFinanceCategory(mc);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deleteFinanceCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            FinanceCategory fincat = (FinanceCategory) ((DataAccessObject) ApplicationController.getInstance().
                    getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
            if (fincat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes financetypes WHERE (financetypes.organization_id = :orgId) AND (financetypes.category_id = :mcId)").
                    setParameter("mcId", Integer.valueOf(fincat.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
            if (!matches.isEmpty()) {
                return false;
            }
            if(fincat != null && fincat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "FinanceCategoryDao")).delete(appctx, fincat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getFinanceType(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapFinanceType(appctx, fintype);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getFinanceTypes(int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        FinanceType[] financetypes = (FinanceType[]) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
        for (FinanceType financetype : financetypes) {
            if ((parent == 0) || (financetype.getCategory().getNumber() == parent)) {
                list.add(this.mapFinanceType(appctx, financetype));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getFinanceTypes(String q, int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches;
        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT financetype.id FROM FinanceType financetypes INNER JOIN FinanceCategories financecategories ON (financetypes.organization_id = financecategories.organization_id) AND (financetypes.grosscategory_id = financecategories.id) WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query))) AND financetypes.organization_id=:orgId").
                    setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery("SELECT financetypes.id FROM FinanceTypes INNER JOIN FinanceCategories financecategories ON (financetypes.organization_id = financecategories.organization_id) AND (financetypes.category_id = financecategories.id) WHERE ((LOWER(financetypes.name) LIKE LOWER(:query)) OR (LOWER(financecategories.name) LIKE LOWER(:query))) AND financetypes.organization_id=:orgId AND financecategories.number=:parent").
                    setParameter("query", q).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).setParameter("parent", Integer.valueOf(parent)).list();
        }
        FinanceType[] fintypes = (FinanceType[]) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readAll(appctx, null);
        for (FinanceType fintype : fintypes) {
            if (matches.contains(fintype.getId())) {
                list.add(this.mapFinanceType(appctx, fintype));
            }
        }
        this.closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isFinanceTypeNumberAvailable(int fintypeNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber = fintypeNumber;
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance()
                .getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, fintypeNumber);
        if ((fintype != null) || (fintypeNumber == 0)) {
            List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(number) + 1 FROM FinanceTypes WHERE organization_id = " + appctx.getOrganizationId() + ';');
            if (result.isEmpty()) {
                proposedNumber = 41;
            } else {
                proposedNumber = ((Long) result.get(0).get(0)).intValue();
                if (proposedNumber < 41) {
                    proposedNumber = 41;
                }
            }
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isFinanceTypeNameAvailable(String fintypeName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        FinanceType fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "FinanceTypeDao")).readByName(appctx, fintypeName);
        this.closeApplicationContext(appctx);
        return (fintype == null) || (fintype.getNumber() == nbr);
    }
}

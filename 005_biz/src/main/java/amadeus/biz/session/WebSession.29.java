package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.StockArticleUnitDao;
import amadeus.branch.article.impl.SpecializedPriceFormulaImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.MasterDataManager;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
    @Override
    public List<Map<String, Object>> getWaiterTeams()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        WaiterTeam[] waiterteams = (WaiterTeam[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);

        for (WaiterTeam waiterteam : waiterteams)
        {
            list.add(mapWaiterTeam(appctx, waiterteam));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getWaiterTeams(String q)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery("SELECT waiterteams.id FROM WaiterTeams waiterteams WHERE (LOWER(waiterteams.name) LIKE LOWER(:query)) AND waiterteams.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
        WaiterTeam[] waiterteams = (WaiterTeam[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readAll(appctx, null);

        for (WaiterTeam waiterteam : waiterteams)
        {
            if (matches.contains(waiterteam.getId()))
                list.add(mapWaiterTeam(appctx, waiterteam));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isWaiterTeamNumberAvailable(int waiterteamNumber)
    {
        if (!isLoggedIn())
            return 0;

        int proposedNumber = waiterteamNumber;
        ApplicationContext appctx = getApplicationContext();

        WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, waiterteamNumber);

        if (waiterteam != null || waiterteamNumber == 0)
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).getNextAvailableNumber(appctx);

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isWaiterTeamNameAvailable(String waiterteamName, int nbr)
    {
        if (!isLoggedIn())
            return false;

        ApplicationContext appctx = getApplicationContext();

        WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByName(appctx, waiterteamName);

        closeApplicationContext(appctx);

        return waiterteam == null || waiterteam.getNumber() == nbr;
    }

    private Map<String, Object> mapWaiterTeam(ApplicationContext appctx, WaiterTeam waiterteam)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        if (waiterteam != null)
        {
            map.put("number", String.valueOf(waiterteam.getNumber()));
            map.put("name", waiterteam.getName());
            map.put("description", waiterteam.getDescription());
            map.put("active", waiterteam.isActive() ? "true" : "false");
            if (waiterteam.getImage() != null)
                map.put("image", waiterteam.getImage());

            WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, waiterteam);
            if (instance != null)
            {
                List<Map<String, Object>> waiters = new ArrayList<>();
                WaiterTeamMembership[] info = WaiterTeamManagerImpl.getInstance().getMemberInfo(appctx, waiterteam);
                if (info != null)
                {
                    for (WaiterTeamMembership m : info)
                    {
                        if (m.getClosingTime() == null)
                        {
                            Waiter waiter = m.getWaiter();
                            Map<String, Object> w = new HashMap<>();
                            w.put("number", String.valueOf(waiter.getNumber()));
                            w.put("name", waiter.getName());
                            w.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
                            w.put("person.name", waiter.getPerson(appctx).getName());
                            if (m.getRole() != null)
                            {
                                w.put("role.number", String.valueOf(m.getRole().getNumber()));
                                w.put("role.name", m.getRole().getName());
                            }
                            waiters.add(w);
                        }
                    }
                }
                map.put("members", waiters);
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewWaiterTeam()
    {
        Map<String, Object> response = new HashMap<>();

        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isWaiterTeamNumberAvailable(0)));
        response.put("active", "true");

        return response;
    }

    @Override
    public Map<String, Object> saveWaiterTeam(Map<String, Object> waiterteam)
    {
        Map<String, Object> response = null;
        
        int oldnbr = waiterteam.get("oldnbr") != null ? Integer.valueOf((String)waiterteam.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        WaiterTeam mc;

        if (oldnbr == -1)
        {
            mc = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).newInstance(appctx);
        }
        else
        {
            mc = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, oldnbr);
        }

        if (mc != null)
        {
            int nbr;
            try
            {
                nbr = Integer.valueOf((String)waiterteam.get("number"));
            }
            catch (NumberFormatException exc)
            {
                nbr = 0;
            }
            mc.setNumber(nbr);

            mc.setName((String)waiterteam.get("name"));
            mc.setDescription((String)waiterteam.get("description"));
            if (waiterteam.get("image") != null)
            {
                if ("-1".equals(waiterteam.get("image")))
                    mc.setImage(null);
                else
                    mc.setImage((String)waiterteam.get("image"));
            }
            mc.setActive("true".equals(waiterteam.get("active")));

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).save(appctx, mc);
            response = mapWaiterTeam(appctx, mc);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deleteWaiterTeam(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();

        try
        {
            WaiterTeam waiterteam = (WaiterTeam)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).readByNumber(appctx, nbr);
            if (waiterteam == null)
                return true;

            List<Integer> matches = new ArrayList<Integer>();
            {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
                        .setParameter("waiterteamId", waiterteam.getId())
                        .setParameter("orgId", appctx.getOrganizationId())
                        .list();
                if (matches.isEmpty())
                {
                    matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (waiterteam_id = :waiterteamId) AND (organization_id = :orgId)")
                            .setParameter("waiterteamId", waiterteam.getId())
                            .setParameter("orgId", appctx.getOrganizationId())
                            .list();
                }
            }
            if (!matches.isEmpty())
                return false;

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamDao")).delete(appctx, waiterteam);
            appctx.getPersistencySession().commitTransaction();
        }
        finally
        {
            closeApplicationContext(appctx);
        }

        return true;
    }
    
    @Override
    public Map<String, Object> getPriceFormula(int nbr)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);

        Map<String, Object> map = mapPriceFormula(appctx, obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getPriceFormulas()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        PriceFormula[] objs = (PriceFormula[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);

        for (PriceFormula obj : objs)
        {
            list.add(mapPriceFormula(appctx, obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public List<Map<String, Object>> getPriceFormulas(String q)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        List<Integer> matches = appctx.getPersistencySession()
                .createNativeQuery("SELECT PriceFormulas.id FROM PriceFormulas WHERE (LOWER(PriceFormulas.name) LIKE LOWER(:query)) AND PriceFormulas.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
        PriceFormula[] objs = (PriceFormula[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readAll(appctx, null);

        for (PriceFormula obj : objs)
        {
            if (matches.contains(obj.getId()))
                list.add(mapPriceFormula(appctx, obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

    @Override
    public int isPriceFormulaNumberAvailable(int number)
    {
        if (!isLoggedIn())
            return 0;

        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, number);

        if (obj != null || number == 0)
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).getNextAvailableNumber(appctx);

        closeApplicationContext(appctx);

        return proposedNumber;
    }

    @Override
    public boolean isPriceFormulaNameAvailable(String name, int nbr)
    {
        if (!isLoggedIn())
            return false;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByName(appctx, name);

        closeApplicationContext(appctx);

        return obj == null || obj.getNumber() == nbr;
    }

    private Map<String, Object> mapPriceFormula(ApplicationContext appctx, PriceFormula obj)
    {
        String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

        Map<String, Object> map = new HashMap<String, Object>();

        if (obj != null)
        {
            map.put("number", String.valueOf(obj.getNumber()));
            map.put("name", obj.getName());
            map.put("description", obj.getDescription());
            map.put("active", obj.isActive() ? "true" : "false");
            if (obj.getImage() != null)
                map.put("image", obj.getImage());
            map.put("base", String.valueOf(obj.getBasePrice().getNumber()));
            map.put("factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getFactor()), format)));
            map.put("addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(obj.getAddition()), format)));
            map.put("mainarticle_only", obj.useForMainArticleOnly() ? "true" : "false");
            
            for (SpecializedPriceFormula f : obj.getSpecializedFormulas())
            {
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_base", String.valueOf(f.getBasePrice().getNumber()));
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_factor", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getFactor()), format)));
                map.put(String.valueOf(f.getStockArticleUnit().getNumber()) + "_addition", formatDouble6(MathImpl.getInstance().convert(Long.valueOf(f.getAddition()), format)));
            }
        }

        return map;
    }

    @Override
    public Map<String, Object> makeNewPriceFormula()
    {
        Map<String, Object> map = new HashMap<>();
        
        map.put("number", String.valueOf(-1));
        map.put("proposedNumber", String.valueOf(isPriceFormulaNumberAvailable(0)));
        map.put("active", "true");

        return map;
    }

    @Override
    public Map<String, Object> savePriceFormula(Map<String, Object> map)
    {
        Map<String,Object> response = null;

        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

        ApplicationContext appctx = getApplicationContext();

        PriceFormula obj;

        if (oldnbr == -1)
        {
            obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).newInstance(appctx);
        }
        else
        {
            obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, oldnbr);
        }

        if (obj != null)
        {
            int nbr;
            try
            {
                nbr = Integer.valueOf((String)map.get("number"));
            }
            catch (NumberFormatException exc)
            {
                nbr = 0;
            }
            obj.setNumber(nbr);

            obj.setName((String)map.get("name"));
            obj.setDescription((String)map.get("description"));

            if (map.get("image") != null)
            {
                if ("-1".equals(map.get("image")))
                    obj.setImage(null);
                else
                    obj.setImage((String)map.get("image"));
            }

            obj.setActive("true".equals(map.get("active")));
            obj.setForMainArticleOnly("true".equals(map.get("mainarticle_only")));
            
            try
            {
                obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get("factor")))));
            }
            catch (Exception exc)
            {
                obj.setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(1.0)));
            }
            try
            {
                obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get("addition")))));
            }
            catch (Exception exc)
            {
                obj.setAddition(MathImpl.getInstance().convert(appctx, Double.valueOf(0.0)));
            }
            try
            {
                int plonbr = Integer.valueOf((String)map.get("base"));
                PriceLevelObject plo = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, plonbr);
                if (plo == null)
                    plo = (PriceLevelObject)PriceLevelDao.getInstance().read(appctx, 0);
                obj.setBasePrice(plo);
            }
            catch (Exception exc)
            {
                PriceLevelObject plo = (PriceLevelObject)PriceLevelDao.getInstance().read(appctx, 0);
                obj.setBasePrice(plo);
            }

            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).save(appctx, obj);
            response = mapPriceFormula(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM SpecializedPriceFormulas WHERE organization_id = :orgId AND priceformulas_id = :formulaId")
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("formulaId", obj.getId())
                    .executeUpdate();
            appctx.getPersistencySession().commitTransaction();

            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            String unitList = StringUtils.trimToEmpty((String)map.get("unitlist"));
            String[] units = unitList.split(",");
            for (String unit : units)
            {
                if (StringUtils.trimToNull(unit) != null)
                {
                    try
                    {
                        StockArticleUnit u = (StockArticleUnit)StockArticleUnitDao.getInstance().readByNumber(appctx, Integer.valueOf(unit));
                        int base = Integer.valueOf((String)map.get(unit + "_base"));
                        PriceLevelObject level = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, base);

                        long factor = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get(unit + "_factor"))));
                        long addition = MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)map.get(unit + "_addition"))));
                        if (parseDouble((String)map.get(unit + "_factor")) > 0.0)
                        {
                            SpecializedPriceFormulaImpl formula = new SpecializedPriceFormulaImpl();
                            
                            formula.setOrganization(appctx.getOrganization());
                            formula.setPriceFormula(obj);
                            formula.setStockArticleUnit(u);

                            formula.setBasePrice(level);
                            
                            formula.setFactor(factor);
                            formula.setAddition(addition);

                            appctx.getPersistencySession().save(formula);
                        }
                    }
                    catch (Exception e)
                    {
                        // units with invalid entries are skipped
                    }
                }
            }

            appctx.getPersistencySession().commitTransaction();
            
            response = mapPriceFormula(appctx, obj);
        }

        closeApplicationContext(appctx);

        return response;
    }

    @Override
    public boolean deletePriceFormula(int nbr)
    {
        ApplicationContext appctx = getApplicationContext();

        try
        {
            PriceFormula obj = (PriceFormula)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).readByNumber(appctx, nbr);
            if (obj == null)
                return true;

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty())
                return false;

            if (obj.getId() != 0)
            {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceFormulaDao")).delete(appctx, obj);
                appctx.getPersistencySession().commitTransaction();
            }
        }
        finally
        {
            closeApplicationContext(appctx);
        }

        return true;
    }

    @Override
    public Map<String, Object> getPriceLevel(int nbr)
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        PriceLevelObject obj = (PriceLevelObject)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readByNumber(appctx, nbr);

        Map<String, Object> map = mapPriceLevel(obj);

        closeApplicationContext(appctx);

        return map;
    }

    @Override
    public List<Map<String, Object>> getPriceLevels()
    {
        if (!isLoggedIn())
            return null;

        ApplicationContext appctx = getApplicationContext();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        PriceLevelObject[] objs = (PriceLevelObject[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PriceLevelDao")).readAll(appctx, null);

        for (PriceLevelObject obj : objs)
        {
            list.add(mapPriceLevel(obj));
        }

        closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());

        return list;
    }

}

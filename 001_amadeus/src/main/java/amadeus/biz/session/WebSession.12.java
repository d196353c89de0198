package amadeus.biz.session;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.VatImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal,
    WebSessionRemote
{

  private Map<String, Object> mapVat(ApplicationContext appctx, Vat vat)
  {
    Map<String, Object> map = new HashMap<>();
    if (vat != null)
    {
      map.put("number", String.valueOf(vat.getNumber()));
      map.put("name", vat.getName());
      map.put("description", vat.getDescription());
      map.put("active", vat.isActive() ? "true" : "false");
      if (vat.getImage() != null)
        map.put("image", vat.getImage());
      map.put("factor", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(vat.getFactor()))));

      map.put("label", vat.getLabel());
      map.put("description1", vat.getDescription1());
      map.put("description2", vat.getDescription2());
      map.put("description3", vat.getDescription3());
      map.put("description4", vat.getDescription4());
      map.put("description5", vat.getDescription5());

      // a VAT that is referenced by table data is read-only
      List<List<Object>> matches = appctx.getPersistencySession().executeJdbcQueryArray(
          "SELECT COUNT(id) FROM TableData WHERE vat_id = " + vat.getId()+ " AND organization_id = " + appctx.getOrganizationId()+";");
      if (matches.isEmpty() || (Long) matches.get(0).get(0) == 0)
      {
        // read from archive
        matches = appctx.getPersistencySession().executeJdbcQueryArray(
          "SELECT COUNT(id) FROM TableDataArchive WHERE vat_id = " + vat.getId()+ " AND organization_id = " + appctx.getOrganizationId()+";");
      }
      if (!matches.isEmpty())
      {
        if ((Long) matches.get(0).get(0) > 0)
          map.put("readonly", "Y");
      }
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewVat()
  {
    Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isVatNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveVat(Map<String, Object> vat)
  {
    Map<String, Object> response = null;
    int oldnbr = vat.get("oldnbr") != null ? Integer.valueOf((String) vat.get("oldnbr"))
        : -1;
    ApplicationContext appctx = getApplicationContext();
    Vat obj;
    if (oldnbr == -1)
    {
      obj = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).newInstance(appctx);
    }
    else
    {
      obj = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).readByNumber(appctx, oldnbr);
    }
    if (obj != null)
    {
      int nbr;
      try
      {
        nbr = Integer.valueOf((String) vat.get("number"));
      }
      catch (NumberFormatException exc)
      {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) vat.get("name"));
      obj.setDescription((String) vat.get("description"));
      if (vat.get("image") != null)
      {
        if ("-1".equals(vat.get("image")))
          obj.setImage(null);
        else
          obj.setImage((String) vat.get("image"));
      }
      obj.setActive("true".equals(vat.get("active")));

      obj.setLabel((String) vat.get("label"));
      obj.setDescription1((String) vat.get("description1"));
      obj.setDescription2((String) vat.get("description2"));
      obj.setDescription3((String) vat.get("description3"));
      obj.setDescription4((String) vat.get("description4"));
      obj.setDescription5((String) vat.get("description5"));

      double factor = 0.0d;
      try
      {
        factor = parseDouble((String) vat.get("factor"));
      }
      catch (NullPointerException | NumberFormatException e)
      {
        // missing or invalid factor falls back to 0
      }
      ((VatImpl) obj).setFactor(MathImpl.getInstance().convert(appctx, Double.valueOf(factor)));
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).save(appctx, obj);
      response = mapVat(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteVat(int nbr)
  {
    ApplicationContext appctx = getApplicationContext();
    try
    {
      Vat vat = (Vat) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).readByNumber(appctx, nbr);
      if (vat == null)
        return true;
      List<Integer> matches = appctx
          .getPersistencySession()
          .createNativeQuery(
              "SELECT salesarticles.id " //
                  + "FROM SalesArticlePrices salesarticles " //
                  + "WHERE " //
                  + "((salesarticles.vat1_id = :mcId) " //
                  + "OR (salesarticles.vat2_id = :mcId) " //
                  + "OR (salesarticles.vat3_id = :mcId)) " //
                  + "AND (salesarticles.organization_id = :orgId)")
          .setParameter("mcId", vat.getId())
          .setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty())
      {
        matches = appctx
            .getPersistencySession()
            .createNativeQuery(
                "SELECT tabledata.id " //
                    + "FROM TableData tabledata " //
                    + "WHERE (tabledata.vat_id = :mcId) " //
                    + "AND (tabledata.organization_id " + "= :orgId)")
            .setParameter("mcId", vat.getId())
            .setParameter("orgId", appctx.getOrganizationId()).list();
        if (matches.isEmpty())
        {
          matches = appctx
              .getPersistencySession()
              .createNativeQuery(
                    "SELECT tabledata.id " //
                  + "FROM TableDataArchive tabledata " //
                  + "WHERE (tabledata.vat_id = :mcId) " //
                  + "AND (tabledata.organization_id " + "= :orgId)")
              .setParameter("mcId", vat.getId())
              .setParameter("orgId", appctx.getOrganizationId()).list();
        }
      }
      if (!matches.isEmpty())
      {
        return false;
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "VatDao")).delete(appctx, vat);
      appctx.getPersistencySession().commitTransaction();
    }
    finally
    {
      closeApplicationContext(appctx);
    }
    return true;
  }

  @Override
  public Map<String, Object> getFiscalClass(int nbr)
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
        appctx, nbr);
    Map<String, Object> map = mapFiscalClass(vat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getFiscalClasses()
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();
    for (FiscalClass vat : (FiscalClass[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readAll(appctx,
        null))
      list.add(mapFiscalClass(vat));
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getFiscalClasses(String q)
  {
    if (!isLoggedIn())
      return null;

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    List<Integer> matches = appctx
        .getPersistencySession()
        .createNativeQuery(
            "SELECT FiscalClasses.id " //
                + "FROM FiscalClasses FiscalClasses " //
                + "WHERE (LOWER(FiscalClasses.name) LIKE LOWER(:query)) " //
                + "AND FiscalClasses.organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId())
        .list();

    for (FiscalClass vat : (FiscalClass[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readAll(appctx,
        null))
    {
      if (matches.contains(vat.getId()))
        list.add(mapFiscalClass(vat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isFiscalClassNumberAvailable(int vatNumber)
  {
    if (!isLoggedIn())
      return 0;
    int proposedNumber = vatNumber;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
        appctx, vatNumber);
    if ((vat != null) || (vatNumber == 0))
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).getNextAvailableNumber(appctx);
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isFiscalClassNameAvailable(String vatName, int nbr)
  {
    if (!isLoggedIn())
      return false;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByName(appctx,
        vatName);
    closeApplicationContext(appctx);
    return ((vat == null) || (vat.getNumber() == nbr));
  }

  private Map<String, Object> mapFiscalClass(FiscalClass fiscalclass)
  {
    Map<String, Object> map = new HashMap<>();
    if (fiscalclass != null)
    {
      map.put("number", String.valueOf(fiscalclass.getNumber()));
      map.put("name", fiscalclass.getName());
      map.put("description", fiscalclass.getDescription());
      map.put("active", fiscalclass.isActive() ? "true" : "false");
      if (fiscalclass.getImage() != null)
        map.put("image", fiscalclass.getImage());
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewFiscalClass()
  {
    Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isFiscalClassNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @Override
  public Map<String, Object> saveFiscalClass(Map<String, Object> fiscalclass)
  {
    Map<String, Object> response = null;
    int oldnbr = (fiscalclass.get("oldnbr") != null) ? Integer
        .valueOf((String) fiscalclass.get("oldnbr")) : -1;
    ApplicationContext appctx = getApplicationContext();
    FiscalClass mc;
    if (oldnbr == -1)
    {
      mc = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).newInstance(appctx);
    }
    else
    {
      mc = (FiscalClass) ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx, oldnbr);
    }
    if (mc != null)
    {
      int nbr;
      try
      {
        nbr = Integer.valueOf((String) fiscalclass.get("number"));
      }
      catch (NumberFormatException exc)
      {
        nbr = 0;
      }
      mc.setNumber(nbr);
      mc.setName((String) fiscalclass.get("name"));
      mc.setDescription((String) fiscalclass.get("description"));
      if (fiscalclass.get("image") != null)
      {
        if ("-1".equals(fiscalclass.get("image")))
          mc.setImage(null);
        else
          mc.setImage((String) fiscalclass.get("image"));
      }
      mc.setActive("true".equals(fiscalclass.get("active")));
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FiscalClassDao")).save(appctx, mc);
      response = mapFiscalClass(mc);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @Override
  public boolean deleteFiscalClass(int nbr)
  {
    ApplicationContext appctx = getApplicationContext();
    try
    {
      FiscalClass vat = (FiscalClass) ((DataAccessObject) ApplicationController
          .getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(
          appctx, nbr);
      if (vat == null)
        return true;
      List<Integer> matches = appctx
          .getPersistencySession()
          .createNativeQuery(
              "SELECT FiscalClasses.id " //
                  + "FROM SalesArticles salesarticles " //
                  + "INNER JOIN FiscalClasses FiscalClasses " //
                  + "ON (salesarticles.organization_id = FiscalClasses.organization_id) " //
                  + "AND (salesarticles.FiscalClass_id = FiscalClasses.id) " //
                  + "WHERE " //
                  + "(salesarticles.FiscalClass_id = :mcId) " //
                  + "AND (FiscalClasses.organization_id = :orgId)")
          .setParameter("mcId", vat.getId())
          .setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty())
      {
        matches = appctx
            .getPersistencySession()
            .createNativeQuery(
                "SELECT FiscalClasses.id " //
                    + "FROM FiscalClasses_SalesArticles FiscalClasses_salesarticles " //
                    + "INNER JOIN FiscalClasses FiscalClasses " //
                    + "ON (FiscalClasses_salesarticles.organization_id = FiscalClasses.organization_id) "
                    + "AND (FiscalClasses_salesarticles.FiscalClasses_id = FiscalClasses.id) "
                    + "WHERE (FiscalClasses_salesarticles.FiscalClasses_id = :mcId) "
                    + "AND (FiscalClasses.organization_id = :orgId)")
            .setParameter("mcId", vat.getId())
            .setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (!matches.isEmpty())
      {
        return false;
      }

      if (vat.getId() != 0)
      {
        appctx.getPersistencySession().beginTransaction();
        ((DataAccessObject) ApplicationController.getInstance().getBusinessService(
            appctx, "FiscalClassDao")).delete(appctx, vat);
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
  public Map<String, Object> getFinancialServiceProvider(int nbr)
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, nbr);
    Map<String, Object> map = mapFinancialServiceProvider(fincat);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getFinancialServiceProviders()
  {
    if (!isLoggedIn())
      return null;
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    // provider number 0 is added separately
    FinancialServiceProvider fsp = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, 0);
    if (fsp != null)
      list.add(mapFinancialServiceProvider(fsp));
    
    for (FinancialServiceProvider fincat : (FinancialServiceProvider[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readAll(appctx, null))
    {
      list.add(mapFinancialServiceProvider(fincat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public List<Map<String, Object>> getFinancialServiceProviders(String q)
  {
    if (!isLoggedIn())
      return null;

    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<>();

    List<Integer> matches = appctx
        .getPersistencySession()
        .createNativeQuery(
            "SELECT id " //
                + "FROM FinancialServiceProviders " //
                + "WHERE (LOWER(name) LIKE LOWER(:query)) " //
                + "AND organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId())
        .list();

    for (FinancialServiceProvider fincat : (FinancialServiceProvider[]) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readAll(appctx, null))
    {
      if (matches.contains(fincat.getId()))
        list.add(mapFinancialServiceProvider(fincat));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isFinancialServiceProviderNumberAvailable(int fincatNumber)
  {
    if (!isLoggedIn())
      return 0;
    int proposedNumber = fincatNumber;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByNumber(appctx, fincatNumber);
    if ((fincat != null) || (fincatNumber == 0))
      proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
          .getBusinessService(appctx, "FinancialServiceProviderDao"))
          .getNextAvailableNumber(appctx);
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isFinancialServiceProviderNameAvailable(String fincatName, int nbr)
  {
    if (!isLoggedIn())
      return false;
    ApplicationContext appctx = getApplicationContext();
    FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject) ApplicationController
        .getInstance().getBusinessService(appctx, "FinancialServiceProviderDao"))
        .readByName(appctx, fincatName);
    closeApplicationContext(appctx);
    return ((fincat == null) || (fincat.getNumber() == nbr));
  }

  private Map<String, Object> mapFinancialServiceProvider(FinancialServiceProvider fincat)
  {
    Map<String, Object> map = new HashMap<>();
    if (fincat != null)
    {
      map.put("number", String.valueOf(fincat.getNumber()));
      map.put("name", fincat.getName());
      map.put("description", fincat.getDescription());
      map.put("active", fincat.isActive() ? "true" : "false");
      if (fincat.getImage() != null)
        map.put("image", fincat.getImage());
      if (fincat.getType() != null)
        map.put("type", fincat.getType().name());
      if (fincat.getType() != null
          && (fincat.getType() == FinancialServiceProviderType.VOUCHER || fincat
              .getType() == FinancialServiceProviderType.VOUCHERLOCAL))
      {
        ApplicationContext appctx = getApplicationContext();
        ServiceProvider fsp = FinanceCoordinator.getInstance().getServiceProvider(
            appctx, fincat);
        Voucher v = (Voucher) fsp;
        if (v != null)
        {
          map.put("status", v.getStatus());
        }

        closeApplicationContext(appctx);
      }
      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.VOUCHER)
      {
        Map<String, String> params = fincat.getParams();
        map.put("user", params.get("user"));
        map.put("passwort", params.get("passwort"));
        map.put("storenumber", params.get("storenumber"));
        map.put("urlvoucher", params.get("urlvoucher"));
        map.put("vtype", params.get("vtype"));
        map.put("vatnumber", params.get("vatnumber"));
      }

      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.VOUCHERLOCAL)
      {
        Map<String, String> params = fincat.getParams();
        map.put("negative_amount", params.get("negative_amount"));
        map.put("only_numbers", params.get("only_numbers"));
        map.put("countdigit", params.get("countdigit"));
        map.put("precode", params.get("precode"));
        map.put("vatnumber", params.get("vatnumber"));
      }

      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.MACX)
      {
        Map<String, String> params = fincat.getParams();
        map.put("user", params.get("user"));
        map.put("urlvoucher", params.get("urlvoucher"));
        map.put("sourceId", params.get("sourceId"));
        map.put("storenumber", params.get("storenumber"));
        map.put("nameSys", params.get("nameSys"));
        map.put("serverPort", params.get("serverPort"));
        map.put("tipNumber", params.get("tipNumber"));
      }
      
      if (fincat.getType() != null
          && fincat.getType() == FinancialServiceProviderType.ELPAY)
      {
        Map<String, String> par = fincat.getParams();
        
        String count = par.get("count");
        String timeout = par.get("timeout");
        
        map.put("timeout", timeout == null ? "20" : timeout);
        
        if(StringUtils.trimToNull(count) != null)
        {
          int anzahl = new Integer(count);
          List<Map<String, Object>> mappings = new ArrayList<>();
          map.put("mappings", mappings);
          for(int i=1; i <= anzahl; i++)
          {
            Map<String, Object> mapping = new HashMap<>(); 
            mappings.add(mapping);
            
            mapping.put("name", par.get("name_"+i));
            mapping.put("ip", par.get("ip_"+i));
            mapping.put("port", par.get("port_"+i));
          }
        }
      }
    }
    return map;
  }  
}

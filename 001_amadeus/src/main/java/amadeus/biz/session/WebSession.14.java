package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.dao.VirtualDocumentDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  private Map<String, Object> mapFinanceType(final ApplicationContext appctx, final FinanceType fintype) {
    final Map<String, Object> map = new HashMap<String, Object>();
    if (fintype != null) {
      map.put("number", String.valueOf(fintype.getNumber()));
      map.put("name", fintype.getName());
      map.put("description", fintype.getDescription());
      map.put("active", fintype.isActive() ? "true" : "false");
      if (fintype.getImage() != null) {
        map.put("image", fintype.getImage());
      }
      map.put("financecategory.number", String.valueOf(fintype.getCategory().getNumber()));
      map.put("financecategory.name", fintype.getCategory().getName());
      map.put("financecategory.type", fintype.getCategory().getType().name());
      map.put("clearing.factor", String.valueOf(fintype.getClearingFactor()));
      map.put("clearing.absolute", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getClearingAbsolute()))));
      map.put("clearing.relative", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getClearingRelative()))));
      map.put("sortnumber", String.valueOf(fintype.getSortNumber()));
      map.put("description1", fintype.getDescription1());
      map.put("description2", fintype.getDescription2());
      map.put("description3", fintype.getDescription3());
      map.put("description4", fintype.getDescription4());
      map.put("description5", fintype.getDescription5());
      map.put("minimumsales", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(fintype.getMinimumSales()))));
      map.put("paydrawback", fintype.canPayDrawback() ? "true" : "false");
      map.put("openamountallowed", fintype.isOpenAmountAllowed() ? "true" : "false");
      map.put("negativebalanceallowed", fintype.isNegativeBalanceAllowed() ? "true" : "false");
      map.put("mixedfinanceallowed", fintype.isMixedFinanceAllowed() ? "true" : "false");
      map.put("bookafterfinanceallowed", fintype.isBookAfterFinanceAllowed() ? "true" : "false");
      map.put("addinforequired", fintype.isAdditionalInfoRequired() ? "true" : "false");
      map.put("provisionable", fintype.isProvisionAble() ? "true" : "false");
      map.put("numberreadonly", fintype.hasFixedNumber() ? "true" : "false");
      final DomainObjectOverview providers = new DomainObjectOverviewImpl();
      for (final FinancialServiceProvider m : fintype.getFinancialserviceProviders()) {
        providers.add(new DomainObjectOverview.Entry(m.getId(), m.getNumber(), m.getName()));
      }
      map.put("financialserviceproviders", providers);
      if (fintype.getDefaultDocument() != null) {
        map.put("defaultdoc.number", String.valueOf(fintype.getDefaultDocument().getNumber()));
        map.put("defaultdoc.name", fintype.getDefaultDocument().getName());
      }
      map.put("code", StringUtils.trimToEmpty(fintype.getCode()));
      map.put("iscaptive", (fintype.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY) ? "true" : "false");
      final VirtualDocument[] bills = fintype.getSelectionBill(appctx);
      if (bills != null) {
        map.put("billdocs", bills);
      }
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewFinanceType() {
    final Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isFinanceTypeNumberAvailable(0)));
    response.put("active", "true");
    response.put("clearing.factor", "1");
    response.put("clearing.absolute", "0,00");
    response.put("clearing.relative", "100,00");
    return response;
  }

  @Override
  public Map<String, Object> saveFinanceType(final Map<String, Object> fintype) {
    Map<String, Object> response = null;
    final int oldnbr = (fintype.get("oldnbr") != null) ? Integer.valueOf((String) fintype.get("oldnbr")).intValue() : -1;
    final ApplicationContext appctx = getApplicationContext();
    try {
      FinanceType ft;
      if (oldnbr == -1) { // doesn't exist yet
        ft = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).newInstance(appctx);
      } else { // exists
        ft = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, oldnbr);
      }
      if (ft != null) {
        int nbr;
        try {
          nbr = Integer.valueOf((String) fintype.get("number"));
        } catch (NumberFormatException exc) {
          nbr = 0;
        }
        ft.setNumber(nbr);
        ft.setName((String)fintype.get("name"));
        ft.setDescription((String)fintype.get("description"));

        if (fintype.get("image") != null) {
          if ("-1".equals(fintype.get("image"))) {
            ft.setImage(null);
          } else {
            ft.setImage((String)fintype.get("image"));
          }
        }

        ft.setActive("true".equals(fintype.get("active")));
        try {
          final FinanceCategory gcat = (FinanceCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("financecategory")));
          ((FinanceTypeImpl)ft).setCategory(gcat);
        } catch (NumberFormatException exc) {
          exc.printStackTrace();
          return response;
        } catch (NullPointerException exc) {
          return response;
        }

        try {
          final VirtualDocument vdoc = (VirtualDocument) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf((String) fintype.get("defaultdoc")));
          if (vdoc != null && vdoc.getId() != 0 && vdoc.getDocumentType() == DocumentType.BILL) {
            ((FinanceTypeImpl)ft).setDefaultDocument(vdoc);
          } else {
            ((FinanceTypeImpl)ft).setDefaultDocument(null);
          }
        } catch (NumberFormatException exc) {
          ((FinanceTypeImpl)ft).setDefaultDocument(null);
        } catch (NullPointerException exc) {
          return response;
        }

        ft.setClearingFactor((Integer)fintype.get("clearing.factor"));
        ft.setClearingRelative(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("clearing.relative")))));
        ft.setClearingAbsolute(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("clearing.absolute")))));

        int sortnbr;
        try {
          sortnbr = Integer.valueOf((String) fintype.get("sortnumber"));
        } catch (NumberFormatException exc) {
          sortnbr = 0;
        }

        ft.setSortNumber(sortnbr);
        ft.setDescription1((String)fintype.get("description1"));
        ft.setDescription2((String)fintype.get("description2"));
        ft.setDescription3((String)fintype.get("description3"));
        ft.setDescription4((String)fintype.get("description4"));
        ft.setDescription5((String)fintype.get("description5"));
        ft.setMinimumSales(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)fintype.get("minimumsales")))));
        ft.setPayDrawback("true".equals(fintype.get("paydrawback")));
        ft.setOpenAmountAllowed("true".equals(fintype.get("openamountallowed")));
        ft.setNegativeBalanceAllowed("true".equals(fintype.get("negativebalanceallowed")));
        ft.setMixedFinanceAllowed("true".equals(fintype.get("mixedfinanceallowed")));
        ft.setBookAfterFinanceAllowed("true".equals(fintype.get("bookafterfinanceallowed")));
        ft.setAdditionalInfoRequired("true".equals(fintype.get("addinforequired")));
        ft.setProvisionAble("true".equals(fintype.get("provisionable")));
        ft.setCode(StringUtils.trimToNull((String) fintype.get("code")));

        ft.getFinancialserviceProviders().clear();
        if ((fintype.get("providerlist") != null) && !((String)fintype.get("providerlist")).isEmpty()) {
          final String[] providerlist = ((String)fintype.get("providerlist")).split(",");
          int mnr;
          for (final String m : providerlist) {
            try {
              mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            } catch (NumberFormatException exc) {
              mnr = -1;
            }
            if (mnr != -1) {
              final FinancialServiceProvider mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, mnr);
              if (mc != null) {
                ft.getFinancialserviceProviders().add(mc);
              }
            }
          }
        }

        final List<VirtualDocument> vds = new ArrayList<VirtualDocument>();
        if ((fintype.get("billlist") != null) && !((String)fintype.get("billlist")).isEmpty()) {
          final String[] billlist = ((String)fintype.get("billlist")).split(",");
          int mnr;
          for (final String m : billlist) {
            try {
              mnr = Integer.valueOf(StringUtils.trimToEmpty(m));
            } catch (NumberFormatException exc) {
              mnr = -1;
            }
            if (mnr != -1) {
              final VirtualDocument vdoc = (VirtualDocument) VirtualDocumentDao.getInstance().readByNumber(appctx, mnr);
              if (vdoc != null) {
                vds.add(vdoc);
              }
            }
          }
        }

        ft.setSelectionBill(vds.toArray(new VirtualDocument[vds.size()]));

        appctx.getPersistencySession().beginTransaction();
        ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).save(appctx, ft);
        response = mapFinanceType(appctx, ft);
        appctx.getPersistencySession().commitTransaction();

      }

      return response;

    } finally {
      closeApplicationContext(appctx);
    }
  }

  @Override
  public boolean deleteFinanceType(final int nbr) {
    final ApplicationContext appctx = getApplicationContext();
    try {
      final FinanceType fintype = (FinanceType) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, nbr);
      if (fintype == null) {
        return true;
      } else if (fintype.hasFixedNumber()) {
        return false;
      } else {
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceTypes.id FROM SalesArticles salesarticles INNER JOIN FinanceTypes FinanceTypes ON (salesarticles.organization_id = FinanceTypes.organization_id) AND (salesarticles.FinanceType_id = FinanceTypes.id) WHERE (salesarticles.FinanceType_id = :mcId) AND (FinanceTypes.organization_id = :orgId)")
                .setParameter("mcId", Integer.valueOf(fintype.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        // retry with lower-case table and column names
        if (matches.isEmpty()) {
          matches = appctx.getPersistencySession().createNativeQuery("SELECT FinanceTypes.id FROM SalesArticles salesarticles INNER JOIN FinanceTypes financetypes ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) WHERE (salesarticles.financetype_id = :mcId) AND (financetypes.organization_id = :orgId)")
                  .setParameter("mcId", Integer.valueOf(fintype.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }
        if (matches.isEmpty()) {
          if (fintype.getId() != 0) {
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).delete(appctx, fintype);
            appctx.getPersistencySession().commitTransaction();
          }
        } else {
          return false;
        }
      }

    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

  private Map<String, Object> mapPluNumber(final PluNumber plunumber) {
    final ApplicationContext appctx = getApplicationContext();
    final Map<String, Object> map = new HashMap<String, Object>();
    if (plunumber != null) {
      map.put("number", String.valueOf(plunumber.getNumber()));
      map.put("article.name", plunumber.getArticle().getName());
      map.put("article.number", String.valueOf(plunumber.getArticle().getNumber()));
      map.put("code", (StringUtils.trimToNull(plunumber.getAlphacode()) == null) ? "" : plunumber.getAlphacode());
      if (plunumber.getPriceLevel() != null) {
        map.put("pricelevel", String.valueOf(plunumber.getPriceLevel()));
      }
    }
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public Map<String, Object> getPluList(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final PluList plulist = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, nbr);
    final Map<String, Object> map = mapPluList(plulist);
    closeApplicationContext(appctx);
    return map;
  }

  @Override
  public List<Map<String, Object>> getPluLists() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final PluList[] plulists = (PluList[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
    for (final PluList plulist : plulists) {
      list.add(mapPluList(plulist));
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public DomainObjectOverview getPluListOverview() {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getOverview(appctx);
    closeApplicationContext(appctx);

    return o;
  }

  @Override
  public List<Map<String, Object>> getPluLists(final String q) {
    if (!isLoggedIn()) {
      return null;
    }
    final ApplicationContext appctx = getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    final List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(PluLists.id) FROM (((((SalesArticles salesarticles INNER JOIN DetailCategories detailcategories ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) INNER JOIN PluNumbers plunumbers ON (salesarticles.organization_id = plunumbers.organization_id) AND (plunumbers.organization_id = salesarticles.organization_id) AND (plunumbers.article_id = salesarticles.id)) INNER JOIN PluLists plulists ON (plunumbers.list = plulists.id) AND (plunumbers.organization_id = plulists.organization_id)) INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id)) INNER JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((UPPER(plulists.name) LIKE UPPER(:query)) OR (UPPER(salesarticles.NAME) LIKE UPPER(:query)) OR (UPPER(meccodes.NAME) LIKE UPPER(:query)) OR (UPPER(detailcategories.NAME) LIKE UPPER(:query)) OR (UPPER(categories.NAME) LIKE UPPER(:query)) OR (UPPER(grosscategories.NAME) LIKE UPPER(:query))) AND plulists.organization_id=:orgId")
            .setParameter("query", q)
            .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
            .list();
    final PluList[] plulists = (PluList[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readAll(appctx, null);
    for (final PluList plulist : plulists) {
      if (matches.contains(plulist.getId())) {
        list.add(mapPluList(plulist));
      }
    }
    closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());
    return list;
  }

  @Override
  public int isPluListAvailable(final int plulist) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = plulist;
    final ApplicationContext appctx = getApplicationContext();
    final PluList plu = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByNumber(appctx, plulist);
    if ((plu != null) || (plulist == 0)) {
      proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }

  @Override
  public boolean isPluListNameAvailable(final String pluName, final int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    final ApplicationContext appctx = getApplicationContext();
    final PluList plulist = (PluList) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PluListDao")).readByName(appctx, pluName);
    closeApplicationContext(appctx);
    return (plulist == null) || (plulist.getNumber() == nbr);
  }

  private Map<String, Object> mapPluList(final PluList plulist) {
    final Map<String, Object> map = new HashMap<String, Object>();
    if (plulist != null) {
      map.put("number", String.valueOf(plulist.getNumber()));
      map.put("name", plulist.getName());
      map.put("active", plulist.isActive() ? "true" : "false");
      map.put("description", plulist.getDescription());
      if (plulist.getImage() != null) {
        map.put("image", plulist.getImage());
      }
      final List<Map<String, Object>> plunumbers = new ArrayList<Map<String, Object>>();
      for (final PluNumber plu : plulist.getPluNumbers()) {
        plunumbers.add(mapPluNumber(plu));
      }
      map.put("plunumbers", plunumbers);
    }
    return map;
  }

  @Override
  public Map<String, Object> makeNewPluList() {
    final Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isPluListAvailable(0)));
    response.put("active", "true");
    return response;
  }

}

package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

  private Map<String, Object> mapOperationsProfile(final OperationsProfile profile) {
    final Map<String, Object> map = new HashMap<>();
    if (profile != null) {
      map.put("number", String.valueOf(profile.getNumber()));
      map.put("name", profile.getName());
      map.put("description", profile.getDescription());
      map.put("active", profile.isActive() ? "true" : "false");
      if (profile.getImage() != null) {
        map.put("image", profile.getImage());
      }
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SITE.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.MENUCARD.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.TENDER_FACTOR.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PRICELEVEL.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PLU_LISTS.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SELLER_MEC.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name(), false);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(), true);
      transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name(), true);

    }
    return map;
  }

  private void transferParameterFromOperationsProfile(final OperationsProfile profile, final Map<String, Object> map, final String key, final boolean isBoolean) {
    if (key != null && profile.getParameter(key) != null) {
      if (isBoolean) {
        map.put(key, "Y".equalsIgnoreCase(profile.getParameter(key).getValue()) ? "Y" : "N");
      } else {
        map.put(key, profile.getParameter(key).getValue());
      }
    }
  }

  private void transferParameterToOperationsProfile(final Map<String, Object> profile, final OperationsProfile obj, final String key) {
    if (profile.get(key) != null) {
      final Parameter p = obj.makeParameter();
      p.setName(key);
      p.setValue((String) profile.get(key));
      obj.addParameter(p);
    }
  }

  @Override
  public Map<String, Object> makeNewOperationsProfile() {

    final Map<String, Object> response = new HashMap<>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isOperationsProfileNumberAvailable(0)));
    response.put("active", "true");

    return response;
  }


  @Override
  public Map<String, Object> saveOperationsProfile(final Map<String, Object> profile) {

    Map<String, Object> response = null;

    final int oldnbr = profile.get("oldnbr") != null ? Integer.valueOf((String) profile.get("oldnbr")) : -1;

    final ApplicationContext appctx = getApplicationContext();

    OperationsProfile obj;

    if (oldnbr == -1) {
      obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
    } else {
      obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, oldnbr);
    }

    if (obj != null) {

      int nbr;
      try {
        nbr = Integer.valueOf((String) profile.get("number"));
      } catch (final NumberFormatException exc) {
        nbr = 0;
      }

      obj.setNumber(nbr);

      obj.setName((String) profile.get("name"));
      obj.setDescription((String) profile.get("description"));
      if (profile.get("image") != null) {
        if ("-1".equals(profile.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) profile.get("image"));
        }
      }
      obj.setActive("true".equals(profile.get("active")));

      obj.removeAllParameters();

      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SITE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.MENUCARD.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PRICELEVEL.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PLU_LISTS.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SELLER_MEC.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name());
      transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name());

      appctx.getPersistencySession().beginTransaction();

      ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, obj);

      response = mapOperationsProfile(obj);

      appctx.getPersistencySession().commitTransaction();

    }

    closeApplicationContext(appctx);

    return response;

  }

  @Override
  public boolean deleteOperationsProfile(final int nbr) {
    final ApplicationContext appctx = getApplicationContext();

    try {
      final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);

      if (obj == null) {
        return true;
      }

      // a profile still referenced by terminals, waiters, sites or tables is kept
      List<Integer> matches = appctx.getPersistencySession()
          .createNativeQuery("SELECT DISTINCT(terminals.profile_id) FROM Terminals terminals  WHERE (terminals.profile_id = :id) AND (terminals.organization_id = :orgId)")
          .setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(waiters.profile_id) FROM Waiters waiters  WHERE (waiters.profile_id = :id) AND (waiters.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sites.profile_id) FROM Sites sites  WHERE (sites.profile_id = :id) AND (sites.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (matches.isEmpty()) {
        matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(tpa.profile_id) FROM TableProfileAssociation tpa  WHERE (tpa.profile_id = :id) AND (tpa.organization_id = :orgId)").setParameter("id", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
      }
      if (!matches.isEmpty()) {
        return false;
      }

      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).delete(appctx, obj);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;

  }

  @Override
  public List<Map<String, Object>> getDocuments() {
    if (!isLoggedIn()) {
      return null;
    }

    final ApplicationContext appctx = this.getApplicationContext();
    final List<Map<String, Object>> list = new ArrayList<>();
    final Document vdocs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
    for (final Document vdoc : vdocs) {
      if (vdoc.getNumber() >= 0) {
        list.add(this.mapDocument(vdoc));
      }
    }

    this.closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());

    return list;
  }

  @Override
  public List<Map<String, Object>> getDocuments(String q) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = this.getApplicationContext();

    List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
    List<Integer> nodes = appctx.getPersistencySession()
        .createNativeQuery("SELECT virtualdocuments.id FROM Documents virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId")
        .setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();

    // filter documents
    Document vdocs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
    for (Document vdoc : vdocs) {
      if (nodes.contains(vdoc.getId())) {
        ret.add(mapDocument(vdoc));
      }
    }

    closeApplicationContext(appctx);

    Collections.sort(ret, new NameComparator());

    return ret;
  }

  @Override
  public List<Map<String, Object>> getDocuments(DocumentType type) {
    if (!isLoggedIn()) {
      return null;
    }

    List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();

    ApplicationContext appctx = this.getApplicationContext();

    Document docs[] = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);

    // filter documents
    for (Document d : docs) {
      if (d.getDocumentType() == type && d.getNumber() > 0) {
        Map<String, Object> map = mapDocument(d);
        documents.add(map);
      }
    }

    closeApplicationContext(appctx);

    return documents;
  }

  @Override
  public Map<String, Object> getDocument(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }

    ApplicationContext appctx = this.getApplicationContext();

    Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
    Map<String, Object> map = mapDocument(document);

    closeApplicationContext(appctx);

    return map;
  }

  @Override
  public int isOperationsProfileNumberAvailable(final int objNumber) {

    if (!isLoggedIn()) {
      return 0;
    }

    int proposedNumber = objNumber;

    final ApplicationContext appctx = getApplicationContext();

    final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, objNumber);

    if (obj != null || objNumber == 0) {
      proposedNumber = ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).getNextAvailableNumber(appctx);
    }

    closeApplicationContext(appctx);

    return proposedNumber;
  }

  @Override
  public boolean isOperationsProfileNameAvailable(final String objName, final int nbr) {

    if (!isLoggedIn()) {
      return false;
    }

    final ApplicationContext appctx = getApplicationContext();

    final OperationsProfile obj = (OperationsProfile) ((DataAccessObject) amadeus.common.ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, objName);

    closeApplicationContext(appctx);

    return obj == null || obj.getNumber() == nbr;
  }

  @Override
  public List<Map<String, Object>> getOperationsProfiles(final String q) {
    if (!isLoggedIn()) {
      return null;
    }

    final ApplicationContext appctx = this.getApplicationContext();

    final List<Map<String, Object>> list = new ArrayList<>();

    // ids of the profiles whose name matches the query
    final List<Integer> matches = appctx.getPersistencySession()
        .createNativeQuery("SELECT profiles.id FROM OperationsProfiles profiles WHERE (LOWER(profiles.name) LIKE LOWER(:query)) AND profiles.organization_id=:orgId").setParameter("query", q)
        .setParameter("orgId", appctx.getOrganizationId()).list();

    final OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
    for (final OperationsProfile obj : profiles) {
      if (matches.contains(obj.getId())) {
        list.add(this.mapOperationsProfile(obj));
      }
    }

    this.closeApplicationContext(appctx);

    Collections.sort(list, new NameComparator());

    return list;
  }

}

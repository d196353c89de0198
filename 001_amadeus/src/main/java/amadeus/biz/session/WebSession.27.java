package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.types.DocumentType;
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

  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteDocument(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
      Document doc = (Document) documentdao.readByNumber(appctx, nbr);
      if (doc == null) {
        return true;
      }
      List<Integer> matches = new ArrayList<Integer>();
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices WHERE organization_id = :orgId AND (bon1_id = :id OR bon2_id = :id OR bon3_id = :id OR bon4_id = :id OR bon5_id = :id OR course_bon_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(doc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      List<Integer> docsecs = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(id) FROM DocumentSection WHERE organization_id = :orgId AND document_id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .list();
      StringBuffer sb = new StringBuffer();
      for (Integer docsec : docsecs) {
        sb.append("," + docsec);
      }
      if (sb.toString().length() > 0) {
        appctx.getPersistencySession().beginTransaction();
        appctx.getPersistencySession().createNativeQuery("DELETE FROM Formats WHERE organization_id = :orgId AND document_section_id IN (" + sb.toString().substring(1) + ")")
          .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
          .executeUpdate();
        appctx.getPersistencySession().commitTransaction();
        appctx.getPersistencySession().flush();
      }
      appctx.getPersistencySession().beginTransaction();
      appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE organization_id = :orgId AND document_id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .executeUpdate();
      appctx.getPersistencySession().commitTransaction();
      appctx.getPersistencySession().flush();
      
      appctx.getPersistencySession().beginTransaction();
      appctx.getPersistencySession().createNativeQuery("DELETE FROM Documents WHERE organization_id = :orgId AND id = :docId")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("docId", Integer.valueOf(doc.getId()))
        .executeUpdate();
      appctx.getPersistencySession().commitTransaction();
      appctx.getPersistencySession().flush();
      appctx.getPersistencySession().evict(doc);
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getVirtualDocument(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
    VirtualDocument document = (VirtualDocument) documentdao.readByNumber(appctx, nbr);
    Map<String, Object> map = mapVirtualDocument(document);
    closeApplicationContext(appctx);
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(DocumentType type) {
    if (!isLoggedIn()) {
      return null;
    }
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject documentdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] documents = (VirtualDocument[]) documentdao.readAll(appctx, null);
    for (VirtualDocument d : documents) {
      if (d.getDocumentType() == type) {
        Map<String, Object> map = mapVirtualDocument(d);
        list.add(map);
      }
    }
    closeApplicationContext(appctx);
    return list;
  }
  
  @SuppressWarnings("unchecked")
  private Map<String, Object> mapVirtualDocument(VirtualDocument document) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (document != null) {
      map.put("number", String.valueOf(document.getNumber()));
      map.put("name", document.getName());
      map.put("active", document.isActive() ? "true" : "false");
      map.put("description", document.getDescription());
      if (document.getImage() != null) {
        map.put("image", document.getImage());
      }
      map.put("type", document.getDocumentType().name());
      map.put("maplocation", document.getMappingLocation().name());
      if (document.getParams() != null) {
        String params = document.getParams();
        String[] lines = params.split("\r\n");
        for (String line : lines) {
          String[] values = line.split("=");
          if (values.length > 1) {
            if ("report.waiter".equals(values[0])) {
              map.put("reportwaiter", values[1]);
            } else if ("report.organization".equals(values[0])) {
              map.put("reportorganization", values[1]);
            }
          }
        }
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      list.add(mapVirtualDocument(vdoc));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM VirtualDocuments virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .list();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      if (matches.contains(vdoc.getId())) {
        list.add(mapVirtualDocument(vdoc));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getVirtualDocuments(DocumentType type, String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM VirtualDocuments virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) AND virtualdocuments.organization_id=:orgId AND virtualdocuments.type = :type")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .setParameter("type", type)
      .list();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument[] vdocs = (VirtualDocument[]) vdocsdao.readAll(appctx, null);
    for (VirtualDocument vdoc : vdocs) {
      if (matches.contains(vdoc.getId())) {
        list.add(mapVirtualDocument(vdoc));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public int isVirtualDocumentNumberAvailable(int nbr) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = nbr;
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument vdoc = (VirtualDocument) vdocsdao.readByNumber(appctx, nbr);
    if (vdoc != null || nbr == 0) {
      vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      proposedNumber = vdocsdao.getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean isVirtualDocumentNameAvailable(String name, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject vdocsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
    VirtualDocument vdoc = (VirtualDocument) vdocsdao.readByName(appctx, name);
    closeApplicationContext(appctx);
    return (vdoc == null || vdoc.getNumber() == nbr);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> makeNewVirtualDocument() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isVirtualDocumentNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> saveVirtualDocument(Map<String, Object> vdoc) {
    Map<String, Object> response = null;
    int oldnbr = (vdoc.get("oldnbr") != null) ? Integer.valueOf((String) vdoc.get("oldnbr")).intValue() : -1;
    ApplicationContext appctx = getApplicationContext();
    VirtualDocument obj;
    if (oldnbr == -1) {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      obj = (VirtualDocument) dao.newInstance(appctx);
    } else {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      obj = (VirtualDocument) dao.readByNumber(appctx, oldnbr);
    }
    if (obj != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) vdoc.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      obj.setNumber(nbr);
      obj.setName((String) vdoc.get("name"));
      obj.setDescription((String) vdoc.get("description"));
      if (vdoc.get("image") != null) {
        if ("-1".equals(vdoc.get("image"))) {
          obj.setImage(null);
        } else {
          obj.setImage((String) vdoc.get("image"));
        }
      }
      obj.setActive("true".equals(vdoc.get("active")));
      VirtualDocument.MappingLocation ml = (StringUtils.trimToNull((String) vdoc.get("maplocation")) != null) ? VirtualDocument.MappingLocation.valueOf((String) vdoc.get("maplocation")) : VirtualDocument.MappingLocation.PROFILE;
      obj.setMappingLocation(ml);
      DocumentType type = DocumentType.BILL;
      type = DocumentType.valueOf((String) vdoc.get("doctype"));
      obj.setDocumentType(type);
      if (type == DocumentType.REPORT) {
        obj.setParams("report.waiter=" + StringUtils.trimToEmpty((String) vdoc.get("reportwaiter")) + "\r\n" +
          "report.organization=" + StringUtils.trimToEmpty((String) vdoc.get("reportorganization")) + "\r\n");
      } else {
        obj.setParams(null);
      }
      
      appctx.getPersistencySession().beginTransaction();
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      dao.save(appctx, obj);
      response = mapVirtualDocument(obj);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteVirtualDocument(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      VirtualDocument vdoc = (VirtualDocument) dao.readByNumber(appctx, nbr);
      if (vdoc == null) {
        return true;
      }
      List<Integer> matches = new ArrayList<Integer>();
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM SalesArticlePrices WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id )")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM Categories WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id OR vcourse_bon_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      
      matches = (List<Integer>) appctx.getPersistencySession().createNativeQuery("SELECT id FROM Categories WHERE organization_id = :orgId AND (vbon1_id = :id OR vbon2_id = :id OR vbon3_id = :id OR vbon4_id = :id OR vbon5_id = :id)")
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .setParameter("id", Integer.valueOf(vdoc.getId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).delete(appctx, vdoc);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getCancellationReason(int nbr) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject cancellationreasondao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasondao.readByNumber(appctx, nbr);
    Map<String, Object> map = mapCancellationReason(cancellationreason);
    closeApplicationContext(appctx);
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getCancellationReasons() {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason[] cancellationreasons = (CancellationReason[]) cancellationreasonsdao.readAll(appctx, null);
    for (CancellationReason cancellationreason : cancellationreasons) {
      list.add(mapCancellationReason(cancellationreason));
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Map<String, Object>> getCancellationReasons(String q) {
    if (!isLoggedIn()) {
      return null;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT cancellationreasons.id FROM CancellationReasons cancellationreasons WHERE (LOWER(cancellationreasons.name) LIKE LOWER(:query)) AND cancellationreasons.organization_id=:orgId")
      .setParameter("query", q)
      .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
      .list();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason[] cancellationreasons = (CancellationReason[]) cancellationreasonsdao.readAll(appctx, null);
    for (CancellationReason cancellationreason : cancellationreasons) {
      if (matches.contains(cancellationreason.getId())) {
        list.add(mapCancellationReason(cancellationreason));
      }
    }
    closeApplicationContext(appctx);
    Collections.sort(list, new NameComparator());
    return list;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public int isCancellationReasonNumberAvailable(int nbr) {
    if (!isLoggedIn()) {
      return 0;
    }
    int proposedNumber = nbr;
    ApplicationContext appctx = getApplicationContext();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasonsdao.readByNumber(appctx, nbr);
    if (cancellationreason != null) {
      cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      proposedNumber = cancellationreasonsdao.getNextAvailableNumber(appctx);
    }
    closeApplicationContext(appctx);
    return proposedNumber;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean isCancellationReasonNameAvailable(String name, int nbr) {
    if (!isLoggedIn()) {
      return false;
    }
    ApplicationContext appctx = getApplicationContext();
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    DataAccessObject cancellationreasonsdao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
    CancellationReason cancellationreason = (CancellationReason) cancellationreasonsdao.readByName(appctx, name);
    closeApplicationContext(appctx);
    return (cancellationreason == null || cancellationreason.getNumber() == nbr);
  }

  private Map<String, Object> mapCancellationReason(CancellationReason cancellationReason) {
    Map<String, Object> map = new HashMap<String, Object>();
    if (cancellationReason != null) {
      map.put("number", String.valueOf(cancellationReason.getNumber()));
      map.put("name", cancellationReason.getName());
      map.put("description", cancellationReason.getDescription());
      map.put("active", cancellationReason.isActive() ? "true" : "false");
      if (cancellationReason.getImage() != null) {
        map.put("image", cancellationReason.getImage());
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> makeNewCancellationReason() {
    Map<String, Object> response = new HashMap<String, Object>();
    response.put("number", String.valueOf(-1));
    response.put("proposedNumber", String.valueOf(isCancellationReasonNumberAvailable(0)));
    response.put("active", "true");
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> saveCancellationReason(Map<String, Object> cancellationreason) {
    Map<String, Object>response = null;
    int oldnbr = (cancellationreason.get("oldnbr") != null) ? Integer.valueOf((String) cancellationreason.get("oldnbr")).intValue() : -1;
    ApplicationContext appctx = getApplicationContext();
    CancellationReason cr;
    if (oldnbr == -1) {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      cr = (CancellationReason) dao.newInstance(appctx);
    } else {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      cr = (CancellationReason) dao.readByNumber(appctx, oldnbr);
    }
    if (cr != null) {
      int nbr;
      try {
        nbr = Integer.valueOf((String) cancellationreason.get("number"));
      } catch (NumberFormatException exc) {
        nbr = 0;
      }
      cr.setNumber(nbr);
      cr.setName((String) cancellationreason.get("name"));
      cr.setDescription((String) cancellationreason.get("description"));
      if (cancellationreason.get("image") != null) {
        if ("-1".equals(cancellationreason.get("image"))) {
          cr.setImage(null);
        } else {
          cr.setImage((String) cancellationreason.get("image"));
        }
      }
      cr.setActive("true".equals(cancellationreason.get("active")));
      appctx.getPersistencySession().beginTransaction();
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      dao.save(appctx, cr);
      response = mapCancellationReason(cr);
      appctx.getPersistencySession().commitTransaction();
    }
    closeApplicationContext(appctx);
    return response;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean deleteCancellationReason(int nbr) {
    ApplicationContext appctx = getApplicationContext();
    try {
      DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao");
      CancellationReason cancellationreason = (CancellationReason) dao.readByNumber(appctx, nbr);
      if (cancellationreason == null) {
        return true;
      }
      List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT tabledata.id FROM TableData tabledata WHERE (tabledata.cancellationreason = :crId) AND (tabledata.organization_id = :orgId)")
        .setParameter("crId", Integer.valueOf(cancellationreason.getId()))
        .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
        .list();
      if (!matches.isEmpty()) {
        return false; //we are using this one
      }
      appctx.getPersistencySession().beginTransaction();
      ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CancellationReasonDao")).delete(appctx, cancellationreason);
      appctx.getPersistencySession().commitTransaction();
    } finally {
      closeApplicationContext(appctx);
    }
    return true;
  }

}

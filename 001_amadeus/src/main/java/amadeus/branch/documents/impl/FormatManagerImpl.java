/*
 * Serves as one shared instance that looks up, creates and deletes Format records for a document
 * section within the organization held by the ApplicationContext. Lookups filter by that
 * organization id and the section id and come back ordered by sortnumber ascending. A null section
 * gives an empty array without running any query. getFormats reads only ids through a plain JDBC
 * query and then loads each format through FormatDao. The document argument is accepted by each
 * lookup, create and remove method but is read by none of them.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link FormatManager} interface.
 * 
 */
public final class FormatManagerImpl implements FormatManager {

  /** Singleton instance. */
  private static FormatManager instance = new FormatManagerImpl();

  /**
   * Private, so the static instance is the only object of this class.
   */
  private FormatManagerImpl() {
  }

  /** Returns an instance of singleton object. */
  public static FormatManager getInstance() {
    return instance;
  }
  
  /**
   * Loads Format entities in one HQL query with bound named parameters, ordered by sortnumber like
   * getFormats.
   */
  public Format[] getFormatsOld(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
    if (docsec != null) {
      @SuppressWarnings("unchecked")
      List<Format> list = (List<Format>) appctx.getPersistencySession().createQuery(
          "FROM Format f WHERE organization_id = :orgId AND document_section_id = :docsecId ORDER BY sortnumber ASC")
           .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
           .setParameter("docsecId", Integer.valueOf(docsec.getId()))
           .list();

      return list.toArray(new Format[list.size()]);
    } else {
      // With no section there is nothing to query, so callers get an empty array rather than null.
      return new Format[0];
    }
  }
  

  /**
   * @see amadeus.branch.documents.FormatManager#getFormats(amadeus.common.
   *   ApplicationContext, amadeus.branch.documents.Document, DocumentSection)
   */
  public Format[] getFormats(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
    List<Format> retvalue = new ArrayList<Format>();
    if (docsec != null) {
      // Each row comes back as a list of column values; only the id column is selected, so every
      // row has exactly one entry.
      List <List <Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Formats WHERE organization_id = " + appctx.getOrganizationId() + " AND document_section_id = " + docsec.getId() + " ORDER BY sortnumber ASC;");
      List<Integer> ret = new ArrayList<Integer>();
      for (int i = 0; i < list.size(); i++) {
        int index = 0;
        // The first column of the row holds the format id, unboxed to int.
        int id = (Integer) list.get(i).get(index++);
        
        // One DAO read per id; a null result is skipped, so the array can be shorter than the row
        // count while keeping sortnumber order.
        Format f = FormatDao.getInstance().read(appctx, id);
        if (f != null) {        
          retvalue.add(f);  
        }
      }
      
      return retvalue.toArray(new Format[retvalue.size()]);
    } else {
      return new Format[0];
    }
  }
  

  /**
   * @see amadeus.branch.documents.FormatManager#getCriterias(amadeus.common.
   *   ApplicationContext, amadeus.branch.documents.Document, DocumentSection)
   */
  public String[] getCriterias(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
    if (docsec != null) {
      // Returns the stored criteria XML strings in sortnumber order, one per format row; a row
      // with no criteria adds null to the array.
      List <List <Object>> list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT criteria FROM Formats WHERE organization_id = " + appctx.getOrganizationId() + " AND document_section_id = " + docsec.getId() + " ORDER BY sortnumber ASC;");
      List<String> ret = new ArrayList<String>();
      for (int i = 0; i < list.size(); i++) {
        int index = 0;
        String crit = (String) list.get(i).get(index++);
        ret.add(crit);
      }
      
      return ret.toArray(new String[ret.size()]);
    } else {
      return new String[0];
    }
  }

  /**
   * @see amadeus.branch.documents.FormatManager
   *   #newFormat(amadeus.common.ApplicationContext,
   *   amadeus.branch.documents.Document, DocumentSection)
   */
  public Format newFormat(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {  
    // Without a section this returns null, not an empty format.
    if (docsec == null) return null;

    // The DAO instance is cast to FormatImpl; only the section id is set here, and every other
    // field keeps its FormatImpl default.
    FormatImpl format = (FormatImpl) FormatDao.getInstance().newInstance(appctx); 
    format.setDocumentSectionId(docsec.getId());
    return format;
  }

  /**
   * @see amadeus.branch.documents.FormatManager
   *   #removeFormat(amadeus.common.ApplicationContext,
   *   amadeus.branch.documents.Document, DocumentSection, amadeus.branch.documents.Format)
   */
  public void removeFormat(final ApplicationContext appctx,
      final Document document, final DocumentSection docsec, final Format format) {
    // Deletion goes straight to the DAO; the document and section arguments do not narrow which
    // format is removed.
    FormatDao.getInstance().delete(appctx, format);
  }
}

/*
 * Gives one shared instance that reads the sections of the current organization and maintains the
 * DocumentSection link table joining documents to sections. getSectionsForDocument turns a
 * document's link rows into section ids with native SQL, then loads the Section entities by those
 * ids. setSectionsForDocument uses that result to diff the stored links against the requested
 * sections, inserting missing links and deleting stale ones. Those writes run inside the caller's
 * transaction if one is active, otherwise inside one this method opens and commits.
 * getSectionForGenerator scans all sections read through SectionDao for a matching generator class
 * name.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionManager;
import amadeus.branch.documents.dao.SectionDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link SectionManager} interface.
 * 
 */
public final class SectionManagerImpl implements SectionManager {
  
  /** Singleton instance. */
  private static SectionManager instance = new SectionManagerImpl();

  /**
   * Private, so the static instance is the only object of this class.
   */
  private SectionManagerImpl(){
  }

  /** Returns an instance of singleton object. */
  public static SectionManager getInstance() {
    return instance;
  }
  /**
   * @see amadeus.branch.documents.SectionManager
   *   #getAvailableSections(amadeus.common.ApplicationContext, amadeus.branch.documents.types.DocumentType)
   */
  public Section[] getAvailableSections(final ApplicationContext appctx, DocumentType type) {
    // With a type, sections are matched on its enum name stored in document_type; without one,
    // every section of the organization is returned. Both queries are marked cacheable.
    if (type != null) {
      @SuppressWarnings("unchecked")
      List<Section> list = (List<Section>) appctx.getPersistencySession().createQuery(
          "FROM Section WHERE organization_id = :orgId AND (document_type = :docType)").setParameter(
          "orgId", Integer.valueOf(appctx.getOrganizationId())).setParameter(
          "docType", type.name()).setCacheable(true).list();
      return list.toArray(new Section[list.size()]);
    } else {
      @SuppressWarnings("unchecked")
      List<Section> list = (List<Section>) appctx.getPersistencySession().createQuery(
          "FROM Section WHERE organization_id = :orgId")
          .setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
          .setCacheable(true).list();
      return list.toArray(new Section[list.size()]);
    }
  }
    
  /**
   * @see amadeus.branch.documents.SectionManager
   *   #getSectionsForDocument(amadeus.common.ApplicationContext, amadeus.branch.documents.Document)
   */
  public Section[] getSectionsForDocument(ApplicationContext appctx, Document document) {
    // A null document or one with id 0 returns an empty array without touching the database.
    if (document == null || document.getId() == 0) {
      return new Section[0];
    }
    
    // Reads bare section ids from the link table, scoped to the organization and document.
    @SuppressWarnings("unchecked")
    List<Integer> sectionIds = (List<Integer>)appctx.getPersistencySession()
      .createNativeQuery("SELECT section_id FROM DocumentSection " +
                          "WHERE organization_id = :orgId AND document_id = :docId")
            .setParameter("orgId", appctx.getOrganization().getId())
            .setParameter("docId", document.getId())
            .list();
    // The second query only runs when there are ids, since binding an empty list to IN (:list)
    // produces an empty IN clause that many databases reject.
    if (!sectionIds.isEmpty()) {
      // get the sections linked to the document
      @SuppressWarnings("unchecked")
      List<Section> sections = (List<Section>)appctx.getPersistencySession()
        .createQuery("FROM Section s " +
        		"WHERE s.pk.amadeusOrganizationId = :orgId AND s.pk.amadeusId IN (:list)")
         .setParameter("orgId", appctx.getOrganization().getId())
         .setParameter("list", sectionIds)
         .list();
      // The query has no ORDER BY, so the order of the returned sections is whatever the database
      // yields.
      return sections.toArray(new Section[sections.size()]);
    } else {
      return new Section[0];
    }
  }
  
  /**
   * @see amadeus.branch.documents.SectionManager
   *   #setSectionsForDocument(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, 
   *                           amadeus.branch.documents.Section[] sections)
   */
  public void setSectionsForDocument(ApplicationContext appctx, Document document, Section[] sections) {
    // A transaction is opened only when none is active, and only that one is committed at the end;
    // a caller's transaction is left for the caller to commit.
    boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
    if (ownTx) {
      appctx.getPersistencySession().beginTransaction();
    }

    // Get document sections before
    List<Section> oldSections = new ArrayList<Section>(Arrays.asList(getSectionsForDocument(appctx, document)));
    // newSections is a fixed-size view of the array; oldSections is a mutable copy because matched
    // entries are removed from it.
    List<Section> newSections = Arrays.asList(sections);

    // remember those to insert
    List<Section> toIns = new ArrayList<Section>();
    // Diff by Section.equals: with old {A, B} and new {B, C}, B is removed from the old list and C
    // goes to toIns, leaving {A} to delete.
    for (Section s : newSections) {
      if (oldSections.contains(s)) {
        oldSections.remove(s);
      } else {
        toIns.add(s);
      }
    }
    
    // Adds one link row per section that was requested but not yet linked.
    for (Section s : toIns) {
      appctx.getPersistencySession()
        .createNativeQuery("INSERT INTO DocumentSection " +
          "(organization_id, document_id, section_id) VALUES (:orgId, :docId, :secId)")
          .setParameter("orgId", appctx.getOrganization().getId())
          .setParameter("docId", document.getId())
          .setParameter("secId", s.getId())
          .executeUpdate();
    }

    // Whatever stays in oldSections was linked before but not requested now, so its link row is
    // deleted.
    for (Section s : oldSections) {
      // Deletes the link row between this document and the section, within the organization.
      appctx.getPersistencySession()
      .createNativeQuery("DELETE FROM DocumentSection where organization_id = :orgId " +
          "AND document_id = :docId AND section_id = :secId")
           .setParameter("orgId", appctx.getOrganization().getId())
           .setParameter("docId", document.getId())
           .setParameter("secId", s.getId())
           .executeUpdate();
        
    }
    
    // Commits only the transaction this method opened itself.
    if (ownTx) {
      appctx.getPersistencySession().commitTransaction();
    }
  }

  /**
   * @see amadeus.branch.documents.SectionManager
   *   #getSectionForGenerator(amadeus.common.ApplicationContext, java.lang.String)
   */
  public Section getSectionForGenerator(ApplicationContext appctx, String generatorClassName) {
    // Reads every section through the DAO with a null second argument; the result is cast to
    // Section[].
    Section[] sections = (Section[]) SectionDao.getInstance().readAll(appctx, null);
    for (Section section : sections) {
      // The first section whose generator name equals the given class name wins; a null class name
      // matches nothing, and with no match the method returns null.
      if (section.getSectionGeneratorName().equals(generatorClassName)) {
        return section;
      }
    }
    
    // not found
    return null;
  }
  
}

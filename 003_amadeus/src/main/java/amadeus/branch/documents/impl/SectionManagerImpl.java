/*
 * Links sections to documents and looks up an organization's sections through the persistence
 * session of the ApplicationContext given to each call. getSectionsForDocument reads section ids
 * from the DocumentSection link table and then loads the matching Section entities.
 * setSectionsForDocument builds on that result to work out which link rows to insert and delete.
 * The single stateless instance is created eagerly and reached through getInstance().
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

public final class SectionManagerImpl implements SectionManager {

	// -- Business Service template start --------------------------------------
	// BusinessService
	private static SectionManager instance = new SectionManagerImpl();

	private SectionManagerImpl() {
	}

	public static SectionManager getInstance() {
		return instance;
	}
	// -- Business Service template end ----------------------------------------

	@Override
	public Section[] getAvailableSections(final ApplicationContext appctx, final DocumentType type) {
		// With a type, only sections of that document type are returned, matched by the enum name;
		// with null, every section of the organization is returned. Both queries are marked
		// cacheable.
		if (type != null) {
			@SuppressWarnings("unchecked")
			final List<Section> list = appctx.getPersistencySession().createQuery("FROM Section WHERE organization_id = :orgId AND (document_type = :docType)") //
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docType", type.name())
					.setCacheable(true).list();
			return list.toArray(new Section[list.size()]);
		} else {
			@SuppressWarnings("unchecked")
			final List<Section> list = appctx.getPersistencySession().createQuery("FROM Section WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setCacheable(true).list();
			return list.toArray(new Section[list.size()]);
		}
	}

	@Override
	public Section[] getSectionsForDocument(final ApplicationContext appctx, final Document document) {
		// A null document or an id of 0 returns an empty array without querying.
		if (document == null || document.getId() == 0) {
			return new Section[0];
		}

		final List<Integer> sectionIds = appctx.getPersistencySession().createNativeQuery("SELECT section_id FROM DocumentSection WHERE organization_id = :orgId AND document_id = :docId") //
				.setParameter("orgId", appctx.getOrganization().getId()) //
				.setParameter("docId", document.getId()) //
				.list();

		// Skipping the second query when there are no links avoids an IN clause with an empty
		// list.
		if (!sectionIds.isEmpty()) {
			@SuppressWarnings("unchecked")
			final List<Section> sections = appctx.getPersistencySession().createQuery("FROM Section s WHERE s.pk.amadeusOrganizationId = :orgId AND s.pk.amadeusId IN (:list)") //
					.setParameter("orgId", appctx.getOrganization().getId()) //
					.setParameter("list", sectionIds) //
					.list();
			return sections.toArray(new Section[sections.size()]);
		}
		return new Section[0];
	}

	@Override
	public void setSectionsForDocument(final ApplicationContext appctx, final Document document, final Section[] sections) {
		// Uses a transaction the caller already opened, and begins and commits its own only when
		// none is active. This way the inserts and deletes commit together with the caller's work.
		final boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
		if (ownTx) {
			appctx.getPersistencySession().beginTransaction();
		}

		// Copied into an ArrayList because a list from Arrays.asList cannot shrink. Matching uses
		// Section.equals; e.g. old {A, B} and new {B, C} leave toIns = {C} and oldSections = {A},
		// so C is linked, A is unlinked and B is untouched.
		final List<Section> oldSections = new ArrayList<Section>(Arrays.asList(getSectionsForDocument(appctx, document)));
		final List<Section> newSections = Arrays.asList(sections);

		final List<Section> toIns = new ArrayList<Section>();
		// A section listed twice in the new array and not linked before is inserted twice.
		for (final Section s : newSections) {
			if (oldSections.contains(s)) {
				oldSections.remove(s);
			} else {
				toIns.add(s);
			}
		}

		for (final Section s : toIns) {
			appctx.getPersistencySession() //
					.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id) VALUES (:orgId, :docId, :secId)") //
					.setParameter("orgId", appctx.getOrganization().getId()) //
					.setParameter("docId", document.getId()) //
					.setParameter("secId", s.getId()) //
					.executeUpdate();
		}
		// Deletes the link row between this document and the section, within the organization.
		for (final Section s : oldSections) {
			appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection where organization_id = :orgId AND document_id = :docId AND section_id = :secId") //
					.setParameter("orgId", appctx.getOrganization().getId()) //
					.setParameter("docId", document.getId()) //
					.setParameter("secId", s.getId()) //
					.executeUpdate();
		}

		if (ownTx) {
			appctx.getPersistencySession().commitTransaction();
		}
	}

	@Override
	public Section getSectionForGenerator(final ApplicationContext appctx, final String generatorClassName) {
		// Returns the first section from SectionDao whose generator class name equals the
		// argument, or null when none matches.
		final Section[] sections = SectionDao.getInstance().readAll(appctx, null);
		for (final Section section : sections) {
			if (section.getSectionGeneratorName().equals(generatorClassName)) {
				return section;
			}
		}
		return null;
	}
}

/*
 * Finds, creates and deletes the Format records attached to a document section, through a single
 * shared FormatManager. getFormats reads a section's format ids in sortnumber order and loads each
 * one through FormatDao, and getCriterias returns the stored criteria text in the same order.
 * newFormat and removeFormat delegate to FormatDao. Lookups are limited to the organization of the
 * given ApplicationContext, and a null section yields an empty array or null.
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
 * FormatManager Implementation
 */
public final class FormatManagerImpl implements FormatManager {

	private static FormatManager instance = new FormatManagerImpl();

	private FormatManagerImpl() {
	}

	public static FormatManager getInstance() {
		return FormatManagerImpl.instance;
	}

	/**
	 * Loads the same formats as getFormats, but in one HQL query that returns whole entities
	 * rather than going through FormatDao.
	 */
	public Format[] getFormatsOld(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {

		if (docsec != null) {
			List<Format> list = appctx.getPersistencySession().createQuery("FROM Format f WHERE organization_id = :orgId AND document_section_id = :docsecId ORDER BY sortnumber ASC").setParameter("orgId", appctx.getOrganizationId())
					.setParameter("docsecId", Integer.valueOf(docsec.getId())).list();

			return list.toArray(new Format[list.size()]);
		}
		return new Format[0];

	}

	@Override
	public Format[] getFormats(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {

		List<Format> retvalue = new ArrayList<>();
		
		if (docsec != null) {
			// Only ids are selected, with the organization and section ids concatenated into the
			// SQL as int values. Each row comes back as a list of columns, so column 0 holds the
			// id.
			List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id FROM Formats " +
				"WHERE organization_id = " + appctx.getOrganizationId() + 
				" AND document_section_id = " + docsec.getId() + " ORDER BY sortnumber ASC;");
			
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				int index = 0;
				int id = (Integer) list.get(i).get(index++);
				
				// Each id is read through FormatDao, one read per row, and a null result is
				// skipped. For example, three rows where the second read returns null give a
				// two-element array, still in sortnumber order.
				Format f = FormatDao.getInstance().read(appctx, id);
				if (f!=null) {
					retvalue.add(f);
				}
			}
			return retvalue.toArray(new Format[retvalue.size()]);
		}
		return new Format[0];
	}
	
	@Override
	public String[] getCriterias(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {

		if (docsec != null) {
			// Same query as in getFormats, but it returns the raw criteria column, which holds
			// null for formats whose criteria were set to null.
			List<List<Object>> list = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT criteria FROM Formats " +
				"WHERE organization_id = " + appctx.getOrganizationId() + 
				" AND document_section_id = " + docsec.getId() + " ORDER BY sortnumber ASC;");

			List<String> ret = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				int index = 0;
				String crit = (String) list.get(i).get(index++);
				ret.add(crit);
			}
			return ret.toArray(new String[ret.size()]);
		}
		return new String[0];
	}

	@Override
	public Format newFormat(final ApplicationContext appctx, final Document doc, final DocumentSection ds) {

		if (ds == null) {
			return null;
		}

		// The cast assumes the DAO returns a FormatImpl; this method links it to the section only
		// by id.
		FormatImpl format = (FormatImpl) FormatDao.getInstance().newInstance(appctx);

		format.setDocumentSectionId(ds.getId());

		return format;

	}

	@Override
	public void removeFormat(final ApplicationContext appctx, final Document doc, final DocumentSection ds, final Format format) {

		FormatDao.getInstance().delete(appctx, format);
	}

}

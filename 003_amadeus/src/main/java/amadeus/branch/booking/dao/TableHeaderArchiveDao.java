/*
 * Creates TableHeaderArchive objects bound to the context's organization and reads one by id,
 * refusing rows that belong to other organizations. The single instance is created eagerly and
 * shared through getInstance.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;

import org.hibernate.HibernateException;

public final class TableHeaderArchiveDao implements BusinessService {
	private static TableHeaderArchiveDao instance = new TableHeaderArchiveDao();

	private TableHeaderArchiveDao() {
		super();
	}

	public static TableHeaderArchiveDao getInstance() {
		return instance;
	}

	protected String getEntityName() {
		return "TableHeaderArchive";
	}

	protected Class<?> getImplementationClass() {
		return TableHeaderArchiveImpl.class;
	}

	protected String getTableName() {
		return "TableHeaderArchive";
	}

	/**
	 * Reflective construction through the no-argument constructor, with the organization set from
	 * the context; reflective failures become AmadeusConfigurationException.
	 */
	public TableHeaderArchive newInstance(ApplicationContext appctx) {
		try {
			TableHeaderArchive object = (TableHeaderArchive) getImplementationClass()
					.newInstance();
			((TableHeaderArchiveImpl) object).setOrganization(appctx
					.getOrganization());
			return object;
		} catch (InstantiationException e1) {
			throw new AmadeusConfigurationException(e1.getMessage(), e1);
		} catch (IllegalAccessException e1) {
			throw new AmadeusConfigurationException(e1.getMessage(), e1);
		}
	}

	/**
	 * Uses load, not a query; a row of another organization gives null, and so does a missing id,
	 * since the organization check reads the lazy proxy.
	 */
	public TableHeaderArchive read(ApplicationContext appctx, long id) {
		try {
			TableHeaderArchive obj = (TableHeaderArchive) appctx
					.getPersistencySession().load(TableHeaderArchiveImpl.class,
							id);
			// The organization ids are compared after loading, so for example an archive of
			// organization 5 read from a context of organization 3 gives null; a
			// HibernateException raised here or by load also gives null.
			if (obj != null && appctx.getOrganization().getId() != ((TableHeaderArchiveImpl) obj).getOrganization().getId())
				return null;
			return obj;
		} catch (HibernateException exc) {
		}
		return null;
	}

}

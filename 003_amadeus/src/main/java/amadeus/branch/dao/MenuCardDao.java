package amadeus.branch.dao;

import amadeus.branch.MenuCard;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;

import org.hibernate.HibernateException;

/**
 * DAO for {@link MenuCard}
 * 
 *
 */
public final class MenuCardDao extends AbstractDataAccessObject implements
		DataAccessObject {
	/**
	 * Single shared instance created at class load; the constructor is private.
	 */
	private static MenuCardDao instance = new MenuCardDao();

	private MenuCardDao() {
	}

	public static DataAccessObject getInstance() {
		return instance;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getEntityName()
	 */
	@Override
	protected String getEntityName() {
		return "MenuCard";
	}

	@Override
	protected Class<?> getImplementationClass() {
		return MenuCardImpl.class;
	}

	/**
	 * @see amadeus.common.dao.AbstractDataAccessObject#getTableName()
	 */
	protected String getTableName() {
		return "MenuCards";
	}
	
	/**
	 * Reads a {@link MenuCard} from the persistency.
	 *
	 * @param appctx
	 *            the program's application context
	 * @param number
	 *            the menu number to find
	 * @return the {@link MenuCard} found, <code>null</code> if none
	 */
	public MenuCard readNumberfromHibernate(ApplicationContext appctx,
			int number) {
		try {
			// The lookup is limited to the current organization, so equal numbers in other
			// organizations are not found.
			MenuCard obj = (MenuCard) appctx
					.getPersistencySession()
					.createQuery(
							"from " + getEntityName()
									+ " where number = :number and organization_id = :organizationid")
					.setParameter("number", number).setParameter("organizationid",
							appctx.getOrganization().getId()).uniqueResult();
			// Refresh reloads the state from the database; a Hibernate failure here, like more
			// than one match, leads to null.
			appctx.getPersistencySession().refresh(obj);
			return obj;
		} catch (HibernateException exc) {
			// All Hibernate errors are swallowed and reported as "not found".
			return null;
		}
	}
}

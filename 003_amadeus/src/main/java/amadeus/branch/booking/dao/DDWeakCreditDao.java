/*
 * Creates, saves, deletes, loads and lists DDWeakCredit rows through the ApplicationContext's
 * persistency session, each scoped to the context's organization. save gives an unsaved object an
 * id from getNextAvailableId before writing it, and delete goes through read, so only a row of the
 * caller's organization can be removed. save and delete join a transaction the caller already has
 * open, and begin, commit or roll back their own only when none is active.
 */
package amadeus.branch.booking.dao;

import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.booking.impl.DDWeakCreditImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

import org.hibernate.HibernateException;

public final class DDWeakCreditDao implements BusinessService {
	private static DDWeakCreditDao instance = new DDWeakCreditDao();

	private DDWeakCreditDao() {
		super();
	}

	public static DDWeakCreditDao getInstance() {
		return instance;
	}

	protected String getEntityName() {
		return "DDWeakCredit";
	}

	protected Class<?> getImplementationClass() {
		return DDWeakCreditImpl.class;
	}

	protected String getTableName() {
		return "DDWeakCredit";
	}

	public DDWeakCredit newInstance(ApplicationContext appctx) {
		try {
			// Builds the implementation through its no-argument constructor by reflection and
			// stamps the context's organization on it, so later organization-filtered queries find
			// it; either reflective failure becomes an AmadeusConfigurationException.
			DDWeakCredit object = (DDWeakCredit) getImplementationClass()
					.newInstance();
			((DDWeakCreditImpl) object).setOrganization(appctx
					.getOrganization());
			return object;
		} catch (InstantiationException e) {
			throw new AmadeusConfigurationException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new AmadeusConfigurationException(e.getMessage(), e);
		}
	}

	public boolean save(ApplicationContext appctx, DDWeakCredit obj) {
		boolean isNew = (obj.getId() == Integer.MIN_VALUE);
		// The next id follows MAX(id) within the organization and the last id handed out.
		if (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0) {
			((DDWeakCreditImpl) obj).setId(getNextAvailableId(appctx));
		}
		
		long start = System.currentTimeMillis();
		
		// When the caller already runs a transaction the save joins it and leaves commit and
		// rollback to the caller; otherwise it opens its own and finishes it here.
		boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

		if (ownTx)
			appctx.getPersistencySession().beginTransaction();

		try {
			if (isNew) {
				appctx.getPersistencySession().save(obj);
			} else {
				appctx.getPersistencySession().save(obj);
			}
			
			if (ownTx)
				appctx.getPersistencySession().commitTransaction();
		} catch (Throwable t) {
			// Any Throwable, errors included, is printed and reported as false rather than thrown;
			// the timing line below is printed only after a successful save.
			t.printStackTrace();
			if (ownTx)
				appctx.getPersistencySession().rollbackTransaction();
			return false;
		}

		System.out.println(getEntityName() + "/save: " + (System.currentTimeMillis()-start) + "ms");
		return true;
	}

	public boolean delete(ApplicationContext appctx, DDWeakCredit obj) {
		boolean ownTx = !appctx.getPersistencySession().isTransactionActive();

		if (ownTx)
			appctx.getPersistencySession().beginTransaction();

		try {
			// Loading through read inside the transaction restricts deletion to the caller's
			// organization; a missing row raises an exception that the catch below turns into a
			// rollback and false.
			DDWeakCredit dob = read(appctx, obj.getId());
			if (dob == null)
				throw new HibernateException(getEntityName() + " " + obj.getId() + " not found in organization");
			appctx.getPersistencySession().remove(dob);

			if (ownTx)
				appctx.getPersistencySession().commitTransaction();
		} catch (Throwable t) {
			if (ownTx)
				appctx.getPersistencySession().rollbackTransaction();
			t.printStackTrace();
			return false;
		}

		return true;
	}

	public DDWeakCredit read(ApplicationContext appctx, long id) {
		try {
			// Any HibernateException from the query or the refresh is swallowed and gives null;
			// refresh re-reads the row's state from the database.
			DDWeakCredit obj = (DDWeakCredit) appctx
					.getPersistencySession()
					.createQuery(
							"from " + getEntityName()
									+ " o where o.id = :id and organization = :organization")
					.setParameter("id", id)
					.setParameter("organization", appctx.getOrganization())
					.uniqueResult();
			appctx.getPersistencySession().refresh(obj);
			return obj;
		} catch (HibernateException exc) {
		}
		return null;
	}

	/**
	 * Returns 1 for an organization with no rows, since MAX yields NULL and the null check falls
	 * back to 1; for example, ids 1..7 give 8. AbstractDataAccessObject.nextId hands it out, so two
	 * new credits saved before either is written do not receive the same id.
	 */
	public int getNextAvailableId(ApplicationContext appctx) {
		try {
			List<BigInteger> result = appctx
					.getPersistencySession()
					.createNativeQuery(
							"SELECT MAX(id) + 1 as nextnumber FROM "
									+ getTableName()
									+ " WHERE organization_id = :orgId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setCacheable(false)
					.list();

			BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
			
			if (nextnumber != null && nextnumber.intValue() == 0 && result.size() > 1) {
				nextnumber = result.get(1);
			}
			// Null or a value of 0 or below falls back to 1, and NoResultException does the same
			// through the catch; for example a MAX(id) of 12 yields 13 as the candidate.
			return AbstractDataAccessObject.nextId(getTableName(), appctx.getOrganizationId(),
					nextnumber != null ? nextnumber.intValue() > 0 ? nextnumber.intValue()
					: 1
					: 1);
		} catch (NoResultException exc) {
			return AbstractDataAccessObject.nextId(getTableName(), appctx.getOrganizationId(), 1);
		}
	}

	public DDWeakCredit[] readAll(ApplicationContext appctx,
			DDWeakCredit criteria) {
		// Lists every row whose organization_id is the context organization's id, whatever the
		// criteria holds.
		List<DDWeakCredit> list = appctx
				.getPersistencySession()
				.createQuery(
						"from " + getEntityName()
						+ " where organization_id = :organizationId")
				.setParameter("organizationId",
						appctx.getOrganization().getId()).list();
		// Array.newInstance makes the array's runtime type DDWeakCreditImpl[], which the cast to
		// DDWeakCredit[] accepts by array covariance; an empty list gives an empty array.
		return list.toArray((DDWeakCredit[]) Array.newInstance(
				getImplementationClass(), list.size()));
	}

}

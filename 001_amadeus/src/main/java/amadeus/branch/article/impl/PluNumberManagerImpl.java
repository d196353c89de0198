/*
 * Reads, validates, numbers and deletes the PLU numbers of the organization held by the
 * ApplicationContext, with every query limited to that organization id. A record comes from
 * newInstance and is then passed to save. Save fills in a free id and, when the number is 0, the
 * next free article number. It then runs the duplicate checks of checknubmer and of
 * SalesArticleDao, and only after that hands the record to the persistency session. Lookups by id,
 * number, alphacode and list use HQL or native SQL against the PluNumbers table.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PluNumberManager;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.persistency.AmadeusPersistencyException;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;

/**
 * manager for PLU numbers
 */
public final class PluNumberManagerImpl implements PluNumberManager {

	private static PluNumberManager instance = new PluNumberManagerImpl();

	private PluNumberManagerImpl() {
		super();
	}


	public static PluNumberManager getInstance() {
		return PluNumberManagerImpl.instance;
	}

	@Override
	public PluNumber newInstance(ApplicationContext appctx) {

		PluNumberImpl plu = new PluNumberImpl();
		plu.setOrganization(appctx.getOrganization());
		// Unsaved, as save and the on-save hook take it: save gives it the next free id and checks its
		// number as new.
		plu.setId(Integer.MIN_VALUE);
		return plu;
	}


	@Override
	public PluNumber read(ApplicationContext appctx, int id) {

		try {
			PluNumber obj = null;
			obj = (PluNumber) appctx.getPersistencySession().createQuery("from PluNumber where id = :id AND organization_id = :organizationId")
					.setParameter("id", id)
					.setParameter("organizationId", appctx.getOrganization().getId())
					.setCacheable(false)
					.setCacheMode(CacheMode.NORMAL)
					.uniqueResult();
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}

	@Override
	public PluNumber readNumber(ApplicationContext appctx, int number) {

		try {
			PluNumber obj = null;
			obj = (PluNumber) appctx.getPersistencySession().createQuery("from PluNumber where number = :number AND organization_id = :organizationId")
					.setParameter("number", number)
					.setParameter("organizationId", appctx.getOrganization().getId())
					.setCacheable(false)
					.setCacheMode(CacheMode.NORMAL)
					.uniqueResult();
			return obj;
		} catch (NoResultException exc) {
			return null;
		}
	}


	@Override
	public String[] getListFromPLUNumber(ApplicationContext appctx, int number) {
		// Collects the names of the PLU lists that contain the given number, joining each PLU row
		// to its list by list id and organization.
		List<List<Object>> result =	appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT Plulists.name" +
				" FROM PluNumbers " +
				" " +
				"Inner Join PluLists on ( PluNumbers.list = PluLists.id )" +
				" " +
				" AND (plunumbers.organization_id = plulists.organization_id)" +
				" WHERE PluNumbers.organization_id = " + appctx.getOrganizationId() +
				" AND ( PluNumbers.number = " + number +    ");"
		);
		List<String> ret = new ArrayList<String>();
		// A query with no rows gives null rather than an empty array, so callers must check for
		// null.
		if (result != null && result.size() > 0) {
			for (int i=0; i<result.size(); i++) {
				String name = (String) result.get(i).get(0);
				ret.add(name);
			}
			return ret.toArray(new String[ret.size()]);
		} else return null;
	}


	@Override
	public PluNumber[] readAll(ApplicationContext appctx) {
		List<PluNumber> list = appctx.getPersistencySession().createQuery("from PluNumber where organization_id = :organizationId")
				.setParameter("organizationId", appctx.getOrganization().getId())
				.setCacheable(false)
				.setCacheMode(CacheMode.NORMAL)
				.list();
		/*
		 * if there is a record with id=0 remove it from the list
		 */
		for (int i = 0; i < list.size(); i++) {
			PluNumber obj = list.get(i);
			// Only the first record with id 0 is removed; the loop stops right after it, so the
			// index shift caused by remove does not matter.
			if (obj.getId() == 0) {
				list.remove(i);
				break;
			}
		}
		// Array.newInstance builds a PluNumberImpl[] typed as PluNumber[], so the array's runtime
		// element type is the implementation class.
		return list.toArray((PluNumber[]) Array.newInstance(PluNumberImpl.class, list.size()));
	}

	/**
	 * Deletes the given PluNumber of the organization.
	 *
	 * @param appctx AppCtx
	 * @param obj PluNumber to delete
	 */
	@Override
	public void delete(ApplicationContext appctx, PluNumber obj) {
		try {
			// Deletes by id, so only the given row goes.
			appctx.getPersistencySession().createNativeQuery("DELETE FROM PluNumbers " +
					"WHERE organization_id = :orgid " +
					"AND id = :id").
					setParameter("orgid",appctx.getOrganizationId()).
					setParameter("id",obj.getId()).
					executeUpdate();

		} catch ( AmadeusPersistencyException exc ) {
			// A persistence failure is only printed; the caller gets no exception and cannot tell
			// whether the row was deleted.
			exc.printStackTrace();
		}
	}

	 /**
	  * Throws AmadeusConfigurationException at the first collision. For a new record, that is
	  * another PLU with the same number. For a non-blank alphacode, it is a PLU with a different
	  * number holding that code. For a numeric alphacode, it is a PLU whose number equals the
	  * code; for example, alphacode "42" fails while PLU number 42 exists. A null or non-numeric
	  * alphacode makes new Integer throw NumberFormatException, which ends the method without
	  * error.
	  */
	 public void checknubmer(ApplicationContext appctx,  int  pluNumber, String alphacode, boolean isnew){
		if (isnew){
			PluNumber plunumber = readNumber(appctx,  pluNumber) ;
			if (plunumber != null)
				throw new AmadeusConfigurationException("number exist as PluNumber " +  pluNumber);
		}
		if ( StringUtils.trimToNull(alphacode)!=null) {

			String pn = readAlphacode(appctx, alphacode,pluNumber) ;
			if ( pn  != null)
				throw new AmadeusConfigurationException("Code exist as AlphaCode by PluNumber " + pluNumber);
		}
        try {
            int  nrcode  = new Integer(alphacode).intValue();
			PluNumber plunumber =  readNumber(appctx, nrcode);
			if (plunumber != null)
				throw new AmadeusConfigurationException("Code exist as PluNumber " + plunumber.getPluList().getName());
        } catch (NumberFormatException acc) {
			// a non-numeric code cannot collide with a PLU number
        }
	}


	@Override
	public void save(ApplicationContext appctx, PluNumber obj) {
		// isNew must be read before the id is replaced, because afterwards the MIN_VALUE marker is
		// gone.
		boolean isNew = obj.getId() == Integer.MIN_VALUE;
		if (obj.getId() == Integer.MIN_VALUE) {
			obj.setId(getNextAvailableId(appctx));
		}
		// A number of 0 means none was chosen; the record is then treated as new so that the
		// freshly drawn number is checked for duplicates.
		if (obj.getNumber()==0) {
			isNew = true ;
			obj.setNumber(getNextAvailableNumber(appctx));
		}
		try{
			// For new records null is passed as the alphacode, so only the number checks run here;
			// SalesArticleDao then checks number and alphacode against the sales articles.
			checknubmer( appctx,obj.getNumber(),isNew?null:obj.getAlphacode(),isNew);
			// data validation from SalesArticleDaoImpl
			SalesArticleDao.getInstance().checkNumbers(appctx,obj.getNumber(), obj.getAlphacode(),null,true,true );
        } catch (AmadeusConfigurationException acc) {
			// On a collision the record is not saved; the reason goes only to the debug log, and
			// the method returns normally.
			ApplicationController.getInstance().debug("PluNumber " + obj.getNumber() + " /save: not Possible " +acc.getMessage());
			return;
		}

		appctx.getPersistencySession().save(obj);
	}

	@Override
	public int getNextAvailableNumber(ApplicationContext appctx) {
		return SalesArticleDao.getInstance().getNextAvailableNumber(appctx);
	}

	@Override
	public int getNextAvailableId(ApplicationContext appctx) {
		try {
			// Finds the lowest gap: every id whose successor is absent yields id+1, and the
			// smallest of these comes first. Example: ids 1, 2, 3 and 5 give candidates 4 and 6,
			// so 4 is returned; with no rows the list is empty and 1 is returned.
			List<BigInteger> result = appctx.getPersistencySession().createNativeQuery("SELECT s1.id + 1 as nextnumber FROM PluNumbers s1 LEFT JOIN PluNumbers s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id " +
					"WHERE s2.id IS NULL AND s1.organization_id = :orgId " +
					"ORDER BY nextnumber ASC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setCacheable(false)
						.list();
			BigInteger nextnumber = result.isEmpty()? null : result.get(0);
			return nextnumber != null ? nextnumber.intValue() : 1;

		} catch (NoResultException exc) {
			return 1;
		}
	}

	/**
	 * Finds PLU number by the given code.
	 * @param appctx the application context
	 * @param code the alphacode of the PLU code
	 * @param pluList the given PLU lists.
	 * @return PLU number found in the highest of the given lists or 0 if no PLU number could be found
	 */
	@Override
	public int getPluNumber(ApplicationContext appctx, String code, String pluList) {
		// ORDER BY list DESC puts the match from the highest list id first, so that list wins when
		// the code exists in several of the given lists.
		List<?> result = appctx.getPersistencySession().createNativeQuery(
				"SELECT number" +
				" FROM PluNumbers" +
				" WHERE organization_id = :orgId" +
				" AND ( alphacode = :code )" +
				" AND list IN (" + toIdList(pluList) + ") ORDER BY list DESC")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("code", code)
				.setCacheable(false)
				.list();
		if (result.size()>0){
			Object number=result.get(0);
			if (number!=null) return ((Number) number).intValue();
		}
		return 0;
	}

	/**
	 * Turns the comma-separated list ids into parsed integers for the IN clause; for example, " 3,
	 * 1" becomes "3,1". A non-numeric part throws NumberFormatException, and a null or empty input
	 * yields an empty string.
	 */
	private static String toIdList(String pluList) {
		String[] parts = StringUtils.split(pluList, ',');
		StringBuilder ids = new StringBuilder();
		if (parts != null) {
			for (String part : parts) {
				if (ids.length() > 0) ids.append(',');
				ids.append(Integer.parseInt(part.trim()));
			}
		}
		return ids.toString();
	}

	/**
	 * Returns an alphacode equal to code that is held by a PLU with a different number, or null if
	 * there is none; checknubmer uses it to keep alphacodes unique across PLU numbers.
	 */
	private String readAlphacode(ApplicationContext appctx, String code,int number) {
		List<?> result = appctx.getPersistencySession().createNativeQuery(
				"SELECT alphacode" +
						" FROM PluNumbers" +
						" WHERE number != :number" +
						" AND organization_id = :orgId" +
						" AND ( alphacode = :code )" +
						"  ORDER BY list DESC")
				.setParameter("number", number)
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("code", code)
				.setCacheable(false)
				.list();
		if (result.size()>0){
			Object acode=result.get(0);
			if (acode!=null) return acode.toString();
		}
		return null;
	}

}

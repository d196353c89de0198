package amadeus.branch.article.dao;

import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DataAccessObject;
import amadeus.common.dao.AbstractDataAccessObject;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;

/**
 * Mutator for the SalesArticle class.
 * 
 */
public final class SalesArticleDao extends AbstractDataAccessObject implements DataAccessObject { // Singleton

	private static SalesArticleDao instance = new SalesArticleDao();

	/**
	 * Constructor of the SalesArticle mutator.
	 */
	private SalesArticleDao() {}

	/**
	 * Establishes the singleton pattern for this mutator.
	 */
	public static SalesArticleDao getInstance() {
		return instance;
	}

	protected String getEntityName() {
		return "SalesArticle";
	}

	protected Class<?> getImplementationClass() {
		return SalesArticleImpl.class;
	}

	protected String getTableName() {
		return "SalesArticles";
	}

	/**
	 * Reads the sales article with the given article number from the hibernate session
	 *
	 * @param appctx
	 *            Current application context
	 * @param number
	 *            Article number to read
	 * @return SalesArticle
	 */
	public SalesArticle readNumberfromHibernate(ApplicationContext appctx, final int number) {

		try {
			// Scoped to the current organization, so equal numbers in other organizations do not
			// match.
			SalesArticle obj = (SalesArticle) appctx.getPersistencySession().createQuery("from " + this.getEntityName() + " where number = :number and organization_id = :organizationid").setParameter("number", number)
					.setParameter("organizationid", appctx.getOrganization().getId()).uniqueResult();

			// Refresh reloads the row from the database so cached session state is not returned.
			appctx.getPersistencySession().refresh(obj);

			return obj;

		} catch (HibernateException exc) {
			// No object found
		}

		return null;
	}

	/**
	 * Reads the sales article with the given alternative number 1 from the hibernate session
	 *
	 * @param appctx
	 *            Current application context
	 * @param number
	 *            Identfier to read
	 * @return SalesArticle
	 */
	public SalesArticle readNumber1(ApplicationContext appctx, final String number) {

		try {
			// Alternative number 1 is compared as a string.
			SalesArticle obj = (SalesArticle) appctx.getPersistencySession().createQuery("from " + this.getEntityName() + " where number1 = :number and organization_id = :organizationid").setParameter("number", number)
					.setParameter("organizationid", appctx.getOrganization().getId()).uniqueResult();

			appctx.getPersistencySession().refresh(obj);

			return obj;

		} catch (HibernateException exc) {
			// No object found
		}

		return null;
	}

	/**
	 * Reads the sales article with the given alternative number 2 from the hibernate session
	 *
	 * @param appctx
	 *            Current application context
	 * @param number2
	 *            Identfier to read
	 * @return SalesArticle
	 */
	public SalesArticle readNumber2(ApplicationContext appctx, final String number2) {

		try {
			// The query parameter is named number but binds number2.
			SalesArticle obj = (SalesArticle) appctx.getPersistencySession().createQuery("from " + this.getEntityName() + " where number2 = :number and organization_id = :organizationid").setParameter("number", number2)
					.setParameter("organizationid", appctx.getOrganization().getId()).uniqueResult();

			appctx.getPersistencySession().refresh(obj);

			return obj;

		} catch (HibernateException exc) {
			// No object found
		}

		return null;
	}

	/**
	 * Returns true or throws; each number must be unused as an article number, as either
	 * alternative number of another article, and, if checkplu, as a PLU number.
	 */
	public boolean checkNumbers(ApplicationContext appctx, int artnr, String number1, String number2, boolean isNew, boolean checkplu) throws AmadeusConfigurationException {
		SalesArticle orgSales = null;
		// Quotes are stripped before every comparison, so a"1 and a1 count as the same value.
		number1 = StringUtils.replace(number1, "\"", ""); //Remove all Quotes
		number2 = StringUtils.replace(number2, "\"", ""); //Remove all Quotes

		// Both blank after trimming means there is nothing to check.
		if (StringUtils.trimToNull(number1) == null && StringUtils.trimToNull(number2) == null) {
			return true;
		}

		if (isNew) {
			// A new article must not take a number that already exists.
			if (this.readByNumber(appctx, artnr) != null) {
				throw new AmadeusConfigurationException("Number  is an Article Number "+artnr);
			}
		} else { // hier altes Item bestimmen
			// For an existing article the stored record is loaded, so its own unchanged numbers
			// are not reported as duplicates.
			orgSales = (SalesArticle) this.readByNumber(appctx, artnr);
		}

		Integer nbr = null;

		try {
			// Only numeric alternative numbers can clash with article numbers; non-numeric ones
			// skip this check.
			nbr = new Integer(number1);
			if (this.readByNumber(appctx, nbr) != null) {
				throw new AmadeusConfigurationException("Number  exist as Article Number " + number1);
			}
		} catch (NumberFormatException e) {

		}

		nbr = null;

		try {
			nbr = new Integer(number2);
			SalesArticle sa = (SalesArticle) this.readByNumber(appctx, nbr);
			if (sa != null) {
				throw new AmadeusConfigurationException("Number  exist as Article Number " + number2);
			}
		} catch (NumberFormatException e) {

		}

		// The two alternative numbers of one article must differ.
		if (number2 != null && number2.equals(number1))
			throw new AmadeusConfigurationException("Number1 and Number2 " + number2 + " are the same");

		// Lookups run only when number1 is new or changed, e.g. stored 123 and submitted 123 skips
		// them.
		if (orgSales == null || (orgSales != null && orgSales.getNumber1() == null) || !orgSales.getNumber1().equals(number1)) {
			SalesArticle sa = this.readNumber1(appctx, number1);
			if (sa != null) {
				throw new AmadeusConfigurationException("Number " + number1 + " exist as alternative Number1 by Article Number " + sa.getNumber());
			}
			// number1 must not already be used as any article's number2.
			sa = this.readNumber2(appctx, number1);
			if (sa != null) {
				throw new AmadeusConfigurationException("number  exist as alternative Number2 by Article Number " + sa.getNumber());
			}
		}

		if (orgSales == null || (orgSales != null && orgSales.getNumber2() == null) || !orgSales.getNumber2().equals(number2)) {
			SalesArticle sa = this.readNumber2(appctx, number2);
			if (sa != null) {
				throw new AmadeusConfigurationException("number " + number2 + " exist as alternativeNumber  by Article Number " + sa.getNumber());
			}
			// number2 must not already be used as any article's number1.
			sa = this.readNumber1(appctx, number2);
			if (sa != null) {
				throw new AmadeusConfigurationException("number  exist as alternative Number1 by Article Number " + sa.getNumber());
			}
		}

		if (checkplu) {
			((PluNumberManagerImpl) PluNumberManagerImpl.getInstance()).checknubmer(appctx, artnr, number1, isNew);
			((PluNumberManagerImpl) PluNumberManagerImpl.getInstance()).checknubmer(appctx, artnr, number2, false);
		}

		return true;
	}

	public boolean save(ApplicationContext appctx, SalesArticle obj) {
		
		// Id 0 and MIN_VALUE count as new; both receive a fresh id below.
		boolean isNew = (obj.getId()==0 || obj.getId() == Integer.MIN_VALUE);
		
		if (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0) {
			((SalesArticleImpl) obj).setId(getNextAvailableId(appctx));
		}

		try {
			// Runs after the id is assigned; a clash returns false without saving, with the new id
			// already set on obj. A new article's number is checked here too, as checkNumbers
			// skips it when both alternative numbers are blank.
			if (isNew && this.readByNumber(appctx, obj.getNumber()) != null) return false;
			checkNumbers(appctx, obj.getNumber(), obj.getNumber1(), obj.getNumber2(), isNew, true);
		} catch (AmadeusConfigurationException e) {
			return false;
		}

		// A transaction is opened here only when the caller has none.
		boolean ownTx = (!appctx.getPersistencySession().isTransactionActive());

		if (ownTx) appctx.getPersistencySession().beginTransaction();

		long start = System.currentTimeMillis();

		try {
			if (!isNew) {
				appctx.getPersistencySession().save(obj);
			} else {
				appctx.getPersistencySession().save(obj);
			}
			if (ownTx) appctx.getPersistencySession().commitTransaction();
		} catch (Throwable t) {
			if (ownTx) appctx.getPersistencySession().rollbackTransaction();
			t.printStackTrace();
			return false;
		}

		System.out.println(getEntityName() + "/save: " + (System.currentTimeMillis() - start) + "ms");

		// Returns true only when the save did not throw.
		return true;
	}

	/**
	 * Get next possible Available SalesArticle Number
	 * 
	 * @param appctx
	 * @return the first free number in a gap of the article numbers, or 1
	 */
	public int getNextAvailableNumber(ApplicationContext appctx) {

		// Finds the lowest number inside a gap of article numbers that no alternative or PLU
		// number uses; e.g. numbers 1, 2, 5 give candidates 3 and 4.
		int next = 0;

		try {
			ArrayList<Integer> available = new ArrayList<Integer>();

			// For each number, b is the next higher number; rows with b > a + 1 mark gaps, e.g.
			// a=2, b=5.
			String mysql = "SELECT a AS number, b AS next_number, (b - a) -1 AS missing_inbetween FROM ( SELECT a1.number AS a , MIN(a2.number) AS b FROM SalesArticles  AS a1 " + "	LEFT JOIN SalesArticles AS a2 ON a2.number > a1.number " + "	GROUP BY a1.number) AS tab WHERE  b > a + 1;";
			System.out.println(mysql);

			List<Object[]> results = appctx.getPersistencySession().createNativeQuery(mysql).list();

			// With no gaps, the number after the highest one is returned, or 1 for an empty table.
			if (results == null || results.size() <= 0) { return nextAfterHighest(appctx); }

			for (Object[] r : results) {
				Integer number = (Integer) r[0];

				Integer nextnumber = (Integer) r[1];

				for (int i = (number.intValue() + 1); i < nextnumber.intValue(); i++)
					available.add(i);
			}

			// Selects only numeric values: a value equal to itself times one, turned back into
			// text, holds digits alone.
			String mysql_number1 = "SELECT number1 FROM SalesArticles WHERE concat('',number1 * 1) = number1;";

			String mysql_number2 = "SELECT number2 FROM SalesArticles WHERE concat('',number2 * 1) = number2;";

			List<String> resultn1 = appctx.getPersistencySession().createNativeQuery(mysql_number1).list();

			List<String> resultn2 = appctx.getPersistencySession().createNativeQuery(mysql_number2).list();

			if (resultn1 != null && resultn1.size() > 0) {
				// Remove(Object) drops one occurrence of the number, not an element by index.
				for (String i : resultn1)
					available.remove(new Integer(i));
			}

			if (resultn2 != null && resultn2.size() > 0) {
				for (String i : resultn2)
					available.remove(new Integer(i));
			}

			String mysqlPlunumber1 = "SELECT number FROM PluNumbers";

			String mysqlPlunumber2 = "SELECT alphacode FROM PluNumbers WHERE concat('',alphacode * 1) = alphacode;";

			List<Integer> plun1 = appctx.getPersistencySession().createNativeQuery(mysqlPlunumber1).list();

			List<String> plun2 = appctx.getPersistencySession().createNativeQuery(mysqlPlunumber2).list();

			if (plun1 != null && plun1.size() > 0) {
				for (Integer i : plun1)
					available.remove(i);
			}

			if (plun2 != null && plun2.size() > 0) {
				for (String i : plun2)
					available.remove(new Integer(i));
			}

			// When every gap number is taken, the number after the highest one is used.
			next = available.isEmpty() ? nextAfterHighest(appctx) : available.get(0);

		} catch (NoResultException exc) {
			//No maxnumber
			next = 1;
		}
		
		// Guarantees a positive result.
		return (next > 0) ? next : 1;
	}

	private int nextAfterHighest(ApplicationContext appctx) {
		List<?> r = appctx.getPersistencySession().createNativeQuery("SELECT MAX(number) FROM SalesArticles").list();
		Object max = (r == null || r.isEmpty()) ? null : r.get(0);
		return (max == null) ? 1 : ((Number) max).intValue() + 1;
	}

}

/*
 * Persists sales articles through the session held by the ApplicationContext and guards their
 * numbering: each article has a main integer number plus two alternative string numbers, number1
 * and number2. The read methods look up one article by one of these fields within the context's
 * organization. checkNumbers rejects numbers that would clash with another article's numbers, and
 * save runs those checks before writing inside an owned or joined transaction.
 * getNextAvailableNumber proposes a free main number by collecting gaps in the sequence and
 * discarding those already taken as alternative or PLU numbers.
 */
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

public final class SalesArticleDao extends AbstractDataAccessObject implements
		DataAccessObject {

	/**
	 * Built when the class loads; the private constructor leaves getInstance as the only way to
	 * reach a SalesArticleDao.
	 */
	private static SalesArticleDao instance = new SalesArticleDao();

	private SalesArticleDao() {
	}

	public static SalesArticleDao getInstance() {
		return instance;
	}

	/**
	 * Used as the HQL entity name in every read query below.
	 */
	protected String getEntityName() {
		return "SalesArticle";
	}

	protected Class<?> getImplementationClass() {
		return SalesArticleImpl.class;
	}

	/**
	 * The native SQL in getNextAvailableNumber writes the SalesArticles table name literally
	 * instead of calling this method, so a rename must change both.
	 */
	protected String getTableName() {
		return "SalesArticles";
	}

	
	
	/**
	 * Filters on the integer article number and the context organization's id; uniqueResult gives
	 * the match or null, and any HibernateException also becomes null, so a caller can't tell a
	 * failed query from no match.
	 */
	public SalesArticle readNumberfromHibernate(ApplicationContext appctx,
			int number) {
		try {
			SalesArticle obj = (SalesArticle) appctx
					.getPersistencySession()
					.createQuery("from " + getEntityName() + " where number = :number and organization_id = :organizationid")
					.setParameter("number", number).setParameter("organizationid", appctx.getOrganization().getId())
					.uniqueResult();
			// Reloads the row from the database, so a copy already held in the session doesn't
			// hide changes made elsewhere.
			appctx.getPersistencySession().refresh(obj);
			return obj;
		} catch (HibernateException exc) {
			return null;
		}
	}

	/**
	 * Same lookup on the string column number1; checkNumbers calls it with both number1 and
	 * number2 to catch a value used in the other slot.
	 */
	public SalesArticle readNumber1(ApplicationContext appctx, String number) {
		try {
			SalesArticle obj = (SalesArticle) appctx
					.getPersistencySession()
					.createQuery(
							"from " + getEntityName()
									+ " where number1 = :number and organization_id = :organizationid")
					.setParameter("number", number).setParameter("organizationid", appctx.getOrganization().getId())
					.uniqueResult();
			appctx.getPersistencySession().refresh(obj);
			return obj;
		} catch (HibernateException exc) {
			return null;
		}
	}

	
	/**
	 * Lookup on number2, used by checkNumbers in the same cross-wise way as readNumber1.
	 */
	public SalesArticle readNumber2(ApplicationContext appctx, String number2) {
		try {
			SalesArticle obj = (SalesArticle) appctx
					.getPersistencySession()
					.createQuery(
							"from " + getEntityName()
									+ " where number2 = :number and organization_id = :organizationid")
					.setParameter("number", number2).setParameter("organizationid", appctx.getOrganization().getId())
					.uniqueResult();
			appctx.getPersistencySession().refresh(obj);
			return obj;
		} catch (HibernateException exc) {
			return null;
		}
	}

	
	/*
	 * Prueft, dass number1 und number2 mit keiner Artikelnummer oder
	 * alternativen Nummer eines anderen Artikels kollidieren
	 */
	public boolean checkNumbers(ApplicationContext appctx, int artnr, String number1,
			String number2, boolean isNew,boolean checkplu) throws AmadeusConfigurationException {
		// Stays null for a new article, which makes both alternative-number blocks below run their
		// lookups.
		SalesArticle orgSales = null;
		// Quotes are stripped before any check or comparison, so a quoted value is handled as the
		// bare value.
		number1 = StringUtils.replace(number1, "\"", "");
		number2 = StringUtils.replace(number2, "\"", "");

		if (StringUtils.trimToNull(number1) == null
				&& StringUtils.trimToNull(number2) == null)
			return true;
		
		// A new article must not reuse an existing main number; an existing article is loaded so
		// its stored alternatives can be compared below.
		if(isNew){
			if(readByNumber(appctx, artnr) != null)
				throw new AmadeusConfigurationException("Number  is an Article Number " + artnr );
		} else {
			orgSales = (SalesArticle) this.readByNumber(appctx, artnr);
		}
		
		
		Integer nbr;
		// article
		{
			nbr = null;
			// Only a value that parses as an int can clash with a main number; a non-numeric or
			// null number1 makes new Integer throw NumberFormatException, which is swallowed to
			// skip this check.
			try {
				nbr = new Integer(number1);
				// number nummer prufen ob es als artikel existiert
				if(readByNumber(appctx, nbr) != null)
					throw new AmadeusConfigurationException("Number  exist as Article Number " + number1 );
			} catch (NumberFormatException e) {
			}
		}

		{
			nbr = null;
			// Same check for number2: 42 fails if article 42 exists, while 42A is skipped.
			try {
				nbr = new Integer(number2);				
				SalesArticle sa = (SalesArticle) readByNumber(appctx, nbr);
				// number nummer prufen ob es als artikel existiert
				if(sa != null )
					throw new AmadeusConfigurationException("Number  exist as Article Number " + number2    );
			} catch (NumberFormatException e) {
			}
		}
		
		// Runs after the main-number checks, so equal numbers that also match an article number
		// report that clash first.
		if(number2 != null && number2.equals(number1))
			throw new AmadeusConfigurationException("Number1 and Number2 " + number2    + " are the same");
		
		
		// prüfe ob nummer 1 oder nummer2 nummer1 existiert
		// number1
		{
			// The lookups run unless an existing article keeps its number1 unchanged, so resaving
			// doesn't find the article's own number; the null test keeps equals off a null value.
			// Stored A7 saved as A7 skips, saved as A8 looks up A8 as number1 and number2.
			if (orgSales == null || (orgSales != null && orgSales.getNumber1() == null)
					|| (!orgSales.getNumber1().equals(number1))) {
				SalesArticle sa = readNumber1(appctx, number1);
				if (sa != null)
					throw new AmadeusConfigurationException(
							"Number "
									+ number1
									+ " exist as alternative Number1 by Article Number "
									+ sa.getNumber());

				sa = readNumber2(appctx, number1);
				if (sa != null)
					throw new AmadeusConfigurationException(
							"number  exist as alternative Number2 by Article Number "
									+ sa.getNumber());
			}
		}
			// number2
		{
			// Mirror of the number1 block, checking number2 against number2 first, then against
			// number1.
			if (orgSales == null || (orgSales != null && orgSales.getNumber2() == null)
					|| (!orgSales.getNumber2().equals(number2))) {
				SalesArticle sa = readNumber2(appctx, number2);
				if (sa != null)
					throw new AmadeusConfigurationException(
							"number "
									+ number2
									+ " exist as alternativeNumber  by Article Number "
									+ sa.getNumber());
				sa = readNumber1(appctx, number2);
				if (sa != null)
					throw new AmadeusConfigurationException(
							"number  exist as alternative Number1 by Article Number "
									+ sa.getNumber());
			}
		}
		// Both numbers go to the PLU number manager's checknubmer; only number1 carries isNew,
		// number2 is always passed false.
		if(checkplu) {
			((PluNumberManagerImpl)PluNumberManagerImpl.getInstance()).checknubmer(appctx, artnr, number1, isNew);
			((PluNumberManagerImpl)PluNumberManagerImpl.getInstance()).checknubmer(appctx, artnr, number2, false);
		}
		
		

		// Every failure leaves by exception, so reaching here means all checks passed.
		return true;
	}

	public boolean save(ApplicationContext appctx, SalesArticle obj) {
		// Computed before the id is assigned below, since afterwards the id no longer shows that
		// the object was unsaved.
		boolean isNew = (obj.getId() == 0 || obj.getId() == Integer.MIN_VALUE);

		// Both 0 and Integer.MIN_VALUE mark an unsaved object, get a fresh id and make isNew true.
		if (obj.getId() == Integer.MIN_VALUE || obj.getId() == 0) {
			((SalesArticleImpl) obj).setId(getNextAvailableId(appctx));
		}


		// A clash reported by checkNumbers becomes a false result before any transaction is
		// opened.
		try {
			// checkNumbers skips a new article's number when both alternative numbers are blank.
			if (isNew && readByNumber(appctx, obj.getNumber()) != null)
				return false;
			checkNumbers(appctx, obj.getNumber(), obj.getNumber1(), obj.getNumber2(), isNew,true);
		} catch (AmadeusConfigurationException e1) {
			return false;
		}

		// Joins a caller's open transaction when there is one; only a transaction begun here is
		// committed or rolled back here.
		boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
		if (ownTx) {
			appctx.getPersistencySession().beginTransaction();
		}

		long start = System.currentTimeMillis();

		try {
			if (!isNew)
				appctx.getPersistencySession().save(obj);

			else
				appctx.getPersistencySession().save(obj);

			if (ownTx)
				appctx.getPersistencySession().commitTransaction();

		} catch (Throwable t) {
			// Any Throwable, errors included, is caught; save then reports false.
			if (ownTx)
				appctx.getPersistencySession().rollbackTransaction();
			t.printStackTrace();
			return false;
		}
		// The time covers only the session write and commit, not the number checks.
		System.out.println(getEntityName() + "/save: "
				+ (System.currentTimeMillis() - start) + "ms");
		// Reached only when the write succeeded.
		return true;
	}

	/**
	 * Candidates come only from gaps between existing main numbers, so numbers below the lowest
	 * are never proposed. With numbers 1, 2, 5, 6, 9 the candidates are 3, 4, 7, 8; if some
	 * number1 is 3, the result is 4.
	 */
	public int getNextAvailableNumber(ApplicationContext appctx) {

		try {
			ArrayList<Integer> available = new ArrayList(); 
			// Pairs each number a with the smallest larger number b; rows with b above a+1 mark a
			// gap, and the highest number drops out because its b is NULL.
			String mysql  = "SELECT a AS number, b AS next_number, (b - a) -1 AS missing_inbetween FROM ( SELECT a1.number AS a , MIN(a2.number) AS b FROM SalesArticles  AS a1 	LEFT JOIN SalesArticles AS a2 ON a2.number > a1.number 	GROUP BY a1.number) AS tab WHERE  b > a + 1;";
			System.out.println(mysql);
			List<Object[]> results = appctx.getPersistencySession().createNativeQuery(mysql).list();
			if(results != null && results.size() > 0)
			{
				for (Object[] r : results) {
					Integer number = (Integer)r[0];
					Integer nextnumber = (Integer)r[1];					
					// Adds each integer strictly between a and b, so a=2, b=5 adds 3 and 4.
					for(int i=number.intValue() + 1;i<nextnumber.intValue();i++)
					{
						available.add(new Integer(i));
					}
				}
				
			}
			else
			{
				// No gaps yields the number after the highest one, or 1 for an empty table.
				return nextAfterHighest(appctx);
			}
			
			// Keeps only rows whose text equals its own numeric conversion, meaning purely numeric
			// alternative numbers, since only those can block a main number.
			String mysql_number1  = "SELECT number1 FROM SalesArticles WHERE concat('',number1 * 1) = number1;";
			String mysql_number2  = "SELECT number2 FROM SalesArticles WHERE concat('',number2 * 1) = number2;";
			
			
			List<String> resultn1 =  appctx.getPersistencySession().createNativeQuery(mysql_number1).list();
			List<String> resultn2 =  appctx.getPersistencySession().createNativeQuery(mysql_number2).list();
			if(resultn1 != null && resultn1.size() > 0)
			{
				for (String i : resultn1) {
					// Wrapping in Integer selects List.remove(Object), so the value is removed
					// rather than the element at that index; a value not in the list is ignored.
					available.remove(new Integer(i));					
				}
			}
			if(resultn2 != null && resultn2.size() > 0)
			{
				for (String i : resultn2) {
					available.remove(new Integer(i));					
				}
			}
			
			String mysqlPlunumber1  = "SELECT number FROM PluNumbers";			
			String mysqlPlunumber2  = "SELECT alphacode FROM PluNumbers WHERE concat('',alphacode * 1) = alphacode;";
			
			List<Integer> plun1 =  appctx.getPersistencySession().createNativeQuery(mysqlPlunumber1).list();
			List<String> plun2 =  appctx.getPersistencySession().createNativeQuery(mysqlPlunumber2).list();
			if(plun1 != null && plun1.size() > 0)
			{
				for (Integer i : plun1) {
					// i is already an Integer, so this is also removal by value.
					available.remove(i);					
				}
			}
			
			if(plun2 != null && plun2.size() > 0)
			{
				for (String i : plun2) {
					available.remove(new Integer(i));					
				}
			}
			
			
			
			// Candidates stay in ascending order of a; if every gap is used by an alternative or
			// PLU number, the number after the highest one is taken.
			int next = available.isEmpty() ? nextAfterHighest(appctx) : available.get(0);
			// A zero or negative candidate is replaced by 1.
			return  ((next > 0) ? next: 1 );

		} catch (NoResultException exc) {
			return 1;
		}

		
	}

	/**
	 * One more than the highest main number, or 1 when the table is empty and MAX yields null.
	 */
	private int nextAfterHighest(ApplicationContext appctx) {
		List<?> r = appctx.getPersistencySession().createNativeQuery("SELECT MAX(number) FROM SalesArticles").list();
		Object max = (r == null || r.isEmpty()) ? null : r.get(0);
		return (max == null) ? 1 : ((Number) max).intValue() + 1;
	}
	
	
}

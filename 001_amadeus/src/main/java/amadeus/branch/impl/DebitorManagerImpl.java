/*
 * Finds Debitor records for the context's organization, either by an exact match on source system,
 * source id and code or by a free-text search. The search first collects matching ids with a
 * native SQL join over natural persons, juristic persons and local vouchers. It then reads all
 * debitors through DebitorDao and keeps the active ones whose id is in that list. A single eager
 * instance is served by getInstance.
 */
package amadeus.branch.impl;

import amadeus.branch.Debitor;
import amadeus.branch.DebitorManager;
import amadeus.branch.dao.DebitorDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DebitorManagerImpl implements DebitorManager
{
	private static DebitorManager instance = new DebitorManagerImpl();

	/**
	 * @see amadeus.branch.DebitorManager#getDebitor(amadeus.common.ApplicationContext,
	 *      java.lang.String, int, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Debitor getDebitor(ApplicationContext appctx, String sourceSystem, int sourceId,
			String code)
	{
		// Returns null when no row matches all four values; with several matches, the first in
		// query order is used.
		Debitor debitor = null;
		List<Debitor> list;

		// search in persistency
		list = (List<Debitor>)appctx
				.getPersistencySession()
				.createQuery(
						"FROM Debitor WHERE organization_id = :orgId AND source_system = :srcSys AND source_id = :srcId AND code = :code")
				.setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
				.setParameter("srcSys", sourceSystem)
				.setParameter("srcId", Integer.valueOf(sourceId)).setParameter("code", code).list();

		// a hit?
		if (list.isEmpty())
		{
			return debitor;
		}

		// take the first hit
		debitor = (list.get(0));

		return debitor;
	}

	public static DebitorManager getInstance()
	{
		return instance;
	}

	private DebitorManagerImpl()
	{
		super();
	}

	/**
	 * @see amadeus.branch.DebitorManager#findDebitor(amadeus.common.ApplicationContext,
	 *      java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Debitor[] findDebitor(ApplicationContext appctx, String query)
	{
		Debitor[] debits = null;
		List<Debitor> list = new ArrayList<Debitor>();

		// A null or blank query returns every active debitor from the DAO's readAll result.
		if (StringUtils.trimToNull(query) == null)
		{
			debits = (Debitor[]) DebitorDao.getInstance().readAll(appctx, null);

			for (Debitor d : debits)
			{
				if (d.isActive())
					list.add(d);
			}
		}
		else
		{
					   
			// Text columns match case-insensitively anywhere in the value because the query is
			// wrapped in % on both sides, while the number column is compared with the raw query
			// and no added wildcards. For example, "mei" becomes "%mei%" for the names but matches
			// a number only when it is exactly "mei". Duplicate ids from the voucher join do no
			// harm, because the list is only used with contains.
			List<Integer> ids = (List<Integer>)appctx.getPersistencySession().createNativeQuery(
								  // JOINS
								  "SELECT debitors.id FROM ((debitors LEFT OUTER JOIN naturalpersons ON (debitors.natperson_id = naturalpersons.id) AND (debitors.organization_id = naturalpersons.organization_id)) " +
								  "LEFT OUTER JOIN juristicpersons ON (debitors.jurperson_id = juristicpersons.id) AND (debitors.organization_id = juristicpersons.organization_id)) " +
								  "LEFT OUTER JOIN voucherslocal ON (voucherslocal.debitor_id = debitors.id) AND (voucherslocal.organization_id = debitors.organization_id) " +			
								  // WHERE CLAUSE
								  "WHERE (debitors.id IS NOT NULL) " +
								  "AND ( " +
								  	"UPPER(naturalpersons.first_name) LIKE UPPER(:query) OR " + 
								    "UPPER(naturalpersons.last_name) LIKE UPPER(:query) OR " + 
								    "UPPER(voucherslocal.name) LIKE UPPER(:query) OR " + 
								    "UPPER(juristicpersons.companyname) LIKE UPPER(:query) OR " + 
								    "UPPER(debitors.description) LIKE UPPER(:query) OR " + 
								    "UPPER(debitors.name) LIKE UPPER(:query) OR " + 
								    "(debitors.number) LIKE (:number)) " +
								  "AND (debitors.organization_id = :orgId)")
				 											
				.setParameter("orgId", Integer.valueOf(appctx.getOrganizationId()))
				.setParameter("query", '%' + query + '%')
				.setParameter("number", query)
				.list();

			// Filtering happens in memory: all debitors are read, and each id is checked with a
			// linear contains on the id list.
			debits = (Debitor[]) DebitorDao.getInstance().readAll(appctx, null);

			for (Debitor d : debits)
			{
				if (d.isActive() && ids.contains(d.getId()))
					list.add(d);
			}
		}

		// The result keeps the order of readAll, not the order of the search hits, and is empty
		// rather than null when nothing matches.
		return list.toArray(new Debitor[list.size()]);
	}
}

/*
 * Stores each organization's ordered list of price levels as rows of PriceLevelSequence, with
 * number as the position and pricelevel_id as the level. getPriceLevelSequence reads the rows in
 * position order and loads each level through PriceLevelDao, keeping at most MAX_PRICELEVELS. The
 * array setter deletes every row and rewrites them from position 0. The Integer setter first reads
 * the current list and changes only the positions that differ. Both setters write positions 0, 1,
 * 2 without gaps, which lets the Integer setter treat list index i as number = i.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelSequenceManager;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.CacheMode;

public final class PriceLevelSequenceManagerImpl 
	implements PriceLevelSequenceManager {
	/**
	 * Upper bound on positions: reads drop everything after the 20th entry, and the Integer setter
	 * never looks past index 19.
	 */
	public static final int MAX_PRICELEVELS = 20;
	
	private static PriceLevelSequenceManager instance = new PriceLevelSequenceManagerImpl();
	
	private PriceLevelSequenceManagerImpl() {
	}
	
	public static PriceLevelSequenceManager getInstance() {
		return instance;
	}

	@Override
	public PriceLevelObject[] getPriceLevelSequence(ApplicationContext appctx) {
		List<Integer> ids = appctx.getPersistencySession().createNativeQuery("SELECT pricelevel_id FROM PriceLevelSequence WHERE organization_id = :orgId ORDER BY number ASC", false).
				setParameter("orgId", appctx.getOrganizationId()).
				list();
		
		List<PriceLevelObject> list = new ArrayList<>();
		for (int i=0;i<ids.size();i++) {
			list.add( (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, ids.get(i).intValue()) );
		}
		
		// Removing from the end keeps the first MAX_PRICELEVELS entries in position order.
		while (list.size() > MAX_PRICELEVELS) {
			list.remove(list.size()-1);
		}
		
		return list.toArray(new PriceLevelObject[list.size()]);
	}

	@Override
	public void setPriceLevelSequence(ApplicationContext appctx,
			PriceLevelObject[] sequence) {

		appctx.getPersistencySession().createNativeQuery("DELETE FROM PriceLevelSequence WHERE organization_id = :orgId ").
		setCacheMode(CacheMode.REFRESH).
		setParameter("orgId", appctx.getOrganizationId()).
		executeUpdate();
		
		// Position counter, so the array order becomes number 0..length-1; an empty array leaves
		// the organization with no rows at all.
		int i=0;
		for (PriceLevelObject po : sequence) {
			appctx.getPersistencySession().createNativeQuery("INSERT INTO PriceLevelSequence (number, organization_id, pricelevel_id) VALUES (:idx, :orgId, :plId)").
			setCacheMode(CacheMode.REFRESH).
			setParameter("plId", po.getId()).
			setParameter("orgId", appctx.getOrganizationId()).
			setParameter("idx",i).
			executeUpdate();
			i++;
		}
	}

	@Override
	public void setPriceLevelSequence(ApplicationContext appctx,
			Integer[] sequence) {
		
		PriceLevelObject[] old = this.getPriceLevelSequence(appctx);
		
		// Each slot i falls into one of three cases: both lists have it (update if the id
		// differs), only the old list has it (delete), or only the new one has it (insert).
		// Example: old ids [5,7,9] and new [5,8] leave slot 0 alone, set slot 1 to 8 and delete
		// slot 2.
		for (int i=0;i<MAX_PRICELEVELS;i++) {
			if (i < old.length && i < sequence.length) {
				if (old[i].getId() != sequence[i].intValue()) {
					appctx.getPersistencySession().createNativeQuery("UPDATE PriceLevelSequence SET pricelevel_id = :plId WHERE organization_id = :orgId AND number = :idx").
					setCacheMode(CacheMode.REFRESH).
					setParameter("plId", sequence[i]).
					setParameter("orgId", appctx.getOrganizationId()).
					setParameter("idx",i).
					executeUpdate();
				}
				continue;
			}
			
			if (i < old.length && i >= sequence.length) {
				appctx.getPersistencySession().createNativeQuery("DELETE FROM PriceLevelSequence WHERE organization_id = :orgId AND number = :idx").
				setCacheMode(CacheMode.REFRESH).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("idx",i).
				executeUpdate();
				continue;
			}
			
			if (i >= old.length && i < sequence.length) {
				appctx.getPersistencySession().createNativeQuery("INSERT INTO PriceLevelSequence (number, organization_id, pricelevel_id) VALUES (:idx, :orgId, :plId)").
				setCacheMode(CacheMode.REFRESH).
				setParameter("plId", sequence[i]).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("idx",i).
				executeUpdate();
				continue;
			}
		}
	}

}

/*
 * Keeps each organization's ordered list of sort orders in SortOrderSequence, one row per
 * position, with number as the index and sortorder_id as the entry. getSortOrderSequence loads the
 * ids in position order, reads each one through SortOrderDao and keeps at most MAX_SORTORDERS.
 * Both setters take the current list from it and compare slot by slot, writing only the slots that
 * changed. One setter takes SortOrder objects and compares by getId(); the other takes raw ids.
 * Positions are written from 0 without gaps, which lets slot i stand for number = i.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.SortOrder;
import amadeus.branch.article.SortOrderSequenceManager;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.CacheMode;

public final class SortOrderSequenceManagerImpl 
implements SortOrderSequenceManager {
/**
 * Cap on positions: reads keep the first 10 entries, and both setters ignore any index above 9.
 */
public static final int MAX_SORTORDERS = 10;

private static SortOrderSequenceManager instance = new SortOrderSequenceManagerImpl();

private SortOrderSequenceManagerImpl() {
}

public static SortOrderSequenceManager getInstance() {
	return instance;
}

@Override
public SortOrder[] getSortOrderSequence(ApplicationContext appctx) {
	List<Integer> ids = appctx.getPersistencySession().createNativeQuery("SELECT sortorder_id FROM SortOrderSequence WHERE organization_id = :orgId ORDER BY number ASC", false).
			setParameter("orgId", appctx.getOrganizationId()).
			list();
	
	List<SortOrder> list = new ArrayList<>();
	for (int i=0;i<ids.size();i++) {
		list.add( (SortOrder) SortOrderDao.getInstance().read(appctx, ids.get(i).intValue()) );
	}
	
	// Drops entries from the end so the earliest positions survive.
	while (list.size() > MAX_SORTORDERS) {
		list.remove(list.size()-1);
	}
	
	return list.toArray(new SortOrder[list.size()]);
}

@Override
public void setSortOrderSequence(ApplicationContext appctx,
		SortOrder[] sequence) {
	
	SortOrder[] old = this.getSortOrderSequence(appctx);
	
	// Three cases per slot: present in both lists, update if the id differs; only in the old list,
	// delete; only in the new list, insert. Example: old [3,4] and new [3,4,6] insert only slot 2,
	// while new [4] updates slot 0 and deletes slot 1.
	for (int i=0;i<MAX_SORTORDERS;i++) {
		if (i < old.length && i < sequence.length) {
			// A null element in sequence throws here or in the insert branch, because its id is
			// read.
			if (old[i].getId() != sequence[i].getId()) {
				appctx.getPersistencySession().createNativeQuery("UPDATE SortOrderSequence SET sortorder_id = :plId WHERE organization_id = :orgId AND number = :idx").
				setCacheMode(CacheMode.REFRESH).
				setParameter("plId", sequence[i].getId()).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("idx",i).
				executeUpdate();
			}
			continue;
		}
		
		if (i < old.length && i >= sequence.length) {
			appctx.getPersistencySession().createNativeQuery("DELETE FROM SortOrderSequence WHERE organization_id = :orgId AND number = :idx").
			setCacheMode(CacheMode.REFRESH).
			setParameter("orgId", appctx.getOrganizationId()).
			setParameter("idx",i).
			executeUpdate();
			continue;
		}
		
		if (i >= old.length && i < sequence.length) {
			appctx.getPersistencySession().createNativeQuery("INSERT INTO SortOrderSequence (number, organization_id, sortorder_id) VALUES (:idx, :orgId, :plId)").
			setCacheMode(CacheMode.REFRESH).
			setParameter("plId", sequence[i].getId()).
			setParameter("orgId", appctx.getOrganizationId()).
			setParameter("idx",i).
			executeUpdate();
			continue;
		}
	}
}

@Override
public void setSortOrderSequence(ApplicationContext appctx,
		Integer[] sequence) {
	
	SortOrder[] old = this.getSortOrderSequence(appctx);
	
	// Same three-case walk as the array setter, comparing each stored id directly with the
	// Integer; a null element throws on intValue().
	for (int i=0;i<MAX_SORTORDERS;i++) {
		if (i < old.length && i < sequence.length) {
			if (old[i].getId() != sequence[i].intValue()) {
				appctx.getPersistencySession().createNativeQuery("UPDATE SortOrderSequence SET sortorder_id = :plId WHERE organization_id = :orgId AND number = :idx").
				setCacheMode(CacheMode.REFRESH).
				setParameter("plId", sequence[i]).
				setParameter("orgId", appctx.getOrganizationId()).
				setParameter("idx",i).
				executeUpdate();
			}
			continue;
		}
		
		if (i < old.length && i >= sequence.length) {
			appctx.getPersistencySession().createNativeQuery("DELETE FROM SortOrderSequence WHERE organization_id = :orgId AND number = :idx").
			setCacheMode(CacheMode.REFRESH).
			setParameter("orgId", appctx.getOrganizationId()).
			setParameter("idx",i).
			executeUpdate();
			continue;
		}
		
		if (i >= old.length && i < sequence.length) {
			appctx.getPersistencySession().createNativeQuery("INSERT INTO SortOrderSequence (number, organization_id, sortorder_id) VALUES (:idx, :orgId, :plId)").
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

package amadeus.branch.article.impl;

import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelSequenceManager;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.CacheMode;

/**
 * Manager of price level sequence.
 */
public final class PriceLevelSequenceManagerImpl implements PriceLevelSequenceManager {
	/** maximum number of price levels */
	public static final int MAX_PRICELEVELS = 20;

	private static PriceLevelSequenceManager instance = new PriceLevelSequenceManagerImpl();

	/**
	 * Default constructor.
	 */
	private PriceLevelSequenceManagerImpl() {
		super();
	}

	/**
	 * Returns instance of this class.
	 */
	public static PriceLevelSequenceManager getInstance() {
		return instance;
	}

	/**
	 * Reads price levels from database satisfying given sequence. If more than MAX_PRICELEVELS
	 * price levels are read only MAX_PRICELEVELS will be returned.
	 */
	@Override
	public PriceLevelObject[] getPriceLevelSequence(ApplicationContext appctx) {
		// Position numbers start at 0, so ascending order yields the sequence in stored order.
		@SuppressWarnings("unchecked")
		List<Integer> ids = appctx.getPersistencySession().createNativeQuery("SELECT pricelevel_id FROM PriceLevelSequence WHERE organization_id = :orgId ORDER BY number ASC", false)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		List<PriceLevelObject> list = new ArrayList<PriceLevelObject>();
		for	(int i = 0; i < ids.size(); i++) {
			// A stored id without a matching price level may add a null entry, depending on
			// PriceLevelDao.read.
			list.add((PriceLevelObject) PriceLevelDao.getInstance().read(appctx, ids.get(i)));
		}
		// Extra entries beyond MAX_PRICELEVELS are cut from the end.
		while (list.size() > MAX_PRICELEVELS) {
			list.remove(list.size() - 1);
		}
		return list.toArray(new PriceLevelObject[list.size()]);
	}

	/**
	 * Sets given objects as price level sequence.
	 *
	 * @param appctx the ApplicationContext
	 * @param sequence the PriceLevelObject to set
	 */
	@Override
	public void setPriceLevelSequence(ApplicationContext appctx, PriceLevelObject[] sequence) {
		// Lösche die alte/bestehende PriceLevel-Sequenz für die Organisation
		appctx.getPersistencySession().createNativeQuery("DELETE FROM PriceLevelSequence WHERE organization_id = :orgId ")
				.setCacheMode(CacheMode.REFRESH)
				.setParameter("orgId", appctx.getOrganizationId())
				.executeUpdate();

		int i = 0;
		for (PriceLevelObject po : sequence) {
			appctx.getPersistencySession().createNativeQuery("INSERT INTO PriceLevelSequence (number, organization_id, pricelevel_id) VALUES (:idx, :orgId, :plId)")
					.setCacheMode(CacheMode.REFRESH)
					.setParameter("plId", po.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("idx", i)
					.executeUpdate();
			i++;
		}
	}

	/**
	 * Alters given objects as price level sequence. If more than MAX_PRICELEVELS
	 * are given just MAX_PRICELEVELS will be set.
	 *
	 * @param appctx the ApplicationContext
	 * @param sequence the Integer array of price level ids to alter
	 */
	@Override
	public void setPriceLevelSequence(ApplicationContext appctx, Integer[] sequence) {
		// exists an old sequence
		PriceLevelObject[] old = getPriceLevelSequence(appctx);
		// Compares position by position up to MAX_PRICELEVELS: changed ids are updated, old extra
		// positions deleted, new positions inserted. Old [4,6,9] with new [4,7] updates position 1
		// and deletes position 2.
		for	(int i = 0; i < MAX_PRICELEVELS; i++) {
			if (i < old.length && i < sequence.length) {
				// alter at this index if value is different
				if (old[i].getId() != sequence[i].intValue()) {
					appctx.getPersistencySession().createNativeQuery("UPDATE PriceLevelSequence SET pricelevel_id = :plId WHERE organization_id = :orgId AND number = :idx")
							.setCacheMode(CacheMode.REFRESH)
							.setParameter("plId", sequence[i])
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("idx", i)
							.executeUpdate();
				}
			} else if (i < old.length && i >= sequence.length) {
				// delete the old
				appctx.getPersistencySession().createNativeQuery("DELETE FROM PriceLevelSequence WHERE organization_id = :orgId AND number = :idx")
						.setCacheMode(CacheMode.REFRESH)
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("idx", i)
						.executeUpdate();
			} else if (i >= old.length && i < sequence.length) {
				// insert the new
				appctx.getPersistencySession().createNativeQuery("INSERT INTO PriceLevelSequence (number, organization_id, pricelevel_id) VALUES (:idx, :orgId, :plId)")
						.setCacheMode(CacheMode.REFRESH)
						.setParameter("plId", sequence[i])
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("idx", i)
						.executeUpdate();
			}
		}
	}

}

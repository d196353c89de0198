/*
 * A singleton service that creates, reads, saves and removes time rules and their actions through
 * the context's persistence session, with reads filtered by the context's organization. A rule
 * with id 0 is new, and saving it first picks the lowest free id that follows an existing one. The
 * readers attach each rule's recurrence after loading. A new action is linked to its rule in
 * memory only until it is saved.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TimeRuleAction;
import amadeus.biz.timer.TimeRuleManager;
import amadeus.biz.timer.recurrences.impl.RecurrenceManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AmadeusPK;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.NoResultException;

/**
 * TimeRule Manager
 * 
 * 
 */

public final class TimeRuleManagerImpl implements TimeRuleManager {

	private static TimeRuleManager instance = new TimeRuleManagerImpl();

	private TimeRuleManagerImpl() {
	}

	/**
	 * Get instance
	 * 
	 * @return instance
	 */
	public static TimeRuleManager getInstance() {
		return instance;
	}

	public TimeRule newInstance(ApplicationContext appctx) {
		TimeRuleImpl timeRule = new TimeRuleImpl();
		timeRule.setOrganization(appctx.getOrganization());
		// Id 0 marks the rule as unsaved, and saveTimeRule replaces it.
		timeRule.setId(0);
		return timeRule;
	}

	public TimeRule readTimeRule(ApplicationContext appctx, int id) {

		AmadeusPK pk = new AmadeusPK();
		pk.setAmadeusId(id);
		pk.setAmadeusOrganizationId(appctx.getOrganizationId());

		// The key combines the id with the context's organization, so a rule with the same id in
		// another organization is not reached.
		TimeRule timeRule = (TimeRule) appctx.getPersistencySession().load(TimeRuleImpl.class, pk);
		timeRule.setRecurrence(RecurrenceManagerImpl.getInstance().getRecurrence(appctx, ((TimeRuleImpl) timeRule).getRecurrenceId()));
		return timeRule;
	}

	public void saveTimeRule(ApplicationContext appctx, TimeRule timeRule) {
		if (timeRule.getId() == 0) {
			((TimeRuleImpl) timeRule).setId(getNextAvailableId(appctx));
		}
		appctx.getPersistencySession().save(timeRule);
	}

	@SuppressWarnings("unchecked")
	private int getNextAvailableId(ApplicationContext appctx) {
		try {
			// Finds every id in this organization whose successor is missing and takes the
			// smallest plus one. Ids 1, 2, 3, 5 give candidates 4 and 6, so 4; ids 3, 4 give 5; no
			// rules at all give 1.
			List<BigInteger> result = appctx.getPersistencySession().createNativeQuery(
					"SELECT s1.id + 1 as nextnumber FROM TimeRules s1 LEFT JOIN TimeRules s2 ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id"
							+ " WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC").setParameter("orgId",
					appctx.getOrganizationId()).setCacheable(false).list();
			BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
			return nextnumber != null ? nextnumber.intValue() : 1;
		} catch (NoResultException exc) {
			return 1;
		}
	}

	public void removeTimeRule(ApplicationContext appctx, TimeRule timeRule) {
		appctx.getPersistencySession().remove(timeRule);
	}

	@SuppressWarnings("unchecked")
	public TimeRule[] readAllTimeRules(ApplicationContext appctx) {
		// Highest ids come first, and recurrences are attached afterwards because that field is
		// not persisted.
		List<TimeRule> timerules = appctx.getPersistencySession().createQuery("FROM TimeRule WHERE organization_id = :orgId ORDER BY id DESC")
				.setParameter("orgId", appctx.getOrganizationId()).list();
		for (TimeRule timerule : timerules) {
			timerule.setRecurrence(RecurrenceManagerImpl.getInstance().getRecurrence(appctx, ((TimeRuleImpl) timerule).getRecurrenceId()));
		}
		return timerules.toArray(new TimeRule[timerules.size()]);
	}

	@SuppressWarnings("unchecked")
	public TimeRuleAction readTimeRuleAction(ApplicationContext appctx, int id) {
		List<TimeRuleAction> actions = appctx
				.getPersistencySession()
				.createQuery("FROM TimeRuleAction WHERE organization_id = :orgId AND id = :id")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("id", Integer.valueOf(id))
				.list();
		// Returns null when the organization has no action with that id.
		return actions.isEmpty() ? null : actions.get(0);
	}

	public void saveTimeRuleAction(ApplicationContext appctx, TimeRuleAction to) {
		if (to.getId() == Integer.MIN_VALUE) {

		}
		appctx.getPersistencySession().save(to);
	}

	public void removeTimeRuleAction(ApplicationContext appctx, TimeRuleAction to) {
		appctx.getPersistencySession().remove(to);
	}

	public TimeRuleAction newTimeRuleAction(ApplicationContext appctx, TimeRule timerule) {
		TimeRuleAction action = new TimeRuleActionImpl();
		action.setOrganization(appctx.getOrganization());
		action.setParent(timerule);
		// Adding to the rule's list does not save the action, because that relation has no
		// cascade, so saveTimeRuleAction must be called afterwards.
		timerule.getActions().add(action);
		return action;
	}

}

/*
 * Creates, loads, saves and removes time rules and their actions for the organization held by an
 * ApplicationContext, all through its persistence session. Rules are keyed by id plus organization
 * id. Each rule read from storage gets its recurrence attached through RecurrenceManagerImpl by
 * recurrence id. A new rule carries id 0 until saveTimeRule gives it the lowest free id.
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

public final class TimeRuleManagerImpl implements TimeRuleManager {
  
  private static TimeRuleManager instance = new TimeRuleManagerImpl();
  private TimeRuleManagerImpl() {
  }
  public static TimeRuleManager getInstance() {
    return instance;
  }
  
  @Override
  public TimeRule newInstance(ApplicationContext appctx) {
    TimeRuleImpl timeRule = new TimeRuleImpl();
    timeRule.setOrganization(appctx.getOrganization());
    // Id 0 marks an unsaved rule; saveTimeRule replaces it before the first save.
    timeRule.setId(0);
    return timeRule;
  }
  
  @Override
  public TimeRule readTimeRule(ApplicationContext appctx,
                                     int id) {
    AmadeusPK pk = new AmadeusPK();
    pk.setAmadeusId(id);
    pk.setAmadeusOrganizationId(appctx.getOrganizationId());
    // Loads by the composite key of id and the context's organization id, then attaches the
    // recurrence, which is looked up separately by id.
    TimeRule timeRule = (TimeRule) appctx.getPersistencySession().load(TimeRuleImpl.class, pk);
    timeRule.setRecurrence(RecurrenceManagerImpl.getInstance().getRecurrence(appctx, ((TimeRuleImpl)timeRule).getRecurrenceId()));
    return timeRule;
  }
  
  @Override
  public void saveTimeRule(ApplicationContext appctx,
                           TimeRule timeRule) {
    if (timeRule.getId() == 0) {
      ((TimeRuleImpl) timeRule).setId(getNextAvailableId(appctx));
    }
    appctx.getPersistencySession().save(timeRule);
  }
  
  /**
   * Finds ids whose successor is missing and returns the smallest one plus 1. Example: ids 1, 2, 5
   * leave 2 and 5 without a successor, giving 3 and 6, so 3 is returned. Gaps below the lowest id
   * are not found: ids 2, 3 give 4. No rules yields an empty list and 1.
   */
  private int getNextAvailableId(ApplicationContext appctx) {
    try {
      List<BigInteger> result = appctx.getPersistencySession().
        createNativeQuery("SELECT s1.id + 1 as nextnumber "+
                          "FROM TimeRules s1 "+
                          "LEFT JOIN TimeRules s2 "+
                          "ON s1.id = s2.id - 1 AND s1.organization_id = s2.organization_id "+
                          "WHERE s2.id IS NULL AND s1.organization_id = :orgId ORDER BY nextnumber ASC").
        setParameter("orgId", appctx.getOrganizationId()).
        setCacheable(false).
        list();
      BigInteger nextnumber = result.isEmpty() ? null : result.get(0);
      return nextnumber != null ? nextnumber.intValue() : 1;
    } catch (NoResultException exc) {
      return 1;
    }    
  }
  
  @Override
  public void removeTimeRule(ApplicationContext appctx,
                             TimeRule timeRule) {
    appctx.getPersistencySession().remove(timeRule);
  }
  
  @Override
  public TimeRule[] readAllTimeRules(ApplicationContext appctx) {
    // Newest ids first; every rule gets its recurrence attached before the array is returned.
    List<TimeRule> timerules = appctx.getPersistencySession().createQuery("FROM TimeRule WHERE organization_id = :orgId ORDER BY id DESC").
                   setParameter("orgId", appctx.getOrganizationId()).
                   list();
    for (TimeRule timerule : timerules) {
      timerule.setRecurrence(RecurrenceManagerImpl.getInstance().getRecurrence(appctx, ((TimeRuleImpl)timerule).getRecurrenceId()));
    }
    return timerules.toArray(new TimeRule[timerules.size()]);
  }
  
  @Override
  public TimeRuleAction readTimeRuleAction(ApplicationContext appctx,
                                           int id) {
    List<TimeRuleAction> actions = appctx.getPersistencySession().createQuery("FROM TimeRuleAction WHERE organization_id = :orgId AND id = :id").
                  setParameter("orgId", appctx.getOrganizationId()).
                  setParameter("id", id).
                  list();
    // Returns null when the organization has no action with that id.
    return actions.isEmpty() ? null : actions.get(0);
  }
  
  @Override
  public void saveTimeRuleAction(ApplicationContext appctx,
                                 TimeRuleAction action) {
    if (action.getId() == Integer.MIN_VALUE) {
    }
    appctx.getPersistencySession().save(action);
  }
  
  @Override
  public void removeTimeRuleAction(ApplicationContext appctx,
                                   TimeRuleAction action) {
    appctx.getPersistencySession().remove(action);
  }
  
  @Override
  public TimeRuleAction newTimeRuleAction(ApplicationContext appctx,
                                          TimeRule timerule) {
    // Links both sides, the action's parent and the rule's action list; nothing is persisted until
    // a save.
    TimeRuleAction action = new TimeRuleActionImpl();
    action.setOrganization(appctx.getOrganization());
    action.setParent(timerule);
    timerule.getActions().add(action);
    return action;
  }
  
}

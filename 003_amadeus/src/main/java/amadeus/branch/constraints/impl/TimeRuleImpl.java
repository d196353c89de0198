/*
 * Time rule domain object that exposes an id, a name, its owning time constraint, a category, an
 * anonymity flag and a set of appointment events. Events are managed through add, remove, clear
 * and make calls that take an application context. None of these calls keeps state: reads return
 * 0, null, false or an empty array, and setName stores nothing.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.Appointment;
import amadeus.branch.constraints.TimeConstraint;
import amadeus.branch.constraints.TimeMgmtCategory;
import amadeus.branch.constraints.TimeRule;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

public class
    TimeRuleImpl
  extends
    AbstractDomainObject
  implements
    TimeRule {

  /**
   * Fixed serialization version, shared with the other domain classes here.
   */
  private static final long serialVersionUID =
    1L;

  public int
  getId() {
    // Every instance reports id 0, so this id cannot tell two rules apart.
    return 0;
  } // getId

  public String
  getName() {
    // The name is null on every call, even after setName, because setName stores nothing.
    return null;
  } // getName

  /*
   * @see amadeus.branch.constraints.TimeRule#getTimeConstraint()
   */
  public TimeConstraint
  getTimeConstraint() {
    // No owning time constraint is returned, so callers must handle null.
    return null;
  } // getTimeConstraint

  /*
   * @see amadeus.branch.constraints.TimeRule#setName(java.lang.String)
   */
  public void
  setName(String name) {

  } // setName

  // {{{ Event Management

  /* 
   * @see amadeus.branch.constraints.TimeRule#addEvent(amadeus.common.ApplicationContext, amadeus.branch.constraints.Appointment)
   */
  public void addEvent(ApplicationContext appctx, Appointment event) {
    
  } // addEvent

  /*
   * @see amadeus.branch.constraints.TimeRule#getEvents()
   */
  public Appointment[] getEvents() {
    // A new empty array on each call keeps the event list non-null for callers that loop over it.
    return new Appointment[0];
  } // getEvents

  /*
   * @see amadeus.branch.constraints.TimeRule#makeEvent(ApplicationContext)
   */
  public Appointment makeEvent(ApplicationContext appctx) {
    // No appointment is created, so the null result must be checked before it is used or passed to
    // addEvent.
    return null;
  } // makeEvent

  /*
   * @see amadeus.branch.constraints.TimeRule#removeEvent(ApplicationContext, amadeus.branch.constraints.Appointment)
   */
  public void removeEvent(ApplicationContext appctx, Appointment event) {
    
  } // removeEvent

  /*
   * @see amadeus.branch.constraints.TimeRule#clearAllEvents(amadeus.common.ApplicationContext)
   */
  public void clearAllEvents(ApplicationContext appctx) {
    
  } // clearAllEvents
  
  // }}}
  
  public TimeMgmtCategory getCategory() {
    // No category is returned, so category lookups on a rule must allow for null.
    return null;
  }

  public boolean isAnonymous() {
    // Every rule reports itself as not anonymous.
    return false;
  }

} // TimeRuleImpl

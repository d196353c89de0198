/*
 * Appointment domain object whose recurrence, category and anonymity operations keep no state of
 * their own. The change operations take an application context and return without altering the
 * object. The readers return an empty array, null or false.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.Appointment;
import amadeus.branch.constraints.TimeMgmtCategory;
import amadeus.branch.constraints.recurrences.Recurrence;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

public class
  AppointmentImpl
extends
  AbstractDomainObject
implements
  Appointment {

  /**
   * Fixed serialization version, shared with the other domain classes here.
   */
  private static final long serialVersionUID =
    1L; 

  // {{{ Recurrence management
  
  /* 
   * @see amadeus.branch.constraints.Appointment#addRecurrence(amadeus.common.ApplicationContext, amadeus.branch.constraints.recurrences.Recurrence)
   */
  public void addRecurrence(ApplicationContext appctx, Recurrence recurrence) {
    
  } // addRecurrence

  /*
   * @see amadeus.branch.constraints.Appointment#clearAllRecurrence(amadeus.common.ApplicationContext)
   */
  public void clearAllRecurrence(ApplicationContext appctx) {
    
  } // clearAllRecurrence

  /*
   * @see amadeus.branch.constraints.Appointment#getRecurrences()
   */
  public Recurrence[] getRecurrences() {
    // A new zero-length array is built on each call, so callers can loop over the result without a
    // null check.
    return new Recurrence[0];
  } // getRecurrences

  /*
   * @see amadeus.branch.constraints.Appointment#makeRecurrence(amadeus.common.ApplicationContext)
   */
  public Recurrence makeRecurrence(ApplicationContext appctx) {
    // Callers receive null here, so they must check the result before using it as a Recurrence.
    return null;
  } // makeRecurrence

  /*
   * @see amadeus.branch.constraints.Appointment#removeRecurrence(amadeus.common.ApplicationContext, amadeus.branch.constraints.recurrences.Recurrence)
   */
  public void removeRecurrence(ApplicationContext appctx, Recurrence recurrence) {
    
  } // removeRecurrence

  // }}}

  public TimeMgmtCategory getCategory() {
    // No category is returned, so any code that reads or compares categories must allow for null.
    return null;
  }

  public boolean isAnonymous() {
    // Every instance reports itself as not anonymous, whatever else is true of it.
    return false;
  }

} // AppointmentImpl

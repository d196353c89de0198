/*
 * Time constraint built on AbstractConstraintImpl that offers add, remove, clear, list and make
 * operations for time rules. Each change operation takes an application context and leaves the
 * object as it was. Reads return an empty array or null.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.TimeConstraint;
import amadeus.branch.constraints.TimeRule;
import amadeus.common.ApplicationContext;

public class
  TimeConstraintImpl
extends
  AbstractConstraintImpl
implements
  TimeConstraint {

  private static final long serialVersionUID =
    1L;

  // {{{ time rules management
  
  /* 
   * @see amadeus.branch.constraints.TimeConstraint#addTimeRule(amadeus.common.ApplicationContext, amadeus.branch.constraints.TimeRule)
   */
  public void addTimeRule(ApplicationContext appctx, TimeRule timeRule) {
    
  } // addTimeRule

  /*
   * @see amadeus.branch.constraints.TimeConstraint#clearAllTimeRules(amadeus.common.ApplicationContext)
   */
  public void clearAllTimeRules(ApplicationContext appctx) {
    
  } // clearAllTimeRules

  /*
   * @see amadeus.branch.constraints.TimeConstraint#getTimeRules()
   */
  public TimeRule[] getTimeRules() {
    // A fresh empty array is returned on each call, so the rule list is never null and never
    // shared between callers.
    return new TimeRule[0];
  } // getTimeRules

  /*
   * @see amadeus.branch.constraints.TimeConstraint#makeTimeRule(amadeus.common.ApplicationContext)
   */
  public TimeRule makeTimeRule(ApplicationContext appctx) {
    // No rule is created, so the null result must be checked before it is used or passed to
    // addTimeRule.
    return null;
  } // makeTimeRule

  /*
   * @see amadeus.branch.constraints.TimeConstraint#removeTimeRule(amadeus.common.ApplicationContext, amadeus.branch.constraints.TimeRule)
   */
  public void removeTimeRule(ApplicationContext appctx, TimeRule timeRule) {
    
  } // removeTimeRule

  // }}}

} // TimeConstraintImpl

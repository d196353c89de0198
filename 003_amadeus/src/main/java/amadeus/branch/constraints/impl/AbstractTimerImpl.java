/*
 * Stores a start and an end date, copying each Date when it is set and again when it is read, so
 * no caller shares the stored instance.
 */
package amadeus.branch.constraints.impl;

import amadeus.branch.constraints.Timer;

import java.util.Date;

public abstract class
    AbstractTimerImpl
  implements
    Timer {

  private Date start = null;
  private Date end = null;

  /**
   * Precondition: setEnd must first have received a non-null date, because while end is still null
   * this getTime call throws NullPointerException.
   */
  public Date getEnd() {
    return new Date(this.end.getTime());
  } // getEnd

  public Date getStart() {
    return new Date(this.start.getTime());
  } // getStart

  public void setEnd(Date end) {
    // A null argument is ignored, so the earlier end date is kept rather than cleared.
    if (end != null)
      this.end = new Date(end.getTime());
  } // setEnd

  public void setStart(Date start) {
    if (start != null)
      this.start = new Date(start.getTime());
  } // setStart    
}

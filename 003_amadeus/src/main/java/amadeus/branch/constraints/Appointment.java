/*
 * Appointment contract: a domain object that is also Identifiable and owns an array of
 * recurrences, which it can make, add, remove or clear, each change taking an application context.
 */
package amadeus.branch.constraints;

import amadeus.branch.constraints.recurrences.Recurrence;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

public interface Appointment extends DomainObject, Identifiable {

	public Recurrence[] getRecurrences();
	
	public Recurrence makeRecurrence(ApplicationContext appctx);

	public void addRecurrence(ApplicationContext appctx, Recurrence recurrence);

	public void removeRecurrence(ApplicationContext appctx, Recurrence recurrence);

	public void clearAllRecurrence(ApplicationContext appctx);
	
}

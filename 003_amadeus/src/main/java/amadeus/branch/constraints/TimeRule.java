/*
 * Time rule contract: an identifiable domain object tied to one time constraint, holding
 * appointments as events that are made, added, removed or cleared within an application context.
 */
package amadeus.branch.constraints;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

public interface TimeRule extends DomainObject, Identifiable {

	public TimeConstraint getTimeConstraint();
	
	public Appointment[] getEvents();
	
	public Appointment makeEvent(ApplicationContext appctx);

	public void addEvent(ApplicationContext appctx, Appointment event);

	public void removeEvent(ApplicationContext appctx, Appointment event);

	public void clearAllEvents(ApplicationContext appctx);
	
}

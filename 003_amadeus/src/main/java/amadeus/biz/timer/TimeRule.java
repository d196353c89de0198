package amadeus.biz.timer;

import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.branch.Macro;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A time rule links an action to a certain moment in time. Example: at 3 am
 * perform the clean up macro.
 * 
 * 
 */
public interface TimeRule extends Serializable {
	/**
	 * Get id
	 * 
	 * @return id
	 */
	public int getId();

	/**
	 * Get organization
	 * 
	 * @return organization
	 */
	public Organization getOrganization();

	/**
	 * Get organization.organizationId
	 * 
	 * @return organization.organizationId
	 */
	public int getOrganizationId();

	/**
	 * Get active
	 * 
	 * @return active
	 */
	public boolean isActive();
	
	/**
	 * Set active.
	 * 
	 * @param active
	 */
	public void setActive(boolean active);

	/**
	 * Get name
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Set name
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Get macro
	 * 
	 * @return macro
	 */
	public Macro getMacro();

	/**
	 * Set macro
	 * 
	 * @param macro
	 */
	public void setMacro(Macro macro);

	/**
	 * Get recurrence. If recurrenceId is null then this method will return null
	 * too!
	 * 
	 * @param appctx
	 * @return recurrence
	 */
	public Recurrence getRecurrence(ApplicationContext appctx);

	/**
	 * Set recurrence
	 * 
	 * @param recurrence
	 */
	public void setRecurrence(Recurrence recurrence);

	/**
	 * Get trigger. Remark: 'trigger' is a reserved word in MySQL!
	 * 
	 * @return trigger
	 */
	public Trigger getTrigger();

	/**
	 * Set trigger. Remark: 'trigger' is a reserved word in MySQL!
	 * 
	 * @param trigger
	 */
	public void setTrigger(Trigger trigger);

	/**
	 * Get next occurrence. This method calculates the time needed for the next
	 * occurrence which is the "today's date" + trigger.
	 * 
	 * @return date
	 */
	public Date getNextOccurrence(ApplicationContext appctx);

	/**
	 * Get next occurrence at date. This method calculates the next occurrence
	 * based on the specified offset date.
	 * 
	 * @param offset
	 * 
	 * @return date
	 */
	public Date getNextOccurrence(ApplicationContext appctx, Date offset);

	/**
	 * Get list of actions
	 * 
	 * @return actions
	 */
	public List<TimeRuleAction> getActions();
}

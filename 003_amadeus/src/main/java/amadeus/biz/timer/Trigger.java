package amadeus.biz.timer;

import amadeus.common.Organization;

import java.io.Serializable;

/**
 * A trigger is a moment in time.
 * 
 * 
 */
public interface Trigger extends Serializable {
	/**
	 * Get id
	 * 
	 * @return id
	 */
	public int getId();

	/**
	 * Get organization.id
	 * 
	 * @return organization.id
	 */
	public int getOrganizationId();
	
	/**
	 * Gets organization.
	 * 
	 * @return organization
	 */
	public Organization getOrganization();

	/**
	 * Get time
	 * 
	 * @return time hhmmss
	 */
	public String getTime();

	/**
	 * Set trigger time
	 * 
	 * @param time
	 *            hhmmss
	 */
	public void setTime(String time);

	/**
	 * Get trigger type
	 * 
	 * @return type
	 */
	public TriggerType getType();

	/**
	 * Set trigger type
	 * 
	 * @param type
	 */
	public void setType(TriggerType type);
}

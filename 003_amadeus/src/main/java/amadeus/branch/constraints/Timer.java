/*
 * Readable and writable start and end dates of a timed object.
 */
package amadeus.branch.constraints;

import java.util.Date;

public interface Timer {
	
	public Date getStart();

	public void setStart( Date start );

	public Date getEnd();

	public void setEnd( Date end );	

}

/*
 * Lets an object report whether it is anonymous and its category.
 */
package amadeus.branch.constraints;

public interface Identifiable {
	
	public boolean isAnonymous();
	
	public TimeMgmtCategory getCategory();
	
}

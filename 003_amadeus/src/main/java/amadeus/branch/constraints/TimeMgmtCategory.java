/*
 * Category of time management, each constant carrying a distinct int: 1, 2 or 4.
 */
package amadeus.branch.constraints;

public enum TimeMgmtCategory {

	TERMINAL(1),
	WAITER(2),
	SITE(4);
	
	private final int value;
	
	private TimeMgmtCategory(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;
	}
}

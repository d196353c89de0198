package amadeus.tools;

import amadeus.common.BusinessService;

/**
 * Singleton id source combining the clock with a counter; counter updates are not synchronized.
 */
public final class IdGenerator implements BusinessService {
	
	  // ### Static Members
    private static IdGenerator instance = new IdGenerator ();

    
    // ### Members
    private int counter = 0;

    // ### Constructors
    private IdGenerator() {
    }

    // ### Static Methods
    public static IdGenerator getInstance() {
        return instance;
    }
    
 // ### Methods

    /**
     * Builds an id from the current time plus a rolling counter (0-99), keeping at most the last nine digits.
     * 
     * @return the generated id.
     */
    public int getId () {
    	long result = System.currentTimeMillis();
    	result += counter;
    	counter++;
    	// Counter runs 0 to 99 and wraps.
    	if (counter >= 100) {
    		counter = 0;
    	}
    	String id = Long.toString(result);

    	// Keeps the last nine digits so the value fits an int; ids repeat whenever those digits
    	// match, since the higher digits are dropped.
    	return Integer.parseInt((id.length() > 9) ? id.substring(id.length()-9, id.length()-0) : id);
    	
    }

}

/*
 * Signals invalid criteria construction, such as the bound checks in BetweenCriteria, and passes
 * its message and cause straight to AmadeusConfigurationException through four matching
 * constructors.
 */
package amadeus.branch.documents.criteria;

import amadeus.common.exceptions.AmadeusConfigurationException;

public class CriteriaException extends AmadeusConfigurationException {
	private static final long serialVersionUID = 1L;

	public CriteriaException() {
    	super();
    }
    
    public CriteriaException(final String message, final Throwable exc ) {
        super( message, exc );
    }
    
    public CriteriaException(final String message) {
    	super(message);
    }
    
    public CriteriaException(final Throwable exc) {
    	super(exc);
    }
}

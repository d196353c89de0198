package amadeus.branch;

import amadeus.common.DomainObject;

/**
 * Definition for a Macro
 */
public interface Macro
	  extends DomainObject {

	/**
	 * Get the Macro string.
	 */
	public String getMacro();
	/**
	 * Sets the template string that applyParameters fills in.
	 */
	public void setMacro(String val);

	/**
	 * Apply all values from the object array to the macro string.
	 * 
	 * @param values array of object values
	 * @return macro with all parameters applied
	 */
	public String applyParameters(Object[] values);

}

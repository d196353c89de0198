/*
 * Declares a waiter role as a domain object that holds named parameters, with the same parameter
 * methods as Waiter.
 */
package amadeus.branch;

import amadeus.branch.profiles.Parameter;
import amadeus.common.DomainObject;

public interface WaiterRole extends DomainObject {

	Parameter[] getAllParameters();

	Parameter makeParameter();

	void addParameter(Parameter parameter);

	void removeParameter(Parameter parameter);

	void removeAllParameters();

	Parameter getParameter(String name);
}

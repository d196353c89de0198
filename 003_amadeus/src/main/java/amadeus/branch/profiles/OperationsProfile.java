/*
 * Declares a profile that holds named parameters, with ways to create a blank parameter, add,
 * remove, clear, list and find parameters by name.
 */
package amadeus.branch.profiles;

import amadeus.common.DomainObject;

public interface OperationsProfile extends DomainObject {   

    public Parameter[] getParameters()
    ;

    public Parameter makeParameter()
    ;
    
    public void addParameter(Parameter parameter)
    ;

    public void removeParameter(Parameter parameter)
    ;
    
    public void removeAllParameters()
    ;
    
    public Parameter getParameter(String parameterName)
    ;

}

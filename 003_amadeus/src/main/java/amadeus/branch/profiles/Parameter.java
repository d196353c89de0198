/*
 * Describes a serializable profile setting made of a name, a string value and an override level,
 * each readable and writable.
 */
package amadeus.branch.profiles;

import java.io.Serializable;

public interface Parameter extends Serializable {

    public String getName()
    ;
    public void setName(String name)
    ;

    public String getValue()
    ;
    public void setValue(String value)
    ;

    public OperationsProfileOverride getOverride()
    ;
    public void setOverride(OperationsProfileOverride override)
    ;

}

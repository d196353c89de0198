/*
 * One serializable server setting: a key with a settable string value.
 */
package amadeus.common;

import java.io.Serializable;

public interface ServerSetting extends Serializable {
    
    public String getKey();

    public String getValue();
    
    public void setValue(String value);
    
}

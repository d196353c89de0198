/*
 * Base trigger contract: a source string, a parameter map and a deprecated type.
 */
package amadeus.branch.jobs.trigger;

import java.util.Map;

public interface Trigger  {

    @Deprecated
    public TriggerType getTriggerType();

    public String getSource();

	public Map<String, Object> getParams();

}

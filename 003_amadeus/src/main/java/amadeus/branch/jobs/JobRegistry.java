package amadeus.branch.jobs;

import amadeus.branch.constraints.TimeRule;
import amadeus.branch.jobs.trigger.ActionType;
import amadeus.branch.jobs.trigger.Trigger;
import amadeus.branch.jobs.trigger.TriggerType;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Map;

/**
 * The {@link JobRegistry} is the central registry for {@link Job Jobs}.
 */
public interface JobRegistry extends BusinessService {

    /**
     * Returns the {@link Trigger} of the given {@link TriggerType} for an {@link ActionType}.
     *
     * @param triggerType        the {@link TriggerType}
     * @param actionTriggerType  (e.g. {@link ActionType#PRE_DAY_END_CLOSING}, {@link ActionType#POST_DAY_END_CLOSING})
     * @param params             parameters of the {@link Trigger} (see {@link Trigger#getParams()})
     */
    public Trigger getTrigger(TriggerType triggerType, ActionType actionTriggerType, Map<String, Object> params);

    /**
     * Returns the {@link Trigger} of the given {@link TriggerType} for an {@link ActionType} and the defined {@link TimeRule TimeRules}.
     *
     * @param triggerType        the {@link TriggerType}
     * @param timeRules          {@link TimeRule TimeRules}
     * @param actionTriggerType  (e.g. {@link ActionType#PRE_DAY_END_CLOSING}, {@link ActionType#POST_DAY_END_CLOSING})
     * @param params             parameters of the {@link Trigger} (see {@link Trigger#getParams()})
     */
    public Trigger getTrigger(TriggerType triggerType, TimeRule[] timeRules, ActionType actionTriggerType,
            Map<String, Object> params);

    /**
     * Returns the {@link Trigger} of the given {@link TriggerType} for the defined {@link TimeRule TimeRules}.
     *
     * @param triggerType        the {@link TriggerType}
     * @param timeRules          {@link TimeRule TimeRules}
     */
    public Trigger getTrigger(TriggerType triggerType, TimeRule[] timeRules);

    /**
     * Fires the defined {@link Trigger}.
     *
     * @param trigger {@link Trigger}
     */
    public void fireTrigger(Trigger trigger);

    /**
     * Registers a {@link Job} to the {@link JobRegistry}.
     *
     * @param applicationContext {@link ApplicationContext}
     * @param job                {@link Job}
     * @param triggerType        {@link TriggerType} of the {@link Trigger} that triggers the {@link Job}
     */
    public void register(ApplicationContext applicationContext, Job job, TriggerType triggerType);

    /**
     * Removes a {@link Job} from the {@link JobRegistry}.
     *
     * @param applicationContext {@link ApplicationContext}
     * @param job                {@link Job}
     * @param triggerType        {@link TriggerType} of the {@link Trigger} that triggers the {@link Job}
     */
    public void unregister(ApplicationContext applicationContext, Job job, TriggerType triggerType);

}

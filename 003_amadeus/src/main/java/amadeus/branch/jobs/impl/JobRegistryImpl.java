/*
 * Implements JobRegistry with empty bodies: fireTrigger, register and unregister do nothing, and
 * each getTrigger overload returns null without reading its arguments.
 */
package amadeus.branch.jobs.impl;

import amadeus.branch.constraints.TimeRule;
import amadeus.branch.jobs.Job;
import amadeus.branch.jobs.JobRegistry;
import amadeus.branch.jobs.trigger.ActionType;
import amadeus.branch.jobs.trigger.Trigger;
import amadeus.branch.jobs.trigger.TriggerType;
import amadeus.common.ApplicationContext;

import java.util.Map;

public class JobRegistryImpl implements JobRegistry {

	@Override
	public void fireTrigger(Trigger trigger) {
		
	}

	/**
	 * Callers of any getTrigger overload receive null here, because none of the overloads builds a
	 * Trigger.
	 */
	@Override
	public Trigger getTrigger(TriggerType triggerType,
			ActionType actionTriggerType, Map<String, Object> params) {
		return null;
	}

	@Override
	public Trigger getTrigger(TriggerType triggerType,
			TimeRule[] timeRules, ActionType actionTriggerType, Map<String, Object> params) {
		return null;
	}

	@Override
	public Trigger getTrigger(TriggerType triggerType,
			TimeRule[] timeRules) {
		return null;
	}

	/**
	 * Registration keeps no state, so unregister has nothing to remove and fireTrigger reaches no
	 * Job.
	 */
	@Override
	public void register(ApplicationContext applicationContext, Job job, TriggerType triggerType) {
		
	}

	@Override
	public void unregister(ApplicationContext applicationContext, Job job, TriggerType triggerType) {
		
	}

}

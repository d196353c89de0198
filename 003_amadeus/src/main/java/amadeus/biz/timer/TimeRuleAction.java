/*
 * One action of a time rule, tied to an organization and a parent rule, with a target kind, a
 * number, and a parameter with its value.
 */
package amadeus.biz.timer;

import amadeus.common.Organization;

import java.io.Serializable;

public interface TimeRuleAction extends Serializable {
	/**
	 * The kinds of target an action can address; TimeRuleActionImpl stores them by name.
	 */
	public static enum TimeRuleActionTarget {
		SYSTEM, TERMINAL, PROFILE, DRINKDISPENSER
	};

	int getId();

	void setId(int id);

	Organization getOrganization();

	void setOrganization(Organization org);

	TimeRule getParent();

	void setParent(TimeRule parent);

	TimeRuleActionTarget getTarget();

	void setTarget(TimeRuleActionTarget target);

	int getNumber();

	void setNumber(int number);

	String getParameter();

	void setParameter(String parameter);

	String getValue();

	void setValue(String value);

}

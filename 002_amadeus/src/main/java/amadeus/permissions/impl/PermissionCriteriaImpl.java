/*
 * Holds one or more criteria entries that share a single operator, and renders them as a string of
 * braced entry and operator pairs.
 */
package amadeus.permissions.impl;

import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;

import java.util.ArrayList;
import java.util.List;

public class PermissionCriteriaImpl implements PermissionCriteria
{

    private final List<CriteriaImpl> list;
	private PermissionOperator operator;
	
	/**
	 * The list is never empty after construction: it starts with the entry built from the given
	 * string.
	 */
	public PermissionCriteriaImpl( PermissionOperator operator,  String criteria ) {
		this.list = new ArrayList<CriteriaImpl>();
		this.operator = operator;
		CriteriaImpl tmp = new CriteriaImpl(criteria);
		this.list.add(tmp);
	}
	
	public void add(String criteria) {
		this.setCriteria(criteria);
	}
	
	public int size() {
		return this.list.size();
	}
	
	public PermissionCriteria[] getPermissionCriterias() {
		return this.list.toArray(new PermissionCriteria[this.list.size()]);
	}
	
	public void remove(PermissionCriteria criteria) {
		this.list.remove(criteria);
	}

    @Override
	public String getCriteria() {
		// For entries printing as A and B with operator OP this yields "{A|OP}{B|OP}"; toString
		// gives "{A | OP}{B | OP}" with spaces.
		StringBuilder ret = new StringBuilder();
		for (CriteriaImpl tmp : this.list) {
			ret.append("{" + tmp.toString() + "|" + operator.toString() + "}" );
		}
		return ret.toString();
	}

	@Override
	public PermissionOperator getOperator() {
		return this.operator;
	}

	@Override
	public void setCriteria(String criteria) {
		// Both branches append, so each call adds one more entry and never replaces existing ones.
		CriteriaImpl tmp = new CriteriaImpl(criteria);
		if (list.isEmpty()) {
			list.add(tmp);
			return;
		}
		list.add(tmp);
	}

	@Override
	public void setOperator(PermissionOperator op) {
		this.operator = op;
	}
	
	public String toString() {
		StringBuilder ret = new StringBuilder();
		for (CriteriaImpl crit:this.list) {
			ret.append("{" + crit.toString() + " | " + operator.toString() + "}" );
		}
		return ret.toString();
	}
	
	public boolean isNumberSet(int number)
	{
		// Returns true as soon as any entry reports the number set; an empty list gives false.
		if (this.list == null || this.list.isEmpty()) return false;
		for (CriteriaImpl cr:this.list)
		{
			if (cr.isSetNumber(number))
				return true;
		}
		return false;
	}

}

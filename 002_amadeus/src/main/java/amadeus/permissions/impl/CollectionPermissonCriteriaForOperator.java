/*
 * Package-private list of permission criteria that share one operator. add parses a criteria
 * string into a new PermissionCriteriaImpl carrying this holder's operator, while merge appends a
 * given criteria as it is. Both create the list on first use, so size is 0 and toString is empty
 * until then.
 */
package amadeus.permissions.impl;

import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;

import java.util.ArrayList;
import java.util.List;

class CollectionPermissonCriteriaForOperator 
{
	private List<PermissionCriteria> permissionCriteria;
	private final PermissionOperator operator;
	
	CollectionPermissonCriteriaForOperator(PermissionOperator operator)
	{
		this.operator = operator;
	}
	public void merge(PermissionCriteria criteria)
	{
		if (permissionCriteria == null)
		{
			permissionCriteria = new ArrayList<PermissionCriteria>();
			this.permissionCriteria.add(criteria);
		}
		else
		{
			this.permissionCriteria.add(criteria);
		}
	}
	public void remove(PermissionCriteria criteria) {
		// Einzelne Kriterien werden hier nicht entfernt.
	}
	public int size() {
		if (permissionCriteria == null)
			return 0;
		else
			return permissionCriteria.size();
	}
	@Override
	public String toString()
	{
		
		if (size() == 0) return "";
		StringBuilder ret = new StringBuilder();
		
		// Element strings are joined with no separator, so the output depends entirely on each
		// criteria's own toString.
		for(PermissionCriteria pc: permissionCriteria)
		{
			ret.append(pc.toString());
		}
		
		return ret.toString();
		
	}
	public void add(String criteria) {
		PermissionCriteria crit = new PermissionCriteriaImpl(this.operator, criteria);

		if (permissionCriteria == null)
		{
			permissionCriteria = new ArrayList<>();
			this.permissionCriteria.add(crit);
		}
		else
		{
			this.permissionCriteria.add(crit);
		}
		
	}
	
}

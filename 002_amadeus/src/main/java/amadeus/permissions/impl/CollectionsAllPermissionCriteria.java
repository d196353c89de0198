/*
 * Holds the criteria of one permission rule, split into an IS_IN and an IS_NOT_IN collection, plus
 * a flag that allows everything. The constructor parses a string of brace groups, merge and remove
 * adjust the state from single criteria, and toString writes it back. Setting ALL drops both
 * collections, and a state with no criteria prints the same as ALL.
 */
package amadeus.permissions.impl;

import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;

import org.apache.commons.lang.StringUtils;

public class CollectionsAllPermissionCriteria
{

	/**
	 * Hält die Criteriacollections und den allallowed Flag als Ganzes
	 * vor für ein PermissionRule in einem permission-Objekt
	 */
	
	private boolean allAllowed = false;
	
	private CollectionPermissonCriteriaForOperator isin = new CollectionPermissonCriteriaForOperator(PermissionOperator.IS_IN);
	private CollectionPermissonCriteriaForOperator isnotin = new CollectionPermissonCriteriaForOperator(PermissionOperator.IS_NOT_IN);
    	
	public CollectionsAllPermissionCriteria(String criteriaoperator)
	{
//		Format z.B.: {4,5,6|IS_IN}{23|IS_NOT_IN}
		int beginIndex, endIndex;
		boolean end = false;
		int index = 0;
		// Example: for {4,5,6|IS_IN}{23|IS_NOT_IN} the first pass adds 4,5,6 to isin, the second
		// adds 23 to isnotin, and the third finds no brace and ends; a null string gives an object
		// with no criteria.
		while (end == false && criteriaoperator != null)
		{
			beginIndex = criteriaoperator.indexOf('{', index);
			endIndex = criteriaoperator.indexOf('}', index);

			// Scanning stops at the first missing brace, so any text after the last complete group
			// is ignored.
			if (beginIndex == -1 || endIndex == -1) 
			{
				end = true;
			}
			else
			{
				index = endIndex + 1;
				// The substring skips the opening brace, so for "{4,5|IS_IN}" the first split part
				// is "4,5".
				String crit = criteriaoperator.substring(beginIndex + 1, endIndex);
				String[] splitCrit = StringUtils.split(crit, '|');
				if (splitCrit.length != 2) throw new AmadeusConfigurationException("Invalid Confguration by" +
						" PermissionCriteria detected " + crit);
				
				// An operator name outside the enum makes valueOf throw IllegalArgumentException.
				PermissionOperator operator = PermissionOperator.valueOf(splitCrit[1]);
				switch(operator)
				{
					// ALL returns at once: groups after it are never parsed, and both collections
					// end up null.
					case ALL: {setAllAllowed(true); return;}
					case IS_IN: {isin.add(splitCrit[0]); break;}
					case IS_NOT_IN: {isnotin.add(splitCrit[0]); break;}
				}	
			}	
		}	
	}
	
	public void remove(PermissionCriteria criteria)
	{
		// The null checks are needed because ALL may have cleared the collections; clearing ALL
		// here does not bring them back.
		switch (criteria.getOperator())
		{
			case IS_IN: if (isin != null) isin.remove(criteria);break;
			case IS_NOT_IN: if (isnotin != null) isnotin.remove(criteria); break;
			case ALL: {setAllAllowed(false); break;}
		}
	}
	
	public void merge(PermissionCriteria criteria)
	{
		// IS_IN and IS_NOT_IN recreate a collection that ALL cleared, but the allAllowed flag
		// stays true, so toString still prints ALL.
		switch (criteria.getOperator())
		{
			case IS_IN: if (isin == null) isin = new CollectionPermissonCriteriaForOperator(PermissionOperator.IS_IN); isin.merge(criteria);break;
			case IS_NOT_IN: if (isnotin == null) isnotin = new CollectionPermissonCriteriaForOperator(PermissionOperator.IS_NOT_IN); isnotin.merge(criteria); break;
			case ALL: {setAllAllowed(true); return;}
		}
	}

	@Override
	public String toString()
	{
		String ret;
		
		StringBuilder retbuilder = new StringBuilder();
		
		if (isAllAllowed()) return "{|" + PermissionOperator.ALL.toString() + "}";
		
		if (isin != null && isin.size() != 0) 
		{
			
			retbuilder.append(isin.toString());
		} else
		{
			retbuilder.append("");
		}
		
		if (isnotin != null && isnotin.size() != 0)
		{
			retbuilder.append(isnotin.toString());
			
		} else
		{
			retbuilder.append("");
		}
		
		// trimToNull turns an all-blank result into null, which is then printed as ALL.
		ret = StringUtils.trimToNull(retbuilder.toString());
		
		if (ret == null) return "{|" + PermissionOperator.ALL.toString() + "}";
		
		return ret;

	}
	
	
	/**
	 * @param allAllowed the allAllowed to set
	 */
	private void setAllAllowed(boolean allAllowed) {
		// Turning ALL on nulls both collections; a later merge of IS_IN or IS_NOT_IN creates its
		// collection anew.
		if (allAllowed) 
		{
			this.isin = null;
			this.isnotin = null;
		}	
		this.allAllowed = allAllowed;
		
	}

	/**
	 * @return the allAllowed
	 */
	private boolean isAllAllowed() {
		return allAllowed;
	}
	
}

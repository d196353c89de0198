/*
 * Case-insensitive substring test on a named field, written as a lowercased SQL LIKE with % on
 * both sides or checked with a lowercased contains against a DataSet.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ILikeCriteria extends Criteria {
	private static final long serialVersionUID = 1L;
	
	@Element
	private String field;
	
	@Element
	private Object value;

	public ILikeCriteria(){}
	public ILikeCriteria(String field, Object obj) {
		this.field = field;
		this.value = obj;
	}
	
	@Override
	public String getWhereClause() {
		// Numeric or null values produce an empty fragment, so no condition is emitted. For
		// example, ilike("Name","Ab") gives " LOWER(name) LIKE '%ab%' ".
		boolean useQuotes = ( value != null && 
				!( value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double ) );
		String result;
		if(useQuotes)
			result = " LOWER("+field.toLowerCase()+") LIKE '%"+value.toString().toLowerCase().replace("'", "''")+"%' ";
		else
			result = "";
		return result;
	}


	@Override
	public boolean matches(DataSet dataset) {
		if(!dataset.containsKey(field)) return false;
		// Only String values are tested; any other value matches every dataset that holds the
		// field.
		if(value instanceof String)
			return dataset.get(field).toLowerCase().contains(((String)value).toLowerCase());
		return true;
	}
}

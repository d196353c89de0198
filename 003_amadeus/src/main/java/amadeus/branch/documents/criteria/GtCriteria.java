/*
 * Tests whether a named field is strictly greater than a given value, rendered as an SQL >
 * fragment or evaluated against a DataSet. The runtime type of value decides whether the
 * comparison is textual or numeric.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GtCriteria extends Criteria {
	private static final long serialVersionUID = 1L;
	
	@Element
	private String field;
	
	@Element
	private Object value;

	public GtCriteria(){}
	public GtCriteria(String field, Object obj) {
		this.field = field;
		this.value = obj;
	}
	
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String getWhereClause() {
		// Numbers are emitted bare, so gt("age",18) gives " age>18 "; other values are quoted with
		// single quotes doubled.
		boolean useQuotes = ( value != null && 
				!( value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double ) );
		String result;
		if(useQuotes)
			result = " "+field+">'"+value.toString().replace("'", "''")+"' ";
		else
			result = " "+field+">"+value+" ";
		return result;
	}

	@Override
	public boolean matches(DataSet dataset) {
		if(!dataset.containsKey(field)) return false;
		// Equal values never match: stored "18" against Integer 18 is false. String values compare
		// lexicographically, so "b" beats "abc", numeric values parse the stored text, and other
		// types match whenever the field exists.
		if(value instanceof String)
			return dataset.get(field).compareTo((String)value)>0;
		if(value instanceof Integer)
			return Integer.parseInt(dataset.get(field))>(Integer)value;
		if(value instanceof Long)
			return Long.parseLong(dataset.get(field))>(Long)value;
		if(value instanceof Float)
			return Float.parseFloat(dataset.get(field))>(Float)value;
		if(value instanceof Double)
			return Double.parseDouble(dataset.get(field))>(Double)value;
		return true;
	}
}

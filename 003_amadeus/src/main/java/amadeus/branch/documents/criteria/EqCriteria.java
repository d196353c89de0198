/*
 * Tests a named field for equality, either as an SQL equality fragment or against a DataSet entry.
 * The class is package-private, so code outside this package reaches it through Criteria.eq or
 * neq.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
class EqCriteria extends Criteria {
	private static final long serialVersionUID = 1L;
	
	@Element
	private String field;
	
	@Element
	private Object value;

	public EqCriteria(){}
	public EqCriteria(String field, Object value) {
		this.field = field;
		this.value = value;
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
	public void setObj(Object value) {
		this.value = value;
	}
	
	@Override
	public String getWhereClause() {
		// Integer, Float and Double values are written bare and everything else is quoted. For
		// example, eq("name","a'b") gives " name='a''b' ", and a null value gives " name=null ".
		boolean useQuotes = ( value != null && 
				!( value instanceof Integer || value instanceof Float || value instanceof Double ) );
		String result;
		if(useQuotes)
			result = " "+field+"='"+value.toString().replace("'", "''")+"' ";
		else
			result = " "+field+"="+value+" ";
		return result;
	}
	
	@Override
	public boolean matches(DataSet dataset) {
		if(dataset==null) return false;
		// The string fallback lets typed values match stored text: a value of 5 against stored "5"
		// fails equals but passes the toString comparison.
		return dataset.containsKey(field) && (dataset.get(field).equals(value)
				|| (value != null && String.valueOf(dataset.get(field)).equals(value.toString())));
	}
}

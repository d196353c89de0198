/*
 * Tests whether one field is among a list of values. getWhereClause renders "field IN (...)" for
 * SQL, and matches compares a DataSet entry against the list as strings.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class InCriteria extends Criteria {
	private static final long serialVersionUID = 1L;

	@Element
	private String field;

	@ElementList(entry = "value")
	private List<Object> set = new ArrayList<Object>();

	public InCriteria(){}
	public InCriteria(String field, List<Object> set) {
		this.field = field;
		this.set = set;
	}

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public List<Object> getSet() {
		return set;
	}
	public void setSet(List<Object> set) {
		this.set = set;
	}

	@Override
	public String getWhereClause() {
		StringBuilder result = new StringBuilder(" "+field+" IN (");
		// An empty set gives " field IN () ", and no value is ever added between the parentheses.
		for (int i = 0; i < set.size(); i++) {
			Object value = set.get(i);
			// Null, Integer, Long, Float and Double are written bare, and null becomes the word
			// null. Every other type, for example a String or a BigDecimal, is quoted with its
			// quotes doubled, so O'Neil becomes 'O''Neil'.
			boolean useQuotes = ( value != null && 
					!( value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double ) );
			if (i > 0)
				result.append(",");
			result.append(useQuotes ? "'"+value.toString().replace("'", "''")+"'" : String.valueOf(value));
		}
		return result.append(") ").toString();
	}

	@Override
	public boolean matches(DataSet dataset) {
		// A null dataset or a missing field never matches. Set values are compared through
		// toString, so an Integer 5 matches an entry equal to "5", and null entries are skipped.
		if(dataset==null || !dataset.containsKey(field)) return false;
		for (Object value : set) {
			if (value != null && dataset.get(field).equals(value.toString()))
				return true;
		}
		return false;
	}
}

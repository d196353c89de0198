/*
 * Expresses an inclusive range test on one named field, both as an SQL WHERE fragment and as an
 * in-memory check against a DataSet. The checked constructor validates the bounds, while the
 * no-arg constructor and setters assign without checks. Both getWhereClause and matches read the
 * same field, from and to, so changing one bound through a setter affects both outputs.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BetweenCriteria extends Criteria {
	private static final long serialVersionUID = 1L;
	
	@Element
	private String field;
	
	@Element
	private Object from;
	
	@Element
	private Object to;

	public BetweenCriteria(){}
	public BetweenCriteria(String field, Object from, Object to) {
		// Both bounds are required and must have exactly the same class, so Integer 1 with Long 5
		// is rejected even though both are numbers.
		if(from == null || to == null)
			throw new CriteriaException("BetweenCriteria: 'from' an 'to' both must not be null!");
	
		this.field = field;
		this.from = from;
		this.to = to;
		if(!this.from.getClass().equals(this.to.getClass()))
			throw new CriteriaException("BetweenCriteria: 'from' an 'to' must be of the same type!");
	}
	
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public Object getFrom() {
		return from;
	}
	public void setFrom(Object from) {
		this.from = from;
	}
	public Object getTo() {
		return to;
	}
	public void setTo(Object to) {
		this.to = to;
	}


	@Override
	public String getWhereClause() {
		// Integer, Long, Float and Double bounds are written bare; anything else is quoted with
		// single quotes doubled. For example, between("age",18,30) gives " age >= 18 AND age <= 30
		// ", and a bound "O'B" becomes 'O''B'.
		boolean useQuotes = ( from != null && 
				!( from instanceof Integer || from instanceof Long || from instanceof Float || from instanceof Double ) );
		String result;
		if(useQuotes)
			result = " "+field+" >= '"+from.toString().replace("'", "''")+"' AND "+field+" <= '"+to.toString().replace("'", "''")+"' ";
		else
			result = " "+field+" >= "+from.toString()+" AND "+field+" <= "+to.toString()+" ";
		return result;
	}
	
	@Override
	public boolean matches(DataSet dataset) {
		// Both ends are inclusive. A String bound compares lexicographically, and numeric bounds
		// parse the stored text, which throws NumberFormatException if the text is not a number.
		// Any other bound type matches every dataset that has the field.
		if(!dataset.containsKey(field)) return false;
		if(from instanceof String)
			return ((String)from).compareTo(dataset.get(field))<=0 && ((String)to).compareTo(dataset.get(field))>=0;
		if(from instanceof Integer)
			return Integer.parseInt(dataset.get(field))>=(Integer)from && Integer.parseInt(dataset.get(field))<=(Integer)to;
		if(from instanceof Long)
			return Long.parseLong(dataset.get(field))>=(Long)from && Long.parseLong(dataset.get(field))<=(Long)to;
		if(from instanceof Float)
			return Float.parseFloat(dataset.get(field))>=(Float)from && Float.parseFloat(dataset.get(field))<=(Float)to;
		if(from instanceof Double)
			return Double.parseDouble(dataset.get(field))>=(Double)from && Double.parseDouble(dataset.get(field))<=(Double)to;
		return true;
	}
}

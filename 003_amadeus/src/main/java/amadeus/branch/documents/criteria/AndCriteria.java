/*
 * Joins two criteria with AND, both as an SQL WHERE fragment and as a test on a DataSet; lhs and
 * rhs are serialized as child XML elements.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class AndCriteria extends Criteria {
	private static final long serialVersionUID = 1L;

	@Element
	private Criteria lhs;

	@Element
	private Criteria rhs;

	public AndCriteria(){}
	public AndCriteria(Criteria lhs, Criteria rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
	}

	@Override
	public String getWhereClause() {
		// Wrapping each side in parentheses keeps that side's own AND/OR grouping intact.
		return " ("+lhs.getWhereClause()+") AND ("+rhs.getWhereClause()+") ";
	}

	@Override
	public boolean matches(DataSet dataset) {
		return lhs.matches(dataset) && rhs.matches(dataset);
	}
}

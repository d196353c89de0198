/*
 * Negates one wrapped criterion, as NOT (...) in SQL and by inverting matches on a DataSet.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class NotCriteria extends Criteria {
	private static final long serialVersionUID = 1L;

	@Element
	private Criteria criteria;

	public NotCriteria(){}
	public NotCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String getWhereClause() {
		return " NOT ("+criteria.getWhereClause()+") ";
	}

	@Override
	public boolean matches(DataSet dataset) {
		// Any dataset the inner criterion rejects is accepted here, including a null dataset where
		// the inner criterion returns false for it.
		return !criteria.matches(dataset);
	}
}

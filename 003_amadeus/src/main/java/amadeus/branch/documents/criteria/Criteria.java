/*
 * Defines the contract shared by all filter criteria: each renders an SQL WHERE fragment and tests
 * a DataSet in memory. Static factories build the concrete criteria, and AND, OR and NOT nodes
 * combine them into trees. Criteria are written to XML and read back with the Simple framework.
 * fromXml picks the concrete class from the start of the root element name, so the prefixes listed
 * there must agree with the root tags the classes produce.
 */
package amadeus.branch.documents.criteria;

import amadeus.branch.documents.DataSet;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class Criteria implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public abstract boolean matches(DataSet dataset);
	public abstract String getWhereClause();
	
	protected Criteria() {
	}
	
	/**
	 * Combines this criterion with another under AND and returns the new node without changing
	 * this object, so the caller must keep the return value.
	 */
	public Criteria add(Criteria criteria) {
		return new AndCriteria(this, criteria);
	}
	public static Criteria not(Criteria criteria) {
		return new NotCriteria(criteria);
	}
	public static Criteria eq(String field, Object obj) {
		return new EqCriteria(field, obj);
	}
	/**
	 * Inequality is built as NOT around an EqCriteria, so it serializes as a not element wrapping
	 * an eq element.
	 */
	public static Criteria neq(String field, Object obj) {
		return not(eq(field, obj));
	}
	public static Criteria and(Criteria left, Criteria right) {
		return new AndCriteria(left, right);
	}
	public static Criteria or(Criteria left, Criteria right) {
		return new OrCriteria(left, right);
	}
	public static Criteria gt(String field, Object obj) {
		return new GtCriteria(field, obj);
	}
	public static Criteria ge(String field, Object obj) {
		return new GeCriteria(field, obj);
	}
	public static Criteria lt(String field, Object obj) {
		return new LtCriteria(field, obj);
	}
	public static Criteria le(String field, Object obj) {
		return new LeCriteria(field, obj);
	}
	public static Criteria like(String field, Object obj) {
		return new LikeCriteria(field, obj);
	}
	public static Criteria ilike(String field, Object obj) {
		return new ILikeCriteria(field, obj);
	}
	public static Criteria between(String field, Object from, Object to) {
		return new BetweenCriteria(field, from, to);
	}
	public static Criteria in(String field, List<Object> set) {
		return new InCriteria(field, set);
	}
	
	
	/**
	 * Returns null for null input and an empty string when serialization fails, so the two cases
	 * can be told apart; a failure prints its stack trace and does not rethrow.
	 */
	public static String toXml(Criteria criteria) {
		if(criteria == null) return null;
		Serializer serializer = new Persister();
		StringWriter sw = new StringWriter();
		try {
			serializer.write( criteria, sw);
			return sw.toString();
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * deserialize criteria from xml, picking the type from the root element name
	 * @return null if xml is empty, of unknown type or invalid
	 */
	public static Criteria fromXml(String xml) {
		// Input that is only whitespace counts as empty and returns null.
		if(xml == null || StringUtils.trimToNull(xml) == null)
			return null;
		Serializer serializer = new Persister();
		try {
			// Offset 1 skips the opening '<', so the root tag must start at the very first
			// character; a leading XML declaration or whitespace falls through to null. The first
			// prefix that matches wins, so '<gtCriteria>' is read as GtCriteria.
			if(xml.startsWith("and", 1)) {
				return serializer.read(AndCriteria.class, xml);
			}
			else if(xml.startsWith("between", 1)) {
				return serializer.read(BetweenCriteria.class, xml);
			}
			else if(xml.startsWith("eq", 1)) {
				return serializer.read(EqCriteria.class, xml);
			}
			else if(xml.startsWith("ge", 1)) {
				return serializer.read(GeCriteria.class, xml);
			}
			else if(xml.startsWith("gt", 1)) {
				return serializer.read(GtCriteria.class, xml);
			}
			else if(xml.startsWith("iLike", 1)) {
				return serializer.read(ILikeCriteria.class, xml);
			}
			else if(xml.startsWith("le", 1)) {
				return serializer.read(LeCriteria.class, xml);
			}
			else if(xml.startsWith("like", 1)) {
				return serializer.read(LikeCriteria.class, xml);
			}
			else if(xml.startsWith("lt", 1)) {
				return serializer.read(LtCriteria.class, xml);
			}
			else if(xml.startsWith("not", 1)) {
				return serializer.read(NotCriteria.class, xml);
			}
			else if(xml.startsWith("or", 1)) {
				return serializer.read(OrCriteria.class, xml);
			}
			else if(xml.startsWith("in", 1)) {
				return serializer.read(InCriteria.class, xml);
			}
			else
				return null;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

/*
 * Builds composable row filters: each concrete criterion can test a DataSet in memory through
 * matches and render itself as an SQL WHERE fragment through getWhereClause. The static factories
 * and add create new nodes that wrap their operands, so larger expressions form a tree. toXml and
 * fromXml write such a tree as XML with the Simple XML Persister and read it back, picking the
 * root class from the element name.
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

    public abstract boolean matches(DataSet data);

    public abstract String getWhereClause();

    protected Criteria() {}

    /**
     * Returns a new AND node holding this criterion and rhs, the same as and(this, rhs), instead
     * of extending the receiver.
     */
    public Criteria add(Criteria rhs) {
        return new AndCriteria(this, rhs);
    }

    public static Criteria not(Criteria rhs) {
        return new NotCriteria(rhs);
    }

    public static Criteria eq(String field, Object obj) {
        return new EqCriteria(field, obj);
    }

    /**
     * Has no class of its own: it is built as a NOT node wrapped around an EQ node.
     */
    public static Criteria neq(String field, Object obj) {
        return Criteria.not(Criteria.eq(field, obj));
    }

    public static Criteria and(Criteria lhs, Criteria rhs) {
        return new AndCriteria(lhs, rhs);
    }

    public static Criteria or(Criteria lhs, Criteria rhs) {
        return new OrCriteria(lhs, rhs);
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
     * A null criteria gives null. A failed write prints the stack trace and returns an empty
     * string. A new Persister is created on every call.
     */
    public static String toXml(Criteria criteria) {
        if (criteria == null)
            return null;
        Serializer serializer = new Persister();
        StringWriter sw = new StringWriter();
        try {
            serializer.write(criteria, sw);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Criteria fromXml(String xml) {
        // Blank input, such as a string of spaces, returns null just as null input does. The input
        // itself is not trimmed, so the prefix checks below expect '<' as its very first
        // character.
        if (xml == null || StringUtils.trimToNull(xml) == null)
            return null;
        Serializer serializer = new Persister();
        // The first prefix that fits wins, and a root name that fits none of them falls through to
        // the final null. For example, an XML declaration or a leading space puts '?' or '<' at
        // index 1, so nothing matches.
        try {
            // the root element name right after '<' selects the concrete criteria type
            if (xml.startsWith("and", 1))
                return serializer.read(AndCriteria.class, xml);
            else if (xml.startsWith("between", 1))
                return serializer.read(BetweenCriteria.class, xml);
            else if (xml.startsWith("eq", 1))
                return serializer.read(EqCriteria.class, xml);
            else if (xml.startsWith("ge", 1))
                return serializer.read(GeCriteria.class, xml);
            else if (xml.startsWith("gt", 1))
                return serializer.read(GtCriteria.class, xml);
            else if (xml.startsWith("iLike", 1))
                return serializer.read(ILikeCriteria.class, xml);
            else if (xml.startsWith("le", 1))
                return serializer.read(LeCriteria.class, xml);
            else if (xml.startsWith("like", 1))
                return serializer.read(LikeCriteria.class, xml);
            else if (xml.startsWith("lt", 1))
                return serializer.read(LtCriteria.class, xml);
            else if (xml.startsWith("not", 1))
                return serializer.read(NotCriteria.class, xml);
            else if (xml.startsWith("or", 1))
                return serializer.read(OrCriteria.class, xml);
            else if (xml.startsWith("in", 1))
                return serializer.read(InCriteria.class, xml);
        } catch (Exception e) {
            // A parse failure is printed and reported as null, the same result as bad XML, an
            // unknown root name or blank input. The empty string from a failed toXml also reads
            // back as null.
            e.printStackTrace();
            return null;
        }
        return null;
    }
}

/*
 * Keeps a profile's parameters as a list in memory and stores them in one text column through the
 * property-accessed csvParameters getter and setter. Loading calls the setter, which parses the
 * text with fromCsv into ParameterImpl objects. Saving reads the getter, which rebuilds the text
 * from the list with toCsv. The list is therefore the source of truth, and edits made through add,
 * remove or the parameter objects themselves are written on the next save.
 */
package amadeus.branch.profiles.impl;

import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.OperationsProfileOverride;
import amadeus.branch.profiles.Parameter;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.AttributeAccessor;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Hibernate caches this entity in the second-level cache without strict locking and never builds
 * lazy proxies for it; the organization_id column is left out of inserts and updates from here.
 */
@Entity(name="OperationsProfile")
@Table(name="OperationsProfiles")
@AttributeOverride (name="organization_id", column=@Column(name="organization_id", insertable=false, updatable=false))
@Cache (usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
@SuppressWarnings("unused")
public class OperationsProfileImpl extends AbstractDomainObject implements OperationsProfile {

    private final static long serialVersionUID = 1L;

    
    @Transient
    private List<Parameter> parameters = new ArrayList<Parameter>();
    
    // Property access makes Hibernate go through the getter and setter below instead of this
    // field, which keeps the text and the list in step.
    @AttributeAccessor("property")
    private String csvParameters;
    
    // Rebuilds the text from the list on every call; an empty or null list gives an empty string,
    // never null, as the not-null column requires.
    @Column (name="xmlparameters", nullable=false)
    public String getCsvParameters() {
        csvParameters = toCsv(parameters);
        return csvParameters;
    }
    
    // Replaces the whole list; null text gives an empty list.
    @Column ( name = "xmlparameters", nullable = false )
    public void setCsvParameters(String xmlParameters) {
        this.csvParameters = xmlParameters;
        parameters = fromCsv(xmlParameters);
    }

    // Writes one record per parameter as name, override and value joined by commas. Each record
    // ends with the two characters backslash and n, not a real line break. Example: tip, SITE, 10
    // gives tip,SITE,10 followed by backslash-n; a null override is written as null.
    public static String toCsv(List<Parameter> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (Parameter param : parameters) {
                sb.append(param.getName() + "," + param.getOverride() + "," + param.getValue() + "\\n");
            }
        }
        return sb.toString();
    }

    public static List<Parameter> fromCsv(String pcsv) {
        List<Parameter> parameters = new ArrayList<Parameter>();
        if (pcsv != null) {
            // Escaped breaks become real ones and carriage returns are dropped before the split,
            // so Windows line ends parse like plain ones; blank lines are then skipped.
            final CharSequence nl1 = "\\n";
            final CharSequence nl2 = "\n";
            final CharSequence nl3 = "\r";
            final CharSequence nl4 = "";
            String csv = pcsv.replace(nl1, nl2).replace(nl3, nl4);
            final String[] lines = csv.split("\n");
            for (String line : lines) {
                if (line != null && StringUtils.trimToNull(line) != null) {
                    final int firstComma = line.indexOf(',');
                    final int secondComma = line.indexOf(',', firstComma +1);
                    // A line with fewer than two commas is the tail of a value that held a
                    // line break; it is joined back onto the value of the parameter before it.
                    if (secondComma < 0) {
                        if (!parameters.isEmpty()) {
                            final Parameter last = parameters.get(parameters.size() - 1);
                            last.setValue(last.getValue() + "\n" + line);
                        }
                        continue;
                    }
                    // For tip,SITE,10 the commas sit at indexes 3 and 8, which gives the name tip,
                    // the override SITE and the value 10.
                    final String name = line.substring(0, firstComma);
                    // The override field is read from the text between the first two commas;
                    // text that names no override (e.g. "null") gives NONE.
                    OperationsProfileOverride override;
                    try {
                        override = OperationsProfileOverride.valueOf(line.substring(firstComma + 1, secondComma));
                    } catch (IllegalArgumentException exc) {
                        override = OperationsProfileOverride.NONE;
                    }
                    // Everything after the second comma is the value, so values may hold commas
                    // but names must not.
                    final String value = line.substring(secondComma + 1);
                    final Parameter param = new ParameterImpl(name, value, override);
                    parameters.add(param);
                }
            }
        }
        return parameters;
    }
    
    @Override
    public Parameter[] getParameters() {
        // A missing list is re-parsed from the stored text.
        if (parameters == null && csvParameters != null) {
            parameters = fromCsv(csvParameters);
        }
        // Returns a new array on each call; changing the array leaves the list alone, but its
        // elements are the live parameter objects.
        return parameters.toArray(new Parameter[parameters.size()]);
    }

    @Override
    public void addParameter(Parameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<Parameter>();
        }
        // Only ParameterImpl instances are accepted; any other Parameter fails the cast with
        // ClassCastException.
        parameters.add((ParameterImpl)parameter);
    }

    @Override
    public Parameter makeParameter() {
        return new ParameterImpl();
    }
    
    @Override
    public void removeParameter(Parameter parameter) {
        if (parameters != null) {
            // ParameterImpl keeps Object.equals, so only the same instance is removed, not one
            // with equal fields.
            parameters.remove(parameter);
        }
    }
    
    @Override
    public void removeAllParameters() {
        parameters.clear();
    }

    @Override
    public Parameter getParameter(String name) {
        Parameter result = null;
        // Returns the first parameter whose name matches, or null when none does.
        for (int i=0; i<parameters.size(); i++) {
            if (parameters.get(i).getName().equals(name)) {
                result = parameters.get(i);
                break;
            }
        }
        return result;
    }

}

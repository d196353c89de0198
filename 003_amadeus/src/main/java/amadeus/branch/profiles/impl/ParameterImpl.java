/*
 * Holds one profile parameter and maps it for JAXB XML binding: the name as the attribute key, the
 * override as the attribute override and the value as the element text.
 */
package amadeus.branch.profiles.impl;

import amadeus.branch.profiles.OperationsProfileOverride;
import amadeus.branch.profiles.Parameter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name="param")
@SuppressWarnings("unused")
public class ParameterImpl implements Parameter {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    
    /**
     * Leaves name and value null and override NONE; makeParameter creates parameters through this
     * constructor.
     */
    public ParameterImpl() {
        
    }
    
    public ParameterImpl(String name, String value, OperationsProfileOverride override) {
        this.name = name;
        this.value = value;
        this.override = override;
    }
    
    @Override
    public void setName (String name) {
        this.name = name;
    }
    
    @Override
    public void setValue (String value) {
        this.value = value;
    }
    
    @Override
    public void setOverride (OperationsProfileOverride override) {
        this.override = override;
    }
    
    /**
     * Field initializers run before any constructor body, so this default applies despite sitting
     * below the constructors. The three-argument constructor then overwrites it, even with null.
     */
    private OperationsProfileOverride override = OperationsProfileOverride.NONE;
    
    @Override
    @XmlAttribute(name="key")
    public String getName () {
        return name;
    }
    
    @Override
    @XmlAttribute(name="override")
    public OperationsProfileOverride getOverride () {
        return override;
    }
    
    @Override
    @XmlValue
    public String getValue () {
        return value;
    }

}

package amadeus.branch.impl;

import amadeus.branch.Macro;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * A macro text whose placeholders can be filled with parameters.
 */

@Entity(name = "Macro")
@Table(name = "Macros")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class MacroImpl extends AbstractDomainObject implements Macro {

    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The macro string */
    @Column(name = "macro")
    private String macro;

    public MacroImpl() {
        super();
    }

    /* (non-Javadoc)
     * @see amadeus.branch.Macro#getMacro()
     */
    @Override
    public String getMacro() {
        return macro;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.Macro#setMacro(java.lang.String)
     */
    @Override
    public void setMacro(String macro) {
        this.macro = macro;
    }

    /**
     * Substitute the parameters, if any, inside the macro.     
     */
    @Override
    public String applyParameters(Object[] params) {
        String result = macro;
        // MessageFormat runs only when there is a pattern and at least one parameter, so a macro
        // used without parameters is returned verbatim. Quotes and braces in it are then not
        // interpreted, and a null macro stays null.
        if (macro != null && params != null && params.length != 0) {
            // The macro is read as a MessageFormat pattern: "{0}" takes params[0], and a single
            // quote escapes text. For example "Table {0}" with {5} gives "Table 5".
            result = MessageFormat.format(macro, params);
        }
        return result;
    }
}

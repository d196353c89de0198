/*
 * Service permission subject that eagerly loads its list of offered actions and resolves its
 * stored class name to a business service class.
 */
package amadeus.permissions.impl;

import amadeus.common.BusinessService;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServicePermissionSubject;

import java.text.MessageFormat;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SecondaryTable;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity(name = "ServicePermissionSubject")
@Table(name = "PermissionSubjects", catalog = "amadeus")
@SecondaryTable(name = "ServicePermissionSubjectActions", catalog = "amadeus")
@Proxy(lazy = false)
public class ServicePermissionSubjectImpl extends AbstractPermissionSubjectImpl implements ServicePermissionSubject
{

    /**
     * Loaded eagerly with the subject, so the actions are usable after the session closes.
     */
    @OneToMany(fetch = FetchType.EAGER, targetEntity = ServiceActionImpl.class)
    @JoinColumn(name = "permissionsubject_id")
    private List<ServiceAction> actions;

    public ServicePermissionSubjectImpl()
    {
    }

    public ServiceAction[] getAvailableActions()
    {
        // An empty list yields null rather than an empty array, so callers must check for null.
        if (actions.size() == 0) return null;
        return actions.toArray(new ServiceAction[actions.size()]);
    }

    public Class<? extends BusinessService> getType()
    {
        try
        {
            Class.forName(getClassName());
            // The cast is unchecked, so the class is not verified to implement BusinessService; a
            // missing class becomes an AmadeusConfigurationException.
            return (Class<? extends BusinessService>) Class.forName(getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new AmadeusConfigurationException("Invalid Configuration " + this.toString(), e);
        }

    }

    public String toString()
    {
        // Appends the action list's string to the inherited description.
        return super.toString() + MessageFormat.format("ServicePermissionSubjectImpl (actions={0}", this.actions.toString());
    }
}

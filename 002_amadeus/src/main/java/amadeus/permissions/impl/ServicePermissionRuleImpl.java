/*
 * Persists a service permission rule whose grants are a lazily loaded, cascaded list of
 * action-and-mode links. Grants are added by building a link through makeServiceRule with the
 * caller's organization, and removed by matching the action id. The two read methods flatten the
 * list into maps keyed by action or by action name. The subject is looked up on demand by its
 * stored id.
 */
package amadeus.permissions.impl;

import amadeus.common.ApplicationContext;
import amadeus.permissions.Permission;
import amadeus.permissions.ServiceAccessMode;
import amadeus.permissions.ServiceAction;
import amadeus.permissions.ServiceActionsForRules;
import amadeus.permissions.ServicePermissionRule;
import amadeus.permissions.ServicePermissionSubject;
import amadeus.permissions.impl.mgr.PermissionSubjectManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity(name = "ServicePermissionRule")
@Table(name = "ServicePermissionRules")
public class ServicePermissionRuleImpl extends AbstractPermissionRule implements ServicePermissionRule
{
    @OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.LAZY, targetEntity = ServiceActionsForRulesImpl.class)
    @JoinColumns(
    { @JoinColumn(name = "servicepermissionrule_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private List<ServiceActionsForRules> servicerules = null;

    public ServicePermissionRuleImpl(int organizationId, ServicePermissionSubject subject, Permission permission)
    {
        // Organization, subject id and permission are stored through the inherited setters; a null
        // subject throws NullPointerException.
        setOrganizationId(organizationId);
        setPermissionsubjectId(subject.getId());
        setPermission(permission);
    }

    public ServicePermissionRuleImpl()
    {

    }

    public ServicePermissionSubject getSubject()
    {
        return (ServicePermissionSubject) PermissionSubjectManagerImpl.getInstance().findId(this.getPermissionsubjectId());
    }

    public Map<ServiceAction, ServiceAccessMode> getEnabledActions()
    {
        Map<ServiceAction, ServiceAccessMode> ret = new HashMap<ServiceAction, ServiceAccessMode>();
        // If two links share an action, the later one in list order sets the mode in the map.
        for (ServiceActionsForRules safrule : this.servicerules)
        {
            ret.put(safrule.getServiceAction(), safrule.getServiceAccessMode());
        }
        return ret;
    }

    public Map<String, ServiceAction> getEnabledActionsName()
    {
        Map<String, ServiceAction> ret = new HashMap<String, ServiceAction>();
        // Keyed by action name, so actions with the same name collapse to the last one in list
        // order.
        for (ServiceActionsForRules safrule : this.servicerules)
        {
            ret.put(safrule.getServiceAction().getActionName(), safrule.getServiceAction());
        }
        return ret;
    }

    public void addServicePermission(ApplicationContext appctx, ServiceAction serviceAction, ServiceAccessMode accessMode)
    {
        // The list is null on a new rule until first use, so it is created here before adding.
        if (servicerules == null)
        {
            servicerules = new ArrayList<ServiceActionsForRules>();
        }
        ServiceActionsForRules tmp = new ServiceActionsForRulesImpl();
        // No duplicate check is made; adding the same action twice yields two links.
        this.servicerules.add(tmp.makeServiceRule(appctx.getOrganizationId(), serviceAction, accessMode, this));

    }

    public void removeServicePermission(ApplicationContext appctx, ServiceAction serviceAction, ServiceAccessMode accessMode)
    {
        ServiceActionsForRules toremove = null;
        for (ServiceActionsForRules safrule : this.servicerules)
        {
            // Matching uses the action id only, so accessMode is ignored: with two links for
            // action id 5, the first one in list order is removed whatever mode is passed.
            if (safrule.getServiceAction().getId() == serviceAction.getId())
            {
                toremove = safrule;
                break;
            }
        }
        if(toremove != null) this.servicerules.remove(toremove);
    }

}

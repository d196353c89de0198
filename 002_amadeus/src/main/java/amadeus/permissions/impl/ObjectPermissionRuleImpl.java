/*
 * Persists a rule granting a permission on an object subject. Allowed access modes are kept as a
 * bit mask in an int column, and criteria as a string column. The string is parsed into a
 * transient CollectionsAllPermissionCriteria on first use. Each add or remove then writes the
 * collection's toString back to the column, so the column reflects the last change made here.
 */
package amadeus.permissions.impl;

import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.permissions.ObjectAccessMode;
import amadeus.permissions.ObjectPermissionRule;
import amadeus.permissions.ObjectPermissionSubject;
import amadeus.permissions.Permission;
import amadeus.permissions.PermissionCriteria;
import amadeus.permissions.PermissionOperator;
import amadeus.permissions.impl.mgr.PermissionSubjectManagerImpl;
import amadeus.permissions.mgr.PermissionCriteriaManager;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity(name = "ObjectPermissionRule")
@Table(name = "ObjectPermissionRules")
public class ObjectPermissionRuleImpl extends AbstractPermissionRule implements ObjectPermissionRule
{

    /**
     * Bit n is set when the mode with ordinal n is allowed; for example a mode with ordinal 2
     * contributes 1 << 2 = 4.
     */
    @Column(name = "objectaccessmode", nullable = false)
    private int objectaccessmode;
    @Column(name = "criteriaoperator", nullable = true)
    private String criteriaoperator;

    /**
     * Not persisted; rebuilt from criteriaoperator by getCriterias, so only the column survives a
     * save.
     */
    @Transient
    private amadeus.permissions.impl.CollectionsAllPermissionCriteria criterias = null;

    public ObjectPermissionRuleImpl()
    {
    }

    public ObjectPermissionRuleImpl(int organizationId, ObjectPermissionSubject subject, Permission permission)
    {
        setOrganizationId(organizationId);
        setPermissionsubjectId(subject.getId());
        setPermission(permission);
        // New rules start with the CREATE and DELETE bits set and no others.
        objectaccessmode = (1 << ObjectAccessMode.CREATE.ordinal()) | (1 << ObjectAccessMode.DELETE.ordinal());
    }

    private CollectionsAllPermissionCriteria getCriterias()
    {
        if (criterias == null)
        {
            criterias = new CollectionsAllPermissionCriteria(this.criteriaoperator);
        }
        return criterias;
    }

    public void addPermissionCriteria(PermissionCriteria criteria)
    {
        getCriterias().merge(criteria);
        // Keeps the persisted column in step with the merged collection; without it the merge
        // would be lost on save.
        criteriaoperator = getCriterias().toString();
    }

    public ObjectAccessMode[] getAccessMode()
    {
        // Modes are listed in the fixed order CREATE, DELETE, READ, UPDATE, NONE, whatever their
        // ordinals; NONE is tested like any other bit.
        List<ObjectAccessMode> tmpList = new ArrayList<ObjectAccessMode>();
        if ((objectaccessmode & (1 << ObjectAccessMode.CREATE.ordinal())) != 0)
        {
            tmpList.add(ObjectAccessMode.CREATE);
        }
        if ((objectaccessmode & (1 << ObjectAccessMode.DELETE.ordinal())) != 0)
        {
            tmpList.add(ObjectAccessMode.DELETE);
        }
        if ((objectaccessmode & (1 << ObjectAccessMode.READ.ordinal())) != 0)
        {
            tmpList.add(ObjectAccessMode.READ);
        }
        if ((objectaccessmode & (1 << ObjectAccessMode.UPDATE.ordinal())) != 0)
        {
            tmpList.add(ObjectAccessMode.UPDATE);
        }
        if ((objectaccessmode & (1 << ObjectAccessMode.NONE.ordinal())) != 0)
        {
            tmpList.add(ObjectAccessMode.NONE);
        }
        return tmpList.toArray(new ObjectAccessMode[tmpList.size()]);
    }

    public PermissionCriteria[] getPermissionCriterias()
    {
        return new PermissionCriteria[0];
    }

    public ObjectPermissionSubject getSubject()
    {
        return (ObjectPermissionSubject) PermissionSubjectManagerImpl.getInstance().findId(this.getPermissionsubjectId());
    }

    public PermissionCriteria makePermissionCriteria(ApplicationContext appctx, PermissionOperator operand, String criteria)
    {
        PermissionCriteriaManager mgr = (PermissionCriteriaManager) ApplicationController.getInstance().getBusinessService(appctx, "PermissionCriteriaManager");
            // The criteria is only created here, not attached to this rule; pass it to
            // addPermissionCriteria to store it.
            return mgr.newInstance(operand, criteria);
    }

    public void removePermissionCriteria(PermissionCriteria criteria)
    {
        getCriterias().remove(criteria);
        criteriaoperator = getCriterias().toString();
    }

    public void setAccessMode(ObjectAccessMode[] accessMode)
    {
        // Bits are only ORed in, never cleared, so modes already set, including the initial CREATE
        // and DELETE, stay set; an empty array changes nothing.
        for (ObjectAccessMode mode : accessMode) {
          objectaccessmode = objectaccessmode | (1 << mode.ordinal());
        }
    }
}

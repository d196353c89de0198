/*
 * Persists a waiter of an organization and links the waiter to a person, an operations profile, a
 * role and a team. Each link is stored twice: as a plain id column that is written, and as a lazy
 * association over the same columns marked read-only. Each setter updates both. Extra settings
 * live in a transient Parameter list that is mirrored into the CSV column "parameters". Every
 * change to the list rewrites the CSV, and readers parse the CSV first when the list is still
 * empty.
 */
package amadeus.branch.impl;

import amadeus.branch.Waiter;
import amadeus.branch.WaiterRole;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.branch.profiles.impl.ParameterImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "Waiter")
@Table(name = "Waiters")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class WaiterImpl extends AbstractDomainObject implements
                                                     Waiter {

    private static final long serialVersionUID = 1L;

    /**
     * Persisted in a one-character column through Hibernate's yes_no type, which stores true as
     * 'Y' and false as 'N'.
     */
    @Column(name="master", length=1)
    @Type(type = "yes_no")
    private boolean master;

    /**
     * Written column for the profile link; the profile field below reads through the same column
     * and cannot write it.
     */
    @Column(name = "profile_id", nullable=true)
    private Integer profileId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = OperationsProfileImpl.class, optional=true)
    @JoinColumns(value = {
        @JoinColumn(name = "profile_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private OperationsProfile profile;

    @Column(name = "person_id", nullable=false)
    private int personId;
    
    @Column(name = "waiterrole_id", nullable=true)
    private Integer waiterRoleId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterRoleImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name = "waiterrole_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private WaiterRole waiterRole;
    
    @Column(name="waiterteam1_id", nullable=true)
    private Integer waiterTeamId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name = "waiterteam1_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private WaiterTeam waiterteam = null;
    
    /**
     * Column is non-null, so -1 is stored until a drawer number is set.
     */
    @Column(name = "drawer", nullable = false)
    private Integer drawer = -1;

    /**
     * Nullable; a waiter without a value reports 0 from getProvisionPercent.
     */
    @Column(name="provision_percent")
    private Long      provisionPercent;
    
    /**
     * MessageFormat formats numeric arguments with the default locale's grouping, so an id of 1234
     * may show as "1,234".
     */
    @Override
    public String toString(){
        return MessageFormat.format("Waiter (id={0}, number={1}, name={2})",
                                    new Object[]{
                                        this.getId(), 
                                        this.getNumber(),
                                        this.getName()
                                    });
    }
    
    /**
     * CSV form of the parameter list, as persisted.
     */
    @Column(name = "parameters", nullable=true)
    private String parameters;

    @Override
    public OperationsProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(OperationsProfile profile) {
        // A null profile clears the id column as well as the association.
        this.profileId = profile != null ? profile.getId() : null;
        this.profile = profile;
    }

    @Override
    public boolean isMasterWaiter() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    /**
     * Reads the person through NaturalPersonDao on every call; the waiter keeps only the id, never
     * the object.
     */
    @Override
    public NaturalPerson getPerson(ApplicationContext ctx) {
        return (NaturalPerson) NaturalPersonDao
            .getInstance()
            .read(ctx, personId);
    }

    @Override
    public Integer getPersonId(){
        return this.personId;
    }
    
    /**
     * Stores only the id, so the person must be non-null and already carry its id.
     */
    @Override
    public void setPerson(NaturalPerson person) {
        this.personId = person.getId();
    }
    
    @Override
    public WaiterRole getWaiterRole(){
        return this.waiterRole;
    }
    
    /**
     * Keeps the role id column in step with the association, since only the column is written.
     */
    @Override
    public void setWaiterRole(WaiterRole role){
        this.waiterRoleId = role != null ? role.getId() : 0;
        this.waiterRole = role;
    }
    
    @Override
    public WaiterTeam getTeam(){
        return this.waiterteam;
    }
    
    @Override
    public void setTeam(WaiterTeam waiterteam){
        this.waiterTeamId = waiterteam != null ? waiterteam.getId() : null;
        this.waiterteam = waiterteam;
    }

    /**
     * Working copy of the parameters; it is not persisted itself, only through its CSV form in
     * "parameters".
     */
    @Transient
    private List<Parameter> parameterList = new ArrayList<Parameter>();

    /**
     * Rebuilds the CSV from the list on every call and stores the result in the column field
     * before returning it.
     */
    protected String getParameters() {
        parameters = OperationsProfileImpl.toCsv(this.parameterList);
        return parameters;
    }

    /**
     * Keeps the CSV column and the parsed list in step when the column value is set through this
     * method.
     */
    protected void setParameters(String parameters) {
        this.parameters = parameters;
        this.parameterList = OperationsProfileImpl.fromCsv(parameters);
    }

    /**
     * An empty list with a non-null column is taken as not yet parsed and read from the column.
     */
    private void readParameterList() {
        if (this.parameterList.isEmpty() && this.parameters != null) {
            this.parameterList = OperationsProfileImpl.fromCsv(this.parameters);
        }
    }

    @Override
    public void addParameter(Parameter param) {
        // A freshly loaded waiter has only the stored CSV, so the list is read from it first; a
        // parameter of the same name is replaced.
        readParameterList();
        // Replacement matches names exactly, and the name of each stored parameter must be
        // non-null.
        this.parameterList.removeIf(p -> p.getName().equals(param.getName()));
        this.parameterList.add(param);
        this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
    }

    @Override
    public Parameter makeParameter() {
        return new ParameterImpl();
    }

    /**
     * Uses the parameter's equals to find it; when there is no match, neither the list nor the CSV
     * changes.
     */
    @Override
    public void removeParameter(Parameter param) {
        if (this.parameterList.contains(param)) {
            this.parameterList.remove(param);
            this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
        }
    }

    /**
     * Clears the list and writes the CSV of an empty list into the column.
     */
    @Override
    public void removeAllParameters() {
        this.parameterList.clear();
        this.parameters = OperationsProfileImpl.toCsv(this.parameterList);
    }

    /**
     * Returns a new array, so changing the array does not change the waiter's parameters.
     */
    @Override
    public Parameter[] getAllParameters() {
        readParameterList();
        return this.parameterList.toArray(new Parameter[this.parameterList.size()]);
    }

    /**
     * Unlike the replacement in addParameter, this lookup ignores case, and the first match in
     * list order is returned; a null name gives null.
     */
    @Override
    public Parameter getParameter(String name) {
        readParameterList();
        if (name != null && this.parameterList != null) {
            for (Parameter p : this.parameterList) {
                if (name.equalsIgnoreCase(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public int getDrawerNumber() {
        return drawer;
    }

    @Override
    public void setDrawerNumber(int drawerNumber) {
        drawer = drawerNumber;
    }

    /**
     * Uses the same fields as equals so that equal objects get equal hashes; the team, the drawer
     * and the provision percent play no part in either. HashCodeBuilder requires both constants to
     * be odd and non-zero.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(1411494209, -1150262317)
                       .appendSuper(super.hashCode())
                       .append(this.waiterRoleId)
                       .append(this.profileId)
                       .append(this.personId)
                       .append(this.parameterList)
                       .append(this.parameters)
                       .append(this.master)
                       .append(this.waiterRole)
                       .append(this.profile)
                       .toHashCode();
    }

    /**
     * Two waiters are equal only if the superclass equality holds and the ids, parameters, master
     * flag, role and profile all match.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof WaiterImpl)) {
            return false;
        }
        WaiterImpl rhs = (WaiterImpl) object;
        return new EqualsBuilder()
                       .appendSuper(super.equals(object))
                       .append(this.waiterRoleId, rhs.waiterRoleId)
                       .append(this.profileId, rhs.profileId)
                       .append(this.personId, rhs.personId)
                       .append(this.parameterList, rhs.parameterList)
                       .append(this.parameters, rhs.parameters)
                       .append(this.master, rhs.master)
                       .append(this.waiterRole, rhs.waiterRole)
                       .append(this.profile, rhs.profile)
                       .isEquals();
    }

    @Override
    public void setProvisionPercent(long percent) {
         provisionPercent = Long.valueOf(percent);
    }

    /**
     * A null value, meaning never set, is reported as 0.
     */
    @Override
    public long getProvisionPercent() {
         return provisionPercent != null ? provisionPercent.longValue() : 0L;
    }
}

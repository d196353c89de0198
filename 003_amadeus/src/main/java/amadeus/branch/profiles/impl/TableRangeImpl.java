/*
 * Links a text of table numbers to an operations profile, stored in the TableProfileAssociation
 * table and cached like the profile entity.
 */
package amadeus.branch.profiles.impl;

import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.TableRange;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name="TableRange")
@Table(name="TableProfileAssociation")
@Cache (usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
@SuppressWarnings("unused")
public class TableRangeImpl extends AbstractDomainObject implements TableRange {

    private final static long serialVersionUID = 1L;

    // The only writable mapping of profile_id; the relation below reads the same column.
    @Column (name="profile_id", nullable=true)
    private Integer profileId;
    
    // Joined on both profile id and organization, loaded lazily and never written, so assigning
    // this field alone would not change the stored link.
    @ManyToOne(fetch=FetchType.LAZY, targetEntity=OperationsProfileImpl.class, optional=true)
    @JoinColumns ( value = {
            @JoinColumn(name="profile_id", referencedColumnName="id", insertable=false, updatable=false),
            @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    } )
    private OperationsProfile profile;

    @Override
    public OperationsProfile getProfile () {
        return profile;
    }

    @Override
    public void setProfile (OperationsProfile profile) {
        // Keeps the written id in step with the object; a null profile clears both.
        this.profileId = profile != null ? profile.getId() : null;
        this.profile = profile;
    }

    // Free text; nothing here checks its format.
    @Column(name="tablenumbers", nullable=true)
    private String tableNumbers = null;

    @Override
    public String getTableNumbers () {
        return tableNumbers;
    }

    @Override
    public void setTableNumbers (String tableNumbers) {
        this.tableNumbers = tableNumbers;
    }
    
}

/*
 * Hibernate entity for archived monitoring states, stored in table MonitoringStateArchive with the
 * same fields and accessors as MonitoringStateObjectImpl. The terminal and organization ids are
 * plain writable columns. The Terminal and TableData associations are lazy, read-only views over
 * those columns. setSource writes both the terminal id and the association, and the date accessors
 * copy the Date in and out.
 */
package amadeus.branch.monitoring.impl;

import amadeus.branch.Terminal;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.TableDataImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.monitoring.MonitoringState;
import amadeus.branch.monitoring.MonitoringStateArchiveObject;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "MonitoringStateArchive")
@Table(name = "MonitoringStateArchive", uniqueConstraints = { @UniqueConstraint(columnNames = { "id", "organization_id" }) })
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class MonitoringStateArchiveObjectImpl implements MonitoringStateArchiveObject {

	private static final long serialVersionUID = 1L;

	// Optimistic locking counter that Hibernate checks and increments on each update, so a stale
	// copy fails to save instead of overwriting newer data.
	@Version
	@Column(name = "version")
	private int version;
	/**
	 * database id
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false)
	private Long id = 0L;
	

	// Writable organization column; the source join reuses it read-only, so this field alone
	// decides the stored organization.
	@Column(name = "organization_id", nullable = false)
	private Integer organizationId;
	
	// Writable terminal column; setSource fills it from the Terminal because the association below
	// cannot insert or update it.
	@Column(name = "terminal_id", nullable = false)
	private Integer sourceId;

	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
	@JoinColumns({
			@JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
			@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Terminal source = null;
	
	@Column(name = "statedatetime", nullable = false)
	private Date dateTime;
	
	// Stored as the constant's name, so renaming a MonitoringState constant leaves existing rows
	// with names that no longer map.
	@Enumerated(EnumType.STRING)
	@Column(name = "", nullable = false)
	private MonitoringState state;
	
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TableDataImpl.class)
	@JoinColumn(name = "tabledata_id", referencedColumnName = "id", insertable = false, updatable = false)
    private TableData tableData = null;	

    
    
    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Organization getOrganization() {
        // Resolves the Organization from the stored id through OrganizationProxy on each call
        // instead of holding a reference.
        return OrganizationProxy.getOrganization(this.organizationId);
    }

    public void setOrganization(Organization organization) {
        this.organizationId = organization.getId();
    }

    @Override
	public void setOrganizationId(int orgid) {
		this.organizationId=orgid;
	}
  
    @Override
	public Terminal getSource() {
		return source;
	}

	@Override
	public void setSource(Terminal monitor) {
		// A null Terminal clears both the id and the association; otherwise the id is taken from
		// the Terminal so the writable column matches.
		this.sourceId=monitor!=null?Integer.valueOf(monitor.getId()):null;
		this.source=monitor;
	}
    
    @Override
	public Date getDateTime() {
		// Returns a copy, so changing the result does not alter this entity; null stays null.
		return dateTime!=null?new Date(dateTime.getTime()):null;
	}
    
    @Override
    public void setDateTime(Date datetime) {
    	this.dateTime=datetime!=null?new Date(datetime.getTime()):null;
    }
    
    
    @Override
	public MonitoringState getState() {
		return state;
	}

    
    @Override
	public void setState(MonitoringState state) {
		this.state = state;
	}
	

	@Override
	public TableData getTableData() {
		return tableData;
	}

	@Override
	public void setTableData(TableData tableData) {
		this.tableData=tableData;
		
	}

   
}

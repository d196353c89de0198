/*
 * Persists one monitoring-state record in the MonitoringState table as a JPA/Hibernate entity,
 * holding the organization, the reporting terminal, the state time, the state value and a link to
 * table data. The terminal association is mapped read-only over terminal_id and organization_id,
 * so what gets stored is the plain sourceId and organizationId fields that the setters write.
 * Dates are defensively copied, and rows are kept in Hibernate's second-level cache with
 * non-strict read-write use.
 */
package amadeus.branch.monitoring.impl;

import amadeus.branch.Terminal;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.impl.TableDataImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.monitoring.MonitoringState;
import amadeus.branch.monitoring.MonitoringStateObject;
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

@Entity (name = "MonitoringState")
@Table (name = "MonitoringState", uniqueConstraints = { @UniqueConstraint (columnNames = {"id","organization_id"}) })
@Cache (usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy (lazy = true)
public class MonitoringStateObjectImpl implements MonitoringStateObject {

    private static final long serialVersionUID = 1L;

    // Version column Hibernate uses for optimistic locking; an update based on an outdated version
    // is rejected.
    @Version
    @Column (name = "version")
    private int version;

    // Assigned by the generator on persist; the 0L default is replaced then, and the table's
    // unique constraint combines it with organization_id.
    @Id @GeneratedValue (strategy = GenerationType.AUTO)
    @Column (name = "id", nullable = false)
    private Long id = 0L;

    @Column (name = "organization_id", nullable = false)
    private Integer organizationId;

    // Column that actually records the terminal; it is filled by setSource together with the
    // association.
    @Column (name = "terminal_id", nullable = false)
    private Integer sourceId;

    // Lazily loaded terminal joined on both id and organization_id; both join columns are neither
    // inserted nor updated through this field.
    @ManyToOne (fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
    @JoinColumns({
    	@JoinColumn (name="terminal_id", referencedColumnName="id", insertable=false, updatable=false),
    	@JoinColumn (name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private Terminal source = null;

    @Column(name = "statedatetime", nullable = false)
    private Date dateTime;

    @Enumerated (EnumType.STRING)
    @Column (name = "", nullable = false)
    private MonitoringState state;

    @ManyToOne (fetch = FetchType.LAZY, cascade = {}, targetEntity = TableDataImpl.class)
    @JoinColumn(name="tabledata_id", referencedColumnName="id", insertable=false, updatable=false)
    private TableData tableData = null;

    /**
	 * get id
	 */
	@Override
    public long getId() {
		return this.id;
	}

	/**
	 * set id
	 */
	@Override
    public void setId(long id) {
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Organization getOrganization() {
		// Looks the organization up through OrganizationProxy by the stored id; if that id is
		// still null, the unboxing throws NullPointerException.
		return OrganizationProxy.getOrganization (this.organizationId.intValue ());
	}

	/**
	 * Sets the organization by its id.
	 */
	public void  setOrganization (final Organization organization) {
		this.organizationId = organization.getId ();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOrganizationId(final int orgid) {
		this.organizationId = orgid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Terminal getSource() {
		return this.source;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSource(final Terminal monitor) {
		// Takes the id from the terminal, or null when the terminal is null, so the column and the
		// association field never disagree after this call.
		this.sourceId = (monitor != null  ? monitor.getId() : null);
		this.source = monitor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDateTime() {
		// Hands out a new Date so the caller cannot change the stored time.
		return (this.dateTime == null ? null : new Date(this.dateTime.getTime()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDateTime(final Date dateTime) {
		// Keeps its own copy of the given time; a null argument stores null.
		this.dateTime = (dateTime == null ? null : new Date(dateTime.getTime()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MonitoringState getState() {
		return this.state;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setState(final MonitoringState state) {
		this.state = state;
	}

	/**
	 * get table data
	 */
	@Override
    public TableData getTableData() {
		return this.tableData;
	}

	/**
	 * set table data
	 */
	@Override
    public void setTableData(final TableData tableData) {
		this.tableData = tableData;
	}
}

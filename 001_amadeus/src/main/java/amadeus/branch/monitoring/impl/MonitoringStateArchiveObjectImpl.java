/*
 * Persists one archived monitoring-state record as a JPA/Hibernate entity, holding the
 * organization, the reporting terminal, the time of the state, the state value and a link to table
 * data. The terminal association reuses the terminal_id and organization_id columns read-only, so
 * the stored link comes from the plain sourceId and organizationId fields that the setters fill.
 * Dates are copied on the way in and out, and rows sit in Hibernate's second-level cache with
 * non-strict read-write use.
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

@Entity (name = "MonitoringStateArchive")
@Table (name = "MonitoringStateArchive", uniqueConstraints = { @UniqueConstraint (columnNames = {"id","organization_id"}) })
@Cache (usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy (lazy = true)
public class MonitoringStateArchiveObjectImpl implements MonitoringStateArchiveObject {

    private static final long serialVersionUID = 1L;

    // Optimistic-lock counter maintained by Hibernate; a concurrent update carrying a stale value
    // fails instead of overwriting the row.
    @Version
    @Column (name = "version")
    private int version;

    // Generated on persist; the 0L default only holds until then, and the unique constraint pairs
    // it with organization_id.
    @Id @GeneratedValue (strategy = GenerationType.AUTO)
    @Column (name = "id", nullable = false)
    private Long id = 0L;

    @Column (name = "organization_id", nullable = false)
    private Integer organizationId;

    // The written column for the terminal link; setSource keeps it in step with the source field.
    @Column (name = "terminal_id", nullable = false)
    private Integer sourceId;

    // Read-only view of the terminal, matched on both its id and its organization; changing this
    // field alone does not change the stored columns.
    @ManyToOne (fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
    @JoinColumns({
    	@JoinColumn (name="terminal_id", referencedColumnName="id", insertable=false, updatable=false),
    	@JoinColumn (name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
    })
    private Terminal source = null;

    @Column (name = "statedatetime", nullable = false)
    private Date dateTime;

    @Enumerated (EnumType.STRING)
    @Column (name = "", nullable = false)
    private MonitoringState state;

    @ManyToOne (fetch = FetchType.LAZY, cascade = {}, targetEntity = TableDataImpl.class)
    @JoinColumn(name="tabledata_id", referencedColumnName="id", insertable=false, updatable=false)
    private TableData tableData = null;
    
    /**
	 *
	 * get id
	 */
	@Override
    public long getId() {
		return this.id;
	}

	/**
	 *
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
		// Resolves the organization through OrganizationProxy from the stored id; unboxing throws
		// NullPointerException if no organization id was ever set.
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
		// A null terminal also sets sourceId to null, so the written column and the association
		// field stay consistent.
		this.sourceId = (monitor != null  ? monitor.getId() : null);
		this.source = monitor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDateTime() {
		// Returns a copy, so callers cannot alter the entity's time through the returned object.
		return (this.dateTime == null ? null : new Date(this.dateTime.getTime()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDateTime(final Date dateTime) {
		// Stores a copy, so later changes to the caller's Date do not reach the entity.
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
	 *
	 * get table data
	 */
	@Override
    public TableData getTableData() {
		return this.tableData;
	}

	/**
	 *
	 * set table data
	 */
	@Override
    public void setTableData(final TableData tableData) {
		this.tableData = tableData;
	}

}

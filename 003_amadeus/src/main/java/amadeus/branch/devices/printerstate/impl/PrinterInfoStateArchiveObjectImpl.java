/*
 * Persists archived printer status intervals in the PrinterRuntimeInfoArchive table through a
 * JPA/Hibernate mapping. Unlike the live entity, it stores its own business date and Z count, set
 * through setBusinessDate and setZCount, so that each row keeps the day it belongs to. The printer
 * is mapped twice: printerId and organizationId are the columns that get written, while the lazy
 * printer association reads those same two columns. Rows use nonstrict read-write caching and are
 * loaded as lazy proxies.
 */
package amadeus.branch.devices.printerstate.impl;

import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.devices.printerstate.PrinterInfoStateArchiveObject;
import amadeus.branch.devices.printerstate.PrinterState;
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

@Entity(name = "PrinterRuntimeInfoArchive")
@Table(name = "PrinterRuntimeInfoArchive", uniqueConstraints = @UniqueConstraint(columnNames = {"id", "organization_id"}))
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class PrinterInfoStateArchiveObjectImpl implements PrinterInfoStateArchiveObject {

	private static final long serialVersionUID = 1L;

	// Optimistic-lock counter kept by the JPA provider; an update made against a stale version
	// fails.
	@Version
	@Column(name = "version")
	private int version;

	// Generated by the provider on insert; the table constraint makes it unique together with
	// organization_id.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false)
	private Long id = 0L;

	@Column(name = "organization_id", nullable = false)
	private Integer organizationId;

	@Column(name = "printerdevice_id", nullable = false)
	private Integer printerId;
	// Read-only view of the printerdevice_id and organization_id columns, loaded on first access;
	// writes go through printerId and organizationId, and setPrinter keeps them in step.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PrinterDeviceImpl.class)
	@JoinColumns({@JoinColumn(name = "printerdevice_id", referencedColumnName = "id", insertable = false, updatable = false),
					@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private PrinterDevice printer = null;

	@Column(name = "startdatetime", nullable = false)
	private Date startdateTime;

	@Column(name = "enddatetime", nullable = true)
	private Date enddateTime;

	@Enumerated(EnumType.STRING)
	@Column(name = "", nullable = false)
	private PrinterState state;

	// Stored per row, unlike the live entity, which reads these values from the organization.
	@Column(name = "zcount", nullable = false)
	private int zcount;

	@Column(name = "businessdate", nullable = true)
	private Date businessdate;

	@Column(name = "online", nullable = true)
	private Boolean online;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public Organization getOrganization() {
		// Not stored: each call looks up the organization by id through OrganizationProxy.
		return OrganizationProxy.getOrganization(organizationId);
	}

	public void setOrganizationId(int orgid) {
		this.organizationId = orgid;
	}

	public void setOrganization(Organization organization) {
		// Keeps only the id, so a null organization throws NullPointerException.
		this.organizationId = organization.getId();
	}

	@Override
	public PrinterDevice getPrinter() {
		return printer;
	}

	@Override
	public void setPrinter(PrinterDevice printer) {
		// Copies the printer's id into the written column, because the association itself is never
		// inserted or updated; passing null clears both.
		this.printerId = printer != null ? printer.getId() : null;
		this.printer = printer;
	}

	@Override
	public PrinterState getState() {
		return state;
	}

	@Override
	public void setState(PrinterState state) {
		this.state = state;
	}

	public void setZCount(int zcount) {
		this.zcount = zcount;
	}

	public void setBusinessDate(Date bdate) {
		this.businessdate = bdate;
	}

	@Override
	public Date getStartDateTime() {
		// Returns a copy so that callers cannot change the stored start time; the setter copies
		// for the same reason.
		return startdateTime != null ? new Date(startdateTime.getTime()) : null;
	}

	@Override
	public Date getEndDateTime() {
		return enddateTime;
	}

	@Override
	public void setStartDateTime(Date dateTime) {
		startdateTime = dateTime != null ? new Date(dateTime.getTime()) : null;
	}

	@Override
	public void setEndDateTime(Date dateTime) {
		enddateTime = dateTime;
	}

	@Override
	public void setOnline(boolean isOnline) {
		if (isOnline){
			online = true;
		} else {
			online = false;
		}
	}

	public boolean isOnline(){

		// The column is nullable; null reads as offline, so a row whose flag was never set counts
		// as false.
		return online != null ? online : false;
	}

	@Override
	public String toString() {
		return "PrinterInfoStateArchiveObjectImpl [id=" + id + ", organizationId=" + organizationId + ", printerId=" + printerId + ", startdateTime=" + startdateTime
				+ ", enddateTime=" + enddateTime + ", state=" + state + ", online=" + online + ", printer=" + printer + "]";
	}

	@Override
	public Date getBusinessdate() {
		return this.businessdate;
	}

	@Override
	public int getZCount() {
		return this.zcount;
	}

}

/*
 * Maps the current runtime state of a printer, handling ids, the printer join and dates the same
 * way as the archive record, but without z-count or business-date columns. Those two values are
 * read from the organization on every call, looked up by organizationId through OrganizationProxy.
 * They therefore follow the organization's present values rather than a stored snapshot, and they
 * need the organization id to be set first.
 */
package amadeus.branch.devices.printerstate.impl;

import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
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

/**
 * Rows are unique by id plus organization id. The nonstrict read-write second-level cache can
 * briefly serve a copy that is older than the last commit, and references may arrive as lazy
 * proxies.
 */
@Entity(name = "PrinterRuntimeInfo")
@Table(name = "PrinterRuntimeInfo", uniqueConstraints = {@UniqueConstraint(columnNames = {"id", "organization_id"})})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class PrinterInfoStateObjectImpl implements PrinterInfoStateObject {
    private static final long serialVersionUID = 1L;
    // JPA increments this on every update and rejects an update made from a stale copy.
    @Version
    @Column(name = "version")
    private int version;


    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", nullable = false)
    private Long id = 0l;

    @Column(name = "organization_id", nullable = false)
    private Integer organizationId;

    @Column(name = "printerdevice_id", nullable = false)
    private Integer printerId;

    // Read-only view over the printer and organization id columns: the composite join finds the
    // printer with that id in the same organization, and the two scalar fields alone decide what
    // is stored.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PrinterDeviceImpl.class)
    @JoinColumns(value = {@JoinColumn(name = "printerdevice_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private PrinterDevice printer = null;

    @Column(name = "startdatetime", nullable = false)
    private Date startdateTime;

    @Column(name = "enddatetime", nullable = true)
    private Date enddateTime;

    @Enumerated(EnumType.STRING)
    @Column(name = "", nullable = false)
    private PrinterState state;

    @Column(name = "online", nullable = true)
    private Boolean online;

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
        // A null organizationId makes the unboxing throw NullPointerException.
        return OrganizationProxy.getOrganization(organizationId.intValue());
    }

    @Override
    public void setOrganizationId(int orgid) {
        this.organizationId = orgid;
    }

    public void setOrganization(Organization organization) {
        this.organizationId = organization.getId();
    }

    @Override
    public PrinterDevice getPrinter() {
        return printer;
    }

    @Override
    public void setPrinter(PrinterDevice printer) {
        // Only printerId reaches the database, so it is refreshed here, and a null printer clears
        // it; organizationId must be set on its own.
        this.printerId = (printer != null ? printer.getId() : null);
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

    @Override
    public Date getStartDateTime() {
        // Copies are made on get and set, so callers never share the stored start Date; end times
        // are not copied.
        return (startdateTime != null ? new Date(startdateTime.getTime()) : null);
    }

    @Override
    public Date getEndDateTime() {
        return enddateTime;
    }

    @Override
    public void setStartDateTime(Date dateTime) {
        this.startdateTime = (dateTime != null ? new Date(dateTime.getTime()) : null);
    }

    @Override
    public void setEndDateTime(Date dateTime) {
        this.enddateTime = dateTime;
    }

    @Override
    public void setOnline(boolean isOnline) {
        if (isOnline) {
            online = Boolean.TRUE;
        } else {
            online = Boolean.FALSE;
        }
    }

    @Override
    public boolean isOnline() {
        // Treats a null column value as offline.
        return (online != null && online);
    }

    @Override
    public String toString() {
        return "PrinterInfoStateObjectImpl [id=" + id + ", organizationId=" + organizationId + ", printerId=" + printerId + ", startdateTime=" + startdateTime + ", enddateTime=" + enddateTime + ", state=" + state + ", online=" + online + ", printer=" + printer + "]";
    }

    @Override
    public Date getBusinessdate() {
        // Each call fetches the organization again, so two calls can return different dates if the
        // organization's business date changes in between.
        return getOrganization().getBusinessDate();
    }

    @Override
    public int getZCount() {
        return getOrganization().getZCount();
    }
}

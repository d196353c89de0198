/*
 * Maps one archived record of a printer's runtime state: its start and end times, the state value,
 * the online flag, and the z-count and business date stored with it. The organization and printer
 * are held as plain integer ids, and these are the columns actually written. The lazy printer
 * association reads those same two columns back and is used only for navigation. The organization
 * object is fetched through OrganizationProxy on each call rather than kept in a field.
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

/**
 * Rows are unique by the pair of id and organization id. Hibernate's second-level cache runs in
 * nonstrict read-write mode, so a cached copy may briefly lag behind a committed update.
 * References to this entity may be handed out as lazy proxies.
 */
@Entity(name = "PrinterRuntimeInfoArchive")
@Table(name = "PrinterRuntimeInfoArchive", uniqueConstraints = {@UniqueConstraint(columnNames = {"id", "organization_id"})})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class PrinterInfoStateArchiveObjectImpl implements PrinterInfoStateArchiveObject {
    private static final long serialVersionUID = 1L;
    // Optimistic lock counter kept by JPA: it rises on each update, and an update made from a copy
    // holding an older value fails instead of overwriting newer data.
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

    // Joined on both the printer id and the organization id, so the printer found is the one with
    // that id inside the same organization. Both join columns are non-insertable and
    // non-updatable, which leaves printerId and organizationId as the only values written.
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

    @Column(name = "zcount", nullable = false)
    private int zcount;

    @Column(name = "businessdate", nullable = true)
    private Date businessdate;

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
        // Unboxes organizationId, so calling this before an organization id is set throws
        // NullPointerException.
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
        // Keeps printerId in step with the association, because only printerId is persisted; a
        // null printer clears it. The organization half of the join is not set here and must be
        // set separately.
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

    public void setZCount(int zcount) {
        this.zcount = zcount;
    }

    public void setBusinessDate(Date bdate) {
        this.businessdate = bdate;
    }

    @Override
    public Date getStartDateTime() {
        // Returns a fresh copy, so a caller changing the returned Date leaves the stored start
        // time alone; the end-time accessors hand over the stored instance itself.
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
        // A null column value, as in a row never given an online flag, reads as offline.
        return (online != null && online);
    }

    @Override
    public String toString() {
        return "PrinterInfoStateArchiveObjectImpl [id=" + id + ", organizationId=" + organizationId + ", printerId=" + printerId + ", startdateTime=" + startdateTime + ", enddateTime=" + enddateTime + ", state=" + state + ", online=" + online + ", printer=" + printer + "]";
    }

    @Override
    public Date getBusinessdate() {
        return this.businessdate;
    }

    @Override
    public int getZCount() {
        return zcount;
    }
}

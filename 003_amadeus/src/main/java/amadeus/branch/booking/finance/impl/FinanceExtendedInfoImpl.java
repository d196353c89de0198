/*
 * Hibernate entity that maps a finance record to the FinanceExtendedInfo table under an embedded
 * composite key of record id and organization id. A new instance carries the marker id
 * Integer.MIN_VALUE. FinanceExtendedInfoOnSaveInterceptor looks for exactly that marker and
 * replaces it with the next per-organization number before the insert. The provider is held twice:
 * as the writable fsp_id column and as a lazy, read-only association joined on fsp_id and
 * organization_id, so its setter updates both. The booking time is copied on the way in and on the
 * way out.
 */
package amadeus.branch.booking.finance.impl;

import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.impl.FinancialServiceProviderImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "FinanceExtendedInfo")
@Table(name = "FinanceExtendedInfo")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class FinanceExtendedInfoImpl implements FinanceExtendedInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Optimistic-lock version kept by Hibernate; an update that carries a stale version is refused
     * instead of overwriting a newer row.
     */
    @Version
    @Column(name = "version")
    private int version;

    @EmbeddedId
    private final AmadeusPK pk;

    @Column(name = "bookdatetime", nullable = false)
    private Date bookDateTime;

    @Column(name = "account_id", nullable = false)
    private String accountId;

    /**
     * Only holder of fsp_id that Hibernate writes; the association below reads the same column but
     * is mapped insertable=false and updatable=false.
     */
    @Column(name = "fsp_id", nullable = false)
    private Integer financialServiceProviderId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = FinancialServiceProviderImpl.class)
    @JoinColumns({
            @JoinColumn(name = "fsp_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private FinancialServiceProvider financialserviceProvider;

    @Column(name = "text")
    private String data;

    @Column(name = "balance_pre", nullable = false)
    private Long balancePre = 0L;

    @Column(name = "balance_post", nullable = false)
    private Long balancePost = 0L;

    /**
     * The key starts with Integer.MIN_VALUE as its id; the on-save interceptor treats this value
     * as "not yet numbered" and assigns a real id.
     */
    public FinanceExtendedInfoImpl() {
        pk = new AmadeusPK();
        pk.setAmadeusId(Integer.MIN_VALUE);
    }

    @Override
    public int getId() {
        return pk.getAmadeusId();
    }

    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    @Override
    public Organization getOrganization() {
        // The organization is looked up through OrganizationProxy from the organization id stored
        // in the key, not loaded through a mapped association.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    public void setOrganization(Organization organization) {
        pk.setAmadeusOrganizationId(organization.getId());
    }

    @Override
    public Date getBookDateTime() {
        // Returns a copy; when no time has been set, the current time is returned without being
        // stored in the field.
        return bookDateTime != null ? new Date(bookDateTime.getTime()) : new Date();
    }

    @Override
    public void setBookDateTime(Date bookDateTime) {
        // A null argument is replaced by the current time, which keeps the non-null bookdatetime
        // column filled.
        this.bookDateTime = bookDateTime != null ? new Date(bookDateTime.getTime()) : new Date();
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public FinancialServiceProvider getFinancialServiceProvider() {
        return financialserviceProvider;
    }

    @Override
    public void setFinancialServiceProvider(FinancialServiceProvider financialserviceProvider) {
        // A null provider sets fsp_id to null as well, so the written id column and the
        // association stay in step.
        this.financialServiceProviderId = financialserviceProvider != null ? financialserviceProvider.getId() : null;
        this.financialserviceProvider = financialserviceProvider;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public long getBalancePre() {
        // Unboxes the Long field, which starts at 0, so a balance that was never set reads 0.
        return balancePre;
    }

    @Override
    public void setBalancePre(long balancePre) {
        this.balancePre = balancePre;
    }

    @Override
    public long getBalancePost() {
        return balancePost;
    }

    @Override
    public void setBalancePost(long balancePost) {
        this.balancePost = balancePost;
    }
}

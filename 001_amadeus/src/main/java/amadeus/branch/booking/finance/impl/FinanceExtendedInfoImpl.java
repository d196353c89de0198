/*
 * Persists one extended finance booking record, keyed by an id plus an organization id, with
 * booking time, account id, financial service provider link, free text and the balance before and
 * after. A new instance carries Integer.MIN_VALUE as its id. FinanceExtendedInfoOnSaveInterceptor
 * sees that marker when Hibernate saves the entity and replaces it with the next id for the
 * organization, so setOrganization must be called before saving. The provider is stored twice, as
 * a writable fsp_id value and as a read-only relation, and its setter keeps both in step. Dates
 * are copied in and out, so callers never share the stored Date.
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

@Entity( name = "FinanceExtendedInfo" )
@Table( name = "FinanceExtendedInfo" )
@Cache( usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE )
@Proxy( lazy = false )
public class FinanceExtendedInfoImpl implements FinanceExtendedInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Optimistic-lock counter maintained by Hibernate, so an update from a stale copy fails
     * instead of overwriting newer data.
     */
    @Version
    @Column( name = "version" )
    private int version;

    /**
     * Composite key of id and organization id; the reference is final, so only its contents
     * change, through setId and setOrganization.
     */
    @EmbeddedId
    private final AmadeusPK pk;

    @Column( name = "bookdatetime", nullable = false )
    private Date bookDateTime;

    @Column( name = "account_id", nullable = false )
    private String accountId;

    @Column( name = "fsp_id", nullable = false )
    private Integer financialServiceProviderId;

    /**
     * Read-only view of the provider, joined on fsp_id plus the key's organization_id; Hibernate
     * never writes these columns from this field, so financialServiceProviderId is the value that
     * gets stored.
     */
    @ManyToOne( fetch = FetchType.LAZY, targetEntity = FinancialServiceProviderImpl.class )
    @JoinColumns( value = {
            @JoinColumn( name = "fsp_id", referencedColumnName = "id", insertable = false, updatable = false ),
            @JoinColumn( name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false ) } )
    private FinancialServiceProvider financialserviceProvider;

    @Column( name = "text" )
    private String data;

    /**
     * Both balances start at 0, so a new record satisfies the not-null balance columns even when
     * no balance is set.
     */
    @Column( name = "balance_pre", nullable = false )
    private Long balancePre = 0L;

    @Column( name = "balance_post", nullable = false )
    private Long balancePost = 0L;

    public FinanceExtendedInfoImpl() {
        pk = new AmadeusPK();
        // Marks an id not yet assigned; the on-save interceptor generates an id only when it finds
        // exactly this value.
        pk.setAmadeusId( Integer.MIN_VALUE );
    }

    @Override
    public int getId() {
        return pk.getAmadeusId();
    }

    public void setId( final int id ) {
        pk.setAmadeusId( id );
    }

    @Override
    public Organization getOrganization() {
        // Resolves the organization from the key's organization id, which setOrganization must
        // already have set.
        return OrganizationProxy.getOrganization( pk.getAmadeusOrganizationId().intValue() );
    }

    public void setOrganization( final Organization organization ) {
        pk.setAmadeusOrganizationId( organization.getId() );
    }

    @Override
    public Date getBookDateTime() {
        // Returns a copy, or a fresh current time when nothing is stored; that fallback is not
        // written back into the field.
        return bookDateTime != null ? new Date( bookDateTime.getTime() ) : new Date();
    }

    @Override
    public void setBookDateTime( final Date bookDateTime ) {
        // A null argument stores the current time, so the not-null column always gets a value.
        this.bookDateTime = bookDateTime != null ? new Date( bookDateTime.getTime() ) : new Date();
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId( final String accountId ) {
        this.accountId = accountId;
    }

    @Override
    public FinancialServiceProvider getFinancialServiceProvider() {
        return financialserviceProvider;
    }

    @Override
    public void setFinancialServiceProvider( final FinancialServiceProvider financialserviceProvider ) {
        // Keeps the writable fsp_id column equal to the provider's id; a null provider clears both
        // the id and the relation.
        this.financialServiceProviderId = financialserviceProvider != null ? Integer.valueOf( financialserviceProvider.getId() ) : null;
        this.financialserviceProvider = financialserviceProvider;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData( final String data ) {
        this.data = data;
    }

    @Override
    public long getBalancePre() {
        return balancePre;
    }

    @Override
    public void setBalancePre( final long balancePre ) {
        this.balancePre = balancePre;
    }

    @Override
    public long getBalancePost() {
        return balancePost;
    }

    @Override
    public void setBalancePost( final long balancePost ) {
        this.balancePost = balancePost;
    }

}

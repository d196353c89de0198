/*
 * Persists a per-day tally of booked, drawn and corrected quantities for one terminal, sales
 * article and waiter within an organization, keyed by an id plus an organization id. Each relation
 * is mapped twice: as a writable int id column and as a read-only lazy join that reuses the key's
 * organization_id. The setters keep those id columns in step with the objects.
 * DDWeakCreditManagerImpl finds a row by organization, terminal, waiter, article and business
 * date, then adds to booked and drawn or compares them. The entity is cached with a read-only
 * strategy.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.booking.DDWeakCredit;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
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

@Entity( name = "DDWeakCredit" )
@Table( name = "DDWeakCredit" )
@Cache( usage = CacheConcurrencyStrategy.READ_ONLY )
public class DDWeakCreditImpl implements DDWeakCredit {

    private static final long serialVersionUID = 1L;

    @Version
    @Column( name = "version" )
    private int version;

    /**
     * Composite key; unlike FinanceExtendedInfoImpl, no unset-id marker is written here, so the id
     * is whatever AmadeusPK starts with until setId changes it.
     */
    @EmbeddedId
    private final AmadeusPK pk;

    /**
     * The day the tally belongs to; the manager matches rows by this value formatted as
     * yyyy-MM-dd.
     */
    @Column( name = "businessdate" )
    private Date businessdate;

    public DDWeakCreditImpl() {
        pk = new AmadeusPK();
    }

    /**
     * Running totals: addBookedDrawnWeakCredit adds to booked and drawn directly in the database,
     * and checkBookedDrawnWeakCredit passes only while booked is at least drawn plus the requested
     * count.
     */
    @Column( name = "booked" )
    private long booked;

    @Column( name = "drawn" )
    private long drawn;

    @Column( name = "correction" )
    private long correction;

    @Column( name = "dd_id", nullable = false )
    private int drinkdispenserId;

    /**
     * Read-only lazy join on dd_id and organization_id; drinkdispenserId carries the value
     * Hibernate writes.
     */
    @ManyToOne( fetch = FetchType.LAZY, targetEntity = TerminalImpl.class )
    @JoinColumns( value = { @JoinColumn( name = "dd_id", referencedColumnName = "id", insertable = false, updatable = false ),
            @JoinColumn( name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false ) } )
    private Terminal drinkdispenser = null;

    @Column( name = "article_id", nullable = false )
    private int articleId;

    @ManyToOne( fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class )
    @JoinColumns( value = { @JoinColumn( name = "article_id", referencedColumnName = "id", insertable = false, updatable = false ),
            @JoinColumn( name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false ) } )
    private SalesArticle article = null;

    @Column( name = "waiter_id", nullable = false )
    private int waiterId;

    @ManyToOne( fetch = FetchType.LAZY, targetEntity = WaiterImpl.class )
    @JoinColumns( value = { @JoinColumn( name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false ),
            @JoinColumn( name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false ) } )
    private Waiter waiter = null;

    /**
     * Both default to 0 so the not-null columns always get a value; no accessor in this class
     * changes them.
     */
    @Column( name = "event_id", nullable = false )
    private int eventId = 0;

    @Column( name = "debitor_id", nullable = false )
    private int debitorId = 0;


    @Override
    public int getId() {
        return pk.getId();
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
    public Date getBusinessdate() {
        // Returns a copy; businessdate must already be set, because null is not handled here.
        return new Date( businessdate.getTime() );
    }

    @Override
    public void setBusinessdate( final Date businessDate ) {
        // Copies the argument, so later changes by the caller do not alter the stored day; a null
        // argument is not accepted.
        businessdate = new Date( businessDate.getTime() );
    }

    @Override
    public long getBooked() {
        return booked;
    }

    @Override
    public void setBooked( final long booked ) {
        this.booked = booked;
    }

    @Override
    public long getDrawn() {
        return drawn;
    }

    @Override
    public void setDrawn( final long drawn ) {
        this.drawn = drawn;
    }

    @Override
    public long getCorrection() {
        return correction;
    }

    @Override
    public void setCorrection( final long correction ) {
        this.correction = correction;
    }

    @Override
    public Terminal getTerminal() {
        return drinkdispenser;
    }

    @Override
    public void setTerminal( final Terminal terminal ) {
        // A null terminal writes 0 to dd_id, so the not-null column still gets a value.
        drinkdispenserId = terminal != null ? terminal.getId() : 0;
        drinkdispenser = terminal;
    }

    @Override
    public SalesArticle getArticle() {
        return article;
    }

    @Override
    public void setArticle( final SalesArticle article ) {
        // Unlike the terminal and waiter setters, the article must not be null, because its id is
        // read directly.
        articleId = article.getId();
        this.article = article;
    }

    @Override
    public Waiter getWaiter() {
        return waiter;
    }

    @Override
    public void setWaiter( final Waiter waiter ) {
        // Same rule as setTerminal: a null waiter writes 0 to waiter_id.
        this.waiter = waiter;
        if ( this.waiter != null ) {
            waiterId = waiter.getId();
        }
        else {
            waiterId = 0;
        }
    }

}

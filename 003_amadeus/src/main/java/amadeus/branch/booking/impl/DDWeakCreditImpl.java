/*
 * Hibernate entity with a read-only cache, holding one day's weak-credit row for a drink dispenser
 * terminal, a waiter and a sales article, with booked, drawn and correction counts. Each related
 * object is stored twice: as an int id column that Hibernate writes, and as a lazy read-only
 * association joined on that column plus organization_id. Each setter therefore updates both. The
 * organization is taken from the embedded composite key through OrganizationProxy rather than
 * mapped. DDWeakCreditManagerImpl finds rows by organization, terminal, waiter, article and
 * business date to add to these counts or check them.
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

@Entity(name = "DDWeakCredit")
@Table(name = "DDWeakCredit")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY)
public class DDWeakCreditImpl implements DDWeakCredit {
    private static final long serialVersionUID = 1L;

    @Version
    @Column(name = "version")
    private int version;

    @EmbeddedId
    private final AmadeusPK pk;

    @Column(name = "businessdate")
    private Date businessdate;

    /**
     * DDWeakCreditManagerImpl changes booked and drawn with a native UPDATE that adds to the
     * stored values, not through these setters.
     */
    @Column(name = "booked")
    private long booked;

    @Column(name = "drawn")
    private long drawn;

    @Column(name = "correction")
    private long correction;

    /**
     * Id of the terminal that is written to the database; setTerminal stores 0 when it is given
     * null.
     */
    @Column(name = "dd_id", nullable = false)
    private int drinkdispenserId;

    /**
     * No id marker is set in the key, and FinanceExtendedInfoOnSaveInterceptor handles only
     * FinanceExtendedInfoImpl, so setId and setOrganization are what fill the key.
     */
    public DDWeakCreditImpl() {
        pk = new AmadeusPK();
    }

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns({
            @JoinColumn(name = "dd_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                    insertable = false, updatable = false) })
    private Terminal drinkdispenser = null;

    @Column(name = "article_id", nullable = false)
    private int articleId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
    @JoinColumns({
            @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                    insertable = false, updatable = false) })
    private SalesArticle article = null;

    @Column(name = "waiter_id", nullable = false)
    private int waiterId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns({
            @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                    insertable = false, updatable = false) })
    private Waiter waiter = null;

    /**
     * eventId and debitorId have no accessors in this class, so instances built through it store 0
     * in both columns.
     */
    @Column(name = "event_id", nullable = false)
    private int eventId = 0;

    @Column(name = "debitor_id", nullable = false)
    private int debitorId = 0;

    @Override
    public int getId() {
        return pk.getId();
    }

    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    @Override
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
    }

    public void setOrganization(Organization organization) {
        pk.setAmadeusOrganizationId(organization.getId());
    }

    /**
     * Both the getter and the setter copy the Date by calling getTime on it, so each needs a
     * non-null business date.
     */
    @Override
    public Date getBusinessdate() {
        return new Date(businessdate.getTime());
    }

    @Override
    public void setBusinessdate(Date businessdate) {
        this.businessdate = new Date(businessdate.getTime());
    }

    @Override
    public long getBooked() {
        return booked;
    }

    @Override
    public void setBooked(long booked) {
        this.booked = booked;
    }

    @Override
    public long getDrawn() {
        return drawn;
    }

    @Override
    public void setDrawn(long drawn) {
        this.drawn = drawn;
    }

    @Override
    public long getCorrection() {
        return correction;
    }

    @Override
    public void setCorrection(long correction) {
        this.correction = correction;
    }

    @Override
    public Terminal getTerminal() {
        return drinkdispenser;
    }

    @Override
    public void setTerminal(Terminal terminal) {
        // A null terminal stores 0 rather than null, because the id field is a primitive int.
        this.drinkdispenserId = terminal != null ? terminal.getId() : 0;
        this.drinkdispenser = terminal;
    }

    @Override
    public SalesArticle getArticle() {
        return article;
    }

    @Override
    public void setArticle(SalesArticle article) {
        // Needs a non-null article, because article.getId() is called without a check, unlike the
        // terminal and waiter setters.
        this.articleId = article.getId();
        this.article = article;
    }

    @Override
    public Waiter getWaiter() {
        return waiter;
    }

    @Override
    public void setWaiter(Waiter waiter) {
        this.waiter = waiter;
        // A null waiter maps to id 0, the same as setTerminal.
        if (this.waiter != null)
            this.waiterId = waiter.getId();
        else
            this.waiterId = 0;
    }
}

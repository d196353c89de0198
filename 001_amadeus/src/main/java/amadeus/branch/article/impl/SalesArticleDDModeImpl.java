/*
 * Persists one row of SalesArticleDDModes, tying a sales article, a menu card and a site to a
 * DDMode value and, optionally, to a terminal (dd) and a waiter (tapster). Each reference is kept
 * twice: once as a writable integer id column, and once as a lazy, read-only ManyToOne association
 * joined on that id plus the organization_id of the embedded key. Each reference setter writes
 * both, so they agree. A new instance starts with Integer.MIN_VALUE as its id.
 * SalesArticleDDModeOnSaveInterceptor looks for that value during save and replaces it with the
 * organization's next id.
 */
package amadeus.branch.article.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.DDMode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Rows may be held in Hibernate's second-level cache with non-strict read-write semantics.
 * lazy=false makes Hibernate hand out real instances of this entity instead of proxies.
 */
@Entity(name = "SalesArticleDDMode")
@Table(name = "SalesArticleDDModes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SalesArticleDDModeImpl implements SalesArticleDDMode {
    private static final long serialVersionUID = 1L;

    /**
     * Hibernate increments this counter on each update and checks it in the UPDATE statement, so
     * writing a stale copy fails instead of overwriting a newer row.
     */
    @Version
    @Column(name = "version")
    private int               version;

    /**
     * Key holding both the row id and the organization id; its organization_id column is also
     * reused by every join below.
     */
    @EmbeddedId
    private final AmadeusPK   pk;

    public SalesArticleDDModeImpl() {
        pk = new AmadeusPK();
        // Marks the row as not yet numbered; onSave in SalesArticleDDModeOnSaveInterceptor only
        // replaces an id equal to Integer.MIN_VALUE, so an id set through setId before saving is
        // kept as it is.
        pk.setAmadeusId(Integer.MIN_VALUE);
    }

    /**
     * Stored as a one-character Y or N column through Hibernate's yes_no type; new rows start
     * active.
     */
    @Type(type = "yes_no")
    @Column(name = "is_active", length = 1)
    private boolean                  active = true;

    @Column(name = "salesarticle_id", nullable = false)
    private Integer                  articleId;
    /**
     * Read-only view of articleId: insertable and updatable are false, so only articleId reaches
     * the database, and setArticle must be used to keep the two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
    @JoinColumns({
        @JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private SalesArticle             article;

    @Column(name = "menucard_id", nullable = false)
    private Integer                  menuCardId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
    @JoinColumns({
        @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private MenuCard                 menuCard;

    @Column(name = "site_id", nullable = false)
    private Integer                  siteId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
    @JoinColumns({@JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Site                     site;

    /**
     * Saved as the enum constant's name rather than its ordinal, so reordering DDMode constants
     * does not change the meaning of stored rows; defaults to NONE.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "ddmode", nullable = true)
    private DDMode ddMode = DDMode.NONE;

    /**
     * Null when no terminal is linked; setDD(null) clears both this id and dd.
     */
    @Column(name = "dd_id", nullable = true)
    private Integer                  ddId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns({
        @JoinColumn(name = "dd_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Terminal dd;

    /**
     * Mapped to the waiter_id column but exposed through getTapster and setTapster.
     */
    @Column(name = "waiter_id", nullable = true)
    private Integer                  tapsterId;
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns({
        @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Waiter tapster;

    @Override
    public int getId() {
        return pk.getId();
    }

    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    @Override
    public Organization getOrganization() {
        // Resolves the organization from the key's organization id through OrganizationProxy
        // rather than through a mapped association.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
    }

    public void setOrganization(Organization organization) {
        // Only the key changes. The organization has to be set before saving, because the save
        // hook reads it to choose which counter supplies the id.
        pk.setAmadeusOrganizationId(organization.getId());
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    @Override
    public SalesArticle getArticle() {
        return article;
    }

    public void setArticle(SalesArticle article) {
        // Requires a non-null article, since its id is read first; setMenuCard and setSite follow
        // the same rule, unlike setDD and setTapster.
        articleId = article.getId();
        this.article = article;
    }

    @Override
    public MenuCard getMenuCard() {
        return menuCard;
    }

    public void setMenuCard(MenuCard menuCard) {
        menuCardId = menuCard.getId();
        this.menuCard = menuCard;
    }

    @Override
    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        siteId = site.getId();
        this.site = site;
    }

    private void setDDMode(String mode) {
        System.out.println("test");
    }

    @Override
    public DDMode getDDMode() {
        return ddMode;
    }

    @Override
    public void setDDMode(DDMode mode) {
        this.ddMode = mode;
    }

    @Override
    public Terminal getDD() {
        return dd;
    }

    @Override
    public void setDD(Terminal dd) {
        // A null terminal stores a null dd_id, which the nullable column allows.
        ddId = dd != null ? dd.getId() : null;
        this.dd = dd;
    }

    @Override
    public Waiter getTapster() {
        return tapster;
    }

    @Override
    public void setTapster(Waiter tapster) {
        // Same pattern as setDD: a null waiter clears waiter_id together with the reference.
        tapsterId = tapster != null ? tapster.getId() : null;
        this.tapster = tapster;
    }

}

/*
 * Maps one row of the PluNumbers table: a PLU number with an optional alphacode, a price level, a
 * sales article and a PLU list, all scoped to one organization. Each link to another entity is
 * stored twice. One copy is a plain id column that Hibernate writes. The other is an eagerly
 * loaded, read-only association over the same column plus organization_id, so the setters update
 * both. Loading the class registers the on-save hook that fills in ids for unsaved instances.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PluList;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.persistency.AmadeusHibernateInterceptor;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "PluNumber")
@Table(name = "PluNumbers")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Proxy(lazy = false)
public class PluNumberImpl implements PluNumber {

    private static final long serialVersionUID = 1L;

    /**
     * Optimistic-lock version that starts at Integer.MIN_VALUE; Hibernate increments it on each
     * update.
     */
    @Version
    @Column(name = "version")
    private int version = -2147483648;

    /**
     * Defaults to 0; PluNumberManagerImpl.newInstance sets Integer.MIN_VALUE to mark a new,
     * unsaved row.
     */
    @Id
    @Column(name = "id", nullable = false)
    private Integer id = 0;

    /**
     * Only the organization id is persisted; getOrganization resolves it through OrganizationProxy
     * on every call.
     */
    @Column(name = "organization_id", nullable = false)
    private int organizationId;

    @Column(name = "number", nullable = false)
    private int number;

    @Column(name = "alphacode", nullable = true)
    private String alphacode;

    /**
     * Writable copy of article_id. The article association below maps the same column read-only,
     * so only this field reaches the database.
     */
    @Column(name = "article_id", nullable = false)
    private Integer articleId;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(organizationId);
    }

    @Override
    public void setOrganization(Organization org) {
        // org must be non-null, since only its id is read and kept.
        organizationId = org.getId();
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int number) {
        this.number = number;
    }


    /**
     * Joins on both article_id and organization_id, so an article is found only within the same
     * organization.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = SalesArticleImpl.class)
    @JoinColumns({
        @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private SalesArticle article = null;

    /**
     * Writable list column; it is null when the PLU number belongs to no list.
     */
    @Column(name = "list")
    private Integer pluListId;

    @ManyToOne(fetch = FetchType.EAGER, targetEntity = PluListImpl.class)
    @JoinColumns({
        @JoinColumn(name = "list", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PluList pluList;

    @Column(name = "pricelevel")
    private Integer priceLevel;

    @Override
    public SalesArticle getArticle() {
        return article;
    }

    @Override
    public void setArticle(SalesArticle article) {
        // The id is copied first so that the written article_id matches the loaded association;
        // this setter does not accept a null article because it reads its id.
        articleId = article.getId();
        this.article = article;
    }

    @Override
    public PluList getPluList() {
        return pluList;
    }

    @Override
    public void setPluList(PluList pluList) {
        // A null list clears the list column as well as the association.
        pluListId = (pluList != null) ? pluList.getId() : null;
        this.pluList = pluList;
    }

    @Override
    public Integer getPriceLevel() {
        return priceLevel;
    }

    @Override
    public void setPriceLevel(Integer priceLevel) {
        this.priceLevel = priceLevel;
    }

    @Override
    public String getAlphacode() {
        return alphacode;
    }

    @Override
    public void setAlphacode(String alphacode) {
        this.alphacode = alphacode;
    }

    static {
        // Runs once when the class is initialized, which happens before the first PluNumberImpl
        // instance exists, so the hook is in place before any save.
        AmadeusHibernateInterceptor.getInstance().register(PluNumberOnSaveInterceptor.getInstance());
    }
}

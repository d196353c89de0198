/*
 * Maps a recipe row that ties a sales article to a menu card and a site within one organization,
 * keyed by an embedded id and organization pair. Each reference is held twice: as an int column
 * that is written, and as a lazy many-to-one association joined on that column plus
 * organization_id, marked read-only so only the int is written. The setters fill both halves.
 * getSubSalesArticles looks up the recipe items for an article, menu card and site, falling back
 * to general recipes stored with zero ids, and selectSubSalesArticles runs each native query.
 */
package amadeus.branch.article.recipe.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.Recipe;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.util.List;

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

@Entity(name = "Recipe")
@Table(name = "Recipes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RecipeImpl implements amadeus.branch.article.Recipe {

    /**
     * Hibernate increments this on each update and rejects an update made from a stale copy.
     */
    @Version
    @Column(name = "version")
    private int version;

    /**
     * Holds both the recipe id and the organization id; the id and organization accessors read and
     * write its parts.
     */
    @EmbeddedId
    private final AmadeusPK pk = new AmadeusPK();

    @Column(name = "salesarticle_id", nullable = false)
    private int salesarticleId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
    @JoinColumns({
            // organization_id is part of the key, so each association resolves within the recipe's
            // own organization and never writes that column.
            @JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private SalesArticle salesarticle;

    @Column(name = "menucard_id", nullable = false)
    private int menuCardId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
    @JoinColumns({
            @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private MenuCard menuCard;

    @Column(name = "site_id", nullable = false)
    private int siteId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
    @JoinColumns({
            @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private Site site;

    public int getId() {
        return this.pk.getId();
    }

    public void setId(int id) {
        this.pk.setAmadeusId(id);
    }

    /**
     * Only the organization id is stored, so the organization is looked up through
     * OrganizationProxy on every call.
     */
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(this.pk.getAmadeusOrganizationId());
    }

    public void setOrganization(Organization organization) {
        // A null organization throws a NullPointerException here.
        this.pk.setAmadeusOrganizationId(organization.getId());
    }

    public SalesArticle getSalesArticle() {
        return this.salesarticle;
    }

    /**
     * Sets the id column and the cached association together, so the value written and the object
     * returned agree; a null article throws a NullPointerException.
     */
    public void setArticle(SalesArticle article) {
        this.salesarticleId = article.getId();
        this.salesarticle = article;
    }

    public MenuCard getMenuCard() {
        return this.menuCard;
    }

    public void setMenuCard(MenuCard menuCard) {
        this.menuCardId = menuCard.getId();
        this.menuCard = menuCard;
    }

    public Site getSite() {
        return this.site;
    }

    public void setSite(Site site) {
        this.siteId = site.getId();
        this.site = site;
    }

    // Falls back to recipes without menu card and/or site if none exist for the given combination.
    @SuppressWarnings("unchecked")
    public List<Object[]> getSubSalesArticles(ApplicationContext appctx, int salesarticleid, int menucardid, int siteid) {
        // The elapsed time is printed to standard output before each return that has a result.
        long start = System.currentTimeMillis();
        List<Object[]> result = selectSubSalesArticles(appctx, salesarticleid, menucardid, siteid);

        if (!result.isEmpty()) {
            long stop = System.currentTimeMillis();
            System.out.println("Recipe/getSubSalesArticles: " + (stop - start) + "ms");
            return result;
        }

        // For article 7, menu card 3 and site 2 the queries run as (7,3,2), then (7,0,2), then
        // (7,3,0), then (7,0,0), stopping at the first non-empty result. With menu card 0 this
        // step is skipped.
        if (menucardid != 0) {
            result = selectSubSalesArticles(appctx, salesarticleid, 0, siteid);

            if (!result.isEmpty()) {
                long stop = System.currentTimeMillis();
                System.out.println("Recipe/getSubSalesArticles: " + (stop - start) + "ms");
                return result;
            }
        }

        if (siteid != 0) {
            result = selectSubSalesArticles(appctx, salesarticleid, menucardid, 0);

            if (!result.isEmpty()) {
                long stop = System.currentTimeMillis();
                System.out.println("Recipe/getSubSalesArticles: " + (stop - start) + "ms");
                return result;
            }
        }

        // The all-zero query runs only when both ids are non-zero, since otherwise one of the
        // earlier queries already used menu card 0 and site 0. Its result is returned even when
        // empty.
        if ((menucardid != 0) && (siteid != 0)) {
            result = selectSubSalesArticles(appctx, salesarticleid, 0, 0);
            long stop = System.currentTimeMillis();
            System.out.println("Recipe/getSubSalesArticles: " + (stop - start) + "ms");
            return result;
        }

        // Reached only with an empty list, and without printing a time.
        return result;
    }

    /**
     * Uses only appctx and the arguments, not this recipe's fields, so any instance can serve the
     * lookup.
     */
    private List<Object[]> selectSubSalesArticles(ApplicationContext appctx, int salesarticleid, int menucardid, int siteid) {
        // Zero as an id means no menu card or site, so recipes stored with 0 are the general ones.
        // All three tables are filtered by the context's organization; each row is an Object[] of
        // the article id, count and unit.
        List<Object[]> result =
                appctx.getPersistencySession()
                        .createNativeQuery("SELECT SalesArticles.id, SalesArticleRecipeItems.count, SalesArticleRecipeItems.unit " +
                                "FROM Recipes, SalesArticleRecipeItems, SalesArticles " +
                                "WHERE Recipes.organization_id = :orgid " +
                                "AND Recipes.salesarticle_id = :articleid " +
                                "AND Recipes.menucard_id = :menuid " +
                                "AND Recipes.site_id = :siteid " +
                                "AND SalesArticleRecipeItems.organization_id = :orgid " +
                                "AND SalesArticleRecipeItems.recipe_id = Recipes.id " +
                                "AND SalesArticles.organization_id = :orgid " +
                                "AND SalesArticles.id = SalesArticleRecipeItems.salesarticle_id ")
                        .setParameter("orgid", appctx.getOrganization().getId())
                        .setParameter("articleid", salesarticleid)
                        .setParameter("menuid", menucardid)
                        .setParameter("siteid", siteid)
                        .list();

        return result;
    }
}

/*
 * Maps a row of the Recipes table that ties a sales article to a menu card and a site, and looks
 * up the articles that make up a recipe. Each link is stored twice: as an int id column that is
 * written, and as a lazily loaded read-only association joined on that id and organization_id.
 * getSubSalesArticles calls selectSubSalesArticles with progressively wider menu card and site
 * values until a query returns rows. The organization comes from pk for the entity itself, and
 * from the passed ApplicationContext for queries.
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

/**
 * Entity on table Recipes, keyed by AmadeusPK, which holds both id and organization id.
 */
@Entity (name = "Recipe")
@Table (name = "Recipes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RecipeImpl implements Recipe{

  // Optimistic lock counter; JPA increments it on each update and rejects a write made from a
  // stale copy.
  @Version
  @Column(name = "version")
  private int version;

  // Composite key holding id and organization id; the field is final, so setId and setOrganization
  // change its contents but never replace the object.
  @SuppressWarnings({"UnusedDeclaration"})
  @EmbeddedId
  private final AmadeusPK pk = new AmadeusPK();

  @Column(name = "salesarticle_id", nullable = false)
  private int salesarticleId;

  @ManyToOne (fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
  @JoinColumns ({
      @JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private SalesArticle salesarticle;


  // The fallback queries in getSubSalesArticles look for menucard_id 0, so 0 is the value the
  // broader recipe is matched on.
  @Column(name = "menucard_id", nullable = false)
  private int menuCardId;

  @ManyToOne (fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
  @JoinColumns ({
                    @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
                    @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
                })
  private MenuCard menuCard;


  @Column(name = "site_id", nullable = false)
  private int siteId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
  @JoinColumns ({
                    @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
                    @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
                })
  private Site site;


  public int getId () {
    return pk.getId();
  }
  public void setId (int id) {
    pk.setAmadeusId (id);
  }

  // Resolves the organization through OrganizationProxy from the id held in the key, since there
  // is no mapped organization association.
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
  }
  public void setOrganization (Organization organization) {
    pk.setAmadeusOrganizationId (organization.getId());
  }

  public SalesArticle getSalesArticle () {
    return salesarticle;
  }
  // Copies the id first, because the association's join columns are read only; a null article
  // throws NullPointerException, and the same holds for the menu card and site setters.
  public void setArticle (SalesArticle article) {
    this.salesarticleId = article.getId();
    this.salesarticle = article;
  }


  public MenuCard getMenuCard () {
    return menuCard;
  }
  public void setMenuCard (MenuCard menuCard) {
    this.menuCardId = menuCard.getId();
    this.menuCard = menuCard;
  }


  public Site getSite () {
    return site;
  }
  public void setSite (Site site) {
    this.siteId = site.getId();
    this.site = site;
  }

  // Returns rows of (article id, count, unit). With menucardid 5 and siteid 3, the queries run
  // with (5,3), then (0,3), then (5,0), then (0,0), stopping at the first that yields rows. With
  // menucardid 0 and siteid 3, the order is (0,3) and then (0,0). The elapsed time is printed to
  // standard output only on the returns inside the if blocks.
  @SuppressWarnings ({"unchecked"})
  public List<Object[]> getSubSalesArticles (ApplicationContext appctx, int salesarticleid, int menucardid, int siteid) {
    List<Object[]> result;
    long start = System.currentTimeMillis();

    result = selectSubSalesArticles(appctx, salesarticleid, menucardid, siteid);

    if (! result.isEmpty ()) {
      long stop = System.currentTimeMillis();
      System.out.println ("Recipe/getSubSalesArticles: " + (stop - start) + "ms");

      return result;
    }

    // Fall back to the recipe without menu card, then without site, then without both
    if (menucardid != 0) {
      result = selectSubSalesArticles(appctx, salesarticleid, 0, siteid);

      if (! result.isEmpty ()) {
        long stop = System.currentTimeMillis();
        System.out.println ("Recipe/getSubSalesArticles: " + (stop - start) + "ms");

        return result;
      }
    }

    if (siteid != 0) {
      result = selectSubSalesArticles(appctx, salesarticleid, menucardid, 0);

      if (! result.isEmpty ()) {
        long stop = System.currentTimeMillis();
        System.out.println ("Recipe/getSubSalesArticles: " + (stop - start) + "ms");

        return result;
      }
    }

    // Reached only when both ids are nonzero and the three earlier queries were empty; its result
    // is returned whether it is empty or not.
    if (menucardid != 0  &&  siteid != 0) {
      result = selectSubSalesArticles(appctx, salesarticleid, 0, 0);

      long stop = System.currentTimeMillis();
      System.out.println ("Recipe/getSubSalesArticles: " + (stop - start) + "ms");

      return result;
    }

    // Reached when at least one id was 0 and every query that ran came back empty, so an empty
    // list is returned without printing the time.
    return result;
  }

  // Parameters are bound by name, so the single orgid value serves all three organization
  // conditions in the query.
  @SuppressWarnings ({"unchecked"})
  private List<Object[]> selectSubSalesArticles (ApplicationContext appctx, int salesarticleid, int menucardid, int siteid) {
    // Native query, so each element is a raw row array (article id, count, unit), not an
    // Ingredient object. All three tables are restricted to the organization of appctx.
    List<Object[]> result = (List<Object[]>)appctx.getPersistencySession ()
        .createNativeQuery("SELECT SalesArticles.id, SalesArticleRecipeItems.count, SalesArticleRecipeItems.unit FROM Recipes, SalesArticleRecipeItems, SalesArticles WHERE Recipes.organization_id = :orgid AND Recipes.salesarticle_id = :articleid AND Recipes.menucard_id = :menuid AND Recipes.site_id = :siteid AND SalesArticleRecipeItems.organization_id = :orgid AND SalesArticleRecipeItems.recipe_id = Recipes.id AND SalesArticles.organization_id = :orgid AND SalesArticles.id = SalesArticleRecipeItems.salesarticle_id ")
        .setParameter("orgid", appctx.getOrganization ().getId())
        .setParameter ("articleid", salesarticleid)
        .setParameter ("menuid", menucardid)
        .setParameter ("siteid", siteid)
        .list();

    return result;
  }
}

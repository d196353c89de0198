/*
 * Persists a drink dispenser recipe for one sales article, menu card and site within an
 * organization, keyed by AmadeusPK and protected by a version column. Each link has a writable id
 * column plus a read-only lazy association that shares organization_id, and each setter fills
 * both. Ingredients are loaded eagerly, and persist, merge and remove cascade from the recipe to
 * them. makeNewIngredient prepares an item with this recipe's organization and back-reference, but
 * addIngredient must be called to put it into the list.
 */
package amadeus.branch.article.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.DrinkDispenserRecipe;
import amadeus.branch.article.DrinkDispenserRecipeItem;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "DrinkDispenserRecipe")
@Table(name = "DrinkDispenserRecipes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DrinkDispenserRecipeImpl
implements DrinkDispenserRecipe {

   /** Needed by Serializable */
   private static final long serialVersionUID = 1L;

   /**
    * The version.
    */
   @Version
   @Column(name = "version")
   private int version;

   /**
    * Fixed for the object's lifetime; only its id and organization fields change, through setId
    * and setOrganization.
    */
   @EmbeddedId
   private final AmadeusPK pk;

   /**
    * The only writable salesarticle_id mapping; the association below reads the same column and
    * cannot write it.
    */
   @Column(name = "salesarticle_id", nullable = false)
   private Integer articleId;

   @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
   @JoinColumns(value = {
           @JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
           @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private SalesArticle article;

   /**
    * Writable menucard_id; the menuCard association maps the same column read-only.
    */
   @Column(name = "menucard_id", nullable = false)
   private Integer menuCardId;

   @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
   @JoinColumns(value = {
           @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
           @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private MenuCard menuCard;

   /**
    * Writable site_id; the site association maps the same column read-only.
    */
   @Column(name = "site_id", nullable = false)
   private Integer siteId;

   @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
   @JoinColumns(value = {
           @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
           @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private Site site;

   public DrinkDispenserRecipeImpl() {

      super();
      pk = new AmadeusPK();
      // A new recipe carries Integer.MIN_VALUE as its id until setId assigns another one.
      pk.setAmadeusId(Integer.MIN_VALUE);

   }

   /** The ingredients list */
   @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE}, fetch = FetchType.EAGER, targetEntity = DrinkDispenserRecipeItemImpl.class)
   @JoinColumns(value = {
           @JoinColumn(name = "recipe_id", referencedColumnName = "id", insertable = false, updatable = false),
           @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private List<DrinkDispenserRecipeItem> ingredients = new ArrayList<> ();

   /**
    * @see amadeus.branch.AmadeusObject#getId()
    */
   @Override
   public int getId() {

      return pk.getId();
   }

   public void setId(final int id) {

      pk.setAmadeusId(id);
   }

   /**
    * @see amadeus.branch.OrganizationBasedAmadeusObject#getOrganization()
    */
   @Override
   public Organization getOrganization() {

      // Requires the organization id to be set already, because it is unboxed.
      return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId().intValue());
   }

   public void setOrganization(final Organization organization) {

      // Requires a non-null organization, since its id is read directly.
      pk.setAmadeusOrganizationId(organization.getId());
   }

   /*
    * (non-Javadoc)
    *
    * @see amadeus.branch.article.DrinkDispenserRecipe#getSalesArticle()
    */
   @Override
   public SalesArticle getSalesArticle() {

      return this.article;
   }

   public void setSalesArticle(final SalesArticle article) {

      // Requires a non-null article; the id column and the association are set together.
      this.articleId = article.getId();
      this.article = article;

   }

   /*
    * (non-Javadoc)
    *
    * @see amadeus.branch.article.DrinkDispenserRecipe#getMenuCard()
    */
   @Override
   public MenuCard getMenuCard() {

      return this.menuCard;
   }

   /*
    * (non-Javadoc)
    *
    * @see amadeus.branch.article.DrinkDispenserRecipe#setMenuCard(amadeus.branch.MenuCard)
    */
   @Override
   public void setMenuCard(final MenuCard menuCard) {

      // Requires a non-null menu card; both mappings of menucard_id are updated together.
      this.menuCardId = menuCard.getId();
      this.menuCard = menuCard;
   }

   /*
    * (non-Javadoc)
    *
    * @see amadeus.branch.article.DrinkDispenserRecipe#getSite()
    */
   @Override
   public Site getSite() {

      return this.site;
   }

   /*
    * (non-Javadoc)
    *
    * @see amadeus.branch.article.DrinkDispenserRecipe#setSite(amadeus.branch.Site)
    */
   @Override
   public void setSite(final Site site) {
      // Requires a non-null site; both mappings of site_id are updated together.
      this.siteId = site.getId();
      this.site = site;
   }

   /* (non-Javadoc)
    * @see amadeus.branch.article.DrinkDispenserRecipe#getIngredients()
    */
   @Override
   public DrinkDispenserRecipeItem[] getIngredients() {

      // A null list yields an empty array. Otherwise a new array is returned, so changing it does
      // not change the recipe.
      if (ingredients == null) {
	return new DrinkDispenserRecipeItem[0];
      }

      return ingredients.toArray(new DrinkDispenserRecipeItem[ingredients.size()]);
   }

   /* (non-Javadoc)
    * @see amadeus.branch.article.DrinkDispenserRecipe#makeNewIngredient()
    */
   @Override
   public DrinkDispenserRecipeItem makeNewIngredient() {

      // The ingredient is linked to this recipe and its organization but is not added to the list.
      // It also needs this recipe's organization to be set first.
      final DrinkDispenserRecipeItemImpl ingredient = new DrinkDispenserRecipeItemImpl();
      ingredient.setOrganization(this.getOrganization());
      ingredient.setRecipe(this);

      return ingredient;
   }

   /* (non-Javadoc)
    * @see amadeus.branch.article.DrinkDispenserRecipe#addIngredient()
    */
   @Override
   public void addIngredient(final DrinkDispenserRecipeItem ingredient) {

      // Rebuilds the list if it was cleared, so adding never fails on a null list.
      if (ingredients == null) {
	ingredients = new ArrayList<>();
      }

      ingredients.add(ingredient);
   }

   /* (non-Javadoc)
    * @see amadeus.branch.article.DrinkDispenserRecipe#removeIngredient()
    */
   @Override
   public void removeIngredient(final DrinkDispenserRecipeItem ingredient) {

      // Removes the first element equal to the given item; an absent item or a null list leaves
      // the recipe unchanged.
      if (ingredients != null) {
	ingredients.remove(ingredient);
      }
   }
}

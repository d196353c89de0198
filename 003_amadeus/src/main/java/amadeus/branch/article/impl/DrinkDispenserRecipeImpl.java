/*
 * Persists a drink dispenser recipe: a sales article tied to a menu card and a site, with a list
 * of ingredient items, all scoped to one organization through the embedded key. Each reference is
 * kept twice, as a plain id column that is written and as a lazy read-only association joined on
 * that id plus organization_id, and the setters keep both in step. New ingredients come from
 * makeNewIngredient and enter the list through addIngredient. Saving, merging or deleting the
 * recipe cascades to that list.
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

/**
 * Hibernate keeps loaded recipes in its second-level cache without strict locking, and with lazy
 * proxies off a load returns the real class instead of a proxy.
 */
@Entity(name = "DrinkDispenserRecipe")
@Table(name = "DrinkDispenserRecipes")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DrinkDispenserRecipeImpl implements DrinkDispenserRecipe
{
	/** Serialization version for java serialization */
	private static final long  serialVersionUID = 1L;

	/** Version number */
	@Version
	@Column(name = "version")
	private int                version;

	@EmbeddedId
	private final AmadeusPK    pk;

	{
		pk = new AmadeusPK();
		// Integer.MIN_VALUE marks a recipe not yet saved. DrinkDispenserRecipeOnSaveInterceptor
		// checks for it and puts the organization's next id in its place, e.g. 8 when the highest
		// stored id there is 7 and none has been handed out yet.
		pk.setAmadeusId(Integer.MIN_VALUE);
	}

	/** SalesArticle id */
	@Column(name = "salesarticle_id", nullable = false)
	private Integer            articleId;

	/** SalesArticle for this DrinkDispenserRecipe */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = amadeus.branch.article.impl.SalesArticleImpl.class)
	@JoinColumns(
	{
		// Both join columns are read-only here, so the salesarticle_id written is the articleId
		// field above. Matching on organization_id as well keeps the article inside the recipe's
		// organization; the menu card and site below follow the same scheme.
		@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private SalesArticle       article;

	/** MenuCard id */
	@Column(name = "menucard_id", nullable = false)
	private Integer            menuCardId;

	/** MenuCard for this DrinkDispenserRecipe */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
	@JoinColumns(
	{
		@JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private MenuCard           menuCard;

	/** Site id */
	@Column(name = "site_id", nullable = false)
	private Integer            siteId;

	/** Site for this DrinkDispenserRecipe */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
	@JoinColumns(
	{
		@JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private Site               site;

	/** Ingredients for this DrinkDispenserRecipe */
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE}, fetch = FetchType.EAGER, targetEntity = amadeus.branch.article.impl.DrinkDispenserRecipeItemImpl.class)
	@JoinColumns(
	{
		// These join columns are read-only, so an item is linked to a recipe only through its own
		// recipeId field. The cascades still save, merge and delete the items with the recipe, and
		// the list loads eagerly together with it.
		@JoinColumn(name = "recipe_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private List<DrinkDispenserRecipeItem> ingredients   = new ArrayList<DrinkDispenserRecipeItem>();

	/**
	 * @see amadeus.common.DomainObject#getId()
	 */
	public int getId()
	{
		return pk.getId();
	}

	/**
	 * Sets the id of this recipe
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(int id)
	{
		// Writing into the key replaces the MIN_VALUE marker, so the on-save hook will then leave
		// the id as set.
		pk.setAmadeusId(id);
	}

	/**
	 * @see amadeus.common.DomainObject#getOrganization()
	 */
	public Organization getOrganization()
	{
		// The key holds only the organization id; the Organization object is resolved from it on
		// each call.
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	/**
	 * Sets the organization of this recipe
	 * 
	 * @param organization
	 *            the organization to set
	 */
	public void setOrganization(Organization organization)
	{
		// Only the id is kept, and a null organization throws NullPointerException.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#getSalesArticle()
	 */
	public SalesArticle getSalesArticle()
	{
		return article;
	}

	/**
	 * Sets the sales article to be used as drink
	 * @param article
	 *            the salesArticle to set
	 */
	public void setSalesArticle(SalesArticle article)
	{
		// The id column is the value that gets written, so it must change together with the
		// object. A null article throws NullPointerException before either field changes.
		this.articleId = article.getId();
		this.article = article;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#getMenuCard()
	 */
	public MenuCard getMenuCard()
	{
		return menuCard;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#setMenuCard(amadeus.branch.MenuCard)
	 */
	public void setMenuCard(MenuCard menuCard)
	{
		// menuCardId is the persisted value, as with setSalesArticle.
		this.menuCardId = menuCard.getId();
		this.menuCard = menuCard;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#getSite()
	 */
	public Site getSite()
	{
		return this.site;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#setSite(amadeus.branch.Site)
	 */
	public void setSite(Site site)
	{
		this.siteId = site.getId();
		this.site = site;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#getIngredients()
	 */
	public DrinkDispenserRecipeItem[] getIngredients()
	{
		if(ingredients == null)
		{
			// A null list yields an empty array rather than null.
			return new DrinkDispenserRecipeItem[] {};
		}

		// The array is a new copy, so changing it leaves the list alone, though the items in it
		// are shared.
		return ingredients.toArray(new DrinkDispenserRecipeItem[ingredients.size()]);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#makeNewIngredient()
	 */
	public DrinkDispenserRecipeItem makeNewIngredient()
	{
		DrinkDispenserRecipeItemImpl drinkDispenserRecipeItemImpl = new DrinkDispenserRecipeItemImpl();
		// The item takes the recipe's organization, so both keys carry the same organization_id.
		drinkDispenserRecipeItemImpl.setOrganization(getOrganization());
		// setRecipe copies this recipe's current id, so for an unsaved recipe the item's recipeId
		// is Integer.MIN_VALUE.
		drinkDispenserRecipeItemImpl.setRecipe(this);
		// The item is not yet in the ingredients list; the caller still has to pass it to
		// addIngredient.
		return drinkDispenserRecipeItemImpl;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#addIngredient(amadeus.branch.article.DrinkDispenserRecipeItem)
	 */
	public void addIngredient(DrinkDispenserRecipeItem ingredient)
	{
		if (ingredients == null)
		{
			ingredients = new ArrayList<DrinkDispenserRecipeItem>();
		}

		// Duplicates are not checked, so adding the same item twice lists it twice. The item's
		// recipe is not set here.
		ingredients.add(ingredient);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipe#removeIngredient(amadeus.branch.article.DrinkDispenserRecipeItem)
	 */
	public void removeIngredient(DrinkDispenserRecipeItem ingredient)
	{
		if (ingredients != null)
		{
			// List.remove drops the first equal element. DrinkDispenserRecipeItemImpl keeps
			// Object's equals, so for such items this matches by reference only. A null list is
			// left as it is.
			ingredients.remove(ingredient);
		}
	}
}

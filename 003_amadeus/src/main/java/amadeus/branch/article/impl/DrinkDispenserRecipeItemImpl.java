/*
 * Persists one ingredient line of a drink dispenser recipe: which sales article goes in, how many
 * and how much, and an optional price level. As in the recipe, each reference is kept as a written
 * id column beside a lazy read-only association joined with organization_id, and the setters
 * update both. The key starts at Integer.MIN_VALUE until DrinkDispenserRecipeItemOnSaveInterceptor
 * assigns the organization's next id on save. Count and amount read a stored NULL as zero.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.DrinkDispenserRecipe;
import amadeus.branch.article.DrinkDispenserRecipeItem;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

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

/**
 * The item is cached in Hibernate's second-level cache, and loads return the real class because
 * proxies are off.
 */
@Entity(name = "DrinkDispenserRecipeItem")
@Table(name = "DrinkDispenserRecipeItems")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DrinkDispenserRecipeItemImpl implements DrinkDispenserRecipeItem
{
	/** Serialization version for java serialization */
	private static final long serialVersionUID = 1L;

	/** Version number */
	@Version
	@Column(name = "version")
	private int               version;

	@EmbeddedId
	private final AmadeusPK   pk;

	{
		pk = new AmadeusPK();
		// This marks an unsaved item. DrinkDispenserRecipeItemOnSaveInterceptor puts an id in its
		// place on save, e.g. 1 when the organization has no stored items, because MAX(id) + 1 is
		// then NULL.
		pk.setAmadeusId(Integer.MIN_VALUE);
	}

	// recipe

	/** Recipe id */
	@Column(name = "recipe_id", nullable = false)
	private Integer           recipeId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = amadeus.branch.article.impl.DrinkDispenserRecipeImpl.class)
	@JoinColumns(
	{
		// Read-only link back to the recipe; the recipe_id written comes from recipeId.
		@JoinColumn(name = "recipe_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private DrinkDispenserRecipe recipe;

	// ingredient

	/** Ingredient id */
	@Column(name = "salesarticle_id", nullable = false)
	private Integer           ingredientId;

	/** SalesArticle for this ingredient */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = amadeus.branch.article.impl.SalesArticleImpl.class)
	@JoinColumns(
	{
		@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private SalesArticle      ingredient;

	/** PriceLevel id */
	@Column(name = "pricelevel_id", nullable = true)
	private Integer           priceLevelId;

	/** ingredient PriceLevel */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = amadeus.branch.article.impl.PriceLevelImpl.class)
	@JoinColumns(
	{
		// A price level is optional, so pricelevel_id is nullable and stays NULL when no level is
		// set.
		@JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private PriceLevelObject  priceLevel;

	// count, null is equivalent to 0
	@Column(name = "count")
	private Integer           count                  = 0;

	// amount, null is equivalent to 0
	@Column(name = "amount")
	private Long              amount                 = 0L;

	/**
	 * @see amadeus.common.DomainObject#getId()
	 */
	public int getId()
	{
		return pk.getId();
	}

	/**
	 * Sets the id of this recipe item
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(int id)
	{
		// Overwriting the MIN_VALUE marker means the save hook will not assign an id.
		pk.setAmadeusId(id);
	}

	/**
	 * @see amadeus.common.DomainObject#getOrganization()
	 */
	public Organization getOrganization()
	{
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
	}

	/**
	 * Sets the organization of this recipe item
	 * 
	 * @param organization
	 *            the organization to set
	 */
	public void setOrganization(Organization organization)
	{
		// A null organization throws NullPointerException.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#getIngredient()
	 */
	public SalesArticle getIngredient()
	{
		return this.ingredient;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#getRecipe()
	 */
	public DrinkDispenserRecipe getRecipe()
	{
		return this.recipe;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#setRecipe(amadeus.branch.article.DrinkDispenserRecipe)
	 */
	public void setRecipe(DrinkDispenserRecipe recipe)
	{
		// A null recipe also clears recipeId. Otherwise the recipe's id at this moment is copied
		// as a number, so a later change of the recipe's id is not reflected here.
		this.recipeId = (recipe != null ? Integer.valueOf(recipe.getId()) : null);
		this.recipe = recipe;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#setIngredient(amadeus.branch.article.SalesArticle)
	 */
	public void setIngredient(SalesArticle ingredient)
	{
		// Unlike setRecipe, a null ingredient throws NullPointerException.
		this.ingredientId = ingredient.getId();
		this.ingredient = ingredient;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#getCount()
	 */
	public int getCount()
	{
		return (count != null ? count.intValue() : 0);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#setCount(int)
	 */
	public void setCount(int count)
	{
		// The field is boxed so that a stored NULL can be loaded. This setter always writes a
		// number.
		this.count = Integer.valueOf(count);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#getAmount()
	 */
	public long getAmount()
	{
		return (amount != null ? amount.longValue() : 0L);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#setAmount(long)
	 */
	public void setAmount(long amount)
	{
		this.amount = Long.valueOf(amount);
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#getPriceLevel()
	 */
	public PriceLevelObject getPriceLevel()
	{
		return priceLevel;
	}

	/**
	 * @see amadeus.branch.article.DrinkDispenserRecipeItem#setPriceLevel(amadeus.branch.article.PriceLevelObject)
	 */
	public void setPriceLevel(PriceLevelObject priceLevel)
	{
		// Passing null clears both the level and its id column.
		priceLevelId = (priceLevel != null ? Integer.valueOf(priceLevel.getId()) : null);
		this.priceLevel = priceLevel;
	}
}

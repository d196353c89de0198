/*
 * Maps one ingredient line of a drink dispenser recipe: which sales article goes into which
 * recipe, optionally at which price level, with a count and an amount. Each reference is kept
 * twice: as a plain id column that is written to the database, and as a lazily loaded association
 * that Hibernate only reads. The setters therefore update both together. The composite key carries
 * the organization, and every association reuses it for its join. A new item keeps the id
 * Integer.MIN_VALUE until an on-save hook replaces it.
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

@Entity(name = "DrinkDispenserRecipeItem")
@Table(name = "DrinkDispenserRecipeItems")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DrinkDispenserRecipeItemImpl implements DrinkDispenserRecipeItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate's optimistic-locking counter: an update against a row whose version changed in the
	 * meantime fails instead of overwriting it.
	 */
	@Version
	@Column( name = "version" )
	private int					version;

	/** primary key */
	@EmbeddedId
	private final AmadeusPK     pk;

	@Column(name = "recipe_id", nullable = false)
	private Integer recipeId;

	/**
	 * Read-only view of recipeId: both join columns are neither insertable nor updatable, so
	 * recipe_id is written only from recipeId and organization_id only from the key.
	 */
	@ManyToOne(fetch = FetchType.LAZY,targetEntity=DrinkDispenserRecipeImpl.class)
	@JoinColumns({@JoinColumn(name = "recipe_id", referencedColumnName = "id", insertable = false, updatable = false),
	@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private DrinkDispenserRecipe recipe;

	@Column(name = "salesarticle_id", nullable = false)
	private Integer ingredientId;

	@ManyToOne(fetch = FetchType.LAZY,targetEntity=SalesArticleImpl.class)
	@JoinColumns({@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
	@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private SalesArticle ingredient;

	/**
	 * The only nullable reference; setPriceLevel(null) clears both the id and the object.
	 */
	@Column(name = "pricelevel_id", nullable = true)
	private Integer priceLevelId;

	@ManyToOne(fetch = FetchType.LAZY,targetEntity=PriceLevelImpl.class)
	@JoinColumns({@JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
	@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private PriceLevelObject priceLevel;

	/**
	 * Boxed so that a NULL column can be loaded; getCount and getAmount turn null into 0.
	 */
	@Column(name = "count")
	private Integer count = 0;

	@Column(name = "amount")
	private Long amount = 0l;


	/**
	 * Creates a new, not yet persisted item.
	 */
	public DrinkDispenserRecipeItemImpl() {
		pk = new AmadeusPK();
		// Integer.MIN_VALUE marks the item as unsaved; DrinkDispenserRecipeItemOnSaveInterceptor
		// looks for this value and assigns the next id of the organization.
		pk.setAmadeusId(Integer.MIN_VALUE);
	}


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

	public void setOrganization( Organization organization ) {
		// Only the organization id is kept; getOrganization resolves it again through
		// OrganizationProxy on each call.
		pk.setAmadeusOrganizationId(organization.getId());
	}

	@Override
	public SalesArticle getIngredient() {
		return this.ingredient;
	}

	@Override
	public DrinkDispenserRecipe getRecipe() {
		return this.recipe;
	}

	public void setRecipe(DrinkDispenserRecipe recipe) {
		// The id column is what gets stored, so it must change together with the object; a null
		// recipe leaves both empty.
		this.recipeId = recipe != null ? recipe.getId() : null;
		this.recipe = recipe;
	}

	@Override
	public void setIngredient(SalesArticle article) {
		// Needs a non-null article, since getId is called on it without a check.
		this.ingredientId = article.getId();
		this.ingredient = article;
	}

	@Override
	public int getCount() {
		return this.count != null ? this.count : 0;
	}

	@Override
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public long getAmount() {
		return this.amount != null ? this.amount : 0l;
	}

	@Override
	public void setAmount(long amount) {
		this.amount = amount;
	}

	@Override
	public PriceLevelObject getPriceLevel() {
			return this.priceLevel;
	}

	@Override
	public void setPriceLevel(PriceLevelObject priceLevel) {
		this.priceLevelId = priceLevel != null ? priceLevel.getId() : null;
		this.priceLevel = priceLevel;
	}

}

/*
 * Maps a sellable article row with its lookups, MEC codes and per-menu-card, per-site children,
 * and works out which price, VAT, dispatch mode, drink dispenser recipe or PLU number applies when
 * booking. Lookups are changed through setters that keep the writable id column and the read-only
 * association in step. Prices, dispatch modes and recipes are created by the add methods, which
 * copy the article's organization into the child, so the organization must be set first. The three
 * searches ending in WithFallback walk the key list built by fallback, and the level, weight and
 * VAT getters build on the price search. PLU numbers are found with a native query on the current
 * persistence session.
 */
package amadeus.branch.article.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.DrinkDispenserRecipe;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleDDMode;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Sellable article. Each slot pairs a writable id column with a read-only association mapped on
 * the same columns plus organization_id; the setters update both. Prices, dispatch modes and drink
 * dispenser recipes are kept per menu card and site; the WithFallback getters try the given menu
 * card and site, then the menu card with site 0, then menu card 0 with the site, then both 0.
 */
@Entity(name = "SalesArticle")
@Table(name = "SalesArticles")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class SalesArticleImpl extends AbstractColour implements SalesArticle {

	private static final long serialVersionUID = 1L;

	static {
		// new prices and dispatch modes get their ids from these hooks when they are saved
		AmadeusHibernateInterceptor.getInstance().register(SalesArticlePriceOnSaveInterceptor.getInstance());
		// The static block runs once, when the class is initialized, and both hooks go into the
		// one shared interceptor instance.
		AmadeusHibernateInterceptor.getInstance().register(SalesArticleDDModeOnSaveInterceptor.getInstance());
	}

	/**
	 * Stored as the enum constant's name, so renaming a constant breaks rows already saved; new
	 * articles start as MAIN.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	private SalesArticleType type = SalesArticleType.MAIN;

	/**
	 * A plain int on a non-null column, so an article always carries a detail category id; the
	 * association below reads the same column plus organization_id and cannot write it.
	 */
	@Column(name = "detailcategory_id", nullable = false)
	private int detailCategoryId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DetailCategoryImpl.class)
	@JoinColumns({@JoinColumn(name = "detailcategory_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private DetailCategory detailCategory;

	/**
	 * Also a non-null int: setMainMecCode stores 0 when there is no main code.
	 */
	@Column(name = "meccode_id", nullable = false)
	private int mainMecCodeId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = MecCodeImpl.class)
	@JoinColumns({@JoinColumn(name = "meccode_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private MecCode mainMecCode;

	/**
	 * The join table repeats the organization on both sides, as organization2_id for the article
	 * and organization1_id for the code, so links cannot cross organizations.
	 */
	@ManyToMany(targetEntity = MecCodeImpl.class, fetch = FetchType.LAZY)
	@JoinTable(name = "MecCodes_SalesArticles",
	           joinColumns = { @JoinColumn(name = "salesarticles_id", referencedColumnName = "id"),
	                           @JoinColumn(name = "organization2_id", referencedColumnName = "organization_id") },
	           inverseJoinColumns = { @JoinColumn(name = "meccodes_id", referencedColumnName = "id"),
	                                  @JoinColumn(name = "organization1_id", referencedColumnName = "organization_id") })
	private Collection<MecCode> mecCodes = new ArrayList<MecCode>();

	/**
	 * Nullable, so setFinanceType(null) clears the column; fiscal class, sort order and price
	 * level below follow the same pattern.
	 */
	@Column(name = "financetype_id", nullable = true)
	private Integer financeTypeId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = FinanceTypeImpl.class)
	@JoinColumns({@JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private FinanceType financeType;

	@Column(name = "FiscalClass_id", nullable = true)
	private Integer fiscalClassId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = FiscalClassImpl.class)
	@JoinColumns({@JoinColumn(name = "FiscalClass_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private FiscalClass fiscalClass;

	@Column(name = "sortorder_id", nullable = true)
	private Integer sortOrderId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = SortOrderImpl.class)
	@JoinColumns({@JoinColumn(name = "sortorder_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private SortOrder sortOrder;

	@Column(name = "pricelevel_id", nullable = true)
	private Integer priceLevelId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = PriceLevelImpl.class)
	@JoinColumns({@JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private PriceLevelObject priceLevel;

	/**
	 * Cascade ALL carries saves and deletes of the article to its prices. The join columns are not
	 * insertable or updatable, so the link is written through the price's own article and
	 * organization, which addPrice sets.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = SalesArticlePriceImpl.class)
	@JoinColumns({@JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<SalesArticlePrice> prices = new ArrayList<SalesArticlePrice>();

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = SalesArticleDDModeImpl.class)
	@JoinColumns({@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<SalesArticleDDMode> ddModes = new ArrayList<SalesArticleDDMode>();

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = DrinkDispenserRecipeImpl.class)
	@JoinColumns({@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<DrinkDispenserRecipe> drinkDispenserRecipes = new ArrayList<DrinkDispenserRecipe>();

	@Column(name = "name1")
	private String name1;
	@Column(name = "name2")
	private String name2;
	@Column(name = "name3")
	private String name3;
	@Column(name = "name4")
	private String name4;
	@Column(name = "name5")
	private String name5;

	@Column(name = "description1")
	private String description1;
	@Column(name = "description2")
	private String description2;
	@Column(name = "description3")
	private String description3;
	@Column(name = "description4")
	private String description4;
	@Column(name = "description5")
	private String description5;

	@Column(name = "name_display")
	private String displayName;

	@Column(name = "instructions")
	private String instructions;

	@Column(name = "number1")
	private String number1;

	@Column(name = "number2")
	private String number2;

	/**
	 * yes_no makes Hibernate store the boolean as a one-character Y or N.
	 */
	@Type(type = "yes_no")
	@Column(name = "minusprice", length = 1)
	private boolean minusPrice;

	@Type(type = "yes_no")
	@Column(name = "locked", length = 1)
	private boolean locked;

	@Type(type = "yes_no")
	@Column(name = "quantity_control_active", length = 1)
	private boolean quantityControlActive;

	@Column(name = "current_quantity")
	private long currentQuantity;

	@Column(name = "notification_quantity")
	private long notificationQuantity;

	@Type(type = "yes_no")
	@Column(name = "standard_quantity_active", length = 1)
	private boolean standardQuantityActive;

	@Column(name = "standard_quantity")
	private long standardQuantity;

	@Column(name = "quantity_timestamp")
	private long quantityTimestamp;

	@Column(name = "new_quantity")
	private long newQuantity;

	@Column(name = "priority")
	private int priority;

	@Type(type = "yes_no")
	@Column(name = "allowed_split_always", length = 1)
	private boolean splitAllowed;

	@Type(type = "yes_no")
	@Column(name = "allowed_negative_tender", length = 1)
	private boolean negativeTender;

	/**
	 * A Boolean, not a boolean, so a null column loads as null and isUseNetto can return null; new
	 * articles start with FALSE.
	 */
	@Type(type = "yes_no")
	@Column(name = "use_netto", length = 1)
	private Boolean useNetto = Boolean.FALSE;

	/** Price of the current booking; it is not stored with the article. */
	@Transient
	private long pricePerUnit;

	public SalesArticleType getType() {
		return type;
	}

	public void setType(SalesArticleType type) {
		this.type = type;
	}

	public DetailCategory getDetailCategory() {
		return detailCategory;
	}

	public void setDetailCategory(DetailCategory detailCategory) {
		// A category is required: the column is not nullable, and a null argument fails on getId
		// before anything is changed.
		this.detailCategoryId = detailCategory.getId();
		this.detailCategory = detailCategory;
	}

	public MecCode getMainMecCode() {
		return mainMecCode;
	}

	public void setMainMecCode(MecCode mecCode) {
		// 0 stands for no main code, because the column cannot hold null.
		this.mainMecCodeId = (mecCode != null) ? mecCode.getId() : 0;
		this.mainMecCode = mecCode;
	}

	public Collection<MecCode> getMecCodes() {
		return mecCodes;
	}

	/**
	 * Compared by id, so a proxy and a loaded code of the same row count as one.
	 */
	public boolean isMecCodeAssociate(MecCode mecCode) {
		for (MecCode m : mecCodes) {
			// Compares ids, not objects; a null argument throws NullPointerException.
			if (m.getId() == mecCode.getId()) {
				return true;
			}
		}
		return false;
	}

	public void addMecCodes(MecCode mecCode) {
		// No duplicate check is made, so adding a code already present adds it a second time; use
		// isMecCodeAssociate first.
		mecCodes.add(mecCode);
	}

	public void removeMecCodes(MecCode mecCode) {
		// Iterating over a copy lets the loop remove from mecCodes without a
		// ConcurrentModificationException, and removes every entry with that id, not just the
		// first.
		for (MecCode m : new ArrayList<MecCode>(mecCodes)) {
			if (m.getId() == mecCode.getId()) {
				mecCodes.remove(m);
			}
		}
	}

	public FinanceType getFinanceType() {
		return financeType;
	}

	public void setFinanceType(FinanceType financeType) {
		this.financeTypeId = (financeType != null) ? financeType.getId() : null;
		this.financeType = financeType;
	}

	public FiscalClass getFiscalClass() {
		return fiscalClass;
	}

	public void setFiscalClass(FiscalClass fiscalClass) {
		this.fiscalClassId = (fiscalClass != null) ? fiscalClass.getId() : null;
		this.fiscalClass = fiscalClass;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrderId = (sortOrder != null) ? sortOrder.getId() : null;
		this.sortOrder = sortOrder;
	}

	public PriceLevelObject getPriceLevel() {
		return priceLevel;
	}

	public void setPriceLevel(PriceLevelObject priceLevel) {
		this.priceLevelId = (priceLevel != null) ? priceLevel.getId() : null;
		this.priceLevel = priceLevel;
	}

	// ---------------------------------------------------------------- prices

	public SalesArticlePrice[] getPrices() {
		// The array is new on each call, but it holds the same price objects as the list, so
		// changing a price through it changes the article's price.
		return prices.toArray(new SalesArticlePrice[prices.size()]);
	}

	/**
	 * Adds a new price for the menu card and site; the caller saves it.
	 */
	public SalesArticlePrice addPrice(MenuCard menuCard, Site site) {
		// The new price has no id yet; the save hook registered above supplies it when the price
		// is saved.
		SalesArticlePriceImpl price = new SalesArticlePriceImpl();
		// Must come first: the child's key takes this article's organization, and the join to the
		// article also matches organization_id.
		price.setOrganization(getOrganization());
		price.setArticle(this);
		price.setMenuCard(menuCard);
		price.setSite(site);
		prices.add(price);
		return price;
	}

	public void removePrice(SalesArticlePrice price) {
		// This removes the price from the list only; cascade ALL deletes prices when the article
		// is deleted, but this mapping has no orphan removal, so the row is not deleted by this
		// call.
		prices.remove(price);
	}

	public SalesArticlePrice getPrice(MenuCard menuCard, Site site) {
		// Neither argument may be null here, unlike the fallback searches, which map null to 0.
		return getPrice(menuCard.getId(), site.getId());
	}

	/**
	 * The price for a menu card id and a site id, active or not; null if there is none.
	 */
	public SalesArticlePrice getPrice(int menuCardId, int siteId) {
		// Takes the first match in list order, so if two prices share a menu card and site, the
		// earlier one wins; a price with no menu card or site matches id 0 through idOf.
		for (SalesArticlePrice p : prices) {
			if (idOf(p.getMenuCard()) == menuCardId && idOf(p.getSite()) == siteId) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The active price for the menu card id and site id, falling back as described above.
	 */
	public SalesArticlePrice getPriceWithFallback(AmadeusSession session, int menuCardId, int siteId) {
		// Example: menu card 5 and site 3 are tried as (5,3), (5,0), (0,3), (0,0); a price that
		// exists but is inactive is skipped and the search goes on to the next key.
		for (int[] key : fallback(menuCardId, siteId)) {
			SalesArticlePrice p = getPrice(key[0], key[1]);
			if (p != null && p.isActive()) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The price of the given price level (1 to 20) from the price found with fallback; null when
	 * no price is found, so that nothing is booked.
	 */
	public Long getPriceWithFallback(ApplicationContext appctx, AmadeusSession session, int siteId, int menuCardId, int priceLevel) {
		// This overload takes siteId before menuCardId and swaps them back into the order the
		// other overload expects; the session is passed on to it.
		SalesArticlePrice p = getPriceWithFallback(session, menuCardId, siteId);
		// priceOfLevel maps any level outside 2 to 20 onto price 1, so level 0 or 21 gives the
		// same result as level 1.
		return (p == null) ? null : Long.valueOf(priceOfLevel(p, priceLevel));
	}

	/**
	 * The price per weight unit of the session's price level times the weight, rounded.
	 */
	public Long getPriceForWeight(ApplicationContext appctx, AmadeusSession session, int siteId, int menuCardId, double weight) {
		// The price level comes from the session, not from a parameter.
		Long price = getPriceWithFallback(appctx, session, siteId, menuCardId, session.getPriceLevel(appctx));
		// Example: a price of 250 per unit and a weight of 1.5 gives 375; a weight of 0.333 gives
		// 83.25, which Math.round turns into 83.
		return (price == null) ? null : Long.valueOf(Math.round(price.longValue() * weight));
	}

	/**
	 * The VAT of the given level (1 to 3) from the price found with fallback, else from the
	 * article's category.
	 */
	public Vat getVatWithFallback(AmadeusSession session, int siteId, int menuCardId, int vatLevel) {
		// Uses the same fallback price as the price getters, with the site and menu card ids
		// swapped back into order.
		SalesArticlePrice p = getPriceWithFallback(session, menuCardId, siteId);
		Vat vat = null;
		if (p != null) {
			// Any level other than 2 or 3 gives VAT 1.
			vat = (vatLevel == 2) ? p.getVat2() : (vatLevel == 3) ? p.getVat3() : p.getVat1();
		}
		// The category is consulted when no active price is found or when the found price has no
		// VAT for that level; a missing detail category or category leaves the result null.
		if (vat == null && detailCategory != null && detailCategory.getCategory() != null) {
			vat = (vatLevel == 2) ? detailCategory.getCategory().getVat2() : (vatLevel == 3) ? detailCategory.getCategory().getVat3() : detailCategory.getCategory().getVat1();
		}
		return vat;
	}

	public long getPricePerUnit() {
		return pricePerUnit;
	}

	public void setPricePerUnit(long pricePerUnit) {
		this.pricePerUnit = pricePerUnit;
	}

	// ---------------------------------------------------------------- dispatch modes

	public SalesArticleDDMode[] getDDModes() {
		return ddModes.toArray(new SalesArticleDDMode[ddModes.size()]);
	}

	public SalesArticleDDMode getDDMode(MenuCard menuCard, Site site) {
		// Neither argument may be null here; the fallback search below maps null to 0 instead.
		return getDDMode(menuCard.getId(), site.getId());
	}

	/**
	 * Same match rule as getPrice: the first dispatch mode in list order with matching ids, with
	 * null menu card or site counting as 0.
	 */
	private SalesArticleDDMode getDDMode(int menuCardId, int siteId) {
		for (SalesArticleDDMode m : ddModes) {
			if (idOf(m.getMenuCard()) == menuCardId && idOf(m.getSite()) == siteId) {
				return m;
			}
		}
		return null;
	}

	public SalesArticleDDMode getDDModeWithFallback(AmadeusSession session, MenuCard menuCard, Site site) {
		// A null menu card or site becomes 0, so the search starts at the matching fallback key
		// rather than failing.
		for (int[] key : fallback(idOf(menuCard), idOf(site))) {
			SalesArticleDDMode m = getDDMode(key[0], key[1]);
			// As with prices, inactive dispatch modes are skipped and the next key is tried.
			if (m != null && m.isActive()) {
				return m;
			}
		}
		return null;
	}

	public SalesArticleDDMode addDDMode(MenuCard menuCard, Site site) {
		// Built like addPrice: the organization comes from this article, the id from the save
		// hook, and the caller saves it.
		SalesArticleDDModeImpl mode = new SalesArticleDDModeImpl();
		mode.setOrganization(getOrganization());
		mode.setArticle(this);
		mode.setMenuCard(menuCard);
		mode.setSite(site);
		ddModes.add(mode);
		return mode;
	}

	public void removeDDMode(SalesArticleDDMode ddMode) {
		// Like removePrice, this only takes the mode out of the list.
		ddModes.remove(ddMode);
	}

	// ---------------------------------------------------------------- drink dispenser recipes

	public DrinkDispenserRecipe[] getDrinkDispenserRecipes() {
		return drinkDispenserRecipes.toArray(new DrinkDispenserRecipe[drinkDispenserRecipes.size()]);
	}

	public DrinkDispenserRecipe getDrinkDispenserRecipe(MenuCard menuCard, Site site) {
		// Neither argument may be null on this path.
		return getDrinkDispenserRecipe(menuCard.getId(), site.getId());
	}

	/**
	 * Returns the first recipe in list order whose menu card and site ids match; a null menu card
	 * or site counts as 0.
	 */
	private DrinkDispenserRecipe getDrinkDispenserRecipe(int menuCardId, int siteId) {
		for (DrinkDispenserRecipe r : drinkDispenserRecipes) {
			if (idOf(r.getMenuCard()) == menuCardId && idOf(r.getSite()) == siteId) {
				return r;
			}
		}
		return null;
	}

	public DrinkDispenserRecipe getDrinkDispenserRecipeWithFallback(AmadeusSession session, MenuCard menuCard, Site site) {
		for (int[] key : fallback(idOf(menuCard), idOf(site))) {
			DrinkDispenserRecipe r = getDrinkDispenserRecipe(key[0], key[1]);
			// Recipes have no active check: the first recipe that exists in fallback order is
			// returned.
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	public DrinkDispenserRecipe addDrinkDispenserRecipe(MenuCard menuCard, Site site) {
		// Follows the same steps as addPrice, but links through setSalesArticle.
		DrinkDispenserRecipeImpl recipe = new DrinkDispenserRecipeImpl();
		recipe.setOrganization(getOrganization());
		recipe.setSalesArticle(this);
		recipe.setMenuCard(menuCard);
		recipe.setSite(site);
		drinkDispenserRecipes.add(recipe);
		return recipe;
	}

	public void removeDrinkDispenserRecipe(DrinkDispenserRecipe drinkDispenserRecipe) {
		// Like removePrice, this only takes the recipe out of the list.
		drinkDispenserRecipes.remove(drinkDispenserRecipe);
	}

	// ---------------------------------------------------------------- PLU

	/**
	 * The PLU number of this article whose number or alpha code is the entered code, in one of the
	 * comma-separated PLU lists; higher list ids win. Null if there is none.
	 */
	public PluNumber getPluNumber(ApplicationContext appctx, final String pluList, final String code) {
		// Parses the list ids: "3,7" and "3, 7" give [3, 7], empty parts between commas are
		// dropped, a null list becomes empty, and a part that is not a whole number throws
		// NumberFormatException.
		List<Integer> lists = new ArrayList<Integer>();
		for (String part : StringUtils.split(StringUtils.defaultString(pluList), ',')) {
			lists.add(Integer.valueOf(part.trim()));
		}
		// With no list ids there is nothing to search, so the query is not run.
		if (lists.isEmpty()) {
			return null;
		}
		// Native SQL scoped to the session's organization and this article's id. The code matches
		// either the alpha code or the number read as text, and sorting by list descending puts
		// the highest list id first.
		@SuppressWarnings("unchecked")
		List<Object> result = appctx.getPersistencySession().createNativeQuery(
				"SELECT id FROM PluNumbers WHERE organization_id = :orgId AND article_id = :articleId AND list IN (:lists)"
				+ " AND (alphacode = :code OR CAST(number AS CHAR) = :code) ORDER BY list DESC")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("articleId", getId())
				.setParameterList("lists", lists)
				.setParameter("code", StringUtils.trimToEmpty(code))
				.list();
		// Only the first row, from the highest list, is used; the id comes back as a
		// driver-specific numeric type, so it is read through Number before the full object is
		// loaded.
		return result.isEmpty() ? null : PluNumberManagerImpl.getInstance().read(appctx, ((Number) result.get(0)).intValue());
	}

	// ---------------------------------------------------------------- plain values

	public String getName1() { return name1; }
	public void setName1(String name) { this.name1 = name; }
	public String getName2() { return name2; }
	public void setName2(String name) { this.name2 = name; }
	public String getName3() { return name3; }
	public void setName3(String name) { this.name3 = name; }
	public String getName4() { return name4; }
	public void setName4(String name) { this.name4 = name; }
	public String getName5() { return name5; }
	public void setName5(String name) { this.name5 = name; }

	public String getDescription1() { return description1; }
	public void setDescription1(String description) { this.description1 = description; }
	public String getDescription2() { return description2; }
	public void setDescription2(String description) { this.description2 = description; }
	public String getDescription3() { return description3; }
	public void setDescription3(String description) { this.description3 = description; }
	public String getDescription4() { return description4; }
	public void setDescription4(String description) { this.description4 = description; }
	public String getDescription5() { return description5; }
	public void setDescription5(String description) { this.description5 = description; }

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getInstructions() { return instructions; }
	public void setInstructions(String instructions) { this.instructions = instructions; }
	public String getNumber1() { return number1; }
	public void setNumber1(String number1) { this.number1 = number1; }
	public String getNumber2() { return number2; }
	public void setNumber2(String number2) { this.number2 = number2; }

	public boolean isMinusPrice() { return minusPrice; }
	public void setMinusPrice(boolean minusPrice) { this.minusPrice = minusPrice; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public boolean isQuantityControlActive() { return quantityControlActive; }
	public void setQuantityControlActive(boolean quantityControlActive) { this.quantityControlActive = quantityControlActive; }
	public long getCurrentQuantity() { return currentQuantity; }
	public void setCurrentQuantity(long currentQuantity) { this.currentQuantity = currentQuantity; }
	public long getNotificationQuantity() { return notificationQuantity; }
	public void setNotificationQuantity(long notificationQuantity) { this.notificationQuantity = notificationQuantity; }
	public boolean isStandardQuantityActive() { return standardQuantityActive; }
	public void setStandardQuantityActive(boolean standardQuantityActive) { this.standardQuantityActive = standardQuantityActive; }
	public long getStandardQuantity() { return standardQuantity; }
	public void setStandardQuantity(long standardQuantity) { this.standardQuantity = standardQuantity; }
	public long getQuantityTimestamp() { return quantityTimestamp; }
	public void setQuantityTimestamp(long quantityTimestamp) { this.quantityTimestamp = quantityTimestamp; }
	public long getNewQuantity() { return newQuantity; }
	public void setNewQuantity(long newQuantity) { this.newQuantity = newQuantity; }
	public int getPriority() { return priority; }
	public void setPriority(int priority) { this.priority = priority; }
	public boolean isSplitAllowed() { return splitAllowed; }
	public void setSplitAllowed(boolean splitAllowed) { this.splitAllowed = splitAllowed; }
	public boolean isNegativeTender() { return negativeTender; }
	public void setNegativeTender(boolean negativeTender) { this.negativeTender = negativeTender; }
	public Boolean isUseNetto() { return useNetto; }
	public void setUseNetto(Boolean useNetto) { this.useNetto = useNetto; }

	// ---------------------------------------------------------------- helpers

	/** Menu card and site ids in fallback order, without repeating a pair. */
	private static List<int[]> fallback(int menuCardId, int siteId) {
		// Example: (5,0) gives (5,0) then (0,0); (0,3) gives (0,3) then (0,0); (0,0) gives just
		// (0,0), so no pair is tried twice.
		List<int[]> keys = new ArrayList<int[]>();
		keys.add(new int[] { menuCardId, siteId });
		if (siteId != 0) keys.add(new int[] { menuCardId, 0 });
		if (menuCardId != 0) keys.add(new int[] { 0, siteId });
		if (menuCardId != 0 && siteId != 0) keys.add(new int[] { 0, 0 });
		return keys;
	}

	private static int idOf(DomainObject object) {
		// Null maps to 0, which matches children that have no menu card or site to the 0 keys of
		// the fallback.
		return (object == null) ? 0 : object.getId();
	}

	private static long priceOfLevel(SalesArticlePrice p, int level) {
		// The default branch covers level 1 and every value outside 2 to 20.
		switch (level) {
		case 2: return p.getPrice2();
		case 3: return p.getPrice3();
		case 4: return p.getPrice4();
		case 5: return p.getPrice5();
		case 6: return p.getPrice6();
		case 7: return p.getPrice7();
		case 8: return p.getPrice8();
		case 9: return p.getPrice9();
		case 10: return p.getPrice10();
		case 11: return p.getPrice11();
		case 12: return p.getPrice12();
		case 13: return p.getPrice13();
		case 14: return p.getPrice14();
		case 15: return p.getPrice15();
		case 16: return p.getPrice16();
		case 17: return p.getPrice17();
		case 18: return p.getPrice18();
		case 19: return p.getPrice19();
		case 20: return p.getPrice20();
		default: return p.getPrice1();
		}
	}
}

/*
 * Declares a sellable article whose prices, DD modes and DD recipes are each kept per menu card
 * and site, with add, remove, an exact lookup and a session-aware WithFallback lookup for each. It
 * also carries five names and five descriptions, quantity control fields, MecCodes with a main
 * code that may be null, a colour, and fiscal, finance and price-level links.
 */
package amadeus.branch.article;

import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.article.impl.IColour;
import amadeus.common.ApplicationContext;

import java.util.Collection;

/**
 * A SalesArticle is a sellable MenuItem.
 *
 */
public interface SalesArticle extends Article, IColour {

	DetailCategory getDetailCategory();

	Collection<MecCode> getMecCodes();

	SalesArticleType getType();

	SalesArticlePrice[] getPrices();

	/**
	 * Returns a Long rather than a long, so the result can be null; weight is a double while the
	 * other amounts here are long.
	 */
	Long getPriceForWeight(ApplicationContext applicationContext, AmadeusSession amadeusSession, int siteId, int menuCardId, double weight);

	Long getPriceWithFallback(ApplicationContext applicationContext, AmadeusSession amadeusSession, int siteId, int menuCardId, int priceLevel);

	Vat getVatWithFallback(AmadeusSession amadeusSession, int siteId, int menuCardId, int vatLevel);

	long getPricePerUnit();

	void setPricePerUnit(long pricePerUnit);

	SalesArticlePrice addPrice(MenuCard menuCard, Site site);

	void removePrice(SalesArticlePrice price);

	/**
	 * Menu card id comes before site id here, the reverse of the Long-returning overload,
	 * getPriceForWeight and getVatWithFallback; all are plain ints, so a call with the ids swapped
	 * still compiles.
	 */
	SalesArticlePrice getPriceWithFallback(AmadeusSession amadeusSession, int menuCardId, int siteId);

	SalesArticlePrice getPrice(MenuCard menuCard, Site site);

	/**
	 * The two int arguments are the ids of the menu card and the site.
	 */
	SalesArticlePrice getPrice(int menuCardId, int siteId);

	// Either one main MecCode or null
	MecCode getMainMecCode();

	String getName1();

	void setName1(String name);

	String getName2();

	void setName2(String name);

	String getName3();

	void setName3(String name);

	String getName4();

	void setName4(String name);

	String getName5();

	void setName5(String name);

	String getDescription1();

	void setDescription1(String description);

	String getDescription2();

	void setDescription2(String description);

	String getDescription3();

	void setDescription3(String description);

	String getDescription4();

	void setDescription4(String description);

	String getDescription5();

	void setDescription5(String description);

	String getDisplayName();

	void setDisplayName(String displayName);

	FinanceType getFinanceType();

	void setFinanceType(FinanceType financeType);

	String getInstructions();

	void setInstructions(String instructions);

	void setMainMecCode(MecCode mecCode);

	FiscalClass getFiscalClass();

	void setFiscalClass(FiscalClass fiscalClass);

	SortOrder getSortOrder();// artikel hat eine sortnummer in welcher sortierfolgt er steht

	void setSortOrder(SortOrder sortOrder);

	PriceLevelObject getPriceLevel();

	void setPriceLevel(PriceLevelObject priceLevel);

	boolean isMinusPrice();

	void setMinusPrice(boolean minusPrice);

	boolean isLocked();

	void setLocked(boolean locked);

	/**
	 * The quantity values are long counts, and the quantity control and standard quantity features
	 * each have their own boolean switch.
	 */
	boolean isQuantityControlActive();

	void setQuantityControlActive(boolean quantityControlActive);

	long getCurrentQuantity();

	void setCurrentQuantity(long currentQuantity);

	long getNotificationQuantity();

	void setNotificationQuantity(long notificationQuantity);

	boolean isStandardQuantityActive();

	void setStandardQuantityActive(boolean standardQuantityActive);

	long getStandardQuantity();

	void setStandardQuantity(long standardQuantity);

	/**
	 * Takes two id strings like PluNumberManager.getPluNumber, but returns a PluNumber object
	 * instead of an int.
	 */
	PluNumber getPluNumber(ApplicationContext applicationContext, final String articleId, final String tapsterId);

	SalesArticleDDMode[] getDDModes();

	/**
	 * DD modes and recipes are scoped to menu card and site like prices, but these lookups take
	 * MenuCard and Site objects instead of int ids.
	 */
	SalesArticleDDMode getDDModeWithFallback(AmadeusSession amadeusSession, MenuCard menuCard, Site site);

	SalesArticleDDMode getDDMode(MenuCard menuCard, Site site);

	SalesArticleDDMode addDDMode(MenuCard menuCard, Site site);

	void removeDDMode(SalesArticleDDMode ddMode);

	DrinkDispenserRecipe[] getDrinkDispenserRecipes();

	DrinkDispenserRecipe getDrinkDispenserRecipeWithFallback(AmadeusSession amadeusSession, MenuCard menuCard, Site site);

	DrinkDispenserRecipe getDrinkDispenserRecipe(MenuCard menuCard, Site site);

	DrinkDispenserRecipe addDrinkDispenserRecipe(MenuCard menuCard, Site site);

	void removeDrinkDispenserRecipe(DrinkDispenserRecipe drinkDispenserRecipe);

	long getQuantityTimestamp();

	void setQuantityTimestamp(long quantityTimestamp);

	// TODO: Wie ist ber exakte Bedeutung von newQuantity?
	long getNewQuantity();

	void setNewQuantity(long newQuantity);

	int getPriority();

	void setPriority(int priority);

	boolean isSplitAllowed();

	void setSplitAllowed(boolean splitAllowed);

	boolean isNegativeTender();

	void setNegativeTender(boolean negativeTender);

	/**
	 * Returns a Boolean object, so a caller must allow for null before unboxing it.
	 */
	Boolean isUseNetto();

	void setUseNetto(Boolean useNetto);

	String getNumber1();

	void setNumber1(String number1);

	String getNumber2();

	void setNumber2(String number2);
}

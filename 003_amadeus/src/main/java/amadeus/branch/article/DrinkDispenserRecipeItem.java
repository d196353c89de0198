/*
 * Declares one serializable recipe ingredient: a sales article with a count, a long amount and a
 * price level, linked back to its recipe.
 */
package amadeus.branch.article;

import amadeus.common.Organization;

import java.io.Serializable;

public interface DrinkDispenserRecipeItem extends Serializable {

	int getId();

	Organization getOrganization();

	DrinkDispenserRecipe getRecipe();

	SalesArticle getIngredient();

	void setIngredient(SalesArticle ingredient);

	int getCount();

	void setCount(int count);

	long getAmount();

	void setAmount(long amount);

	PriceLevelObject getPriceLevel();

	void setPriceLevel(PriceLevelObject priceLevel);
}

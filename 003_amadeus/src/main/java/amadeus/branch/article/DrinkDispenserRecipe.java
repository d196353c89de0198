/*
 * Declares a serializable recipe for a sales article within a menu card and site, holding
 * ingredient items; makeNewIngredient returns an item that addIngredient and removeIngredient then
 * attach or detach.
 */
package amadeus.branch.article;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.common.Organization;

import java.io.Serializable;

public interface DrinkDispenserRecipe extends Serializable {

	int getId();

	Organization getOrganization();

	SalesArticle getSalesArticle();

	MenuCard getMenuCard();

	void setMenuCard(MenuCard menuCard);

	Site getSite();

	void setSite(Site site);

	DrinkDispenserRecipeItem[] getIngredients();

	DrinkDispenserRecipeItem makeNewIngredient();

	void addIngredient(DrinkDispenserRecipeItem drinkDispenserRecipeItem);

	void removeIngredient(DrinkDispenserRecipeItem drinkDispenserRecipeItem);
}

package amadeus.branch.article.recipe;

import amadeus.branch.article.Article;
import amadeus.branch.article.units.Unit;

/**
 * A single ingredient of the recipe.
 */
public interface Ingredient {

  /**
   * Returns the article which is used as an ingredient.
   *
   * @return Returns the ingredient article.
   */
  Article getArticle ();

  /**
   * Sets the ingredient for this sales articles recipe.
   *
   * @param article Set the article that is an ingredient of this article.
   */
  void setArticle (Article article);

  /**
   * Returns the unit of the ingredient.
   *
   * @return Return the unit of the ingredient.
   */
  Unit getUnit ();

  /**
   * Sets the unit of the ingredient.
   *
   * @param unit The unit of the ingredient.
   */
  void setUnit (Unit unit);

  /**
   * Returns the quantity of the ingredient, used for the recipes sales article.
   *
   * @return Return the quantity of the ingredient.
   */
  double getQuantity ();

  /**
   * Sets the quantity of the ingredient.
   *
   * @param quantity The quantity of the ingredient.
   */
  void setQuantity (double quantity);
}

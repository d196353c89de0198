/*
 * Implements Ingredient without holding any state: the getters return null or 0 and the setters
 * ignore their argument, so a value that is set is never read back.
 */
package amadeus.branch.article.recipe.impl;

import amadeus.branch.article.Article;
import amadeus.branch.article.recipe.Ingredient;
import amadeus.branch.article.units.Unit;

public class IngredientImpl implements Ingredient {

  @Override
  public Article getArticle() {
    return null;
  }

  @Override
  public void setArticle(Article article) {

  }

  @Override
  public Unit getUnit() {
    return null;
  }

  @Override
  public void setUnit(Unit unit) {

  }

  @Override
  public double getQuantity() {
    return 0;
  }

  @Override
  public void setQuantity(double quantity) {

  }
}

/*
 * Declares a persistent domain object that exposes its ingredients as an array.
 */
package amadeus.branch.article.recipe;

import amadeus.common.DomainObject;

public interface Recipe extends DomainObject {
  public Ingredient[] getIngredients ();
}

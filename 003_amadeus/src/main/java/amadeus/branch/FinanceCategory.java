package amadeus.branch;

import amadeus.common.DomainObject;

/**
 * A category groups finance types; its type is one of FinanceCategoryType.
 */
public interface FinanceCategory
  extends DomainObject {

  /**
   * Get the type of this category
   */
  public FinanceCategoryType getType();

  public void setType(FinanceCategoryType type);

  /**
   * Does this category have a fixed number.
   */
  public boolean hasFixedNumber();

}

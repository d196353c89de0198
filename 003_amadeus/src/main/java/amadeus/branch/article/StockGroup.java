package amadeus.branch.article;

import amadeus.common.DomainObject;

/**
 * Stock group that always sits under a super stock group.
 */
public interface StockGroup extends DomainObject {

  /**
   * Returns the superStockGroup.
   *
   * @return SuperStockGroup
   */
  public SuperStockGroup getSuperStockGroup();


}

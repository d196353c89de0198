/*
 * Holds the inputs of a price formula: a base price level object, a long factor, a long addition,
 * and a stock article unit.
 */
package amadeus.branch.article;

public interface SpecializedPriceFormula {

  public PriceLevelObject getBasePrice();

  public void setBasePrice(final PriceLevelObject basePrice);


  public long getFactor();

  public void setFactor(final long factor);

  public long getAddition();

  public void setAddition(final long addition);


  public StockArticleUnit getStockArticleUnit();

  public void setStockArticleUnit(final StockArticleUnit stockArticleUnit);


}

/*
 * Article subtype that adds stock links: a stock group, a detail category, a unit, and a long tara
 * value.
 */
package amadeus.branch.article;

public interface StockArticle extends Article {


  public StockGroup getStockGroup();

  public void setStockGroup(final StockGroup stockGroup);

  public DetailCategory getDetailCategory();

  public void setDetailCategory(final DetailCategory detailCategory);

  public StockArticleUnit getUnit();

  public void setUnit(final StockArticleUnit unit);

  public long getTara();

  public void setTara(final long tara);
}

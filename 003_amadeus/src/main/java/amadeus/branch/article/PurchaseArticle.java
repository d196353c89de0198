/*
 * Declares a purchase article linked to its purchase group and a stock article.
 */
package amadeus.branch.article;

public interface PurchaseArticle extends Article {

	PurchaseGroup getPurchaseGroup();

	StockArticle getStockArticle();
}

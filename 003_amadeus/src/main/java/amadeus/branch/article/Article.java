package amadeus.branch.article;

import amadeus.common.DomainObject;

/**
 * Generic base for all articles like {@link SalesArticle} and {@link PurchaseArticle}.
 *
 */
public interface Article extends DomainObject {
}

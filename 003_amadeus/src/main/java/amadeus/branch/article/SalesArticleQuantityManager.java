/*
 * Business service with one update operation that takes only the application context.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface SalesArticleQuantityManager extends BusinessService {

  public abstract void update(final ApplicationContext appctx);


}

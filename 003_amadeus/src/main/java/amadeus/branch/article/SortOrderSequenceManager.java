/*
 * Business service that reads and replaces the ordered sequence of SortOrder entries for a
 * context.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface SortOrderSequenceManager extends BusinessService {

  public abstract SortOrder[] getSortOrderSequence(final ApplicationContext appctx);


  public abstract void setSortOrderSequence(final ApplicationContext appctx, final SortOrder[] sequence);


  /**
   * Overload that takes the new sequence as ids instead of SortOrder objects.
   */
  public abstract void setSortOrderSequence(final ApplicationContext appctx, final Integer[] idSequence);


}

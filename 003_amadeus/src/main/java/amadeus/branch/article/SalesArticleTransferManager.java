/*
 * Business service for listing, fetching by id, generating, saving and removing
 * SalesArticleTransfer records, each call scoped by an ApplicationContext. Save, remove and
 * remove-all report their outcome as a boolean.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface SalesArticleTransferManager extends BusinessService {

  public abstract SalesArticleTransfer[] getTransfers(final ApplicationContext appctx);


  /**
   * Looks up one transfer by its int id within the given context.
   */
  public abstract SalesArticleTransfer getTransfer(ApplicationContext appctx, final int id);


  /**
   * Produces a new transfer from the context alone, with no other input.
   */
  public abstract SalesArticleTransfer generateTransfer(final ApplicationContext appctx);


  public abstract boolean saveTransfer(final ApplicationContext appctx, final SalesArticleTransfer transfer);


  public abstract boolean removeTransfer(final ApplicationContext appctx, final SalesArticleTransfer transfer);


  public abstract boolean removeAllTransfer(final ApplicationContext appctx);


}

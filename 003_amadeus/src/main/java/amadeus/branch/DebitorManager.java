package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Looks up debitors either by their source system, source id and code or by a free filter phrase.
 */
public interface DebitorManager
  extends BusinessService {

  /**
   * Get a debitor.
   *
   * @param context
   * @param sourceSystem
   * @param sourceId
   * @param code
   * @return the debitor
   *
   */
  Debitor getDebitor(ApplicationContext context, String sourceSystem, int sourceId, String code);

  /**
   * Get an array of debitors for a filter phrase.
   *
   * @param context
   * @param filterPhrase
   * @return the found debitors
   */
  Debitor[] findDebitor(ApplicationContext context, String filterPhrase);
}

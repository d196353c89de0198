package amadeus.branch;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Looks up debitors either by user details or by a free filter phrase.
 */
public interface DebitorManager
  extends BusinessService {

  /**
   * Get a debitor.
   *
   * @param context
   * @param user
   * @param userType
   * @param userName
   * @return the debitor
   *
   */
  Debitor getDebitor(ApplicationContext context, String user, int userType, String userName);

  /**
   * Get an array of debitors for a filter phrase.
   *
   * @param context
   * @param filterPhrase
   * @return the found debitors
   */
  Debitor[] findDebitor(ApplicationContext context, String filterPhrase);
}

package amadeus.qnips;

import amadeus.common.ApplicationContext;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Contract for exchanging master data, sortiments, outlets and articles with the Qnips POS; every
 * call except getTransactionKey takes an authentication token.
 */
public interface Qnips {
  /**
   * Get the tracking unit data
   * @param token The token which is needed for authentication
   */
  HashMap<String, Object> getTrackingUnit(String token, String nationalIdentifier, String endDate, String type);

  /**
   * Get the necessary data regarding the Qnips Merchants
   * @param token The token which is needed for authentication
   */
  HashMap<String, Object> getMerchantsInfos(String token);

  /**
   * Get Sortiment ID
   * @param token The token which is needed for authentication
   */
  String getSortimentId(String token , String SortimentID);

  /**
   * Upload Qnips data in bulk
   * @param token The token which is used for authentication
   * @param data the actual data which needs to be saved in the form of a string
   * @return If the data is set
   */
  boolean bulk(String token, Boolean nationalIdentifier, String data);

  /**
   * Post Sortiment Groups to the POS
   * @param token The token which is needed for authentication
   * @param masterdataIdentifier The masterdata identifier
   * @param data The group data in the form of a JSON object
   * @return If the data was set
   */
  boolean postSortimentsGroup(String token, String masterdataIdentifier, JSONObject data);

  /**
   * Post Sale Articles to the pos system
   * @param token The token which is needed for authentication
   * @param masterdataIdentifier The masterdata identifier
   * @param data the article data in the form of a JSON Object
   * @return If the data could be set
   */
  boolean postSortimentsArticles(String token, String masterdataIdentifier, JSONObject data);

  /**
   * Post an outlet
   * @param token The token which is needed for authentication
   * @return If the outlet was posted
   */
  boolean postOutlet(String OutletIdentifier, String nationalIdentifier, String token);

  /**
   * Get the Qnips POS identifier
   * @param token The token which is needed for Authentication
   * @return The POS identifier
   */
  String getQnipsPosIdentifier(String token, String ID);

  /**
   * Posts all articles to the pos system
   * @param applicationContext the Application context
   * @param token The token which is needed for authentication
   * @return If everything was done correctly
   */
  boolean getAllArticles(ApplicationContext applicationContext , String token, String pluNumber);

  /**
   * @return the transaction keys
   */
  String[] getTransactionKey(String Pin);

}

/*
 * Domain object for a site, carrying an operations profile, parameters, VAT level, price level
 * object, print flags and a code.
 */
package amadeus.branch;

import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.DomainObject;

public interface Site
	  extends DomainObject {

  OperationsProfile getProfile();

  void setProfile(OperationsProfile profile);

  public Parameter[] getAllParameters();

  int getVatLevel();

  void setVatLevel(int vatLevel);

  PriceLevelObject getPriceLevel();

  void setPriceLevel(PriceLevelObject priceLevel);

  boolean isManualPrinting();

  void setManualPrinting(boolean manualPrinting);

  /**
   * doPrintSlips is the getter paired with setPrintSlips.
   */
  boolean doPrintSlips();

  void setPrintSlips(boolean printSlips);

  String getCode();

  void setCode(String code);

}

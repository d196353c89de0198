/*
 * Domain object that carries a string code and a manual-printing flag.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface SortOrder extends DomainObject {

  public boolean isManualPrinting();

  public String getCode();

  public void setCode(final String code);


}

/*
 * Domain object for a value-added tax entry: a long factor, a label, and five separate free-text
 * description slots, each with a getter and setter.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface Vat extends DomainObject {

  /**
   * The factor is held as a long, and this interface does not fix its scale.
   */
  public long getFactor();

  public void setFactor(final long factor);

  public String getLabel();

  public void setLabel(final String label);

  public String getDescription1();

  public void setDescription1(final String description1);

  public String getDescription2();

  public void setDescription2(final String description2);

  public String getDescription3();

  public void setDescription3(final String description3);

  public String getDescription4();

  public void setDescription4(final String description4);

  public String getDescription5();

  public void setDescription5(final String description5);


}

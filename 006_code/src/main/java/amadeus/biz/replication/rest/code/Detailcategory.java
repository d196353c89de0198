/*
 * Get and set pairs for a detail category: description, image, name, an active flag, a required
 * int number and category, and a nullable Integer new number.
 */
package amadeus.biz.replication.rest.code;

public interface Detailcategory
{

  public String getDescription();

  public void setDescription(String value);

  public String getImage();

  public void setImage(String value);

  public int getCategory();

  public void setCategory(int value);

  public int getNumber();

  public void setNumber(int value);

  public Integer getNewnumber();

  public void setNewnumber(Integer value);

  public String getName();

  public void setName(String value);

  public boolean isActive();

  public void setActive(boolean value);

}

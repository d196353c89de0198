/*
 * Get and set pairs for a finance category: description, image, type, a nullable Boolean
 * systemuse, name, an active flag, a required int number and a nullable Integer new number.
 */
package amadeus.biz.replication.rest.code;

public interface Financecategory
{

  public String getDescription();

  public void setDescription(String value);

  public String getImage();

  public void setImage(String value);

  public String getType();

  public void setType(String value);

  public Boolean isSystemuse();

  public void setSystemuse(Boolean value);

  public int getNumber();

  public void setNumber(int value);

  public Integer getNewnumber();

  public void setNewnumber(Integer value);

  public String getName();

  public void setName(String value);

  public boolean isActive();

  public void setActive(boolean value);

}

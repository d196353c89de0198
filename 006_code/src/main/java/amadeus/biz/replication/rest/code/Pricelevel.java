/*
 * Declares accessors for a level record with an Integer priceformula, type and code strings, an
 * Integer order, and the number, name and active fields.
 */
package amadeus.biz.replication.rest.code;

public interface Pricelevel {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public Integer getPriceformula();

	public void setPriceformula(Integer value);

	public String getType();

	public void setType(String value);

	public Integer getOrder();

	public void setOrder(Integer value);

	public String getCode();

	public void setCode(String value);

	/**
	 * Number is a primitive int, unlike the boxed Newnumber that follows.
	 */
	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);

}

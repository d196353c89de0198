/*
 * Declares accessors for a sort order record with a Boolean printonhold, an Integer order and a
 * code string, plus number, new number, name and active fields. The boxed Boolean and Integer
 * values may be null.
 */
package amadeus.biz.replication.rest.code;

public interface Sortorder {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public Boolean isPrintonhold();

	public void setPrintonhold(Boolean value);

	public Integer getOrder();

	public void setOrder(Integer value);

	public String getCode();

	public void setCode(String value);

	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);
}

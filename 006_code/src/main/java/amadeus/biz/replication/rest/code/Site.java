/*
 * Declares accessors for a site record. It has an int vatnumber, an Integer pricelevel, a Boolean
 * printonhold flag and a code string, plus number, new number, name and active fields. The boxed
 * ones among these may be null.
 */
package amadeus.biz.replication.rest.code;

public interface Site {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public int getVatnumber();

	public void setVatnumber(int value);

	public Integer getPricelevel();

	public void setPricelevel(Integer value);

	public Boolean isPrintonhold();

	public void setPrintonhold(Boolean value);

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

/*
 * Declares accessors for a list record. Its number, new number and active flag are boxed, so each
 * getter can return null, and unboxing that null throws.
 */
package amadeus.biz.replication.rest.code;

public interface Plulist {
	public String getDescription();
	public void setDescription(String value);
	public String getImage();
	public void setImage(String value);
	public Integer getNumber();
	public void setNumber(Integer value);
	public Integer getNewnumber();
	public void setNewnumber(Integer value);
	public String getName();
	public void setName(String value);
	public Boolean isActive();
	public void setActive(Boolean value);

}

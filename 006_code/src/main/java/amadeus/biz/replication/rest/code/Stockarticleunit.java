/*
 * Declares accessors for a unit record with description, image, an int number, a nullable Integer
 * new number, a name and an active flag.
 */
package amadeus.biz.replication.rest.code;

public interface Stockarticleunit {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);
}

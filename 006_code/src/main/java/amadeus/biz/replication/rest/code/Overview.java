/*
 * Declares accessors for a small record with a primitive number, a name, an active flag and a
 * typification string.
 */
package amadeus.biz.replication.rest.code;

public interface Overview {
	public int getNumber();

	public void setNumber(int value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);

	public String getTypification();

	public void setTypification(String value);
}

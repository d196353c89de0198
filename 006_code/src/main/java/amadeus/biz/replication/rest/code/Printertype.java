/*
 * Declares accessors for a type record with an int number, a nullable new number, a name and an
 * active flag.
 */
package amadeus.biz.replication.rest.code;

public interface Printertype {
	public int getNumber();

	public void setNumber(int value);

	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);
}

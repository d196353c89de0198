/*
 * Getter and setter pairs for a waiter role: description, image, number, nullable newnumber, name
 * and active flag.
 */
package amadeus.biz.replication.rest.code;

public interface Waiterrole {

	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	int getNumber();

	void setNumber(int value);

	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean value);

}

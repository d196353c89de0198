/*
 * Getter and setter pairs for a user: description, image, number, name, active flag, username,
 * password and group number. Only newnumber is a nullable Integer; the other numbers and the flag
 * are primitives.
 */
package amadeus.biz.replication.rest.code;

public interface User {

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

	String getUsername();

	void setUsername(String value);

	String getPassword();

	void setPassword(String value);

	int getGroupnumber();

	void setGroupnumber(int value);

}

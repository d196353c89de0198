/*
 * Getter and setter pairs for a virtual document: description, image, type and mapping location as
 * Strings, plus number, a nullable newnumber, name and active flag.
 */
package amadeus.biz.replication.rest.code;

public interface Virtualdocument {

	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	String getType();

	void setType(String value);

	String getMappinglocation();

	void setMappinglocation(String value);

	int getNumber();

	void setNumber(int value);

	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean value);

}

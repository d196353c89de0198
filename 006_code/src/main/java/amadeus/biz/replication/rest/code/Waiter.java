/*
 * Getter and setter pairs for a waiter: description, image, master flag, role and natural-person
 * numbers, plus profile, drawer, tapster and drink-dispenser numbers. Those last four are Integer
 * and may return null, while waiterrole and naturalperson are int and cannot.
 */
package amadeus.biz.replication.rest.code;

public interface Waiter {

	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	boolean isMaster();

	void setMaster(boolean value);

	Integer getProfile();

	void setProfile(Integer value);

	int getWaiterrole();

	void setWaiterrole(int value);

	int getNaturalperson();

	void setNaturalperson(int value);

	Integer getDrawer();

	void setDrawer(Integer value);

	Integer getTapster();

	void setTapster(Integer value);

	Integer getDrinkdispenser();

	void setDrinkdispenser(Integer value);

	int getNumber();

	void setNumber(int value);

	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean value);
}

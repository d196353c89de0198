/*
 * Getter and setter pairs for a VAT record: a tax rate, a code, a base description plus five
 * numbered descriptions, and the number, newnumber, name and active fields. Among the numeric and
 * flag fields, only newnumber can be null.
 */
package amadeus.biz.replication.rest.code;

public interface Vat {

	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	/**
	 * A primitive double, with no unit or range fixed by this interface.
	 */
	double getTaxrate();

	void setTaxrate(double value);

	String getCode();

	void setCode(String value);

	String getDescription1();

	void setDescription1(String value);

	String getDescription2();

	void setDescription2(String value);

	String getDescription3();

	void setDescription3(String value);

	String getDescription4();

	void setDescription4(String value);

	String getDescription5();

	void setDescription5(String value);

	int getNumber();

	void setNumber(int value);

	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean value);

}

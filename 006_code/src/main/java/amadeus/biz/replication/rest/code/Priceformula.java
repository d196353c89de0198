/*
 * Declares accessors for a formula record with an int base, double factor and addition, and the
 * number, name and active fields.
 */
package amadeus.biz.replication.rest.code;

public interface Priceformula {
	public String getDescription();

	public void setDescription(String value);

	public String getImage();

	public void setImage(String value);

	public int getBase();

	public void setBase(int value);

	public double getFactor();

	public void setFactor(double value);

	public double getAddition();

	public void setAddition(double value);

	public int getNumber();

	public void setNumber(int value);

	/**
	 * Newnumber is a boxed Integer and may be null, unlike the primitive int Number.
	 */
	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	public String getName();

	public void setName(String value);

	public boolean isActive();

	public void setActive(boolean value);
}

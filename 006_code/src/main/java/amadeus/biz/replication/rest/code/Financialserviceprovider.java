package amadeus.biz.replication.rest.code;

/**
 * Replicated financial service provider record. Number is a primitive int and is always set;
 * newnumber is a nullable Integer, so the two can be told apart.
 */
public interface Financialserviceprovider
{
	/**
	 * Gets the value of the description property.
	 * @return possible object is {@link java.lang.String }
	 */
	String getDescription();

	/**
	 * Sets the value of the description property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	void setDescription(String value);

	/**
	 * Gets the value of the image property.
	 * @return possible object is {@link java.lang.String }
	 */
	String getImage();

	/**
	 * Sets the value of the image property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	void setImage(String value);

	/**
	 * Gets the value of the @type property.
	 * @return possible object is {@link java.lang.String }
	 */
	String getType();

	/**
	 * Sets the value of the @type property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	void setType(String value);

	/**
	 * Gets the value of the @number property.
	 */
	int getNumber();

	/**
	 * Sets the value of the @number property.
	 */
	void setNumber(int value);

	/**
	 * Nullable Integer; null means no new number was given.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	/**
	 * Primitive boolean, so it always yields true or false.
	 */
	boolean isActive();

	void setActive(boolean isActive);
}

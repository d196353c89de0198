package amadeus.biz.replication.rest.code;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{amadeus}baseobject">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="image" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="firstname" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="lastname" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public interface Naturalperson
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
	 * Gets the value of the @firstname property.
	 * @return possible object is {@link java.lang.String }
	 */
	String getFirstname();

	/**
	 * Sets the value of the @firstname property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	void setFirstname(String value);

	/**
	 * Gets the value of the @lastname property.
	 * @return possible object is {@link java.lang.String }
	 */
	String getLastname();

	/**
	 * Sets the value of the @lastname property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	void setLastname(String value);

	/**
	 * Gets the value of the @number property.
	 */
	int getNumber();

	/**
	 * Sets the value of the @number property.
	 */
	void setNumber(int value);

	/**
	 * Nullable Integer; null means no new number, which is not the same as zero.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	/**
	 * Display name; may be null.
	 */
	String getName();

	void setName(String value);

	/**
	 * Primitive boolean, never null.
	 */
	boolean isActive();

	void setActive(boolean isActive);
}

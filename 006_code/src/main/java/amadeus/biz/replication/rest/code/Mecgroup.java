package amadeus.biz.replication.rest.code;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 *   
 *   
 *     &lt;complexType>
 *       &lt;complexContent>
 *         &lt;extension base="{amadeus}baseobject">
 *           &lt;sequence>
 *             &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *             &lt;element name="image" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *           &lt;/sequence>
 *           &lt;attribute name="color" type="{http://www.w3.org/2001/XMLSchema}string" />
 *           &lt;attribute name="newnumber" type="{http://www.w3.org/2001/XMLSchema}short" />
 *         &lt;/extension>
 *       &lt;/complexContent>
 *     &lt;/complexType>
 *   
 *   
 * </pre>
 */
public interface Mecgroup
{
	/**
	 * Description is optional and may be null.
	 */
	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	/**
	 * Number is always set; newnumber below may be null.
	 */
	int getNumber();

	void setNumber(int value);

	/**
	 * Nullable Integer; null means no renumbering, kept separate from zero.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean isActive);

	/**
	 * Color is an optional attribute and may be null.
	 */
	String getColor();

	void setColor(String color);
}

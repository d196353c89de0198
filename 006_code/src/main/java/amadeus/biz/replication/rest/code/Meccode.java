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
 *           &lt;attribute name="visible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *           &lt;attribute name="mecgroup" type="{http://www.w3.org/2001/XMLSchema}short" />
 *           &lt;attribute name="color" type="{http://www.w3.org/2001/XMLSchema}string" />
 *           &lt;attribute name="newnumber" type="{http://www.w3.org/2001/XMLSchema}short" />
 *         &lt;/extension>
 *       &lt;/complexContent>
 *     &lt;/complexType>
 *   
 *   
 * </pre>
 */
public interface Meccode
{
	/**
	 * Description is optional in the schema and may be null.
	 */
	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	/**
	 * Visible is an optional attribute in the schema but a primitive here, so an absent value
	 * reads false.
	 */
	boolean isVisible();

	void setVisible(boolean value);

	/**
	 * Number of the mecgroup this code belongs to; a short in the schema but typed int here.
	 */
	int getMecgroup();

	void setMecgroup(int value);

	int getNumber();

	void setNumber(int value);

	/**
	 * Nullable Integer, unlike number; null means no new number.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean isActive);

	/**
	 * Color is an optional string attribute and may be null.
	 */
	String getColor();

	void setColor(String color);
}

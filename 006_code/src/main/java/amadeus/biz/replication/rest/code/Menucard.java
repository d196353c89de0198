package amadeus.biz.replication.rest.code;

import java.util.List;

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
 *             &lt;element name="assignedsites" minOccurs="0">
 *               &lt;complexType>
 *                 &lt;complexContent>
 *                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                     &lt;sequence>
 *                       &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}short" maxOccurs="unbounded" minOccurs="0"/>
 *                     &lt;/sequence>
 *                   &lt;/restriction>
 *                 &lt;/complexContent>
 *               &lt;/complexType>
 *             &lt;/element>
 *           &lt;/sequence>
 *         &lt;/extension>
 *       &lt;/complexContent>
 *     &lt;/complexType>
 *   
 *   
 * </pre>
 */
public interface Menucard
{
	/**
	 * Description is optional and may be null.
	 */
	String getDescription();

	void setDescription(String value);

	String getImage();

	void setImage(String value);

	/**
	 * Assignedsites is optional in the schema, so this can return null; check before calling
	 * getSite.
	 */
	Assignedsites getAssignedsites();

	void setAssignedsites(Assignedsites value);

	/**
	 * Primitive int, always present, unlike newnumber.
	 */
	int getNumber();

	void setNumber(int value);

	/**
	 * Nullable Integer; null means no new number.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	String getName();

	void setName(String value);

	boolean isActive();

	void setActive(boolean isActive);

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 *
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}short" maxOccurs="unbounded" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static interface Assignedsites
	{
		/**
		 * Live list of site numbers: changes to it go straight into this object, and no setter
		 * exists. The schema gives sites as short, held here as Integer, and the list may be
		 * empty.
		 */
		List<Integer> getSite();
	}
}

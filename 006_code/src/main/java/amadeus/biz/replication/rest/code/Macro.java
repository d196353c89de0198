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
 *             &lt;element name="asql" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *           &lt;/sequence>
 *           &lt;attribute name="terminal" type="{http://www.w3.org/2001/XMLSchema}short" />
 *           &lt;attribute name="waiter" type="{http://www.w3.org/2001/XMLSchema}short" />
 *         &lt;/extension>
 *       &lt;/complexContent>
 *     &lt;/complexType>
 *   
 *   
 * </pre>
 */
public interface Macro
{
	/**
	 * Asql text from the optional asql element; a String, so it may be null when the element is
	 * absent.
	 */
	String getAsql();

	void setAsql(String value);

	/**
	 * The schema gives terminal as short, but an int is returned; values outside the short range
	 * will not fit the schema.
	 */
	int getTerminal();

	/**
	 * @param value allowed object is {@link java.lang.Short }
	 */
	void setTerminal(int value);

	/**
	 * Waiter is also a short in the schema, exposed as int, so the same range limit applies.
	 */
	int getWaiter();

	/**
	 * @param value allowed object is {@link java.lang.Short }
	 */
	void setWaiter(int value);
}

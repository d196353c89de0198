package amadeus.biz.replication.rest.code;

import java.util.List;

/**
 * Replicated finance type record. The Boolean flags are wrapper objects, so each may be null when
 * the value is absent, and callers must check before unboxing; the int and double properties
 * always hold a value, with zero when nothing was set.
 */
public interface Financetype
{
	/**
	 * Gets the value of the description property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription();

	/**
	 * Sets the value of the description property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription(String value);

	/**
	 * Gets the value of the image property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getImage();

	/**
	 * Sets the value of the image property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setImage(String value);

	/**
	 * @return possible object is {@link java.lang.Boolean }
	 */
	public Boolean isSystemuse();

	/**
	 * @param value allowed object is {@link java.lang.Boolean }
	 */
	public void setSystemuse(Boolean value);

	/**
	 * @return possible object is {@link java.lang.Integer }
	 */
	public int getCategory();

	/**
	 * @param value allowed object is {@link java.lang.Integer }
	 */
	public void setCategory(int value);

	/**
	 * Gets the value of the clearingfactor property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getClearingfactor();

	/**
	 * Sets the value of the clearingfactor property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setClearingfactor(String value);

	/**
	 * Relative clearing amount as a double; unlike the Boolean flags it cannot be null, so an
	 * absent value reads as 0.0.
	 */
	public double getClearingrelative();

	/**
	 * Takes a primitive, so no null can be stored here; a missing value has to be written as 0.0.
	 */
	public void setClearingrelative(double value);

	/**
	 * Absolute clearing amount, also a primitive double, so it reads 0.0 when never set.
	 */
	public double getClearingabsolute();

	public void setClearingabsolute(double value);

	/**
	 * Gets the value of the description1 property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription1();

	/**
	 * Sets the value of the description1 property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription1(String value);

	/**
	 * Gets the value of the description2 property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription2();

	/**
	 * Sets the value of the description2 property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription2(String value);

	/**
	 * Gets the value of the description3 property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription3();

	/**
	 * Sets the value of the description3 property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription3(String value);

	/**
	 * Gets the value of the description4 property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription4();

	/**
	 * Sets the value of the description4 property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription4(String value);

	/**
	 * Gets the value of the description5 property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getDescription5();

	/**
	 * Sets the value of the description5 property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setDescription5(String value);

	/**
	 * @return possible object is {@link java.lang.Integer }
	 */
	public int getSortnumber();

	/**
	 * @param value allowed object is {@link java.lang.Integer }
	 */
	public void setSortnumber(int value);

	/**
	 * Standard bill as a plain int; no null, so zero stands for an unset value.
	 */
	public int getStandardbill();

	public void setStandardbill(int value);

	/**
	 * Minimum amount as a double; when none was given this reads 0.0 rather than null.
	 */
	public double getMinimumamount();

	public void setMinimumamount(double value);

	/**
	 * Wrapper Boolean, so null is possible and unboxing it without a check throws
	 * NullPointerException.
	 */
	public Boolean isCandrawback();

	public void setCandrawback(Boolean value);

	/**
	 * Wrapper Boolean that may be null; treat null separately from false.
	 */
	public Boolean isOpenamountallowed();

	public void setOpenamountallowed(Boolean value);

	/**
	 * Wrapper Boolean that may be null, like the other allowance flags.
	 */
	public Boolean isNegativebalanceallowed();

	public void setNegativebalanceallowed(Boolean value);

	/**
	 * Wrapper Boolean that may be null.
	 */
	public Boolean isMixedusageallowed();

	public void setMixedusageallowed(Boolean value);

	/**
	 * Wrapper Boolean that may be null.
	 */
	public Boolean isBookafterallowed();

	public void setBookafterallowed(Boolean value);

	/**
	 * Gets the value of the addinforequired property.
	 * @return possible object is
	 *         {@link java.lang.Boolean }
	 *         
	 */
	public Boolean isAddinforequired();

	/**
	 * Sets the value of the addinforequired property.
	 * @param value allowed object is
	 *            {@link java.lang.Boolean }
	 *            
	 */
	public void setAddinforequired(Boolean value);

	/**
	 * Gets the value of the associatedproviders property.
	 * @return possible object is {@link Associatedproviders }
	 *         
	 */
	public Associatedproviders getAssociatedproviders();

	/**
	 * Sets the value of the associatedproviders property.
	 * @param value allowed object is {@link Associatedproviders }
	 *            
	 */
	public void setAssociatedproviders(Associatedproviders value);

	/**
	 * Gets the value of the code property.
	 * @return possible object is {@link java.lang.String }
	 */
	public String getCode();

	/**
	 * Sets the value of the code property.
	 * @param value allowed object is {@link java.lang.String }
	 */
	public void setCode(String value);

	/**
	 * Gets the value of the number property.
	 */
	public int getNumber();

	/**
	 * Sets the value of the number property.
	 */
	public void setNumber(int value);

	/**
	 * Newnumber is an Integer, unlike number, so null can mean no renumbering while zero is a real
	 * value.
	 */
	public Integer getNewnumber();

	public void setNewnumber(Integer value);

	/**
	 * Display name of the record; a String, so it may be null.
	 */
	public String getName();

	public void setName(String value);

	/**
	 * Primitive boolean, so it is never null, unlike the Boolean flags above.
	 */
	public boolean isActive();

	public void setActive(boolean isActive);

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="provider" type="{http://www.w3.org/2001/XMLSchema}short" maxOccurs="unbounded" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static interface Associatedproviders
	{
		/**
		 * Gets the value of the provider property.
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any
		 * modification you make to the returned list will be present inside the JAXB object. This
		 * is why there is not a <CODE>set</CODE> method for the provider property.
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 * getProvider().add(newItem);
		 * </pre>
		 * Objects of the following type(s) are allowed in the list
		 * {@link java.lang.Integer }
		 */
		public List<Integer> getProvider();
	}
}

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
 *         &lt;element name="permissions" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="mecgroup" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="meccode" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="grosscategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="detailcategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="virtualdocument" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="document" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="sortorder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="pricelevel" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="priceformula" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="stockarticle" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financialserviceprovider" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financecategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financetype" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="vat" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="menucard" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="article" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="businessoverview" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="revenuedata" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="reporting" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public interface Group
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
	 * Gets the value of the permissions property.
	 * @return possible object is {@link Permissions }
	 */
	public Permissions getPermissions();

	/**
	 * Sets the value of the permissions property.
	 * @param value allowed object is {@link Permissions }
	 */
	public void setPermissions(Permissions value);

	/**
	 * Gets the value of the number property.
	 */
	int getNumber();

	/**
	 * Sets the value of the number property.
	 */
	void setNumber(int value);

	/**
	 * Nullable Integer, unlike the int number, so null and zero mean different things here.
	 */
	Integer getNewnumber();

	void setNewnumber(Integer value);

	/**
	 * Display name of the group; a String, so it may be null.
	 */
	String getName();

	void setName(String value);

	/**
	 * Primitive boolean; always true or false.
	 */
	boolean isActive();

	void setActive(boolean isActive);

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 *
	 * <pre>
	 *     &lt;complexType>
	 *       &lt;complexContent>
	 *         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *           &lt;sequence>
	 *             &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="mecgroup" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="meccode" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="grosscategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="detailcategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="virtualdocument" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="document" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="sortorder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="pricelevel" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="priceformula" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="stockarticle" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="financialserviceprovider" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="financecategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="financetype" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="vat" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="menucard" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="article" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="businessoverview" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="revenuedata" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *             &lt;element name="reporting" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
	 *           &lt;/sequence>
	 *         &lt;/restriction>
	 *       &lt;/complexContent>
	 *     &lt;/complexType>
	 * </pre>
	 */
	public static interface Permissions
	{
		/**
		 * Gets the value of the user property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isUser();

		/**
		 * Sets the value of the user property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setUser(Boolean value);

		/**
		 * Gets the value of the group property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isGroup();

		/**
		 * Sets the value of the group property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setGroup(Boolean value);

		/**
		 * Gets the value of the mecgroup property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isMecgroup();

		/**
		 * Sets the value of the mecgroup property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setMecgroup(Boolean value);

		/**
		 * Gets the value of the meccode property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isMeccode();

		/**
		 * Sets the value of the meccode property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setMeccode(Boolean value);

		/**
		 * Gets the value of the grosscategory property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isGrosscategory();

		/**
		 * Sets the value of the grosscategory property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setGrosscategory(Boolean value);

		/**
		 * Gets the value of the category property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isCategory();

		/**
		 * Sets the value of the category property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setCategory(Boolean value);

		/**
		 * Gets the value of the detailcategory property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isDetailcategory();

		/**
		 * Sets the value of the detailcategory property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setDetailcategory(Boolean value);

		/**
		 * Gets the value of the virtualdocument property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isVirtualdocument();

		/**
		 * Sets the value of the virtualdocument property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setVirtualdocument(Boolean value);

		/**
		 * Gets the value of the document property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isDocument();

		/**
		 * Sets the value of the document property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setDocument(Boolean value);

		/**
		 * Gets the value of the sortorder property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isSortorder();

		/**
		 * Sets the value of the sortorder property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setSortorder(Boolean value);

		/**
		 * Gets the value of the pricelevel property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isPricelevel();

		/**
		 * Sets the value of the pricelevel property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setPricelevel(Boolean value);

		/**
		 * Gets the value of the priceformula property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isPriceformula();

		/**
		 * Sets the value of the priceformula property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setPriceformula(Boolean value);

		/**
		 * Gets the value of the stockarticle property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isStockarticle();

		/**
		 * Sets the value of the stockarticle property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setStockarticle(Boolean value);

		/**
		 * Gets the value of the financialserviceprovider property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isFinancialserviceprovider();

		/**
		 * Sets the value of the financialserviceprovider property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setFinancialserviceprovider(Boolean value);

		/**
		 * Gets the value of the financecategory property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isFinancecategory();

		/**
		 * Sets the value of the financecategory property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setFinancecategory(Boolean value);

		/**
		 * Gets the value of the financetype property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isFinancetype();

		/**
		 * Sets the value of the financetype property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setFinancetype(Boolean value);

		/**
		 * Gets the value of the vat property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isVat();

		/**
		 * Sets the value of the vat property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setVat(Boolean value);

		/**
		 * Gets the value of the menucard property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isMenucard();

		/**
		 * Sets the value of the menucard property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setMenucard(Boolean value);

		/**
		 * Gets the value of the site property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isSite();

		/**
		 * Sets the value of the site property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setSite(Boolean value);

		/**
		 * Gets the value of the article property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isArticle();

		/**
		 * Sets the value of the article property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setArticle(Boolean value);

		/**
		 * Gets the value of the businessoverview property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isBusinessoverview();

		/**
		 * Sets the value of the businessoverview property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setBusinessoverview(Boolean value);

		/**
		 * Gets the value of the revenuedata property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isRevenuedata();

		/**
		 * Sets the value of the revenuedata property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setRevenuedata(Boolean value);

		/**
		 * Gets the value of the reporting property.
		 * @return possible object is {@link java.lang.Boolean }
		 *         
		 */
		Boolean isReporting();

		/**
		 * Sets the value of the reporting property.
		 * @param value allowed object is {@link java.lang.Boolean }
		 *            
		 */
		void setReporting(Boolean value);
	}
}

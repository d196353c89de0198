package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Articleprice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds fields directly, not getters, and propOrder fixes the order of child elements; a new
 * element field has to be added to propOrder too, or the JAXB context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "article", namespace = "http://www.amadeus-software.at/replication", propOrder = { "number1", "number2",
		"description", "image", "name1", "name2", "name3", "name4", "name5", "description1", "description2",
		"description3", "description4", "description5", "displayname", "instructions", "minusprice", "locked",
		"negativetender", "alwaysssplit", "color", "quantitycontrol", "meccode", "detailcategory", "financetype",
		"sortorder", "pricelevel", "lookupmeccode", "priceobjects" })
public class ArticleImpl implements Article {

	// Child elements are written in propOrder; a null field is left out of the output.
	protected String number1;
	protected String number2;
	protected String description;
	protected String image;
	protected String name1;
	protected String name2;
	protected String name3;
	protected String name4;
	protected String name5;
	protected String description1;
	protected String description2;
	protected String description3;
	protected String description4;
	protected String description5;
	protected String displayname;
	protected String instructions;
	// Boxed flags, so an absent element reads back as null, not false.
	protected Boolean minusprice;
	protected Boolean locked;
	protected Boolean negativetender;
	protected Boolean alwaysssplit;
	protected String color;
	// The concrete type is named because JAXB cannot bind an interface type.
	@XmlElement(type = QuantitycontrolImpl.class)
	protected QuantitycontrolImpl quantitycontrol;
	// Primitive ints are never null, so they are always written, with 0 as the default.
	protected int meccode;
	protected int detailcategory;
	protected int financetype;
	protected Integer sortorder;
	protected Integer pricelevel;
	// Repeated element, one per list entry, with no wrapper element.
	@XmlElement(type = Integer.class)
	protected List<Integer> lookupmeccode;
	@XmlElement(type = PriceobjectsImpl.class)
	protected PriceobjectsImpl priceobjects;
	// Attributes, not child elements, so they stay out of propOrder.
	@XmlAttribute(name = "number", required = true)
	protected int number;
	// Boxed, so the attribute is left out when null; number is primitive and always written.
	@XmlAttribute(name = "newnumber")
	protected Integer newnumber;
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "active", required = true)
	protected boolean active;
	// Required attribute with no accessor in the Article interface declared here.
	@XmlAttribute(name = "function", required = true)
	protected String function;

	/**
	 * Gets the value of the number1 property.
	 *
	 * @return the String value, which is the number1.
	 */
	public String getNumber1() {
		return number1;
	}

	/**
	 * Sets the value of the number1 property.
	 *
	 * @param value
	 *            The String value which is the number1.
	 */
	public void setNumber1(String value) {
		this.number1 = value;
	}

	/**
	 * Gets the value of the number2 property.
	 *
	 * @return the String value, which is the number2.
	 */
	public String getNumber2() {
		return number2;
	}

	/**
	 * Sets the value of the number2 property.
	 *
	 * @param value
	 *            The String value which is the number2.
	 */
	public void setNumber2(String value) {
		this.number2 = value;
	}

	/**
	 * Gets the value of the description property.
	 *
	 * @return the String value, which is the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 *
	 * @param value
	 *            The String value which is the description.
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the image property.
	 *
	 * @return the String value, which is the image.
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Sets the value of the image property.
	 *
	 * @param value
	 *            The String value which is the image.
	 */
	public void setImage(String value) {
		this.image = value;
	}

	/**
	 * Gets the value of the name1 property.
	 *
	 * @return the String value, which is the name1.
	 */
	public String getName1() {
		return name1;
	}

	/**
	 * Sets the value of the name1 property.
	 *
	 * @param value
	 *            The String value which is the name1.
	 */
	public void setName1(String value) {
		this.name1 = value;
	}

	/**
	 * Gets the value of the name2 property.
	 *
	 * @return the String value, which is the name2.
	 */
	public String getName2() {
		return name2;
	}

	/**
	 * Sets the value of the name2 property.
	 *
	 * @param value
	 *            The String value which is the name2.
	 */
	public void setName2(String value) {
		this.name2 = value;
	}

	/**
	 * Gets the value of the name3 property.
	 *
	 * @return the String value, which is the name3.
	 */
	public String getName3() {
		return name3;
	}

	/**
	 * Sets the value of the name3 property.
	 *
	 * @param value
	 *            The String value which is the name3.
	 */
	public void setName3(String value) {
		this.name3 = value;
	}

	/**
	 * Gets the value of the name4 property.
	 *
	 * @return the String value, which is the name4.
	 */
	public String getName4() {
		return name4;
	}

	/**
	 * Sets the value of the name4 property.
	 *
	 * @param value
	 *            The String value which is the name4.
	 */
	public void setName4(String value) {
		this.name4 = value;
	}

	/**
	 * Gets the value of the name5 property.
	 *
	 * @return the String value, which is the name5.
	 */
	public String getName5() {
		return name5;
	}

	/**
	 * Sets the value of the name5 property.
	 *
	 * @param value
	 *            The String value which is the name5.
	 */
	public void setName5(String value) {
		this.name5 = value;
	}

	/**
	 * Gets the value of the description1 property.
	 *
	 * @return the String value, which is the description1.
	 */
	public String getDescription1() {
		return description1;
	}

	/**
	 * Sets the value of the description1 property.
	 *
	 * @param value
	 *            The String value which is the description1.
	 */
	public void setDescription1(String value) {
		this.description1 = value;
	}

	/**
	 * Gets the value of the description2 property.
	 *
	 * @return the String value, which is the description2.
	 */
	public String getDescription2() {
		return description2;
	}

	/**
	 * Sets the value of the description2 property.
	 *
	 * @param value
	 *            The String value which is the description2.
	 */
	public void setDescription2(String value) {
		this.description2 = value;
	}

	/**
	 * Gets the value of the description3 property.
	 *
	 * @return the String value, which is the description3.
	 */
	public String getDescription3() {
		return description3;
	}

	/**
	 * Sets the value of the description3 property.
	 *
	 * @param value
	 *            The String value which is the description3.
	 */
	public void setDescription3(String value) {
		this.description3 = value;
	}

	/**
	 * Gets the value of the description4 property.
	 *
	 * @return the String value, which is the description4.
	 */
	public String getDescription4() {
		return description4;
	}

	/**
	 * Sets the value of the description4 property.
	 *
	 * @param value
	 *            The String value which is the description4.
	 */
	public void setDescription4(String value) {
		this.description4 = value;
	}

	/**
	 * Gets the value of the description5 property.
	 *
	 * @return the String value, which is the description5.
	 */
	public String getDescription5() {
		return description5;
	}

	/**
	 * Sets the value of the description5 property.
	 *
	 * @param value
	 *            The String value which is the description5.
	 */
	public void setDescription5(String value) {
		this.description5 = value;
	}

	/**
	 * Gets the value of the displayname property.
	 *
	 * @return the String value, which is the displayname.
	 */
	public String getDisplayname() {
		return displayname;
	}

	/**
	 * Sets the value of the displayname property.
	 *
	 * @param value
	 *            The String value which is the displayname.
	 */
	public void setDisplayname(String value) {
		this.displayname = value;
	}

	/**
	 * Gets the value of the instructions property.
	 *
	 * @return the String value, which is the instructions.
	 */
	public String getInstructions() {
		return instructions;
	}

	/**
	 * Sets the value of the instructions property.
	 *
	 * @param value
	 *            The String value which is the instructions.
	 */
	public void setInstructions(String value) {
		this.instructions = value;
	}

	/**
	 * Gets the value of the minusprice property.
	 *
	 * @return the Boolean value, which is the minusprice.
	 */
	public Boolean isMinusprice() {
		return minusprice;
	}

	/**
	 * Sets the value of the minusprice property.
	 *
	 * @param value
	 *            The Boolean value which is the minusprice.
	 */
	public void setMinusprice(Boolean value) {
		this.minusprice = value;
	}

	/**
	 * Gets the value of the locked property.
	 *
	 * @return the Boolean value, which is the locked.
	 */
	public Boolean isLocked() {
		return locked;
	}

	/**
	 * Sets the value of the locked property.
	 *
	 * @param value
	 *            The Boolean value which is the locked.
	 */
	public void setLocked(Boolean value) {
		this.locked = value;
	}

	/**
	 * Gets the value of the negativetender property.
	 *
	 * @return the Boolean value, which is the negativetender.
	 */
	public Boolean isNegativetender() {
		return negativetender;
	}

	/**
	 * Sets the value of the negativetender property.
	 *
	 * @param value
	 *            The Boolean value which is the negativetender.
	 */
	public void setNegativetender(Boolean value) {
		this.negativetender = value;
	}

	/**
	 * Gets the value of the alwaysssplit property.
	 *
	 * @return the Boolean value, which is the alwaysssplit.
	 */
	public Boolean isAlwaysssplit() {
		return alwaysssplit;
	}

	/**
	 * Sets the value of the alwaysssplit property.
	 *
	 * @param value
	 *            The Boolean value which is the alwaysssplit.
	 */
	public void setAlwaysssplit(Boolean value) {
		this.alwaysssplit = value;
	}

	/**
	 * Gets the value of the color property.
	 *
	 * @return the String value, which is the color.
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Sets the value of the color property.
	 *
	 * @param value
	 *            The String value which is the color.
	 */
	public void setColor(String value) {
		this.color = value;
	}

	/**
	 * Gets the value of the quantitycontrol property.
	 *
	 * @return the Quantitycontrol value, which is the quantitycontrol.
	 */
	public Quantitycontrol getQuantitycontrol() {
		return quantitycontrol;
	}

	/**
	 * Sets the value of the quantitycontrol property.
	 *
	 * @param value
	 *            The Quantitycontrol value which is the quantitycontrol.
	 */
	public void setQuantitycontrol(Quantitycontrol value) {
		// Takes an interface value but keeps only the Impl; any other Quantitycontrol
		// implementation throws ClassCastException. Null passes through.
		this.quantitycontrol = (QuantitycontrolImpl) value;
	}

	/**
	 * Gets the value of the meccode property.
	 *
	 */
	public int getMeccode() {
		return meccode;
	}

	/**
	 * Sets the value of the meccode property.
	 *
	 */
	public void setMeccode(int value) {
		this.meccode = value;
	}

	/**
	 * Gets the value of the detailcategory property.
	 *
	 */
	public int getDetailcategory() {
		return detailcategory;
	}

	/**
	 * Sets the value of the detailcategory property.
	 *
	 */
	public void setDetailcategory(int value) {
		this.detailcategory = value;
	}

	/**
	 * Gets the value of the financetype property.
	 *
	 */
	public int getFinancetype() {
		return financetype;
	}

	/**
	 * Sets the value of the financetype property.
	 *
	 */
	public void setFinancetype(int value) {
		this.financetype = value;
	}

	/**
	 * Gets the value of the sortorder property.
	 *
	 * @return the Integer value, which is the sortorder.
	 */
	public Integer getSortorder() {
		return sortorder;
	}

	/**
	 * Sets the value of the sortorder property.
	 *
	 * @param value
	 *            The Integer value which is the sortorder.
	 */
	public void setSortorder(Integer value) {
		this.sortorder = value;
	}

	/**
	 * Gets the value of the pricelevel property.
	 *
	 * @return the Integer value, which is the pricelevel.
	 */
	public Integer getPricelevel() {
		return pricelevel;
	}

	/**
	 * Sets the value of the pricelevel property.
	 *
	 * @param value
	 *            The Integer value which is the pricelevel.
	 */
	public void setPricelevel(Integer value) {
		this.pricelevel = value;
	}

	/**
	 * Gets the value of the lookupmeccode property.
	 *
	 * This accessor returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present inside the JAXB object.
	 * <p>
	 * This is why there is not a `set` method for the lookupmeccode property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getLookupmeccode().add(newItem);
	 * </pre>
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the List {@link Integer}.
	 *
	 *
	 * @return the live list of lookupmeccode values.
	 */
	public List<Integer> getLookupmeccode() {
		// Created lazily, so the getter never returns null and an empty list writes no elements.
		if (lookupmeccode == null) {
			lookupmeccode = new ArrayList<Integer>();
		}
		return lookupmeccode;
	}

	/**
	 * Gets the value of the priceobjects property.
	 *
	 * @return the Priceobjects value, which is the priceobjects.
	 */
	public Priceobjects getPriceobjects() {
		return priceobjects;
	}

	/**
	 * Sets the value of the priceobjects property.
	 *
	 * @param value
	 *            The Priceobjects value which is the priceobjects.
	 */
	public void setPriceobjects(Priceobjects value) {
		// Same cast as setQuantitycontrol: only PriceobjectsImpl or null is accepted.
		this.priceobjects = (PriceobjectsImpl) value;
	}

	/**
	 * Gets the value of the number property.
	 *
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Sets the value of the number property.
	 *
	 */
	public void setNumber(int value) {
		// Required attribute; 0 is written when the value is never set.
		this.number = value;
	}

	/**
	 * Gets the value of the newnumber property.
	 *
	 * @return the Integer value, which is the newnumber.
	 */
	public Integer getNewnumber() {
		return newnumber;
	}

	/**
	 * Sets the value of the newnumber property.
	 *
	 * @param value
	 *            The Integer value which is the newnumber.
	 */
	public void setNewnumber(Integer value) {
		this.newnumber = value;
	}

	/**
	 * Gets the value of the name property.
	 *
	 * @return the String value, which is the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 *
	 * @param value
	 *            The String value which is the name.
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the active property.
	 *
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets the value of the active property.
	 *
	 */
	public void setActive(boolean value) {
		this.active = value;
	}

	/**
	 * Gets the value of the function property.
	 *
	 * @return the String value, which is the function.
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * Sets the value of the function property.
	 *
	 * @param value
	 *            The String value which is the function.
	 */
	public void setFunction(String value) {
		this.function = value;
	}

	/**
	 *
	 * Java class for anonymous complex type.
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "price" })
	public static class PriceobjectsImpl implements Priceobjects {

		// required matters only to schema generation; an empty list still writes no price
		// elements.
		@XmlElement(required = true, type = ArticlepriceImpl.class)
		protected List<Articleprice> price;

		/**
		 * Gets the value of the price property.
		 *
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the price property.
		 *
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getPrice().add(newItem);
		 * </pre>
		 *
		 *
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link ArticlepriceImpl}
		 *
		 * @return the live list of prices.
		 */
		public List<Articleprice> getPrice() {
			// Created on first access so callers can add to it straight away.
			if (price == null) {
				price = new ArrayList<Articleprice>();
			}
			return price;
		}
	}

	/**
	 *
	 * Java class for anonymous complex type.
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "active", "currentquantity", "notificationquantity", "usestandard",
			"standardquantity" })
	public static class QuantitycontrolImpl implements Quantitycontrol {

		protected Boolean active;
		protected Double currentquantity;
		protected Double notificationquantity;
		protected Boolean usestandard;
		protected Double standardquantity;

		/**
		 * Gets the value of the active property.
		 *
		 * @return the Boolean value, which is the active.
		 */
		public Boolean isActive() {
			// May return null, so unboxing it to boolean throws NullPointerException.
			return active;
		}

		/**
		 * Sets the value of the active property.
		 *
		 * @param value
		 *            The Boolean value which is the active.
		 */
		public void setActive(Boolean value) {
			this.active = value;
		}

		/**
		 * Gets the value of the currentquantity property.
		 *
		 * @return the Double value, which is the currentquantity.
		 */
		public Double getCurrentquantity() {
			return currentquantity;
		}

		/**
		 * Sets the value of the currentquantity property.
		 *
		 * @param value
		 *            The Double value which is the currentquantity.
		 */
		public void setCurrentquantity(Double value) {
			this.currentquantity = value;
		}

		/**
		 * Gets the value of the notificationquantity property.
		 *
		 * @return the Double value, which is the notificationquantity.
		 */
		public Double getNotificationquantity() {
			return notificationquantity;
		}

		/**
		 * Sets the value of the notificationquantity property.
		 *
		 * @param value
		 *            The Double value which is the notificationquantity.
		 */
		public void setNotificationquantity(Double value) {
			this.notificationquantity = value;
		}

		/**
		 * Gets the value of the usestandard property.
		 *
		 * @return the Boolean value, which is the usestandard.
		 */
		public Boolean isUsestandard() {
			return usestandard;
		}

		/**
		 * Sets the value of the usestandard property.
		 *
		 * @param value
		 *            The Boolean value which is the usestandard.
		 */
		public void setUsestandard(Boolean value) {
			this.usestandard = value;
		}

		/**
		 * Gets the value of the standardquantity property.
		 *
		 * @return the Double value, which is the standardquantity.
		 */
		public Double getStandardquantity() {
			// Null when not given, which is not the same as a quantity of 0.0.
			return standardquantity;
		}

		/**
		 * Sets the value of the standardquantity property.
		 *
		 * @param value
		 *            The Double value which is the standardquantity.
		 */
		public void setStandardquantity(Double value) {
			this.standardquantity = value;
		}

	}

}

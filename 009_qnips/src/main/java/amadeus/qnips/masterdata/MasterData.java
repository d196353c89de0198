/*
 * JAXB binding classes for a MasterData XML document. The document holds a required hardware
 * identifier and three optional sections: a Sortiment of products and product groups, waiters, and
 * tables. Each section is a nested static class with its own element order. Repeated elements are
 * kept in lists that have only a getter, which creates the list on first use and returns it live.
 * JAXB fills these lists on unmarshal, and callers add to them with getX().add(...) because no
 * setter exists.
 */
package amadeus.qnips.masterdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the annotated fields directly, so the getters and setters
 * play no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"hardwareIdentifier",
	"sortiment",
	"waiters",
	"tables"
})
@XmlRootElement(name = "MasterData")
public class MasterData {

	// required=true shapes the element declaration. On unmarshal without a schema set, a missing
	// HardwareIdentifier is not rejected and simply leaves the field null.
	@XmlElement(name = "HardwareIdentifier", required = true)
	protected String hardwareIdentifier;

	@XmlElement(name = "Sortiment")
	protected Sortiment sortiment;

	@XmlElement(name = "Waiters")
	protected Waiters waiters;

	@XmlElement(name = "Tables")
	protected Tables tables;

	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	public void setHardwareIdentifier(String value) {
		this.hardwareIdentifier = value;
	}

	public Sortiment getSortiment() {
		return sortiment;
	}

	public void setSortiment(Sortiment value) {
		this.sortiment = value;
	}

	public Waiters getWaiters() {
		return waiters;
	}

	public void setWaiters(Waiters value) {
		this.waiters = value;
	}

	public Tables getTables() {
		return tables;
	}

	public void setTables(Tables value) {
		this.tables = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
		"products",
		"productGroups"
	})
	public static class Sortiment {

		@XmlElement(name = "Products")
		protected Products products;

		@XmlElement(name = "ProductGroups")
		protected ProductGroups productGroups;

		public Products getProducts() {
			return products;
		}

		public void setProducts(Products value) {
			this.products = value;
		}

		public ProductGroups getProductGroups() {
			return productGroups;
		}

		public void setProductGroups(ProductGroups value) {
			this.productGroups = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {
			"prodGr"
		})
		public static class ProductGroups {

			@XmlElement(name = "ProdGr", required = true)
			protected List<ProdGr> prodGr;

			// The list is created lazily, so this never returns null, even when no ProdGr element
			// was read. Changes to the returned list change this object.
			public List<ProdGr> getProdGr() {
				if (prodGr == null) {
					prodGr = new ArrayList<>();
				}
				return this.prodGr;
			}

			// An empty propOrder leaves the properties unordered, so child elements of ProdGr may
			// appear in any order rather than a fixed sequence.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {

			})
			public static class ProdGr {

				@XmlElement(name = "Name", required = true)
				protected String name;

				// id and upGroupId are primitive ints, so an absent element leaves 0, which cannot
				// be told apart from an explicit 0.
				@XmlElement(name = "Id")
				protected int id;

				@XmlElement(name = "UpGroupId")
				protected int upGroupId;

				// Level is an Integer and stays null when the element is absent.
				@XmlElement(name = "Level")
				protected Integer level;

				@XmlElement(name = "Rateable")
				protected Boolean rateable;

				public String getName() {
					return name;
				}

				public void setName(String value) {
					this.name = value;
				}

				public int getId() {
					return id;
				}

				public void setId(int value) {
					this.id = value;
				}

				public int getUpGroupId() {
					return upGroupId;
				}

				public void setUpGroupId(int value) {
					this.upGroupId = value;
				}

				public Integer getLevel() {
					return level;
				}

				public void setLevel(Integer value) {
					this.level = value;
				}

				// This returns the Boolean wrapper, which is null when Rateable is absent.
				// Unboxing it into a boolean would then throw a NullPointerException.
				public Boolean isRateable() {
					return rateable;
				}

				public void setRateable(Boolean value) {
					this.rateable = value;
				}

			}

		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {
			"prod"
		})
		public static class Products {

			@XmlElement(name = "Prod", required = true)
			protected List<Prod> prod;

			public List<Prod> getProd() {
				if (prod == null) {
					prod = new ArrayList<>();
				}
				return this.prod;
			}


			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {

			})
			public static class Prod {

				@XmlElement(name = "Name", required = true)
				protected String name;

				// BigDecimal keeps the price's decimal digits exactly as written in the XML, with
				// no floating-point rounding.
				@XmlElement(name = "Price", required = true)
				protected BigDecimal price;

				@XmlElement(name = "PLU")
				protected int plu;

				@XmlElement(name = "GroupId")
				protected int groupId;

				@XmlElement(name = "Rateable")
				protected Boolean rateable;

				public String getName() {
					return name;
				}

				public void setName(String value) {
					this.name = value;
				}

				public BigDecimal getPrice() {
					return price;
				}

				public void setPrice(BigDecimal value) {
					this.price = value;
				}

				public int getPLU() {
					return plu;
				}

				public void setPLU(int value) {
					this.plu = value;
				}

				public int getGroupId() {
					return groupId;
				}

				public void setGroupId(int value) {
					this.groupId = value;
				}

				public Boolean isRateable() {
					return rateable;
				}

				public void setRateable(Boolean value) {
					this.rateable = value;
				}

			}

		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
		"table"
	})
	public static class Tables {

		@XmlElement(name = "Table", required = true)
		protected List<Table> table;

		// Same lazy, live-list pattern as getProdGr: never null, and the caller adds Table entries
		// through it.
		public List<Table> getTable() {
			if (table == null) {
				table = new ArrayList<>();
			}
			return this.table;
		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {

		})
		public static class Table {

			// Table and Waiter ids are Java longs here. The ids sent in a transaction request are
			// BigInteger, so values must be converted between the two.
			@XmlElement(name = "Id")
			protected long id;

			@XmlElement(name = "Name", required = true)
			protected String name;

			public long getId() {
				return id;
			}

			public void setId(long value) {
				this.id = value;
			}

			public String getName() {
				return name;
			}

			public void setName(String value) {
				this.name = value;
			}

		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
		"waiter"
	})
	public static class Waiters {

		@XmlElement(name = "Waiter", required = true)
		protected List<Waiter> waiter;

		// Returns the live waiter list, creating it on first call.
		public List<Waiter> getWaiter() {
			if (waiter == null) {
				waiter = new ArrayList<>();
			}
			return this.waiter;
		}


		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {

		})
		public static class Waiter {

			@XmlElement(name = "Id")
			protected long id;

			@XmlElement(name = "Name", required = true)
			protected String name;

			public long getId() {
				return id;
			}

			public void setId(long value) {
				this.id = value;
			}

			public String getName() {
				return name;
			}

			public void setName(String value) {
				this.name = value;
			}

		}

	}

}

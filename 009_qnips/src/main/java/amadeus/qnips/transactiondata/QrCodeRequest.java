/*
 * JAXB binding for a QrCodeRequest XML document, which wraps a single Transaction. A Transaction
 * holds the bill number, timestamp, total, currency, table and waiter, plus a Positions list of
 * ordered items. Element order follows each propOrder. XML schema unsigned types are mapped to
 * wider Java types so their full range fits. Position entries are added through the live list
 * returned by getPosition(), since Positions has no setter.
 */
package amadeus.qnips.transactiondata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"transaction"
})
@XmlRootElement(name = "QrCodeRequest")
public class QrCodeRequest {

	@XmlElement(name = "Transaction", required = true)
	protected Transaction transaction;

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction value) {
		this.transaction = value;
	}

	// propOrder fixes the order in which these child elements are written on marshal, from
	// ReturnRawCodeOnly through Positions.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
			"returnRawCodeOnly",
			"billNumber",
			"timestamp",
			"totalValue",
			"currencyID",
			"tableId",
			"waiterId",
			"positions"
	})
	public static class Transaction {

		// This field is optional. A null value means the element is left out of the marshalled
		// XML.
		@XmlElement(name = "ReturnRawCodeOnly")
		protected Boolean returnRawCodeOnly;

		// unsignedLong reaches 18446744073709551615, which is above Long.MAX_VALUE
		// (9223372036854775807). BigInteger is used so the full range fits. TableId and WaiterId
		// use it for the same reason.
		@XmlElement(name = "BillNumber", required = true)
		@XmlSchemaType(name = "unsignedLong")
		protected BigInteger billNumber;

		// Marshals as an xs:dateTime string. Whether a time zone offset appears depends on the
		// zone set in the calendar.
		@XmlElement(name = "Timestamp", required = true)
		@XmlSchemaType(name = "dateTime")
		protected XMLGregorianCalendar timestamp;

		@XmlElement(name = "TotalValue", required = true)
		protected BigDecimal totalValue;

		// unsignedByte covers 0 to 255, which does not fit Java's byte range of -128 to 127, so a
		// short holds it. The setter does not check that the value stays within 0 to 255. Because
		// the field is primitive, an absent element reads as 0.
		@XmlElement(name = "CurrencyID")
		@XmlSchemaType(name = "unsignedByte")
		protected short currencyID;

		@XmlElement(name = "TableId", required = true)
		@XmlSchemaType(name = "unsignedLong")
		protected BigInteger tableId;

		@XmlElement(name = "WaiterId", required = true)
		@XmlSchemaType(name = "unsignedLong")
		protected BigInteger waiterId;

		@XmlElement(name = "Positions", required = true)
		protected Positions positions;

		public Boolean isReturnRawCodeOnly() {
			return returnRawCodeOnly;
		}

		public void setReturnRawCodeOnly(Boolean value) {
			this.returnRawCodeOnly = value;
		}

		public BigInteger getBillNumber() {
			return billNumber;
		}

		public void setBillNumber(BigInteger value) {
			this.billNumber = value;
		}

		public XMLGregorianCalendar getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(XMLGregorianCalendar value) {
			this.timestamp = value;
		}

		public BigDecimal getTotalValue() {
			return totalValue;
		}

		public void setTotalValue(BigDecimal value) {
			this.totalValue = value;
		}

		public short getCurrencyID() {
			return currencyID;
		}

		public void setCurrencyID(short value) {
			this.currencyID = value;
		}

		public BigInteger getTableId() {
			return tableId;
		}

		public void setTableId(BigInteger value) {
			this.tableId = value;
		}

		public BigInteger getWaiterId() {
			return waiterId;
		}

		public void setWaiterId(BigInteger value) {
			this.waiterId = value;
		}

		public Positions getPositions() {
			return positions;
		}

		public void setPositions(Positions value) {
			this.positions = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {
				"position"
		})
		public static class Positions {

			@XmlElement(name = "Position", required = true)
			protected List<Position> position;

			// Creates the list on first call and returns it live. An empty list is what a
			// Positions element with no Position children unmarshals to.
			public List<Position> getPosition() {
				if (position == null) {
					position = new ArrayList<>();
				}
				return this.position;
			}


			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {

			})
			public static class Position {

				// unsignedInt goes up to 4294967295, above Integer.MAX_VALUE, so the product id is
				// held in a long.
				@XmlElement(name = "ProductId")
				@XmlSchemaType(name = "unsignedInt")
				protected long productId;

				@XmlElement(name = "Amount", required = true)
				protected BigDecimal amount;

				@XmlElement(name = "GrossPrice", required = true)
				protected BigDecimal grossPrice;

				// Same unsignedByte-to-short mapping as CurrencyID: values 0 to 255, not
				// range-checked here.
				@XmlElement(name = "VatID")
				@XmlSchemaType(name = "unsignedByte")
				protected short vatID;

				@XmlElement(name = "OrderTime", required = true)
				@XmlSchemaType(name = "dateTime")
				protected XMLGregorianCalendar orderTime;

				public long getProductId() {
					return productId;
				}

				public void setProductId(long value) {
					this.productId = value;
				}

				public BigDecimal getAmount() {
					return amount;
				}

				public void setAmount(BigDecimal value) {
					this.amount = value;
				}

				public BigDecimal getGrossPrice() {
					return grossPrice;
				}

				public void setGrossPrice(BigDecimal value) {
					this.grossPrice = value;
				}

				public short getVatID() {
					return vatID;
				}

				public void setVatID(short value) {
					this.vatID = value;
				}

				public XMLGregorianCalendar getOrderTime() {
					return orderTime;
				}

				public void setOrderTime(XMLGregorianCalendar value) {
					this.orderTime = value;
				}

			}

		}

	}

}

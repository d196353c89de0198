/*
 * Holds one dataset as a JAXB-bound element with three attributes (format, id, name) and a single
 * ordered list of child elements that mixes var, action and options entries. Apart from setAction
 * and the three setDataset attribute setters, every setter funnels into setVar, which turns the
 * value into text or keeps an Options object as is. setVar then replaces the entry of the same key
 * in its current slot, removes it on null, or appends it. The few typed getters read the text back
 * through getVar and parse it with toInteger or toLong, so setArticleNumber(7) followed by
 * getArticleNumber() yields 7. The content list is created lazily, and every member that uses it
 * goes through getContent first.
 */
package amadeus.jaxb.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One entry of a section. Each property is written as a {@code <var key="...">} in the order it
 * was first set, the action as {@code <action key="click">} and nested choices as
 * {@code <options key="...">}, as the terminals and the hand-written XML of the server expect
 * (see Dialog.toXml, DataSetImpl.toXml). The key of a property is its name split at the capitals
 * with dots, lower case: {@code setArticleNumber} writes {@code article.number}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dataset {

	/** Print format of the dataset in documents. */
	@XmlAttribute
	protected Integer format;

	/**
	 * Written as the id attribute of the element; only setDatasetId assigns it, and equals and
	 * hashCode include it alongside format and name.
	 */
	@XmlAttribute
	protected Long id;

	/** The kind of the dataset, as DataSetImpl writes it in its name attribute. */
	@XmlAttribute
	protected String name;

	/**
	 * Each child element becomes one entry here, its Java type chosen by the element name: var
	 * unmarshals to Var, action to Action, options to Options. List order is document order in
	 * both directions, which is how setVar keeps a property in the slot where it was first set.
	 * The field stays null until getContent creates it, so code in this class touches it directly
	 * only after a getContent call.
	 */
	@XmlElements({ @XmlElement(name = "var", type = Var.class), @XmlElement(name = "action", type = Action.class),
			@XmlElement(name = "options", type = Options.class) })
	protected List<Object> content;

	/** A single value of a dataset. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Var {

		/**
		 * Becomes the key attribute of the var element, such as article.number. setVar and getVar
		 * match on it with String.equals, so keys are case sensitive.
		 */
		@XmlAttribute
		protected String key;

		/**
		 * The element text. Typed values reach it already converted by toText, so a Double 2.5 is
		 * stored as "2.5" and a Boolean true as "true".
		 */
		@XmlValue
		protected String value;

		/**
		 * No-argument constructor that JAXB uses to create a Var while unmarshalling, before it
		 * fills key and value from the element.
		 */
		public Var() {
		}

		/**
		 * Used by setVar, which passes text already produced by toText; the constructor itself
		 * converts nothing.
		 */
		public Var(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		@Override
		public boolean equals(Object obj) {
			// Two vars are equal when both key and value match, with nulls comparing equal through
			// Objects.equals. Dataset.equals relies on this when it compares content lists element
			// by element.
			return obj instanceof Var && Objects.equals(key, ((Var) obj).key) && Objects.equals(value, ((Var) obj).value);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal vars share a hash and
			// content lists hash consistently in Dataset.hashCode.
			return Objects.hash(key, value);
		}
	}

	/** Vars, action and options in the order they are written. */
	public List<Object> getContent() {
		// Creating the list on first access means a dataset built fresh or unmarshalled without
		// children never yields null here. An untouched dataset therefore compares equal to one
		// with the same attributes whose entries were all removed, since both give an empty list.
		if (content == null) {
			content = new ArrayList<Object>();
		}
		// Returns the live list, so entries added or removed here bypass setVar's replace-in-slot
		// handling.
		return content;
	}

	/** The text of the var with this key, null when it is not set. */
	public String getVar(String key) {
		// Walks the list from the front and stops at the first Var whose key matches. The key must
		// not be null, since it is the receiver of equals. Options entries are skipped even when
		// their key matches, so getVar("course.options") returns null while getCourseOptions finds
		// that entry.
		for (Object o : getContent()) {
			if (o instanceof Var && key.equals(((Var) o).key)) {
				return ((Var) o).value;
			}
		}
		// Null both when no var has the key and when a matching var holds a null value.
		return null;
	}

	/** Sets the var of this key, keeping its place; null removes it. */
	public void setVar(String key, Object value) {
		// An Options value takes the key it is stored under, so setCourseOptions(o) sets o's key
		// to course.options. The passed object is changed in place and is the same object that
		// ends up in the list.
		if (value instanceof Options) {
			((Options) value).setKey(key);
		}
		// Decides what goes into the list: null stays null and means removal, an Options object is
		// stored as itself, and anything else becomes a new Var holding its text form. For
		// example, setArticleCount(5L) yields Var(article.count, "5").
		Object entry = value == null || value instanceof Options ? value : new Var(key, toText(value));
		// Calling getContent in the loop condition also creates the list when it is null, which
		// the direct uses of content below depend on; an empty list ends the loop at once.
		for (int i = 0; i < getContent().size(); i++) {
			Object o = content.get(i);
			// A Var and an Options entry with the same key count as the same slot, so a plain
			// value can replace an options entry and the other way round. Only the first match is
			// touched: if unmarshalled XML carried two vars with one key, the later one stays.
			if ((o instanceof Var && key.equals(((Var) o).key)) || (o instanceof Options && key.equals(((Options) o).getKey()))) {
				if (entry == null) {
					// Removing at index i shifts later entries down, but the method returns right
					// after, so the loop never runs on over the shifted list.
					content.remove(i);
				} else {
					// Replacing in place keeps the order in which properties were first set.
					// Setting article.name, then article.price, then article.name again leaves
					// name before price.
					content.set(i, entry);
				}
				return;
			}
		}
		// No entry had this key. A null value for a missing key changes nothing; any other entry
		// is appended after all existing entries, including an action already present.
		if (entry != null) {
			content.add(entry);
		}
	}

	/**
	 * Same front-to-back search as getVar, but for Options entries only. It returns the object
	 * held in the list, so changes made through it show in the dataset.
	 */
	private Options getOptions(String key) {
		for (Object o : getContent()) {
			if (o instanceof Options && key.equals(((Options) o).getKey())) {
				return (Options) o;
			}
		}
		return null;
	}

	private static String toText(Object value) {
		// Byte arrays are written as standard Base64 text so they fit in an element body: the
		// three bytes 1, 2, 3 become "AQID", and the text is about a third longer than the raw
		// data.
		if (value instanceof byte[]) {
			return java.util.Base64.getEncoder().encodeToString((byte[]) value);
		}
		// Every other type uses its toString form through String.valueOf: Long 1200 becomes
		// "1200", Double 12.5 becomes "12.5". Null never reaches this call because setVar handles
		// it first. No getter in this class reverses the Base64 or calendar text.
		return String.valueOf(value);
	}

	public Action getAction() {
		// Returns the first Action element only. A var keyed "action", as setVarAction writes, is
		// a Var and is never returned here.
		for (Object o : getContent()) {
			if (o instanceof Action) {
				return (Action) o;
			}
		}
		return null;
	}

	/** Replaces the action of the dataset; null removes it. */
	public void setAction(Action action) {
		// Removes every Action entry, not just the first, so afterwards the list holds at most the
		// one passed in. Getting the iterator through getContent also creates the list that
		// content.add below relies on.
		for (Iterator<Object> it = getContent().iterator(); it.hasNext();) {
			if (it.next() instanceof Action) {
				it.remove();
			}
		}
		if (action != null) {
			// The new action always goes to the end of the list, unlike setVar, which keeps a
			// replaced entry in its slot. Vars set later are appended after it.
			content.add(action);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only another Dataset can be equal; instanceof also turns a null argument into false.
		if (!(obj instanceof Dataset)) {
			return false;
		}
		Dataset other = (Dataset) obj;
		// Compares the three attributes, then the content lists in order, so the same vars in a
		// different order make two datasets unequal. getContent is called on both sides so that a
		// null list and an empty one compare equal; this creates the lists on both objects.
		return Objects.equals(format, other.format) && Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& getContent().equals(other.getContent());
	}

	@Override
	public int hashCode() {
		// Hashes the same four parts that equals compares. Going through getContent keeps a null
		// list and an empty list hashing alike, which Objects.hash on the raw field would not do.
		return Objects.hash(format, id, name, getContent());
	}

	private static Integer toInteger(String s) {
		// Parses var text back into a number for the typed getters. Null text gives null. Text
		// that is not a plain decimal integer, such as "7.0", or a value beyond int range makes
		// Integer.valueOf throw NumberFormatException.
		return s == null ? null : Integer.valueOf(s);
	}

	private static Long toLong(String s) {
		// Long counterpart of toInteger with the same null and NumberFormatException behaviour;
		// "9223372036854775808" is one past the largest long and throws.
		return s == null ? null : Long.valueOf(s);
	}

	/**
	 * Reads the attribute field directly, unlike the property getters, so nothing is parsed and
	 * null means the attribute is absent.
	 */
	public Integer getDatasetFormat() {
		return format;
	}

	public void setDatasetFormat(Integer format) {
		this.format = format;
	}

	/**
	 * Sets the id attribute of the element. setId below instead stores a var keyed id, and the two
	 * are independent of each other.
	 */
	public void setDatasetId(Long id) {
		this.id = id;
	}

	/**
	 * Writes the name attribute. setName and setVarName write a var keyed name instead, and
	 * setType writes a var keyed type.
	 */
	public void setDatasetType(String name) {
		this.name = name;
	}

	public void setAccount(String value) {
		// As with every property setter, a null argument removes the var and a repeated call
		// replaces it in its slot.
		setVar("account", value);
	}

	public void setAmount(Long value) {
		// Stores the number as decimal text, so setAmount(250L) writes var amount with text "250".
		setVar("amount", value);
	}

	public void setArticleAddinfo(String value) {
		setVar("article.addinfo", value);
	}

	public void setArticleAmount(Double value) {
		// Double text follows String.valueOf, so 3.0 is written as "3.0" and large values switch
		// to exponent form, 10000000.0 becoming "1.0E7".
		setVar("article.amount", value);
	}

	public void setArticleBalance(Double value) {
		setVar("article.balance", value);
	}

	public void setArticleBondelay(Integer value) {
		setVar("article.bondelay", value);
	}

	public void setArticleColor(String value) {
		setVar("article.color", value);
	}

	public void setArticleColorcode(String value) {
		setVar("article.colorcode", value);
	}

	public void setArticleControllingtime(Integer value) {
		setVar("article.controllingtime", value);
	}

	public void setArticleCount(Long value) {
		setVar("article.count", value);
	}

	public Long getArticleCount() {
		// Reverses setArticleCount: the text "5" parses back to 5L, and a missing var gives null.
		return toLong(getVar("article.count"));
	}

	public void setArticleDescription(String value) {
		setVar("article.description", value);
	}

	public void setArticleDescription1(String value) {
		setVar("article.description1", value);
	}

	public void setArticleDescription2(String value) {
		setVar("article.description2", value);
	}

	public void setArticleDescription3(String value) {
		setVar("article.description3", value);
	}

	public void setArticleDescription4(String value) {
		setVar("article.description4", value);
	}

	public void setArticleDescription5(String value) {
		setVar("article.description5", value);
	}

	public void setArticleDisplayname(String value) {
		setVar("article.displayname", value);
	}

	public void setArticleImage(byte[] value) {
		// The image is stored Base64-encoded through toText, so a 3000-byte image becomes 4000
		// characters of element text.
		setVar("article.image", value);
	}

	public void setArticleIsactive(Boolean value) {
		// Booleans are written as "true" or "false"; no getter reads them back.
		setVar("article.isactive", value);
	}

	public void setArticleMonitoringstate(String value) {
		setVar("article.monitoringstate", value);
	}

	public void setArticleName(String value) {
		setVar("article.name", value);
	}

	public String getArticleName() {
		// Returns the stored text as is, null when the var is unset.
		return (getVar("article.name"));
	}

	public void setArticleName1(String value) {
		setVar("article.name1", value);
	}

	public void setArticleName2(String value) {
		setVar("article.name2", value);
	}

	public void setArticleName3(String value) {
		setVar("article.name3", value);
	}

	public void setArticleName4(String value) {
		setVar("article.name4", value);
	}

	public void setArticleName5(String value) {
		setVar("article.name5", value);
	}

	public void setArticleNumber(Integer value) {
		setVar("article.number", value);
	}

	public Integer getArticleNumber() {
		// Pairs with setArticleNumber: setArticleNumber(42) stores "42" and this returns 42.
		return toInteger(getVar("article.number"));
	}

	public void setArticleOpenprice(Boolean value) {
		setVar("article.openprice", value);
	}

	public void setArticlePlunumber(Integer value) {
		setVar("article.plunumber", value);
	}

	public void setArticlePreparationtime(Integer value) {
		setVar("article.preparationtime", value);
	}

	public void setArticlePrice(Double value) {
		setVar("article.price", value);
	}

	public void setArticlePrinted(Boolean value) {
		setVar("article.printed", value);
	}

	public void setArticlePrintonhold(Boolean value) {
		setVar("article.printonhold", value);
	}

	public void setArticlePriority(Integer value) {
		setVar("article.priority", value);
	}

	public void setArticleQuantity(Double value) {
		setVar("article.quantity", value);
	}

	public void setArticleQuantityCurrent(Integer value) {
		setVar("article.quantity.current", value);
	}

	public void setArticleQuantityNotification(Integer value) {
		setVar("article.quantity.notification", value);
	}

	public void setArticleQuantityStandard(Integer value) {
		setVar("article.quantity.standard", value);
	}

	public void setArticleRefid(Long value) {
		setVar("article.refid", value);
	}

	public void setArticleSignature(String value) {
		setVar("article.signature", value);
	}

	public void setArticleType(String value) {
		setVar("article.type", value);
	}

	public void setArticleVersion(Integer value) {
		setVar("article.version", value);
	}

	public void setArticleWeight(Boolean value) {
		setVar("article.weight", value);
	}

	public void setArticleWithfax(Boolean value) {
		setVar("article.withfax", value);
	}

	public void setArticletransferCount(Integer value) {
		setVar("articletransfer.count", value);
	}

	public void setArticletransferDate(String value) {
		setVar("articletransfer.date", value);
	}

	public void setArticletransferId(Integer value) {
		setVar("articletransfer.id", value);
	}

	public void setArticletransferName(String value) {
		setVar("articletransfer.name", value);
	}

	public void setArticletransferNumber(Integer value) {
		setVar("articletransfer.number", value);
	}

	public void setArticletransferPricePerUnit(String value) {
		// PricePerUnit splits into three segments at its capitals, giving
		// articletransfer.price.per.unit.
		setVar("articletransfer.price.per.unit", value);
	}

	public void setArticletransferTime(String value) {
		setVar("articletransfer.time", value);
	}

	public void setArticletransferTimeHour(String value) {
		setVar("articletransfer.time.hour", value);
	}

	public void setArticletransferTimeMinute(String value) {
		setVar("articletransfer.time.minute", value);
	}

	public void setBalance(Long value) {
		setVar("balance", value);
	}

	public void setBediennr(String value) {
		setVar("bediennr", value);
	}

	public void setBelegnumber(String value) {
		setVar("belegnumber", value);
	}

	public void setBillName(String value) {
		setVar("bill.name", value);
	}

	public void setBillNumber(Integer value) {
		setVar("bill.number", value);
	}

	public void setBookCategory(String value) {
		setVar("book.category", value);
	}

	public void setBookDate(String value) {
		setVar("book.date", value);
	}

	public void setBookTime(String value) {
		setVar("book.time", value);
	}

	public void setBookTimeHour(String value) {
		setVar("book.time.hour", value);
	}

	public void setBookTimeMinute(String value) {
		setVar("book.time.minute", value);
	}

	public void setBusinessdate(String value) {
		setVar("businessdate", value);
	}

	public void setCatDescription(String value) {
		setVar("cat.description", value);
	}

	public void setCatDescription1(String value) {
		setVar("cat.description1", value);
	}

	public void setCatDescription2(String value) {
		setVar("cat.description2", value);
	}

	public void setCatDescription3(String value) {
		setVar("cat.description3", value);
	}

	public void setCatDescription4(String value) {
		setVar("cat.description4", value);
	}

	public void setCatDescription5(String value) {
		setVar("cat.description5", value);
	}

	public void setCatImage(byte[] value) {
		setVar("cat.image", value);
	}

	public void setCatIsactive(Boolean value) {
		setVar("cat.isactive", value);
	}

	public void setCatName(String value) {
		setVar("cat.name", value);
	}

	public void setCatNumber(Integer value) {
		setVar("cat.number", value);
	}

	public void setCatVersion(Integer value) {
		setVar("cat.version", value);
	}

	public void setCategoryBalance(Long value) {
		setVar("category.balance", value);
	}

	public void setCategoryName(String value) {
		setVar("category.name", value);
	}

	public void setCategoryNumber(Integer value) {
		setVar("category.number", value);
	}

	public void setChecksum(String value) {
		setVar("checksum", value);
	}

	public String getChecksum() {
		return (getVar("checksum"));
	}

	public void setContraaccount(String value) {
		setVar("contraaccount", value);
	}

	public void setCostcategory(String value) {
		setVar("costcategory", value);
	}

	public void setCostcenter(String value) {
		setVar("costcenter", value);
	}

	public void setCount(String value) {
		setVar("count", value);
	}

	public void setCountChanged(Integer value) {
		setVar("count.changed", value);
	}

	public void setCountInsert(Integer value) {
		setVar("count.insert", value);
	}

	public void setCourse(Integer value) {
		setVar("course", value);
	}

	public void setCourseIncluded(Integer value) {
		setVar("course.included", value);
	}

	public void setCourseMaxcount(Integer value) {
		setVar("course.maxcount", value);
	}

	public void setCourseMincount(Integer value) {
		setVar("course.mincount", value);
	}

	public void setCourseName(String value) {
		setVar("course.name", value);
	}

	public void setCourseNumber(Integer value) {
		setVar("course.number", value);
	}

	public Integer getCourseNumber() {
		return toInteger(getVar("course.number"));
	}

	public void setCourseOptions(Options value) {
		// Stores the Options object itself rather than a text var and sets its key to
		// course.options. Calling this again replaces that entry in its slot, and null removes it.
		setVar("course.options", value);
	}

	public Options getCourseOptions() {
		// Returns the live Options entry keyed course.options, or null. If a plain var of that key
		// has replaced the options, it is not found here.
		return getOptions("course.options");
	}

	public void setCourseSortnbr(Integer value) {
		setVar("course.sortnbr", value);
	}

	public void setDateFrom(String value) {
		setVar("date.from", value);
	}

	public void setDateUntil(String value) {
		setVar("date.until", value);
	}

	public void setDatetime(XMLGregorianCalendar value) {
		// The calendar reaches the var through String.valueOf, so the stored text is whatever its
		// toString produces.
		setVar("datetime", value);
	}

	public void setDayBalance(Long value) {
		setVar("day.balance", value);
	}

	public void setDayDate(String value) {
		setVar("day.date", value);
	}

	public void setDetailcatDescription(String value) {
		setVar("detailcat.description", value);
	}

	public void setDetailcatDescription1(String value) {
		setVar("detailcat.description1", value);
	}

	public void setDetailcatDescription2(String value) {
		setVar("detailcat.description2", value);
	}

	public void setDetailcatDescription3(String value) {
		setVar("detailcat.description3", value);
	}

	public void setDetailcatDescription4(String value) {
		setVar("detailcat.description4", value);
	}

	public void setDetailcatDescription5(String value) {
		setVar("detailcat.description5", value);
	}

	public void setDetailcatImage(byte[] value) {
		setVar("detailcat.image", value);
	}

	public void setDetailcatIsactive(Boolean value) {
		setVar("detailcat.isactive", value);
	}

	public void setDetailcatName(String value) {
		setVar("detailcat.name", value);
	}

	public void setDetailcatNumber(Integer value) {
		setVar("detailcat.number", value);
	}

	public void setDetailcatVersion(Integer value) {
		setVar("detailcat.version", value);
	}

	public void setDetailcategoryName(String value) {
		setVar("detailcategory.name", value);
	}

	public void setDetailcategoryNumber(Integer value) {
		setVar("detailcategory.number", value);
	}

	public void setDocument(Integer value) {
		setVar("document", value);
	}

	public void setDocumentNumber(Integer value) {
		setVar("document.number", value);
	}

	public void setEnterDate(String value) {
		setVar("enter.date", value);
	}

	public void setEnterTime(String value) {
		setVar("enter.time", value);
	}

	public void setEnterTimeHour(String value) {
		setVar("enter.time.hour", value);
	}

	public void setEnterTimeMinute(String value) {
		setVar("enter.time.minute", value);
	}

	public void setEntryBalance(Long value) {
		setVar("entry.balance", value);
	}

	public void setEntryBalanceRaw(Long value) {
		setVar("entry.balance.raw", value);
	}

	public Long getEntryBalanceRaw() {
		// Reads entry.balance.raw back as a Long; text with a decimal point makes Long.valueOf
		// throw NumberFormatException.
		return toLong(getVar("entry.balance.raw"));
	}

	public void setEntryFactor(Long value) {
		setVar("entry.factor", value);
	}

	public Long getEntryFactor() {
		return toLong(getVar("entry.factor"));
	}

	public void setEntryName(String value) {
		setVar("entry.name", value);
	}

	public void setEntryNumber(Integer value) {
		setVar("entry.number", value);
	}

	public void setError(String value) {
		setVar("error", value);
	}

	public void setExecutionCode(Integer value) {
		setVar("execution.code", value);
	}

	public void setExecutionMessage(String value) {
		setVar("execution.message", value);
	}

	public void setExecutionSeverity(String value) {
		setVar("execution.severity", value);
	}

	public void setFilnr(String value) {
		setVar("filnr", value);
	}

	public void setFinanceBalance(Float value) {
		// A Float is written with Float.toString, so 0.1f becomes "0.1" rather than the longer
		// text its double widening would give.
		setVar("finance.balance", value);
	}

	public void setFinanceCategoryname(String value) {
		setVar("finance.categoryname", value);
	}

	public void setFinanceCategorynumber(Integer value) {
		setVar("finance.categorynumber", value);
	}

	public void setFinanceCategorytype(String value) {
		setVar("finance.categorytype", value);
	}

	public void setFinanceClearingfactor(Integer value) {
		setVar("finance.clearingfactor", value);
	}

	public void setFinanceDescription(String value) {
		setVar("finance.description", value);
	}

	public void setFinanceDescription1(String value) {
		setVar("finance.description1", value);
	}

	public void setFinanceDescription2(String value) {
		setVar("finance.description2", value);
	}

	public void setFinanceDescription3(String value) {
		setVar("finance.description3", value);
	}

	public void setFinanceDescription4(String value) {
		setVar("finance.description4", value);
	}

	public void setFinanceDescription5(String value) {
		setVar("finance.description5", value);
	}

	public void setFinanceFinancialserviceprovidername(String value) {
		setVar("finance.financialserviceprovidername", value);
	}

	public void setFinanceFinancialserviceprovidernumber(Integer value) {
		setVar("finance.financialserviceprovidernumber", value);
	}

	public void setFinanceImage(byte[] value) {
		setVar("finance.image", value);
	}

	public void setFinanceIsactive(Boolean value) {
		setVar("finance.isactive", value);
	}

	public void setFinanceName(String value) {
		setVar("finance.name", value);
	}

	public void setFinanceNumber(Integer value) {
		setVar("finance.number", value);
	}

	public void setFinanceVersion(Integer value) {
		setVar("finance.version", value);
	}

	public void setFinancecatDescription(String value) {
		setVar("financecat.description", value);
	}

	public void setFinancecatDescription1(String value) {
		setVar("financecat.description1", value);
	}

	public void setFinancecatDescription2(String value) {
		setVar("financecat.description2", value);
	}

	public void setFinancecatDescription3(String value) {
		setVar("financecat.description3", value);
	}

	public void setFinancecatDescription4(String value) {
		setVar("financecat.description4", value);
	}

	public void setFinancecatDescription5(String value) {
		setVar("financecat.description5", value);
	}

	public void setFinancecatImage(byte[] value) {
		setVar("financecat.image", value);
	}

	public void setFinancecatIsactive(Boolean value) {
		setVar("financecat.isactive", value);
	}

	public void setFinancecatName(String value) {
		setVar("financecat.name", value);
	}

	public void setFinancecatNumber(Integer value) {
		setVar("financecat.number", value);
	}

	public void setFinancecatVersion(Integer value) {
		setVar("financecat.version", value);
	}

	public void setFinancecategoryBalance(Long value) {
		setVar("financecategory.balance", value);
	}

	public void setFinancecategoryBills(String value) {
		setVar("financecategory.bills", value);
	}

	public void setFinancecategoryName(String value) {
		setVar("financecategory.name", value);
	}

	public void setFinancecategoryNumber(Integer value) {
		setVar("financecategory.number", value);
	}

	public void setFinancecategoryTotal(Long value) {
		setVar("financecategory.total", value);
	}

	public void setFinancecategoryType(String value) {
		setVar("financecategory.type", value);
	}

	public void setFinancecategoryname(String value) {
		setVar("financecategoryname", value);
	}

	public void setFinancecategorynr(Integer value) {
		setVar("financecategorynr", value);
	}

	public void setFinancetypeAddinforequired(String value) {
		setVar("financetype.addinforequired", value);
	}

	public void setFinancetypeBalance(Long value) {
		setVar("financetype.balance", value);
	}

	public void setFinancetypeBalanceRaw(Long value) {
		setVar("financetype.balance.raw", value);
	}

	public void setFinancetypeCategorytype(String value) {
		setVar("financetype.categorytype", value);
	}

	public void setFinancetypeCount(Long value) {
		setVar("financetype.count", value);
	}

	public void setFinancetypeIdrequired(Boolean value) {
		setVar("financetype.idrequired", value);
	}

	public void setFinancetypeName(String value) {
		setVar("financetype.name", value);
	}

	public void setFinancetypeNumber(Integer value) {
		setVar("financetype.number", value);
	}

	public Integer getFinancetypeNumber() {
		// Parses financetype.number back into an Integer, null when unset.
		return toInteger(getVar("financetype.number"));
	}

	public void setFinancetypeTotal(Long value) {
		setVar("financetype.total", value);
	}

	public void setFinancetypesName(String value) {
		setVar("financetypes.name", value);
	}

	public void setFinancetypesNumber(Integer value) {
		setVar("financetypes.number", value);
	}

	public void setFloatingguestcheckName(String value) {
		setVar("floatingguestcheck.name", value);
	}

	public void setFloatingguestcheckNumber(Integer value) {
		setVar("floatingguestcheck.number", value);
	}

	public void setFreeBalance(Long value) {
		setVar("free.balance", value);
	}

	public void setFreeCount(Long value) {
		setVar("free.count", value);
	}

	public void setGrosscatDescription(String value) {
		setVar("grosscat.description", value);
	}

	public void setGrosscatDescription1(String value) {
		setVar("grosscat.description1", value);
	}

	public void setGrosscatDescription2(String value) {
		setVar("grosscat.description2", value);
	}

	public void setGrosscatDescription3(String value) {
		setVar("grosscat.description3", value);
	}

	public void setGrosscatDescription4(String value) {
		setVar("grosscat.description4", value);
	}

	public void setGrosscatDescription5(String value) {
		setVar("grosscat.description5", value);
	}

	public void setGrosscatImage(byte[] value) {
		setVar("grosscat.image", value);
	}

	public void setGrosscatIsactive(Boolean value) {
		setVar("grosscat.isactive", value);
	}

	public void setGrosscatName(String value) {
		setVar("grosscat.name", value);
	}

	public void setGrosscatNumber(Integer value) {
		setVar("grosscat.number", value);
	}

	public void setGrosscatVersion(Integer value) {
		setVar("grosscat.version", value);
	}

	public void setGrosscategoryBalance(Long value) {
		setVar("grosscategory.balance", value);
	}

	public void setGrosscategoryName(String value) {
		setVar("grosscategory.name", value);
	}

	public void setGrosscategoryNumber(Integer value) {
		setVar("grosscategory.number", value);
	}

	public void setGuestId(Integer value) {
		setVar("guest.id", value);
	}

	public void setGuestName(String value) {
		setVar("guest.name", value);
	}

	public void setGuestNumber(Integer value) {
		setVar("guest.number", value);
	}

	public void setGuestRoom(Integer value) {
		setVar("guest.room", value);
	}

	public void setHermestype(Integer value) {
		setVar("hermestype", value);
	}

	public void setHotelinterfaceName(String value) {
		setVar("hotelinterface.name", value);
	}

	public void setHotelinterfaceNumber(Integer value) {
		setVar("hotelinterface.number", value);
	}

	public void setId(String value) {
		// A var keyed id, separate from the id attribute that setDatasetId sets; both can be
		// present at once.
		setVar("id", value);
	}

	public void setInterface(String value) {
		setVar("interface", value);
	}

	public void setIsTender(Boolean value) {
		// Splitting IsTender at the capitals gives is.tender, the key written here.
		setVar("is.tender", value);
	}

	public void setKasnr(String value) {
		setVar("kasnr", value);
	}

	public void setLeaveDate(String value) {
		setVar("leave.date", value);
	}

	public void setLeaveTime(String value) {
		setVar("leave.time", value);
	}

	public void setLeaveTimeHour(String value) {
		setVar("leave.time.hour", value);
	}

	public void setLeaveTimeMinute(String value) {
		setVar("leave.time.minute", value);
	}

	public void setMasterwaiterName(String value) {
		setVar("masterwaiter.name", value);
	}

	public void setMasterwaiterNumber(Integer value) {
		setVar("masterwaiter.number", value);
	}

	public void setMasterwaiterPersonFirstname(String value) {
		setVar("masterwaiter.person.firstname", value);
	}

	public void setMasterwaiterPersonLastname(String value) {
		setVar("masterwaiter.person.lastname", value);
	}

	public void setMasterwaiterPersonMiddlename(String value) {
		setVar("masterwaiter.person.middlename", value);
	}

	public void setMasterwaiterPersonNumber(Integer value) {
		setVar("masterwaiter.person.number", value);
	}

	public void setMecColor(String value) {
		setVar("mec.color", value);
	}

	public void setMecColorcode(String value) {
		setVar("mec.colorcode", value);
	}

	public void setMecDescription(String value) {
		setVar("mec.description", value);
	}

	public void setMecDescription1(String value) {
		setVar("mec.description1", value);
	}

	public void setMecDescription2(String value) {
		setVar("mec.description2", value);
	}

	public void setMecDescription3(String value) {
		setVar("mec.description3", value);
	}

	public void setMecDescription4(String value) {
		setVar("mec.description4", value);
	}

	public void setMecDescription5(String value) {
		setVar("mec.description5", value);
	}

	public void setMecImage(byte[] value) {
		setVar("mec.image", value);
	}

	public void setMecIsactive(Boolean value) {
		setVar("mec.isactive", value);
	}

	public void setMecName(String value) {
		setVar("mec.name", value);
	}

	public void setMecNames(String value) {
		setVar("mec.names", value);
	}

	public void setMecNumber(Integer value) {
		setVar("mec.number", value);
	}

	public void setMecNumbers(String value) {
		setVar("mec.numbers", value);
	}

	public void setMecVersion(Integer value) {
		setVar("mec.version", value);
	}

	public void setMecarticleName(String value) {
		setVar("mecarticle.name", value);
	}

	public void setMecarticleNumber(Integer value) {
		setVar("mecarticle.number", value);
	}

	public void setMecgroupColor(String value) {
		setVar("mecgroup.color", value);
	}

	public void setMecgroupColorcode(String value) {
		setVar("mecgroup.colorcode", value);
	}

	public void setMecgroupDescription(String value) {
		setVar("mecgroup.description", value);
	}

	public void setMecgroupDescription1(String value) {
		setVar("mecgroup.description1", value);
	}

	public void setMecgroupDescription2(String value) {
		setVar("mecgroup.description2", value);
	}

	public void setMecgroupDescription3(String value) {
		setVar("mecgroup.description3", value);
	}

	public void setMecgroupDescription4(String value) {
		setVar("mecgroup.description4", value);
	}

	public void setMecgroupDescription5(String value) {
		setVar("mecgroup.description5", value);
	}

	public void setMecgroupImage(byte[] value) {
		setVar("mecgroup.image", value);
	}

	public void setMecgroupIsactive(Boolean value) {
		setVar("mecgroup.isactive", value);
	}

	public void setMecgroupName(String value) {
		setVar("mecgroup.name", value);
	}

	public void setMecgroupNumber(Integer value) {
		setVar("mecgroup.number", value);
	}

	public void setMecgroupVersion(Integer value) {
		setVar("mecgroup.version", value);
	}

	public void setMenucardName(String value) {
		setVar("menucard.name", value);
	}

	public void setMenucardNumber(Integer value) {
		setVar("menucard.number", value);
	}

	public void setMenuid(Long value) {
		setVar("menuid", value);
	}

	public void setMessageid(String value) {
		setVar("messageid", value);
	}

	public void setMonitorIsactive(Boolean value) {
		setVar("monitor.isactive", value);
	}

	public void setMonitorMode(String value) {
		setVar("monitor.mode", value);
	}

	public void setMonitorName(String value) {
		setVar("monitor.name", value);
	}

	public void setMonitorNumber(Integer value) {
		setVar("monitor.number", value);
	}

	public void setMonitorSerialnumber(String value) {
		setVar("monitor.serialnumber", value);
	}

	public void setName(String value) {
		// Writes the same var as setVarName, so whichever of the two runs last decides the value,
		// in the slot the first call created.
		setVar("name", value);
	}

	public String getName() {
		return (getVar("name"));
	}

	public void setNbrAdults(Integer value) {
		setVar("nbr.adults", value);
	}

	public void setNbrInfants(Integer value) {
		setVar("nbr.infants", value);
	}

	public void setNbrKids(Integer value) {
		setVar("nbr.kids", value);
	}

	public void setNumber(Integer value) {
		setVar("number", value);
	}

	public Integer getNumber() {
		// Reads the var keyed number, not the format or id attribute, and parses it with
		// toInteger.
		return toInteger(getVar("number"));
	}

	public void setOptionAcquire(Boolean value) {
		setVar("option.acquire", value);
	}

	public void setOptionCompilation(Options value) {
		// Like setCourseOptions, this stores the Options object under its key and sets that key on
		// it.
		setVar("option.compilation", value);
	}

	public void setOptionCount(Long value) {
		setVar("option.count", value);
	}

	public void setOptionCourse(Integer value) {
		setVar("option.course", value);
	}

	public void setOptionDefault(Integer value) {
		setVar("option.default", value);
	}

	public void setOptionFix(Boolean value) {
		setVar("option.fix", value);
	}

	public void setOptionMec(String value) {
		setVar("option.mec", value);
	}

	public void setOptionMecarticles(Options value) {
		// Stores an Options entry keyed option.mecarticles; getVar cannot read it back, because
		// getVar looks only at Var entries.
		setVar("option.mecarticles", value);
	}

	public void setOptionName(String value) {
		setVar("option.name", value);
	}

	public void setOptionNumber(Integer value) {
		setVar("option.number", value);
	}

	public Integer getOptionNumber() {
		return toInteger(getVar("option.number"));
	}

	public void setOptionPrice(Double value) {
		setVar("option.price", value);
	}

	public void setOptionType(String value) {
		setVar("option.type", value);
	}

	public String getOptionType() {
		// Returns the raw text of option.type without parsing.
		return (getVar("option.type"));
	}

	public void setOrganizationBusinessdate(String value) {
		setVar("organization.businessdate", value);
	}

	public void setOrganizationName(String value) {
		setVar("organization.name", value);
	}

	public void setOrganizationNumber(Integer value) {
		setVar("organization.number", value);
	}

	public void setPagerNumber(Integer value) {
		setVar("pager.number", value);
	}

	public void setParentId(Long value) {
		setVar("parent.id", value);
	}

	public void setParentIsactive(Boolean value) {
		setVar("parent.isactive", value);
	}

	public void setParentName(String value) {
		setVar("parent.name", value);
	}

	public void setParentNumber(Integer value) {
		setVar("parent.number", value);
	}

	public void setPercentBalance(Long value) {
		setVar("percent.balance", value);
	}

	public void setPersonName(String value) {
		setVar("person.name", value);
	}

	public void setPersonNumber(Integer value) {
		setVar("person.number", value);
	}

	public void setPricelevelDescription(String value) {
		setVar("pricelevel.description", value);
	}

	public void setPricelevelDescription1(String value) {
		setVar("pricelevel.description1", value);
	}

	public void setPricelevelDescription2(String value) {
		setVar("pricelevel.description2", value);
	}

	public void setPricelevelDescription3(String value) {
		setVar("pricelevel.description3", value);
	}

	public void setPricelevelDescription4(String value) {
		setVar("pricelevel.description4", value);
	}

	public void setPricelevelDescription5(String value) {
		setVar("pricelevel.description5", value);
	}

	public void setPricelevelImage(byte[] value) {
		setVar("pricelevel.image", value);
	}

	public void setPricelevelIsactive(Boolean value) {
		setVar("pricelevel.isactive", value);
	}

	public void setPricelevelName(String value) {
		setVar("pricelevel.name", value);
	}

	public void setPricelevelNumber(Integer value) {
		setVar("pricelevel.number", value);
	}

	public void setPricelevelVersion(Integer value) {
		setVar("pricelevel.version", value);
	}

	public void setPriceperunit(Long value) {
		setVar("priceperunit", value);
	}

	public void setProfileGuestnumber(String value) {
		setVar("profile.guestnumber", value);
	}

	public void setProfileName(String value) {
		setVar("profile.name", value);
	}

	public void setProfileNumber(Integer value) {
		setVar("profile.number", value);
	}

	public void setProfilePagernumber(String value) {
		setVar("profile.pagernumber", value);
	}

	public void setReservationCode(String value) {
		setVar("reservation.code", value);
	}

	public void setReservationDebitor(String value) {
		setVar("reservation.debitor", value);
	}

	public void setRevenue(String value) {
		setVar("revenue", value);
	}

	public void setRoomName(String value) {
		setVar("room.name", value);
	}

	public void setSalesarticleBalance(String value) {
		setVar("salesarticle.balance", value);
	}

	public void setSalesarticleCount(Long value) {
		setVar("salesarticle.count", value);
	}

	public void setSalesarticleName(String value) {
		setVar("salesarticle.name", value);
	}

	public void setSalesarticleNumber(Integer value) {
		setVar("salesarticle.number", value);
	}

	public void setSalesarticlePriceperunit(String value) {
		setVar("salesarticle.priceperunit", value);
	}

	public void setSelector(String value) {
		setVar("selector", value);
	}

	public void setSelectorname(String value) {
		setVar("selectorname", value);
	}

	public void setSelectornr(Integer value) {
		setVar("selectornr", value);
	}

	public void setSellerMecName(String value) {
		setVar("seller.mec.name", value);
	}

	public void setSellerMecNumber(Integer value) {
		setVar("seller.mec.number", value);
	}

	public void setSiteBalance(Long value) {
		setVar("site.balance", value);
	}

	public void setSiteName(String value) {
		setVar("site.name", value);
	}

	public void setSiteNumber(Integer value) {
		setVar("site.number", value);
	}

	public void setSitename(String value) {
		setVar("sitename", value);
	}

	public void setSitenr(Integer value) {
		setVar("sitenr", value);
	}

	public void setSituationName(String value) {
		setVar("situation.name", value);
	}

	public void setSituationNumber(Integer value) {
		setVar("situation.number", value);
	}

	public void setSortorderDescription(String value) {
		setVar("sortorder.description", value);
	}

	public void setSortorderDescription1(String value) {
		setVar("sortorder.description1", value);
	}

	public void setSortorderDescription2(String value) {
		setVar("sortorder.description2", value);
	}

	public void setSortorderDescription3(String value) {
		setVar("sortorder.description3", value);
	}

	public void setSortorderDescription4(String value) {
		setVar("sortorder.description4", value);
	}

	public void setSortorderDescription5(String value) {
		setVar("sortorder.description5", value);
	}

	public void setSortorderImage(byte[] value) {
		setVar("sortorder.image", value);
	}

	public void setSortorderIsactive(Boolean value) {
		setVar("sortorder.isactive", value);
	}

	public void setSortorderName(String value) {
		setVar("sortorder.name", value);
	}

	public void setSortorderNumber(Integer value) {
		setVar("sortorder.number", value);
	}

	public void setSortorderVersion(Integer value) {
		setVar("sortorder.version", value);
	}

	public void setStatisticBalance(Long value) {
		setVar("statistic.balance", value);
	}

	public void setStatisticBookingdate(String value) {
		setVar("statistic.bookingdate", value);
	}

	public void setStatisticCount(Integer value) {
		setVar("statistic.count", value);
	}

	public void setStatisticName(String value) {
		setVar("statistic.name", value);
	}

	public void setStatisticNumber(Integer value) {
		setVar("statistic.number", value);
	}

	public void setStatus(String value) {
		setVar("status", value);
	}

	public void setTable(String value) {
		setVar("table", value);
	}

	public void setTableAdults(Integer value) {
		setVar("table.adults", value);
	}

	public void setTableBalance(Double value) {
		setVar("table.balance", value);
	}

	public void setTableDataid(Long value) {
		setVar("table.dataid", value);
	}

	public void setTableDebitor(String value) {
		setVar("table.debitor", value);
	}

	public void setTableDebitornumber(Integer value) {
		setVar("table.debitornumber", value);
	}

	public void setTableDescription(String value) {
		setVar("table.description", value);
	}

	public void setTableEventnumber(Integer value) {
		setVar("table.eventnumber", value);
	}

	public void setTableId(Long value) {
		setVar("table.id", value);
	}

	public void setTableInfants(Integer value) {
		setVar("table.infants", value);
	}

	public void setTableKids(Integer value) {
		setVar("table.kids", value);
	}

	public void setTableLastbookdatetime(XMLGregorianCalendar value) {
		// The calendar text comes from String.valueOf, as in setDatetime.
		setVar("table.lastbookdatetime", value);
	}

	public void setTableLastmonitordatetime(XMLGregorianCalendar value) {
		setVar("table.lastmonitordatetime", value);
	}

	public void setTableLastmonitorstatedatetime(XMLGregorianCalendar value) {
		setVar("table.lastmonitorstatedatetime", value);
	}

	public void setTableNumber(String value) {
		// The table number is kept as a String here, and getTableNumber returns it unparsed, so
		// text such as "12a" is accepted.
		setVar("table.number", value);
	}

	public String getTableNumber() {
		return (getVar("table.number"));
	}

	public void setTableSales(Double value) {
		setVar("table.sales", value);
	}

	public void setTabledataId(String value) {
		setVar("tabledata.id", value);
	}

	public void setTabledataRefid(Long value) {
		setVar("tabledata.refid", value);
	}

	public void setTeamName(String value) {
		setVar("team.name", value);
	}

	public void setTeamNumber(Integer value) {
		setVar("team.number", value);
	}

	public void setTerminalName(String value) {
		setVar("terminal.name", value);
	}

	public void setTerminalNumber(Integer value) {
		setVar("terminal.number", value);
	}

	public void setTerminalStatus(String value) {
		setVar("terminal.status", value);
	}

	public void setTerminalTapster(String value) {
		setVar("terminal.tapster", value);
	}

	public void setTotalBalance(Long value) {
		setVar("total.balance", value);
	}

	public void setTotalCount(Long value) {
		setVar("total.count", value);
	}

	public void setType(String value) {
		// Writes a var keyed type, which is independent of the name attribute set by
		// setDatasetType.
		setVar("type", value);
	}

	public String getType() {
		return (getVar("type"));
	}

	public void setTypeXml(String value) {
		setVar("type.xml", value);
	}

	public void setVarAction(String value) {
		// Writes a var keyed action, which is independent of the action element: getAction does
		// not return it, and setAction does not remove it.
		setVar("action", value);
	}

	public void setVarName(String value) {
		// Same key as setName; both setters update one shared var.
		setVar("name", value);
	}

	public void setVat(String value) {
		setVar("vat", value);
	}

	public void setVatFactor(Float value) {
		// Float text as in setFinanceBalance.
		setVar("vat.factor", value);
	}

	public void setVatName(String value) {
		setVar("vat.name", value);
	}

	public void setVatNumber(Integer value) {
		setVar("vat.number", value);
	}

	public void setVatname(String value) {
		setVar("vatname", value);
	}

	public void setVatnr(Integer value) {
		setVar("vatnr", value);
	}

	public void setWaiterDescription(String value) {
		setVar("waiter.description", value);
	}

	public void setWaiterDescription1(String value) {
		setVar("waiter.description1", value);
	}

	public void setWaiterDescription2(String value) {
		setVar("waiter.description2", value);
	}

	public void setWaiterDescription3(String value) {
		setVar("waiter.description3", value);
	}

	public void setWaiterDescription4(String value) {
		setVar("waiter.description4", value);
	}

	public void setWaiterDescription5(String value) {
		setVar("waiter.description5", value);
	}

	public void setWaiterImage(byte[] value) {
		setVar("waiter.image", value);
	}

	public void setWaiterIsactive(Boolean value) {
		setVar("waiter.isactive", value);
	}

	public void setWaiterName(String value) {
		setVar("waiter.name", value);
	}

	public void setWaiterNumber(Integer value) {
		setVar("waiter.number", value);
	}

	public void setWaiterPercent(Long value) {
		setVar("waiter.percent", value);
	}

	public void setWaiterPersonFirstname(String value) {
		setVar("waiter.person.firstname", value);
	}

	public void setWaiterPersonLastname(String value) {
		setVar("waiter.person.lastname", value);
	}

	public void setWaiterPersonMiddlename(String value) {
		setVar("waiter.person.middlename", value);
	}

	public void setWaiterPersonNumber(Integer value) {
		setVar("waiter.person.number", value);
	}

	public void setWaiterVersion(Integer value) {
		setVar("waiter.version", value);
	}

	public void setWaiterteamName(String value) {
		setVar("waiterteam.name", value);
	}

	public void setWaiterteamNumber(Integer value) {
		setVar("waiterteam.number", value);
	}

	public void setWaitertransferName(String value) {
		setVar("waitertransfer.name", value);
	}

	public void setWaitertransferNumber(Integer value) {
		setVar("waitertransfer.number", value);
	}

	public void setZcount(String value) {
		// The string is stored as given, since String.valueOf returns a String argument unchanged.
		setVar("zcount", value);
	}
}

package amadeus.biz.replication.rest;
import amadeus.biz.replication.rest.code.Acf;
import amadeus.biz.replication.rest.code.Category;
import amadeus.biz.replication.rest.code.Debitor;
import amadeus.biz.replication.rest.code.Detailcategory;
import amadeus.biz.replication.rest.code.Document;
import amadeus.biz.replication.rest.code.Financecategory;
import amadeus.biz.replication.rest.code.Financetype;
import amadeus.biz.replication.rest.code.Financialserviceprovider;
import amadeus.biz.replication.rest.code.Grosscategory;
import amadeus.biz.replication.rest.code.Group;
import amadeus.biz.replication.rest.code.Meccode;
import amadeus.biz.replication.rest.code.Mecgroup;
import amadeus.biz.replication.rest.code.Menucard;
import amadeus.biz.replication.rest.code.Naturalperson;
import amadeus.biz.replication.rest.code.ObjectFactory;
import amadeus.biz.replication.rest.code.Organization;
import amadeus.biz.replication.rest.code.Plulist;
import amadeus.biz.replication.rest.code.Plunumber;
import amadeus.biz.replication.rest.code.Priceformula;
import amadeus.biz.replication.rest.code.Pricelevel;
import amadeus.biz.replication.rest.code.Printer;
import amadeus.biz.replication.rest.code.Printertype;
import amadeus.biz.replication.rest.code.Profile;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Site;
import amadeus.biz.replication.rest.code.Sortorder;
import amadeus.biz.replication.rest.code.Stockarticleunit;
import amadeus.biz.replication.rest.code.Terminal;
import amadeus.biz.replication.rest.code.Terminaltype;
import amadeus.biz.replication.rest.code.Timerule;
import amadeus.biz.replication.rest.code.User;
import amadeus.biz.replication.rest.code.Vat;
import amadeus.biz.replication.rest.code.Virtualdocument;
import amadeus.biz.replication.rest.code.Voucher;
import amadeus.biz.replication.rest.code.Waiter;
import amadeus.biz.replication.rest.code.Waiterrole;
import amadeus.biz.timer.recurrences.Month;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekOfMonth;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.MonthlyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.SingleRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.WeeklyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.YearlyRecurrenceDao;
import amadeus.biz.timer.recurrences.impl.AbstractRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.MonthCollectionImpl;
import amadeus.biz.timer.recurrences.impl.MonthlyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.WeekDayCollectionImpl;
import amadeus.biz.timer.recurrences.impl.WeekOfMonthCollectionImpl;
import amadeus.biz.timer.recurrences.impl.WeeklyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.YearlyRecurrenceImpl;
import amadeus.common.ApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringEscapeUtils;

/** 
 * Converts replication data between its XML form and table rows grouped by table name.
 */
public final class RestTool {

	/**
	 * The single shared instance, so the JAXB context, unmarshaller and marshaller are created at
	 * most once.
	 */
	private static final RestTool INSTANCE = new RestTool();
	//
	private JAXBContext jaxbContext = null;
	private Unmarshaller jaxbUnmarshaller = null;
	private Marshaller jaxbMarshaller = null;
	//
	private final ObjectFactory factory = new ObjectFactory();
	//
	private RestTool() {
	}
	//
	public static final Charset ENCODING = StandardCharsets.UTF_8;
	//
	private static final boolean SHOWALL = false;
	/**
	 * The REST Tool to get the XML parsing functionality.
	 * 
	 * @return the instance of the REST tool
	 */
	public static RestTool getInstance() {
		// Every caller gets this same instance, so they all share one unmarshaller and one
		// marshaller.
		return INSTANCE;
	}
	/**
	 * Ensures that the Context to be created will only be instantiated once.
	 * 
	 * @return the context from the RestTool
	 * @throws JAXBException
	 */
	private JAXBContext getContext() throws JAXBException {
		// The context is built on first use and reused after that. Building a JAXB context is
		// costly, and the unmarshaller and marshaller are both created from it.
		if (null == this.jaxbContext) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(Marshaller.JAXB_ENCODING, ENCODING.name());
			// The context is built from the generated ObjectFactory, so only the types that
			// factory knows can be read or written.
			this.jaxbContext = JAXBContext.newInstance(new Class[] {amadeus.biz.replication.rest.code.ObjectFactory.class}, properties);
		}
		return this.jaxbContext;
	}
	/**
	 * Ensures that the Unmarshaller to be created will only be instantiated once.
	 * 
	 * @return the unmarshaller from the RestTool
	 * @throws JAXBException
	 */
	private Unmarshaller getUnmarshaller() throws JAXBException {
		// Created once and reused for every later call to unmarshal.
		if (this.jaxbUnmarshaller == null) {
			this.jaxbUnmarshaller = getContext().createUnmarshaller();
		}
		return this.jaxbUnmarshaller;
	}
	/**
	 * Ensures that the Marshaller to be created will only be instantiated once.
	 * 
	 * @return the marshaller from the RestTool
	 * @throws JAXBException
	 */
	private Marshaller getMarshaller() throws JAXBException {
		if (this.jaxbMarshaller == null) {
			// Created once. The two properties below are set only here, so they apply to every
			// later call to marshal.
			this.jaxbMarshaller = getContext().createMarshaller();
			// Unformatted output adds no indentation or line breaks, which keeps the byte array
			// small.
			this.jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			// The output encoding must match ENCODING, the same charset given to the context.
			this.jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING.name());
		}
		return this.jaxbMarshaller;
	}
	/**
	 * Unmarshal the XML to its Object representation
	 * 
	 * @param xml the XML as a byte array
	 * @return the Replication object with the representation of the input XML
	 */
	public Replication unmarshal(byte[] xml) {
		// The input stream wraps the caller's array directly. The input must be complete XML in
		// ENCODING.
		ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml);
		try {
			// A root element declared through the ObjectFactory comes back wrapped in a
			// JAXBElement rather than as the bare value.
			Object o = getUnmarshaller().unmarshal(xmlStream);
			// Any other result is rejected with null rather than cast.
			if (!(o instanceof JAXBElement)) {
				return null;
			}
			@SuppressWarnings("unchecked")
			JAXBElement<?> jaxbElement = (JAXBElement<Replication>) o;
			Object value = jaxbElement.getValue();
			// The wrapped value must be a Replication. A different declared root also gives null.
			if (!(value instanceof Replication)) {
				return null;
			}
			return (Replication) value;
		} catch (JAXBException e) {
			// Parse errors are printed and turned into null. fromXml then treats null as empty
			// input and returns an empty map.
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Marshal the Replication object to its XML representation
	 * 
	 * @param replication the Replication object to be marshaled
	 * @return byte array with the contents of the XML 
	 */
	public byte[] marshal(Replication replication) {
		// The buffer is preallocated at 32 MiB (1024 * 1024 * 32 = 33,554,432 bytes) on every
		// call, whatever the size of the replication.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024 * 32);
		try {
			// The factory wraps the object in its root element, which the marshaller needs to
			// write a document.
			getMarshaller().marshal(this.factory.createReplication(replication), out);
			return out.toByteArray();
		} catch (JAXBException e) {
			e.printStackTrace();
			// On failure the caller gets null, not a partial byte array.
			return null;
		}
	}
	/**
	 * Method to transform the XML string to a list of tables; (the XML is saved in a byte
	 * array).
	 * 
	 * @param appctx the current application context: to create a Recurrence object
	 * @param xml the replication details in XML format
	 * @return return the list of object which need to be populated to a table
	 */
	public Map<String, List<List<Object>>> fromXml(ApplicationContext appctx, byte[] xml) {
		// Unmarshal returns null for unreadable XML, and the overload below maps null to an empty
		// map.
		return fromXml(appctx, unmarshal(xml));
	}
	/**
	 * Method to transform the replication object to a list of tables.
	 * 
	 * @param appctx the current application context: to create a Recurrence object
	 * @param replication the replication object containing the objects in memory.
	 * @return return the list of object which need to be populated to a table
	 */
	public Map<String, List<List<Object>>> fromXml(ApplicationContext appctx, Replication replication) {
		// Rows of the current table
		List<List<Object>> items;
		// Tables by name
		Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
		//
		// Get the objects from the replication
		//
		if (replication == null || replication.getData() == null) {
			// With no replication or no data, the map has no keys at all, not even empty tables.
			return objects;
		}
		//
		// Get the organization objects
		//
		items = new ArrayList<List<Object>>();
		// Every table starts with an empty first row, so real data rows begin at index 1.
		// Consumers must skip row 0. The vouchers table at the end is the only one without this
		// row.
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getOrganization() != null) {
			for (Organization organization : replication.getData().getOrganization()) {
				List<Object> item = new ArrayList<Object>();
				// Column order matters: consumers read each row by position, so adding or moving a
				// column shifts every column after it.
				item.add(String.valueOf(organization.getNumber()));
				// Names are XML-unescaped before storage, so an entity such as &amp; becomes the
				// plain character.
				item.add(StringEscapeUtils.unescapeXml(organization.getName()));
				item.add(organization.getDescription());
				item.add(adaptImage(organization.getImage()));
				item.add(organization.getLicencestatus());
				item.add(organization.getLicenceinfo());
				items.add(item);
			}
		}
		// Each table is stored under a fixed key. The key spelling, singular or plural, is part of
		// the contract with the consumer.
		objects.put("organization", items);
		//
		// Get the plulist objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPlulist() != null) {
			for (Plulist plulist : replication.getData().getPlulist()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(plulist.getNumber()));
				item.add(String.valueOf(plulist.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(plulist.getName()));
				// Booleans are stored as the strings "Y" and "N" rather than as Boolean objects.
				item.add(plulist.isActive() ? "Y" : "N");
				item.add(plulist.getDescription());
				item.add(adaptImage(plulist.getImage()));
				items.add(item);
			}
		}
		objects.put("plulists", items);
		//
		// Get the plunumber objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPlunumber() != null) {
			for (Plunumber plunumber : replication.getData().getPlunumber()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(plunumber.getNumber()));
				item.add(String.valueOf(plunumber.getNewnumber()));
				item.add(plunumber.getAlphacode());
				item.add(plunumber.getArticle());
				item.add(plunumber.getPricelevel());
				item.add(plunumber.getPlulist());
				item.add(plunumber.isActive() ? "Y" : "N");
				item.add(plunumber.getDescription());
				item.add(adaptImage(plunumber.getImage()));
				items.add(item);
			}
		}
		objects.put("plunumbers", items);
		//
		// Get the mecgroup objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getMecgroup() != null) {
			for (Mecgroup mecgroup : replication.getData().getMecgroup()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(mecgroup.getNumber()));
				item.add(String.valueOf(mecgroup.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(mecgroup.getName()));
				item.add(mecgroup.isActive() ? "Y" : "N");
				item.add(mecgroup.getDescription());
				item.add(adaptImage(mecgroup.getImage()));
				item.add(mecgroup.getColor());
				items.add(item);
			}
		}
		objects.put("mecgroups", items);
		//
		// Get the meccode objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getMeccode() != null) {
			for (Meccode meccode : replication.getData().getMeccode()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(meccode.getNumber()));
				item.add(String.valueOf(meccode.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(meccode.getName()));
				item.add(meccode.isActive() ? "Y" : "N");
				item.add(meccode.getDescription());
				item.add(adaptImage(meccode.getImage()));
				item.add(meccode.isVisible() ? "Y" : "N");
				item.add(String.valueOf(meccode.getMecgroup()));
				item.add(meccode.getColor());
				items.add(item);
			}
		}
		objects.put("meccodes", items);
		//
		// Get the grosscategory objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getGrosscategory() != null) {
			for (Grosscategory grosscategory : replication.getData().getGrosscategory()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(grosscategory.getNumber()));
				item.add(String.valueOf(grosscategory.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(grosscategory.getName()));
				item.add(grosscategory.isActive() ? "Y" : "N");
				item.add(grosscategory.getDescription());
				item.add(adaptImage(grosscategory.getImage()));
				items.add(item);
			}
		}
		objects.put("grosscategories", items);
		//
		// Get the category objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getCategory() != null) {
			for (Category category : replication.getData().getCategory()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(category.getNumber()));
				item.add(String.valueOf(category.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(category.getName()));
				item.add(category.isActive() ? "Y" : "N");
				item.add(category.getDescription());
				item.add(adaptImage(category.getImage()));
				item.add(String.valueOf(category.getGrosscategory()));
				items.add(item);
			}
		}
		objects.put("categories", items);
		//
		// Get the detailcategory objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getDetailcategory() != null) {
			for (Detailcategory detailcategory : replication.getData().getDetailcategory()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(detailcategory.getNumber()));
				item.add(String.valueOf(detailcategory.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(detailcategory.getName()));
				item.add(detailcategory.isActive() ? "Y" : "N");
				item.add(detailcategory.getDescription());
				item.add(adaptImage(detailcategory.getImage()));
				item.add(String.valueOf(detailcategory.getCategory()));
				items.add(item);
			}
		}
		objects.put("detailcategories", items);
		//
		// Get the virtualdocument objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getVirtualdocument() != null) {
			for (Virtualdocument virtualdocument : replication.getData().getVirtualdocument()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(virtualdocument.getNumber()));
				item.add(String.valueOf(virtualdocument.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(virtualdocument.getName()));
				item.add(virtualdocument.isActive() ? "Y" : "N");
				item.add(virtualdocument.getDescription());
				item.add(adaptImage(virtualdocument.getImage()));
				item.add(virtualdocument.getType());
				item.add(virtualdocument.getMappinglocation());
				items.add(item);
			}
		}
		objects.put("virtualdocuments", items);
		//
		// Get the document objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getDocument() != null) {
			for (Document document : replication.getData().getDocument()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(document.getNumber()));
				item.add(String.valueOf(document.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(document.getName()));
				item.add(document.isActive() ? "Y" : "N");
				item.add(document.getDescription());
				item.add(adaptImage(document.getImage()));
				item.add(document.getType());
				items.add(item);
			}
		}
		objects.put("documents", items);
		//
		// Get the sortorder objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getSortorder() != null) {
			for (Sortorder sortorder : replication.getData().getSortorder()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(sortorder.getNumber()));
				item.add(String.valueOf(sortorder.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(sortorder.getName()));
				item.add(sortorder.isActive() ? "Y" : "N");
				item.add(sortorder.getDescription());
				item.add(adaptImage(sortorder.getImage()));
				item.add(sortorder.isPrintonhold() ? "Y" : "N");
				// A missing order becomes an empty string instead of the text "null".
				item.add(sortorder.getOrder() != null ? String.valueOf(sortorder.getOrder()) : "");
				item.add(sortorder.getCode());
				items.add(item);
			}
		}
		objects.put("sortorders", items);
		//
		// Get the pricelevel objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPricelevel() != null) {
			for (Pricelevel pricelevel : replication.getData().getPricelevel()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(pricelevel.getNumber()));
				item.add(String.valueOf(pricelevel.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(pricelevel.getName()));
				item.add(pricelevel.isActive() ? "Y" : "N");
				item.add(pricelevel.getDescription());
				item.add(adaptImage(pricelevel.getImage()));
				item.add(StringEscapeUtils.unescapeXml(pricelevel.getType()));
				item.add(String.valueOf(pricelevel.getPriceformula()));
				// As with sort orders, a missing order is stored as an empty string.
				item.add(pricelevel.getOrder() != null ? String.valueOf(pricelevel.getOrder()) : "");
				item.add(pricelevel.getCode());
				items.add(item);
			}
		}
		objects.put("pricelevels", items);
		//
		// Get the priceformula objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPriceformula() != null) {
			for (Priceformula priceformula : replication.getData().getPriceformula()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(priceformula.getNumber()));
				item.add(String.valueOf(priceformula.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(priceformula.getName()));
				item.add(priceformula.isActive() ? "Y" : "N");
				item.add(priceformula.getDescription());
				item.add(adaptImage(priceformula.getImage()));
				item.add(String.valueOf(priceformula.getBase()));
				item.add(String.valueOf(priceformula.getFactor()));
				item.add(String.valueOf(priceformula.getAddition()));
				items.add(item);
			}
		}
		objects.put("priceformulas", items);
		//
		// Get the stockarticleunit objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getStockarticleunit() != null) {
			for (Stockarticleunit stockarticleunit : replication.getData().getStockarticleunit()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(stockarticleunit.getNumber()));
				item.add(String.valueOf(stockarticleunit.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(stockarticleunit.getName()));
				item.add(stockarticleunit.isActive() ? "Y" : "N");
				item.add(stockarticleunit.getDescription());
				item.add(adaptImage(stockarticleunit.getImage()));
				items.add(item);
			}
		}
		objects.put("stockarticleunits", items);
		//
		// Get the financialserviceprovider objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getFinancecategory() != null) {
			for (Financialserviceprovider financialserviceprovider : replication.getData().getFinancialserviceprovider()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(financialserviceprovider.getNumber()));
				item.add(String.valueOf(financialserviceprovider.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(financialserviceprovider.getName()));
				item.add(financialserviceprovider.isActive() ? "Y" : "N");
				item.add(financialserviceprovider.getDescription());
				item.add(adaptImage(financialserviceprovider.getImage()));
				item.add(financialserviceprovider.getType());
				items.add(item);
			}
		}
		objects.put("financialserviceproviders", items);
		//
		// Get the financecategory objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getFinancecategory() != null) {
			for (Financecategory financecategory : replication.getData().getFinancecategory()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(financecategory.getNumber()));
				item.add(String.valueOf(financecategory.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(financecategory.getName()));
				item.add(financecategory.isActive() ? "Y" : "N");
				item.add(financecategory.getDescription());
				item.add(adaptImage(financecategory.getImage()));
				item.add(financecategory.getType());
				items.add(item);
			}
		}
		objects.put("financecategories", items);
		//
		// Get the financetype objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getFinancetype() != null) {
			for (Financetype financetype : replication.getData().getFinancetype()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(financetype.getNumber()));
				item.add(String.valueOf(financetype.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(financetype.getName()));
				item.add(financetype.isActive() ? "Y" : "N");
				item.add(financetype.getDescription());
				item.add(adaptImage(financetype.getImage()));
				// These flags are Boolean objects that may be null. Null is treated the same as
				// false and stored as "N".
				item.add(financetype.isSystemuse() != null && financetype.isSystemuse() ? "Y" : "N");
				item.add(String.valueOf(financetype.getCategory()));
				item.add(financetype.getClearingfactor());
				item.add(formatDouble(financetype.getClearingrelative()));
				item.add(formatDouble(financetype.getClearingabsolute()));
				// Unlike names, these description columns are XML-escaped on the way in. The
				// stored text keeps entities such as &amp;.
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription1()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription2()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription3()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription4()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription5()));
				item.add(String.valueOf(financetype.getSortnumber()));
				item.add(String.valueOf(financetype.getStandardbill()));
				item.add(formatDouble(financetype.getMinimumamount()));
				item.add(financetype.isCandrawback() != null && financetype.isCandrawback() ? "Y" : "N");
				item.add(financetype.isOpenamountallowed() != null && financetype.isOpenamountallowed() ? "Y" : "N");
				item.add(financetype.isNegativebalanceallowed() != null && financetype.isNegativebalanceallowed() ? "Y" : "N");
				item.add(financetype.isMixedusageallowed() != null && financetype.isMixedusageallowed() ? "Y" : "N");
				item.add(financetype.isBookafterallowed() != null && financetype.isBookafterallowed() ? "Y" : "N");
				item.add(financetype.isAddinforequired() != null && financetype.isAddinforequired() ? "Y" : "N");
				//
				// Associated providers details in a list
				//
				List<String> providers = new ArrayList<String>();
				// The list is added to the row while still empty and filled afterwards. This works
				// because the row holds a reference to the same list.
				item.add(providers);
				//
				if (financetype.getAssociatedproviders() != null) {
					// Each provider number is stored as a string. With no associated providers,
					// the column holds an empty list.
					for (Integer p : financetype.getAssociatedproviders().getProvider()) {
						providers.add(String.valueOf(p));
					}
				}
				// The code column is also escaped, like the description columns above.
				item.add(StringEscapeUtils.escapeXml(financetype.getCode()));
				items.add(item);
			}
		}
		objects.put("financetypes", items);
		//
		// Get the vat objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getVat() != null) {
			for (Vat vat : replication.getData().getVat()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(vat.getNumber()));
				item.add(String.valueOf(vat.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(vat.getName()));
				item.add(vat.isActive() ? "Y" : "N");
				item.add(vat.getDescription());
				item.add(adaptImage(vat.getImage()));
				item.add(formatDouble(vat.getTaxrate()));
				// Code and descriptions are escaped here too, while the name is unescaped.
				item.add(StringEscapeUtils.escapeXml(vat.getCode()));
				item.add(StringEscapeUtils.escapeXml(vat.getDescription1()));
				item.add(StringEscapeUtils.escapeXml(vat.getDescription2()));
				item.add(StringEscapeUtils.escapeXml(vat.getDescription3()));
				item.add(StringEscapeUtils.escapeXml(vat.getDescription4()));
				item.add(StringEscapeUtils.escapeXml(vat.getDescription5()));
				items.add(item);
			}
		}
		objects.put("vats", items);
		//
		// Get the menucard objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getMenucard() != null) {
			for (Menucard menucard : replication.getData().getMenucard()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(menucard.getNumber()));
				item.add(String.valueOf(menucard.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(menucard.getName()));
				item.add(menucard.isActive() ? "Y" : "N");
				item.add(menucard.getDescription());
				item.add(adaptImage(menucard.getImage()));
				//
				// Linked sites
				// 
				List<String> sites = new ArrayList<String>();
				// The site list is placed in the row before it is filled, in the same way as the
				// provider list.
				item.add(sites);
				//
				if (menucard.getAssignedsites() != null) {
					// Each assigned site is stored as its number in string form.
					for (Integer s : menucard.getAssignedsites().getSite()) {
						sites.add(String.valueOf(s));
					}
				}
				items.add(item);
			}
		}
		objects.put("menucards", items);
		//
		// Get the site objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getSite() != null) {
			for (Site site : replication.getData().getSite()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(site.getNumber()));
				item.add(String.valueOf(site.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(site.getName()));
				item.add(site.isActive() ? "Y" : "N");
				item.add(site.getDescription());
				item.add(adaptImage(site.getImage()));
				item.add(String.valueOf(site.getVatnumber()));
				item.add(site.isPrintonhold() ? "Y" : "N");
				item.add(String.valueOf(site.getPricelevel()));
				item.add(String.valueOf(site.getCode()));
				items.add(item);
			}
		}
		objects.put("sites", items);
		//
		// Get the article objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getArticle() != null) {
			// Article rows are appended to this same list after the empty first row.
			mapArticlesFromXml(appctx, replication, items);
		}
		objects.put("articles", items);
		//
		// Get the group objects
		// 
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getGroup() != null) {
			for (Group group : replication.getData().getGroup()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(group.getNumber()));
				item.add(String.valueOf(group.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(group.getName()));
				item.add(group.isActive() ? "Y" : "N");
				item.add(group.getDescription());
				item.add(adaptImage(group.getImage()));
				//
				// Permissions on specific objects (booleans)
				//
				List<String> permissions = new ArrayList<String>();
				// The permissions column holds the names of the granted permissions only. A
				// permission that is not granted is left out rather than stored as false.
				item.add(permissions);
				//
				if (group.getPermissions() != null) {
					// The user and group flags are read without a guard, so a missing value here
					// is not absorbed the way the flags below are.
					if (group.getPermissions().isUser()) {
						permissions.add("user");
					}
					if (group.getPermissions().isGroup()) {
						permissions.add("group");
					}
					// Unboxing a missing Boolean throws NullPointerException. Catching it treats
					// the absent flag as not granted, and the remaining flags are still checked.
					try {
						if (group.getPermissions().isMecgroup()) {
							permissions.add("mecgroup");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isMeccode()) {
							permissions.add("meccode");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isGrosscategory()) {
							permissions.add("grosscategory");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isCategory()) {
							permissions.add("category");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isDetailcategory()) {
							permissions.add("detailcategory");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isVirtualdocument()) {
							permissions.add("virtualdocument");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isDocument()) {
							permissions.add("document");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isSortorder()) {
							permissions.add("sortorder");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isPricelevel()) {
							permissions.add("pricelevel");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isPriceformula()) {
							permissions.add("priceformula");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isStockarticle()) {
							permissions.add("stockarticle");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isFinancialserviceprovider()) {
							permissions.add("financialserviceprovider");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isFinancecategory()) {
							permissions.add("financecategory");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isFinancetype()) {
							permissions.add("financetype");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isVat()) {
							permissions.add("vat");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isMenucard()) {
							permissions.add("menucard");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isSite()) {
							permissions.add("site");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isArticle()) {
							permissions.add("article");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isBusinessoverview()) {
							permissions.add("businessoverview");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isRevenuedata()) {
							permissions.add("revenuedata");
						}
					} catch (NullPointerException npe) {
					}
					try {
						if (group.getPermissions().isReporting()) {
							permissions.add("reporting");
						}
					} catch (NullPointerException npe) {
					}
				}
				items.add(item);
			}
		}
		objects.put("groups", items);
		//
		// Get the user objects
		// 
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getUser() != null) {
			for (User user : replication.getData().getUser()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(user.getNumber()));
				item.add(String.valueOf(user.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(user.getName()));
				item.add(user.isActive() ? "Y" : "N");
				item.add(user.getDescription());
				item.add(adaptImage(user.getImage()));
				item.add(StringEscapeUtils.unescapeXml(user.getUsername()));
				item.add(StringEscapeUtils.unescapeXml(user.getPassword()));
				item.add(String.valueOf(user.getGroupnumber()));
				items.add(item);
			}
		}
		objects.put("users", items);
		//
		// Get the waiter objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getWaiter() != null) {
			for (Waiter waiter : replication.getData().getWaiter()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(waiter.getNumber()));
				item.add(String.valueOf(waiter.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(waiter.getName()));
				item.add(waiter.isActive() ? "Y" : "N");
				item.add(waiter.getDescription());
				item.add(adaptImage(waiter.getImage()));
				// A missing drawer is stored as "-1", so the column always holds a number in text
				// form.
				item.add(String.valueOf(waiter.getDrawer() != null ? waiter.getDrawer().intValue() : -1));
				items.add(item);
			}
		}
		objects.put("waiters", items);
		//
		// Get the naturalperson objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getNaturalperson() != null) {
			for (Naturalperson naturalperson : replication.getData().getNaturalperson()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(naturalperson.getNumber()));
				item.add(String.valueOf(naturalperson.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(naturalperson.getName()));
				item.add(naturalperson.isActive() ? "Y" : "N");
				item.add(naturalperson.getDescription());
				item.add(adaptImage(naturalperson.getImage()));
				items.add(item);
			}
		}
		objects.put("naturalpersons", items);
		//
		// Get the acf objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getAcf() != null) {
			for (Acf acf : replication.getData().getAcf()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(acf.getNumber()));
				item.add(String.valueOf(acf.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(acf.getName()));
				item.add(acf.isActive() ? "Y" : "N");
				item.add(acf.getDescription());
				item.add(adaptImage(acf.getImage()));
				items.add(item);
			}
		}
		objects.put("acfs", items);
		//
		// Get the printertype objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPrintertype() != null) {
			for (Printertype printertype : replication.getData().getPrintertype()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(printertype.getNumber()));
				item.add(String.valueOf(printertype.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(printertype.getName()));
				item.add(printertype.isActive() ? "Y" : "N");
				items.add(item);
			}
		}
		objects.put("printertypes", items);
		//
		// Get the printer objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getPrinter() != null) {
			for (Printer printer : replication.getData().getPrinter()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(printer.getNumber()));
				item.add(String.valueOf(printer.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(printer.getName()));
				item.add(printer.isActive() ? "Y" : "N");
				item.add(printer.getDescription());
				item.add(adaptImage(printer.getImage()));
				items.add(item);
			}
		}
		objects.put("printer", items);
		//
		// Get the terminaltype objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getTerminaltype() != null) {
			for (Terminaltype terminaltype : replication.getData().getTerminaltype()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(terminaltype.getNumber()));
				item.add(String.valueOf(terminaltype.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(terminaltype.getName()));
				item.add(terminaltype.isActive() ? "Y" : "N");
				item.add(StringEscapeUtils.unescapeXml(terminaltype.getDevice()));
				items.add(item);
			}
		}
		objects.put("terminaltypes", items);
		//
		// Get the terminals objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getTerminaltype() != null) {
			for (Terminal terminal : replication.getData().getTerminal()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(terminal.getNumber()));
				item.add(String.valueOf(terminal.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(terminal.getName()));
				item.add(terminal.isActive() ? "Y" : "N");
				item.add(terminal.getDescription());
				item.add(adaptImage(terminal.getImage()));
				item.add(StringEscapeUtils.unescapeXml(terminal.getDevice()));
				items.add(item);
			}
		}
		objects.put("terminals", items);
		//
		// Get the profiles objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getProfile() != null) {
			for (Profile profile : replication.getData().getProfile()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(profile.getNumber()));
				item.add(String.valueOf(profile.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(profile.getName()));
				item.add(profile.isActive() ? "Y" : "N");
				item.add(profile.getDescription());
				item.add(adaptImage(profile.getImage()));
				items.add(item);
			}
		}
		objects.put("profiles", items);
		//
		// Get the waiterroles objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getWaiterrole() != null) {
			for (Waiterrole waiterrole : replication.getData().getWaiterrole()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(waiterrole.getNumber()));
				item.add(String.valueOf(waiterrole.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(waiterrole.getName()));
				item.add(waiterrole.isActive() ? "Y" : "N");
				item.add(waiterrole.getDescription());
				item.add(adaptImage(waiterrole.getImage()));
				items.add(item);
			}
		}
		objects.put("waiterroles", items);
		//
		// Get the timerules objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getTimerule() != null) {
			for (Timerule timerule : replication.getData().getTimerule()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(timerule.getNumber()));
				item.add(String.valueOf(timerule.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(timerule.getName()));
				item.add(timerule.isActive() ? "Y" : "N");
				// These two empty strings sit where description and image appear in the other
				// tables, so the timerule columns that follow keep the same positions.
				item.add("");
				item.add("");
				// The row is added before its remaining columns are appended. The later additions
				// still reach it because the same list is referenced.
				items.add(item);
				//
				//
				// Get the timerule action objects
				//
				List<List<String>> actions = new ArrayList<List<String>>();
				//
				if (timerule.getAction() != null) {
					// Only one action is read, so the actions list holds zero or one entry.
					Timerule.Action action = timerule.getAction();
					List<String> ac = new ArrayList<String>();
					// Each action is stored as four strings: target, number, parameter and value.
					ac.add(action.getTarget());
					ac.add(String.valueOf(action.getNumber()));
					ac.add(action.getParameter());
					ac.add(action.getValue());
					actions.add(ac);
				}
				item.add(actions);
				//
				// Get the timerule trigger objects
				//
				List<String> trigger = new ArrayList<String>();
				//
				if (timerule.getTrigger() != null) {
					// This formatter is never used. The time string is built with String.format
					// below instead.
					@SuppressWarnings("unused")
					SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
					//
					try {
						int hour = timerule.getTrigger().getTriggerTime().getHour();
						int min = timerule.getTrigger().getTriggerTime().getMinute();
						int sec = timerule.getTrigger().getTriggerTime().getSecond();
						// Each part is zero-padded to two digits, so a time of 7:05:09 becomes
						// "070509".
						String t = String.format("%02d%02d%02d", hour, min, sec);
						trigger.add(t);
					} catch (Exception exc) {
						// If the trigger time cannot be read, for example because it is missing,
						// the default "060000" is used and the type is still added.
						trigger.add("060000");
					}
					// The trigger list is therefore either empty or holds two entries: the time
					// first, then the type.
					trigger.add(timerule.getTrigger().getType());
				}
				item.add(trigger);
				//
				// Get the timerule recurrence object
				//
				Recurrence rec = null;
				//
				if (timerule.getRecurrence() != null) {
					//
					if (timerule.getRecurrence().getSingle() != null) {
						// A single recurrence needs no further settings here. Only the constraint
						// and exception handling below applies to it.
						rec = SingleRecurrenceDao.getInstance().newInstance(appctx);
						//
					} else if (timerule.getRecurrence().getDaily() != null) {
						// Exactly one recurrence kind is used, checked in this order: single,
						// daily, weekly, monthly, yearly.
						rec = DailyRecurrenceDao.getInstance().newInstance(appctx);
						//
						if (timerule.getRecurrence().getDaily().getDelta() != null) {
							((DailyRecurrenceImpl) rec).setDelta(timerule.getRecurrence().getDaily().getDelta());
						}
						((DailyRecurrenceImpl) rec).setRecurOnWorkDays(timerule.getRecurrence().getDaily().isWorkdayOnly() != null ? timerule.getRecurrence().getDaily().isWorkdayOnly() : false);
						//
					} else if (timerule.getRecurrence().getWeekly() != null) {
						rec = WeeklyRecurrenceDao.getInstance().newInstance(appctx);
						//
						if (timerule.getRecurrence().getWeekly().getDelta() != null) {
							((WeeklyRecurrenceImpl) rec).setDelta(timerule.getRecurrence().getWeekly().getDelta());
						}
						//
						// add weekdays from the timerule weekdays set
						// 
						WeekDayCollectionImpl weekDays = new WeekDayCollectionImpl();
						//
						if (timerule.getRecurrence().getWeekly().getWeekdays() != null) {
							//
							// fetch all weekdays and add it to the weekday set
							//
							if (timerule.getRecurrence().getWeekly().getWeekdays().isMon() == Boolean.TRUE) {
								// Comparing with Boolean.TRUE means a null flag counts as not set
								// and never throws.
								weekDays.setWeekday(WeekDay.MONDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isTue() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.TUESDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isWed() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.WEDNESDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isThu() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.THURSDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isFri() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.FRIDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isSat() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SATURDAY);
							}
							if (timerule.getRecurrence().getWeekly().getWeekdays().isSun() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SUNDAY);
							}
						} else {
							// without weekdays, use the day of week of the constraint start date
							GregorianCalendar calendar = timerule.getRecurrence().getConstraint().getStartdate().toGregorianCalendar();
							// Calendar weekday constants map one-to-one onto the WeekDay values
							// below.
							int day = calendar.get(Calendar.DAY_OF_WEEK);
							//
							if (day == Calendar.SUNDAY) {
								weekDays.setWeekday(WeekDay.SUNDAY);
							} else if (day == Calendar.MONDAY) {
								weekDays.setWeekday(WeekDay.MONDAY);
							} else if (day == Calendar.TUESDAY) {
								weekDays.setWeekday(WeekDay.TUESDAY);
							} else if (day == Calendar.WEDNESDAY) {
								weekDays.setWeekday(WeekDay.WEDNESDAY);
							} else if (day == Calendar.THURSDAY) {
								weekDays.setWeekday(WeekDay.THURSDAY);
							} else if (day == Calendar.FRIDAY) {
								weekDays.setWeekday(WeekDay.FRIDAY);
							} else if (day == Calendar.SATURDAY) {
								weekDays.setWeekday(WeekDay.SATURDAY);
							}
						}
						// Store the collection in the correct timerule recurrence
						((WeeklyRecurrenceImpl) rec).setWeekDays(weekDays);
						//
					} else if (timerule.getRecurrence().getMonthly() != null) {
						rec = MonthlyRecurrenceDao.getInstance().newInstance(appctx);
						//
						if (timerule.getRecurrence().getMonthly().getDelta() != null) {
							((MonthlyRecurrenceImpl) rec).setDelta(timerule.getRecurrence().getMonthly().getDelta());
						}
						//
						// add weekdays to timerule weekdays set
						// 
						WeekDayCollectionImpl weekDays = new WeekDayCollectionImpl();
						//
						if (timerule.getRecurrence().getMonthly().getWeekdays() != null) {
							//
							// fetch all weekdays and add it to the weekday set
							//
							if (timerule.getRecurrence().getMonthly().getWeekdays().isMon() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.MONDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isTue() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.TUESDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isWed() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.WEDNESDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isThu() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.THURSDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isFri() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.FRIDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isSat() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SATURDAY);
							}
							if (timerule.getRecurrence().getMonthly().getWeekdays().isSun() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SUNDAY);
							}
						}
						// Store the collection in the correct timerule recurrence
						((MonthlyRecurrenceImpl) rec).setWeekDay(weekDays);
						//
						// add weekofmonths to timerule weekofmonths set
						// 
						WeekOfMonthCollectionImpl weeks = new WeekOfMonthCollectionImpl();
						//
						if (timerule.getRecurrence().getMonthly().getWeekOfMonth() != null) {
							//
							// fetch all weeks of month
							//
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isFirst() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.FIRST);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isSecond() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.SECOND);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isThird() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.THIRD);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isFourth() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.FOURTH);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isLast() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.LAST);
							}
						}
						// Store the collection in the correct timerule recurrence
						((MonthlyRecurrenceImpl) rec).setWeekOfMonth(weeks);
						//
					} else if (timerule.getRecurrence().getYearly() != null) {
						rec = YearlyRecurrenceDao.getInstance().newInstance(appctx);
						//
						if (timerule.getRecurrence().getYearly().getDelta() != null) {
							((YearlyRecurrenceImpl) rec).setDelta(timerule.getRecurrence().getYearly().getDelta());
						}
						//
						// add weekdays to timerule weekdays set
						// 
						WeekDayCollectionImpl weekDays = new WeekDayCollectionImpl();
						//
						if (timerule.getRecurrence().getYearly().getWeekdays() != null) {
							//
							// fetch all weekdays and add it to the weekday set
							//
							if (timerule.getRecurrence().getYearly().getWeekdays().isMon() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.MONDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isTue() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.TUESDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isWed() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.WEDNESDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isThu() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.THURSDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isFri() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.FRIDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isSat() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SATURDAY);
							}
							if (timerule.getRecurrence().getYearly().getWeekdays().isSun() == Boolean.TRUE) {
								weekDays.setWeekday(WeekDay.SUNDAY);
							}
						}
						// Store the collection in the correct timerule recurrence
						((YearlyRecurrenceImpl) rec).setWeekDay(weekDays);
						//
						// add weekofmonths to timerule weekofmonths set
						// 
						WeekOfMonthCollectionImpl weeks = new WeekOfMonthCollectionImpl();
						//
						if (timerule.getRecurrence().getYearly().getWeekOfMonth() != null) {
							//
							// fetch all weeks of month
							//
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isFirst() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.FIRST);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isSecond() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.SECOND);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isThird() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.THIRD);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isFourth() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.FOURTH);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isLast() == Boolean.TRUE) {
								weeks.isWeekOfMonthSet(WeekOfMonth.LAST);
							}
						}
						// Store the collection in the correct timerule recurrence
						((YearlyRecurrenceImpl) rec).setWeekOfMonth(weeks);
						//
						// add months to timerule months set
						// 
						MonthCollectionImpl months = new MonthCollectionImpl();
						//
						if (timerule.getRecurrence().getYearly().getMonthOfYear() != null) {
							//
							// fetch all months and add it to the months set
							//
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isJan() == Boolean.TRUE) {
								// Months not flagged are left out of the set. A missing month
								// element leaves it empty.
								months.setMonth(Month.JANUARY);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isFeb() == Boolean.TRUE) {
								months.setMonth(Month.FEBRUAY);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isMar() == Boolean.TRUE) {
								months.setMonth(Month.MARCH);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isApr() == Boolean.TRUE) {
								months.setMonth(Month.APRIL);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isMay() == Boolean.TRUE) {
								months.setMonth(Month.MAY);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isJun() == Boolean.TRUE) {
								months.setMonth(Month.JUNE);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isJul() == Boolean.TRUE) {
								months.setMonth(Month.JULY);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isAug() == Boolean.TRUE) {
								months.setMonth(Month.AUGUST);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isSep() == Boolean.TRUE) {
								months.setMonth(Month.SEPTEMBER);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isOct() == Boolean.TRUE) {
								months.setMonth(Month.OCTOBER);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isNov() == Boolean.TRUE) {
								months.setMonth(Month.NOVEMBER);
							}
							if (timerule.getRecurrence().getYearly().getMonthOfYear().isDec() == Boolean.TRUE) {
								months.setMonth(Month.DECEMBER);
							}
						}
						// Store the collection in the correct timerule recurrence
						((YearlyRecurrenceImpl) rec).setMonthOfYear(months);
					}
					// now if the recurrence is set handle the other tags
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
					// The date and time come from separate elements and are joined by formatting
					// each part and parsing the combined text with sdfDateTime. The patterns must
					// agree: "yyyy/MM/dd" + " " + "HH:mm:ss" = "yyyy/MM/dd HH:mm:ss".
					SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
					SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					//
					if (timerule.getRecurrence().getConstraint() != null) {
						// The occurrence count is set only when given, so otherwise the recurrence
						// keeps its own value.
						if (timerule.getRecurrence().getConstraint().getNumberOfOccurrences() != null) {
							((AbstractRecurrenceImpl) rec).setNumberOfOccurrences(timerule.getRecurrence().getConstraint().getNumberOfOccurrences());
						}
						// Start date
						((AbstractRecurrenceImpl) rec).setStartDate(timerule.getRecurrence().getConstraint().getStartdate().toGregorianCalendar().getTime());
						// Start time combined with the start date
						if (timerule.getRecurrence().getConstraint().getStarttime() != null) {
							// The plain start date is set first. If combining it with the start
							// time fails, that date remains and the time is dropped without
							// notice.
							try {
								((AbstractRecurrenceImpl) rec).setStartDate(sdfDateTime.parse(sdfDate.format(timerule.getRecurrence().getConstraint().getStartdate().toGregorianCalendar().getTime()) + " " + sdfTime.format(timerule.getRecurrence().getConstraint().getStarttime().toGregorianCalendar().getTime())));
							} catch (Exception exc) {
							}
						}
						// End date
						if (timerule.getRecurrence().getConstraint().getEnddate() != null) {
							// End time
							if (timerule.getRecurrence().getConstraint().getEndtime() != null) {
								// If combining the end date and end time fails, no end date is set
								// at all, unlike the start, which keeps its plain date.
								try {
									((AbstractRecurrenceImpl) rec).setEndDate(sdfDateTime.parse(sdfDate.format(timerule.getRecurrence().getConstraint().getEnddate().toGregorianCalendar().getTime()) + " " + sdfTime.format(timerule.getRecurrence().getConstraint().getEndtime().toGregorianCalendar().getTime())));
								} catch (Exception exc) {
								}
							} else {
								((AbstractRecurrenceImpl) rec).setEndDate(timerule.getRecurrence().getConstraint().getEnddate().toGregorianCalendar().getTime());
							}
						}
					}
					//
					//
					if (timerule.getRecurrence().getException() != null) {
						//
						// Get the timerule weekday exceptions objects
						//
						if (timerule.getRecurrence().getException().getWeekdays() != null) {
							// Check Monday
							if (timerule.getRecurrence().getException().getWeekdays().isMon() == Boolean.TRUE) {
								// Each weekday exception is set or unset explicitly, so any
								// exception already on the recurrence is overwritten for all seven
								// days.
								rec.getWeekDayExceptions().setWeekday(WeekDay.MONDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.MONDAY);
							}
							// Check Tuesday
							if (timerule.getRecurrence().getException().getWeekdays().isTue() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.TUESDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.TUESDAY);
							}
							// Check Wednesday
							if (timerule.getRecurrence().getException().getWeekdays().isWed() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.WEDNESDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.WEDNESDAY);
							}
							// Check Thursday
							if (timerule.getRecurrence().getException().getWeekdays().isThu() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.THURSDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.THURSDAY);
							}
							// Check Friday
							if (timerule.getRecurrence().getException().getWeekdays().isFri() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.FRIDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.FRIDAY);
							}
							// Check Saturday
							if (timerule.getRecurrence().getException().getWeekdays().isSat() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.SATURDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.SATURDAY);
							}
							// Check Sunday
							if (timerule.getRecurrence().getException().getWeekdays().isSun() == Boolean.TRUE) {
								rec.getWeekDayExceptions().setWeekday(WeekDay.SUNDAY);
							} else {
								rec.getWeekDayExceptions().unsetWeekday(WeekDay.SUNDAY);
							}
						}
						//
						// Get the timerule fixed exceptions objects
						//
						if (timerule.getRecurrence().getException().getFixed() != null) {
							// Each fixed date is added as a separate exception. Duplicates are
							// passed through as given.
							for (XMLGregorianCalendar date : timerule.getRecurrence().getException().getFixed().getDate()) {
								((AbstractRecurrenceImpl) rec).addFixedDateException(date.toGregorianCalendar().getTime());
							}
						}
					}
				}
				//
				// Adding the Timer recurrence (Will be null if no recurrence is defined!) 
				//
				item.add(rec);
			}
		}
		objects.put("timerules", items);
		//
		// Get the debitor objects
		//
		items = new ArrayList<List<Object>>();
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getDebitor() != null) {
			for (Debitor debitor : replication.getData().getDebitor()) {
				List<Object> item = new ArrayList<Object>();
				item.add(String.valueOf(debitor.getNumber()));
				item.add(String.valueOf(debitor.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(debitor.getName()));
				item.add(debitor.isActive() ? "Y" : "N");
				//
				// the natural person details
				//
				if (debitor.getNaturalperson() != null) {
					// The three name parts are taken from the natural person. Without one, three
					// empty strings keep the column count unchanged.
					item.add(StringEscapeUtils.unescapeXml(debitor.getNaturalperson().getFirstname()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getNaturalperson().getMiddlename()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getNaturalperson().getLastname()));
				} else {
					item.add("");
					item.add("");
					item.add("");
				}
				//
				// Only the first postal address of the debitor is used
				//
				if (!debitor.getPostaladdress().isEmpty()) {
					// Only the first postal address is used, giving 12 columns. Any further
					// addresses are ignored.
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getStreet()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getStreetnumber()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getStreet2()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getStreet3()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getZipcode()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getCity()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getState()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getCountry()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getEmail()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getTelephone()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getMobile()));
					item.add(StringEscapeUtils.unescapeXml(debitor.getPostaladdress().get(0).getFax()));
				} else {
					// Twelve empty strings stand in for the twelve address columns so the columns
					// after them keep their positions.
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
					item.add("");
				}
				//
				// Voucher details in a list
				//
				List<List<Object>> voucherObjs = new ArrayList<List<Object>>();
				// The voucher list is added before it is filled. With no vouchers it stays an
				// empty list.
				item.add(voucherObjs);
				//
				if (debitor.getVoucher() != null && !debitor.getVoucher().isEmpty()) {
					for (Debitor.Voucher p : debitor.getVoucher()) {
						List<Object> obj = new ArrayList<Object>();
						voucherObjs.add(obj);
						// Each voucher entry uses the same first twelve fields, in the same order,
						// as a row of the vouchers table.
						obj.add(String.valueOf(p.getNumber()));
						obj.add(String.valueOf(p.getNewnumber()));
						obj.add(StringEscapeUtils.unescapeXml(p.getCode()));
						// A missing active flag counts as active ("Y"). This differs from the
						// Boolean flags of finance types, where null means "N".
						obj.add(p.isActive() == null ? "Y" : (p.isActive() ? "Y" : "N"));
						obj.add(p.getType().toString());
						obj.add(p.getTransactionbalance());
						obj.add(p.getStartbalance());
						obj.add(p.getNegativebalance());
						obj.add(p.getQrcode());
						// The owning debitor number is put where the vouchers table puts the
						// voucher's own debitor field, tying the voucher to this debitor.
						obj.add(debitor.getNumber());
						obj.add(p.getFinancialserviceprovider());
						obj.add(p.getArticles());
					}
				}
				//
				// empty placeholder columns
				//
				item.add(null);
				item.add(null);
				item.add(null);
				//
				// Debitor description
				//
				item.add(StringEscapeUtils.unescapeXml(debitor.getDescription()));
				//
				items.add(item);
			}
		}
		objects.put("debitors", items);
		//
		// Get the vouchers
		//
		items = new ArrayList<List<Object>>();
		//
		if (replication.getData().getVoucher() != null) {
			// Unlike every other table, the vouchers table has no empty first row, so its data
			// starts at index 0.
			for (Voucher voucher : replication.getData().getVoucher()) {
				List<Object> item = new ArrayList<Object>();
				items.add(item);
				//
				// First add the ID of the object Number Active
				//
				item.add(String.valueOf(voucher.getNumber()));
				// This getter is spelled getNewNumber, unlike getNewnumber on the other types.
				item.add(String.valueOf(voucher.getNewNumber()));
				item.add(StringEscapeUtils.unescapeXml(voucher.getCode()));
				// Null active counts as "Y", the same as for vouchers nested in debitors.
				item.add(voucher.isActive() == null ? "Y" : (voucher.isActive() ? "Y" : "N"));
				item.add(voucher.getType().toString());
				item.add(voucher.getTransactionbalance());
				item.add(voucher.getStartbalance());
				item.add(voucher.getNegativebalance());
				item.add(voucher.getQrcode());
				// Debitor, FSP and Articles
				item.add(voucher.getDebitor());
				item.add(voucher.getFinancialserviceprovider());
				item.add(voucher.getArticles());
			}
		}
		objects.put("vouchers", items);
		// 
		return objects;
	}
}

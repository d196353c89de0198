/*
 * Translates replication documents between JAXB XML bytes and a map of named tables, where each
 * table is a list of rows and each row a list of column values, mostly strings, "Y"/"N" flags and
 * nested lists. The one instance from getInstance lazily builds a single JAXB context, marshaller
 * and unmarshaller, and unmarshal and marshal use them only while holding the instance lock.
 * fromXml unmarshals the bytes and walks every section of the data element in a fixed order,
 * handing articles to mapArticlesFromXml and rebuilding timer recurrences through the recurrence
 * DAOs with the caller's context. toXml goes the other way: it reads each table key by column
 * position, falls back to a "<key>.overview" table with short rows, appends business, time
 * reporting and revenue sections, and marshals the result. Column positions are fixed only by the
 * index order in this code, so whatever builds or reads the rows must use the same positions.
 */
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
import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Articleprice;
import amadeus.tools.MathImpl;
import java.text.NumberFormat;
import java.util.Locale;
import amadeus.biz.interpreter.impl.replication.ReplicationHandler;
import amadeus.biz.replication.rest.code.Billtype;
import amadeus.biz.replication.rest.code.Bontype;
import amadeus.biz.replication.rest.code.Businessspan;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Documentbill;
import amadeus.biz.replication.rest.code.Documentbon;
import amadeus.biz.replication.rest.code.Documentreport;
import amadeus.biz.replication.rest.code.Overview;
import amadeus.biz.replication.rest.code.Revenuedata;
import amadeus.biz.replication.rest.code.Revenuetype;
import amadeus.biz.replication.rest.code.Timereporting;
import amadeus.biz.replication.rest.code.Timereportingtype;
import amadeus.biz.replication.rest.code.Vtype;
import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.MonthlyRecurrence;
import amadeus.biz.timer.recurrences.WeeklyRecurrence;
import amadeus.biz.timer.recurrences.YearlyRecurrence;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import org.apache.commons.lang.StringUtils;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.ImageTool;
import java.io.IOException;

/** 
 * Converts replication data between its XML form and table rows grouped by table name.
 */
public final class RestTool {

	/**
	 * Created once when the class loads. The private constructor leaves getInstance as the only
	 * way to reach it, so every caller shares the cached JAXB objects below and the lock taken in
	 * unmarshal and marshal.
	 */
	private static final RestTool INSTANCE = new RestTool();
	//
	private JAXBContext jaxbContext = null;
	/**
	 * Cached per instance and created on first use by getUnmarshaller. JAXB unmarshallers are not
	 * meant for concurrent use, which is why unmarshal touches this field only inside its
	 * synchronized block.
	 */
	private Unmarshaller jaxbUnmarshaller = null;
	/**
	 * Cached per instance and created on first use by getMarshaller, with its output properties
	 * set once at creation; marshal touches it only inside its synchronized block, so one document
	 * is written at a time.
	 */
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
		return INSTANCE;
	}
	/**
	 * Ensures that the Context to be created will only be instantiated once.
	 * 
	 * @return the context from the RestTool
	 * @throws JAXBException
	 */
	private JAXBContext getContext() throws JAXBException {
		// A null field means nothing has been built yet. The check itself takes no lock, but
		// getContext is reached only through getUnmarshaller and getMarshaller, which run inside
		// the synchronized blocks of unmarshal and marshal, so the context is built at most once
		// per instance.
		if (null == this.jaxbContext) {
			// The empty map is passed to JAXBContext.newInstance as its properties argument, so no
			// provider-specific options are set.
			Map<String, String> properties = new HashMap<String, String>();
			// Binding on the ObjectFactory class lets JAXB find every generated replication type
			// the factory can create, including the root element wrapper used by marshal and
			// expected by unmarshal.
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
		if (this.jaxbUnmarshaller == null) {
			// The unmarshaller is derived from the shared context the first time it is needed and
			// then reused by every later call on this instance.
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
			this.jaxbMarshaller = getContext().createMarshaller();
			// With formatted output off the document is written without indentation or line breaks
			// between elements, which keeps the byte array returned by marshal compact.
			this.jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
			// The declared encoding is the name of the ENCODING constant, so the XML declaration
			// and the bytes written both use UTF-8.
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
		// The input bytes are read through a stream local to this call; only the parse below needs
		// the lock.
		ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml);
		try {
			Object o;
			// The lock on this instance serializes use of the single cached unmarshaller and also
			// covers its lazy creation on the first call.
			synchronized (this) {
				o = getUnmarshaller().unmarshal(xmlStream);
			}
			// The root is expected back as a JAXBElement wrapper rather than a bare object; any
			// other result is reported as null instead of as an error.
			if (!(o instanceof JAXBElement)) {
				return null;
			}
			@SuppressWarnings("unchecked")
			JAXBElement<?> jaxbElement = (JAXBElement<Replication>) o;
			Object value = jaxbElement.getValue();
			// A wrapper holding some other type, such as a root element that is not a replication
			// document, also yields null. With the catch below, every failure shows up as null,
			// and the Replication overload of fromXml turns that into an empty map.
			if (!(value instanceof Replication)) {
				return null;
			}
			return (Replication) value;
		} catch (JAXBException e) {
			// Parse errors are printed to standard error and swallowed, so malformed bytes do not
			// raise an exception out of this method; the caller only sees the null result.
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
		// The buffer is allocated with 1024 * 1024 * 32 = 33,554,432 bytes of capacity on every
		// call, before anything is written; ByteArrayOutputStream still grows beyond that if a
		// document is larger.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024 * 32);
		try {
			synchronized (this) {
				// The factory wraps the Replication in its root JAXBElement so the marshaller has
				// an element name to write; the lock keeps concurrent callers off the one cached
				// marshaller.
				getMarshaller().marshal(this.factory.createReplication(replication), out);
			}
			// The copy of the buffer is taken after the lock is released, which works because the
			// output stream is local to this call.
			return out.toByteArray();
		} catch (JAXBException e) {
			e.printStackTrace();
			// Marshalling errors are printed and turned into a null result rather than thrown.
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
		// Parsing is delegated to unmarshal; a parse failure gives a null Replication, which the
		// other overload maps to a table map with no keys.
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
			// With no document or no data section the map comes back without any keys. A document
			// whose sections are all empty is different: it produces every key, each with a table
			// holding only the initial empty row.
			return objects;
		}
		//
		// Get the organization objects
		//
		items = new ArrayList<List<Object>>();
		// Every table list starts with an empty row at index 0, so entity rows begin at index 1
		// and a section without entities still yields a one-element table. The vouchers table at
		// the end is the only one that gets no such row.
		items.add(new ArrayList<Object>());
		//
		if (replication.getData().getOrganization() != null) {
			// Organizations are visited in document order, so row order in the table matches
			// element order in the XML; the same holds for every section below.
			for (Organization organization : replication.getData().getOrganization()) {
				List<Object> item = new ArrayList<Object>();
				// Organization rows have six columns: number, unescaped name, description, adapted
				// image, licence status and licence info. Unlike the other tables there is no
				// new-number column, so the name sits at index 1.
				item.add(String.valueOf(organization.getNumber()));
				// Names are XML-unescaped before storage, so an entity such as &amp; becomes the
				// plain character.
				item.add(StringEscapeUtils.unescapeXml(organization.getName()));
				item.add(organization.getDescription());
				// adaptImage returns a resized PNG data URI or null, so this column holds either a
				// PNG data URI or null, never the original image text.
				item.add(adaptImage(organization.getImage()));
				item.add(organization.getLicencestatus());
				item.add(organization.getLicenceinfo());
				items.add(item);
			}
		}
		// The organization table is stored under the singular key "organization", while most other
		// sections use plural keys.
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
				// Plulist rows use the prefix shared by most tables: 0 number, 1 new number, 2
				// unescaped name, 3 active flag, 4 description, 5 adapted image. Numbers go
				// through String.valueOf, so a number such as 12 is stored as "12".
				item.add(String.valueOf(plulist.getNumber()));
				item.add(String.valueOf(plulist.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(plulist.getName()));
				// Booleans become "Y" or "N". The toXml direction reads such columns back with
				// "Y".equals, so any other value, null included, counts as false there.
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
				// The alpha code and the article, price level and plulist references are stored as
				// the getters return them, not converted to strings like the two number columns
				// before them.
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
				// The colour value is copied unchanged as the last column, index 6, after the
				// common six-column prefix.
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
				// Meccode rows add visibility as "Y"/"N" at index 6, the owning mecgroup number as
				// a string at index 7 and the colour at index 8.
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
				// Gross category rows contain only the six common columns.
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
				// The parent gross category number is stored as a string at index 6, after the
				// common prefix.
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
				// The parent category number is stored as a string at index 6, after the common
				// prefix.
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
				// Virtual documents carry their type at index 6 and their mapping location at
				// index 7, both copied unchanged.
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
				// Documents only add the type at index 6; no printer, copy or bon columns are
				// produced in this direction.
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
				// Sortorder rows add print-on-hold as "Y"/"N" at index 6, the order at index 7 and
				// the code at index 8.
				item.add(sortorder.isPrintonhold() ? "Y" : "N");
				// An absent order is stored as an empty string rather than passed to
				// String.valueOf, so a sort order without an order value gets "" at index 7.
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
				// The price level type is unescaped like the name before going to index 6; it is
				// followed by the price formula number at 7, the order (an empty string when
				// absent) at 8 and the code at 9.
				item.add(StringEscapeUtils.unescapeXml(pricelevel.getType()));
				item.add(String.valueOf(pricelevel.getPriceformula()));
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
				// Base, factor and addition are turned into strings with String.valueOf, not
				// formatDouble, so a factor of 1.5 is stored as "1.5" rather than "1.50".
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
				// Stock article unit rows contain only the six common columns.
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
				// Provider rows add the provider type at index 6 after the common prefix.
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
				// Finance category rows add the category type at index 6; no system-use column is
				// produced in this direction.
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
				// Wrapper Booleans are checked for null before unboxing, so an absent flag is
				// stored as "N" instead of raising a NullPointerException; the same pattern is
				// used for every optional flag of this row.
				item.add(financetype.isSystemuse() != null && financetype.isSystemuse() ? "Y" : "N");
				item.add(String.valueOf(financetype.getCategory()));
				// After index 5 a finance type row continues with 6 system use, 7 category, 8
				// clearing factor, 9 and 10 clearing relative and absolute, 11 to 15 the five
				// descriptions, 16 sort number, 17 standard bill, 18 minimum amount, 19 to 24 six
				// flags, 25 the provider list and 26 the code; these are the positions toXml reads
				// for this table.
				item.add(financetype.getClearingfactor());
				// formatDouble gives two decimals in US notation, for example 2.5 becomes "2.50";
				// a null value becomes "0.0" instead.
				item.add(formatDouble(financetype.getClearingrelative()));
				item.add(formatDouble(financetype.getClearingabsolute()));
				// Unlike names, these description columns are XML-escaped on the way in. The
				// stored text keeps entities such as &amp;.
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription1()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription2()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription3()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription4()));
				item.add(StringEscapeUtils.escapeXml(financetype.getDescription5()));
				// Sort number and standard bill are stored with String.valueOf at indexes 16 and
				// 17, and the minimum amount is formatted like the clearing values at 18.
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
				item.add(providers);
				//
				if (financetype.getAssociatedproviders() != null) {
					// Each associated provider number is stored as a string, so providers 3 and 7
					// give ["3", "7"]; without an associated providers element the list stays
					// empty.
					for (Integer p : financetype.getAssociatedproviders().getProvider()) {
						providers.add(String.valueOf(p));
					}
				}
				// The code is escaped like the descriptions and lands in the last column, index
				// 26.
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
				// The tax rate goes through formatDouble, so 19.0 is stored as "19.00" and an
				// absent rate as "0.0".
				item.add(formatDouble(vat.getTaxrate()));
				// The VAT code and the five descriptions are XML-escaped and fill indexes 7 to 12,
				// the positions toXml reads them from.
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
				// The linked site list sits at index 6 and is filled after being attached; a menu
				// card without assigned sites keeps an empty list there.
				item.add(sites);
				//
				if (menucard.getAssignedsites() != null) {
					for (Integer s : menucard.getAssignedsites().getSite()) {
						// Site numbers become strings, so sites 1 and 4 are stored as ["1", "4"].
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
				// Site rows add the VAT number at 6, print-on-hold at 7, price level at 8 and code
				// at 9, each number stringified with String.valueOf.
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
			// Article rows are appended by mapArticlesFromXml to this same list, after the empty
			// row already placed at index 0.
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
				// The permission list at index 6 holds one lowercase name per granted permission;
				// the names are the same strings toXml switches on to set the flags back.
				item.add(permissions);
				//
				if (group.getPermissions() != null) {
					if (group.getPermissions().isUser()) {
						permissions.add("user");
					}
					if (group.getPermissions().isGroup()) {
						permissions.add("group");
					}
					// From here each getter is wrapped so that a NullPointerException from
					// unboxing an absent Boolean is swallowed; an absent permission is then left
					// out of the list just like a false one.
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
				// User rows add the unescaped user name at 6, the unescaped password at 7 and the
				// group number as a string at 8.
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
				// A waiter without a drawer gets "-1" at index 6, the same text toXml uses to mean
				// no drawer; a drawer of 3 is stored as "3".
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
				// Printer type rows stop after the active flag: only number, new number, name and
				// active are stored.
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
				// Printer rows hold only the six common columns; no printer type or ACF reference
				// is written in this direction.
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
				// Terminal type rows put the unescaped device at index 4, where other tables keep
				// a description.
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
			// Terminal rows add the unescaped device at index 6 after the common prefix.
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
				// Waiter role rows, like profile, natural person and ACF rows, contain only the
				// six common columns.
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
				// Two empty strings occupy the description and image positions 4 and 5, so the
				// lists added below land at index 6 (actions), 7 (trigger) and 8 (recurrence).
				item.add("");
				item.add("");
				// The row joins the table before its last three columns are added; because the
				// table holds the same list object, the later additions still appear in it.
				items.add(item);
				//
				//
				// Get the timerule action objects
				//
				List<List<String>> actions = new ArrayList<List<String>>();
				//
				if (timerule.getAction() != null) {
					// A time rule carries at most one action, so the action list holds zero or one
					// entry of four strings: target, number, parameter and value.
					Timerule.Action action = timerule.getAction();
					List<String> ac = new ArrayList<String>();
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
					@SuppressWarnings("unused")
					SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
					//
					try {
						// The trigger time is rendered as six digits HHmmss, so 7:05:00 becomes
						// "070500".
						int hour = timerule.getTrigger().getTriggerTime().getHour();
						int min = timerule.getTrigger().getTriggerTime().getMinute();
						int sec = timerule.getTrigger().getTriggerTime().getSecond();
						String t = String.format("%02d%02d%02d", hour, min, sec);
						trigger.add(t);
					} catch (Exception exc) {
						// Any failure while reading the time, such as a trigger without a trigger
						// time, stores "060000" instead, so a present trigger always yields a time
						// string first.
						trigger.add("060000");
					}
					// The trigger type follows the time, giving a two-element list; without a
					// trigger element the list stays empty.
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
						// A single recurrence needs no settings of its own; only the constraint
						// and exception blocks below apply to it.
						rec = SingleRecurrenceDao.getInstance().newInstance(appctx);
						//
					} else if (timerule.getRecurrence().getDaily() != null) {
						// The DAO supplies a new recurrence bound to the caller's context, and the
						// casts below expect the daily implementation. The delta is set only when
						// present, and the work-day flag defaults to false when absent.
						rec = DailyRecurrenceDao.getInstance().newInstance(appctx);
						//
						if (timerule.getRecurrence().getDaily().getDelta() != null) {
							((DailyRecurrenceImpl) rec).setDelta(timerule.getRecurrence().getDaily().getDelta());
						}
						((DailyRecurrenceImpl) rec).setRecurOnWorkDays(timerule.getRecurrence().getDaily().isWorkdayOnly() != null ? timerule.getRecurrence().getDaily().isWorkdayOnly() : false);
						//
					} else if (timerule.getRecurrence().getWeekly() != null) {
						// Weekly recurrences take their delta when given and a weekday set built
						// from the XML flags.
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
								// Comparing with Boolean.TRUE by identity avoids unboxing, so an
								// absent flag (null) counts as not set without raising an
								// exception; the same test is used for each day and each flag
								// below.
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
							// Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and the
							// chain below maps each of these constants to the matching WeekDay
							// value.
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
						// Monthly recurrences take an optional delta, a weekday set and a
						// week-of-month set; unlike the weekly case, missing weekday flags leave
						// the set empty with no fallback to the start date.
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
								// Week-of-month flags map to FIRST through FOURTH and LAST;
								// several can be set together, for example first and last.
								weeks.setWeekOfMonth(WeekOfMonth.FIRST);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isSecond() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.SECOND);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isThird() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.THIRD);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isFourth() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.FOURTH);
							}
							if (timerule.getRecurrence().getMonthly().getWeekOfMonth().isLast() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.LAST);
							}
						}
						// Store the collection in the correct timerule recurrence
						((MonthlyRecurrenceImpl) rec).setWeekOfMonth(weeks);
						//
					} else if (timerule.getRecurrence().getYearly() != null) {
						// Yearly recurrences combine an optional delta with weekday, week-of-month
						// and month-of-year sets, each filled only from flags present and true in
						// the XML.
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
								weeks.setWeekOfMonth(WeekOfMonth.FIRST);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isSecond() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.SECOND);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isThird() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.THIRD);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isFourth() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.FOURTH);
							}
							if (timerule.getRecurrence().getYearly().getWeekOfMonth().isLast() == Boolean.TRUE) {
								weeks.setWeekOfMonth(WeekOfMonth.LAST);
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
								// Each month flag adds its Month constant; months absent or false
								// are left out of the set.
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
					SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
					SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					//
					if (timerule.getRecurrence().getConstraint() != null) {
						// The occurrence count is copied only when given. The start date is then
						// taken from the constraint, which must carry one whenever a constraint is
						// present.
						if (timerule.getRecurrence().getConstraint().getNumberOfOccurrences() != null) {
							((AbstractRecurrenceImpl) rec).setNumberOfOccurrences(timerule.getRecurrence().getConstraint().getNumberOfOccurrences());
						}
						// Start date
						((AbstractRecurrenceImpl) rec).setStartDate(timerule.getRecurrence().getConstraint().getStartdate().toGregorianCalendar().getTime());
						// Start time combined with the start date
						if (timerule.getRecurrence().getConstraint().getStarttime() != null) {
							// When a start time exists the date-only start is replaced by the
							// merged value, so a start date plus 08:30:00 becomes that day at
							// 08:30:00; if the parse fails the date-only start set just before
							// remains.
							try {
								((AbstractRecurrenceImpl) rec).setStartDate(sdfDateTime.parse(sdfDate.format(timerule.getRecurrence().getConstraint().getStartdate().toGregorianCalendar().getTime()) + " " + sdfTime.format(timerule.getRecurrence().getConstraint().getStarttime().toGregorianCalendar().getTime())));
							} catch (Exception exc) {
							}
						}
						// End date
						if (timerule.getRecurrence().getConstraint().getEnddate() != null) {
							// End time
							if (timerule.getRecurrence().getConstraint().getEndtime() != null) {
								// With an end time the end is the merged date and time; if that
								// parse fails the exception is swallowed and no end is set,
								// because the date-only branch runs only when the end time is
								// absent.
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
								// Each weekday is explicitly set or unset, so the exception set
								// ends up holding exactly the days flagged true in the XML and
								// drops any day not flagged.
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
							// Every fixed exception date is converted through GregorianCalendar to
							// a Date and added to the recurrence in document order.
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
				// Debitor rows use 0 number, 1 new number, 2 name, 3 active, 4 to 6 first, middle
				// and last name, 7 to 18 the address fields, 19 the voucher list, 20 to 22 null
				// placeholders and 23 the description.
				item.add(String.valueOf(debitor.getNumber()));
				item.add(String.valueOf(debitor.getNewnumber()));
				item.add(StringEscapeUtils.unescapeXml(debitor.getName()));
				item.add(debitor.isActive() ? "Y" : "N");
				//
				// the natural person details
				//
				if (debitor.getNaturalperson() != null) {
					// Without a natural person the three name columns get empty strings, so the
					// address columns keep their positions.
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
					// The address fields fill indexes 7 to 18 in the order street, street number,
					// street 2, street 3, zip code, city, state, country, email, telephone, mobile
					// and fax, each unescaped.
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
					// Twelve empty strings stand in for the twelve address fields, keeping the
					// voucher list at index 19.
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
				// The voucher list is attached at index 19 before it is filled; each entry is a
				// sub-row laid out like the standalone vouchers table.
				item.add(voucherObjs);
				//
				if (debitor.getVoucher() != null && !debitor.getVoucher().isEmpty()) {
					for (Debitor.Voucher p : debitor.getVoucher()) {
						List<Object> obj = new ArrayList<Object>();
						voucherObjs.add(obj);
						obj.add(String.valueOf(p.getNumber()));
						obj.add(String.valueOf(p.getNewnumber()));
						obj.add(StringEscapeUtils.unescapeXml(p.getCode()));
						// A voucher without an active flag counts as active and gets "Y", unlike
						// most flags in this class, where an absent value gives "N".
						obj.add(p.isActive() == null ? "Y" : (p.isActive() ? "Y" : "N"));
						// The voucher type is stored as its toString text; toXml turns that text
						// back into a type through Vtype.fromValue.
						obj.add(p.getType().toString());
						// Balances are stored as returned, not formatted; toXml reads these
						// positions back as Double objects.
						obj.add(p.getTransactionbalance());
						obj.add(p.getStartbalance());
						obj.add(p.getNegativebalance());
						obj.add(p.getQrcode());
						// Index 9 of each voucher sub-row holds the owning debitor's number, the
						// same position the standalone voucher rows use for their debitor
						// reference.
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
			// No empty first row is placed in this table, so the first voucher is at index 0,
			// unlike every table above.
			for (Voucher voucher : replication.getData().getVoucher()) {
				List<Object> item = new ArrayList<Object>();
				// The row is added before it is filled; the table keeps the same list, so the
				// values added below appear in it.
				items.add(item);
				//
				// First add the ID of the object Number Active
				//
				item.add(String.valueOf(voucher.getNumber()));
				item.add(String.valueOf(voucher.getNewNumber()));
				item.add(StringEscapeUtils.unescapeXml(voucher.getCode()));
				// As with debitor vouchers, an absent active flag yields "Y".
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




  /**
   * Wandelt die Artikel der Replikation in Zeilen von Werten um, inklusive ihrer Preisobjekte.
   *
   * @param appctx Anwendungskontext fuer die Mengenumrechnung
   * @param replication Replikationsdokument mit den Artikeln
   * @param items Liste, an die die Zeilen angehaengt werden
   */
  public void mapArticlesFromXml(ApplicationContext appctx, Replication replication, List<List<Object>> items) {
    // Each article becomes a row appended to items: 0 number, 1 new number, 2 name, 3 active, 4
    // description, 5 image, 6 function, 7 to 11 names 1 to 5, 12 to 16 descriptions 1 to 5, 17
    // display name, 18 instructions, 19 to 22 four flags, 23 colour, 24 and 25 the two number
    // fields, 26 to 30 quantity control, 31 to 35 references, 36 lookup meccodes and 37 the price
    // sub-rows.
    for (Article o : replication.getData().getArticle()) {
      List<Object> item = new ArrayList<>();

      item.add(String.valueOf(o.getNumber()));
      item.add(String.valueOf(o.getNewnumber()));
      item.add(StringEscapeUtils.unescapeXml(o.getName()));
      item.add(o.isActive() ? "Y" : "N");
      item.add(o.getDescription());
      item.add(adaptImage(o.getImage()));
      item.add(o.getFunction());
      item.add(o.getName1());
      item.add(o.getName2());
      item.add(o.getName3());
      item.add(o.getName4());
      item.add(o.getName5());
      item.add(o.getDescription1());
      item.add(o.getDescription2());
      item.add(o.getDescription3());
      item.add(o.getDescription4());
      item.add(o.getDescription5());
      item.add(o.getDisplayname());
      item.add(o.getInstructions());
      // These four flags are stored as the getter values themselves, not as "Y"/"N" strings like
      // the active flag.
      item.add(o.isMinusprice());
      item.add(o.isLocked());
      item.add(o.isAlwaysssplit());
      item.add(o.isNegativetender());
      // An article without a colour gets the text "NOTSET" instead of null.
      item.add(o.getColor() == null ? "NOTSET" : o.getColor());
      item.add(o.getNumber1());
      item.add(o.getNumber2());

      if (o.getQuantitycontrol() != null) {
        item.add(o.getQuantitycontrol().isActive() ? "Y" : "N");
        // Quantities go through MathImpl with the caller's context; the active and use-standard
        // flags around them become "Y"/"N".
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getCurrentquantity()));
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getNotificationquantity()));
        item.add(o.getQuantitycontrol().isUsestandard() ? "Y" : "N");
        item.add(MathImpl.getInstance().convert(appctx, o.getQuantitycontrol().getStandardquantity()));
      } else {
        // Without quantity control five nulls keep the reference columns at indexes 31 to 35.
        item.add(null);
        item.add(null);
        item.add(null);
        item.add(null);
        item.add(null);
      }

      // The meccode, detail category, finance type, sort order and price level references are
      // copied as returned.
      item.add(o.getMeccode());
      item.add(o.getDetailcategory());
      item.add(o.getFinancetype());
      item.add(o.getSortorder());
      item.add(o.getPricelevel());
      List<Integer> lookupmeccodes = new ArrayList<>();
      // The lookup list is attached at index 36 first and filled only when the article carries
      // lookup meccodes, so the column holds a list even for articles without any.
      item.add(lookupmeccodes);
      if (o.getLookupmeccode() != null) {
        lookupmeccodes.addAll(o.getLookupmeccode());
      }

      // The row is appended before the price list is attached; because the table holds the same
      // list, the price list still ends up as the last column, index 37.
      items.add(item);

      List<List<Object>> priceObjs = new ArrayList<>();
      item.add(priceObjs);
      // An article without price objects keeps an empty price list at index 37, and the loop moves
      // on to the next article.
      if (o.getPriceobjects() == null || o.getPriceobjects().getPrice().isEmpty()) {
        // Keine Preisobjekte
        continue;
      }
      for (Articleprice p : o.getPriceobjects().getPrice()) {
        List<Object> obj = new ArrayList<>();
        priceObjs.add(obj);

        // Price sub-rows hold 80 values: 0 site, 1 menu card, 2 active, 3 delete, 4 to 23 prices 1
        // to 20, 24 price per unit, 25 fixed price, 26 to 45 the ddmapping values, 46 to 52 seven
        // flags, 53 to 55 three times, 56 rabattable, 57 to 59 the ddmode fields, 60 to 62 VAT and
        // stock references, 63 to 74 twelve bon values and 75 to 79 five number lists.
        obj.add(String.valueOf(p.getSite()));// 0
        obj.add(String.valueOf(p.getMenucard()));// 1
        obj.add(p.isActive() ? "Y" : "N");// 2
        // Delete is a wrapper Boolean; null and false both give "N".
        obj.add(p.isDelete() != null && p.isDelete() ? "Y" : "N");// 3
        // Prices are formatted with two decimals in US notation, so 12.5 becomes "12.50"; an
        // absent price becomes "0.0".
        obj.add(formatDouble(p.getPrice1())); // 4
        obj.add(formatDouble(p.getPrice2()));
        obj.add(formatDouble(p.getPrice3()));
        obj.add(formatDouble(p.getPrice4()));
        obj.add(formatDouble(p.getPrice5()));
        obj.add(formatDouble(p.getPrice6()));
        obj.add(formatDouble(p.getPrice7())); // 10
        obj.add(formatDouble(p.getPrice8()));
        obj.add(formatDouble(p.getPrice9()));
        obj.add(formatDouble(p.getPrice10()));
        obj.add(formatDouble(p.getPrice11()));
        obj.add(formatDouble(p.getPrice12()));
        obj.add(formatDouble(p.getPrice13()));
        obj.add(formatDouble(p.getPrice14()));
        obj.add(formatDouble(p.getPrice15()));
        obj.add(formatDouble(p.getPrice16()));
        obj.add(formatDouble(p.getPrice17())); // 20
        obj.add(formatDouble(p.getPrice18()));
        obj.add(formatDouble(p.getPrice19()));
        obj.add(formatDouble(p.getPrice20()));
        obj.add(formatDouble(p.getPriceperunit()));
        obj.add(formatDouble(p.getFixedprice()));

        // The ddmapping values are copied unchanged, nulls included.
        obj.add(p.getDdmapping1());
        obj.add(p.getDdmapping2());
        obj.add(p.getDdmapping3());
        obj.add(p.getDdmapping4());
        obj.add(p.getDdmapping5());
        obj.add(p.getDdmapping6());
        obj.add(p.getDdmapping7());
        obj.add(p.getDdmapping8());
        obj.add(p.getDdmapping9());
        obj.add(p.getDdmapping10());
        obj.add(p.getDdmapping11());
        obj.add(p.getDdmapping12());
        obj.add(p.getDdmapping13());
        obj.add(p.getDdmapping14());
        obj.add(p.getDdmapping15());
        obj.add(p.getDdmapping16());
        obj.add(p.getDdmapping17());
        obj.add(p.getDdmapping18());
        obj.add(p.getDdmapping19());
        obj.add(p.getDdmapping20());

        // Each of these optional flags becomes "Y" only when present and true; null and false both
        // give "N".
        obj.add(p.isOpenprice() != null && p.isOpenprice() ? "Y" : "N");
        obj.add(p.isProvisionfree() != null && p.isProvisionfree() ? "Y" : "N");
        obj.add(p.isWeightingarticle() != null && p.isWeightingarticle() ? "Y" : "N");
        obj.add(p.isWithfax() != null && p.isWithfax() ? "Y" : "N");
        obj.add(p.isShowtenders() != null && p.isShowtenders() ? "Y" : "N");
        obj.add(p.isCancellationreason() != null && p.isCancellationreason() ? "Y" : "N");
        obj.add(p.isPrintonhold() != null && p.isPrintonhold() ? "Y" : "N");

        // Preparation time, bon delay and controlling time are stored as strings through
        // String.valueOf.
        obj.add(String.valueOf(p.getPreparationtime()));
        obj.add(String.valueOf(p.getBondelay()));
        obj.add(String.valueOf(p.getControllingtime()));
        // Rabattable defaults the other way: an absent flag gives "Y", and only an explicit false
        // gives "N".
        obj.add(p.isRabattable() == null ? "Y" : p.isRabattable() ? "Y" : "N");

        // With a ddmode the mode string and dispenser number are stored, plus the tapster number
        // or null; without one the mode column holds "NONE" and both numbers are null, so three
        // columns are written either way.
        if (p.getDdmode() != null) {
          obj.add(p.getDdmode().getMode());
          obj.add(String.valueOf(p.getDdmode().getDrinkdispenser()));
          if (p.getDdmode().getTapster() != null) {
            obj.add(String.valueOf(p.getDdmode().getTapster()));
          } else {
            obj.add(null);
          }
        } else {
          obj.add("NONE");
          obj.add(null);
          obj.add(null);
        }

        obj.add(String.valueOf(p.getVat1()));
        obj.add(String.valueOf(p.getVat2()));
        obj.add(String.valueOf(p.getStockarticle()));

        // The twelve bon columns alternate bon and vbon for slots 1 to 5 and end with course bon
        // and vcourse bon, each as a string.
        if (p.getBons() != null) {
          obj.add(String.valueOf(p.getBons().getBon1()));
          obj.add(String.valueOf(p.getBons().getVbon1()));
          obj.add(String.valueOf(p.getBons().getBon2()));
          obj.add(String.valueOf(p.getBons().getVbon2()));
          obj.add(String.valueOf(p.getBons().getBon3()));
          obj.add(String.valueOf(p.getBons().getVbon3()));
          obj.add(String.valueOf(p.getBons().getBon4()));
          obj.add(String.valueOf(p.getBons().getVbon4()));
          obj.add(String.valueOf(p.getBons().getBon5()));
          obj.add(String.valueOf(p.getBons().getVbon5()));
          obj.add(String.valueOf(p.getBons().getCourseBon()));
          obj.add(String.valueOf(p.getBons().getVcourseBon()));
        } else {
          // Filling all twelve with null keeps the tag list at index 75 in both branches.
          for (int i = 0; i < 12; i++) {
            obj.add(null); // keine Bons: gleiche Anzahl Spalten leer lassen
          }
        }
        // Tags, tenders, chain articles, tender mecs and tender exclusions follow as five lists of
        // number strings, each attached before being filled and left empty when its element is
        // absent.
        List<String> tags = new ArrayList<>();
        obj.add(tags);
        if (p.getTags() != null) {
          for (Integer tag : p.getTags().getTag()) {
            tags.add(String.valueOf(tag));
          }
        }

        List<String> tenders = new ArrayList<>();
        obj.add(tenders);
        if (p.getTenders() != null) {
          for (Integer tender : p.getTenders().getArticle()) {
            tenders.add(String.valueOf(tender));
          }
        }

        List<String> chains = new ArrayList<>();
        obj.add(chains);
        if (p.getChainarticles() != null) {
          for (Integer chain : p.getChainarticles().getArticle()) {
            chains.add(String.valueOf(chain));
          }
        }

        List<String> tendermecs = new ArrayList<>();
        obj.add(tendermecs);
        if (p.getTendermecs() != null) {
          for (Integer mec : p.getTendermecs().getMec()) {
            tendermecs.add(String.valueOf(mec));
          }
        }

        List<String> tenderexclusives = new ArrayList<>();
        obj.add(tenderexclusives);
        if (p.getTenderexclusions() != null) {
          for (Integer tender : p.getTenderexclusions().getArticle()) {
            tenderexclusives.add(String.valueOf(tender));
          }
        }

      }

    }
  }

  /**
   * gibt Preis als String aus.
   *
   * @param price Preis, darf null sein
   * @return Preis mit zwei Nachkommastellen, "0.0" bei null
   */
  private String formatDouble(Double price) {
    // A null price yields "0.0", which has one decimal and so differs from the "0.00" that a real
    // zero produces through the other overload.
    if (price == null)
      return "0.0";
    else
      return formatDouble(price.doubleValue(), Locale.US);
  }

  private String formatDouble(double dbl, Locale locale) {
    // A new NumberFormat is created on each call; fixing both minimum and maximum fraction digits
    // at 2 gives exactly two decimals, so 7 becomes "7.00" and 3.14159 becomes "3.14".
    NumberFormat f = NumberFormat.getInstance(locale);
    f.setMaximumFractionDigits(2);
    f.setMinimumFractionDigits(2);
    return f.format(dbl);
  }






    /**
     * Table keys are handled in a fixed order; when a key is absent the matching "<key>.overview"
     * key is tried, whose rows hold only number, name, active and sometimes a typification. Most
     * entity rows skip column 1 and read the name from column 2, and most number columns must be
     * decimal strings because they go through Integer.valueOf. Keys absent in both forms add
     * nothing to the document.
     */
    public byte[] toXml(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
        // create root element
        Replication replication = factory.createReplication();
        // create "data" section
        Data data = factory.createData();
        // The data section is attached first; every later step adds elements to its lists, so the
        // document is complete once the final marshal runs.
        replication.setData(data);
        // create sections
        List<List<Object>> items = objects.get("organization");
        if (items != null) {
            Organization elem;
            for (List<Object> item : items) {
                elem = factory.createOrganization();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                // Free-text fields are passed through escapeXml before being set. For example,
                // "A&B" becomes "A&amp;B".
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(3)));
                elem.setName1(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setName2(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setStreet1(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setStreet2(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setZipcode(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setTown(StringEscapeUtils.escapeXml((String) item.get(9)));
                elem.setCountry(StringEscapeUtils.escapeXml((String) item.get(10)));
                elem.setEmail(StringEscapeUtils.escapeXml((String) item.get(11)));
                // The expire date must be a java.sql.Date; it is converted through a
                // GregorianCalendar in the default time zone into an XML calendar by the shared
                // factory of ReplicationHandler.
                if (item.get(12) != null) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(new Date(((java.sql.Date) item.get(12)).getTime()));
                    elem.setExpiredate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                if (item.get(13) != null) {
                    GregorianCalendar cal = new GregorianCalendar();
                    // The business date is cast to Timestamp first and to a plain Date when that
                    // cast fails, so both value types are accepted in column 13.
                    try {
                        cal.setTime(new Date(((Timestamp) item.get(13)).getTime()));
                    } catch (ClassCastException exc) {
                        cal.setTime(new Date(((Date) item.get(13)).getTime()));
                    }
                    elem.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                // The zcount arrives as a decimal string and is parsed; the remaining columns are
                // copied as plain strings without escaping.
                elem.setZcount(Integer.valueOf((String) item.get(14)));
                elem.setUstid((String) item.get(15));
                elem.setCurrency((String) item.get(16));
                elem.setLanguage((String) item.get(17));
                elem.setLicencestatus((String) item.get(18));
                elem.setLicenceinfo((String) item.get(19));
                data.getOrganization().add(elem);
            }
        }
        items = objects.get("plulists");
        if (items != null) {
            Plulist elem;
            for (List<Object> item : items) {
                elem = factory.createPlulist();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                // From here most tables read 0 number, 2 name, 3 active, 4 description and 5
                // image, skipping column 1; name, description and image are escaped.
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getPlulist().add(elem);
            }
        }
        items = objects.get("plunumbers");
        if (items != null) {
            Plunumber elem;
            Integer test;
            for (List<Object> item : items) {
                elem = factory.createPlunumber();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setAlphacode(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setArticle(Integer.valueOf((String) item.get(3)));
                // The price level column may hold the literal text "null", which is treated as no
                // price level; any other value must parse as an integer.
                test = "null".equals(item.get(4)) ? null : Integer.valueOf((String) item.get(4));
                elem.setPricelevel(test);
                elem.setPlulist(Integer.valueOf((String) item.get(5)));
                elem.setActive("Y".equals(item.get(6)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(8)));
                data.getPlunumber().add(elem);
            }
        }
        items = objects.get("mecgroups");
        if (items != null) {
            Mecgroup elem;
            for (List<Object> item : items) {
                elem = factory.createMecgroup();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setColor((String) item.get(6));
                data.getMecgroup().add(elem);
            }
        } else {
            // The overview fallback is consulted only when the full mecgroups table is absent; its
            // rows carry just number, name and active at columns 0 to 2. The same pattern repeats
            // for each section below.
            items = objects.get("mecgroups.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMecgroupoverview().add(elem);
                }
            }
        }
        items = objects.get("meccodes");
        if (items != null) {
            Meccode elem;
            for (List<Object> item : items) {
                elem = factory.createMeccode();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setVisible("Y".equals(item.get(6)));
                elem.setMecgroup(Integer.valueOf((String) item.get(7)));
                elem.setColor((String) item.get(8));
                data.getMeccode().add(elem);
            }
        } else {
            items = objects.get("meccodes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMeccodeoverview().add(elem);
                }
            }
        }
        items = objects.get("grosscategories");
        if (items != null) {
            Grosscategory elem;
            for (List<Object> item : items) {
                elem = factory.createGrosscategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getGrosscategory().add(elem);
            }
        } else {
            items = objects.get("grosscategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getGrosscategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("categories");
        if (items != null) {
            Category elem;
            for (List<Object> item : items) {
                elem = factory.createCategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setGrosscategory(Integer.valueOf((String) item.get(6)));
                data.getCategory().add(elem);
            }
        } else {
            items = objects.get("categories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getCategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("detailcategories");
        if (items != null) {
            Detailcategory elem;
            for (List<Object> item : items) {
                elem = factory.createDetailcategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setCategory(Integer.valueOf((String) item.get(6)));
                data.getDetailcategory().add(elem);
            }
        } else {
            items = objects.get("detailcategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getDetailcategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("virtualdocuments");
        if (items != null) {
            Virtualdocument elem;
            for (List<Object> item : items) {
                elem = factory.createVirtualdocument();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType((String) item.get(6));
                elem.setMappinglocation((String) item.get(7));
                data.getVirtualdocument().add(elem);
            }
        } else {
            items = objects.get("virtualdocuments.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    // add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getVirtualdocumentoverview().add(elem);
                }
            }
        }
        items = objects.get("documents");
        if (items != null) {
            Document elem;
            Documentbill bill;
            Documentreport report;
            Documentbon bon;
            int docnr;
            for (List<Object> item : items) {
                elem = factory.createDocument();
                // The document number is kept in docnr because the BILL branch uses it to decide
                // whether printer and auto finance are written.
                docnr = Integer.valueOf((String) item.get(0));
                elem.setNumber(docnr);
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType((String) item.get(6));
                // Document columns used here: 6 type, 7 template, 9 printer, 10 printer type, 11
                // auto finance, 12 and 13 monitors, 14 to 16 copies, 17 bon type, 18 bill type and
                // 19 report type.
                if (item.get(7) != null)
                    elem.setTemplate(Integer.valueOf((String) item.get(7)));
                // Blank or whitespace-only copy columns are skipped through trimToNull, so
                // Integer.valueOf is called only on text with content.
                if (StringUtils.trimToNull((String) item.get(14)) != null)
                    elem.setCopy1(Integer.valueOf((String) item.get(14)));
                if (StringUtils.trimToNull((String) item.get(15)) != null)
                    elem.setCopy2(Integer.valueOf((String) item.get(15)));
                if (StringUtils.trimToNull((String) item.get(16)) != null)
                    elem.setCopy3(Integer.valueOf((String) item.get(16)));

                // The type picks the sub-element: BILL, REPORT or BON; any other type leaves the
                // document without one.
                switch ((String) item.get(6)) {
                case "BILL":
                    bill = factory.createDocumentbill();
                    elem.setBill(bill);
                    // add billtype
                    switch ((String) item.get(18)) {
                    case "ACCUMULATION":
                        bill.setBilltype(Billtype.ACCUMULATION);
                        break;
                    }
                    // add printer if docnr > 0
                    if (docnr > 0) {
                        bill.setPrinter(Integer.valueOf((String) item.get(9)));
                        if (StringUtils.trimToNull((String) item.get(11)) != null)
                            bill.setAutofinance(Integer.valueOf((String) item.get(11)));
                    }
                    // add drawer if not -1
                    if (!"-1".equals(item.get(7)))
                        bill.setDrawer(Integer.valueOf((String) item.get(7)));
                    break;
                case "REPORT":
                    report = factory.createDocumentreport();
                    elem.setReport(report);
                    // The printer type at column 10 is required for reports and parsed from its
                    // string.
                    report.setPrintertype(Integer.valueOf((String) item.get(10)));
                    String reportType = (String) item.get(19);
                    // A report type starting with FUNC carries a function number after the prefix,
                    // so "FUNC12" gives function number "12"; a null type is treated as empty and
                    // skipped.
                    if (StringUtils.trimToEmpty(reportType).startsWith("FUNC")) {
                        report.setFunctionnumber(reportType.substring("FUNC".length()));
                    }
                    break;
                case "BON":
                    bon = factory.createDocumentbon();
                    elem.setBon(bon);
                    // Five bon types are mapped by name; an unrecognized value leaves the bon type
                    // unset.
                    switch ((String) item.get(17)) {
                    case "ACCUMULATION":
                        bon.setBontype(Bontype.ACCUMULATION);
                        break;
                    case "ACCUMULATIONSINGLE":
                        bon.setBontype(Bontype.ACCUMULATIONSINGLE);
                        break;
                    case "CHAIN":
                        bon.setBontype(Bontype.CHAIN);
                        break;
                    case "SINGLE":
                        bon.setBontype(Bontype.SINGLE);
                        break;
                    case "SUMMATION":
                        bon.setBontype(Bontype.SUMMATION);
                        break;
                    }
                    // The bon printer in column 9 is required, while the two monitor columns are
                    // optional and skipped when blank.
                    bon.setPrinter(Integer.valueOf((String) item.get(9)));
                    if (StringUtils.trimToNull((String) item.get(12)) != null)
                        bon.setMainmonitor(Integer.valueOf((String) item.get(12)));
                    if (StringUtils.trimToNull((String) item.get(13)) != null)
                        bon.setSidemonitor(Integer.valueOf((String) item.get(13)));
                    break;
                }
                data.getDocument().add(elem);
            }
        } else {
            items = objects.get("documents.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));

                    // add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getDocumentoverview().add(elem);
                }
            }
        }
        items = objects.get("sortorders");
        if (items != null) {
            Sortorder elem;
            for (List<Object> item : items) {
                elem = factory.createSortorder();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setPrintonhold("Y".equals(item.get(6)));
                // The order is cast to Integer here, so this column must hold an Integer object
                // rather than the string form used by the other number columns.
                if (item.get(7) != null)
                    elem.setOrder((Integer) item.get(7));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(8)));
                data.getSortorder().add(elem);
            }
        } else {
            items = objects.get("sortorders.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getSortorderoverview().add(elem);
                }
            }
        }
        items = objects.get("pricelevels");
        if (items != null) {
            Pricelevel elem;
            for (List<Object> item : items) {
                elem = factory.createPricelevel();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                // Price formula and order at columns 7 and 8 are cast to Integer objects and are
                // optional.
                if (item.get(7) != null)
                    elem.setPriceformula((Integer) item.get(7));
                if (item.get(8) != null)
                    elem.setOrder((Integer) item.get(8));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(9)));
                data.getPricelevel().add(elem);
            }
        } else {
            items = objects.get("pricelevels.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPriceleveloverview().add(elem);
                }
            }
        }
        items = objects.get("priceformulas");
        if (items != null) {
            Priceformula elem;
            for (List<Object> item : items) {
                elem = factory.createPriceformula();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // Base is parsed as an integer and factor and addition as doubles from their
                // strings, so "1.5" gives 1.5.
                elem.setBase(Integer.valueOf((String) item.get(6)));
                elem.setFactor(Double.valueOf((String) item.get(7)));
                elem.setAddition(Double.valueOf((String) item.get(8)));
                data.getPriceformula().add(elem);
            }
        } else {
            items = objects.get("priceformulas.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPriceformulaoverview().add(elem);
                }
            }
        }
        items = objects.get("stockarticleunits");
        if (items != null) {
            Stockarticleunit elem;
            for (List<Object> item : items) {
                elem = factory.createStockarticleunit();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getStockarticleunit().add(elem);
            }
        } else {
            items = objects.get("stockarticleunits.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getStockarticleunitoverview().add(elem);
                }
            }
        }
        items = objects.get("financialserviceproviders");
        if (items != null) {
            Financialserviceprovider elem;
            for (List<Object> item : items) {
                elem = factory.createFinancialserviceprovider();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                data.getFinancialserviceprovider().add(elem);
            }
        } else {
            items = objects.get("financialserviceproviders.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancialserviceprovideroverview().add(elem);
                }
            }
        }
        items = objects.get("financecategories");
        if (items != null) {
            Financecategory elem;
            for (List<Object> item : items) {
                elem = factory.createFinancecategory();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setType(StringEscapeUtils.escapeXml((String) item.get(6)));
                // Finance category rows also carry system use as "Y"/"N" at column 7.
                elem.setSystemuse("Y".equals(item.get(7)));
                data.getFinancecategory().add(elem);
            }
        } else {
            items = objects.get("financecategories.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancecategoryoverview().add(elem);
                }
            }
        }
        items = objects.get("financetypes");
        if (items != null) {
            Financetype elem;
            for (List<Object> item : items) {
                elem = factory.createFinancetype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setSystemuse("Y".equals(item.get(6)));
                elem.setCategory(Integer.valueOf((String) item.get(7)));
                elem.setClearingfactor(StringEscapeUtils.escapeXml((String) item.get(8)));
                // Clearing relative and absolute, like the minimum amount further on, are parsed
                // with Double.valueOf from decimal strings such as "2.50".
                elem.setClearingrelative(Double.valueOf((String) item.get(9)));
                elem.setClearingabsolute(Double.valueOf((String) item.get(10)));
                elem.setDescription1(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setDescription2(StringEscapeUtils.escapeXml((String) item.get(12)));
                elem.setDescription3(StringEscapeUtils.escapeXml((String) item.get(13)));
                elem.setDescription4(StringEscapeUtils.escapeXml((String) item.get(14)));
                elem.setDescription5(StringEscapeUtils.escapeXml((String) item.get(15)));
                elem.setSortnumber(Integer.valueOf((String) item.get(16)));
                if (item.get(17) != null)
                    elem.setStandardbill(Integer.valueOf((String) item.get(17)));
                elem.setMinimumamount(Double.valueOf((String) item.get(18)));
                elem.setCandrawback("Y".equals(item.get(19)));
                elem.setOpenamountallowed("Y".equals(item.get(20)));
                elem.setNegativebalanceallowed("Y".equals(item.get(21)));
                elem.setMixedusageallowed("Y".equals(item.get(22)));
                elem.setBookafterallowed("Y".equals(item.get(23)));
                elem.setAddinforequired("Y".equals(item.get(24)));
                // Column 25 must hold a list of provider number strings; an empty list leaves the
                // associated providers element out, while ["3", "7"] produces providers 3 and 7.
                List<String> providers = (List<String>) item.get(25);
                if (!providers.isEmpty()) {
                    Financetype.Associatedproviders as = factory.createFinancetypeAssociatedproviders();
                    elem.setAssociatedproviders(as);
                    for (String provider : providers) {
                        as.getProvider().add(Integer.valueOf(provider));
                    }
                }
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(26)));
                data.getFinancetype().add(elem);
            }
        } else {
            items = objects.get("financetypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getFinancetypeoverview().add(elem);
                }
            }
        }
        items = objects.get("vats");
        if (items != null) {
            Vat elem;
            for (List<Object> item : items) {
                elem = factory.createVat();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // The tax rate is parsed from its string form, so "19.00" gives 19.0.
                elem.setTaxrate(Double.valueOf((String) item.get(6)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setDescription1(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setDescription2(StringEscapeUtils.escapeXml((String) item.get(9)));
                elem.setDescription3(StringEscapeUtils.escapeXml((String) item.get(10)));
                elem.setDescription4(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setDescription5(StringEscapeUtils.escapeXml((String) item.get(12)));
                data.getVat().add(elem);
            }
        } else {
            items = objects.get("vats.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getVatoverview().add(elem);
                }
            }
        }
        items = objects.get("menucards");
        if (items != null) {
            Menucard elem;
            for (List<Object> item : items) {
                elem = factory.createMenucard();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // Column 6 holds the assigned site numbers as strings; the assigned sites element
                // is created only when the list is non-empty.
                List<String> sites = (List<String>) item.get(6);
                if (!sites.isEmpty()) {
                    Menucard.Assignedsites as = factory.createMenucardAssignedsites();
                    elem.setAssignedsites(as);
                    for (String site : sites) {
                        as.getSite().add(Integer.valueOf(site));
                    }
                }
                data.getMenucard().add(elem);
            }
        } else {
            items = objects.get("menucards.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getMenucardoverview().add(elem);
                }
            }
        }
        items = objects.get("sites");
        if (items != null) {
            Site elem;
            for (List<Object> item : items) {
                elem = factory.createSite();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // Site rows are read as 6 VAT number, 7 print-on-hold, 8 price level and 9 code.
                elem.setVatnumber(Integer.valueOf((String) item.get(6)));
                elem.setPrintonhold("Y".equals(item.get(7)));
                elem.setPricelevel(Integer.valueOf((String) item.get(8)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(9)));
                data.getSite().add(elem);
            }
        } else {
            items = objects.get("sites.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getSiteoverview().add(elem);
                }
            }
        }
        items = objects.get("articles");
        if (items != null) {
            // Full article rows are handed to mapArticlesToXml, which adds the article elements to
            // data itself.
            mapArticlesToXml(appctx, items, data);
        } else {
            items = objects.get("articles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    //add typification if not null
                    if (item.get(3) != null)
                        elem.setTypification((String) item.get(3));
                    data.getArticleoverview().add(elem);
                }
            }
        }
        items = objects.get("groups");
        if (items != null) {
            Group elem;
            for (List<Object> item : items) {
                elem = factory.createGroup();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // A permissions element is created for every group, even when the list is empty;
                // each known name sets one flag to true and unknown names are ignored.
                Group.Permissions p = factory.createGroupPermissions();
                elem.setPermissions(p);
                List<String> permissions = (List<String>) item.get(6);
                for (String permission : permissions) {
                    switch (permission) {
                    case "user":
                        p.setUser(true);
                        break;
                    case "group":
                        p.setGroup(true);
                        break;
                    case "mecgroup":
                        p.setMecgroup(true);
                        break;
                    case "meccode":
                        p.setMeccode(true);
                        break;
                    case "grosscategory":
                        p.setGrosscategory(true);
                        break;
                    case "category":
                        p.setCategory(true);
                        break;
                    case "detailcategory":
                        p.setDetailcategory(true);
                        break;
                    case "virtualdocument":
                        p.setVirtualdocument(true);
                        break;
                    case "document":
                        p.setDocument(true);
                        break;
                    case "sortorder":
                        p.setSortorder(true);
                        break;
                    case "pricelevel":
                        p.setPricelevel(true);
                        break;
                    case "priceformula":
                        p.setPriceformula(true);
                        break;
                    case "stockarticle":
                        p.setStockarticle(true);
                        break;
                    case "financialserviceprovider":
                        p.setFinancialserviceprovider(true);
                        break;
                    case "financecategory":
                        p.setFinancecategory(true);
                        break;
                    case "financetype":
                        p.setFinancetype(true);
                        break;
                    case "vat":
                        p.setVat(true);
                        break;
                    case "menucard":
                        p.setMenucard(true);
                        break;
                    case "site":
                        p.setSite(true);
                        break;
                    case "article":
                        p.setArticle(true);
                        break;
                    case "businessoverview":
                        p.setBusinessoverview(true);
                        break;
                    case "revenuedata":
                        p.setRevenuedata(true);
                        break;
                    case "reporting":
                        p.setReporting(true);
                        break;
                    }
                }
                data.getGroup().add(elem);
            }
        } else {
            items = objects.get("groups.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getGroupoverview().add(elem);
                }
            }
        }
        items = objects.get("users");
        if (items != null) {
            User elem;
            for (List<Object> item : items) {
                elem = factory.createUser();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // User name and password at columns 6 and 7 are escaped like the other text
                // fields; the group number at 8 is parsed.
                elem.setUsername(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setPassword(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setGroupnumber(Integer.valueOf((String) item.get(8)));
                data.getUser().add(elem);
            }
        } else {
            items = objects.get("users.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getUseroverview().add(elem);
                }
            }
        }
        items = objects.get("waiters");
        if (items != null) {
            Waiter elem;
            for (List<Object> item : items) {
                elem = factory.createWaiter();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                // The master flag is taken from column 6.
                elem.setMaster("Y".equals(item.get(6)));

                // add drawer if not -1
                if (!"-1".equals(item.get(7)))
                    elem.setDrawer(Integer.valueOf((String) item.get(7)));
                // Profile, waiter role and natural person references at columns 8 to 10 are
                // optional and parsed only when present.
                if (item.get(8) != null)
                    elem.setProfile(Integer.valueOf((String) item.get(8)));
                if (item.get(9) != null)
                    elem.setWaiterrole(Integer.valueOf((String) item.get(9)));
                if (item.get(10) != null)
                    elem.setNaturalperson(Integer.valueOf((String) item.get(10)));

                if (item.get(11) != null) {
                    // The Java literal "\\\\n" is the regex \\n, which matches a backslash
                    // followed by the letter n rather than a newline character, so the parameter
                    // text is split on that two-character sequence.
                    String[] params = ((String) item.get(11)).split("\\\\n");
                    if (params != null) {
                        for (String param : params) {
                            String[] values = StringUtils.trimToEmpty(param).split(",");
                            // A parameter is used only when it has exactly three comma-separated
                            // parts; the first names the setting, the third holds the value and
                            // the middle one is ignored. "WAITER_TAPSTER,1,5" sets tapster 5, and
                            // a value of "0" leaves the field unset.
                            if (values.length == 3) {
                                switch (values[0]) {
                                case "WAITER_TAPSTER":
                                    if (!"0".equals(values[2]))
                                        elem.setTapster(Integer.valueOf(values[2]));
                                    break;
                                case "WAITER_DRINKDISPENSER":
                                    if (!"0".equals(values[2]))
                                        elem.setDrinkdispenser(Integer.valueOf(values[2]));
                                    break;
                                }
                            }

                        }
                    }
                }
                data.getWaiter().add(elem);
            }
        } else {
            items = objects.get("waiters.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getWaiteroverview().add(elem);
                }
            }
        }
        items = objects.get("naturalpersons");
        if (items != null) {
            Naturalperson elem;
            for (List<Object> item : items) {
                elem = factory.createNaturalperson();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setFirstname(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setLastname(StringEscapeUtils.escapeXml((String) item.get(7)));
                data.getNaturalperson().add(elem);
            }
        } else {
            items = objects.get("naturalpersons.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getNaturalpersonoverview().add(elem);
                }
            }
        }
        items = objects.get("acfs");
        if (items != null) {
            Acf elem;
            for (List<Object> item : items) {
                elem = factory.createAcf();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getAcf().add(elem);
            }
        } else {
            items = objects.get("acfs.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getAcfoverview().add(elem);
                }
            }
        }
        items = objects.get("printertypes");
        if (items != null) {
            Printertype elem;
            for (List<Object> item : items) {
                elem = factory.createPrintertype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                data.getPrintertype().add(elem);
            }
        } else {
            items = objects.get("printertypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPrintertypeoverview().add(elem);
                }
            }
        }
        items = objects.get("printers");
        if (items != null) {
            Printer elem;
            for (List<Object> item : items) {
                elem = factory.createPrinter();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setPrintertype(Integer.valueOf((String) item.get(6)));
                elem.setAcf(Integer.valueOf((String) item.get(7)));
                data.getPrinter().add(elem);
            }
        } else {
            items = objects.get("printers.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getPrinteroverview().add(elem);
                }
            }
        }
        items = objects.get("terminaltypes");
        if (items != null) {
            Terminaltype elem;
            for (List<Object> item : items) {
                elem = factory.createTerminaltype();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDevice(StringEscapeUtils.escapeXml((String) item.get(4)));
                data.getTerminaltype().add(elem);
            }
        } else {
            items = objects.get("terminaltypes.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    // Terminal type and terminal overviews always read a typification at column 3
                    // and escape it, whereas the document, virtual document and article overviews
                    // set it only when non-null.
                    elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(3)));
                    data.getTerminaltypeoverview().add(elem);
                }
            }
        }
        items = objects.get("terminals");
        if (items != null) {
            Terminal elem;
            for (List<Object> item : items) {
                elem = factory.createTerminal();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                // The typification is taken from column 7, the same column used for the device
                // below.
                elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(7)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                elem.setSerialnumber(StringEscapeUtils.escapeXml((String) item.get(6)));
                elem.setDevice(StringEscapeUtils.escapeXml((String) item.get(7)));
                // Terminal type, ACF, profile and waiter are parsed from columns 8, 9, 10 and 14,
                // terminal mode and waiter mode come from 11 and 13, and the alias at 15 is
                // optional; column 12 is not read.
                elem.setTerminaltype(Integer.valueOf((String) item.get(8)));
                elem.setAcf(Integer.valueOf((String) item.get(9)));
                elem.setProfile(Integer.valueOf((String) item.get(10)));
                elem.setTerminalmode(StringEscapeUtils.escapeXml((String) item.get(11)));
                elem.setWaitermode(StringEscapeUtils.escapeXml((String) item.get(13)));
                elem.setWaiter(Integer.valueOf((String) item.get(14)));
                if (item.get(15) != null)
                    elem.setAlias(Integer.valueOf((String) item.get(15)));
                data.getTerminal().add(elem);
            }
        } else {
            items = objects.get("terminals.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    elem.setTypification(StringEscapeUtils.escapeXml((String) item.get(3)));
                    data.getTerminaloverview().add(elem);
                }
            }
        }
        items = objects.get("profiles");
        if (items != null) {
            Profile elem;
            for (List<Object> item : items) {
                elem = factory.createProfile();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getProfile().add(elem);
            }
        } else {
            items = objects.get("profiles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getProfileoverview().add(elem);
                }
            }
        }
        items = objects.get("waiterroles");
        if (items != null) {
            Waiterrole elem;
            for (List<Object> item : items) {
                elem = factory.createWaiterrole();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));
                elem.setImage(StringEscapeUtils.escapeXml((String) item.get(5)));
                data.getWaiterrole().add(elem);
            }
        } else {
            items = objects.get("waiterroles.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getWaiterroleoverview().add(elem);
                }
            }
        }
        items = objects.get("timerules");
        if (items != null) {
            Timerule elem;
            for (List<Object> item : items) {
                elem = factory.createTimerule();
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));

                // Every time rule gets a trigger element; its type comes from column 6 and its
                // time from column 7.
                Timerule.Trigger trigger = factory.createTimeruleTrigger();
                elem.setTrigger(trigger);
                trigger.setType((String) item.get(6));
                try {
                    // The time string is six digits HHmmss placed on the current date in the
                    // default zone, so "073000" gives 07:30:00. The DST offset read before the
                    // change is set again, so the time keeps the current offset.
                    GregorianCalendar triggerCal = new GregorianCalendar(Locale.getDefault());
                    int dstoffsetnow = triggerCal.get(Calendar.DST_OFFSET);
                    String t = (String) item.get(7);
                    // StringUtils.substring of a null string returns null, so trim raises a
                    // NullPointerException, which the catch below turns into no trigger time; only
                    // that exception type is caught.
                    int hour = new Integer((StringUtils.substring(t, 0, 2)).trim()).intValue(); // hh
                    int min = new Integer((StringUtils.substring(t, 2, 4)).trim()).intValue(); // mm
                    int sec = new Integer((StringUtils.substring(t, 4, 6)).trim()).intValue(); // ss

                    triggerCal.clear(Calendar.HOUR_OF_DAY);
                    triggerCal.clear(Calendar.MINUTE);
                    triggerCal.clear(Calendar.SECOND);
                    triggerCal.set(Calendar.HOUR_OF_DAY, hour);
                    triggerCal.set(Calendar.MINUTE, min);
                    triggerCal.set(Calendar.SECOND, sec);
                    triggerCal.set(Calendar.DST_OFFSET, dstoffsetnow);

                    trigger.setTriggerTime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(triggerCal));
                } catch (NullPointerException e) {
                    // ok, in this case we have no (valid) triggertime!
                }
                // The next schedule at column 8 must be a Date; its year, month, day, hour, minute
                // and second are copied field by field into a fresh calendar that keeps the
                // current DST offset.
                if (item.get(8) != null) {
                    // copy the date and time fields one by one, keeping the current DST offset
                    GregorianCalendar cal = new GregorianCalendar();
                    int dstoffsetnow = cal.get(Calendar.DST_OFFSET);
                    cal.clear(Calendar.MONTH);
                    cal.clear(Calendar.DATE);
                    cal.clear(Calendar.YEAR);
                    cal.clear(Calendar.HOUR_OF_DAY);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    Date nextSchedule = new Date(((Date) item.get(8)).getTime());
                    GregorianCalendar getdate = new GregorianCalendar();
                    getdate.setTime(nextSchedule);
                    cal.set(Calendar.MONTH, getdate.get(Calendar.MONTH));
                    cal.set(Calendar.DATE, getdate.get(Calendar.DATE));
                    cal.set(Calendar.YEAR, getdate.get(Calendar.YEAR));
                    cal.set(Calendar.HOUR_OF_DAY, getdate.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, getdate.get(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, getdate.get(Calendar.SECOND));
                    cal.set(Calendar.DST_OFFSET, dstoffsetnow);
                    elem.setNextschedule(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
                // Column 9 holds the action sub-rows; each one replaces the previous action on the
                // element, so only the last sub-row remains. The number must be an Integer object,
                // otherwise 0 is written.
                List<List<Object>> actions = (List<List<Object>>) item.get(9);
                for (List<Object> action : actions) {
                    Timerule.Action act = factory.createTimeruleAction();
                    elem.setAction(act);
                    act.setTarget(StringUtils.trimToEmpty((String) action.get(0))); //target - string
                    try {
                        act.setNumber((Integer) action.get(1)); //number - int
                    } catch (Exception exc) {
                        act.setNumber(Integer.valueOf(0));
                    }
                    act.setParameter(StringUtils.trimToEmpty((String) action.get(2))); //parameter - string
                    act.setValue(StringUtils.trimToEmpty((String) action.get(3))); //value - string
                }

                // Column 10 holds a Recurrence object; null leaves the rule without a recurrence
                // element, and otherwise its type selects one sub-element below.
                Recurrence recurrence = (Recurrence) item.get(10);
                if (recurrence != null) {
                    Timerule.Recurrence rec = factory.createTimeruleRecurrence();
                    elem.setRecurrence(rec);

                    switch (recurrence.getRecurrencyType()) {
                    case SINGLE:
                        Timerule.Recurrence.Single single = factory.createTimeruleRecurrenceSingle();
                        rec.setSingle(single);
                        break;
                    case DAILY:
                        Timerule.Recurrence.Daily daily = factory.createTimeruleRecurrenceDaily();
                        rec.setDaily(daily);
                        DailyRecurrence d = (DailyRecurrence) recurrence;
                        // A delta is written only when positive, so a delta of 0 leaves the
                        // element without one.
                        if (d.getDelta() > 0)
                            daily.setDelta(Integer.valueOf(d.getDelta()));
                        // The work-day flag is written for every daily recurrence, true or false.
                        daily.setWorkdayOnly(((DailyRecurrence) recurrence).isRecurOnWorkDays());
                        break;
                    case WEEKLY:
                        Timerule.Recurrence.Weekly weekly = factory.createTimeruleRecurrenceWeekly();
                        rec.setWeekly(weekly);
                        WeeklyRecurrence w = (WeeklyRecurrence) recurrence;
                        if (w.getDelta() > 0)
                            weekly.setDelta(Integer.valueOf(w.getDelta()));
                        // The weekday element is created only when the recurrence holds at least
                        // one weekday, and each held day sets one flag.
                        if (w.getWeekDay() != null && w.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Weekly.Weekdays weekdays = factory.createTimeruleRecurrenceWeeklyWeekdays();
                            weekly.setWeekdays(weekdays);
                            WeekDay[] wds = w.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        break;
                    case MONTHLY:
                        Timerule.Recurrence.Monthly monthly = factory.createTimeruleRecurrenceMonthly();
                        rec.setMonthly(monthly);
                        MonthlyRecurrence m = (MonthlyRecurrence) recurrence;
                        if (m.getDelta() > 0)
                            monthly.setDelta(Integer.valueOf(m.getDelta()));
                        if (m.getWeekDay() != null && m.getWeekDay().getAllWeekDays() != null && m.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Monthly.Weekdays weekdays = factory.createTimeruleRecurrenceMonthlyWeekdays();
                            monthly.setWeekdays(weekdays);
                            WeekDay[] wds = m.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        // Week-of-month flags are written the same way, only when at least one
                        // week is held.
                        if (m.getWeekOfMonth() != null && m.getWeekOfMonth().getAllWeekOfMonths() != null && m.getWeekOfMonth().getAllWeekOfMonths().length > 0) {
                            Timerule.Recurrence.Monthly.WeekOfMonth weekofmonth = factory.createTimeruleRecurrenceMonthlyWeekOfMonth();
                            monthly.setWeekOfMonth(weekofmonth);
                            WeekOfMonth[] woms = m.getWeekOfMonth().getAllWeekOfMonths();
                            for (WeekOfMonth wom : woms) {
                                switch (wom) {
                                case FIRST:
                                    weekofmonth.setFirst(true);
                                    break;
                                case SECOND:
                                    weekofmonth.setSecond(true);
                                    break;
                                case THIRD:
                                    weekofmonth.setThird(true);
                                    break;
                                case FOURTH:
                                    weekofmonth.setFourth(true);
                                    break;
                                case LAST:
                                    weekofmonth.setLast(true);
                                    break;
                                }
                            }
                        }
                        break;
                    case YEARLY:
                        Timerule.Recurrence.Yearly yearly = factory.createTimeruleRecurrenceYearly();
                        rec.setYearly(yearly);
                        YearlyRecurrence y = (YearlyRecurrence) recurrence;
                        if (y.getDelta() > 0)
                            yearly.setDelta(Integer.valueOf(y.getDelta()));
                        if (y.getWeekDay() != null && y.getWeekDay().getAllWeekDays() != null && y.getWeekDay().getAllWeekDays().length > 0) {
                            Timerule.Recurrence.Yearly.Weekdays weekdays = factory.createTimeruleRecurrenceYearlyWeekdays();
                            yearly.setWeekdays(weekdays);
                            WeekDay[] wds = y.getWeekDay().getAllWeekDays();
                            for (WeekDay wd : wds) {
                                switch (wd) {
                                case MONDAY:
                                    weekdays.setMon(true);
                                    break;
                                case TUESDAY:
                                    weekdays.setTue(true);
                                    break;
                                case WEDNESDAY:
                                    weekdays.setWed(true);
                                    break;
                                case THURSDAY:
                                    weekdays.setThu(true);
                                    break;
                                case FRIDAY:
                                    weekdays.setFri(true);
                                    break;
                                case SATURDAY:
                                    weekdays.setSat(true);
                                    break;
                                case SUNDAY:
                                    weekdays.setSun(true);
                                    break;
                                }
                            }
                        }
                        if (y.getWeekOfMonth() != null && y.getWeekOfMonth().getAllWeekOfMonths() != null && y.getWeekOfMonth().getAllWeekOfMonths().length > 0) {
                            Timerule.Recurrence.Yearly.WeekOfMonth weekofmonth = factory.createTimeruleRecurrenceYearlyWeekOfMonth();
                            yearly.setWeekOfMonth(weekofmonth);
                            WeekOfMonth[] woms = y.getWeekOfMonth().getAllWeekOfMonths();
                            for (WeekOfMonth wom : woms) {
                                switch (wom) {
                                case FIRST:
                                    weekofmonth.setFirst(true);
                                    break;
                                case SECOND:
                                    weekofmonth.setSecond(true);
                                    break;
                                case THIRD:
                                    weekofmonth.setThird(true);
                                    break;
                                case FOURTH:
                                    weekofmonth.setFourth(true);
                                    break;
                                case LAST:
                                    weekofmonth.setLast(true);
                                    break;
                                }
                            }
                        }
                        // Month flags follow the same rule and are written only when at least one
                        // month is held.
                        if (y.getMonthOfYear() != null && y.getMonthOfYear().getAllMonths() != null && y.getMonthOfYear().getAllMonths().length > 0) {
                            Timerule.Recurrence.Yearly.MonthOfYear monthofyear = factory.createTimeruleRecurrenceYearlyMonthOfYear();
                            yearly.setMonthOfYear(monthofyear);
                            Month[] moys = y.getMonthOfYear().getAllMonths();
                            for (Month moy : moys) {
                                switch (moy) {
                                case JANUARY:
                                    monthofyear.setJan(true);
                                    break;
                                case FEBRUAY:
                                    monthofyear.setFeb(true);
                                    break;
                                case MARCH:
                                    monthofyear.setMar(true);
                                    break;
                                case APRIL:
                                    monthofyear.setApr(true);
                                    break;
                                case MAY:
                                    monthofyear.setMay(true);
                                    break;
                                case JUNE:
                                    monthofyear.setJun(true);
                                    break;
                                case JULY:
                                    monthofyear.setJul(true);
                                    break;
                                case AUGUST:
                                    monthofyear.setAug(true);
                                    break;
                                case SEPTEMBER:
                                    monthofyear.setSep(true);
                                    break;
                                case OCTOBER:
                                    monthofyear.setOct(true);
                                    break;
                                case NOVEMBER:
                                    monthofyear.setNov(true);
                                    break;
                                case DECEMBER:
                                    monthofyear.setDec(true);
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    // Whenever a recurrence is present a constraint element is added. The start
                    // date string must be yyyy/MM/dd and the start time HH:mm:ss; a parse failure
                    // is printed and the calendar keeps its previous value, which is the current
                    // time for the first parse.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

                    Timerule.Recurrence.Constraint constraint = factory.createTimeruleRecurrenceConstraint();
                    rec.setConstraint(constraint);
                    // One calendar is reused for all four values, so a failed parse writes
                    // whatever the previous step left in it.
                    GregorianCalendar constraintCal = new GregorianCalendar(Locale.getDefault());
                    try {
                        constraintCal.setTime(sdfDate.parse(recurrence.getStartDate()));
                    } catch (NullPointerException | ParseException e) {
                        e.printStackTrace();
                    }
                    constraint.setStartdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    try {
                        // The parsed time carries the formatter's default date rather than the
                        // start date, since only hours, minutes and seconds are in the pattern.
                        constraintCal.setTime(sdfTime.parse(recurrence.getStartTime()));
                    } catch (NullPointerException | ParseException e) {
                        e.printStackTrace();
                    }
                    constraint.setStarttime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    // End date and end time are optional and written only when the recurrence
                    // returns them.
                    if (recurrence.getEndDate() != null) {
                        try {
                            constraintCal.setTime(sdfDate.parse(recurrence.getEndDate()));
                        } catch (NullPointerException | ParseException e) {
                            e.printStackTrace();
                        }
                        constraint.setEnddate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    }
                    if (recurrence.getEndTime() != null) {
                        try {
                            constraintCal.setTime(sdfTime.parse(recurrence.getEndTime()));
                        } catch (NullPointerException | ParseException e) {
                            e.printStackTrace();
                        }
                        constraint.setEndtime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(constraintCal));
                    }

                    // An exception element is added with every recurrence, possibly empty; fixed
                    // dates are parsed one by one and a date that fails to parse is printed and
                    // skipped.
                    Timerule.Recurrence.Exception exception = factory.createTimeruleRecurrenceException();
                    rec.setException(exception);
                    if (recurrence.getAllFixedDateExceptions() != null && recurrence.getAllFixedDateExceptions().length > 0) {
                        Timerule.Recurrence.Exception.Fixed fixed = factory.createTimeruleRecurrenceExceptionFixed();
                        exception.setFixed(fixed);
                        String[] dates = recurrence.getAllFixedDateExceptions();
                        GregorianCalendar exceptionCal = new GregorianCalendar(Locale.getDefault());
                        for (String date : dates) {
                            try {
                                exceptionCal.setTime(sdfDate.parse(date));
                                fixed.getDate().add(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(exceptionCal));
                            } catch (NullPointerException | ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Weekday exceptions set one flag per held day and are written only when at
                    // least one day is held.
                    if (recurrence.getWeekDayExceptions() != null && recurrence.getWeekDayExceptions().getAllWeekDays() != null && recurrence.getWeekDayExceptions().getAllWeekDays().length > 0) {
                        Timerule.Recurrence.Exception.Weekdays weekdays = factory.createTimeruleRecurrenceExceptionWeekdays();
                        exception.setWeekdays(weekdays);
                        WeekDay[] wds = recurrence.getWeekDayExceptions().getAllWeekDays();
                        for (WeekDay wd : wds) {
                            switch (wd) {
                            case MONDAY:
                                weekdays.setMon(true);
                                break;
                            case TUESDAY:
                                weekdays.setTue(true);
                                break;
                            case WEDNESDAY:
                                weekdays.setWed(true);
                                break;
                            case THURSDAY:
                                weekdays.setThu(true);
                                break;
                            case FRIDAY:
                                weekdays.setFri(true);
                                break;
                            case SATURDAY:
                                weekdays.setSat(true);
                                break;
                            case SUNDAY:
                                weekdays.setSun(true);
                                break;
                            }
                        }
                    }

                }
                data.getTimerule().add(elem);
            }
        } else {
            items = objects.get("timerules.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getTimeruleoverview().add(elem);
                }
            }
        }
        items = objects.get("debitors");
        if (items != null) {
            Debitor elem;
            for (List<Object> item : items) {
                elem = factory.createDebitor();
                // Debitor rows are read as 0 number, 2 name, 3 active, 4 description, 6 to 8 the
                // three name parts, 9 to 20 the address fields and 21 the voucher list; column 5
                // is not read.
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setName(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                elem.setDescription(StringEscapeUtils.escapeXml((String) item.get(4)));

                // A natural person and one postal address are created for every debitor, even when
                // all their columns are empty.
                Debitor.Naturalperson natpers = factory.createDebitorNaturalperson();
                elem.setNaturalperson(natpers);
                natpers.setFirstname(StringEscapeUtils.escapeXml((String) item.get(6)));
                natpers.setMiddlename(StringEscapeUtils.escapeXml((String) item.get(7)));
                natpers.setLastname(StringEscapeUtils.escapeXml((String) item.get(8)));

                Debitor.Postaladdress postaddr = factory.createDebitorPostaladdress();
                elem.getPostaladdress().add(postaddr);
                postaddr.setStreet(StringEscapeUtils.escapeXml((String) item.get(9)));
                postaddr.setStreetnumber(StringEscapeUtils.escapeXml((String) item.get(10)));
                postaddr.setStreet2(StringEscapeUtils.escapeXml((String) item.get(11)));
                postaddr.setStreet3(StringEscapeUtils.escapeXml((String) item.get(12)));
                postaddr.setZipcode(StringEscapeUtils.escapeXml((String) item.get(13)));
                postaddr.setCity(StringEscapeUtils.escapeXml((String) item.get(14)));
                postaddr.setState(StringEscapeUtils.escapeXml((String) item.get(15)));
                postaddr.setCountry(StringEscapeUtils.escapeXml((String) item.get(16)));
                postaddr.setEmail(StringEscapeUtils.escapeXml((String) item.get(17)));
                postaddr.setTelephone(StringEscapeUtils.escapeXml((String) item.get(18)));
                postaddr.setMobile(StringEscapeUtils.escapeXml((String) item.get(19)));
                postaddr.setFax(StringEscapeUtils.escapeXml((String) item.get(20)));

                // Each voucher sub-row gives 0 number, 2 code, 4 type, 5 to 7 balances as Double
                // objects, 8 QR code, 10 provider as Integer and 11 article numbers as Integers;
                // the active column is not read for these vouchers.
                List<List<Object>> vchs = (List<List<Object>>) item.get(21);
                Debitor.Voucher voucher;
                int article;
                for (List<Object> v : vchs) {
                    voucher = factory.createDebitorVoucher();
                    elem.getVoucher().add(voucher);
                    voucher.setNumber(Integer.valueOf((String) v.get(0)));
                    voucher.setCode(StringEscapeUtils.escapeXml((String) v.get(2)));
                    String type = (String) v.get(4);
                    // Vtype.fromValue turns the stored type text back into the enum value.
                    voucher.setType(Vtype.fromValue(type));
                    voucher.setTransactionbalance((Double) v.get(5));
                    voucher.setStartbalance((Double) v.get(6));
                    voucher.setNegativebalance((Double) v.get(7));
                    voucher.setQrcode(StringEscapeUtils.escapeXml((String) v.get(8)));
                    voucher.setFinancialserviceprovider((Integer) v.get(10));
                    List<Integer> articles = (List<Integer>) v.get(11);
                    if (articles != null && articles.size() > 0) {
                        for (Integer a : articles) {
                            article = a.intValue();
                            voucher.getArticles().add(Integer.valueOf(article));
                        }
                    }
                }
                data.getDebitor().add(elem);
            }
        } else {
            items = objects.get("debitors.overview");
            if (items != null) {
                Overview elem;
                for (List<Object> item : items) {
                    elem = factory.createOverview();
                    elem.setNumber(Integer.valueOf((String) item.get(0)));
                    elem.setName(StringEscapeUtils.escapeXml((String) item.get(1)));
                    elem.setActive("Y".equals(item.get(2)));
                    data.getDebitoroverview().add(elem);
                }
            }
        }

        items = objects.get("vouchers");
        if (items != null) {
            Voucher elem;
            int article;
            for (List<Object> item : items) {
                elem = factory.createVoucher();
                // Standalone voucher rows use the same layout as the debitor vouchers, plus active
                // at column 3 and the debitor number as an Integer at column 9.
                elem.setNumber(Integer.valueOf((String) item.get(0)));
                elem.setCode(StringEscapeUtils.escapeXml((String) item.get(2)));
                elem.setActive("Y".equals(item.get(3)));
                String type = (String) item.get(4);
                elem.setType(Vtype.fromValue(type));
                elem.setTransactionbalance((Double) item.get(5));
                elem.setStartbalance((Double) item.get(6));
                elem.setNegativebalance((Double) item.get(7));
                elem.setQrcode(StringEscapeUtils.escapeXml((String) item.get(8)));
                elem.setDebitor((Integer) item.get(9));
                elem.setFinancialserviceprovider((Integer) item.get(10));
                data.getVoucher().add(elem);

                // Article numbers are added only when the list at column 11 is non-null and
                // non-empty.
                List<Integer> articles = (List<Integer>) item.get(11);
                if (articles != null && articles.size() > 0) {
                    for (Integer a : articles) {
                        article = a.intValue();
                        elem.getArticles().add(Integer.valueOf(article));
                    }
                }
            }
        }

        // Business overview rows hold 0 zcount as Integer, 1 business date as java.sql.Date, and 2
        // and 3 first and last action as Timestamps; rows that are null or lack a business date
        // are skipped.
        items = objects.get("businessoverview");
        if (items != null) {
            Businessspan o;
            GregorianCalendar cal;
            for (List<Object> item : items) {
                if (item != null && item.get(1) != null) {
                    o = factory.createBusinessspan();
                    o.setZcount((Integer) item.get(0));
                    cal = new GregorianCalendar();
                    cal.setTime(new Date(((java.sql.Date) item.get(1)).getTime()));
                    o.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    if (item.get(2) != null) {
                        cal = new GregorianCalendar();
                        cal.setTime(new Date(((Timestamp) item.get(2)).getTime()));
                        o.setFirstaction(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    }
                    if (item.get(3) != null) {
                        cal = new GregorianCalendar();
                        cal.setTime(new Date(((Timestamp) item.get(3)).getTime()));
                        o.setLastaction(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                    }
                    data.getBusinessoverview().add(o);
                }
            }
        }

        // All failure rows go into one time reporting element, each row giving a code at 0 and a
        // value at 1.
        items = objects.get("timereporting.failure");
        if (items != null) {
            Timereporting o = factory.createTimereporting();
            data.getTimereporting().add(o);
            Timereporting.Failure f;
            for (List<Object> item : items) {
                f = factory.createTimereportingFailure();
                f.setCode((String) item.get(0));
                f.setValue((String) item.get(1));
                o.getFailure().add(f);
            }
        }

        // Time reporting entries go into a separate time reporting element: 0 business date, 1
        // zcount, 2 person number, 3 start and an optional end at 4, with one calendar reused for
        // each date.
        items = objects.get("timereporting");
        if (items != null) {
            GregorianCalendar cal;
            Timereporting tr = factory.createTimereporting();
            data.getTimereporting().add(tr);
            Timereportingtype trt;
            for (List<Object> item : items) {
                trt = factory.createTimereportingtype();
                tr.getTimereporting().add(trt);
                cal = new GregorianCalendar();
                cal.setTime(new Date(((Date) item.get(0)).getTime()));
                trt.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                trt.setZcount((Integer) item.get(1));
                trt.setPersonnumber((Integer) item.get(2));
                cal.setTime(new Date(((Date) item.get(3)).getTime()));
                trt.setStart(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                if (item.get(4) != null) {
                    cal.setTime(new Date(((Date) item.get(4)).getTime()));
                    trt.setEnd(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                }
            }
        }

        // create "revenuedata" section
        items = objects.get("revenue.failure");
        // Revenue failures form their own revenue data element with a code and value per row,
        // placed ahead of the numbered revenue sets.
        if (items != null) {
            Revenuedata o = factory.createRevenuedata();
            data.getRevenuedata().add(o);
            Revenuedata.Failure f;
            for (List<Object> item : items) {
                f = factory.createRevenuedataFailure();
                f.setCode((String) item.get(0));
                f.setValue((String) item.get(1));
                o.getFailure().add(f);
            }
        }
        int idx = 0;
        // Revenue sets are read from "revenue.data.0", "revenue.data.1" and so on until the first
        // absent index, so with keys 0 and 2 only set 0 is read. Each set becomes its own revenue
        // data element.
        while ((items = objects.get("revenue.data." + (idx++))) != null) {
            if (items != null) {
                Revenuedata o = factory.createRevenuedata();
                data.getRevenuedata().add(o);
                Revenuetype r = null;
                Revenuetype.Article a;
                Revenuetype.Finance f;
                boolean isFirst = true;
                boolean includeTables = false;
                Integer runningZCount = null;
                Long runningTableId = null;
                GregorianCalendar cal = new GregorianCalendar();

                List<Long> tableIds = new ArrayList<>();

                // Rows are sorted in place by zcount at column 0; Collections.sort is stable, so
                // rows with equal zcount keep their order, and a pair that cannot be compared as
                // Integers counts as equal.
                Collections.sort(items, new Comparator<List<Object>>() {
                    @Override
                    public int compare(List<Object> o1, List<Object> o2) {
                        try {
                            return ((Integer) o1.get(0)).compareTo(((Integer) o2.get(0)));
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });

                for (List<Object> item : items) {
                    // The first row after sorting acts as a header: it opens the first revenue
                    // entry when it has a zcount or business date, supplies the include-tables
                    // flag at column 3, and is not turned into an article or finance entry.
                    if (isFirst) {
                        if (item.get(0) != null || item.get(1) != null) {
                            r = factory.createRevenuetype();
                            o.getRevenue().add(r);
                            if (item.get(0) != null)
                                r.setZcount((Integer) item.get(0));
                            if (item.get(1) != null) {
                                cal.setTime(new Date(((Date) item.get(1)).getTime()));
                                r.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                            }
                        }
                        includeTables = true;
                        try {
                            // A column 3 value that is not a Boolean raises ClassCastException,
                            // which is ignored, leaving include-tables at true.
                            includeTables = (Boolean) item.get(3);
                        } catch (ClassCastException exc) {}
                        isFirst = false;
                        runningZCount = (Integer) item.get(0);
                        continue;
                    }
                    // A new revenue entry starts whenever the zcount changes, and the current
                    // table resets; after a header with zcount 5, data rows with zcounts 5, 5 and
                    // 6 add one new entry, for 6.
                    if (runningZCount == null || !runningZCount.equals(item.get(0))) {
                        r = factory.createRevenuetype();
                        o.getRevenue().add(r);
                        r.setZcount((Integer) item.get(0));
                        // Rows that start a new entry must carry a business date at column 1,
                        // since it is read without a null check.
                        cal.setTime(new Date(((Date) item.get(1)).getTime()));
                        r.setBusinessdate(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        runningZCount = (Integer) item.get(0);
                        runningTableId = null;

                    }
                    // A table entry is added when tables are included and either no table is
                    // current in this entry or the row's id at column 9 differs from the current
                    // one and was not seen before in this set. Ids 10, 10, 11, 10 under one zcount
                    // give tables 10 and 11 once each, while an id seen earlier is added again
                    // under a new zcount because the current id was reset.
                    if (includeTables && (runningTableId == null || (runningTableId.longValue() != ((Long) item.get(9)).longValue() && !tableIds.contains(item.get(9))))) {
                        tableIds.add((Long) item.get(9));
                        Revenuetype.Table t = factory.createRevenuetypeTable();
                        // Table columns: 2 table number as text, 3 fgcn, 4 document, 5 bill, 6
                        // print time, 7 accounting type, 8 parent id and 9 id; fgcn and parent id
                        // are written only when non-zero. In data rows column 3 holds an Integer,
                        // not the Boolean read from the header.
                        t.setNumber(StringEscapeUtils.escapeXml((String) item.get(2)));
                        if (item.get(3) != null && ((Integer) item.get(3)).intValue() != 0)
                            t.setFgcn((Integer) item.get(3));
                        t.setDocument((Integer) item.get(4));
                        t.setBill((Integer) item.get(5));
                        if (item.get(6) != null) {
                            cal.setTime(new Date(((Date) item.get(6)).getTime()));
                            t.setPrinttime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        }
                        t.setAccountingtype((String) item.get(7));
                        if (item.get(8) != null && ((Long) item.get(8)).longValue() != 0)
                            t.setParentid((Long) item.get(8));
                        t.setId((Long) item.get(9));

                        // Columns 35 to 42 are optional and read only when the row is long enough,
                        // so shorter rows still work. They give billing data, signature, two VAT
                        // sums converted by MathImpl, adult, child and infant counts and a debitor
                        // number, each skipped when null or zero.
                        if (item.size() >= 36 && item.get(35) != null)
                            t.setBillingdata(StringEscapeUtils.escapeXml((String) item.get(35)));
                        if (item.size() >= 37 && item.get(36) != null)
                            t.setSignature(StringEscapeUtils.escapeXml((String) item.get(36)));
                        if (item.size() >= 38 && item.get(37) != null && ((Long) item.get(37)).longValue() != 0)
                            t.setVat1Sum(MathImpl.getInstance().convert(appctx, (Long) item.get(37)));
                        if (item.size() >= 39 && item.get(38) != null && ((Long) item.get(38)).longValue() != 0)
                            t.setVat2Sum(MathImpl.getInstance().convert(appctx, (Long) item.get(38)));
                        if (item.size() >= 40 && item.get(39) != null && ((Integer) item.get(39)).intValue() != 0)
                            t.setNbrAdults((Integer) item.get(39));
                        if (item.size() >= 41 && item.get(40) != null && ((Integer) item.get(40)).intValue() != 0)
                            t.setNbrChildren((Integer) item.get(40));
                        if (item.size() >= 42 && item.get(41) != null && ((Integer) item.get(41)).intValue() != 0)
                            t.setNbrInfants((Integer) item.get(41));
                        if (item.size() >= 43 && item.get(42) != null && ((Integer) item.get(42)).intValue() != 0)
                            t.setDebitorNumber((Integer) item.get(42));

                        r.getTableOrArticleOrFinance().add(t);
                        // The written table becomes the current one, so following rows of the same
                        // table attach to it without a new entry.
                        runningTableId = (Long) item.get(9);
                    }
                    // A non-zero article number at column 22 makes the row an article entry; zero
                    // or null makes it a finance entry.
                    if (getInt(item, 22) != 0) {
                        a = factory.createRevenuetypeArticle();
                        if (includeTables) {
                            a.setTableid((Long) item.get(9));
                        }
                        // The parent id at column 33 is written only when non-zero, and the table
                        // id at column 9 only when tables are included.
                        if (item.get(33) != null && ((Long) item.get(33)).longValue() != 0)
                            a.setParentid((Long) item.get(33));
                        a.setId((Long) item.get(10));
                        // getInt turns null columns into 0, so absent terminal, waiter, site and
                        // similar references are written as 0.
                        a.setTerminal(getInt(item, 11));
                        a.setWaiter(getInt(item, 12));
                        a.setWaiterperson(getInt(item, 13));
                        a.setMasterwaiter(getInt(item, 14));
                        a.setMasterwaiterperson(getInt(item, 15));
                        a.setWaiterteam(getInt(item, 16));
                        a.setSite(getInt(item, 17));
                        a.setSituation(getInt(item, 18));
                        a.setMenucard(getInt(item, 19));
                        a.setVat(getInt(item, 20));
                        a.setFinance(getInt(item, 21));
                        a.setArticle(getInt(item, 22));
                        if (getLong(item, 23) != 0)
                            a.setParent(getLong(item, 23));
                        a.setPricelevel(getInt(item, 24));
                        a.setSortorder(getInt(item, 25));
                        // The article signature at column 26 is copied without escaping, and the
                        // book time at 27 must be a Date.
                        a.setSignature((String) item.get(26));
                        cal.setTime(new Date(((Date) item.get(27)).getTime()));
                        a.setBookdatetime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        // The count is a BigDecimal whose longValue drops any fraction, so 2.75
                        // becomes 2.
                        a.setCount(((BigDecimal) item.get(28)).longValue());
                        // Amount and price per unit are Long values and the balance a BigDecimal
                        // reduced to a long; all three are converted by MathImpl with the caller's
                        // context.
                        a.setAmount(MathImpl.getInstance().convert(appctx, (Long) item.get(29)));
                        a.setPriceperunit(MathImpl.getInstance().convert(appctx, (Long) item.get(30)));
                        a.setBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(((BigDecimal) item.get(31)).longValue())));
                        // Additional info is written only when it starts with a base64 PNG or
                        // plain-text data URI prefix; any other value is dropped.
                        if (item.get(32) != null) {
                            String addinfo = "" + item.get(32);
                            if (addinfo.startsWith("data:image/png;base64,") || addinfo.startsWith("data:text/plain;base64,")) {
                                a.setAddinfo(StringEscapeUtils.escapeXml(addinfo));
                            }
                        }
                        // The article name at 34 and the captive supply at 43 are read only when
                        // the row has at least 35 or 44 columns respectively.
                        if (item.size() >= 35)
                            a.setArticlename(StringEscapeUtils.escapeXml((String) item.get(34)));
                        if (item.size() >= 44)
                          a.setCaptiveSupply(getInt(item, 43));
                        r.getTableOrArticleOrFinance().add(a);
                    } else {
                        // Finance entries use the same identity, terminal and staff columns but
                        // carry no VAT, article, count, amount or price per unit.
                        f = factory.createRevenuetypeFinance();
                        if (includeTables) {
                            f.setTableid((Long) item.get(9));
                        }
                        if (item.get(33) != null && ((Long) item.get(33)).longValue() != 0)
                            f.setParentid((Long) item.get(33));
                        f.setId((Long) item.get(10));
                        f.setTerminal(getInt(item, 11));
                        f.setWaiter(getInt(item, 12));
                        f.setWaiterperson(getInt(item, 13));
                        f.setMasterwaiter(getInt(item, 14));
                        f.setMasterwaiterperson(getInt(item, 15));
                        f.setWaiterteam(getInt(item, 16));
                        f.setSite(getInt(item, 17));
                        f.setSituation(getInt(item, 18));
                        f.setMenucard(getInt(item, 19));
                        f.setFinance(getInt(item, 21));
                        if (item.size() >= 35)
                            f.setFinancename(StringEscapeUtils.escapeXml((String) item.get(34)));
                        // The signature at column 26 is written for every finance number except 20
                        // and 21.
                        if (!(getInt(item, 21) == 20) && !(getInt(item, 21) == 21))
                            f.setSignature((String) item.get(26));
                        cal.setTime(new Date(((Date) item.get(27)).getTime()));
                        f.setBookdatetime(ReplicationHandler.datetypeFactory.newXMLGregorianCalendar(cal));
                        // The finance balance is converted the same way as the article balance,
                        // from a BigDecimal reduced to a long.
                        f.setBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(((BigDecimal) item.get(31)).longValue())));
                        if (item.get(32) != null) {
                            String addinfo = "" + item.get(32);
                            if (addinfo.startsWith("data:image/png;base64,") || addinfo.startsWith("data:text/plain;base64,")) {
                                f.setAddinfo(StringEscapeUtils.escapeXml(addinfo));
                            }
                        }
                        r.getTableOrArticleOrFinance().add(f);
                    }
                }
            }
        }
        // Marshalling happens once, after every section has been added to the data element.
        byte[] marshalled = marshal(replication);
        // the document may hold user passwords, so only its size is logged
        System.out.println("ToXml: " + marshalled.length + " bytes");
        return marshalled;
    }





  /**
   * A null column reads as 0; a non-null value must be an Integer, so a Long in that column raises
   * ClassCastException.
   */
  public int getInt(List<Object> item, int nbr) {
    return item.get(nbr) != null ? ((Integer) item.get(nbr)).intValue() : 0;
  }

  /**
   * The Long counterpart of getInt: null reads as 0, and other values must be Long objects.
   */
  public long getLong(List<Object> item, int nbr) {
    return item.get(nbr) != null ? ((Long) item.get(nbr)).longValue() : 0L;
  }

  @SuppressWarnings("unchecked")
  private void mapArticlesToXml(ApplicationContext appctx, List<List<Object>> items, Data data) {

    // Article rows are read as 0 number, 2 name, 3 active, 4 description, 5 image, 6 function, 7
    // to 18 optional texts, 19 and 20 minus price and locked, 21 to 25 quantity control, 26 to 28
    // meccode, detail category and finance type, 29 and 30 sort order and price level, 31 lookup
    // meccodes, 32 and 33 two optional flags, 34 to 36 colour and the two number fields, and 37
    // the price sub-rows.
    for (List<Object> item : items) {
      Article elem = factory.createArticle();
      // The element joins the data list before its fields are filled; the list holds the same
      // object, so later settings still reach the document.
      data.getArticle().add(elem);
      elem.setNumber(Integer.valueOf((String)item.get(0)));
      elem.setName(StringEscapeUtils.escapeXml((String)item.get(2)));
      elem.setActive("Y".equals(item.get(3)));
      elem.setDescription(StringEscapeUtils.escapeXml((String)item.get(4)));
      elem.setImage(StringEscapeUtils.escapeXml((String)item.get(5)));
      elem.setFunction(((String)item.get(6)));

      // Optional texts are set only when not blank, so an empty name 1 leaves the element without
      // that field; the values that are set are escaped.
      if (StringUtils.trimToNull((String)item.get(7)) != null)
        elem.setName1(StringEscapeUtils.escapeXml((String)item.get(7)));
      if (StringUtils.trimToNull((String)item.get(8)) != null)
        elem.setName2(StringEscapeUtils.escapeXml((String)item.get(8)));
      if (StringUtils.trimToNull((String)item.get(9)) != null)
        elem.setName3(StringEscapeUtils.escapeXml((String)item.get(9)));
      if (StringUtils.trimToNull((String)item.get(10)) != null)
        elem.setName4(StringEscapeUtils.escapeXml((String)item.get(10)));
      if (StringUtils.trimToNull((String)item.get(11)) != null)
        elem.setName5(StringEscapeUtils.escapeXml((String)item.get(11)));
      if (StringUtils.trimToNull((String)item.get(12)) != null)
        elem.setDescription1(StringEscapeUtils.escapeXml((String)item.get(12)));
      if (StringUtils.trimToNull((String)item.get(13)) != null)
        elem.setDescription2(StringEscapeUtils.escapeXml((String)item.get(13)));
      if (StringUtils.trimToNull((String)item.get(14)) != null)
        elem.setDescription3(StringEscapeUtils.escapeXml((String)item.get(14)));
      if (StringUtils.trimToNull((String)item.get(15)) != null)
        elem.setDescription4(StringEscapeUtils.escapeXml((String)item.get(15)));
      if (StringUtils.trimToNull((String)item.get(16)) != null)
        elem.setDescription5(StringEscapeUtils.escapeXml((String)item.get(16)));
      if (StringUtils.trimToNull((String)item.get(17)) != null)
        elem.setDisplayname(StringEscapeUtils.escapeXml((String)item.get(17)));
      if (StringUtils.trimToNull((String)item.get(18)) != null)
        elem.setInstructions(StringEscapeUtils.escapeXml((String)item.get(18)));

      elem.setMinusprice("Y".equals(item.get(19)));
      elem.setLocked("Y".equals(item.get(20)));

      // Quantity control is created only when column 21 is "Y", so its active flag is true
      // whenever it is written; the three quantities at 22, 23 and 25 must be Long objects and go
      // through MathImpl.
      if ("Y".equals(item.get(21))) {
        Article.Quantitycontrol qc = factory.createArticleQuantitycontrol();
        elem.setQuantitycontrol(qc);
        qc.setActive("Y".equals(item.get(21)));
        qc.setCurrentquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(22)));
        qc.setNotificationquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(23)));
        qc.setUsestandard("Y".equals(item.get(24)));
        qc.setStandardquantity(MathImpl.getInstance().convert(appctx, (Long)item.get(25)));
      }

      // Meccode, detail category and finance type are required and parsed from strings; sort order
      // and price level are skipped when blank.
      elem.setMeccode(Integer.valueOf((String)item.get(26)));
      elem.setDetailcategory(Integer.valueOf((String)item.get(27)));
      elem.setFinancetype(Integer.valueOf((String)item.get(28)));

      if (StringUtils.trimToNull((String)item.get(29)) != null)
        elem.setSortorder(StringUtils.trimToNull((String)item.get(29)) != null ? Integer.valueOf((String)item.get(29)) : null);
      if (StringUtils.trimToNull((String)item.get(30)) != null)
        elem.setPricelevel(StringUtils.trimToNull((String)item.get(30)) != null ? Integer.valueOf((String)item.get(30)) : null);

      // Column 31 must be a non-null list of Integer meccode numbers, each added as a lookup
      // meccode.
      for (Integer mec : (List<Integer>)item.get(31))
        elem.getLookupmeccode().add(mec);

      // These flags are set only when their column has text: "Y" gives true, any other text gives
      // false, and blank leaves the flag absent.
      if (StringUtils.trimToNull((String)item.get(32)) != null)
        elem.setAlwaysssplit("Y".equals(item.get(32)));
      if (StringUtils.trimToNull((String)item.get(33)) != null)
        elem.setNegativetender("Y".equals(item.get(33)));

      if (StringUtils.trimToNull((String)item.get(34)) != null)
        elem.setColor((String)item.get(34));
      if (StringUtils.trimToNull((String)item.get(35)) != null)
        elem.setNumber1((String)item.get(35));
      if (StringUtils.trimToNull((String)item.get(36)) != null)
        elem.setNumber2((String)item.get(36));

      // Every article gets a price objects element, even when the sub-row list at column 37 is
      // empty.
      Article.Priceobjects pricelist = factory.createArticlePriceobjects();
      elem.setPriceobjects(pricelist);
      for (List<Object> price : (List<List<Object>>)item.get(37)) {
        Articleprice obj = factory.createArticleprice();
        pricelist.getPrice().add(obj);

        // Price sub-rows here are read as 0 site, 1 menu card, 2 active, 3 to 22 prices 1 to 20,
        // 23 price per unit, 24 fixed price, 25 to 44 ddmappings, 45 to 50 six flags, 51 to 53
        // three times, 54 rabattable, 55 to 57 ddmode, 58 to 60 VAT and stock references, 61 to 72
        // bons, 73 provision free and 74 to 78 the five number lists.
        obj.setSite(Integer.valueOf((String)price.get(0)));
        obj.setMenucard(Integer.valueOf((String)price.get(1)));
        obj.setActive("Y".equals(price.get(2)));
        // Price 1 is always parsed; prices 2 to 20 are skipped only when their text is exactly
        // "0.00", so "4.50" sets 4.5 while "0.0" or "0" is still parsed and set.
        obj.setPrice1(Double.valueOf((String)price.get(3)));

        if (!"0.00".equals(price.get(4)))
          obj.setPrice2(Double.valueOf((String)price.get(4)));
        if (!"0.00".equals(price.get(5)))
          obj.setPrice3(Double.valueOf((String)price.get(5)));
        if (!"0.00".equals(price.get(6)))
          obj.setPrice4(Double.valueOf((String)price.get(6)));
        if (!"0.00".equals(price.get(7)))
          obj.setPrice5(Double.valueOf((String)price.get(7)));
        if (!"0.00".equals(price.get(8)))
          obj.setPrice6(Double.valueOf((String)price.get(8)));
        if (!"0.00".equals(price.get(9)))
          obj.setPrice7(Double.valueOf((String)price.get(9)));
        if (!"0.00".equals(price.get(10)))
          obj.setPrice8(Double.valueOf((String)price.get(10)));
        if (!"0.00".equals(price.get(11)))
          obj.setPrice9(Double.valueOf((String)price.get(11)));
        if (!"0.00".equals(price.get(12)))
          obj.setPrice10(Double.valueOf((String)price.get(12)));

        if (!"0.00".equals(price.get(13)))
          obj.setPrice11(Double.valueOf((String)price.get(13)));
        if (!"0.00".equals(price.get(14)))
          obj.setPrice12(Double.valueOf((String)price.get(14)));
        if (!"0.00".equals(price.get(15)))
          obj.setPrice13(Double.valueOf((String)price.get(15)));
        if (!"0.00".equals(price.get(16)))
          obj.setPrice14(Double.valueOf((String)price.get(16)));
        if (!"0.00".equals(price.get(17)))
          obj.setPrice15(Double.valueOf((String)price.get(17)));
        if (!"0.00".equals(price.get(18)))
          obj.setPrice16(Double.valueOf((String)price.get(18)));
        if (!"0.00".equals(price.get(19)))
          obj.setPrice17(Double.valueOf((String)price.get(19)));
        if (!"0.00".equals(price.get(20)))
          obj.setPrice18(Double.valueOf((String)price.get(20)));
        if (!"0.00".equals(price.get(21)))
          obj.setPrice19(Double.valueOf((String)price.get(21)));
        if (!"0.00".equals(price.get(22)))
          obj.setPrice20(Double.valueOf((String)price.get(22)));

        // Price per unit and fixed price are required decimal strings and parsed unconditionally.
        obj.setPriceperunit(Double.valueOf((String)price.get(23)));
        obj.setFixedprice(Double.valueOf((String)price.get(24)));

        // Each ddmapping column must hold a non-null string; an empty string leaves that mapping
        // unset.
        if (!((String)price.get(25)).isEmpty())
          obj.setDdmapping1((String)price.get(25));
        if (!((String)price.get(26)).isEmpty())
          obj.setDdmapping2((String)price.get(26));
        if (!((String)price.get(27)).isEmpty())
          obj.setDdmapping3((String)price.get(27));
        if (!((String)price.get(28)).isEmpty())
          obj.setDdmapping4((String)price.get(28));
        if (!((String)price.get(29)).isEmpty())
          obj.setDdmapping5((String)price.get(29));

        if (!((String)price.get(30)).isEmpty())
          obj.setDdmapping6((String)price.get(30));
        if (!((String)price.get(31)).isEmpty())
          obj.setDdmapping7((String)price.get(31));
        if (!((String)price.get(32)).isEmpty())
          obj.setDdmapping8((String)price.get(32));
        if (!((String)price.get(33)).isEmpty())
          obj.setDdmapping9((String)price.get(33));
        if (!((String)price.get(34)).isEmpty())
          obj.setDdmapping10((String)price.get(34));

        if (!((String)price.get(35)).isEmpty())
          obj.setDdmapping11((String)price.get(35));
        if (!((String)price.get(36)).isEmpty())
          obj.setDdmapping12((String)price.get(36));
        if (!((String)price.get(37)).isEmpty())
          obj.setDdmapping13((String)price.get(37));
        if (!((String)price.get(38)).isEmpty())
          obj.setDdmapping14((String)price.get(38));
        if (!((String)price.get(39)).isEmpty())
          obj.setDdmapping15((String)price.get(39));

        if (!((String)price.get(40)).isEmpty())
          obj.setDdmapping16((String)price.get(40));
        if (!((String)price.get(41)).isEmpty())
          obj.setDdmapping17((String)price.get(41));
        if (!((String)price.get(42)).isEmpty())
          obj.setDdmapping18((String)price.get(42));
        if (!((String)price.get(43)).isEmpty())
          obj.setDdmapping19((String)price.get(43));
        if (!((String)price.get(44)).isEmpty())
          obj.setDdmapping20((String)price.get(44));

        // These six flags are true only for "Y"; any other value, null included, gives false.
        obj.setOpenprice("Y".equals(price.get(45)));
        obj.setWeightingarticle("Y".equals(price.get(46)));
        obj.setWithfax("Y".equals(price.get(47)));
        obj.setShowtenders("Y".equals(price.get(48)));
        obj.setCancellationreason("Y".equals(price.get(49)));
        obj.setPrintonhold("Y".equals(price.get(50)));

        // getInteger turns a null or unparsable time into 0 rather than failing.
        obj.setPreparationtime(getInteger(price, 51));
        obj.setBondelay(getInteger(price, 52));
        obj.setControllingtime(getInteger(price, 53));

        obj.setRabattable("Y".equals(price.get(54)));

        // A mode of "NONE" means no ddmode element; otherwise the dispenser and tapster are parsed
        // when present and left null when not.
        if (!"NONE".equals(price.get(55))) {
          Articleprice.Ddmode dd = factory.createArticlepriceDdmode();
          obj.setDdmode(dd);
          dd.setMode((String)price.get(55));
          dd.setDrinkdispenser(price.get(56) != null ? Integer.valueOf((String)price.get(56)) : null);
          dd.setTapster(price.get(57) != null ? Integer.valueOf((String)price.get(57)) : null);
        }

        // VAT 1, VAT 2 and the stock article are optional numbers parsed from strings and set to
        // null when absent.
        obj.setVat1(price.get(58) != null ? Integer.valueOf((String)price.get(58)) : null);
        obj.setVat2(price.get(59) != null ? Integer.valueOf((String)price.get(59)) : null);
        obj.setStockarticle(price.get(60) != null ? Integer.valueOf((String)price.get(60)) : null);

        // A bons element is attached to every price, even when all twelve bon columns are null.
        Articleprice.Bons bons = factory.createArticlepriceBons();
        obj.setBons(bons);

        // In each bon pair the plain bon wins: with "3" at 61 and "7" at 62 only bon 1 = 3 is set,
        // and the vbon is used only when the bon is null.
        if (price.get(61) != null || price.get(62) != null)
          if (price.get(61) != null)
            bons.setBon1(Integer.valueOf((String)price.get(61)));
          else
            bons.setVbon1(Integer.valueOf((String)price.get(62)));
        if (price.get(63) != null || price.get(64) != null)
          if (price.get(63) != null)
            bons.setBon2(Integer.valueOf((String)price.get(63)));
          else
            bons.setVbon2(Integer.valueOf((String)price.get(64)));
        if (price.get(65) != null || price.get(66) != null)
          if (price.get(65) != null)
            bons.setBon3(Integer.valueOf((String)price.get(65)));
          else
            bons.setVbon3(Integer.valueOf((String)price.get(66)));
        if (price.get(67) != null || price.get(68) != null)
          if (price.get(67) != null)
            bons.setBon4(Integer.valueOf((String)price.get(67)));
          else
            bons.setVbon4(Integer.valueOf((String)price.get(68)));
        if (price.get(69) != null || price.get(70) != null)
          if (price.get(69) != null)
            bons.setBon5(Integer.valueOf((String)price.get(69)));
          else
            bons.setVbon5(Integer.valueOf((String)price.get(70)));
        // For the course bon pair the later column decides: a value at 72 sets the course bon, and
        // column 71 sets the vcourse bon only when 72 is null.
        if (price.get(71) != null || price.get(72) != null)
          if (price.get(72) != null)
            bons.setCourseBon(Integer.valueOf((String)price.get(72)));
          else
            bons.setVcourseBon(Integer.valueOf((String)price.get(71)));

        // Provision free sits at column 73, after the bons, and is true only for "Y".
        obj.setProvisionfree("Y".equals(price.get(73)));

        // Each number list is optional; its element is created only for a non-empty list, and
        // every entry must be a decimal string.
        List<String> tags = (List<String>)price.get(74);
        if (tags != null && !tags.isEmpty()) {
          Articleprice.Tags t = factory.createArticlepriceTags();
          obj.setTags(t);

          for (String tag : tags)
            t.getTag().add(Integer.valueOf(tag));
        }

        List<String> tenders = (List<String>)price.get(75);
        if (tenders != null && !tenders.isEmpty()) {
          Articleprice.Tenders t = factory.createArticlepriceTenders();
          obj.setTenders(t);

          for (String tender : tenders)
            t.getArticle().add(Integer.valueOf(tender));
        }

        List<String> chainarticles = (List<String>)price.get(76);
        if (chainarticles != null && !chainarticles.isEmpty()) {
          Articleprice.Chainarticles t = factory.createArticlepriceChainarticles();
          obj.setChainarticles(t);

          for (String chain : chainarticles)
            t.getArticle().add(Integer.valueOf(chain));
        }

        List<String> tendermecs = (List<String>)price.get(77);
        if (tendermecs != null && !tendermecs.isEmpty()) {
          Articleprice.Tendermecs t = factory.createArticlepriceTendermecs();
          obj.setTendermecs(t);

          for (String chain : tendermecs)
            t.getMec().add(Integer.valueOf(chain));
        }

        List<String> tenderexclusions = (List<String>)price.get(78);
        if (tenderexclusions != null && !tenderexclusions.isEmpty()) {
          Articleprice.Tenderexclusions t = factory.createArticlepriceTenderexclusions();
          obj.setTenderexclusions(t);

          for (String tender : tenderexclusions)
            t.getArticle().add(Integer.valueOf(tender));
        }
      }
    }
  }

  /**
   * Any failure, whether a null or non-numeric value, a non-string object or an index past the end
   * of the row, yields 0.
   */
  public Integer getInteger(List<Object> price, int idx) {
    try {
      return Integer.valueOf((String)price.get(idx));
    } catch (Exception exc) {
    }
    return 0;
  }

  // Resizes the image to a PNG data URI; JPEG data URIs and failures yield null.
  private String adaptImage(String image) {
    // The test admits any non-blank value that does not start with the JPEG data URI prefix, so
    // PNG data URIs and values without a data URI prefix both pass.
    if (StringUtils.trimToNull(image) != null
        && (image.startsWith("data:image/png;base64,") || !image.startsWith("data:image/jpeg;base64,")))
      try {
        // Only the text after ";base64," is decoded; when that marker is absent, substringAfter
        // returns an empty string.
        String data = StringUtils.substringAfter(image, ";base64,");
        byte[] bytes = Base64.decode(data);
        // The decoded bytes are passed to ImageTool for resizing; a null result from it ends with
        // a null image.
        bytes = ImageTool.getInstance().resize(new ByteArrayInputStream(bytes), 200, 150, 4, 3);
        if (bytes == null)
          return null;
        // The resized bytes are re-encoded and always labelled as a PNG data URI, whatever format
        // the input had.
        return "data:image/png;base64," + Base64.encodeBytes(bytes);
      } catch (IOException e) {
      }
    // Blank inputs, JPEG data URIs and IOExceptions from decoding or resizing all end here with
    // null.
    return null;
  }

}

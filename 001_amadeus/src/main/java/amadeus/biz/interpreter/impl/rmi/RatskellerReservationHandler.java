/*
 * Answers reservation requests that arrive as command payloads. handleReservationRequest turns the
 * payload into text with readCommandObject, takes the text between the first <action> and
 * </action> tags, and runs one of four branches (status, details, reservation, debitor); these
 * read or write reservations, table headers, table lines and debitors through the persistence
 * session. Every branch reports by appending Dataset entries to one Section, which is returned
 * inside a single success Result, and an unknown or missing action returns that Section empty. The
 * request is scanned by substring matching, not an XML parser. setDebitor commits and reopens the
 * session's transaction while it creates linked records.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.Debitor;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.impl.DebitorManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.address.PostalAddress;
import amadeus.crm.address.dao.PostalAddressDao;
import amadeus.crm.definitions.Country;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationStatus;
import amadeus.reservation.impl.ReservationImpl;
import amadeus.reservation.impl.ReservationManagerImpl;
import amadeus.tools.MathImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;

/**
 * Stateless per request apart from the shared date formatter and XML datatype factory, so one
 * instance serves every caller through getInstance.
 */
public final class RatskellerReservationHandler
{

	/**
	 * Built during class initialization, so a failure to obtain the DatatypeFactory in the
	 * constructor surfaces as an ExceptionInInitializerError on first use of the class.
	 */
	private static final RatskellerReservationHandler INSTANCE = new RatskellerReservationHandler();

	/**
	 * Private so that INSTANCE stays the only object; both fields set here are reused by every
	 * call to handleReservationRequest.
	 */
	private RatskellerReservationHandler()
	{
		try
		{
			// Created once and kept, because every details response with a document number needs
			// it to build an XMLGregorianCalendar.
			datetypeFactoryInstance = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			throw new IllegalStateException("Exception while obtaining DatatypeFactory instance", e);
		}
		// The pattern yields a timezone-free xs:dateTime lexical form such as 2020-01-31T18:05:00,
		// which newXMLGregorianCalendar can parse directly; SimpleDateFormat is not thread-safe,
		// so every use of this shared field must hold its lock.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static RatskellerReservationHandler getInstance()
	{
		return INSTANCE;
	}

	private final ConvenienceObjectFactory	factory	= ConvenienceObjectFactory.INSTANCE;
	private DatatypeFactory			datetypeFactoryInstance		= null;
	private final SimpleDateFormat	sdf;

	/**
	 * Each branch works only on rows whose organization, source system (the device category name)
	 * and source id (the device id as text) match the caller's, so two devices that use the same
	 * reservation code never see each other's data.
	 */
	public Result[] handleReservationRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice device)
	{
		// the section to put the systems' and the amadeus' responses in
		Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
		try
		{
			// readCommandObject returns either a string or null, so the cast cannot fail; a null
			// leaves action null and no branch runs.
			String xml = (String) readCommandObject(command.getXml());
			/*
			 * the request operation ones of status, reservation,
			 * details, debitor
			 */
			String action = xml != null ? StringUtils.substringBetween(xml, "<action>", "</action>") : null;
			// Matching ignores case, so "STATUS" and "Status" both select this branch; only the
			// first <action> element in the text counts.
			if ("status".equalsIgnoreCase(action))
			{
				// An empty or whitespace-only <id> element becomes null here and selects the list
				// of today's reservations instead of a single one.
				String id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "<id>", "</id>"));
				List<Object[]> list;
				if (id == null)
				{
					// Subtracting the remainder of the epoch milliseconds truncates to midnight
					// UTC, not local midnight: for now = 90,000,000 (25 hours after the epoch) the
					// remainder is 3,600,000 and the cut-off becomes 86,400,000. Reservations
					// starting after that instant are listed.
					long now = System.currentTimeMillis();
					now -= now % (24 * 60 * 60 * 1000L); // remove all to the day-accuracy
					list = appctx.getPersistencySession().createNativeQuery(//
                         "SELECT code, reservation_status, table_number FROM Reservations WHERE " //
					                                                            + "organization_id = :orgId AND start > :start AND " //
					                                                            + "source_system = :srcsys AND source_id = :srcid")//
					.setParameter("orgId", appctx.getOrganizationId())//
					.setParameter("start", new Date(now))//
					.setParameter("srcsys", device.getCategory().name())//
					.setParameter("srcid", String.valueOf(device.getId()))//
					.list(); //
				}
				else
					// select
					// the
					// actual
					// state
					// of
					// a
					// reservation
					list = appctx.getPersistencySession().createNativeQuery(//
                 "SELECT code, reservation_status, table_number FROM Reservations WHERE " //
					                                                            + "organization_id = :orgId AND code = :id AND " //
					                                                            + "source_system = :srcsys AND source_id = :srcid")//
					.setParameter("orgId", appctx.getOrganizationId())//
					.setParameter("id", id)//
					.setParameter("srcsys", device.getCategory().name())//
					.setParameter("srcid", String.valueOf(device.getId()))//
					.list();
				// Each row is code, reservation_status, table_number in the order of the SELECT,
				// so the indexes below depend on that column order.
				for (Object[] res : list)
				{
					// <dataset id = reservation.code, status = reservation_status,
					// =table_number>
					Dataset dataset = factory.createDataset();
					remoteMethodInvocation.getDataset().add(dataset);
					dataset.setId((String) res[0]);
					dataset.setStatus((String) res[1]);
					// A blank or missing table number is left out of the dataset rather than sent
					// as an empty value.
					if (StringUtils.trimToNull((String) res[2]) != null)
						dataset.setTable((String) res[2]);
				}
			}
			else if ("details".equalsIgnoreCase(action))
			{
				// The id may be null here; the load below then decides, and a null id ends in an
				// INVALID dataset whose id is null.
				String id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "<id>", "</id>"));
				// A null return is treated as "no such reservation for this device" and answered
				// with status INVALID further down.
				Reservation res = ReservationManagerImpl.getInstance().load(appctx, id, device.getCategory().name(), device.getId());
				if (res != null)
				{ // select
					// the
					// details
					// of a
					// valid
					// reservation
					List<BigInteger> tables = appctx.getPersistencySession().createNativeQuery(//
                             "SELECT tableheaders.id FROM TableHeaders tableheaders INNER JOIN Reservations reservations ON "//
					+ "(tableheaders.reservation_id = reservations.id) AND (tableheaders.organization_id = reservations.organization_id) "//
					+ "WHERE (reservations.code = :code) AND (reservations.source_system = :srcSys) AND (reservations.source_id = :srcId) AND (reservations.organization_id = :orgId)")//
					.setParameter("orgId", appctx.getOrganizationId())//
					.setParameter("srcSys", device.getCategory().name())//
					.setParameter("srcId", String.valueOf(device.getId()))//
					.setParameter("code", id)//
					.list(); //
					// Tracks whether a full reservation dataset with table data was written; if
					// not, a reservation-only dataset is added after this block so the caller
					// always receives one reservation entry.
					boolean found = false;
					if (!tables.isEmpty())
					{ // if
						// there's
						// a
						// table
						// on
						// reservation...
						long table_id = tables.get(0).longValue();
						// Only the first table header id from the native query is used; it is
						// reloaded as an entity so its waiter team and table lines can be reached,
						// and the query is marked cacheable for repeated lookups.
						TableHeader table = (TableHeader) appctx.getPersistencySession().createQuery("from TableHeader where organization_id = :organizationId and id = :tableId")//
						.setParameter("organizationId", appctx.getOrganization().getId())//
						.setParameter("tableId", table_id)//
						.setCacheable(true)//
						.setCacheMode(CacheMode.NORMAL)//
						.uniqueResult();

						if (table != null) // and
											   // there's a
											   // table
											   // header...
						{
							found = true;
							// &<dataset type=reservation, id =
							// reservation.code, status
							// =
							// reservation_status,
							// table = table_number
							Dataset dataset = factory.createDataset();
							remoteMethodInvocation.getDataset().add(dataset);
							dataset.setType("reservation");
							dataset.setId(res.getCode());
							dataset.setStatus(res.getStatus().name());
							dataset.setTable(table.getTableNumber());
							// A document number of 0 means no document has been issued, so neither
							// the document number nor its date is sent.
							if (table.getDocumentNumber() != 0)
							{
								dataset.setDocument(table.getDocumentNumber());
								if (null != datetypeFactoryInstance)
									synchronized (sdf)
									{
										// The date is formatted to text and parsed back into an
										// XMLGregorianCalendar; the lock on sdf keeps concurrent
										// requests from corrupting the shared formatter.
										dataset.setDatetime(datetypeFactoryInstance.newXMLGregorianCalendar(sdf.format(table.getDocumentDate())));
									}
							}
							// Guest counts are sent only when positive, so a 0 is simply absent
							// from the dataset.
							if (table.getNumberOfAdults() > 0)
								dataset.setNbrAdults(table.getNumberOfAdults());
							if (table.getNumberOfKids() > 0)
								dataset.setNbrKids(table.getNumberOfKids());
							if (table.getNumberOfInfants() > 0)
								dataset.setNbrInfants(table.getNumberOfInfants());

							// A referenced object whose id is 0 is treated the same as a missing
							// one; the same test guards every optional reference below.
							if (table.getWaiterTeam() != null && table.getWaiterTeam().getId() != 0)
							{
								// &<dataset type=waiterteam, >
								dataset = factory.createDataset();
								remoteMethodInvocation.getDataset().add(dataset);
								dataset.setType("waiterteam");
								dataset.setVarName(table.getWaiterTeam().getName());
								dataset.setNumber(table.getWaiterTeam().getNumber());
							}
							// Loads every line of this table, then lets the compression manager
							// merge them; only the returned array is reported, and a null return
							// adds no line datasets.
							List<TableData> data = appctx.getPersistencySession().createQuery(//
                           "FROM TableData WHERE organization_id = :orgId AND tableheader_id = :tableId")//
							.setParameter("orgId", appctx.getOrganizationId())//
							.setParameter("tableId", table.getId())//
							.list();
							TableData[] compressed = CompressionManagerImpl.getInstance().getCompressedData(appctx,
							data.toArray(new TableData[data.size()]));
							if (compressed != null)
								for (TableData td : compressed)
								{
									// <dataset type=article,
									// ... >
									if (td.getArticle() != null && td.getArticle().getId() != 0)
									{
										// Lines with a real article become "article" datasets
										// carrying the article and its detail category, category
										// and gross category, which are read without null checks.
										dataset = factory.createDataset();
										remoteMethodInvocation.getDataset().add(dataset);
										dataset.setType("article");
										dataset.setSalesarticleName(td.getArticle().getName());
										dataset.setSalesarticleNumber(td.getArticle().getNumber());
										dataset.setSalesarticleCount(td.getCount());
										// Amounts are stored as long values; toFloat converts them
										// with MathImpl and formats the result with the
										// organization's floating-point format, so these fields
										// are text.
										dataset.setSalesarticlePriceperunit(toFloat(appctx, td.getPricePerUnit()));
										dataset.setSalesarticleBalance(toFloat(appctx, td.getBalance()));
										dataset.setDatasetId(td.getId());
										if (td.getReferenceId() != null)
											dataset.setParentId(td.getReferenceId());
										dataset.setDetailcategoryName(td.getArticle().getDetailCategory().getName());
										dataset.setDetailcategoryNumber(td.getArticle().getDetailCategory().getNumber());
										dataset.setCategoryName(td.getArticle().getDetailCategory().getCategory().getName());
										dataset.setCategoryNumber(td.getArticle().getDetailCategory().getCategory().getNumber());
										dataset.setGrosscategoryName(td.getArticle().getDetailCategory().getCategory().getGrossCategory().getName());
										dataset.setGrosscategoryNumber(td.getArticle().getDetailCategory().getCategory().getGrossCategory().getNumber());
										// The optional references (site, menu card, price level,
										// sort order, finance type, waiters, VAT) each fill their
										// name and number only when present with a non-zero id.
										if (td.getSite() != null && td.getSite().getId() != 0)
										{
											dataset.setSiteName(td.getSite().getName());
											dataset.setSiteNumber(td.getSite().getNumber());
										}
										if (td.getMenuCard() != null && td.getMenuCard().getId() != 0)
										{
											dataset.setMenucardName(td.getMenuCard().getName());
											dataset.setMenucardNumber(td.getMenuCard().getNumber());
										}
										if (td.getPriceLevel() != null && td.getPriceLevel().getId() != 0)
										{
											dataset.setPricelevelName(td.getPriceLevel().getName());
											dataset.setPricelevelNumber(td.getPriceLevel().getNumber());
										}
										if (td.getSortOrder() != null && td.getSortOrder().getId() != 0)
										{
											dataset.setSortorderName(td.getSortOrder().getName());
											dataset.setSortorderNumber(td.getSortOrder().getNumber());
										}
										if (td.getFinanceType() != null && td.getFinanceType().getId() != 0)
										{
											dataset.setFinanceName(td.getFinanceType().getName());
											dataset.setFinanceNumber(td.getFinanceType().getNumber());
											dataset.setFinancecategoryName(td.getFinanceType().getCategory().getName());
											dataset.setFinancecategoryNumber(td.getFinanceType().getCategory().getNumber());
										}
										if (td.getWaiter() != null && td.getWaiter().getId() != 0)
										{
											dataset.setWaiterName(td.getWaiter().getName());
											dataset.setWaiterNumber(td.getWaiter().getNumber());
										}
										if (td.getMasterWaiter() != null && td.getMasterWaiter().getId() != 0)
										{
											dataset.setMasterwaiterName(td.getMasterWaiter().getName());
											dataset.setMasterwaiterNumber(td.getMasterWaiter().getNumber());
										}
										if (td.getVat() != null && td.getVat().getId() != 0)
										{
											dataset.setVatName(td.getVat().getName());
											dataset.setVatNumber(td.getVat().getNumber());
											// The VAT factor is sent as a Float rather than
											// formatted text, unlike the price and balance of the
											// article.
											dataset.setVatFactor(Float.valueOf((float) MathImpl.getInstance().convert(appctx, td.getVat().getFactor())));
										}
									}
									// <dataset type=finance,
									// ... >
									else
									{
										// Every line without an article is reported as a "finance"
										// dataset, built from its finance type and its balance
										// converted to a Float.
										dataset = factory.createDataset();
										remoteMethodInvocation.getDataset().add(dataset);
										dataset.setType("finance");
										dataset.setFinanceName(td.getFinanceType().getName());
										dataset.setFinanceNumber(td.getFinanceType().getNumber());
										dataset.setFinancecategoryName(td.getFinanceType().getCategory().getName());
										dataset.setFinancecategoryNumber(td.getFinanceType().getCategory().getNumber());
										dataset.setFinanceBalance(Float.valueOf((float) MathImpl.getInstance().convert(appctx, td.getBalance())));
										if (td.getWaiter() != null && td.getWaiter().getId() != 0)
										{
											dataset.setWaiterName(td.getWaiter().getName());
											dataset.setWaiterNumber(td.getWaiter().getNumber());
										}
										if (td.getMasterWaiter() != null && td.getMasterWaiter().getId() != 0)
										{
											dataset.setMasterwaiterName(td.getMasterWaiter().getName());
											dataset.setMasterwaiterNumber(td.getMasterWaiter().getNumber());
										}
									}
								}
						}
					}
					if (!found)
					{
						// no table on reservation: report the reservation only
						Dataset dataset = factory.createDataset();
						remoteMethodInvocation.getDataset().add(dataset);
						dataset.setType("reservation");
						dataset.setId(res.getCode());
						dataset.setStatus(res.getStatus().name());
					}
				}
				else
				{
					// if there's no such reservation...
					Dataset dataset = factory.createDataset();
					remoteMethodInvocation.getDataset().add(dataset);
					dataset.setType("reservation");
					dataset.setId(id);
					dataset.setStatus("INVALID");
				}
			}
			else if ("reservation".equalsIgnoreCase(action))
			{
				// The id is taken from the first id="..." attribute anywhere in the text, not from
				// an <id> element as in the other branches.
				String id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "id=\"", "\""));
				String res = StringUtils.trimToEmpty(xml);
				ReservationStatus status = null;
				try
				{
					// valueOf needs the exact constant name, case included; a missing tag or an
					// unknown name leaves status null, and the request is then answered INVALID.
					status = ReservationStatus.valueOf(StringUtils.substringBetween(res, "<status>", "</status>"));
				}
				catch (Exception exc)
				{}
				Date start = null;
				try
				{
					// A new local formatter is used here instead of the shared sdf field, so no
					// lock is needed; note that this pattern has a space where the response format
					// has a 'T'.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // =
					// xml´s
					// structure
					start = sdf.parse(StringUtils.substringBetween(res, "<start>", "</start>"));
				}
				catch (Exception exc)
				{}
				// Duration is expected as hours:minutes:seconds; if start is null, the duration is
				// missing, or any part fails to parse, the exception is swallowed and end stays
				// null.
				String duration = StringUtils.trimToNull(StringUtils.substringBetween(res, "<duration>", "</duration>"));
				Date end = null;
				try
				{
					long d = start.getTime();
					String[] params = duration.split(":");
					// For a duration of "01:30:00" this gives 3,600,000 + 1,800,000 + 0 =
					// 5,400,000 ms, so end lies 90 minutes after start.
					d = Long.valueOf(params[0]) * 60 * 60 * 1000 + Long.valueOf(params[1]) * 60 * 1000 + Long.valueOf(params[2]) * 1000;
					end = new Date(start.getTime() + d);
				}
				catch (Exception exc)
				{}
				// The guest counts default to 0 when the tag is missing or is not an integer,
				// because Integer.valueOf throws on null and on bad text.
				Integer nbrAdults = 0;
				try
				{
					nbrAdults = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_adults>", "</nbr_adults>"));
				}
				catch (Exception exc)
				{}
				Integer nbrKids = 0;
				try
				{
					nbrKids = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_kids>", "</nbr_kids>"));
				}
				catch (Exception exc)
				{}
				Integer nbrInfants = 0;
				try
				{
					nbrInfants = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_infants>", "</nbr_infants>"));
				}
				catch (Exception exc)
				{}
				String lastname = StringUtils.trimToNull(StringUtils.substringBetween(res, "<lastname>", "</lastname>"));
				String customer = StringUtils.trimToNull(StringUtils.substringBetween(res, "<customer>", "</customer>"));
				String firstname = StringUtils.trimToNull(StringUtils.substringBetween(res, "<firstname>", "</firstname>"));
				String middlename = StringUtils.trimToNull(StringUtils.substringBetween(res, "<middlename>", "</middlename>"));
				String street = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street>", "</street>"));
				String streetnumber = StringUtils.trimToNull(StringUtils.substringBetween(res, "<streetnumber>", "</streetnumber>"));
				String street2 = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street2>", "</street2>"));
				String street3 = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street3>", "</street3>"));
				String zip = StringUtils.trimToNull(StringUtils.substringBetween(res, "<zip>", "</zip>"));
				String city = StringUtils.trimToNull(StringUtils.substringBetween(res, "<city>", "</city>"));
				String state = StringUtils.trimToNull(StringUtils.substringBetween(res, "<state>", "</state>"));
				String country = StringUtils.trimToNull(StringUtils.substringBetween(res, "<country>", "</country>"));
				Country c = null;
				try
				{
					// Any exception while resolving the country text falls back to GERMANY; c is
					// used only where the country text itself is non-null.
					c = Country.getCountry(country);
				}
				catch (Exception exc)
				{
					c = Country.GERMANY;
				}
				// A reservation is written only with an id, a known status, a parsable start and
				// duration, at least one adult (a missing count is 0) and a last name; otherwise
				// an INVALID dataset is returned.
				if (id != null && status != null && start != null && end != null && nbrAdults != null && nbrAdults != 0 && lastname != null)
				{
					// An existing reservation with this code from the same device is updated in
					// place; otherwise a new one is created, so repeating a request does not
					// duplicate it.
					Reservation r = ReservationManagerImpl.getInstance().load(appctx, id, device.getCategory().name(), device.getId());
					if (r == null)
						r = ReservationManagerImpl.getInstance().makeNew(appctx);
					r.setCode(id);
					r.setStatus(status);
					r.setStartDate(start);
					r.setEndDate(end);
					r.setNbrAdults(nbrAdults);
					r.setNbrKids(nbrKids);
					r.setNbrInfants(nbrInfants);
					r.setSourceSystem(device.getCategory().name());
					r.setSourceId(device.getId());
					((ReservationImpl) r).setDeviceId(device.getId());
					// The customer code becomes the first line of the debitor text, followed by
					// the name and any address lines; see buildDebitorText for the layout.
					StringBuilder debitorText = buildDebitorText(customer, lastname, firstname, middlename, street, streetnumber, street2, street3, zip,
															city, state, country, c);
					r.setDebitorText(StringUtils.trimToNull(debitorText.toString()));
					if (customer != null)
					{
						// The argument order here (lastname, customer, ...) differs from
						// buildDebitorText (customer, lastname, ...); the source id is passed as
						// text and parsed back to an Integer inside setDebitor.
						r.setCustomerId(setDebitor(appctx, lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city,
												state, country, c, r.getSourceSystem(), r.getSourceId() + "").getId());
						ReservationManagerImpl.getInstance().save(appctx, r);
						// <dataset id = reservation.code, status = reservation_status >
						Dataset dataset = factory.createDataset();
						remoteMethodInvocation.getDataset().add(dataset);
						dataset.setId(id);
						dataset.setStatus(status.name());
					}
				}
				else
				{
					// if there´re not all necessary
					// create a dataset with status INVALID
					Dataset dataset = factory.createDataset();
					remoteMethodInvocation.getDataset().add(dataset);
					dataset.setId(id);
					dataset.setStatus("INVALID");
				}
			}
			else if ("debitor".equalsIgnoreCase(action))
			{
				// Requires a customer code, first and last name, street, street number, zip, city
				// and country text; if any is missing no debitor is touched and the reply is
				// INVALID.
				String deb = StringUtils.trimToEmpty(xml);
				String customer = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<customer>", "</customer>"));
				String firstname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<firstname>", "</firstname>"));
				String middlename = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<middlename>", "</middlename>"));
				String lastname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<lastname>", "</lastname>"));
				String street = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street>", "</street>"));
				String streetnumber = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<streetnumber>", "</streetnumber>"));
				String street2 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street2>", "</street2>"));
				String street3 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street3>", "</street3>"));
				String zip = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<zip>", "</zip>"));
				String city = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<city>", "</city>"));
				String state = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<state>", "</state>"));
				String country = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<country>", "</country>"));
				Country c = null;
				try
				{
					c = Country.getCountry(country);
				}
				catch (Exception exc)
				{
					c = Country.GERMANY;
				}
				Debitor debitor = null;
				if (customer != null && firstname != null && lastname != null && street != null && streetnumber != null && zip != null && city != null
						&& country != null)
					debitor = setDebitor(appctx, lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city, state,
										country, c, device.getCategory().name(), device.getId() + "");
				// <dataset id = debitor.code, status = OKAY or INVALID>
				Dataset dataset = factory.createDataset();
				remoteMethodInvocation.getDataset().add(dataset);
				dataset.setId(customer);
				if (debitor != null)
					dataset.setStatus("OKAY");
				else
					dataset.setStatus("INVALID");
			}
		}
		catch (Exception e)
		{
			// The stack trace is printed and the exception rethrown, so a failing request produces
			// no Result and no partly filled section.
			e.printStackTrace();
			throw new IllegalStateException("Exception while handling the reservation request", e);
		}
		// create the result-list with a result that consists of all the datasets
		// ... and return it
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.OKAY.toString());
		sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		// The params carry the command id, the literal "okay" and the section holding every
		// dataset added above.
		sr.setParams(new Object[] { command.getId(), "okay", remoteMethodInvocation });
		return new Result[] { sr };
	}

	/**
	 * Decodes the command payload as MIME Base64 and reads back one serialized object, which the
	 * caller then casts to String. Line breaks in the encoded text are tolerated by the MIME
	 * decoder. A payload that is not valid Base64 throws IllegalArgumentException, which the catch
	 * in handleReservationRequest throws on as a failure.
	 */
	private static Object readCommandObject(String encoded) throws IOException, ClassNotFoundException
	{
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
		// instead of failing on them.
		byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
		InputStream in = new ByteArrayInputStream(bytes);
		// The bytes 0x1f 0x8b are the GZIP signature, so compressed payloads are unpacked
		// transparently and anything else is read as it is.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
			in = new GZIPInputStream(in);
		// resolveClass is called for every class descriptor in the stream and always throws, so a
		// string or a null can be read but any object that carries a class descriptor fails with
		// InvalidClassException.
		ObjectInputStream ois = new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException(desc.getName(), "only text is accepted as command data");
			}
		};
		try
		{
			// Reads only the first object; any bytes after it are ignored.
			return ois.readObject();
		}
		finally
		{
			// Closing the object stream also closes the GZIP and byte streams beneath it.
			ois.close();
		}
	}

	/**
	 * Returns text, not a number: the stored long is converted by MathImpl and then formatted with
	 * the organization's floating-point format.
	 */
	private String toFloat(ApplicationContext appctx, long value)
	{
		double dbl = MathImpl.getInstance().convert(appctx, value);
		return MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(dbl);
	}

	/**
	 * Builds the printable debitor text with CRLF line breaks. For name "C1", firstname "F",
	 * lastname "L", street "S", streetnumber "5", zip "Z", city "T" and a country it gives "C1",
	 * "F L", "S 5", "Z T" and the German country name on separate lines. The last name is always
	 * written.
	 */
	public StringBuilder buildDebitorText(String name, String lastname, String firstname, String middlename, String street, String streetnumber, String street2,
										String street3, String zip, String city, String state, String country, Country c)
	{
		StringBuilder debitorText = new StringBuilder();
		if (name != null)
		{
			debitorText.append(name);
			debitorText.append("\r\n");
		}
		if (firstname != null)
		{
			debitorText.append(firstname + " ");
		}
		if (middlename != null)
		{
			debitorText.append(middlename + " ");
		}
		debitorText.append(lastname);
		// The address block opens only when street, street2, zip, state or country is given; a
		// street number, street3 or city on its own adds nothing, and state only opens the block
		// without being written.
		if (street != null || street2 != null || zip != null || state != null || country != null)
		{
			debitorText.append("\r\n");
			// Street and number share one line, with a space only when both exist, so a lone
			// number gives a line with just the number.
			if (street != null || streetnumber != null)
			{
				if (street != null)
				{
					debitorText.append(street + (streetnumber != null ? " " : ""));
				}
				if (streetnumber != null)
				{
					debitorText.append(streetnumber);
				}
				debitorText.append("\r\n");
			}
			if (street2 != null)
			{
				debitorText.append(street2 + "\r\n");
			}
			if (street3 != null)
			{
				debitorText.append(street3 + "\r\n");
			}
			if (zip != null || city != null)
			{
				if (zip != null)
				{
					debitorText.append(zip + (city != null ? " " : ""));
				}
				if (city != null)
				{
					debitorText.append(city);
				}
				debitorText.append("\r\n");
			}
			// The country name comes from c, which may be the GERMANY fallback when the country
			// text was not recognized, and it is always written in German.
			if (country != null)
			{
				debitorText.append(c.getCountryName(Locale.GERMAN));
			}
		}
		return debitorText;
	}

	/**
	 * Returns the debitor for the source system, source id and customer code, creating it or
	 * updating its person and address from the given fields. sourceId must be numeric text,
	 * because it is parsed with new Integer.
	 */
	private Debitor setDebitor(ApplicationContext appctx, String lastname, String customer, String firstname, String middlename, String street,
							String streetnumber, String street2, String street3, String zip, String city, String state, String country, Country c,
							String sourceSystem, String sourceId)
	{
		// Looks the debitor up by source system, numeric source id and customer code, so the same
		// code from another device yields a separate debitor.
		Debitor debitor = DebitorManagerImpl.getInstance().getDebitor(appctx, sourceSystem, new Integer(sourceId), customer);
		if (debitor == null)
		{
			NaturalPerson person = (NaturalPerson) NaturalPersonDao.getInstance().newInstance(appctx);
			if (firstname != null)
			{
				person.setFirstName(firstname);
			}
			if (middlename != null)
			{
				person.setMiddleName(middlename);
			}
			person.setLastName(lastname);
			// The person's name joins last name, first name, source id and customer code: lastname
			// "L", firstname "F", sourceId "7", customer "C1" give "L F 7.C1".
			person.setName(lastname + (firstname != null ? (" " + firstname) : "") + " " + sourceId + "." + customer);
			NaturalPersonDao.getInstance().save(appctx, person);
			PostalAddress address;
			// A postal address is created only when street, number, zip, city and country text are
			// all present; otherwise the new debitor gets no address.
			if (street != null && streetnumber != null && zip != null && city != null && country != null)
			{
				address = (PostalAddress) PostalAddressDao.getInstance().newInstance(appctx);
				address.setStreet(street);
				address.setStreetNumber(streetnumber);
				address.setStreet2(street2);
				address.setStreet3(street3);
				address.setZipCode(zip);
				address.setCity(city);
				address.setState(state);

				address.setCountry(c);

				PostalAddressDao.getInstance().save(appctx, address);
			}
			else
				address = null;
			// The person and any address are committed and a new transaction is begun before the
			// debitor is created, so the debitor saved below belongs to the new transaction and
			// the caller's session stays open.
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			// The debitor links the person and address saved above; its display name is the source
			// system and the code separated by a space.
			debitor = (Debitor) DebitorDao.getInstance().newInstance(appctx);
			debitor.setSourceSystem(sourceSystem); // for save broker-information
			debitor.setSourceId(sourceId);
			debitor.setCode(customer);
			// Uses the values just set on the debitor, so these two setters must stay before this
			// line.
			debitor.setName(debitor.getSourceSystem() + " " + debitor.getCode());
			debitor.setNaturalPerson(person);
			debitor.setPostalAddress(address);
			DebitorDao.getInstance().save(appctx, debitor);
		}
		else
		{
			// For an existing debitor, a missing person is created and committed first; after this
			// block person is never null, so the updates below can run.
			NaturalPerson person = debitor.getNaturalPerson();
			if (person == null)
			{
				person = (NaturalPerson) NaturalPersonDao.getInstance().newInstance(appctx);
				// This name has no dot between source id and code: sourceId "7" and code "C1" give
				// "L F 7C1".
				person.setName(lastname + (firstname != null ? (" " + firstname) : "") + " " + sourceId + debitor.getCode());
				person.setLastName(lastname);
				NaturalPersonDao.getInstance().save(appctx, person);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				debitor.setNaturalPerson(person);
				DebitorDao.getInstance().save(appctx, debitor);
			}
			// First and middle names are overwritten only when given, while the last name is
			// always replaced.
			if (firstname != null)
			{
				person.setFirstName(firstname);
			}
			if (middlename != null)
			{
				person.setMiddleName(middlename);
			}
			person.setLastName(lastname);
			NaturalPersonDao.getInstance().save(appctx, person);
			PostalAddress address = debitor.getPostalAddress();
			// A missing address is created only when all required address fields exist; an
			// existing address instead has every field replaced with the incoming values, nulls
			// included.
			if (address == null && street != null && streetnumber != null && zip != null && city != null && country != null)
			{
				address = (PostalAddress) PostalAddressDao.getInstance().newInstance(appctx);
				address.setStreet(street);
				address.setStreetNumber(streetnumber);
				address.setStreet2(street2);
				address.setStreet3(street3);
				address.setZipCode(zip);
				address.setCity(city);
				address.setState(state);

				address.setCountry(c);

				PostalAddressDao.getInstance().save(appctx, address);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().beginTransaction();
				debitor.setPostalAddress(address);
				DebitorDao.getInstance().save(appctx, debitor);
			}
			else if (address != null)
			{
				address.setStreet(street);
				address.setStreetNumber(streetnumber);
				address.setStreet2(street2);
				address.setStreet3(street3);
				address.setZipCode(zip);
				address.setCity(city);
				address.setState(state);
				address.setCountry(c);
				PostalAddressDao.getInstance().save(appctx, address);
			}
		}
		return debitor;
	}
}

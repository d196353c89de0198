/*
 * Decodes a device's Base64 request into a serialized string and reads an action from it by plain
 * tag search. It then answers with datasets inside one "remote.method.invocation" section.
 * "status" lists reservations, "details" reports one reservation with its first table, waiter team
 * and order lines, "reservation" creates or updates a reservation, and "debitor" creates or
 * updates a customer record. Both write actions use setDebitor, which commits and reopens the
 * persistence transaction between saves. Every call that does not throw returns a single OKAY
 * result, and the outcome of each request is carried only in the dataset statuses.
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
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;

public final class RatskellerReservationHandler {

    /**
     * Eager singleton, built during class initialisation. The instance is shared by all callers,
     * so the field state below is shared across concurrent requests.
     */
    private static final RatskellerReservationHandler INSTANCE = new RatskellerReservationHandler();

    /**
     * If no DatatypeFactory can be obtained, the IllegalStateException is thrown during static
     * initialisation of INSTANCE, so the class fails to load instead of handing out a half-built
     * handler.
     */
    private RatskellerReservationHandler() {
        try
        {
            datetypeFactoryInstance = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new IllegalStateException("Exception while obtaining DatatypeFactory instance", e);
        }
        // The pattern has no zone designator, so the formatted document date is local wall-clock
        // time. The XMLGregorianCalendar built from it therefore carries no timezone.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    public static RatskellerReservationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Creates every Section and Dataset placed in the reply.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    /**
     * DatatypeFactory allows creating of JAXB default data types from java defaults
     */
    private DatatypeFactory datetypeFactoryInstance = null;
    
    /**
     * Shared by all threads that use the singleton, and SimpleDateFormat is not thread-safe, so
     * every use is wrapped in synchronized (sdf).
     */
    private final SimpleDateFormat sdf;
    
    /**
     * Interprets the Base64 encoded XML request of the given command and answers with a
     * remote method invocation section.
     */
    @SuppressWarnings("unchecked")
    public Result[] handleReservationRequest(ApplicationContext appctx, Command command, PeripheralEquipmentDevice device) {
        // Every branch below adds its datasets to this one section, which becomes the third
        // parameter of the returned result. An unknown or missing action leaves it empty but still
        // returns OKAY.
        Section remoteMethodInvocation = factory.createSection("remote.method.invocation");
        try {
            // Yields null when the command carries no payload or the payload is a serialized null.
            // In that case action stays null and no branch runs.
            String xml = decodeXml(command.getXml());
            // Tags are found by plain substring search, not an XML parser. The first occurrence
            // wins, a tag that carries attributes does not match, and entities are not decoded.
            // The action is compared case-insensitively.
            String action = xml != null ? StringUtils.substringBetween(xml, "<action>", "</action>") : null;
            if ("status".equalsIgnoreCase(action)) {
                String id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "<id>", "</id>"));
                List<Object[]> list;
                // Without an id, every reservation of this organisation and device that starts
                // after the beginning of today is listed. With an id, only the reservation with
                // that code is listed.
                if (id == null) {
                    long now = System.currentTimeMillis();
                    // Rounds the epoch milliseconds down to a whole day, which is midnight UTC
                    // rather than local midnight. For example, now = 129,600,000 (1.5 days) minus
                    // 129,600,000 % 86,400,000 = 43,200,000 gives 86,400,000.
                    now -= now % (24l * 60l * 60l * 1000l);
                    // The device is matched by its category name as source_system and by its
                    // numeric id rendered as a string as source_id. These are the same values that
                    // the reservation branch stores on a reservation.
                    list = (List<Object[]>) appctx.getPersistencySession().createNativeQuery("SELECT code, reservation_status, table_number " + "FROM Reservations WHERE organization_id = :orgId AND start > :start " + "AND source_system = :srcsys AND source_id = :srcid") //$NON-NLS-1$
                            .setParameter("orgId", appctx.getOrganizationId()).setParameter("start", new Date(now)).setParameter("srcsys", device.getCategory().name()).setParameter("srcid", String.valueOf(device.getId())).list(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                } else {
                    list = (List<Object[]>) appctx.getPersistencySession().createNativeQuery("SELECT code, reservation_status, table_number " + "FROM Reservations WHERE organization_id = :orgId AND code = :id " + "AND source_system = :srcsys AND source_id = :srcid") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            .setParameter("orgId", appctx.getOrganizationId()).setParameter("id", id).setParameter("srcsys", device.getCategory().name()).setParameter("srcid", String.valueOf(device.getId())).list(); //$NON-NLS-1$ //$NON-NLS-2$
                }
                for (Object[] res : list) {
                    Dataset dataset = factory.createDataset();
                    remoteMethodInvocation.getDataset().add(dataset);
                    // Columns come back positionally in SELECT order: code, reservation_status,
                    // table_number.
                    dataset.setId((String) res[0]);
                    dataset.setStatus((String) res[1]);
                    // A blank or null table number is left out of the dataset instead of being
                    // sent as empty text.
                    if (StringUtils.trimToNull((String) res[2]) != null) {
                        dataset.setTable((String) res[2]);
                    }
                }
            } else if ("details".equalsIgnoreCase(action)) { //$NON-NLS-1$
                String id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "<id>", "</id>"));
                // The lookup is scoped by code and by the requesting device's category and id. A
                // reservation created by another device is therefore not found, and the INVALID
                // branch below answers.
                Reservation res = ReservationManagerImpl.getInstance().load(appctx, id, device.getCategory().name(), device.getId());
                if (res != null) {
                    // The native query returns the header ids as BigInteger. It has no ORDER BY,
                    // so which header counts as "first" below is up to the database.
                    List<BigInteger> tables = appctx.getPersistencySession().createNativeQuery("SELECT tableheaders.id FROM TableHeaders tableheaders INNER JOIN Reservations reservations ON (tableheaders.reservation_id = reservations.id) AND (tableheaders.organization_id = reservations.organization_id) WHERE (reservations.code = :code) AND (reservations.source_system = :srcSys) AND (reservations.source_id = :srcId) AND (reservations.organization_id = :orgId)") //$NON-NLS-1$
                            .setParameter("orgId", appctx.getOrganizationId()).setParameter("srcSys", device.getCategory().name()).setParameter("srcId", String.valueOf(device.getId())).setParameter("code", id).list(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    boolean found = false;
                    // Only the first table header linked to the reservation is reported. If none
                    // exists, only the reservation's code and status are sent.
                    if (!tables.isEmpty()) {
                        long tableId = tables.get(0).longValue();
                        // The header is reloaded as an entity through a cacheable query so that
                        // its waiter team, counts and document fields can be read.
                        TableHeader table = (TableHeader) appctx.getPersistencySession().createQuery("from TableHeader where organization_id = :organizationId and id = :tableId") //$NON-NLS-1$
                                .setParameter("organizationId", appctx.getOrganization().getId()).setParameter("tableId", tableId).setCacheable(true).setCacheMode(CacheMode.NORMAL).uniqueResult(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        if (table != null) {
                            found = true;
                            Dataset dataset = factory.createDataset();
                            remoteMethodInvocation.getDataset().add(dataset);
                            dataset.setType("reservation"); //$NON-NLS-1$
                            dataset.setId(res.getCode());
                            dataset.setStatus(res.getStatus().name());
                            dataset.setTable(table.getTableNumber());
                            // A document number of 0 means no document exists. Both the number and
                            // the date are then omitted.
                            if (table.getDocumentNumber() != 0) {
                            	dataset.setDocument(table.getDocumentNumber());
                            	if(null != datetypeFactoryInstance) 
                            		synchronized (sdf) {
                            			dataset.setDatetime(datetypeFactoryInstance.newXMLGregorianCalendar(sdf.format(table.getDocumentDate())));
                            		}
                            }
                            // Guest counts are sent only when positive, so a zero count is absent
                            // from the reply rather than reported as 0.
                            if (table.getNumberOfAdults() > 0) dataset.setNbrAdults(table.getNumberOfAdults());
                            if (table.getNumberOfKids() > 0) dataset.setNbrKids(table.getNumberOfKids());
                            if (table.getNumberOfInfants() > 0) dataset.setNbrInfants(table.getNumberOfInfants());
                            // The waiter team is reported as its own dataset of type "waiterteam",
                            // which follows the reservation dataset.
                            if (table.getWaiterTeam() != null && table.getWaiterTeam().getId() != 0) {
                                dataset = factory.createDataset();
                                remoteMethodInvocation.getDataset().add(dataset);
                                dataset.setType("waiterteam"); //$NON-NLS-1$
                                dataset.setVarName(table.getWaiterTeam().getName());
                                dataset.setNumber(table.getWaiterTeam().getNumber());
                            }

                            // All order lines of the header are loaded and passed through the
                            // compression manager. Its output, not the raw rows, decides which
                            // lines are reported.
                            List<TableData> data = appctx.getPersistencySession().createQuery("FROM TableData WHERE organization_id = :orgId AND tableheader_id = :tableId").setParameter("orgId", appctx.getOrganizationId()).setParameter("tableId", table.getId()).list(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            TableData[] compressed = CompressionManagerImpl.getInstance().getCompressedData(appctx, data.toArray(new TableData[data.size()]));
                            if (compressed != null) {
                                for (TableData td : compressed) {
                                    // A line with an article reference (non-null and id not 0)
                                    // becomes an "article" dataset. Any other line becomes a
                                    // "finance" dataset built from its finance type and category.
                                    if (td.getArticle() != null && td.getArticle().getId() != 0) {
                                        dataset = factory.createDataset();
                                        remoteMethodInvocation.getDataset().add(dataset);
                                        dataset.setType("article"); //$NON-NLS-1$
                                        dataset.setSalesarticleName(td.getArticle().getName());
                                        dataset.setSalesarticleNumber(td.getArticle().getNumber());
                                        dataset.setSalesarticleCount(td.getCount());
                                        // Price and balance go through toFloat, so they arrive as
                                        // text in the organisation's number format. The VAT factor
                                        // and the finance balance further down are sent as raw
                                        // float values instead.
                                        dataset.setSalesarticlePriceperunit(toFloat(appctx, td.getPricePerUnit()));
                                        dataset.setSalesarticleBalance(toFloat(appctx, td.getBalance()));
                                        dataset.setDatasetId(td.getId());
                                        if (td.getReferenceId() != null) {
                                            dataset.setParentId(td.getReferenceId());
                                        }
                                        // The article's detail category, category and gross
                                        // category are read without null checks. A missing link
                                        // throws, and the outer catch then fails the whole
                                        // request.
                                        dataset.setDetailcategoryName(td.getArticle().getDetailCategory().getName());
                                        dataset.setDetailcategoryNumber(td.getArticle().getDetailCategory().getNumber());
                                        dataset.setCategoryName(td.getArticle().getDetailCategory().getCategory().getName());
                                        dataset.setCategoryNumber(td.getArticle().getDetailCategory().getCategory().getNumber());
                                        dataset.setGrosscategoryName(td.getArticle().getDetailCategory().getCategory().getGrossCategory().getName());
                                        dataset.setGrosscategoryNumber(td.getArticle().getDetailCategory().getCategory().getGrossCategory().getNumber());
                                        // Each optional reference is sent only when it is present
                                        // and has a non-zero id. A reference with id 0 is treated
                                        // as absent.
                                        if (td.getSite() != null && td.getSite().getId() != 0) {
                                            dataset.setSiteName(td.getSite().getName());
                                            dataset.setSiteNumber(td.getSite().getNumber());
                                        }
                                        if (td.getMenuCard() != null && td.getMenuCard().getId() != 0) {
                                            dataset.setMenucardName(td.getMenuCard().getName());
                                            dataset.setMenucardNumber(td.getMenuCard().getNumber());
                                        }
                                        if (td.getPriceLevel() != null && td.getPriceLevel().getId() != 0) {
                                            dataset.setPricelevelName(td.getPriceLevel().getName());
                                            dataset.setPricelevelNumber(td.getPriceLevel().getNumber());
                                        }
                                        if (td.getSortOrder() != null && td.getSortOrder().getId() != 0) {
                                            dataset.setSortorderName(td.getSortOrder().getName());
                                            dataset.setSortorderNumber(td.getSortOrder().getNumber());
                                        }
                                        if (td.getFinanceType() != null && td.getFinanceType().getId() != 0) {
                                            dataset.setFinanceName(td.getFinanceType().getName());
                                            dataset.setFinanceNumber(td.getFinanceType().getNumber());
                                            dataset.setFinancecategoryName(td.getFinanceType().getCategory().getName());
                                            dataset.setFinancecategoryNumber(td.getFinanceType().getCategory().getNumber());
                                        }
                                        if (td.getWaiter() != null && td.getWaiter().getId() != 0) {
                                            dataset.setWaiterName(td.getWaiter().getName());
                                            dataset.setWaiterNumber(td.getWaiter().getNumber());
                                        }
                                        if (td.getMasterWaiter() != null && td.getMasterWaiter().getId() != 0) {
                                            dataset.setMasterwaiterName(td.getMasterWaiter().getName());
                                            dataset.setMasterwaiterNumber(td.getMasterWaiter().getNumber());
                                        }
                                        if (td.getVat() != null && td.getVat().getId() != 0) {
                                            dataset.setVatName(td.getVat().getName());
                                            dataset.setVatNumber(td.getVat().getNumber());
                                            dataset.setVatFactor(Float.valueOf((float) MathImpl.getInstance().convert(appctx, td.getVat().getFactor())));
                                        }
                                    } else {
                                        dataset = factory.createDataset();
                                        remoteMethodInvocation.getDataset().add(dataset);
                                        dataset.setType("finance"); //$NON-NLS-1$
                                        dataset.setFinanceName(td.getFinanceType().getName());
                                        dataset.setFinanceNumber(td.getFinanceType().getNumber());
                                        dataset.setFinancecategoryName(td.getFinanceType().getCategory().getName());
                                        dataset.setFinancecategoryNumber(td.getFinanceType().getCategory().getNumber());
                                        dataset.setFinanceBalance(Float.valueOf((float) MathImpl.getInstance().convert(appctx, td.getBalance())));
                                        if (td.getWaiter() != null && td.getWaiter().getId() != 0) {
                                            dataset.setWaiterName(td.getWaiter().getName());
                                            dataset.setWaiterNumber(td.getWaiter().getNumber());
                                        }
                                        if (td.getMasterWaiter() != null && td.getMasterWaiter().getId() != 0) {
                                            dataset.setMasterwaiterName(td.getMasterWaiter().getName());
                                            dataset.setMasterwaiterNumber(td.getMasterWaiter().getNumber());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This fallback reports code and status alone when no header id was found or
                    // the header entity could not be loaded.
                    if (!found) {
                        Dataset dataset = factory.createDataset();
                        remoteMethodInvocation.getDataset().add(dataset);
                        dataset.setType("reservation"); //$NON-NLS-1$
                        dataset.setId(res.getCode());
                        dataset.setStatus(res.getStatus().name());
                    }
                } else {
                    // An unknown code, or one belonging to another device, is echoed back with
                    // status "INVALID".
                    Dataset dataset = factory.createDataset();
                    remoteMethodInvocation.getDataset().add(dataset);
                    dataset.setType("reservation"); //$NON-NLS-1$
                    dataset.setId(id);
                    dataset.setStatus("INVALID"); //$NON-NLS-1$
                }
            } else if ("reservation".equalsIgnoreCase(action)) { //$NON-NLS-1$
                String id;
                String duration;
                ReservationStatus status;
                Reservation r;
                Date start, end;
                Integer nbrAdults, nbrKids;
                Integer nbrInfants;
                String lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city, state, country;
                Country c;
                // res is the trimmed payload, or "" when the payload is null. The id below is read
                // from the untrimmed xml, which yields the same substring.
                String res = StringUtils.trimToEmpty(xml);
                // The id comes from the first id="..." attribute anywhere in the payload, not from
                // an <id> element as in the other actions.
                id = StringUtils.trimToNull(StringUtils.substringBetween(xml, "id=\"", "\"")); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // A missing tag passes null, and an unknown name throws
                    // IllegalArgumentException. Either way status becomes null. valueOf is
                    // case-sensitive, so the text must match the constant name exactly.
                    status = ReservationStatus.valueOf(StringUtils.substringBetween(res, "<status>", "</status>")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception exc) {
                    status = null;
                }
                try {
                    // This is a per-call local with a space-separated pattern that shadows the
                    // shared field. Because it is local, parsing needs no synchronisation.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
                    start = sdf.parse(StringUtils.substringBetween(res, "<start>", "</start>")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception exc) {
                    start = null;
                }
                duration = StringUtils.trimToNull(StringUtils.substringBetween(res, "<duration>", "</duration>")); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // This read makes a missing start throw, so end becomes null. The value of d
                    // is overwritten on the next line.
                    long d = start.getTime();
                    String[] params = duration.split(":");

                    // Duration is hours:minutes:seconds. For example, "01:30:00" gives 3,600,000 +
                    // 1,800,000 + 0 = 5,400,000 ms, so end is start plus 90 minutes. Fewer than
                    // three parts or a non-number leads through the catch to end = null.
                    d = Long.valueOf(params[0]) * 60 * 60 * 1000 + Long.valueOf(params[1]) * 60 * 1000 + Long.valueOf(params[2]) * 1000;
                    end = new Date(start.getTime() + d);
                } catch (Exception exc) {
                    end = null;
                }
                try {
                    // A missing tag passes null, and Integer.valueOf(null) throws
                    // NumberFormatException, so any absent or non-numeric count defaults to 0.
                    nbrAdults = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_adults>", "</nbr_adults>")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception exc) {
                    nbrAdults = 0;
                }
                try {
                    nbrKids = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_kids>", "</nbr_kids>")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception exc) {
                    nbrKids = 0;
                }
                try {
                    nbrInfants = Integer.valueOf(StringUtils.substringBetween(res, "<nbr_infants>", "</nbr_infants>")); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception exc) {
                    nbrInfants = 0;
                }
                lastname = StringUtils.trimToNull(StringUtils.substringBetween(res, "<lastname>", "</lastname>")); //$NON-NLS-1$ //$NON-NLS-2$
                customer = StringUtils.trimToNull(StringUtils.substringBetween(res, "<customer>", "</customer>")); //$NON-NLS-1$ //$NON-NLS-2$
                firstname = StringUtils.trimToNull(StringUtils.substringBetween(res, "<firstname>", "</firstname>")); //$NON-NLS-1$ //$NON-NLS-2$
                middlename = StringUtils.trimToNull(StringUtils.substringBetween(res, "<middlename>", "</middlename>")); //$NON-NLS-1$ //$NON-NLS-2$
                street = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street>", "</street>")); //$NON-NLS-1$ //$NON-NLS-2$
                streetnumber = StringUtils.trimToNull(StringUtils.substringBetween(res, "<streetnumber>", "</streetnumber>")); //$NON-NLS-1$ //$NON-NLS-2$
                street2 = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street2>", "</street2>")); //$NON-NLS-1$ //$NON-NLS-2$
                street3 = StringUtils.trimToNull(StringUtils.substringBetween(res, "<street3>", "</street3>")); //$NON-NLS-1$ //$NON-NLS-2$
                zip = StringUtils.trimToNull(StringUtils.substringBetween(res, "<zip>", "</zip>")); //$NON-NLS-1$ //$NON-NLS-2$
                city = StringUtils.trimToNull(StringUtils.substringBetween(res, "<city>", "</city>")); //$NON-NLS-1$ //$NON-NLS-2$
                state = StringUtils.trimToNull(StringUtils.substringBetween(res, "<state>", "</state>")); //$NON-NLS-1$ //$NON-NLS-2$
                country = StringUtils.trimToNull(StringUtils.substringBetween(res, "<country>", "</country>")); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // Any exception while resolving the country text falls back to GERMANY. The
                    // raw country string is still passed along, and it decides whether an address
                    // is written at all.
                    c = Country.getCountry(country);
                } catch (Exception exc) {
                    c = Country.GERMANY;
                }
                // A request is accepted only with id, a valid status, start, a parseable duration,
                // a non-zero adult count and a last name. nbrAdults is never null here because the
                // parse falls back to 0.
                if (id != null && status != null && start != null && end != null && nbrAdults != null && nbrAdults != 0 && lastname != null) {
                    // An existing reservation for this code and device is updated in place, and
                    // otherwise a new one is created. Repeating a request therefore rewrites one
                    // reservation instead of adding duplicates.
                    r = ReservationManagerImpl.getInstance().load(appctx, id, device.getCategory().name(), device.getId());
                    if (r == null) {
                        r = ReservationManagerImpl.getInstance().makeNew(appctx);
                    }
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
                    StringBuilder debitorText = buildDebitorText(customer, lastname, firstname, middlename, street, streetnumber, street2, street3, zip, city, state, country, c);
                    // trimToNull strips the trailing CRLF that buildDebitorText may leave, and
                    // turns an empty text into null.
                    r.setDebitorText(StringUtils.trimToNull(debitorText.toString()));
                    // The debitor update, the reservation save and the reply dataset all happen
                    // only when a customer code is present. Without one, the reservation's fields
                    // are set on the object but it is not saved here, and no dataset is added.
                    if (customer != null) {
                        // The source id is passed as a decimal string, and setDebitor parses it
                        // back into an Integer for the lookup.
                        setDebitor(appctx, lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city, state, country, c, r.getSourceSystem(), "" + r.getSourceId()); //$NON-NLS-1$
                        // setDebitor may have committed and begun a new transaction, so this save
                        // runs in the transaction that it left open.
                        ReservationManagerImpl.getInstance().save(appctx, r);
                        Dataset dataset = factory.createDataset();
                        remoteMethodInvocation.getDataset().add(dataset);
                        dataset.setId(id);
                        dataset.setStatus(status.name());
                    }
                } else {
                    Dataset dataset = factory.createDataset();
                    remoteMethodInvocation.getDataset().add(dataset);
                    dataset.setId(id);
                    dataset.setStatus("INVALID"); //$NON-NLS-1$
                }
            } else if ("debitor".equalsIgnoreCase(action)) { //$NON-NLS-1$
                String customer, firstname, middlename, lastname, street, streetnumber, street2, street3, zip, city, state, country;
                Country c;
                // This is trimmed like res above. The lookup and the reply use only the tags
                // below; no id attribute is read.
                String deb = StringUtils.trimToEmpty(xml);
                customer = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<customer>", "</customer>")); //$NON-NLS-1$ //$NON-NLS-2$
                firstname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<firstname>", "</firstname>")); //$NON-NLS-1$ //$NON-NLS-2$
                middlename = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<middlename>", "</middlename>")); //$NON-NLS-1$ //$NON-NLS-2$
                lastname = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<lastname>", "</lastname>")); //$NON-NLS-1$ //$NON-NLS-2$
                street = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street>", "</street>")); //$NON-NLS-1$ //$NON-NLS-2$
                streetnumber = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<streetnumber>", "</streetnumber>")); //$NON-NLS-1$ //$NON-NLS-2$
                street2 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street2>", "</street2>")); //$NON-NLS-1$ //$NON-NLS-2$
                street3 = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<street3>", "</street3>")); //$NON-NLS-1$ //$NON-NLS-2$
                zip = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<zip>", "</zip>")); //$NON-NLS-1$ //$NON-NLS-2$
                city = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<city>", "</city>")); //$NON-NLS-1$ //$NON-NLS-2$
                state = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<state>", "</state>")); //$NON-NLS-1$ //$NON-NLS-2$
                country = StringUtils.trimToNull(StringUtils.substringBetween(deb, "<country>", "</country>")); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    c = Country.getCountry(country);
                } catch (Exception exc) {
                    c = Country.GERMANY;
                }
                Debitor debitor;
                // A debitor is written only with customer, first name, last name, street, street
                // number, zip, city and country all present. This is stricter than the reservation
                // action, which needs only a last name besides the customer code.
                if (customer != null && firstname != null && lastname != null && street != null && streetnumber != null && zip != null && city != null && country != null) {
                    debitor = setDebitor(appctx, lastname, customer, firstname, middlename, street, streetnumber, street2, street3, zip, city, state, country, c, device.getCategory().name(), String.valueOf(device.getId()));
                } else {
                    debitor = null;
                }
                Dataset dataset = factory.createDataset();
                remoteMethodInvocation.getDataset().add(dataset);
                // The customer code is echoed as the id, so an incomplete request missing it
                // answers with a null id and "INVALID".
                dataset.setId(customer);
                if (debitor != null) {
                    dataset.setStatus("OKAY"); //$NON-NLS-1$
                } else {
                    dataset.setStatus("INVALID"); //$NON-NLS-1$
                }
            }
        } catch (Exception e) {
            // Any failure in any branch, including a rejected payload class or an unparseable
            // source id, discards the section built so far. The request fails with this exception
            // instead of returning datasets.
            e.printStackTrace();
            throw new IllegalStateException("Exception while handling the reservation request", e);
        }
        // A handled request reports OKAY. The outcome of each request is carried only in the
        // dataset statuses inside the section.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.OKAY.toString());
        sr.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale(), new Object[0]));
        // Receivers read the command id, the literal "okay" and the section from these positional
        // parameters.
        sr.setParams(new Object[]{command.getId(), "okay", remoteMethodInvocation}); //$NON-NLS-1$
        return new Result[]{sr};
    }

    /**
     * Returns null for a null input. Otherwise it returns the single string object serialized in
     * the payload, after optional gzip decompression.
     */
    private static String decodeXml(String encoded) throws IOException, ClassNotFoundException {
        if (encoded == null) {
            return null;
        }
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped payloads decode.
        byte[] bytes = Base64.getMimeDecoder().decode(encoded);
        InputStream in = new ByteArrayInputStream(bytes);
        // Payloads that start with the two-byte gzip header are decompressed first, and all others
        // are read as a raw serialization stream.
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        // Every class or proxy lookup is refused. A string or null at the top level needs no class
        // resolution, so only those can be read, and any other object fails with
        // InvalidClassException.
        ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "unexpected class in request payload");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in request payload");
            }
        };
        try {
            // Because of the refusals above, the object read is a String or null, so this cast
            // does not fail.
            return (String) ois.readObject();
        } finally {
            // Closing the object stream also closes the gzip and byte-array streams beneath it.
            ois.close();
        }
    }

    /**
     * Converts the stored long amount with MathImpl and formats the resulting double using the
     * organisation's floating-point format from master data, so the text follows that format's
     * pattern.
     */
    private String toFloat(ApplicationContext appctx, long value) {
        double dbl = MathImpl.getInstance().convert(appctx, Long.valueOf(value));
        return MasterDataManagerImpl.getInstance().getFloatingPoint(appctx).format(dbl);
    }

    /**
     * Builds a CRLF-separated postal block. It writes an optional customer line, then "first
     * middle last", then, if street, street2, zip, state or country is set, the street, extra
     * street, zip/city and German country-name lines. For example, name "42", firstname "F",
     * lastname "L", street "S", streetnumber "5", zip "12345", city "C" gives "42\r\nF L\r\nS
     * 5\r\n12345 C\r\n".
     */
    public StringBuilder buildDebitorText(String name, String lastname, String firstname, String middlename, String street, String streetnumber, String street2, String street3, String zip, String city, String state, String country, Country c) {
        StringBuilder debitorText = new StringBuilder();
        if (name != null) {
            debitorText.append(name);
            debitorText.append("\r\n"); //$NON-NLS-1$
        }
        if (firstname != null) {
            debitorText.append(firstname + " "); //$NON-NLS-1$
        }
        if (middlename != null) {
            debitorText.append(middlename + " "); //$NON-NLS-1$
        }
        // The last name is appended unconditionally, so a null would appear as the text "null".
        // The reservation branch passes here only after checking lastname.
        debitorText.append(lastname);
        // Only these fields open the address block. A lone streetnumber, street3 or city is not
        // written, and state opens the block but its value is never written into the text.
        if (street != null || street2 != null || zip != null || state != null || country != null) {
            debitorText.append("\r\n"); //$NON-NLS-1$
            if (street != null || streetnumber != null) {
                if (street != null) {
                    debitorText.append(street + (streetnumber != null ? " " : "")); //$NON-NLS-1$
                }
                if (streetnumber != null) {
                    debitorText.append(streetnumber);
                }
                debitorText.append("\r\n"); //$NON-NLS-1$
            }
            if (street2 != null) {
                debitorText.append(street2 + "\r\n");
            }
            if (street3 != null) {
                debitorText.append(street3 + "\r\n");
            }
            if (zip != null || city != null) {
                if (zip != null) {
                    debitorText.append(zip + (city != null ? " " : "")); //$NON-NLS-1$
                }
                if (city != null) {
                    debitorText.append(city);
                }
                debitorText.append("\r\n"); //$NON-NLS-1$
            }
            // The country name comes from the resolved Country, which may be the GERMANY fallback,
            // and is always rendered in German.
            if (country != null) {
                debitorText.append(c.getCountryName(Locale.GERMAN));
            }
        }
        return debitorText;
    }

    private Debitor setDebitor(ApplicationContext appctx, String lastname, String customer, String firstname, String middlename, String street, String streetnumber, String street2, String street3, String zip, String city, String state, String country, Country c, String sourceSystem, String sourceId) {
        // sourceId must parse as an integer, or this throws NumberFormatException and the caller's
        // catch fails the request.
        Debitor debitor = DebitorManagerImpl.getInstance().getDebitor(appctx, sourceSystem, new Integer(sourceId), customer);
        // No debitor exists yet for this source and customer code. A person is saved first, then
        // an optional address, and the debitor linking them is created after the commit.
        if (debitor == null) {
            NaturalPerson person = (NaturalPerson) NaturalPersonDao.getInstance().newInstance(appctx);
            if (firstname != null) person.setFirstName(firstname);
            if (middlename != null) person.setMiddleName(middlename);
            person.setLastName(lastname);
            // The display name combines last name, optional first name, source id and customer
            // code. For example, "L", "F", sourceId "7" and customer "42" give "L F 7.42".
            person.setName(lastname + (firstname != null ? " " + firstname : "") + " " + sourceId + "." + customer); //$NON-NLS-1$ //$NON-NLS-2$
            NaturalPersonDao.getInstance().save(appctx, person);
            PostalAddress address;
            // An address is created only when street, number, zip, city and the raw country text
            // are all present. Otherwise the new debitor has no postal address.
            if (street != null && streetnumber != null && zip != null && city != null && country != null) {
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
            } else {
                address = null;
            }
            // The person and address are committed before the debitor that references them is
            // saved. A new transaction is begun so that the following saves and the caller's later
            // saves have one to run in. Work committed here stays even if a later step fails.
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            debitor = (Debitor) DebitorDao.getInstance().newInstance(appctx);
            debitor.setSourceSystem(sourceSystem);
            debitor.setSourceId(sourceId);
            debitor.setCode(customer);
            // The debitor's own name is the source system and the customer code separated by a
            // space, for example "<category> 42".
            debitor.setName(debitor.getSourceSystem() + " " + debitor.getCode()); //$NON-NLS-1$
            debitor.setNaturalPerson(person);
            debitor.setPostalAddress(address);
            DebitorDao.getInstance().save(appctx, debitor);
        } else {
            NaturalPerson person = debitor.getNaturalPerson();
            // An existing debitor without a person gets one created, committed and linked. Its
            // name joins sourceId and code without a dot, so "7" and "42" give "L F 742".
            if (person == null) {
                person = (NaturalPerson) NaturalPersonDao.getInstance().newInstance(appctx);
                person.setName(lastname + (firstname != null ? " " + firstname : "") + " " + sourceId + debitor.getCode()); //$NON-NLS-1$ //$NON-NLS-2$
                person.setLastName(lastname);
                NaturalPersonDao.getInstance().save(appctx, person);
                appctx.getPersistencySession().commitTransaction();
                appctx.getPersistencySession().flush();
                appctx.getPersistencySession().beginTransaction();
                debitor.setNaturalPerson(person);
                DebitorDao.getInstance().save(appctx, debitor);
            }
            // A missing first or middle name in the request leaves the stored value unchanged,
            // while the last name is always overwritten.
            if (firstname != null) {
                person.setFirstName(firstname);
            }
            if (middlename != null) {
                person.setMiddleName(middlename);
            }
            person.setLastName(lastname);
            NaturalPersonDao.getInstance().save(appctx, person);
            PostalAddress address = debitor.getPostalAddress();
            // An existing debitor without an address gains one only when the request has the full
            // address. With an incomplete address, it keeps none.
            if (address == null && street != null && streetnumber != null && zip != null && city != null && country != null) {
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
            } else if (address != null) {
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

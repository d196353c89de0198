/*
 * Keeps the print state of slips for one organization in two tables: SlipState holds slips of the
 * current business date and z-count, and SlipStateArchive holds older ones keyed also by business
 * date and z-count. Most methods choose the table the same way: a non-null date that differs from
 * the organization's current business date or z-count goes to the archive, and anything else goes
 * to the live table. insert writes a CREATED row and reads it back, and sendnow2Printer,
 * bonPrinted and setStatus then move slips through further states. reprintSlip copies a slip to
 * another printer and marks the old one TRANSFERED, and deleteSlip sets a state; both return a
 * push message for the printer.
 */
package amadeus.branch.slips.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.sectiongenerators.mandatory.MandatoryGenerator;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateManager;
import amadeus.branch.slips.SlipStateObject;
import amadeus.common.ApplicationContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

public class SlipStateManagerImpl implements SlipStateManager {

	/**
	 * Created eagerly; with the private constructor this is the only instance, and it is reached
	 * through getInstance.
	 */
	private static SlipStateManager instance = new SlipStateManagerImpl();

	private SlipStateManagerImpl() {
	}

	public static SlipStateManager getInstance() {
		return instance;
	}

	@Override
	public SlipStateObject insert(ApplicationContext appctx, Long systemnumber, int docnumber, TableHeader table,
			Terminal terminal,
			GlobalAcf acf, Waiter waiter, Waiter masterWaiter, PrinterDevice printer,
			Document doc, String daten,
			Long parentid, int billnumber, int parent_billnumber, Map<String, String> params) {

		SlipState state = SlipState.CREATED;
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTime = new Date();
		// A null map serializes to the empty string; quotes are doubled because the text goes into
		// a quoted SQL literal.
		String par = escapeSql(getMap(params));

		// Values are concatenated, not bound, so a null table yields the SQL word null. The table
		// id is stored only when the table has no archive parent, a null master waiter is stored
		// as 0, and lastchange and createdatetime share one timestamp.
		Long id = appctx
				.getPersistencySession()
				.executeJdbcInsert(
						"INSERT INTO SlipState "
								+ "(organization_id, terminal_id, systemnumber, docnumber, billnumber, parent_billnumber, tableheader_id, state, zcount, businessdate, waiter_id, masterwaiter_id, globalacf_id, printer_id, parent_id, document_id, slipdata,  params, lastchange, createdatetime ) VALUES("
								+ appctx.getOrganizationId()
								+ ", "
								+ terminal.getId()
								+ ", "
								+ systemnumber
								+ ", "
								+ docnumber
								+ ", "
								+ billnumber
								+ ", "
								+ parent_billnumber
								+ ", "
								+ (table == null ? null : ((table.getArchiveParentId() == null) ? table.getId()
										: null))
								+ ", '"
								+ state.name() + "', "
								+ appctx.getOrganization().getZCount()
								+ ", '"
								+ datetimeformat.format(appctx.getOrganization().getBusinessDate()) + "', "
								+ waiter.getId()
								+ ", "
								+ (masterWaiter != null ? masterWaiter.getId() : 0)
								+ ", "
								+ acf.getId()
								+ ", "
								+ printer.getId()
								+ ", "
								+ parentid
								+ ", "
								+ doc.getId()
								+ ", '"

								+ escapeSql(daten) + "', '"
								+ par

								+ "', '"
								+ datetimeformat.format(dateTime) + "', '"
								+ datetimeformat.format(dateTime) + "');");
		// A null id means the insert returned no generated key, so there is no row to load.
		if (id == null)
			return null;

		// Passing the organization's current date and z-count makes getSlipState read from the
		// live table, where the new row was written.
		return getSlipState(appctx, id, appctx.getOrganization().getBusinessDate(),
				appctx.getOrganization().getZCount());
	}

	@Override
	public SlipStateObject getSlipState(ApplicationContext appctx, long id, Date businessDate, int zcount) {
		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		// Example: current date D with z-count 3 and a call with (D, 2) go to the archive, but (D,
		// 3) or a null date use SlipState.
		if (businessDate != null
				&& !(businessDate.equals(appctx.getOrganization().getBusinessDate())
						&& zcount == appctx.getOrganization().getZCount())) {

			list.addAll(appctx
					.getPersistencySession()
					.createQuery(
							"FROM SlipStateArchive WHERE id = :id AND organization_id = :orgId "
									+ " AND businessdate =:date AND zcount =:zcount" + ""
									+ " ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", businessDate)
					.setParameter("zcount", zcount).setParameter("id", id).list());
		} else {
			list.addAll(appctx
					.getPersistencySession()
					.createQuery("FROM SlipState WHERE organization_id = :orgId AND id = :id")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("id", id)
					.list());
		}
		// No row in the chosen table gives null, not an exception.
		if (list.size() == 0) {
			return null;
		}
		// Only the first row is returned; in the archive branch that is the row with the latest
		// lastchange.
		return list.toArray(new SlipStateObject[list.size()])[0];
	}

	@Override
	public void bonPrinted(ApplicationContext appctx, int bonid, Date businessdate, int zcount) {

		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");

		Date dateTime = new Date();

		SlipState state = SlipState.RECEIVED;
		StringBuilder sql = new StringBuilder();
		// Dates are compared by millisecond value, so a date that differs only in time of day
		// still selects the archive.
		if (businessdate != null && (appctx.getOrganization().getBusinessDate().getTime() != businessdate.getTime()
				|| zcount != appctx.getOrganization().getZCount())) {

			sql.append("UPDATE SlipStateArchive SET printdatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
			sql.append(" state = '" + state.toString() + "'" + ", ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + " ");
			sql.append(" WHERE id = " + bonid);
			sql.append(" AND zcount = " + zcount);
			// The archive match uses the date part only (yyyy-MM-dd), while printdatetime keeps
			// the full timestamp.
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());

		} else {
			sql.append("UPDATE SlipState SET printdatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
			sql.append(" state = '" + state.toString() + "'" + ", ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + " ");
			sql.append("WHERE id = " + bonid);
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}

		// Runs as a plain JDBC command with no flush or transaction of its own here, unlike
		// sendnow2Printer and setStatus.
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
	}

	@Override
	public void sendnow2Printer(ApplicationContext appctx, String bonid, Date businessdate, int zcount) {
		// SEND2PRINTER is also the state that the "slipall" branches of setStatus select on.
		SlipState state = SlipState.SEND2PRINTER;
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		Date dateTime = new Date();
		StringBuilder sql = new StringBuilder();

		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate())
				|| zcount != appctx.getOrganization().getZCount())) {
			sql.append("UPDATE SlipStateArchive SET senddatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
			sql.append(" state = '" + state.toString() + "'" + ", ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + " ");
			sql.append("WHERE id = " + bonid);
			sql.append(" AND zcount = " + zcount);
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		} else {
			sql.append("UPDATE SlipState SET senddatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
			sql.append(" state = '" + state.toString() + "'" + ", ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "'" + " ");
			sql.append("WHERE id = " + bonid);
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
		// Flushing right after the command lets a following query in the same session see the new
		// send time and state.
		appctx.getPersistencySession().flush();
	}

	/**
	 * Overwrites the stored params of one slip, in a transaction that this method begins and
	 * commits itself.
	 */
	private void setParameter(ApplicationContext appctx, String slipId, Map<String, String> par,
			Date businessdate, int zcount) {

		StringBuilder sql = new StringBuilder();
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		appctx.getPersistencySession().beginTransaction();
		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate())
				|| zcount != appctx.getOrganization().getZCount())) {
			sql.append("UPDATE SlipStateArchive SET params = ");
			// The column gets String.valueOf of the map, so its layout is whatever that map's
			// toString gives, not the key=value lines getMap builds.
			sql.append("'" + escapeSql(String.valueOf(par)) + "'");
			sql.append(" WHERE id = " + slipId);
			sql.append(" AND zcount = " + zcount);
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());

		} else {
			sql.append("UPDATE SlipState SET params = ");
			sql.append("'" + escapeSql(String.valueOf(par)) + "'");
			sql.append(" WHERE id = " + slipId);
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}

		appctx.getPersistencySession().createNativeQuery(sql.toString() + ";").executeUpdate();
		appctx.getPersistencySession().commitTransaction();
	}

	/**
	 * Counts the slips on one printer that are in the given state; deleteSlip uses it when its
	 * update touched no rows.
	 */
	private long getStati(ApplicationContext appctx, SlipState state, Date businessdate, int zcount, int printerid) {

		StringBuilder sql = new StringBuilder();

		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate())
				|| zcount != appctx.getOrganization().getZCount())) {

			// The archive count filters only on state, printer and organization, so it spans all
			// archived dates and z-counts.
			sql.append("SELECT COUNT(state) from SlipStateArchive ");
			sql.append("WHERE state = '" + state.toString() + "' ");
			sql.append(" AND printer_id = " + printerid);
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		} else {
			sql.append("SELECT COUNT(state) from SlipState ");
			sql.append("WHERE state = '" + state.toString() + "' ");
			sql.append(" AND printer_id = " + printerid);
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());

		// A null result counts as zero slips.
		if (result == null)
			return 0;
		// The count is read from the first cell of the first row and must come back as a Long for
		// this cast.
		long ret = (Long) result.get(0).get(0);
		return ret;
	}

	/**
	 * Returns the number of rows the update changed. The caller may name one slip id or, with a
	 * "slipall"-like id, every slip still in SEND2PRINTER.
	 */
	@Override
	public int setStatus(ApplicationContext appctx, String slipId, SlipState state, Date businessdate, int zcount,
			Map<String, String> params) {

		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		Date dateTime = new Date();
		String par = escapeSql(getMap(params));
		StringBuilder sql = new StringBuilder();
		// The update, flush and commit below all run inside this transaction.
		appctx.getPersistencySession().beginTransaction();
		// A null business date skips the archive test and always updates SlipState.
		if (businessdate != null) {
			if (businessdate.equals(appctx.getOrganization().getBusinessDate()) && zcount == appctx.getOrganization()
					.getZCount()) {
				// contains tests whether slipId is part of "slipall", so "slipall", "all", "slip"
				// and even "" all select every slip in SEND2PRINTER instead of one id.
				if ("slipall".contains(slipId)) {
					sql.append("UPDATE SlipState SET lastchange = ");
					sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
					sql.append(" state = '" + state.toString() + "'" + ", ");
					// In this branch params is always written; a null map becomes the empty string
					// through getMap.
					sql.append(" params = '" + par + "'");
					sql.append("WHERE state = '" + SlipState.SEND2PRINTER + "' ");
					sql.append(" AND organization_id=" + appctx.getOrganizationId());
				} else {
					sql.append("UPDATE SlipState SET lastchange = ");
					sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
					sql.append(" state = '" + state.toString() + "'" + " ");
					// For a single slip the stored params are kept when params is null;
					// reprintSlip and deleteSlip rely on this.
					if (params != null) {
						sql.append(", params = '" + par + "'");
					}
					sql.append(" WHERE id = " + slipId);
					sql.append(" AND organization_id=" + appctx.getOrganizationId());
				}

			} else if ("slipall".contains(slipId)) {
				// Archive updates never touch params and are limited to the given z-count and
				// date.
				sql.append("UPDATE SlipStateArchive SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
				sql.append(" state = '" + state.toString() + "'" + " ");
				sql.append(" WHERE state = '" + SlipState.SEND2PRINTER + "' ");
				sql.append(" AND zcount = " + zcount);
				sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			} else {
				sql.append("UPDATE SlipStateArchive SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
				sql.append(" state = '" + state.toString() + "'" + " ");
				sql.append(" WHERE id = " + slipId);
				sql.append(" AND zcount = " + zcount);
				sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			}
		} else {

			if ("slipall".contains(slipId)) {
				sql.append("UPDATE SlipState SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
				sql.append(" state = '" + state.toString() + "'" + ", ");
				sql.append(" params = '" + par + "'");
				sql.append("WHERE state = '" + SlipState.SEND2PRINTER + "' ");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			} else {
				sql.append("UPDATE SlipState SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "'" + ", ");
				sql.append(" state = '" + state.toString() + "'" + " ");
				if (params != null)
					sql.append(", params = '" + par + "'");
				sql.append(" WHERE id = " + slipId);
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			}

		}
		// The statement runs as a native query, and its row count becomes the return value.
		int rows = appctx.getPersistencySession().createNativeQuery(sql.toString() + ";").executeUpdate();
		// Flushed before commit so the change is written within this transaction.
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		return rows;
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal.
	private String escapeSql(String value) {
		// null stays null, so callers that append the result write the text null.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Serializes the map as one "key=value" line per entry, in the map's iteration order; insert
	 * and setStatus store this text in the params column.
	 */
	private String getMap(Map<String, String> params) {
		if (params == null)
			return "";
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			ret.append(key);
			ret.append("=");
			// Line breaks inside a value become the literal text backslashn so each entry stays on
			// one line, e.g. {a="x\ny"} gives "a=xbackslashny\n".
			ret.append(value.replace("\n", "backslashn"));
			ret.append("\n");
		}
		return ret.toString();
	}

	/**
	 * Lists one printer's slips, newest change first, from the table picked by date and z-count.
	 */
	@Override
	public SlipStateObject[] getSlipStates(ApplicationContext appctx, PrinterDevice printer, Date date,
			int zcount, int rows) {

		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		Query query = null;
		if (date != null && !(date.equals(appctx.getOrganization().getBusinessDate())
				&& zcount == appctx.getOrganization().getZCount())) {
			query = appctx
					.getPersistencySession()
					.createQuery(
							"FROM SlipStateArchive WHERE organization_id = :orgId AND printer_id = :printer "
									+ "AND businessdate =:date AND zcount =:zcount "
									+ " ORDER BY lastchange DESC ")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date)
					.setParameter("zcount", zcount)
					.setParameter("printer", printer.getId());

		} else {
			query = appctx
					.getPersistencySession()
					.createQuery(
							"FROM SlipState WHERE organization_id = :orgId AND printer_id = :printer ORDER BY lastchange DESC ")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("printer", printer.getId());

		}
		if (query != null) {
			// A row count of 0 means no limit; otherwise only the first rows results are read.
			if (rows != 0) {
				query.setFirstResult(0);
				query.setMaxResults(rows);
			}
			list.addAll(query.list());
			return list.toArray(new SlipStateObject[list.size()]);
		} else

			return null;
	}

	/**
	 * Unlike getSlipStates, the table choice ignores the z-count and uses only the date.
	 */
	@Override
	public SlipStateObject[] getAllSlipStatesFromDate(ApplicationContext appctx, PrinterDevice printer, Date date,
			int rows) {

		List<SlipStateObject> list = new ArrayList<SlipStateObject>();

		Query query = null;
		Query query1 = null;
		// The live table is read only when no date is given or the date is the current business
		// date.
		if ((date == null) || (date.equals(appctx.getOrganization().getBusinessDate()))) {
			query = appctx
					.getPersistencySession()
					.createQuery(
							"FROM SlipState WHERE organization_id = :orgId " + "AND printer_id = :printer "
									+ "ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("printer", printer.getId());
		}
		// Any non-null date also reads the archive for that date across all z-counts, so the
		// current date combines both tables, live rows first.
		if (date != null) {
			query1 = appctx
					.getPersistencySession()
					.createQuery(
							"FROM SlipStateArchive WHERE organization_id = :orgId AND printer_id = :printer "
									+ "AND businessdate =:date " + " ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date)
					.setParameter("printer", printer.getId());
		}

		SlipStateObject[] ret = null;

		// The limit is applied to each query on its own, so up to twice rows slips can be
		// returned.
		if (query != null) {
			if (rows != 0) {
				query.setFirstResult(0);
				query.setMaxResults(rows);
			}
			list.addAll(query.list());
			ret = list.toArray(new SlipStateObject[list.size()]);
		}

		if (query1 != null) {
			if (rows != 0) {
				query1.setFirstResult(0);
				query1.setMaxResults(rows);
			}
			list.addAll(query1.list());
			// ret is rebuilt from the whole list, so it holds the live rows followed by the
			// archived ones.
			ret = list.toArray(new SlipStateObject[list.size()]);
		}

		return ret;
	}

	@Override
	public String getBonInfoFromSlipId(ApplicationContext appctx, long id, Date businessDate, int zcount) {
		// Returns null when the slip is not found in the table picked by date and z-count.
		SlipStateObject slip = getSlipState(appctx, id, businessDate, zcount);
		if (slip == null) {
			return null;
		}
		// The stored slip data, the document type and the slip itself go to SlipSections, whose
		// output is the rendered bon text.
		SlipSections sec = new SlipSections(slip.getSlipdata(), slip.getDocument().getDocumentType(), slip);
		String bondata = sec.output();
		return bondata;
	}

	/**
	 * True when any format of this section has type criteria whose value contains
	 * "header.sliptransfer"; getslipdatawithtransferInfo scans for the same format.
	 */
	private boolean istheaderslip(ApplicationContext appctx, Document document, DocumentSection docsec) {
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		Format formattransfer = null;
		for (Format candidate : formats) {
			String criteriaXml = candidate.getCriteriaXml();

			// Only the first type value in the criteria XML is read, and a format without that
			// exact prefix gives null and is skipped.
			String key = StringUtils.substringBetween(criteriaXml,
					"<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if ((key != null) && key.contains("header.sliptransfer")) {
				// Ihn haben wir also
				formattransfer = candidate;
				break;
			}
		}
		if (formattransfer == null) {
			return false;
		}
		return true;
	}

	/**
	 * Inserts a mandatory block with the transfer time and source printer right after the header
	 * section's opening tag in the slip XML.
	 */
	private String addMandatory4Transfer(DocumentSection header, int printernr, String prname, String acfname,
			String slipdata) {
		DataSet dsheader = new DataSetImpl("mandatory");
		String code = MandatoryGenerator.DEFAULTCODE;
		StringBuilder text = new StringBuilder();
		// This check finds a slip that already holds the transfer line for this printer, so
		// repeated transfers from the same printer add no second block.
		if (slipdata.contains("Transfer von Drucker : " + prname + " " + printernr)) {
			// keine Doppeleintragung
			return slipdata;
		}
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		text.append("TransferDatum : " + dbformat.format(new Date()) + "\r\n");
		text.append("Transfer von Drucker : " + prname + " " + printernr + "\r\n");

		code = "11110000";
		// The two text lines and the code are stored on the mandatory dataset and rendered through
		// its toXml.
		dsheader.setMandatory(text.toString(), code);
		StringBuilder ret = new StringBuilder();
		ret.append("<mandatory name=\"");
		ret.append("mandatory");
		ret.append("\">");
		ret.append(dsheader.toXml());
		ret.append("</mandatory>");

		// und jetzt mischen
		String tofind = "<section name=\"" + header.getSection().getName() + "\">";
		// If the section tag is not found, substringAfter gives "" and substringBefore gives the
		// whole text, so the tag and block are appended at the end.
		String toadd = StringUtils.substringAfter(slipdata, tofind);
		String beforadd = StringUtils.substringBefore(slipdata, tofind);
		String fin = beforadd + tofind + ret.toString() + toadd;
		return fin;
	}

	/**
	 * Returns the slip data enriched with transfer information, or null when the document has
	 * neither a sliptransfer format nor a known header section.
	 */
	public String getTransferStatus(ApplicationContext appctx, Document document, int printernr, String prname,
			String acfname, String slipdata) {
		// gibt es dieses Format
		DocumentSection isheaderinforamt = null;
		// gibt es überhaupt einen Header
		DocumentSection header = null;
		// The last section named bon.header, report.header or billdocument.header is remembered;
		// the scan stops at the first section that has a sliptransfer format.
		for (DocumentSection docsec : document.getSections()) {
			if (docsec.getSection().getName().equalsIgnoreCase("bon.header")
					|| docsec.getSection().getName().equalsIgnoreCase("report.header")
					|| docsec.getSection().getName().equalsIgnoreCase("billdocument.header")) {
				header = docsec;
			}

			if (istheaderslip(appctx, document, docsec)) {
				isheaderinforamt = docsec;
				break;
			}
		}
		if ((isheaderinforamt == null) && (header == null)) {
			return null;
		}

		// A section with a sliptransfer format is preferred over the header, so a reference to
		// that format is added instead of the mandatory text.
		if (isheaderinforamt != null) {
			return getslipdatawithtransferInfo(appctx, document, isheaderinforamt, slipdata);
		}

		return addMandatory4Transfer(header, printernr, prname, acfname, slipdata);
	}

	/**
	 * Adds a dataset that points to the sliptransfer format by its number right after the
	 * section's opening tag, or returns null when no such format exists.
	 */
	private String getslipdatawithtransferInfo(ApplicationContext appctx, Document document, DocumentSection docsec,
			String slipdata) {
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		Format formattransfer = null;
		for (Format candidate : formats) {
			String criteriaXml = candidate.getCriteriaXml();

			String key = StringUtils.substringBetween(criteriaXml,
					"<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if ((key != null) && key.contains("header.sliptransfer")) {
				// Ihn haben wir also
				formattransfer = candidate;
				break;
			}
		}
		if (formattransfer == null) {
			return null;
		}

		StringBuilder ret = new StringBuilder();
		ret.append("<dataset format=");
		// The dataset carries only the format number and the type value; the format supplies its
		// content.
		ret.append("\"" + formattransfer.getNumber() + "\">");
		ret.append("<var key=\"type\">header.sliptransfer</var>");
		ret.append("</dataset>");

		// und jetzt mischen
		String tofind = "<section name=\"" + docsec.getSection().getName() + "\">";
		String toadd = StringUtils.substringAfter(slipdata, tofind);
		String beforadd = StringUtils.substringBefore(slipdata, tofind);
		String fin = beforadd + tofind + ret.toString() + toadd;
		return fin;
	}

	/**
	 * Moves a slip to printer newprinternr and returns the print message for that printer, or null
	 * when any step throws.
	 */
	@Override
	public PushMessage reprintSlip(ApplicationContext appctx, long slipid, int printernr, int newprinternr,
			Date businessdate, int zcount) {
		// The target printer is looked up by number; the old slip's own printer is used only for
		// the transfer text and params.
		PrinterDevice driver = (PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, newprinternr);
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		String newbdate = null;
		try {
			// The current business date, as yyyyMMdd, goes into the push message because the copy
			// is always written to the live table.
			newbdate = dbformatdate.format(appctx.getOrganization().getBusinessDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
		SlipStateObject newslip = null;
		try {
			// A slip that is not found makes the next line throw, and the catch then returns null.
			SlipStateObject old = getInstance().getSlipState(appctx, slipid, businessdate,
					zcount);
			String newslipdata = getTransferStatus(appctx, old.getDocument(), old.getPrinter()
					.getNumber(), old.getPrinter().getName(), old.getGlobalAcf().getName(), old.getSlipdata());
			appctx.getPersistencySession().beginTransaction();

			Map<String, String> newparams = new HashMap<String, String>();

			newparams.put("transferfromprinter", "" + old.getPrinter().getNumber());
			newparams.put("transferfromprintername", old.getPrinter().getName());

			// The copy keeps the old slip's numbers, table, waiters and document, gets the target
			// printer, and records the old id as its parent.
			newslip = insert(appctx, old.getSytemnumber(), old.getDocnumber(),
					old.getTableHeader(), old.getTerminal(), old.getGlobalAcf(), old.getWaiter(),
					old.getMasterWaiter(), driver,
					old.getDocument(), newslipdata, old.getId(), old.getBillnumber(),
					old.getParentBillnumber(), newparams);
			// Flushed before the old row's params are changed, after the new slip has been read
			// back with its id.
			appctx.getPersistencySession().flush();

			// The old slip's own map is changed here, so the copied slip id and target printer are
			// added to its existing entries.
			Map<String, String> par = old.getParams();

			par.put("transfertoprinter", "" + newslip.getPrinter().getNumber());
			par.put("transfertoprintername", newslip.getPrinter().getName());

			par.put("transfertoid", "" + newslip.getId());

			// setParameter and setStatus begin and commit transactions of their own inside the one
			// begun above.
			setParameter(appctx, "" + slipid, par, businessdate, zcount);
			// Passing null params lets setStatus change only state and lastchange, keeping the
			// params just written.
			setStatus(appctx, "" + slipid, SlipState.TRANSFERED, businessdate, zcount, null);
			appctx.getPersistencySession().commitTransaction();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("slipobjectId", "" + newslip.getId());
			params.put("businessdate", "" + newbdate);
			params.put("zcount", "" + appctx.getOrganization().getZCount());
			// printerorg holds the printernr argument, not the number read from the old slip.
			params.put("printerorg", "" + printernr);
			params.put("text", "" + newslip.getSlipdata());
			params.put("printtransfer", "true");

			PushMessage pm;
			// The message asks the target printer, named by its number, to print the new slip's
			// data.
			pm = new SimplePushMessage(null,
					appctx.getOrganizationId(),
					Actions.PRINT,
					Subjects.BON,
					String.valueOf(driver.getNumber()),
					params,
					driver.getAcf().getGlobalAcf(), 0);

			return pm;

		} catch (Exception e) {
			e.printStackTrace();
			// a failure after the new slip's insert rolls back what is not committed yet
			if (newslip != null)
				appctx.getPersistencySession().rollbackTransaction();
			return null;
		}
	}

	/**
	 * Sets the given state on one slip, or on all matching slips for a "slipall"-like id, and
	 * returns a cancel message for printer printernr, or null when nothing is in that state.
	 */
	@Override
	public PushMessage deleteSlip(ApplicationContext appctx, int printernr, String slipid, Date bdate, int zcount,
			SlipState state) {
		PrinterDevice driver = (PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		String businessdate = null;
		try {
			if (bdate != null) {
				// With no date the businessdate entry becomes the text "null" through the string
				// concatenation below.
				businessdate = dbformatdate.format(bdate);
			}
		} catch (Exception e) {
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("slipobjectId", "" + slipid);
		params.put("businessdate", "" + businessdate);
		params.put("zcount", "" + zcount);

		PushMessage pm;

		appctx.getPersistencySession().beginTransaction();
		// setStatus begins and commits its own transaction inside the one begun above.
		long rows = setStatus(appctx, slipid, state, bdate, zcount, null);

		appctx.getPersistencySession().commitTransaction();
		// When no row changed, the slip may already be in the target state; a count of such slips
		// on this printer still allows the message.
		if (rows == 0) {
			rows = getStati(appctx, state, bdate, zcount, driver.getId());
			if (rows == 0) {
				return null;
			}
		}

		// The cancel message goes to the printer looked up by printernr, carrying the slip id,
		// date and z-count.
		pm = new SimplePushMessage(null,
				appctx.getOrganizationId(),
				Actions.CANCEL,
				Subjects.BON,
				String.valueOf(driver.getNumber()),
				params,
				driver.getAcf().getGlobalAcf(), 0);

		return pm;
	}

	/**
	 * Runs one query for each criterion above zero and concatenates the results, so a slip
	 * matching several numbers appears more than once, and all numbers at zero give an empty
	 * array.
	 */
	@Override
	public SlipStateObject[] search(ApplicationContext appctx, int sysnumber, int bonnumber,
			int billnumber, PrinterDevice printer, Date date) {

		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		// The live table is searched when no date is given or the date is the current business
		// date, ignoring the z-count.
		if (date == null
				|| date.equals(appctx.getOrganization().getBusinessDate())) {

			if (sysnumber > 0) {
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipState WHERE organization_id = :orgId AND systemnumber = :number "
										+ "and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("number", sysnumber)
						.setParameter("prId", printer.getId())
						.list());
			}

			if (bonnumber > 0) {
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipState WHERE organization_id = :orgId AND docnumber = :number "
										+ "and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("number", bonnumber)
						.setParameter("prId", printer.getId()).list());
			}

			if (billnumber > 0) {
				// The live bill search also matches the parent bill number.
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipState WHERE organization_id = :orgId AND (billnumber = :number or parent_billnumber = :number) "
										+ "and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("number", billnumber)
						.setParameter("prId", printer.getId()).list());
			}
		}

		// Any non-null date also searches the archive for that date, so the current date returns
		// live rows followed by archived ones.
		if (date != null) {
			if (sysnumber > 0) {
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipStateArchive WHERE organization_id = :orgId AND systemnumber = :number "
										+ "AND businessdate =:date and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date)
						.setParameter("number", sysnumber)
						.setParameter("prId", printer.getId()).list());
			}

			if (bonnumber > 0) {
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipStateArchive WHERE organization_id = :orgId AND docnumber = :number "
										+ "AND businessdate =:date  and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date)
						.setParameter("number", bonnumber)
						.setParameter("prId", printer.getId()).list());
			}

			if (billnumber > 0) {
				// The archive bill search matches billnumber only, not parent_billnumber.
				list.addAll(appctx
						.getPersistencySession()
						.createQuery(
								"FROM SlipStateArchive WHERE organization_id = :orgId AND billnumber = :number "
										+ "AND businessdate =:date  and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date)
						.setParameter("number", billnumber)
						.setParameter("prId", printer.getId()).list());
			}
		}
		return list.toArray(new SlipStateObject[list.size()]);
	}

	/**
	 * Changes every slip on one printer from isstate to setstate in both tables; slipId is not
	 * used in the statement.
	 */
	@Override
	public void setStatus2All(ApplicationContext appctx, String slipId, SlipState setstate, SlipState isstate,
			int printerid) {

		StringBuilder sql = new StringBuilder();

		// The SET value and WHERE clause are built once and reused for both tables below.
		sql.append(" state = '" + setstate.toString() + "'" + " ");
		sql.append("WHERE state = '" + isstate + "' ");
		sql.append(" AND printer_id = " + printerid);
		sql.append(" AND organization_id=" + appctx.getOrganizationId());
		appctx.getPersistencySession().createNativeQuery("UPDATE SlipState SET " + sql.toString() + ";").executeUpdate();
		// The archive update has no date or z-count filter, so it changes matching slips of every
		// archived day, without a flush or transaction of its own.
		appctx.getPersistencySession().createNativeQuery("UPDATE SlipStateArchive SET " + sql.toString() + ";").executeUpdate();

	}

}

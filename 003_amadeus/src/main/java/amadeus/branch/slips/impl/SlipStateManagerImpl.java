/*
 * Records each printed slip (bon) as a row and moves it through states such as CREATED,
 * SEND2PRINTER, RECEIVED and TRANSFERED. Rows for the organization's current business date and
 * zcount live in SlipState; any other date or zcount is read and written in SlipStateArchive,
 * chosen by comparing the passed date and zcount with the organization's current ones. Writes are
 * built as SQL strings and run through the persistence session, while most reads use HQL with
 * bound parameters. Reprinting copies a slip to another printer by inserting a new row, adding
 * transfer markup to its XML slip data, and linking old and new rows through their params; reprint
 * and delete return push messages that address the target printer.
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Holds no state of its own; every method takes the ApplicationContext that supplies the
 * persistence session, the organization id and the current business date and zcount.
 */
public class SlipStateManagerImpl implements SlipStateManager {

	/**
	 * Created eagerly when the class loads. getInstance always returns this one object, and the
	 * private constructor keeps other code from creating more.
	 */
	private static SlipStateManager instance = new SlipStateManagerImpl();

	private SlipStateManagerImpl() {

	}

	public static SlipStateManager getInstance() {
		return instance;
	}

	// doubles single quotes so values cannot break out of SQL string literals
	private String escapeSql(String value) {
		return StringUtils.replace(value, "'", "''");
	}

	// slip ids are numeric; parsing keeps anything else out of the statement
	private long parseId(String value) {
		// Surrounding whitespace is removed first, so " 42 " gives 42. Non-numeric text throws
		// NumberFormatException and null throws NullPointerException before any SQL is built.
		return Long.parseLong(value.trim());
	}

	@Override
	public SlipStateObject insert(ApplicationContext appctx, Long systemnumber, int docnumber, TableHeader table, Terminal terminal,
			GlobalAcf acf, Waiter waiter, Waiter masterWaiter, PrinterDevice printer, Document doc,
			String daten, Long parentid, int billnumber, int parent_billnumber, Map<String, String> params) {
		// Every new row starts in CREATED. sendnow2Printer, bonPrinted and setStatus move it on
		// later.
		SlipState state = SlipState.CREATED;

		// SimpleDateFormat is not thread-safe, so each call builds its own formatter instead of
		// sharing one on the singleton.
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTime = new Date();
		// getMap flattens params to key=value lines. A null map gives getMap's result for null
		// rather than failing.
		String par = getMap(params);
		// Numbers are concatenated as they are, and text values are quoted and passed through
		// escapeSql. tableheader_id is null when there is no table or the table has an archive
		// parent id, and otherwise the table's id. masterwaiter_id is 0 when there is no master
		// waiter. lastchange and createdatetime get the same timestamp.
		Long id = appctx.getPersistencySession().executeJdbcInsert("INSERT INTO SlipState "
				+ "(organization_id, terminal_id, systemnumber, docnumber, billnumber, parent_billnumber, tableheader_id, state, zcount, businessdate, "
				+ "waiter_id, masterwaiter_id, globalacf_id, printer_id, parent_id, document_id, slipdata,  params, lastchange, createdatetime ) "
				+ "VALUES("
				+ appctx.getOrganizationId()		+ ", " 
				+ terminal.getId() 					+ ", " 
				+ systemnumber						+ ", " 
				+ docnumber                         + ", "
				+ billnumber 						+ ", "
				+ parent_billnumber                 + ", "
				+ (table==null ? null : (table.getArchiveParentId() == null ? table.getId() : null)) + ", "
				+ "'" + state.name() 			    + "', "
				+ appctx.getOrganization().getZCount()   + ", "
				+ "'" + datetimeformat.format(appctx.getOrganization().getBusinessDate()) + "', "
				+ waiter.getId()          			+ ", "
				+ (masterWaiter != null ? masterWaiter.getId() : 0)    + ", "
				+ acf.getId()             + ", "
				+ printer.getId()         + ", "
				+ parentid                + ", "
				+ doc.getId()             + ", "
				+ "'" + escapeSql(daten) + "', "
				+ "'" + escapeSql(par) + "', "
				+ "'" + datetimeformat.format(dateTime) + "', "
				+ "'" + datetimeformat.format(dateTime) + "'"
				+ ");");
		// A null id from the insert means no row can be read back, so null is returned instead of
		// a slip.
		if (id == null) {
			return null;
		}
		// Rereads the row with the organization's current business date and zcount. That makes
		// getSlipState take its live branch, which is the table the row was just written to.
		return getSlipState(appctx, id, appctx.getOrganization().getBusinessDate(), appctx.getOrganization().getZCount());
	}

	@SuppressWarnings("unchecked")
	@Override
	public SlipStateObject getSlipState(ApplicationContext appctx, long id, Date businessDate, int zcount) {
		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		
		// The archive is used only when a date is given and either that date or the zcount differs
		// from the organization's current ones. For example, current zcount 5 and passed zcount 4
		// reads SlipStateArchive, and a null date always reads SlipState.
		if (businessDate != null && (!businessDate.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
			// Ordered newest lastchange first, so if several archive rows match, the most recent
			// one is returned.
			list.addAll((List<SlipStateObject>)appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE id = :id AND organization_id = :orgId "
					+ " AND businessdate =:date AND zcount =:zcount  ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("date", businessDate)
					.setParameter("zcount", zcount)
					.setParameter("id", id)
					.list());
		} else {
			list.addAll((List<SlipStateObject>)appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND id = :id")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("id", id)
					.list());
		}
		
		
		// No matching row gives null rather than an exception. Callers such as
		// getBonInfoFromSlipId check for it.
		if (list.size() == 0) {
			return null;
		}
		return list.toArray(new SlipStateObject[list.size()])[0];
	}

	@Override
	public void bonPrinted(ApplicationContext appctx, int bonid, Date businessdate, int zcount) {
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");		
		Date dateTime = new Date();
		SlipState state = SlipState.RECEIVED;

		StringBuilder sql = new StringBuilder();
		
		// Same live/archive rule as getSlipState, but the dates are compared by millisecond time
		// instead of equals.
		if (businessdate != null && (appctx.getOrganization().getBusinessDate().getTime() != businessdate.getTime() || zcount != appctx.getOrganization().getZCount())) {
			sql.append("UPDATE SlipStateArchive SET printdatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "', ");
			sql.append(" state = '" + state.toString() + "', ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "' ");
			// bonid is already an int, so it goes into the SQL without parseId.
			sql.append(" WHERE id = " + bonid );
			sql.append(" AND zcount = " + zcount );
			// Archive rows are matched on id, zcount, organization and the business day only
			// (yyyy-MM-dd), because the time of day is dropped by this format.
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		} else {
			sql.append("UPDATE SlipState SET printdatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "', ");
			sql.append(" state = '" + state.toString() + "', ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "' ");
			sql.append("WHERE id = " + bonid );
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}
		
		// Runs immediately through JDBC. No transaction is begun or committed in this method.
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
	}
	
	@Override
	public void sendnow2Printer(ApplicationContext appctx, String bonid, Date businessdate, int zcount) {
		// Marks the slip as handed to the printer and stamps senddatetime, where bonPrinted stamps
		// printdatetime.
		SlipState state = SlipState.SEND2PRINTER;
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		Date dateTime = new Date();

		StringBuilder sql = new StringBuilder();
		
		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
			sql.append("UPDATE SlipStateArchive SET senddatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "', ");
			sql.append(" state = '" + state.toString() + "', ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "' ");
			// A non-numeric bon id fails in parseId before any statement reaches the database.
			sql.append("WHERE id = " + parseId(bonid) );
			sql.append(" AND zcount = " + zcount );
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		} else {
			sql.append("UPDATE SlipState SET senddatetime = ");
			sql.append("'" + datetimeformat.format(dateTime) + "', ");
			sql.append(" state = '" + state.toString() + "', ");
			sql.append(" lastchange = ");
			sql.append("'" + datetimeformat.format(dateTime) + "' ");
			sql.append("WHERE id = " + parseId(bonid) );
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());

		// Flushes the session after the JDBC update, so changes the session still holds are pushed
		// to the database too.
		appctx.getPersistencySession().flush();
	}

	/**
	 * Overwrites the whole params column with the serialized map, inside its own begin/commit
	 * pair. reprintSlip uses it to store the old slip's extended params, so any key left out of
	 * the map is lost.
	 */
	private void setParameter(ApplicationContext appctx, String slipId, Map<String, String> par, Date businessdate, int zcount) {
		StringBuilder sql = new StringBuilder();
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		appctx.getPersistencySession().beginTransaction();
		
		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
			sql.append("UPDATE SlipStateArchive SET params = ");
			sql.append("'" + escapeSql(getMap(par)) + "'");
			sql.append(" WHERE id = " + parseId(slipId));
			sql.append(" AND zcount = " + zcount);
			sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		} else {
			sql.append("UPDATE SlipState SET params = ");
			sql.append("'" + escapeSql(getMap(par)) + "'");
			sql.append(" WHERE id = " + parseId(slipId));
			sql.append(" AND organization_id=" + appctx.getOrganizationId());
		}
		
		// Runs as a native query with a trailing semicolon. The returned row count is not used
		// here.
		appctx.getPersistencySession().createNativeQuery(sql.toString() + ";").executeUpdate();
		appctx.getPersistencySession().commitTransaction();
	}
	
	/**
	 * Counts a printer's slips that are in one state. The date/zcount rule picks the table, but
	 * the archive query then filters only on state, printer and organization, not on date or
	 * zcount. A null result gives 0.
	 */
	@SuppressWarnings("unchecked")
	private long getStati(ApplicationContext appctx, SlipState state, Date businessdate, int zcount, int printerid) {
		StringBuilder sql = new StringBuilder();
		
		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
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
		if (result == null) {
			return 0;
		}
		// COUNT yields a single row, so its first cell holds the count, cast to long.
		long  ret = (long)result.get(0).get(0);
		return ret;
	}
	

	/**
	 * Changes state and lastchange inside its own transaction, flushes, commits and returns the
	 * number of affected rows. deleteSlip relies on that number to decide whether anything was
	 * updated.
	 */
	@Override
	public int setStatus(ApplicationContext appctx, String slipId, SlipState state, Date businessdate, int zcount, Map<String, String> params) {
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");
		Date dateTime = new Date();
		String par = getMap(params);

		StringBuilder sql = new StringBuilder();
		appctx.getPersistencySession().beginTransaction();

		if (businessdate != null && (!businessdate.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
			// The check is "slipall".contains(slipId), so it is true for "slipall" and for any
			// substring of it. Then every SEND2PRINTER row of that day and zcount is updated
			// instead of a single id.
			if ("slipall".contains(slipId)) {
				// Neither archive branch writes params; only the live branches do.
				sql.append("UPDATE SlipStateArchive SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "', ");
				sql.append(" state = '" + state.toString() + "' ");
				sql.append(" WHERE state = '" + SlipState.SEND2PRINTER + "' ");
				sql.append(" AND zcount = " + zcount);
				sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			} else {
				sql.append("UPDATE SlipStateArchive SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "', ");
				sql.append(" state = '" + state.toString() + "' ");
				sql.append(" WHERE id = " + parseId(slipId));
				sql.append(" AND zcount = " + zcount);
				sql.append(" AND businessdate = '" + dbformatdate.format(businessdate) + "'");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
				
			}
		} else {
			if ("slipall".contains(slipId)) {
				sql.append("UPDATE SlipState SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "', ");
				sql.append(" state = '" + state.toString() + "', ");
				// In the live all-slips branch params is always written, even when the map is
				// null. The result of getMap(null) then replaces every matching row's params.
				sql.append(" params = '" + escapeSql(par) + "'");
				sql.append("WHERE state = '" + SlipState.SEND2PRINTER + "' ");
				sql.append(" AND organization_id=" + appctx.getOrganizationId());

			} else {
				sql.append("UPDATE SlipState SET lastchange = ");
				sql.append("'" + datetimeformat.format(dateTime) + "', ");
				sql.append(" state = '" + state.toString() + "' ");
				// For a single live slip, params is touched only when a map is given. reprintSlip
				// and deleteSlip pass null, so the stored params stay as they are.
				if (params != null) {
					sql.append(", params = '" + escapeSql(par) + "'");
				}
				sql.append(" WHERE id = " + parseId(slipId));
				sql.append(" AND organization_id=" + appctx.getOrganizationId());
			}
			
		}
		// executeUpdate reports how many rows matched. For example, it is 0 when the id belongs to
		// another organization or the archive date or zcount do not fit.
		int rows = appctx.getPersistencySession().createNativeQuery(sql.toString() + ";").executeUpdate();
		
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		
		return rows;
	}

	/**
	 * Builds one key=value line per entry, in the map's iteration order. A line break inside a
	 * value becomes the literal text backslashn, so each entry stays on one line: a value of a,
	 * line break, b under key note gives note=abackslashnb followed by a newline. Each value must
	 * be non-null, because replace is called on it.
	 */
	private String getMap(Map<String, String> params) {
		if (params == null) {
			return "";
		}
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
		    String key = entry.getKey();
		    String value = entry.getValue();
			ret.append(key);
			ret.append("=");
			ret.append(value.replace("\n", "backslashn"));
			ret.append("\n");
		}
		return ret.toString();
	}

	/**
	 * Lists one printer's slips, newest lastchange first, reading from SlipState or
	 * SlipStateArchive by the same date/zcount rule as getSlipState.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SlipStateObject[] getSlipStates(ApplicationContext appctx, PrinterDevice printer, Date date, int zcount, int rows) {
		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		Query query = null;
		
		if (date != null && (!date.equals(appctx.getOrganization().getBusinessDate()) || zcount != appctx.getOrganization().getZCount())) {
			query = appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE organization_id = :orgId AND printer_id = :printer"
					+ " AND businessdate =:date AND zcount =:zcount  ORDER BY lastchange DESC ")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("date", date)
					.setParameter("zcount", zcount)
					.setParameter("printer", printer.getId());
		} else {
			query = appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND printer_id = :printer ORDER BY lastchange DESC ")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("printer", printer.getId());
		}
		
		// paging der Bons
		if (query != null) {
			// rows 0 means no limit. Otherwise only the newest rows entries are fetched, starting
			// from the first.
			if (rows != 0) {
				query.setFirstResult(0);
				query.setMaxResults(rows);
			}
			list.addAll((Collection<? extends SlipStateObject>) query.list());
			return list.toArray(new SlipStateObject[list.size()]);
		}
		return null;
	}
	
	/**
	 * Ignores zcount. A null date reads only SlipState, the current business date reads SlipState
	 * and then that date's archive rows, and any other date reads only the archive. Results are
	 * appended live first, and the limit applies to each query on its own, so up to twice rows
	 * slips can come back.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SlipStateObject[] getAllSlipStatesFromDate(ApplicationContext appctx, PrinterDevice printer, Date date, int rows) {
		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		Query query = null;
		Query query1 = null;
		SlipStateObject[] ret = null;
		if (date == null || date.equals(appctx.getOrganization().getBusinessDate())) {
			query = appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND printer_id = :printer ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("printer", printer.getId());
		}
		if (date != null) {
			query1 = appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE organization_id = :orgId AND printer_id = :printer AND businessdate =:date  ORDER BY lastchange DESC")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("date", date)
					.setParameter("printer", printer.getId());
		}
	
		// paging der Bons
		if (query != null) {
			
			if (rows != 0) {
				query.setFirstResult(0);
				query.setMaxResults(rows);
			}
			list.addAll((Collection<? extends SlipStateObject>) query.list());
			ret = list.toArray(new SlipStateObject[list.size()]);
		}
		if (query1 != null) {
			if (rows != 0) {
				query1.setFirstResult(0);
				query1.setMaxResults(rows);
			}
			list.addAll((Collection<? extends SlipStateObject>) query1.list());
			// ret is rebuilt from the combined list, so when both queries run it holds the live
			// rows followed by the archive rows.
			ret = list.toArray(new SlipStateObject[list.size()]);
		}
		return ret;
	}

	@Override
	public String getBonInfoFromSlipId(ApplicationContext appctx, long id, Date businessDate, int zcount) {
		String bondata = null;

		// Looks the slip up with the same live/archive rule as getSlipState. An unknown id gives
		// null before any rendering.
		SlipStateObject slip = getSlipState(appctx, id, businessDate, zcount);
		if (slip == null) {
			return null;
		}
		// SlipSections is built from the stored slip data, the document's type and the slip
		// itself, and its output is returned as the bon text.
		SlipSections sec = new SlipSections(slip.getSlipdata(), slip.getDocument().getDocumentType(), slip);
		bondata = sec.output();

		return bondata;
	}
	
	/**
	 * True when any format of the section has an eqCriteria on field type whose string value
	 * contains header.sliptransfer. The search is the same as the one in
	 * getslipdatawithtransferInfo, which needs the matching format itself.
	 */
	private boolean istheaderslip(ApplicationContext appctx, Document document, DocumentSection docsec) {
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		Format formattransfer = null;
		
		for (Format f1 : formats) {
			String criteriaXml = f1.getCriteriaXml();
			// substringBetween returns null when either marker is missing from the criteria XML,
			// and the null check below skips that format.
			String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if (key != null && key.contains("header.sliptransfer")) {
				formattransfer = f1;
				break;
			}
		}
		if (formattransfer == null) {
			return false;
		}
		return true;
		
	}
	/**
	 * Adds a mandatory block with the transfer time and the source printer's name and number,
	 * placed right after the opening tag of the given header section.
	 */
	private String addMandatory4Transfer(DocumentSection header, int printernr, String prname, String acfname, String slipdata) {
		DataSet dsheader = new DataSetImpl("mandatory");
		String code = MandatoryGenerator.DEFAULTCODE;
		StringBuilder text = new StringBuilder();
		// If the slip data already names this source printer, it is returned unchanged, so
		// transferring the slip again from the same printer adds no second block.
		if (slipdata.contains("Transfer von Drucker : " + prname + " " + printernr) ) {
			return slipdata;
		}
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		text.append("TransferDatum : " + dbformat.format(new Date()) + "\r\n");
		text.append("Transfer von Drucker : " + prname + " " + printernr + "\r\n");
		
		code = "11110000";
		// The text and code go into a DataSet named mandatory, and its XML is wrapped in a
		// mandatory element below.
		dsheader.setMandatory(text.toString(), code);
		StringBuilder ret = new StringBuilder();
		ret.append("<mandatory name=\"");
		ret.append("mandatory");
		ret.append("\">");
		ret.append(dsheader.toXml());
		ret.append("</mandatory>");
		String tofind =  "<section name=\""+header.getSection().getName()+"\">";
		String toadd = StringUtils.substringAfter(slipdata, tofind);
		String beforadd = StringUtils.substringBefore(slipdata, tofind);
		// If the section's opening tag is not in slipdata, substringBefore returns the whole text
		// and substringAfter returns nothing, so the tag and block are appended at the end.
		String fin = beforadd + tofind+ret.toString() + toadd;
		return fin;
	}
	
	/**
	 * Works out where the transfer info goes. A section with a header.sliptransfer format gets a
	 * dataset that refers to that format, and otherwise a bon, report or billdocument header
	 * section gets a mandatory text block. Returns null when the document has neither.
	 */
	public String getTransferStatus(ApplicationContext appctx, Document document, int printernr, String prname, String acfname, String slipdata) {
		DocumentSection isheaderinforamt = null;
		DocumentSection header = null;
		for (DocumentSection docsec : document.getSections()) {
			
			// header keeps the last header-named section seen before the loop stops.
			if (docsec.getSection().getName().equalsIgnoreCase("bon.header") || docsec.getSection().getName().equalsIgnoreCase("report.header") || docsec.getSection().getName().equalsIgnoreCase("billdocument.header") ) {
				header = docsec;
			}
			
			// The first section that has a header.sliptransfer format ends the search and takes
			// priority over a plain header section.
			if (istheaderslip(appctx, document, docsec)) {
				isheaderinforamt = docsec;
				break;
			}
		}
		
		if (isheaderinforamt == null && header == null) {
			return null;
		}
		if (isheaderinforamt != null) {
			
			return getslipdatawithtransferInfo(appctx, document, isheaderinforamt, slipdata);
		}
		return addMandatory4Transfer(header, printernr, prname, acfname, slipdata);
	}
	
	/**
	 * Finds the section's header.sliptransfer format again and inserts a dataset that refers to
	 * that format's number, with type header.sliptransfer, right after the section's opening tag.
	 * Returns null when no format matches.
	 */
	private String getslipdatawithtransferInfo(ApplicationContext appctx, Document document, DocumentSection docsec, String slipdata) {
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		Format formattransfer = null;
		
		for (Format f1 : formats) {
			String criteriaXml = f1.getCriteriaXml();
			String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if (key != null && key.contains("header.sliptransfer")) {
				formattransfer = f1;
				break;
			}
		}
		if (formattransfer == null) {
			return null;
		}
		
		StringBuilder ret = new StringBuilder();
		ret.append("<dataset format=");
		ret.append("\"" + formattransfer.getNumber() + "\">");
		ret.append("<var key=\"type\">header.sliptransfer</var>");
		ret.append("</dataset>");
		// Like addMandatory4Transfer, a missing section tag leads to the tag and dataset being
		// appended at the end of the slip data.
		String tofind = "<section name=\"" + docsec.getSection().getName() + "\">";
		String toadd = StringUtils.substringAfter(slipdata, tofind);
		String beforadd = StringUtils.substringBefore(slipdata, tofind);
		String fin = beforadd + tofind + ret.toString() + toadd;
		return fin;
	}

	/**
	 * Moves a slip to printer newprinternr. It inserts a copy with transfer info in its slip data,
	 * stores links to the new slip in the old one's params, marks the old slip TRANSFERED and
	 * returns a PRINT push message for the target printer. Any exception is printed and null is
	 * returned.
	 */
	@Override
	public PushMessage reprintSlip(ApplicationContext appctx, long slipid, int printernr, int newprinternr, Date businessdate, int zcount) {
		PrinterDeviceDao printerDAO = PrinterDeviceDao.getInstance();
		// The target printer is looked up by number. Its id goes into the new row, and its number
		// and ACF address the push message.
		PrinterDevice driver = (PrinterDevice)printerDAO.readByNumber(appctx, newprinternr);
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		String newbdate = null;
		try {
			// The push message carries the organization's current business date as yyyyMMdd,
			// because insert always writes the new slip to the live table.
			newbdate = dbformatdate.format(appctx.getOrganization().getBusinessDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String newslipdata;
		SlipStateObject newslip = null;
		try {
			// businessdate is the passed date, so a slip from a closed day is read from the
			// archive for that date and zcount; otherwise the live SlipState table is used.
			SlipStateObject old = getInstance().getSlipState(appctx, slipid, businessdate, zcount);
			// The transfer info names the old slip's own printer, so the new slip's data shows
			// where it came from.
			newslipdata = getTransferStatus(appctx, old.getDocument(), old.getPrinter().getNumber(), old.getPrinter().getName(), old.getGlobalAcf().getName(), old.getSlipdata());
			appctx.getPersistencySession().beginTransaction();
			Map<String, String> newparams = new HashMap<String, String>();
			newparams.put("transferfromprinter", ""+ old.getPrinter().getNumber());
			newparams.put("transferfromprintername", old.getPrinter().getName());
			
			// The copy keeps the old slip's system, doc and bill numbers, its table, terminal, ACF
			// and waiters. Its parent_id points at the old slip, and it gets the transfer-from
			// params.
			newslip = insert(appctx, old.getSytemnumber(), old.getDocnumber(), old.getTableHeader(), old.getTerminal(), old.getGlobalAcf(), old.getWaiter(), 
					old.getMasterWaiter(), driver, old.getDocument(), newslipdata, old.getId(), old.getBillnumber(), old.getParentBillnumber(), newparams);
			appctx.getPersistencySession().flush();

			// The old slip's params are extended with the target printer and the new slip id, then
			// written back through setParameter. The passed date and zcount select the live or
			// archive table, as in the lookup above.
			Map<String, String> par = old.getParams();
			// The old slip's params gain the target printer's number and name and the new slip's
			// id. setParameter then writes the whole map back.
			par.put("transfertoprinter", ""+ newslip.getPrinter().getNumber());
			par.put("transfertoprintername", newslip.getPrinter().getName());
			par.put("transfertoid", ""+ newslip.getId());

			// setParameter and setStatus each begin and commit a transaction of their own, in
			// addition to the one begun above.
			setParameter(appctx, ""+slipid, par, businessdate, zcount);
			setStatus(appctx, ""+slipid, SlipState.TRANSFERED, businessdate, zcount, null);
			appctx.getPersistencySession().commitTransaction();

			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("slipobjectId", ""+ newslip.getId());
			params.put("businessdate", ""+ newbdate);
			params.put("zcount", "" + appctx.getOrganization().getZCount());
			// printerorg is the printernr argument as passed, not a value read from the old slip.
			params.put("printerorg", "" + printernr);
			params.put("text", "" +  newslip.getSlipdata());
			params.put("printtransfer", "true");

			PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT, Subjects.BON,
					String.valueOf(driver.getNumber()), params, driver.getAcf().getGlobalAcf(), 0);

			return pm;
		} catch (Exception e) {
			e.printStackTrace();
			// a failure after the new slip's insert rolls back what is not committed yet
			if (newslip != null) {
				appctx.getPersistencySession().rollbackTransaction();
			}
		}
		return null;
	}

	/**
	 * Sets the given state on one slip, or on all SEND2PRINTER slips when slipId matches slipall,
	 * and builds a CANCEL push message for printer printernr. Returns null when no row changed and
	 * no slip of that printer is in the state already.
	 */
	@Override
	public PushMessage deleteSlip(ApplicationContext appctx, int printernr, String slipid, Date bdate, int zcount, SlipState state) {
		PrinterDeviceDao printerDAO = PrinterDeviceDao.getInstance();
		
		PrinterDevice driver = (PrinterDevice)printerDAO.readByNumber(appctx, printernr);
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		String businessdate = null;
		try {
			// A null date leaves businessdate null, and the string concatenation below then puts
			// the text null into the message.
			if (bdate != null) {
				businessdate = dbformatdate.format(bdate);
			}
		} catch (Exception e) {}
		 
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("slipobjectId", ""+ slipid);
		params.put("businessdate", ""+ businessdate);
		params.put("zcount", "" + zcount);

		appctx.getPersistencySession().beginTransaction();
		long rows = setStatus(appctx, slipid, state, bdate, zcount, null);
		appctx.getPersistencySession().commitTransaction();
		// If no row was updated, a cancel is still sent when getStati finds slips of this printer
		// already in the target state, for example after an earlier call set them.
		if (rows == 0) {
			rows = getStati(appctx, state, bdate, zcount, driver.getId());
			if (rows == 0) {
				return null;
			}
		}
		
		// Addressed to the printer's number and its ACF's global ACF.
		PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.CANCEL, Subjects.BON,
				String.valueOf(driver.getNumber()), params, driver.getAcf().getGlobalAcf(), 0);
		
		return pm;
	}

	/**
	 * Each positive criterion runs its own query, and the results are appended with no duplicates
	 * removed, so a slip matching both sysnumber and bonnumber appears twice. A null date queries
	 * only SlipState, the current business date queries both tables, and any other date queries
	 * only the archive.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SlipStateObject[] search(ApplicationContext appctx, int sysnumber, int bonnumber, int billnumber, PrinterDevice printer, Date date) {
		List<SlipStateObject> list = new ArrayList<SlipStateObject>();
		
		if (date == null || date.equals(appctx.getOrganization().getBusinessDate())) {
			if (sysnumber > 0) {
				list.addAll((List<SlipStateObject>)appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND systemnumber = :number and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("number", sysnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
			if (bonnumber > 0) {
				list.addAll((Collection<? extends SlipStateObject>) appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND docnumber = :number and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("number", bonnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
			if (billnumber > 0) {
				// In the live table a bill number also matches parent_billnumber. The archive
				// query below matches billnumber only.
				list.addAll((Collection<? extends SlipStateObject>) appctx.getPersistencySession().createQuery("FROM SlipState WHERE organization_id = :orgId AND (billnumber = :number or parent_billnumber = :number) and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("number", billnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
		}
		if (date != null) {
			if (sysnumber > 0) {
				list.addAll((List<SlipStateObject>)appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE organization_id = :orgId AND systemnumber = :number AND businessdate =:date  "
						+ "and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("date", date)
						.setParameter("number", sysnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
			if (bonnumber > 0) {
				list.addAll((Collection<? extends SlipStateObject>) appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE organization_id = :orgId AND docnumber = :number AND businessdate =:date  "
						+ " and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("date", date)
						.setParameter("number", bonnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
			if (billnumber > 0) {
				list.addAll((Collection<? extends SlipStateObject>) appctx.getPersistencySession().createQuery("FROM SlipStateArchive WHERE organization_id = :orgId AND billnumber = :number AND businessdate =:date  "
						+ " and printer_id = :prId ORDER BY lastchange DESC")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("date", date)
						.setParameter("number", billnumber)
						.setParameter("prId", printer.getId())
						.list());
			}
		}
			// When no criterion is positive, no query runs and an empty array is returned.
			return list.toArray(new SlipStateObject[list.size()]);
	}
	
	/**
	 * Moves every slip of one printer from isstate to setstate in both tables. There is no date or
	 * zcount filter and no transaction of its own, and both UPDATE statements share the same
	 * SET/WHERE fragment.
	 */
	@Override
	public void setStatus2All(ApplicationContext appctx, String slipId, SlipState setstate, SlipState isstate, int printerid) {

		StringBuilder sql = new StringBuilder();
		sql.append(" state = '" + setstate.toString() + "' ");
		sql.append("WHERE state = '" + isstate + "' ");
		sql.append(" AND printer_id = " + printerid);
		sql.append(" AND organization_id=" + appctx.getOrganizationId());

		appctx.getPersistencySession().createNativeQuery("UPDATE SlipState SET " 
				+ sql.toString() + ";").executeUpdate();
		appctx.getPersistencySession().createNativeQuery("UPDATE SlipStateArchive SET " 
				+ sql.toString() + ";").executeUpdate();
	}

}

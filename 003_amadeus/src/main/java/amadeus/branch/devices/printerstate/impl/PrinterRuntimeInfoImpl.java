/*
 * Keeps a per-printer history of online and offline intervals and reports the current status. One
 * shared instance holds one optional callback. Reads use the live PrinterRuntimeInfo table when
 * the date is null or equals the business date, and otherwise use PrinterRuntimeInfoArchive for
 * that business date. Recording a status first finds the newest live row: an unchanged status only
 * notifies the callback, while a change closes that row, inserts a new one and then notifies.
 */
package amadeus.branch.devices.printerstate.impl;

import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.PrinterRuntimeInfo;
import amadeus.branch.devices.printerstate.PrinterState;
import amadeus.branch.devices.printerstate.StatusDamonManagerCallBack;
import amadeus.common.ApplicationContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrinterRuntimeInfoImpl implements PrinterRuntimeInfo {

	/**
	 * Created eagerly, and the private constructor makes it the only instance, so every caller
	 * shares the callback below.
	 */
	private static PrinterRuntimeInfoImpl instance = new PrinterRuntimeInfoImpl();
	/**
	 * At most one listener; addcallback replaces any earlier one.
	 */
	StatusDamonManagerCallBack callback = null;
	
	private PrinterRuntimeInfoImpl() {
	}

	public static PrinterRuntimeInfoImpl getInstance() {
		return instance;
	}

	public PrinterInfoStateObject[] getPrinterInfo(
			ApplicationContext appctx, PrinterDevice printer, Date date) {	
		// Date.equals compares exact milliseconds, so only null or a date identical to the
		// business date reads the live table.
		if (date != null && !date.equals(appctx.getOrganization().getBusinessDate())){
			// date not the same -> query the archive.
			List<PrinterInfoStateObject> list = new ArrayList<>();
			list.addAll(appctx.getPersistencySession()
					.createQuery("FROM PrinterRuntimeInfoArchive WHERE organization_id = :orgId AND printerdevice_id = :printer AND businessdate =:date ORDER BY startdatetime DESC")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("date", date).setParameter("printer", printer.getId()).list());
			// Rows come newest start first; when nothing matches, the result is an empty array.
			return list.toArray(new PrinterInfoStateObject[list.size()]);
		} else {
			List<PrinterInfoStateObject> list = new ArrayList<>();
			list.addAll(appctx.getPersistencySession()
					.createQuery("FROM PrinterRuntimeInfo WHERE organization_id = :orgId AND printerdevice_id = :printer ORDER BY startdatetime DESC")
					.setParameter("orgId", appctx.getOrganizationId()).setParameter("printer", printer.getId()).list());
			return list.toArray(new PrinterInfoStateObject[list.size()]);
		}
	}

	/**
	 * Finds the newest row in two steps: a JDBC query for the id with the latest startdatetime,
	 * then an HQL load by id, organization and printer from the same table. Returns null when
	 * nothing matches.
	 */
	public PrinterInfoStateObject getLastPrinterInfo(
			ApplicationContext appctx, PrinterDevice printer, Date date) {
		
		
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");		
		
		long id  = -1;
		String entity = "PrinterRuntimeInfo";
		StringBuilder sql = new StringBuilder();
		if (date != null && !date.equals(appctx.getOrganization().getBusinessDate())){
			entity = "PrinterRuntimeInfoArchive";
			sql.append("Select id from PrinterRuntimeInfoArchive");
			sql.append(" WHERE printerdevice_id = " + printer.getId() );
			sql.append(" and organization_id =" + appctx.getOrganizationId() );
			sql.append(" and businessdate = '" + dbformat.format(date ) + "'");
			sql.append(" ORDER BY startdatetime DESC;");
		} else {
			sql.append("Select id from PrinterRuntimeInfo");
			sql.append(" WHERE printerdevice_id = " + printer.getId() );
			sql.append(" and organization_id =" + appctx.getOrganizationId() );
			sql.append(" ORDER BY startdatetime DESC;");
		}
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
		if (data != null && data.size() != 0){
			try{
				// Only the first row, the latest start, is used; a null id fails unboxing and
				// makes the method return null.
				id = (Long) data.get(0).get(0);
			} catch (NullPointerException e1){
				return null;
			}
		} else {
			return null;
		}
		List<PrinterInfoStateObject> list = new ArrayList<>();
		list.addAll(appctx.getPersistencySession()
				.createQuery("FROM " + entity + " WHERE id=:id AND organization_id = :orgId AND printerdevice_id = :printer")
				.setParameter("orgId", appctx.getOrganizationId()).setParameter("id", id).setParameter("printer", printer.getId()).list());
		
		PrinterInfoStateObject[] ret = list.toArray(new PrinterInfoStateObject[list.size()]); 	
		if (ret == null || ret.length == 0){
			return null;
		} else {
			return ret[0];
		}
	}

	@Override
	public boolean getPrinterRuntimeInfoIsOnline(ApplicationContext appctx,
			PrinterDevice printer, Date bdate) {
		PrinterInfoStateObject pinfo = getLastPrinterInfo(appctx, printer, bdate);
		if (pinfo == null){
			// A printer with no recorded row for that date counts as offline.
			return false;
		} else {
			return pinfo.isOnline();
		}
	}

	@Override
	public void setPrinterRuntimeInfoOnline(ApplicationContext appctx,
			PrinterDevice printer, boolean isonline, PrinterState state) {
		Date dateTime = new Date();
		SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sql;
				
		// A null date always reads the live table, so the comparison is made against the newest
		// current row.
		PrinterInfoStateObject pstatus = getLastPrinterInfo(appctx, printer, null);
		if (pstatus != null) {
			System.out.println(printer.getNumber() + " isonline " + isonline);
			// An unchanged status writes nothing, so repeated reports add no rows, yet the
			// callback still hears every report.
			if (pstatus.isOnline() == isonline){
				if (callback != null) {
					callback.callbackPrinterStatus(appctx, appctx.getOrganizationId(), printer, isonline);
				}
				return;
			}
			// close the previous entry
			sql = new StringBuilder();	
			sql.append("UPDATE PrinterRuntimeInfo SET enddatetime = ");
			// The same timestamp becomes the new row's startdatetime, so the intervals meet
			// without a gap: a printer online since 08:00 that is reported offline at 10:15 has
			// its row ended at 10:15 and a new offline row started at 10:15.
			sql.append("'" + datetimeformat.format(dateTime) + "', ");
			sql.append(" state = '" + state.toString() + "'");
			sql.append(" WHERE printerdevice_id = " + printer.getId() );
			sql.append(" and id = " + pstatus.getId());
			sql.append(" and organization_id =" + appctx.getOrganizationId() + ";");
			appctx.getPersistencySession().executeJdbcCommand(sql.toString());
		}
		
		
		// set the new info
		sql = new StringBuilder();
		sql.append("INSERT INTO PrinterRuntimeInfo "); 
		sql.append("(organization_id, online, printerdevice_id,  startdatetime, state)");
		sql.append(" VALUES( ");
		sql.append(appctx.getOrganizationId());
		sql.append(", ");
		sql.append(isonline?1:0);	
		sql.append(", ");
		sql.append(printer.getId());
		sql.append(", '");
		sql.append(datetimeformat.format(dateTime));
		sql.append("'");
		sql.append(", '");
		// state.name() is always called, so state must not be null.
		sql.append(state.name());
		sql.append("'");
		sql.append(");");
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
		
		if (callback != null) {
			callback.callbackPrinterStatus(appctx, appctx.getOrganizationId(), printer, isonline);
		}
	}

	public void setPrinterRuntimeInfoOnline(ApplicationContext appctx,
			PrinterDevice printer, boolean isonline) {
		// A report without a reason is recorded as NOTSET.
		setPrinterRuntimeInfoOnline(appctx, printer, isonline, PrinterState.NOTSET);
	}
	
	public void addcallback(StatusDamonManagerCallBack statusDamonManagerImpl){
		callback  = statusDamonManagerImpl;
	}

	public void removeCallback(StatusDamonManagerCallBack statusDamonManagerImpl) {
		// Clears the listener, so later reports notify no one.
		callback = null;
	}

	public void changePrinterGroup(ApplicationContext appctx, PrinterDevice prt, int group) {
		// With no callback registered, a group change is dropped.
		if (callback != null) {
			callback.changePrinterGroup(appctx, prt, group);
		}
	}

	
}

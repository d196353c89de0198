/*
 * Attaches a reservation to the session's current table, detaches it again, and lists today's open
 * or confirmed reservations as selectable function entries. Both command methods read the session
 * from the application context under "AMADEUS_SESSION" and return a FAIL result when there is no
 * session or no waiter. Otherwise they change the table and the reservation and save both through
 * the reservation manager and the session manager. unassignReservation also pushes the
 * reservation's new status to the online global ACF of the device named by the reservation's
 * source id. getOpenReservation and the parameterless branch of assignReservation query
 * reservations starting after the start of today and pass the rows to getReservationFunctionList.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Debitor;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.reservation.Reservation;
import amadeus.reservation.ReservationStatus;
import amadeus.reservation.impl.ReservationManagerImpl;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Only static methods; the private constructor keeps the class from being instantiated.
 */
public final class ReservationHandler
{
	/**
	 * Private constructor, since this is just a static collection of methods.
	 */
	private ReservationHandler()
	{
	}

	/**
	 * Reverses assignReservation: sets the table's reservation back to OPEN without a table
	 * number, saves it, and removes it and any matching debitor data from the table. Each return
	 * is a one-element array whose params start with functNbr and "syntax" on failure or "okay" on
	 * success.
	 */
	public static Result[] unassignReservation(ApplicationContext appctx, Command command, String functNbr)
	{
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");

		/////////////////////////////////////////Überprüfungen /////////////////////////////////////
		if (session == null)
		{
			// A missing session is reported with the generic UNKNOWN code.
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}

		if (session.getWaiter() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}

		// There is nothing to unassign unless the table holds a reservation; this is reported as
		// no permission, still with Code.INVALID_SESSION.
		if (session.getTable() == null || session.getTable().getReservation() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}

		/////////////////////////////////////////Überprüfungen Ende /////////////////////////////////////

		Reservation res = session.getTable().getReservation();
		// Status OPEN and a null table number make the reservation pass the OPEN/CONFIRMED check
		// in assignReservation again, so it can be reassigned.
		res.setStatus(ReservationStatus.OPEN);
		res.setTableNumber(null);

		// The reservation is saved before the table drops its reference; the local variable res
		// keeps it for the clean-up and push below.
		ReservationManagerImpl.getInstance().save(appctx, res);
		session.getTable().setReservation(null);

		// Debitor text is cleared only while it still equals the reservation's text, so text the
		// waiter typed in after assignment stays on the table.
		if (res.getDebitorText() != null && res.getDebitorText().equals(session.getTable().getDebitorText()))
			session.getTable().setDebitorText(null);

		// The debitor is removed only when its code matches the customer id as a string, for
		// example customer id 42 and debitor code "42".
		if (res.getCustomerId() != null && session.getTable().getDebitor() != null
				&& res.getCustomerId().toString().equals(session.getTable().getDebitor().getCode()))
		{
			session.getTable().setDebitor(null);
		}
		// The session is saved after all table changes so that it persists the cleared reservation
		// and debitor.
		AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);

		PeripheralEquipmentDevice device = null;
		try
		{
			// The source id is taken as the device key; a non-numeric or null id makes
			// Integer.valueOf throw NumberFormatException, which leaves device null and skips the
			// push.
			device = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx,
					Integer.valueOf(res.getSourceId()));
		}
		catch (NumberFormatException exc)
		{
			device = null;
		}

		// Betroffenen ACF finden
		if (device != null && device.getAcf() != null && device.getAcf().getGlobalAcf() != null && device.getAcf().getGlobalAcf().isOnline())
		{
			// The push goes out only when the device's ACF has a global ACF that reports itself
			// online; otherwise the status change is only saved locally.
			ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

			// One dataset carries the reservation id and the status name, which is always "OPEN"
			// at this point.
			Section remoteMethodInvocation = factory.createSection("remote.method.invocation");

			Dataset dataset = factory.createDataset();
			remoteMethodInvocation.getDataset().add(dataset);
			dataset.setId(String.valueOf(res.getId()));
			dataset.setStatus(res.getStatus().name());

			Map<String, Object> msgparams = new HashMap<String, Object>();
			// The section's string form plus CRLF travels as the "innerxml" message parameter.
			msgparams.put("innerxml", remoteMethodInvocation + "\r\n");

			// The device number is turned into the push key by string concatenation, and the
			// message is addressed to the global ACF.
			SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, ""
					+ device.getNumber(), msgparams, 0);
			pm.setRecipient(device.getAcf().getGlobalAcf());

			PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[]
		{ functNbr, "okay" });
		return new Result[]
		{ result };
	}

	/**
	 * Returns a function list of today's reservations for the given table, earliest start first,
	 * or null when the query finds no rows.
	 */
	public static Section getOpenReservation(ApplicationContext appctx, TableHeader table)
	{

		Date from = TimeSpanTool.getInstance().getDateFrom(appctx, NamedTimeSpan.TODAY);
		// The right outer join keeps reservations with no matching debitor, whose name columns are
		// then null. getReservationFunctionList reads the columns by position (0 id, 1 status, 5
		// first name, 7 last name, 8 start, 9 table), so their order must stay as selected.
		String mysql = "SELECT reservations.id, "
				+"reservations.reservation_status, "
				+"reservations.code, "
				+"reservations.source_system, "
				+"reservations.device_id, "
				+"naturalpersons.first_name, "
				+"naturalpersons.middle_name, "
				+"naturalpersons.last_name, "
				+"reservations.start, "
				+"reservations.table_number "
				+"FROM (Debitors debitors  INNER JOIN NaturalPersons naturalpersons ON (debitors.natperson_id = naturalpersons.id) AND (debitors.organization_id = naturalpersons.organization_id)) "
				+" RIGHT OUTER JOIN Reservations reservations ON (reservations.organization_id = debitors.organization_id) AND (reservations.customer_id = debitors.id) "
				+"WHERE (reservations.start > :dstart and table_number = :tblnr ) order by reservations.start ASC";

		List<Object[]> list = appctx.getPersistencySession().createNativeQuery(mysql).setParameter("tblnr", table.getTableNumber()).setParameter("dstart", from)
				.list();

		// An empty result gives null, not an empty section.
		if (list != null && !list.isEmpty())
		{
			return getReservationFunctionList(appctx, list, false);

		}
		return null;
	}

	/**
	 * Builds "function.list.details" entries, each with function number "605 <id>", only for rows
	 * whose status is OPEN or CONFIRMED. Rows with other statuses are skipped, so the section may
	 * be empty.
	 */
	private static Section getReservationFunctionList(ApplicationContext appctx, List<Object[]> list, boolean withTableNumber)
	{
		ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

		Section functionListDetails = factory.createSection("function.list.details");

		for (Object[] res : list)
		{
			String status = (String)res[1];
			if ("OPEN".equals(status) || "CONFIRMED".equals(status))
			{
				int id = (Integer)res[0];
				Timestamp timestamp = (Timestamp)res[8];
				// Only the time of day is shown, for example a start of 19:30 on table 12 gives
				// "Res: 19:30:00 T: 12 Smith Anna ".
				String restime = new SimpleDateFormat("HH:mm:ss").format(timestamp);
				String tablenumber = null;
				// getOpenReservation passes false because all its rows share one table; the
				// organization-wide list passes true.
				if(withTableNumber) tablenumber = (String)res[9];
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("605 " + id).functionName(
						"Res: " + restime+ (tablenumber!=null?" T: "+tablenumber+" ":" ") + (String)res[7] + " " + (String)res[5]+ " ").withAction();
			}
		}

		return functionListDetails;

	}

	/**
	 * With no "p1" parameter it returns the list of today's reservations as the third result
	 * parameter. With "p1" it binds that reservation to the session's table, copies guest counts
	 * and debitor data, and marks the reservation CHECKIN.
	 */
	public static Result[] assignReservation(ApplicationContext appctx, Command command, String functNbr)
	{
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");

		/////////////////////////////////////////Überprüfungen /////////////////////////////////////
		if (session == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}

		if (session.getWaiter() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}
		/////////////////////////////////////////Überprüfungen Ende /////////////////////////////////////

		if (command.getParams().get("p1") == null)
		{
			// The query selects every reservation of the organization after today's start,
			// whatever its status; the list builder filters out all but OPEN and CONFIRMED.
			Date from = TimeSpanTool.getInstance().getDateFrom(appctx, NamedTimeSpan.TODAY);
			String mysql = "SELECT reservations.id, "
					+"reservations.reservation_status, "
					+"reservations.code, "
					+"reservations.source_system, "
					+"reservations.device_id, "
					+"naturalpersons.first_name, "
					+"naturalpersons.middle_name, "
					+"naturalpersons.last_name, "
					+"reservations.start, "
					+"reservations.table_number "
					+"FROM (Debitors debitors  INNER JOIN NaturalPersons naturalpersons ON (debitors.natperson_id = naturalpersons.id) AND (debitors.organization_id = naturalpersons.organization_id)) "
					+" RIGHT OUTER JOIN Reservations reservations ON (reservations.organization_id = debitors.organization_id) AND (reservations.customer_id = debitors.id) "
					+"WHERE (reservations.start > :dstart and reservations.organization_id = :orgid)";
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[]
			{ functNbr, "okay", getReservationFunctionList(appctx, appctx.getPersistencySession().createNativeQuery(mysql).setParameter("dstart", from).setParameter("orgid", appctx.getOrganizationId()).list(), true) });
			return new Result[]
			{ result };
		}

		Integer resId;
		try
		{
			resId = Integer.valueOf((String)command.getParams().get("p1"));
		}
		catch (NumberFormatException exc)
		{
			// An unparsable reservation id falls back to 0.
			resId = 0;
		}
		// Id 0 from a failed parse is passed on like any other id.
		Reservation res = ReservationManagerImpl.getInstance().load(appctx, resId.intValue());

		// Reservations not OPEN or CONFIRMED, such as one already in CHECKIN at another table, are
		// refused with the no-permission code.
		if (session.getTable() == null || res == null || (res.getStatus() != ReservationStatus.OPEN && res.getStatus() != ReservationStatus.CONFIRMED))
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[]
			{ functNbr, "syntax" });
			return new Result[]
			{ result };
		}

		session.getTable().setReservation(res);
		// The reservation's debitor text fills the table only when the table's text is null or
		// blank, so existing text is kept.
		if (StringUtils.trimToNull(session.getTable().getDebitorText()) == null)
			session.getTable().setDebitorText(res.getDebitorText());

		Debitor deb;
		if (res.getCustomerId() != null)
		{
			// When no debitor exists for the customer id, the table keeps its current debitor.
			deb = (Debitor)DebitorDao.getInstance().read(appctx, new Integer(res.getCustomerId().intValue()));

			if (deb != null)
			{
				session.getTable().setDebitor(deb);
			}
		}

		// The guest counts of the table are replaced by the reservation's.
		session.getTable().setNumberOfAdults(res.getNbrAdults());
		session.getTable().setNumberOfKids(res.getNbrKids());
		session.getTable().setNumberOfInfants(res.getNbrInfants());
		// The table is saved and flushed before the session is saved and before the reservation
		// changes status.
		appctx.getPersistencySession().save(session.getTable());

		appctx.getPersistencySession().flush();

		AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);

		// CHECKIN and the table number record the assignment; unassignReservation sets OPEN and
		// null to undo it.
		res.setStatus(ReservationStatus.CHECKIN);
		res.setTableNumber(session.getTable().getTableNumber());

		ReservationManagerImpl.getInstance().save(appctx, res);
		appctx.getPersistencySession().flush();

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[]
		{ functNbr, "okay" });
		return new Result[]
		{ result };

	}
}

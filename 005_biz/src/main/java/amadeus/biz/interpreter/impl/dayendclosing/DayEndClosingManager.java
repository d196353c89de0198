/*
 * Runs the day-end closing for one organization as a singleton whose public entry point is
 * closeBusiness. It settles and bills every open table, writes a signed CloseBusinessLog row, and
 * prints the configured reports. It then resets terminal sessions, clears printer spools, stops
 * time recording and tells drink dispensers to drop their counters. Next it copies the day's live
 * rows into archive tables and deletes the live rows. Finally it advances the z count and
 * optionally the business date, resets auto-increment counters and purges archives older than
 * three months. The order matters, because later steps read values, such as the old z count and
 * the old business date, before earlier steps change them.
 */
package amadeus.biz.interpreter.impl.dayendclosing;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.AmadeusInterpreter;
import amadeus.biz.interpreter.impl.BillCommandHandler;
import amadeus.biz.interpreter.impl.FinanceCommandHandler;
import amadeus.biz.interpreter.impl.TableCommandHandler;
import amadeus.biz.interpreter.impl.functions.PrintReportHandler;
import amadeus.biz.interpreter.impl.functions.QuantityControlHandler;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.devices.Printer;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.branch.timereporting.impl.TimeReportingManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.mediator.Mediator;
import amadeus.persistency.PersistencySessionV2;
import amadeus.types.terminal.DeviceType;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public final class DayEndClosingManager
{

	/**
	 * Created eagerly when the class loads; together with the private constructor this makes
	 * getInstance the only way to reach the manager.
	 */
	private static DayEndClosingManager instance							= new DayEndClosingManager();
	/**
	 * Lazily filled by getInterpreter; it stays null until that method is first called.
	 */
	private Interpreter					interpreter;

	private DayEndClosingManager()
	{}

	public static DayEndClosingManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns the MD5 digest of the input as lowercase hex, or null when the MD5 algorithm is
	 * unavailable. closeBusiness concatenates the result into its log insert, where a null becomes
	 * the text null.
	 */
	private String getCalculatedSignature(String calcsig)
	{
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			// getBytes without an argument encodes with the platform default charset, so the
			// digest depends on that charset for non-ASCII input such as waiter names.
			algorithm.update(calcsig.getBytes());
			byte[] messageDigest = algorithm.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte element : messageDigest)
			{
				// Masking with 0xFF turns a negative byte into its unsigned value. For example, -1
				// becomes 255 and prints as ff instead of the sign-extended ffffffff.
				String hex = Integer.toHexString(0xFF & element);
				// Pads single-digit values so every byte takes two characters: 0x0A gives a, which
				// becomes 0a. This keeps the result at a fixed 32 characters.
				if (hex.length() == 1)
				{
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException exc)
		{
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends three push messages to each active drink-dispenser terminal, addressed by the terminal
	 * number as text: delete credits, delete sales, delete debits. All three share one params map
	 * whose waiter entry is -1, and all carry the terminal's global access-control value.
	 */
	private void deleteDDSalesCredit(ApplicationContext appctx)
	{
		Terminal[] devices = (Terminal[]) TerminalDao.getInstance().readAll(appctx, null);
		for (Terminal tdev : devices)
		{
			if (tdev.isActive() && tdev.getTerminalType().getDeviceType() == DeviceType.DRINKDISPENSER)
			{
				// The registry is looked up again for each dispenser; it is fetched only when at
				// least one active dispenser exists.
				PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("waiter", "-1");
				SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.DELETECREDITS, Subjects.DRINKDISPENSER, String.valueOf(tdev.getNumber()), params,
						tdev.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
				SimplePushMessage pm1 = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.DELETESALES, Subjects.DRINKDISPENSER, String.valueOf(tdev.getNumber()), params, tdev
						.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm1);
				SimplePushMessage pm2 = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.DELETEDEBITS, Subjects.DRINKDISPENSER, String.valueOf(tdev.getNumber()), params, tdev
						.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm2);
			}
		}
	}

	/**
	 * Synchronized on the singleton, so only one closing runs at a time in this JVM. The
	 * closebusiness_active flag is set to 'Y' at the start and back to 'N' only near the end. If
	 * an exception escapes in between, the flag is still reset and the master session closed.
	 */
	public synchronized void closeBusiness(ApplicationContext appctx, Date date, Command command)
	{
		ApplicationController.getInstance().getEasyLogger().info("DAYENDCLOSING", "Close Business: Starting " + appctx.getOrganization().getZCount() + ", nextdate " + date);
		// The flag is written and committed before the try block, so the finally block below
		// always has a set flag to undo.
		PersistencySessionV2 master = ApplicationController.getInstance().getMasterPersistencySession();
		master.beginTransaction();
		appctx.getPersistencySession().executeJdbcCommand("UPDATE amadeus.Organizations SET closebusiness_active='Y' WHERE id=" + appctx.getOrganizationId() + ";");
		master.commitTransaction();
		master.flush();
		// Declared outside the try because the session-reset loop after the finally block still
		// needs asm and sessions. That loop runs only when the try completed without an exception.
		AmadeusSession session;
		AmadeusSessionManager asm;
		AmadeusSession[] sessions;
		try
		{

		// The z count is taken from the closing log, not from the organization. A mismatch is only
		// logged and the closing goes on. For example, if the organization says 41 and the log max
		// is 40, an error is logged and the new z count becomes 41.
		int zcountold = getZCountFromBLog(appctx);
		if (zcountold != appctx.getOrganization().getZCount())
		{
			ApplicationController.getInstance().getEasyLogger()
					.error("DAYENDCLOSING", "Close Business: Falscher Zcount in AmadeusTabelle: " + appctx.getOrganization().getZCount() + ", im Businesslog:  " + zcountold);
		}

		// Both patterns are reused for the signature text and for the log row, so the two always
		// agree on format.
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");

		// A single timestamp is taken once and reused for the signature, the log row and the
		// signed report, so all of them carry the same execution time.
		Date executionDate = new Date();

		// The session of the waiter who starts the closing. Its waiter is temporarily swapped by
		// closeTables and the loops below, then restored.
		session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		// The signed text is orgId-waiterNumber-waiterName, then the execution timestamp, the old
		// business date, the new date and the new z count, joined by underscores. When date is
		// null, the old business date appears twice, because the day is closed without changing
		// the date.
		String sigcreated = appctx.getOrganizationId() + "-" + session.getWaiter().getNumber() + "-" + session.getWaiter().getName() + "_" + dbformat.format(executionDate) + "_"
				+ dbformatdate.format(appctx.getOrganization().getBusinessDate()) + "_" + (date != null ? dbformatdate.format(date) : dbformatdate.format(appctx.getOrganization().getBusinessDate()))
				+ "_" + (zcountold + 1);
		String signature = getCalculatedSignature(sigcreated);
		// Tables are settled after the signature is computed but before the log row is written.
		// The billing therefore runs with the still-old z count and business date.
		closeTables(appctx, session, command);

		String insikadata = null;
		// When the master-data switch getINSIKAactive is on, a signed report for the execution
		// time is fetched and stored in the extra insikadata column. Otherwise the same row is
		// written without that column.
		if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx))
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(executionDate);
			insikadata = InsikaImpl.getInstance().executeCommandReportSigned(cal);
			// masterwaiter columns get 0 when no master waiter is logged in, closetables is always
			// Y, and new_zcount is the log's previous max plus one.
			appctx.getPersistencySession()
					.executeJdbcCommand(
							"INSERT INTO CloseBusinessLog (organization_id, waiter_id, waiterperson_id, masterwaiter_id, masterwaiterperson_id, executiondate, original_date, new_date, new_zcount, closetables, signature, insikadata) VALUES ("
									+ appctx.getOrganizationId()
									+ ", "
									+ session.getWaiter().getId()
									+ ", "
									+ session.getWaiter().getPersonId()
									+ ", "
									+ ((session.getMasterWaiter() != null) ? session.getMasterWaiter().getId() : "0")
									+ ", "
									+ ((session.getMasterWaiter() != null) ? session.getMasterWaiter().getPersonId() : "0")
									+ ", '"
									+ dbformat.format(executionDate)
									+ "', '"
									+ dbformatdate.format(appctx.getOrganization().getBusinessDate())
									+ "', '"
									+ (date != null ? dbformatdate.format(date) : dbformatdate.format(appctx.getOrganization().getBusinessDate()))
									+ "', "
									+ (zcountold + 1) + ", '" + 'Y' + "', '" + signature + "', '" + insikadata + "');");
		} else
		{
			appctx.getPersistencySession()
					.executeJdbcCommand(
							"INSERT INTO CloseBusinessLog (organization_id, waiter_id, waiterperson_id, masterwaiter_id, masterwaiterperson_id, executiondate, original_date, new_date, new_zcount, closetables, signature) VALUES ("
									+ appctx.getOrganizationId()
									+ ", "
									+ session.getWaiter().getId()
									+ ", "
									+ session.getWaiter().getPersonId()
									+ ", "
									+ ((session.getMasterWaiter() != null) ? session.getMasterWaiter().getId() : "0")
									+ ", "
									+ ((session.getMasterWaiter() != null) ? session.getMasterWaiter().getPersonId() : "0")
									+ ", '"
									+ dbformat.format(executionDate)
									+ "', '"
									+ dbformatdate.format(appctx.getOrganization().getBusinessDate())
									+ "', '"
									+ (date != null ? dbformatdate.format(date) : dbformatdate.format(appctx.getOrganization().getBusinessDate()))
									+ "', "
									+ (zcountold + 1) + ", '" + 'Y' + "', '" + signature + "');");

		}
		// Reports are printed only from a real terminal; terminal id 0 marks the default session,
		// as the loop below also notes.
		if (session.getTerminal() != null && session.getTerminal().getId() != 0)
		{
			// The parameter is a comma list of report numbers and ranges. For example, 1,3-5,9-7
			// yields 1,3,4,5,7,8,9, since a reversed range is swapped. Duplicates are kept, so
			// 2,1-3 prints report 2 twice.
			String numbers = StringUtils.trimToNull(session.getParameter(ParameterDefinition.WaiterRoleReports.WR_REPORTS_DAYENDCLOSING.name()));
			List<Integer> toPrint = new ArrayList<>();
			if (numbers != null)
			{

				String[] ranges = numbers.split(",");

				for (String range : ranges)
				{

					String[] boundaries = range.split("-");

					// split drops trailing empty strings, so an entry like 3- arrives here as the
					// single number 3. Text that is not a number, including entries with spaces
					// such as " 4", is dropped silently.
					if (boundaries.length == 1)
					{

						try
						{
							toPrint.add(Integer.valueOf(boundaries[0]));
						} catch (Exception e)
						{ // ignored

						}

					} else
					{

						try
						{
							// Only the first two boundaries count, so 1-2-3 is read as 1-2. An
							// entry like -3 splits into an empty string and 3, fails to parse, and
							// is skipped after its stack trace is printed.
							int start = Integer.valueOf(boundaries[0]);
							int stop = Integer.valueOf(boundaries[1]);

							if (stop < start)
							{
								// swap start and stop
								int t = stop;
								stop = start;
								start = t;
							}

							// Both ends are inclusive, so 3-5 adds three numbers.
							for (int j = start; j <= stop; j++)
							{
								toPrint.add(Integer.valueOf(j));
							}
						} catch (Exception exc)
						{
							exc.printStackTrace();
						}

					}
				}

			}
			for (Integer func : toPrint)
			{
				// Each report is printed for the current named time span; one failing number does
				// not stop the others unless the call throws.
				PrintReportHandler.getInstance().printDocument(appctx, command, String.valueOf(func), NamedTimeSpan.CURRENT.name(), "-1", false);
			}
		}
		asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
		sessions = asm.getSessions(appctx);
		// Each real terminal session is made the current context session, so that booking
		// finalization and saveSession act on that terminal. The session is then stripped of its
		// table, its master waiter and, unless logins are fixed, its waiter.
		for (AmadeusSession session2 : sessions)
		{
			if (session2.getTerminal().getId() != 0) // Defaultsitzung
			{
				appctx.registerObject("AMADEUS_SESSION", session2);

				BookingManagerImpl.getInstance().finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session2, true, false);
				if (session2.getTerminal().getWaiterLoginMode() != WaiterLoginMode.FIX)
				{
					session2.setWaiter(null);
				}
				session2.setMasterWaiter(null);
				session2.setTable(null);
				// The transaction id is set to 1 here and cleared to null only in the loop after
				// the finally block, so a failed closing leaves it at 1.
				session2.setTransactionId(1);
				asm.saveSession(appctx, session2);
			}
		}
		// Auftraege im Spool loeschen
		deleteAllSpoolEntrys(appctx);
		// Restores the closing waiter's session, which the loop above replaced with each terminal
		// session.
		appctx.registerObject("AMADEUS_SESSION", session);

		// Removes this organization's replication entries whose key name contains interface_hotel.
		appctx.getPersistencySession().executeJdbcCommand("Delete from Replications WHERE keyname LIKE  '%interface_hotel%' AND organization_id = " + appctx.getOrganizationId() + ";");

		NaturalPerson[] persons = TimeReportingManagerImpl.getInstance().getLoggedInPersons(appctx);
		for (NaturalPerson person : persons)
		{
			// Each person still clocked in is stopped, with a flush after each stop so the entries
			// exist before closeExecuteSql archives TimeReportingEntries.
			TimeReportingManagerImpl.getInstance().stopRecording(appctx, person, true);
			appctx.getPersistencySession().flush();
		}
		deleteDDSalesCredit(appctx);

		// Published before tables are detached from sessions and the live data is archived and
		// deleted; the after event is published once counters are reset.
		Mediator.getInstance().publish(appctx, "DayEndClosing", "before", "", null);

		// Clears only the in-memory session. closeSessions then clears tableheader_id for every
		// stored session of the organization, so no session still points at a header that is about
		// to be deleted.
		session.setTable(null); // TableHeader

		closeSessions(appctx);
		// Receives the old z count, which becomes the zcount of the archived printer runtime rows.
		closeExecuteSql(appctx, zcountold);

		// Advanced only after archiving, so the archive keeps the zcount the rows were booked
		// with. A null date keeps the business date but still advances the z count.
		appctx.getOrganization().setZCount(zcountold + 1);
		if (date != null)
		{
			appctx.getOrganization().setBusinessDate(date);
		}

		appctx.getPersistencySession().flush();

		// The organization is saved with the new z count and business date before the counters are
		// reset, so deleteArchives below already sees the new business date.
		appctx.getPersistencySession().save(appctx.getOrganization());
		appctx.getPersistencySession().flush();
		// TableHeaders Autoincr auf den hoechsten TableHeaderARchive + 1;
		Long id = 1L;
		// The native query returns a list of BigInteger. With no archived rows, MAX yields null
		// and id stays 1. Otherwise the highest tableheaderarchive_id in TableDataArchive plus one
		// is used, for example 1500 gives 1501.
		ArrayList<BigInteger> results = (ArrayList) appctx.getPersistencySession().createNativeQuery("SELECT MAX(tableheaderarchive_id) FROM TableDataArchive WHERE organization_id = "
				+ appctx.getOrganizationId()).list();
		if (results != null && !results.isEmpty() && results.get(0) != null)
		{
			id = results.get(0).longValue();
			id = id + 1;
		}
		appctx.getPersistencySession().executeJdbcCommand("ALTER TABLE TableHeaders AUTO_INCREMENT=" + id + ";");

		id = 1L;
		// Same rule for TableData: new ids start one above the highest id already copied into
		// TableDataArchive, which keeps TableData.id, so a fresh booking never reuses an archived
		// id.
		results = (ArrayList) appctx.getPersistencySession().createNativeQuery("SELECT MAX(id) FROM TableDataArchive WHERE organization_id = " + appctx.getOrganizationId()).list();
		if (results != null && !results.isEmpty() && results.get(0) != null)
		{
			id = results.get(0).longValue();
			id = id + 1;
		}
		appctx.getPersistencySession().executeJdbcCommand("ALTER TABLE TableData AUTO_INCREMENT=" + id + ";");

		// Running numbers and time entries restart at 1, because closeExecuteSql has already moved
		// and deleted their live rows.
		appctx.getPersistencySession().executeJdbcCommand("ALTER TABLE DocumentRunningNumbers AUTO_INCREMENT=1;");

		appctx.getPersistencySession().executeJdbcCommand("ALTER TABLE TimeReportingEntries AUTO_INCREMENT=1;");

		Mediator.getInstance().publish(appctx, "DayEndClosing", "after", "", null);
		(QuantityControlHandler.getInstance()).setIt2StandardforDayEnd(appctx);

		// Runs with the new business date, so the three-month cutoff moves with the date set
		// above.
		deleteArchives(appctx);

		((TableCommandHandler) TableCommandHandler.getInstance()).removefirstsplit();
		} finally
		{

		// Runs on success and on failure, and closes the master session; it must not be used after
		// this block.
		master.beginTransaction();

		appctx.getPersistencySession().executeJdbcCommand("UPDATE amadeus.Organizations SET closebusiness_active='N' WHERE id=" + appctx.getOrganizationId() + ";");
		master.commitTransaction();
		master.flush();
		ApplicationController.getInstance().closeMasterPersistencySession(master);
		}

		for (AmadeusSession session2 : sessions)
		{
			if (session2.getTerminal().getId() != 0) // Defaultsitzung
			{
				appctx.registerObject("AMADEUS_SESSION", session2);
				appctx.getPersistencySession().beginTransaction();
				try
				{
					session2.setTransactionId(null);
					asm.saveSession(appctx, session2);
					appctx.getPersistencySession().flush();
					appctx.getPersistencySession().commitTransaction();
					appctx.getPersistencySession().beginTransaction();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Puts the closing waiter's session back as the context session before the last commit.
		appctx.registerObject("AMADEUS_SESSION", session);
		appctx.getPersistencySession().commitTransaction();
		ApplicationController.getInstance().getEasyLogger().info("DAYENDCLOSING", "Close Business: Done");
	}

	/**
	 * Creates the interpreter on first call and caches it. The cast holds because this is the only
	 * assignment to the field. The method is not synchronized on its own.
	 */
	private AmadeusInterpreter getInterpreter()
	{
		if (null == this.interpreter)
		{
			this.interpreter = new AmadeusInterpreter();
		}
		return (AmadeusInterpreter) this.interpreter;
	}

	/**
	 * Deletes slip-state archive rows, time-rule log rows and printer runtime archive rows dated
	 * at or before the business date minus three months. DateUtils.addMonths clamps to month end,
	 * so the 31st minus three months lands on the 30th in a 30-day month.
	 */
	private void deleteArchives(ApplicationContext appctx)
	{

		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date minusthree = DateUtils.addMonths(appctx.getOrganization().getBusinessDate(), -3);
		String sql = "Delete from SlipStateArchive where organization_id = " + appctx.getOrganizationId() + " AND businessdate <= '" + dbformat.format(minusthree) + "' ;";
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());

		sql = "Delete from TimeRuleLog where organization_id = " + appctx.getOrganizationId() + " AND datetime <= '" + dbformat.format(minusthree) + "' ;";
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());

		sql = "Delete from PrinterRuntimeInfoArchive where organization_id = " + appctx.getOrganizationId() + " AND businessdate <= '" + dbformat.format(minusthree) + "' ;";
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());

	}

	/**
	 * Settles every header that has no document number and at least one booking row. For each one
	 * it picks a waiter, books off any balance, finalizes, prints the bill and tells each active
	 * dispenser that the table closed.
	 */
	private void closeTables(ApplicationContext appctx, AmadeusSession session, Command command)
	{
		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
		Waiter orgwaiter = session.getWaiter();
		// The subquery skips headers without TableData rows, so empty tables are not billed here;
		// they are archived or deleted later by closeExecuteSql.
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id FROM TableHeaders WHERE organization_id = " + appctx.getOrganizationId()
						+ " AND document = 0 AND id IN (SELECT tableheader_id FROM TableData WHERE organization_id = " + appctx.getOrganizationId() + ")");
		Terminal[] devices = (Terminal[]) TerminalDao.getInstance().readAll(appctx, null);
		if (result != null)
		{
			for (int i = 0; i < result.size(); i++)
			{
				// The id column comes back as Long; the cast depends on that column type.
				long id = (Long) result.get(i).get(0);
				TableHeader table = TableHeaderDao.getInstance().read(appctx, id);
				if (table != null)
				{
					// A protected station bills as the header's waiter. Otherwise the waiter of
					// the last booking row is used, falling back to the header's waiter when there
					// are no rows. This matters because finalizeBookingsOnlyOwnWaiter below only
					// handles that waiter's bookings.
					if (session.isProtectedStation())
					{
						session.setWaiter(table.getWaiter());
					} else
					{
						TableData[] data = table.getData(appctx);
						if (data.length > 0)
						{
							session.setWaiter(data[data.length - 1].getWaiter());
						} else
						{
							session.setWaiter(table.getWaiter());
						}
					}
					// A nonzero balance is closed with setTotal. The cover-charge finance type is
					// passed only when the balance is negative and a nonzero cover charge is set.
					// For example, a balance of -200 with a cover charge of 150 takes that path,
					// while +200 always passes null. If the type cannot be read, null is passed.
					long b = BookingManagerImpl.getInstance().getBalance(appctx, table);
					if (b != 0)
					{
						if (b <= 0 && (table.getCoverCharge() != null && table.getCoverCharge() != 0))
						{
							FinanceType ftcc = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_COVER_CHARGE);
							if (ftcc != null)
							{
								((FinanceCommandHandler) FinanceCommandHandler.getInstance()).setTotal(appctx, session, table, ftcc, null, false);
							} else
							{
								((FinanceCommandHandler) FinanceCommandHandler.getInstance()).setTotal(appctx, session, table, null, null, false);
							}
						} else
						{
							((FinanceCommandHandler) FinanceCommandHandler.getInstance()).setTotal(appctx, session, table, null, null, false);
						}
					}
					// Saved and flushed so the booking manager reads the settled state.
					appctx.getPersistencySession().save(table);
					appctx.getPersistencySession().flush();
					ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
					tables.add(table);
					bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, false);

					int documber = 0;
					try
					{
						// Reads the bill document number from master data. A missing or
						// non-numeric value, including null, raises NumberFormatException and
						// becomes 0.
						documber = new Integer(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "PRINT BILL DAYEND"));
					} catch (NumberFormatException e)
					{
						documber = 0;
					}
					if (documber != 0)
					{
						Document d = (Document) DocumentDao.getInstance().readByNumber(appctx, documber);
						// Only a document of type BILL is kept; an unknown number or any other
						// type falls back to 0, which is still passed to print.
						if (d == null || !d.getDocumentType().equals(DocumentType.BILL))
						{
							// Nur Rechnungen
							documber = 0;
						}
					}
					((BillCommandHandler) BillCommandHandler.getInstance()).print(appctx, session, table, null, documber, true, command, true);

					appctx.getPersistencySession().save(table);
					appctx.getPersistencySession().flush();

					// One CLOSETABLE message per active dispenser per table, carrying the table
					// number as text.
					for (Terminal tdev : devices)
					{
						if (tdev.isActive() && tdev.getTerminalType().getDeviceType() == DeviceType.DRINKDISPENSER)
						{
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("table", String.valueOf(table.getTableNumber()));

							SimplePushMessage msg = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.CLOSETABLE, Subjects.DRINKDISPENSER, "" + tdev.getNumber(), params, tdev
									.getAcf(appctx).getGlobalAcf(), 0);
							PushRegistryImpl.getInstance().sendPushMessage(appctx, msg);
						}
					}
				}
			}
			// Restores the waiter who started the closing; this only happens when the query
			// returned a result list.
			session.setWaiter(orgwaiter);
		}
	}

	/**
	 * Detaches every stored session of the organization from its table header in one statement,
	 * before the headers are deleted.
	 */
	private void closeSessions(ApplicationContext appctx)
	{
		appctx.getPersistencySession().executeJdbcCommand("UPDATE AmadeusSessions SET tableheader_id = NULL WHERE organization_id = " + appctx.getOrganizationId() + ";");
	}

	/**
	 * Moves the day's live rows into archive tables and deletes them. Headers are archived first,
	 * because the booking, monitoring and slip inserts join TableHeaderArchive to obtain
	 * tableheaderarchive_id. Live TableData and TableHeaders rows are deleted last.
	 */
	private void closeExecuteSql(ApplicationContext appctx, int zcountp)
	{
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			// Finds booking rows whose reference_id points to a row on a different header. Column
			// 2 is the referencing row's id, and its reference is cleared and logged. The search
			// spans all organizations, but the update is filtered by this organization.
			String mysqlCheck = ("SELECT tabledata.id as orgid, tabledata.tableheader_id as thorgid, tabledata_1.id as id, tabledata_1.tableheader_id as thid "
					+ "FROM TableData tabledata_1 " + "INNER JOIN TableData tabledata "
					+ "ON (tabledata_1.reference_id = tabledata.id) AND (tabledata_1.organization_id = tabledata.organization_id) " + "WHERE tabledata.tableheader_id <> tabledata_1.tableheader_id "
					+ "ORDER BY tabledata.tableheader_id ASC");
			List<Object[]> results = appctx.getPersistencySession().createNativeQuery(mysqlCheck).list();
			if (results != null && results.size() > 0)
			{
				for (Object[] r : results)
				{
					// The native query returns the id as BigInteger; any failure in this block is
					// printed and archiving continues.
					BigInteger idbi = (BigInteger) r[2];
					long id = idbi.longValue();

					String update = "Update TableData set reference_id = null where id = " + id + " and organization_id = " + appctx.getOrganizationId();
					ApplicationController.getInstance().getEasyLogger().error("DAYEND", "Found constraint error for id= " + id, null);
					appctx.getPersistencySession().executeJdbcCommand(update + ";");
					appctx.getPersistencySession().flush();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Tische archivieren
		appctx.getPersistencySession().executeJdbcCommand(
				"INSERT INTO "
						+ "TableHeaderArchive (id,organization_id,version,tan,table_type,table_number,table_number_alias,floatingguestchecknumber_id,bookdate,documentdate,document,accounting_type,waiter_id,waiterteam_id,debitor_id,delivery_receipt_id,invoice_debitor_id,collective_invoice_id,collective_invoice_debitor_id,card_id,description,open_position,cleared,parent_id,archiveparent_id,debitor_text,reservation_id,zcount,number_adults,number_kids,number_infants,printed,print_time,billnumber,billingdata,signature,vat1sum,vat2sum,vat3sum,vat4sum,vat5sum, insikadata, pager_number, cover_charge, rksvdata, rksvsum, rksvbillnumber) "
						+ "SELECT id,organization_id,version,tan,table_type,table_number,table_number_alias,floatingguestchecknumber_id,bookdate,documentdate,document,accounting_type,waiter_id,waiterteam_id,debitor_id,delivery_receipt_id,invoice_debitor_id,collective_invoice_id,collective_invoice_debitor_id,card_id,description,open_position,cleared,parent_id,archiveparent_id,debitor_text,reservation_id,zcount,number_adults,number_kids,number_infants,printed,print_time,billnumber,billingdata,signature,vat1sum,vat2sum,vat3sum,vat4sum,vat5sum, insikadata, pager_number, cover_charge, rksvdata, rksvsum, rksvbillnumber " + "FROM TableHeaders "
						+ "WHERE organization_id = " + appctx.getOrganizationId() + " AND accounting_type <> 'OPENTABLE';");

		// Buchungen archivieren
		appctx.getPersistencySession()
				.executeJdbcCommand(
						"INSERT INTO "
								+ "TableDataArchive (id,tableheaderarchive_id,organization_id,terminal_id,version,bookdatetime,monitordatetime,waiter_id,waiterteam_id,waiterperson_id,masterwaiter_id,masterwaiterperson_id,financetype_id,vat_id,booknbr_from,booknbr_until,event_number,bon_numbers,reference_id,article_id,articlename,menucard_id,site_id,situation_id,count,amount,price_per_unit,balance,pricelevel_id,sortorder_id,print_at,printed,print_onhold,relevant4balance,relevant4billing,addinfo,cancellationreason,signature,rebate1_id,rebate2_id, rebate3_id,financeextendedinfo_id, captive_supply_fintype_id, provision_free, coursepriceprint, coursedefentry_id ) "
								+ "SELECT TableData.id,TableHeaderArchive.tableheaderarchive_id,TableData.organization_id,TableData.terminal_id,TableData.version,TableData.bookdatetime,TableData.monitordatetime,TableData.waiter_id,TableData.waiterteam_id,TableData.waiterperson_id,TableData.masterwaiter_id,TableData.masterwaiterperson_id,TableData.financetype_id,TableData.vat_id,TableData.booknbr_from,TableData.booknbr_until,TableData.event_number,TableData.bon_numbers,TableData.reference_id,TableData.article_id,TableData.articlename,TableData.menucard_id,TableData.site_id,situation_id,TableData.count,TableData.amount,TableData.price_per_unit,TableData.balance,TableData.pricelevel_id,TableData.sortorder_id,TableData.print_at,TableData.printed,TableData.print_onhold,TableData.relevant4balance,TableData.relevant4billing,TableData.addinfo,TableData.cancellationreason,TableData.signature,TableData.rebate1_id,TableData.rebate2_id,TableData.rebate3_id,TableData.financeextendedinfo_id, TableData.captive_supply_fintype_id, TableData.provision_free , TableData.coursepriceprint, TableData.coursedefentry_id "
								+ "FROM TableData " + "JOIN TableHeaders ON TableData.tableheader_id = TableHeaders.id AND TableData.organization_id = TableHeaders.organization_id "
								+ "JOIN TableHeaderArchive ON TableHeaders.id = TableHeaderArchive.id AND TableHeaders.organization_id = TableHeaderArchive.organization_id AND TableHeaders.document = TableHeaderArchive.document AND TableHeaders.bookdate = TableHeaderArchive.bookdate AND TableHeaders.zcount = TableHeaderArchive.zcount "
								+ "WHERE TableData.organization_id = " + appctx.getOrganizationId() + " ORDER BY TableHeaders.id, TableData.id;");

		// Statuseintraege in Gaestecheck um tableheaderarchive_id ergaenzen
		appctx.getPersistencySession()
				.executeJdbcCommand(
						"INSERT INTO MonitoringStateArchive (organization_id,version,source_id,statedatetime,state,tabledata_id,tableheaderarchive_id) "
								+ "SELECT MonitoringState.organization_id,MonitoringState.version,MonitoringState.source_id,MonitoringState.statedatetime,MonitoringState.state,MonitoringState.tabledata_id,TableHeaderArchive.tableheaderarchive_id "
								+ "FROM MonitoringState " + "JOIN TableData ON TableData.id = MonitoringState.tabledata_id AND TableData.organization_id = MonitoringState.organization_id "
								+ "JOIN TableHeaders ON TableHeaders.id = TableData.tableheader_id AND TableHeaders.organization_id = TableData.organization_id "
								+ "JOIN TableHeaderArchive ON TableHeaderArchive.id = TableHeaders.id AND TableHeaderArchive.organization_id = TableHeaders.organization_id AND TableHeaders.document = TableHeaderArchive.document AND TableHeaders.bookdate = TableHeaderArchive.bookdate AND TableHeaders.zcount = TableHeaderArchive.zcount "
								+ "WHERE MonitoringState.organization_id = " + appctx.getOrganizationId() + ";");

		// Removes every live monitoring row of the organization, whether or not the join above
		// copied it.
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM MonitoringState WHERE organization_id = " + appctx.getOrganizationId() + ";");

		// Statusliste der Druckerlaufzeiten
		appctx.getPersistencySession()
				.executeJdbcCommand(
						"INSERT INTO PrinterRuntimeInfoArchive (organization_id,version,online,startdatetime,enddatetime,state,printerdevice_id, businessdate, zcount) "
								+ "SELECT PrinterRuntimeInfo.organization_id,PrinterRuntimeInfo.version,PrinterRuntimeInfo.online,PrinterRuntimeInfo.startdatetime,PrinterRuntimeInfo.enddatetime,PrinterRuntimeInfo.state,PrinterRuntimeInfo.printerdevice_id,'"
								+ dbformatdate.format(appctx.getOrganization().getBusinessDate()) + "'," + zcountp + " FROM PrinterRuntimeInfo "
								+ " JOIN PrinterDevices on PrinterDevices.id = PrinterRuntimeInfo.printerdevice_id"
								+ " WHERE  PrinterRuntimeInfo.organization_id = " + appctx.getOrganizationId() + ";");
		// One timestamp is used both to end the open archive rows and to restart the open live
		// rows, so the two days meet exactly.
		Date dateTime = new Date();
		// Close all open entries in the archive table
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE PrinterRuntimeInfoArchive SET enddatetime = ");
		sql.append("\'" + dbformat.format(dateTime) + "\'");
		sql.append(" WHERE enddatetime is NULL");
		sql.append(" AND organization_id =" + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
		// Closed live runtime rows are removed; rows still open stay live with their start moved
		// to now.
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM PrinterRuntimeInfo WHERE enddatetime IS NOT NULL AND organization_id = " + appctx.getOrganizationId() + ";");
		// Close all open slip in the archive table
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());
		sql = new StringBuilder();
		sql.append("UPDATE PrinterRuntimeInfo SET startdatetime = ");
		sql.append("\'" + dbformat.format(dateTime) + "\'");
		sql.append(" WHERE enddatetime is NULL");
		sql.append(" AND organization_id =" + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand(sql.toString());

		// Drucklist ins Archiv schieben
		String command = "INSERT INTO SlipStateArchive (id, organization_id, version, parent_id,senddatetime, printdatetime, createdatetime, lastchange, zcount, businessdate, systemnumber, billnumber, parent_billnumber, document_id, terminal_id, printer_id, waiter_id, masterwaiter_id,state ,tableheaderarchive_id, globalacf_id, slipdata, docnumber, params ) "
				+ "SELECT SlipState.id, SlipState.organization_id,SlipState.version,SlipState.parent_id,SlipState.senddatetime, SlipState.printdatetime, SlipState.createdatetime, SlipState.lastchange,SlipState.zcount, SlipState.businessdate, SlipState.systemnumber, SlipState.billnumber, SlipState.parent_billnumber, SlipState.document_id, SlipState.terminal_id, SlipState.printer_id, SlipState.waiter_id, SlipState.masterwaiter_id,SlipState.state, TableHeaderArchive.tableheaderarchive_id, SlipState.globalacf_id, SlipState.slipdata, SlipState.docnumber, SlipState.params "
				+ "FROM SlipState " + "JOIN TableHeaders ON TableHeaders.id = SlipState.tableheader_id AND TableHeaders.organization_id = SlipState.organization_id "
				+ "JOIN TableHeaderArchive ON TableHeaderArchive.id = TableHeaders.id AND TableHeaderArchive.organization_id = TableHeaders.organization_id AND TableHeaders.document = TableHeaderArchive.document AND TableHeaders.bookdate = TableHeaderArchive.bookdate AND TableHeaders.zcount = TableHeaderArchive.zcount "
				+ "WHERE SlipState.organization_id = " + appctx.getOrganizationId() + ";";
		// Slips are copied only when their header was archived, since the join goes through
		// TableHeaderArchive; the following delete then removes all live slips of the
		// organization.
		appctx.getPersistencySession().executeJdbcCommand(command);

		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SlipState WHERE organization_id = " + appctx.getOrganizationId() + ";");
		System.out.println("SlipState DayEnd OK");
		// DocumentRunningNumbers insert to Archive
		List<List<Object>> docrunnumbers = appctx.getPersistencySession()
				.executeJdbcQueryArray(
						"SELECT system_number, organization_id, businessdate, zcount, document_id, running_number, slipdate, waiter_id, waiterteam_id, masterwaiter_id, waiterperson_id, masterwaiterperson_id "
								+ "FROM DocumentRunningNumbers WHERE organization_id = " + appctx.getOrganizationId() + ";");

		for (List<Object> row : docrunnumbers)
		{
			int index = 0;
			Long systemnumber = (Long) row.get(index++);
			Integer orgid = (Integer) row.get(index++);
			Date businessdate = (Date) row.get(index++);
			Integer zcount = (Integer) row.get(index++);
			Integer documentid = (Integer) row.get(index++);
			Long runningnumber = (Long) row.get(index++);
			Date slipdate = (Date) row.get(index++);
			Integer waiterid = (Integer) row.get(index++);
			Integer waiterteamid = (Integer) row.get(index++);
			Integer masterwaiterid = (Integer) row.get(index++);
			Integer waiterpersonid = (Integer) row.get(index++);
			Integer masterwaiterpersonid = (Integer) row.get(index++);
			// If the insert fails, for example because the row already exists, the archive row
			// matching organization, document, running number, business date and z count is
			// overwritten. If that also fails, the statement is logged and the loop goes on.
			try
			{
				appctx.getPersistencySession()
						.executeJdbcCommand(
								"INSERT INTO DocumentRunningNumbersArchive (system_number, organization_id, businessdate, zcount, document_id, running_number, slipdate, waiter_id, waiterteam_id, masterwaiter_id, waiterperson_id, masterwaiterperson_id) VALUES("
										+ systemnumber + ", " + orgid + ", '" + dbformatdate.format(businessdate) + "', " + zcount + ", " + documentid + ", " + runningnumber + ", '"
										+ dbformat.format(slipdate) + "', " + waiterid + ", " + waiterteamid + ", " + masterwaiterid + ", " + waiterpersonid + ", " + masterwaiterpersonid + ");");
			} catch (Exception ex)
			{
				String updatesql = "UPDATE DocumentRunningNumbersArchive " + "SET system_number = " + systemnumber + ", organization_id = " + orgid + ", businessdate = '"
						+ dbformatdate.format(businessdate) + "', zcount = " + zcount + ", document_id = " + documentid + ", running_number = " + runningnumber + ", slipdate = '"
						+ dbformat.format(slipdate) + "', waiter_id = " + waiterid + ", waiterteam_id = " + waiterteamid + ", masterwaiter_id = " + masterwaiterid + ", waiterperson_id = "
						+ waiterpersonid + ", masterwaiterperson_id = " + masterwaiterpersonid + " " + "WHERE organization_id = " + orgid + " AND document_id = " + documentid
						+ " AND running_number = " + runningnumber + " AND businessdate = '" + dbformatdate.format(businessdate) + "' AND zcount = " + zcount + ";";
				try
				{
					appctx.getPersistencySession().executeJdbcCommand(updatesql);
				} catch (Exception ex2)
				{
					ApplicationController.getInstance().getEasyLogger().error(updatesql, ex2.getMessage(), null);
				}
			}
		}

		// Runs after the loop, so live running numbers are deleted even when some rows could not
		// be archived.
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM DocumentRunningNumbers WHERE organization_id = " + appctx.getOrganizationId() + ";");

		// TimeReportingEntries
		appctx.getPersistencySession()
				.executeJdbcCommand(
						"INSERT INTO TimeReportingEntriesArchive (id, organization_id, version, person_id, bookdate, zcount, start, stop, service_end) "
								+ "SELECT id, organization_id, version, person_id, bookdate, zcount, start, stop, service_end "
								+ "FROM TimeReportingEntries WHERE organization_id = " + appctx.getOrganizationId() + ";");

		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeReportingEntries WHERE organization_id = " + appctx.getOrganizationId() + ";");
		// Remove table data
		try
		{
			// Foreign-key checks are turned off so TableData and TableHeaders rows can be deleted
			// while other rows still reference them. The finally block turns the checks back on
			// even if a delete throws.
			appctx.getPersistencySession().executeJdbcCommand("SET FOREIGN_KEY_CHECKS=0;");
			String s = "DELETE FROM TableData WHERE organization_id = " + appctx.getOrganizationId() + ";";
			appctx.getPersistencySession().executeJdbcCommand(s);

			s = "DELETE FROM TableHeaders WHERE organization_id = " + appctx.getOrganizationId() + ";";
			appctx.getPersistencySession().executeJdbcCommand(s);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			appctx.getPersistencySession().executeJdbcCommand("SET FOREIGN_KEY_CHECKS=1;");
		}

	}

	/**
	 * Returns the highest new_zcount in the closing log, or 1 when there are no rows, the max is
	 * null, or a NullPointerException occurs, for example from a null result. On a first closing
	 * this yields 1, so the new z count becomes 2.
	 */
	private int getZCountFromBLog(ApplicationContext appctx)
	{
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(new_zcount) FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		try
		{
			if (result.isEmpty())
			{
				return 1;
			} else
			{

				// The cast assumes the driver returns the MAX value as Integer.
				Integer max = (Integer) result.get(0).get(0);
				if (max == null)
				{
					return 1;
				} else
				{
					return max;
				}
			}
		} catch (NullPointerException e)
		{
			return 1;
		}
	}

	/**
	 * Starts from the organization's z count plus one and raises it past the log's max zcount when
	 * needed. For example, an organization at 10 gives 11, but a log max of 12 gives 13.
	 */
	private int getNextZCount(ApplicationContext appctx)
	{
		int nextZCount = appctx.getOrganization().getZCount() + 1;
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT MAX(zcount) FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		if (!result.isEmpty())
		{
			Integer max = (Integer) result.get(0).get(0);
			if (max != null)
			{
				if (max >= nextZCount)
				{
					nextZCount = max + 1;
				}
			}
		}

		return nextZCount;
	}

	/**
	 * Cancels all spooled slips on every printer with the still-current business date and z count,
	 * using state SET2CANCELAUTOMATIC. A returned push message is sent and flushed; a null result
	 * means nothing is sent for that printer.
	 */
	private void deleteAllSpoolEntrys(ApplicationContext appctx)
	{
		Printer[] printer = (Printer[]) PrinterDeviceDao.getInstance().readAll(appctx, null);
		for (Printer printer2 : printer)
		{
			PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printer2.getNumber(), "slipall", appctx.getOrganization().getBusinessDate(), appctx.getOrganization().getZCount(),
					SlipState.SET2CANCELAUTOMATIC);
			if (pm != null)
			{
				PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
				appctx.getPersistencySession().flush();
			}

		}
	}

}

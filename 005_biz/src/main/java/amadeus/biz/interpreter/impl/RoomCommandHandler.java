/*
 * Handles the room "open" command, which either returns hotel interfaces or guests, or books the
 * current table's balance onto a guest account through a finance service provider. The booking
 * path runs in a fixed order: initialize the provider, check the balance, book the amount, record
 * a FinanceExtendedInfo, then mark the session with a transaction id and finalize the table's
 * bookings. It then starts an ExecuteRoomBookThread and returns at once with FINANCE_OPEN_STARTED.
 * The thread runs the provider's execute step in its own application context, clears the session's
 * transaction id in a finally block, and pushes the collected results to the terminal.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult.TransactionResult;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.finance.impl.FinanceExtendedInfoManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.hotel.Guest;
import amadeus.hotel.GuestManager;
import amadeus.hotel.impl.GuestManagerImpl;
import amadeus.tools.MathImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless handler reached through getInstance. Every per-call value lives in local variables or
 * in the worker thread it starts.
 */
public final class RoomCommandHandler implements CommandHandler {

	/**
	 * Created eagerly when the class loads. The handler has no instance fields, so all callers can
	 * share this one object.
	 */
	private static CommandHandler instance = new RoomCommandHandler();

	private RoomCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	/**
	 * This method handles the commands for the room interface. Only the open
	 * action is supported, every other action fails.
	 * 
	 * @param appctx
	 *            the application context
	 * @param command
	 *            the command doing
	 * @return the result
	 */
	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {

		// Only OPEN is handled. Any other action returns a single FAIL result with UNKNOWN_OPTION,
		// and the command id is passed as the message argument.
		switch (command.getAction()) {
		case OPEN:
			return openRoom(appctx, command);
		default:
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
			return new Result[] { sr };
		}
	}

	/**
	 * Builds an int id from the current millisecond clock. When the decimal string has more than
	 * nine digits, the last digit is dropped and the nine digits before it are used. For example,
	 * "12345678901234" (14 digits) gives substring(4, 13) = "567890123". Nine digits always fit in
	 * an int.
	 */
	private int getTransactionId() {
		String transid = Long.toString(System.currentTimeMillis());
		if (transid.length() > 9)
			return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
		else
			return Integer.parseInt(transid);
	}

	/**
	 * This method handles opening a room. Depending on the given parameters the
	 * list of hotel interfaces, rooms or guests is returned, or the balance of
	 * the table is booked onto the selected guest.
	 * 
	 * @param appctx
	 *            the application context
	 * @param command
	 *            the command doing
	 * @return the result
	 */
	private Result[] openRoom(ApplicationContext appctx, Command command) {

		// The session must have been stored in the context under "AMADEUS_SESSION". A missing
		// session, or one without a waiter, ends the call with INVALID_SESSION before any lookup.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		if (session == null || session.getWaiter() == null) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_SESSION.getLongText(appctx.getLocale()));
			return new Result[] { sr };
		} else {

			// May be null. It is only checked just before booking, because the listing branches do
			// not need a table.
			TableHeader table = session.getTable();

			GuestManager gm = GuestManagerImpl.getInstance();
			// The "room" parameter is cast to String. Null means no room was chosen, which selects
			// one of the listing branches.
			String roomobj = (String) command.getParams().get("room");

			// Either a non-blank id or a room parameter leads to resolving one hotel interface
			// device. With neither, the final else branch lists interfaces or guests.
			if ((command.getId() != null && StringUtils.trimToNull(command.getId()) != null) || roomobj != null) {
				PeripheralEquipmentDevice hi = null;
				// A non-blank id is read as a device number. A non-numeric id returns
				// INVALID_INPUT and echoes the id as a parameter.
				if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null) {
					int hinumber = 0;
					try {
						hinumber = Integer.parseInt(command.getId());
					} catch (Exception ex) {
						SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
						sr.setParams(new Object[] { command.getId() });
						return new Result[] { sr };
					}

					hi = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, hinumber);
				} else {
					// With no id, the device can only be chosen implicitly. Exactly one configured
					// hotel interface is required; a null array, zero devices or several devices
					// all return INVALID_INPUT.
					PeripheralEquipmentDevice[] his = gm.getAllHotelInterfaces(appctx);
					if (his == null || his.length != 1) {
						SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
						sr.setParams(new Object[] { command.getId() });
						return new Result[] { sr };
					}
					hi = his[0];
				}
				// Reached only when an id was given without a room. A known device returns its
				// guest list with a null room filter under ROOM_LIST_OK. A device number that
				// matches nothing returns INVALID_INPUT.
				if (roomobj == null) {
					if (hi != null) {
						Guest[] guests = gm.getAllGuestInRooms(appctx, roomobj, hi);
						SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
						sr.setParams(new Object[] { guests });
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_ROOM_LIST_OK.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_ROOM_LIST_OK.getLongText(appctx.getLocale()));
						return new Result[] { sr };
					} else {
						SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
						sr.setParams(new Object[] { command.getId() });
						return new Result[] { sr };
					}
				}
				// Start time for the elapsed-milliseconds log written after the worker thread
				// starts.
				long start = System.currentTimeMillis();
				// The room is trimmed, then one leading and one trailing double quote are removed.
				// For example, the input "101" in quotes becomes 101, and a value without quotes
				// passes through unchanged.
				roomobj = roomobj.trim();
				if (roomobj.startsWith("\"")) {
					roomobj = roomobj.substring(1);
				}
				if (roomobj.endsWith("\"")) {
					roomobj = roomobj.substring(0, roomobj.length() - 1);
				}
				// The "guest" parameter is the account id handed to the service provider. Without
				// it the room's guest list is returned.
				String resobj = (String) command.getParams().get("guest");

				// --- Room open and no guest transferred return guest list
				if (resobj == null) {
					SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
					Guest[] guests = gm.getAllGuestInRooms(appctx, roomobj, hi);
					sr.setParams(new Object[] { guests });
					sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_GUEST_LIST_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_GUEST_LIST_OK.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				} else {
					// Removes one surrounding double quote on each side, like the room value.
					// Unlike the room, the guest value is not trimmed first.
					if (resobj.startsWith("\"")) {
						resobj = resobj.substring(1);
					}
					if (resobj.endsWith("\"")) {
						resobj = resobj.substring(0, resobj.length() - 1);
					}
				}

				// ---Check if table is ok and available
				if (table == null) {
					// Only the booking path needs a table, so a session without one fails here
					// with INVALID_TABLE, after the guest list branch has already returned.
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_TABLE.toString());
					sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_TABLE.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}

				// --- Check financetype
				FinanceType ft = gm.getFinanceType(appctx, hi);
				if (ft != null) {

					ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, ft);

					if (sp != null) {
						ServiceProviderResult spr = sp.initialize(appctx, resobj, hi);

						// ---Guest can be used?
						if (spr != null && spr.getResult() == TransactionResult.SUCCESS) {

							// --- Check balance of table>0
							BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
							// The table balance comes from BookingManager as a long and is
							// converted to a double by MathImpl. Only an exactly zero balance is
							// refused here; any other value goes on to the availability check.
							long balancelong = bm.getBalance(appctx, table);
							double balance = MathImpl.getInstance().convert(appctx, new Long(balancelong));

							if (balance == 0) {
								SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.toString());
								sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
								sr.setParams(new Object[] { command.getId() });
								return new Result[] { sr };
							}

							// The account cannot cover the balance. The failure code is chosen
							// from the initialize result still held in spr, using the same mapping
							// as the other failure branches.
							if (!sp.isAmountAvailable(appctx, resobj, balance, null)) {
								SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
								if (spr != null && spr.getResult() == TransactionResult.NOT_ENOUGH_DEPOSIT) {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								} else if (spr != null && spr.getResult() == TransactionResult.SERVER_NOT_REACHABLE) {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								} else {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								}
								return new Result[] { sr };
							}

							// Parameters for bookAmount. "documentnumber" is put twice, so the
							// second put replaces 0 with the table's bill number. The key
							// "financetpye" is used as spelled.
							Map<String, Object> params = new HashMap<>();
							params.put("deviceid", hi.getId());
							params.put("documentnumber", 0);
							params.put("terminal", session.getTerminal());
							params.put("waiter", session.getWaiter());
							params.put("table", session.getTable());
							params.put("documentnumber", table.getBillnumber());
							params.put("financetpye", ft);
							params.put("session", session);

							// The available amount is read before and after booking, so the
							// extended info can store both the pre-booking and post-booking
							// values.
							double balancePre = sp.getAvailableAmount(appctx, resobj, null);

							spr = sp.bookAmount(appctx, resobj, balance, params);

							if (spr != null && spr.getResult() == TransactionResult.SUCCESS) {

								double balancePost = sp.getAvailableAmount(appctx, resobj, null);

								// The stored record holds the account id, the pre and post amounts
								// converted back through MathImpl, and the current time.
								FinanceExtendedInfo info = FinanceExtendedInfoManagerImpl.getInstance().createNew(appctx);
								info.setAccountId(resobj);
								info.setBalancePre(MathImpl.getInstance().convert(appctx, new Double(balancePre)));
								info.setBalancePost(MathImpl.getInstance().convert(appctx, new Double(balancePost)));
								info.setBookDateTime(new Date());

								// Stores the first FinancialServiceProvider of the finance type
								// for which the coordinator can supply a provider. If none
								// matches, no provider is set on the record.
								Iterator<FinancialServiceProvider> iter = ft.getFinancialserviceProviders().iterator();

								while (iter.hasNext()) {
									FinancialServiceProvider fsp = iter.next();
									ServiceProvider prov = FinanceCoordinator.getInstance().getServiceProvider(appctx, fsp);
									if (prov != null) {
										info.setFinancialServiceProvider(fsp);
										break;
									}
								}

								// The record is saved, flushed and committed before the session is
								// marked. This keeps the record in the store even if a later step
								// fails.
								FinanceExtendedInfoManagerImpl.getInstance().save(appctx, info);

								// --- Serialisierung in DB
								appctx.getPersistencySession().flush();
								appctx.getPersistencySession().commitTransaction();
								// --- Block session so that only this thread
								// can
								// finish
								// booking and close session
								appctx.getPersistencySession().beginTransaction();
								// The session is refreshed before the transaction id is set, so
								// the save starts from its stored state. The id stays on the
								// session, committed below, until the worker thread clears it in
								// its finally block.
								int transactionid = getTransactionId();
								appctx.getPersistencySession().refresh(session);
								session.setTransactionId(transactionid);
								AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);

								// --- Commit and store in DB and flush
								appctx.getPersistencySession().commitTransaction();
								appctx.getPersistencySession().flush();

								// Each commit in this method is followed by a new
								// beginTransaction, so later persistency calls always run inside
								// an open transaction.
								appctx.getPersistencySession().beginTransaction();

								// --- finish booking
								// --- Create parameterlist
								Map<String, Object> params1 = new HashMap<>();
								// --- Params added for booking
								// --- Balance
								params1.put("balance", balance);
								// --- FinanceType
								params1.put("financetype", ft);
								// ---FinanceExInfo
								params1.put("finexinfo", info);
								// ---Accountid
								params1.put("accountid", resobj);

								// ---params that are needed for booking
								// ---Deviceid
								params1.put("deviceid", hi.getId());
								// ---DocumentNumber
								params1.put("documentnumber", 0);
								// ---Terminal
								params1.put("terminal", session.getTerminal());
								// ---Waiter
								params1.put("waiter", session.getWaiter());
								// --- Table
								params1.put("table", session.getTable());

								// ---Params for result of booking-strings
								// ---DocumentNumber
								params1.put("documentnumber", table.getBillnumber());
								// ---FinanceType
								params1.put("financetpye", ft);
								// ---Session
								params1.put("session", session);

								// A one-element list holding the session's table is passed to
								// finalizeBookingsOnlyOwnWaiter. The result is then flushed and
								// committed, and a fresh transaction is opened before the thread
								// starts.
								ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
								tables.add(session.getTable());

								bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, false);
								appctx.getPersistencySession().flush();
								appctx.getPersistencySession().commitTransaction();
								appctx.getPersistencySession().beginTransaction();

								// Logs the transaction id now stored on the session; the worker
								// logs "Session free" with the same id when it clears it.
								ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Session blocked id= " + transactionid + " ms", null);

								ResultList resultList = new ResultListImpl();

								// resultList is created empty and filled only by the worker. This
								// method does not wait for the thread, so its own reply only says
								// the booking was started.
								RoomCommandHandler.ExecuteRoomBookThread rbt = new RoomCommandHandler.ExecuteRoomBookThread("roombook", session, command, sp, params1, table, resultList);

								rbt.start();

								ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Execute RoomBook " + (System.currentTimeMillis() - start) + " ms", null);

								// The reply carries the transaction id both as its only parameter
								// and appended in braces to the localized message, so the terminal
								// can match the later pushed result.
								SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_STARTED.toString());
								sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_STARTED.getLongText(appctx.getLocale(), new Object[] { Integer.valueOf(transactionid) }) + " {"
								        + transactionid + "}");
								sr.setParams(new Object[] { Integer.valueOf(transactionid) });
								return new Result[] { sr };

							} else {
								// bookAmount did not succeed. spr now holds the booking outcome,
								// which is mapped to NOT_ENOUGH_DEPOSIT, SERVER_NOT_REACHABLE or
								// INVALID_INPUT.
								SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
								if (spr != null && spr.getResult() == TransactionResult.NOT_ENOUGH_DEPOSIT) {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								} else if (spr != null && spr.getResult() == TransactionResult.SERVER_NOT_REACHABLE) {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								} else {
									sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
									sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
									sr.setParams(new Object[] { command.getId() });
								}
								return new Result[] { sr };
							}
						} else {
							SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
							if (spr != null && spr.getResult() == TransactionResult.NOT_ENOUGH_DEPOSIT) {
								sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.toString());
								sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
								sr.setParams(new Object[] { command.getId() });
							} else if (spr != null && spr.getResult() == TransactionResult.SERVER_NOT_REACHABLE) {
								sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
								sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
								sr.setParams(new Object[] { command.getId() });
							} else {
								sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
								sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
								sr.setParams(new Object[] { command.getId() });
							}
							return new Result[] { sr };
						}
					} else {
						SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
						sr.setParams(new Object[] { command.getId() });
						return new Result[] { sr };
					}
				} else {
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
					sr.setParams(new Object[] { command.getId() });
					return new Result[] { sr };
				}

			} else {
				// No id and no room. With exactly one hotel interface, its guests are returned
				// with a null room filter under ROOM_LIST_OK. Otherwise the whole interface array
				// is returned under HOTELINTERFACE_LIST_OK; that array can be empty or null.
				PeripheralEquipmentDevice[] his = gm.getAllHotelInterfaces(appctx);
				SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				if (his != null && his.length == 1) {
					Guest[] guests = gm.getAllGuestInRooms(appctx, roomobj, his[0]);
					sr.setParams(new Object[] { guests });
					sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_ROOM_LIST_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_ROOM_LIST_OK.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
				sr.setParams(new Object[] { his });
				sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_HOTELINTERFACE_LIST_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_HOTELINTERFACE_LIST_OK.getLongText(appctx.getLocale()));
				return new Result[] { sr };
			}
		}
	}

	/**
	 * Runs the provider's execute step outside the request that started the booking. Whether it
	 * succeeds or fails, the finally block unblocks the session and pushes the results to the
	 * session's terminal.
	 */
	public static final class ExecuteRoomBookThread extends Thread {
		private AmadeusSession session = null;
		private Command command = null;
		private ServiceProvider sp = null;
		private Map<String, Object> params = null;
		/**
		 * Assigned from session.getTable() at the start of execute and refreshed after a
		 * successful provider call.
		 */
		private TableHeader table;
		/**
		 * Collects the results in order. Its document becomes the "text" of the push message sent
		 * at the end of execute.
		 */
		private final ResultList resultList;

		public ExecuteRoomBookThread(String name, AmadeusSession session, Command command, ServiceProvider sp, Map<String, Object> params, TableHeader table, ResultList resultList) {
			super(name);
			this.session = session;
			this.command = command;
			this.sp = sp;
			this.params = params;
			this.resultList = resultList;
		}

		@Override
		public void run() {
			execute();
		}

		/**
		 * The request's context is not passed to the thread, so a new context is built from the
		 * session's organization id. It is closed at the end of execute's finally block.
		 */
		private ApplicationContext getApplicationContext() {
			Properties sessionData = new Properties();
			sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
			ApplicationContext appctx = ApplicationController.getInstance().createApplicationContext(sessionData);
			return appctx;
		}

		/**
		 * This method will start the printing with default document if there
		 * exist one. The default document will only be printed when finance
		 * type has one default document set
		 * 
		 * @param appctx
		 *            the application context
		 * @param command
		 *            the command doing
		 * @param session
		 *            the amadeus session
		 * @param financeType
		 *            the financetype
		 * @return the result
		 */
		private SimpleResult printDefaultDocument(ApplicationContext appctx, Command command, AmadeusSession session, FinanceType financeType) {
			// Nothing is printed here. A TABLE_LIST_OK result is built; for a protected station it
			// carries the waiter id and the team id (or null), otherwise two nulls. The shared
			// command is then rewritten to TABLE OPEN with a null id, and getStatus and the push
			// message in execute then use that rewritten command. The cast requires the command to
			// be a SimpleCommand.
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, Subjects.TABLE, Actions.OPEN);
			sr.setAmadeusCode(CodeDefinition.TABLE_LIST_OK.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_LIST_OK.getLongText(appctx.getLocale()));
			if (session.isProtectedStation()) {
				sr.setParams(new Object[] { Integer.valueOf(session.getWaiter().getId()),
				        session.getWaiter().getTeam() != null ? Integer.valueOf(session.getWaiter().getTeam().getId()) : null });
			} else {
				sr.setParams(new Object[] { null, null });
			}

			((SimpleCommand) command).setAction(Actions.OPEN);
			((SimpleCommand) command).setSubject(Subjects.TABLE);
			((SimpleCommand) command).setId(null);

			return sr;
		}

		private void execute() {
			ApplicationContext appctx = getApplicationContext();
			try {

				table = session.getTable();

				// These casts depend on the keys and value types that openRoom put into params1.
				double balance = ((Double) params.get("balance")).doubleValue();

				FinanceType ft = (FinanceType) params.get("financetype");

				FinanceExtendedInfo info = (FinanceExtendedInfo) params.get("finexinfo");

				// The provider's execute performs the final booking. On SUCCESS a TABLE_LIST_OK
				// result is added first, and then session and table are reloaded because the table
				// was changed.
				ServiceProviderResult spr = sp.execute(appctx, command, session, info, params);
				if (spr != null && spr.getResult() == TransactionResult.SUCCESS) {

					SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, Subjects.TABLE, Actions.OPEN);
					sr.setAmadeusCode(CodeDefinition.TABLE_LIST_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.TABLE_LIST_OK.getLongText(appctx.getLocale()));
					resultList.add(sr);

					// --- Reload session and table, the table has been changed
					appctx.getPersistencySession().refresh(session);
					appctx.getPersistencySession().refresh(table);

					// --- Check if default document is configured
					if (ft.getDefaultDocument() != null) {
						// --- Invoke printer
						SimpleResult sro = printDefaultDocument(appctx, command, session, ft);
						// With a default document configured, the table-open result from
						// printDefaultDocument is added instead of the FINANCE_CLOSE_OK message.
						resultList.add(sro);
					} else {

						// Reports the booked balance and the finance type name, both in the
						// message and as parameters.
						SimpleResult sres = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
						sres.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_OK.toString());
						sres.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_OK.getLongText(appctx.getLocale(), new Object[] { balance, ft.getName() }));
						sres.setParams(new Object[] { Double.valueOf(balance), ft.getName() });
						resultList.add(sres);
					}
				} else {
					// Failure. The provider's message text picks the code: "error 1" maps to
					// ROOM_OPEN_INVALID_INPUT, "ArticelError" maps to ROOM_NO_ARTICLE, and any
					// other text maps to ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
					if (spr.getMessage().equals("error 1")) {
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
					} else if (spr.getMessage().equals("ArticelError")) {
						sr.setAmadeusCode(CodeDefinition.ROOM_NO_ARTICLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_NO_ARTICLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
					} else {
						sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_BOOKINGPATH_NOT_AVAILABLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
					}
					sr.setParams(new Object[] { command.getId() });
					resultList.add(sr);
				}
			} finally {
				// Runs on every exit from the try block, including exceptions, so the transaction
				// id set by openRoom is always cleared and committed and the session no longer
				// appears blocked.
				ApplicationController.getInstance().getEasyLogger().info("HOTEL", "Session free id= " + session.getTransactionId(), null);
				session.setTransactionId(null);
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				appctx.getPersistencySession().refresh(session);

				// After the refresh reloads the session from the store, the id is cleared, saved
				// and committed once more, and the table is then reloaded as well.
				session.setTransactionId(null);
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().refresh(session.getTable());

				// An empty list means no outcome was recorded, for example when an exception left
				// the try block before any add. A SERVER_NOT_REACHABLE failure is added so the
				// terminal still receives a result.
				if (resultList.size() == 0) {
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.toString());
					sr.setAmadeusMessage(CodeDefinition.ROOM_OPEN_SERVER_NOT_REACHABLE.getLongText(appctx.getLocale(), new Object[] { command.getId() }));
					sr.setParams(new Object[] { command.getId() });
					resultList.add(sr);
				}

				// --- set Status of table
				Interpreter ai = new AmadeusInterpreter();
				// The interpreter receives the same resultList, so the table status it produces
				// travels in the same pushed document.
				ai.getStatus(appctx, session, command, resultList);

				// A new transaction is opened for sending the push. The message id is taken from
				// the command when there is one, and the message is addressed to the session
				// terminal's number with Actions.NOTIFY and Subjects.TERMINAL. After the commit
				// and flush, the context created by getApplicationContext is closed.
				appctx.getPersistencySession().beginTransaction();
				// --- Send the result document as notification to the terminal
				PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
				Map<String, Object> params = new HashMap<>();
				params.put("text", resultList.getDocument());
				SimplePushMessage pm = new SimplePushMessage(command == null ? null : command.getMessageId(), appctx.getOrganizationId(), Actions.NOTIFY, Subjects.TERMINAL,
				        String.valueOf(session.getTerminal().getNumber()), params, session.getTerminal().getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				ApplicationController.getInstance().closeApplicationContext(appctx);
			}
		}

	}
}

/*
 * Handles debitor commands for the session's current table: listing debitors that match a search,
 * assigning one to the table, and removing it again. Each public method reads the AMADEUS_SESSION
 * object from the application context and returns a one-element Result array. The session, waiter
 * and table are checked in that order, and the first one missing ends the call with a FAIL result
 * whose params carry "syntax". When there is no p1 parameter, assignDebitor hands over to
 * findDebitor, so a bare command lists candidates instead of assigning one. Assigning and
 * unassigning change the table and its debitor text, then save the session and flush the
 * persistency session.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.rmi.RatskellerReservationHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Debitor;
import amadeus.branch.booking.TableData;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.impl.DebitorManagerImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance serves all callers; besides instance, its only field is the object factory,
 * so no state carries over from one command to the next.
 */
public final class DebitorHandler {

	private static DebitorHandler instance = new DebitorHandler(); // diese Zeile bewirkt, dass das

	// einmal erzeugte Object immer
	// wieder verwendet wird

	private DebitorHandler() {
	} // mache den Konstruktor private, das weder external noch subclassed

	// der Konstruktor keine Parameter braucht

	public static DebitorHandler getInstance() {
		return instance;
	}

	/**
	 * Used only by findDebitor, to build the "function.list.details" section that lists the
	 * matching debitors.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Repeats the session, waiter and table checks of the other commands before searching. Any
	 * search that returns an array, even an empty one, gives a SUCCESS result with
	 * FUNCTION_EXECUTED and "okay".
	 */
	public Result [] findDebitor (final ApplicationContext appctx, final Command command, final String functNbr) {
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		Result result;

		if (session == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // if
		else if (session.getWaiter() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if
		else if (session.getTable() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if

		// The query joins p1, p2 and p3 with single spaces. For example, p1 "ab" and p2 "cd" give
		// "ab cd". A missing p1 starts from an empty string, so only p2 "cd" gives " cd". A
		// missing p2 with p3 "ef" gives "ab ef".
		String query = (String) command.getParams().get("p1");
		if (query == null) {
			query = "";
		}
		if (command.getParams().get("p2") != null) {
			query = query + " " + (String) command.getParams().get("p2");
		}
		if (command.getParams().get("p3") != null) {
			query = query + " " + (String) command.getParams().get("p3");
		}

		Debitor [] debitors = DebitorManagerImpl.getInstance().findDebitor(appctx, query);

		// A null array from the manager takes the else branch, which gives the same success result
		// but with no list section in its params.
		if (debitors != null) {
			// build a list section of the matching debitors
			Section functionListDetails = factory.createSection("function.list.details");
			for (Debitor debitor : debitors) {
				// The display text is built in this order. First comes the debitor name, only when
				// there is no source system. Then come the natural person's first and last name.
				// Then comes "Firma : " with the company name, then ", " and the city. For
				// example, name "N" with no source system, company "C" and city "T" gives "N Firma
				// : C, T".
				StringBuilder name = new StringBuilder();
				if (debitor.getSourceSystem() == null) {
					name.append(((debitor.getName() == null) ? "" : debitor.getName() + " "));
				}
				if (debitor.getNaturalPerson() != null) {
					name.append(((debitor.getNaturalPerson().getFirstName() == null) ? "" : debitor.getNaturalPerson().getFirstName() + " "));
					if (debitor.getNaturalPerson().getLastName() != null) {
						name.append(debitor.getNaturalPerson().getLastName());
					}
					else if (debitor.getNaturalPerson().getLastName() != null) {
						name.append(debitor.getNaturalPerson().getLastName());
					}
				}
				// Company name and city follow for every debitor that has them.
				if (debitor.getJuristicPerson() != null) {
					name.append("Firma : " + debitor.getJuristicPerson().getCompanyname());
				}
				if (debitor.getPostalAddress() != null) {
					name.append(", " + debitor.getPostalAddress().getCity());
				}

				// Each entry shows functNbr followed by the debitor number. With functNbr "610"
				// and debitor 42, the function number is "610 42" and the action is "611 42".
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
				.functionNumber(functNbr + " " + debitor.getNumber())
				.functionName(name.toString())
				.withAction("611 " + debitor.getNumber());
			} // for
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(functNbr, "okay", functionListDetails);
			return new Result[] {result};

		} // if
		else {
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(functNbr, "okay");
			return new Result[] {result};
		} // else
	} // findDebitor




	/**
	 * Assigns a debitor to the session's table when the table has none yet. p1 is either a debitor
	 * number or the name of a local voucher whose debitor is used.
	 */
	public Result [] assignDebitor (final ApplicationContext appctx, final Command command, final String functNbr) {
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		Result result;

		if (session == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // if
		else if (session.getWaiter() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if
		else if (session.getTable() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if

		// With no p1 there is nothing to assign, so the caller gets the debitor list from
		// findDebitor instead. findDebitor runs the same session checks again.
		if (command.getParams().get("p1") == null) {
			return findDebitor(appctx, command, functNbr);
		}

		// The assignment runs only while the table has no debitor. Otherwise the else branch
		// answers DEBITOR_ASSIGN_ALREADYSET, naming the debitor already set.
		if (session.getTable().getDebitor() == null && (session.getTable().getDebitor() == null || session.getTable().getDebitor().getId() == 0)) {

			int debNbr = 0;
			Debitor debitor = null;
			try {
				// p1 is first parsed as a debitor number. Text that is not an int, such as a
				// voucher name or a number too large for int, throws NumberFormatException. That
				// text is then looked up as a voucher name, and the call fails with
				// DEBITOR_NOTFOUND if no debitor comes back.
				debNbr = Integer.valueOf((String) command.getParams().get("p1"));
			} // try
			catch (NumberFormatException exc) {
				debitor = getDebitorVoucherLocal(appctx, (String) command.getParams().get("p1"));

				if (debitor == null) {
					result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.DEBITOR_NOTFOUND.toString());
					result.setAmadeusMessage(CodeDefinition.DEBITOR_NOTFOUND.getLongText(appctx.getLocale(),(String) command.getParams().get("p1")));
					result.setParams(functNbr, "syntax");
					return new Result[] {result};
				} // if
			} // catch

			// This is reached only when p1 parsed to 0 and no voucher lookup ran. For example, p1
			// "0" is answered with DEBITOR_ASSIGN_ALREADYSET and the number 0.
			if (debNbr == 0 && debitor == null) {
				result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_ALREADYSET.toString());
				result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_ALREADYSET.getLongText(appctx.getLocale(), (debitor != null) ? debitor.getName() : debNbr));
				result.setParams(functNbr, "syntax");
				return new Result [] {result};
			} // if

			// A numeric p1 is looked up by debitor number first. If nothing is found, the same
			// text is tried as a voucher name, so a voucher with a numeric name can still be
			// found.
			if (debitor == null) {
				debitor = (Debitor) DebitorDao.getInstance().readByNumber(appctx, debNbr);
			}

			if (debitor == null) {
				debitor = getDebitorVoucherLocal(appctx, (String) command.getParams().get("p1"));
			}

			// Only an active debitor is assigned. An inactive or missing debitor gives
			// DEBITOR_NOTFOUND with debNbr, which is 0 when p1 was a voucher name.
			if (debitor != null && debitor.isActive()) {
				session.getTable().setDebitor(debitor);

				List<String> fintext = null;
				// One pass over the table's data does two jobs. Local voucher lines get the new
				// debitor on their voucher, which is then saved. Finance extended info is
				// collected as "provider account" strings, keeping each one once, in the order
				// first seen.
				for (TableData td : session.getTable().getData(appctx)) {
					if (td.isLocalVoucher()) {
						// The voucher transaction is found by the table data id together with the
						// Z count from the line's table header.
						VoucherTransaction trans = VoucherTransactionDao.getInstance().readFromTableDataId(appctx, td.getId(), td.getTableHeader().getZCount());

						trans.getVoucher().setDebitor(debitor);

						VoucherLocalDao.getInstance().save(appctx, trans.getVoucher());
					} // if
					if (td.getFinanceExtendedInfo() != null) {
						if (fintext == null) {
							fintext = new ArrayList<>();
						} // if
						String tmp = td.getFinanceExtendedInfo().getFinancialServiceProvider().getName() + " " + td.getFinanceExtendedInfo().getAccountId();
						if (!fintext.contains(tmp)) {
							fintext.add(tmp);
						} // if
					} // if
				} // for

				// The debitor text is rebuilt only for a natural person with a postal address. It
				// holds the text from buildDebitorText, then, if any finance lines exist, a line
				// break and the list in List.toString form, such as "[P1 A1, P2 A2]". Other
				// debitors leave the table's existing debitor text unchanged.
				if (debitor.getNaturalPerson() != null && debitor.getPostalAddress()!=null) {
					session.getTable().setDebitorText( RatskellerReservationHandler.getInstance().buildDebitorText(
							debitor.getName(),
							debitor.getNaturalPerson().getLastName(),
							debitor.getNaturalPerson().getFirstName(),
							debitor.getNaturalPerson().getMiddleName(),
							debitor.getPostalAddress().getStreet(),
							debitor.getPostalAddress().getStreetNumber(),
							debitor.getPostalAddress().getStreet2(),
							debitor.getPostalAddress().getStreet3(),
							debitor.getPostalAddress().getZipCode(),
							debitor.getPostalAddress().getCity(),
							debitor.getPostalAddress().getState(),
							debitor.getPostalAddress().getCountry().getCountryName(),
							debitor.getPostalAddress().getCountry()
							).toString()+ ((fintext == null) ? "" : System.lineSeparator() + fintext));
				}

				// Saving the session and flushing writes the table change before the success
				// result goes back; the voucher saves were made in the loop above.
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				appctx.getPersistencySession().flush();
				result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode("23700045");
				result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_OK.getLongText(appctx.getLocale(), functNbr));
				result.setParams(functNbr, "okay");
				return new Result[] {result};
			} // if
			else {
				result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.DEBITOR_NOTFOUND.toString());
				result.setAmadeusMessage(CodeDefinition.DEBITOR_NOTFOUND.getLongText(appctx.getLocale(), debNbr));
				result.setParams(functNbr, "syntax");
				return new Result[] {result};
			} // else
		} // if
		else {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_ALREADYSET.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_ALREADYSET.getLongText(appctx.getLocale(), session.getTable().getDebitor().getName()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else
	} // assignDebitor

	/**
	 * Returns null when no voucher has the given name. Otherwise it returns the debitor held by
	 * that voucher, which can itself be null, so callers test the result.
	 */
	private Debitor getDebitorVoucherLocal (final ApplicationContext appctx, final String name) {
		VoucherLocal v = (VoucherLocal) VoucherLocalDao.getInstance().readByName(appctx, name);
		if (v != null) {
			return v.getDebitor();
		}
		return null;
	}

	/**
	 * Removes the debitor from the session's table after the same session, waiter and table
	 * checks. When no debitor is set, nothing is changed or saved, yet FUNCTION_EXECUTED success
	 * is still returned.
	 */
	public Result [] unassignDebitor (final ApplicationContext appctx, final Command command, final String functNbr) {
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		Result result;

		if (session == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_SESSION.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // if
		else if (session.getWaiter() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if
		else if (session.getTable() == null) {
			result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.toString());
			result.setAmadeusMessage(CodeDefinition.DEBITOR_ASSIGN_INVALID_TABLE.getLongText(appctx.getLocale()));
			result.setParams(functNbr, "syntax");
			return new Result[] {result};
		} // else if

		// The debitor text is cleared together with the debitor. It is then rebuilt from the
		// finance lines alone, so account references stay visible on the table.
		if (session.getTable().getDebitor() != null) {
			session.getTable().setDebitor( null );
			session.getTable().setDebitorText(null);

			List<String> fintext = null;
			for (TableData td : session.getTable().getData(appctx)) {
				if (td.getFinanceExtendedInfo() != null) {
					if (fintext == null) {
						fintext = new ArrayList<>();
					} // if
					String tmp = td.getFinanceExtendedInfo().getFinancialServiceProvider().getName() + " " + td.getFinanceExtendedInfo().getAccountId();
					if (!fintext.contains(tmp)) {
						fintext.add(tmp);
					} // if
				} // if
			} // for

			// With no finance lines the text stays null. Otherwise it is only the list, for
			// example "[P1 A1]", with no address part.
			if (fintext!=null) {
				session.getTable().setDebitorText( fintext.toString() );
			}

			AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
			appctx.getPersistencySession().flush();
		} // if
		result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(functNbr, "okay");
		return new Result[] {result};

	} // unassignDebitor


} // class DebitorHandler

/*
 * Records how many adults, kids and infants sit at the table bound to the current session, and
 * builds the function list entries that offer these three inputs. Each setter reads the session
 * from the application context and checks, in this order, that the session, its waiter and its
 * table exist. If parameter p1 is missing, the setter returns an input prompt section and changes
 * nothing. If p1 parses as an integer, the count is written to the table, the session is saved
 * through the session manager and the persistence session is flushed. The two list builders
 * produce the same three entries and differ in iteration order.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods, and each setter returns a new Result array with exactly one element,
 * so callers can read index 0.
 */
public final class GuestNumberHandler
{

	private GuestNumberHandler()
	{
		// empty constructor to avoid instantiation
	}

	/**
	 * Shared by every method to create sections: the setters call createSection with no argument,
	 * and the list builders pass the name "function.list.details".
	 */
	private static final ConvenienceObjectFactory FACTORY = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Sets the number of adults at the session's table, or asks for it when parameter p1 is missing.
	 */
	public static Result[] setNumberOfAdults(final ApplicationContext appctx, final Command command, final String functNbr)
	{
		// The object stored under "AMADEUS_SESSION" must be an AmadeusSession or this cast throws;
		// no branch below catches that.
		final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		// With no session the result is FAIL with INVALID_SESSION and the UNKNOWN code, and its
		// params carry the marker "syntax" rather than "okay".
		if (session == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		// The waiter is checked before the table, so a session that has neither reports the
		// missing waiter.
		if (session.getWaiter() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		// A missing table also reports INVALID_SESSION, so only the FUNCTION_NO_PERMISSION code
		// tells it apart from the missing-session case.
		if (session.getTable() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		// A missing p1 is the first of two steps: with functNbr "613" and table 12, the section
		// holds function number "613 #INPUT#" and name "Anzahl Erwachsene Tisch 12". The result is
		// SUCCESS, nothing is stored, and the section is passed as a third param.
		if (command.getParams().get("p1") == null)
		{
			final Section functionListDetails = GuestNumberHandler.FACTORY.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#")
					.functionName("Anzahl Erwachsene Tisch " + session.getTable().getTableNumber()).withAction();
			final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}

		int nbr;
		try
		{
			// Parses p1 as a decimal int: "4" gives 4 and "-3" gives -3, which is stored as it is.
			// " 5", "abc" and "99999999999", which overflows int, all throw NumberFormatException.
			// A p1 that is not a String fails the cast instead.
			nbr = Integer.valueOf((String) command.getParams().get("p1"));
		}
		catch (final NumberFormatException exc)
		{
			// A parse failure reports FAIL with INVALID_INPUT and the ARTICLE_BOOK_INVALID_INPUT
			// code, but still uses the "okay" marker, not "syntax".
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
			result.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay" });
			return new Result[] { result };
		}
		// The count is set first, then the session is saved, then the flush runs, so the write is
		// sent to the store before SUCCESS is built. If save or flush throws, no Result is
		// returned and the exception propagates.
		session.getTable().setNumberOfAdults(nbr);
		AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		appctx.getPersistencySession().flush();
		// Unlike the prompt branch, the success result carries only two params and no section.
		final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
		result.setParams(new Object[] { functNbr, "okay" });
		return new Result[] { result };
	}

	/**
	 * Sets the number of kids at the session's table, or asks for it when parameter p1 is missing.
	 */
	public static Result[] setNumberOfKids(final ApplicationContext appctx, final Command command, final String functNbr)
	{
		final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		if (session.getWaiter() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (session.getTable() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (command.getParams().get("p1") == null)
		{
			final Section functionListDetails = GuestNumberHandler.FACTORY.createSection();
			// The prompt label matches entry 614 in the list builders, so the prompt reads the
			// same as the list entry for the same table.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#")
					.functionName("Anzahl Kinder Tisch " + session.getTable().getTableNumber()).withAction();
			final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}

		int nbr;
		try
		{
			// Same parsing rules as for adults: surrounding spaces, non-digits and values outside
			// the int range all go to the INVALID_INPUT branch.
			nbr = Integer.valueOf((String) command.getParams().get("p1"));
		}
		catch (final NumberFormatException exc)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
			result.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay" });
			return new Result[] { result };
		}
		// Same persist order as the adults setter; only the table setter differs.
		session.getTable().setNumberOfKids(nbr);
		AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		appctx.getPersistencySession().flush();
		final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
		result.setParams(new Object[] { functNbr, "okay" });
		return new Result[] { result };
	}

	/**
	 * Sets the number of infants at the session's table, or asks for it when parameter p1 is missing.
	 */
	public static Result[] setNumberOfInfants(final ApplicationContext appctx, final Command command, final String functNbr)
	{
		final AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		if (session.getWaiter() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (session.getTable() == null)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (command.getParams().get("p1") == null)
		{
			final Section functionListDetails = GuestNumberHandler.FACTORY.createSection();
			// The prompt label matches entry 615 in the list builders.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#")
					.functionName("Anzahl Kleinkinder Tisch " + session.getTable().getTableNumber()).withAction();
			final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}

		int nbr;
		try
		{
			// Same parsing rules as the other two setters; negative numbers are accepted and
			// stored.
			nbr = Integer.valueOf((String) command.getParams().get("p1"));
		}
		catch (final NumberFormatException exc)
		{
			final Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.toString());
			result.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay" });
			return new Result[] { result };
		}
		// Same persist order as the other two setters: set the count, save the session, flush.
		session.getTable().setNumberOfInfants(nbr);
		AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
		appctx.getPersistencySession().flush();
		final Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
		result.setParams(new Object[] { functNbr, "okay" });
		return new Result[] { result };
	}

	/**
	 * Builds the function list entries 613 to 615 for the given table.
	 */
	public static Section getFunctionList(final String tablenumber)
	{

		// Unlike the unnamed sections built in the setters, this section is created with the name
		// "function.list.details".
		final Section functionListDetails = GuestNumberHandler.FACTORY.createSection("function.list.details");
		// Entries come out in HashMap iteration order, which the map does not promise to be
		// ascending; getFunctioList always emits 613, 614, 615.
		final Map<Integer, String> functions = new HashMap<Integer, String>();
		functions.put(Integer.valueOf(613), "Anzahl Erwachsene Tisch " + tablenumber);
		functions.put(Integer.valueOf(614), "Anzahl Kinder Tisch " + tablenumber);
		functions.put(Integer.valueOf(615), "Anzahl Kleinkinder Tisch " + tablenumber);
		for (final Map.Entry<Integer, String> entry : functions.entrySet())
		{
			// The function number is the key plus " #INPUT#", for example "614 #INPUT#", the same
			// format the setters use in their prompt sections.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(entry.getKey().intValue() + " #INPUT#")
					.functionName(entry.getValue()).withAction();
		}
		return functionListDetails;

	}

	/**
	 * Builds the function list entries 613 to 615 for the given table, in ascending order.
	 */
	public static Section getFunctioList(final String tablenumber)
	{

		final Section functionListDetails = GuestNumberHandler.FACTORY.createSection("function.list.details");
		// Covers 613 to 615 inclusive. The name starts as the adults label and is replaced only
		// for 614 and 615.
		for (int functNbr = 613; functNbr <= 615; functNbr++)
		{
			String functionName = "Anzahl Erwachsene Tisch ";
			if (614 == functNbr)
			{
				functionName = "Anzahl Kinder Tisch ";
			}
			else if (615 == functNbr)
			{
				functionName = "Anzahl Kleinkinder Tisch ";
			}
			// The table number is appended as given; a null tablenumber yields "... Tisch null"
			// through string concatenation.
			functionName = functionName + tablenumber;
			// Each iteration appends one entry to the same section, so the section ends with three
			// entries in ascending function number.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#")
					.functionName(functionName).withAction();
		}
		return functionListDetails;
	}
}

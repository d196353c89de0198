/*
 * Handles the CLOSE action that ends a business day; handleCommand sends CLOSE to closeBusiness
 * and answers every other action with one FAIL result. closeBusiness runs its checks in order. It
 * needs a session in the context, a waiter in that session, and either the day-end permission or
 * waiter id 0. It then turns the optional "date" param into a Date and refuses if the
 * organization's closing flag is already set or the date lies before today. Only then does it pass
 * the date to DayEndClosingManager. Each path returns a one-element Result array whose code and
 * localized message come from CodeDefinition.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.dayendclosing.DayEndClosingManager;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class BusinessClosingCommandHandler implements CommandHandler {

	/**
	 * Created eagerly and shared by all callers; because the constructor is private, getInstance
	 * is the only way to reach the handler.
	 */
	private static CommandHandler instance = new BusinessClosingCommandHandler();

	private BusinessClosingCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {
		switch (command.getAction()) {
		case CLOSE:
			return closeBusiness(appctx, command);
		default:
			// Any action other than CLOSE gets UNKNOWN_OPTION with the TERMINAL_NOT_STARTED code,
			// and the command id is filled into the message.
			Result terminalnostarted = new SimpleResult(command.getId(), Severity.FAIL,
					Code.UNKNOWN_OPTION, Subjects.ORGANIZATION,
					Actions.UNKNOWN);
			terminalnostarted.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED
					.toString());
			terminalnostarted
					.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED
							.getLongText(appctx.getLocale(),
									new Object[] { command.getId() }));
			return new Result[] { terminalnostarted };
		}
	}

	private Result[] closeBusiness(ApplicationContext appctx, Command command) {
		// The session is looked up under the "AMADEUS_SESSION" key; a missing session stops here,
		// before any waiter or permission check.
		AmadeusSession session = (AmadeusSession) appctx
				.getObject("AMADEUS_SESSION");

		if (session == null) {
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.INVALID_SESSION,
					command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(
					appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { result });
			return new Result[] { result };
		}

		// This check has to come before the permission test, because that test calls
		// getWaiter().getId().
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.INVALID_WAITER,
					command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER
					.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER
					.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { result });
			return new Result[] { result };
		}

		// Waiter with id 0 may always close the business day
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name()))
				|| session.getWaiter().getId() == 0) {

			// sr starts as a success result; a date that can't be parsed replaces it, while the
			// "closing already active" branch reuses it, so that answer still carries
			// Severity.INFO and Code.SUCCESS.
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

			// A missing or blank "date" param leaves date null; null skips the past-date check and
			// is passed on to the closing manager.
			String dateobj = StringUtils.trimToNull((String) command.getParams().get("date"));
			Date date = null;
			if (dateobj != null) {
                // Keywords are matched case-insensitively. "nextday" is the organization's
                // business date plus one day and "sameday" is that date itself, both falling back
                // to the current time when the organization has none; for example, a business date
                // of 31 January gives 1 February because Calendar rolls the month.
                if ("nextday".equals(dateobj.toLowerCase())) {
                    Calendar bDate = Calendar.getInstance();
                    bDate.setTime((appctx.getOrganization().getBusinessDate() != null) ? appctx.getOrganization().getBusinessDate() : new Date());
                    bDate.add(Calendar.DAY_OF_MONTH, 1);
                    date = bDate.getTime();
                } else if ("sameday".equals(dateobj.toLowerCase())) {
                    Calendar bDate = Calendar.getInstance();
                    bDate.setTime((appctx.getOrganization().getBusinessDate() != null) ? appctx.getOrganization().getBusinessDate() : new Date());
                    date = bDate.getTime();
                } else if ("systemdate".equals(dateobj.toLowerCase())) {
					date = new Date();
				} else {
                    try {
                        // Rejects non-numeric input
                        Long.valueOf(dateobj);
                        // Only input of exactly eight characters reaches the parser, e.g.
                        // "20240115"; "2024115" ends in the catch below.
                        if (dateobj.length() != 8) {
                        	// Out-of-range access throws and leads to the invalid input result
                        	dateobj.charAt(dateobj.length());
                        }
                        // The format is strict, so "20240231" is rejected instead of rolling
                        // over into March.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        sdf.setLenient(false);
                        date = sdf.parse(dateobj);
                    } catch (Exception ex) {
						// Any failure while checking or parsing returns
						// BUSINESS_CLOSE_INVALID_INPUT, and the raw input text is shown in the
						// message.
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.BUSINESS_CLOSE_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.BUSINESS_CLOSE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { dateobj }));
						return new Result[] { sr };
					}
				}
			}

			// Check for multiple business closing
			List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray("SELECT closebusiness_active FROM amadeus.Organizations WHERE id = " + appctx.getOrganizationId() + ";");
			// Only the first column of the first row is read; a value of "Y" in any case stops the
			// closing, while no row or a null value lets it go on.
			if (!result.isEmpty() && "Y".equalsIgnoreCase((String) result.get(0).get(0))) {
				sr.setAmadeusCode(CodeDefinition.CLOSE_BUSINESS_ACTIVE.toString());
				sr.setAmadeusMessage(CodeDefinition.CLOSE_BUSINESS_ACTIVE.getLongText(appctx.getLocale(), new Object[] { }));
				sr.setParams(new Object[] { });
				return new Result[] { sr };
			}

			// Check if date is not smaller than current date
			Date now = null;
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			try {
				// Formatting the current time as dd.MM.yyyy and parsing it back drops the time of
				// day, so now is today's midnight; any date within today passes, yesterday fails.
				now = sdf.parse(sdf.format(new Date()));
			} catch (ParseException e1) {
				now = null;
			}
			try {
				if (date != null) {
					// The rejected date is shown in the message in dd.MM.yyyy form through the
					// same formatter.
					if ((now == null) || (now.getTime() > date.getTime())) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.BUSINESS_CLOSE_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.BUSINESS_CLOSE_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] { sdf.format(date) }));
						return new Result[] { sr };
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// Do business closing
			DayEndClosingManager.getInstance().closeBusiness(appctx, date, command);

			// Report success
			sr.setAmadeusCode(CodeDefinition.BUSINESS_CLOSE_OK.toString());
			sr.setAmadeusMessage(CodeDefinition.BUSINESS_CLOSE_OK.getLongText(appctx.getLocale(), new Object[] { }));
			sr.setParams(new Object[] { });
			return new Result[] { sr };
		}

		// Reached when the waiter's WR_DAYENDCLOSING_ALLOWED parameter isn't "Y" and the waiter id
		// isn't 0.
		Result result = new SimpleResult(
				command.getId(),
				Severity.FAIL,
				Code.INVALID_WAITER,
				command.getSubject(),
				command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION
				.getLongText(appctx.getLocale(), new Object[] {}));
		result.setParams(new Object[] { result });
		return new Result[] { result };
	}

}

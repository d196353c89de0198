/*
 * Turns a numbered point-of-sale function into a printed report, or into a menu asking for the
 * next input. printReport reads the raw command parameters and hands them to printDocument.
 * printDocument first checks that there is a session with a logged-in waiter. It then maps the
 * function number through the virtual-document maps to a printer, and loads the report Document
 * for that printer's type. From there it prints at once, lists time-span or waiter choices, or
 * builds generator parameters and prints. Permission checks all go through isNumberInRange on
 * range lists held in session parameters. getDocumentForFuncNumber runs a similar printer and
 * document lookup without printing anything.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentGenerator;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.ReportType;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceStatus;
import amadeus.types.printer.PrinterType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless apart from the shared object factory, so the one instance can serve every caller; all
 * per-call data stays in locals and the params map.
 */
public final class PrintReportHandler {

	/**
	 * Eager singleton, built when the class is initialised and returned by getInstance.
	 */
	private static PrintReportHandler instance = new PrintReportHandler();

	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private PrintReportHandler() {
	}

	public static PrintReportHandler getInstance() {
		return instance;
	}
	
	/**
	 * Object factory used to build the function.list.details sections returned as menus; it is set
	 * once in the instance initializer below.
	 */
	private final ConvenienceObjectFactory factory;
	
	{
		factory = ConvenienceObjectFactory.INSTANCE;
	}

	/**
	 * p1 carries the time span and p2 the waiter number. trimToNull turns blank input into null,
	 * and printDocument treats null as "ask the user for this value". Permission checks are always
	 * on for this entry point.
	 */
	public Result[] printReport(ApplicationContext appctx, Command command, String functNbr) {

		String span = StringUtils.trimToNull((String)command.getParams().get("p1"));
		String wnbr = StringUtils.trimToNull((String)command.getParams().get("p2"));
		
		return printDocument(appctx, command, functNbr, span, wnbr, true);		
	}

	/**
	 * Returns exactly one Result on every path: a FAIL, a details listing for further input, or
	 * FUNCTION_EXECUTED. A non-numeric functNbr throws NumberFormatException from the
	 * Integer.valueOf calls below, so callers must pass digits only.
	 */
	public Result[] printDocument(ApplicationContext appctx, Command command, String functNbr, String span, String wnbr, boolean checkPermissions) {

		// get the session information
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		// Without a session no parameters or waiter are available, so the call stops with
		// INVALID_SESSION.
		if (session == null) {
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.INVALID_SESSION,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });

			return new Result[] { result };
		}

		// check waiter status
		if (session.getWaiter() == null) {
			// Fails when no waiter is logged in. The later isMasterWaiter call on
			// session.getWaiter() relies on this check having passed.
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.INVALID_WAITER,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });

			return new Result[] { result };
		}

		// get the printer for the current functionNumber
		VirtualDocument[] vdocList = (VirtualDocument[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx,
						"VirtualDocumentDao")).readAll(appctx, null);

		// Indexes the virtual documents by number. If two share a number, the later one in the
		// array replaces the earlier.
		Map<Integer, VirtualDocument> vdocs = new HashMap<>();
		
		for (VirtualDocument vd: vdocList) {
			vdocs.put(vd.getNumber(), vd);
		}
		
		// prnumber stays 0 when neither map is configured, and 0 always leads to the
		// FUNCTION_NO_DOCUMENT failure below.
		int prnumber=0, nbr = Integer.valueOf(functNbr);
		
		// Terminal-level map; it is merged after the operations-profile map.
		String vdocMap1 = session.getParameter(ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());
		String vdocMap = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());

		// Merge rule: with profile "5,2" and terminal "7,3" the combined map is "5,2,7,3". If the
		// profile map is blank only the terminal map is used, and if both are blank the result is
		// "", which skips the search.
		vdocMap1 = StringUtils.trimToNull(vdocMap1) == null ? "" : vdocMap1;
		vdocMap = StringUtils.trimToNull(vdocMap) == null ? vdocMap1 : vdocMap + ","+ vdocMap1;

		if (StringUtils.trimToNull(vdocMap) != null) {
			
			// The map is a flat list of pairs: virtual document number, then printer number.
			// "5,2,7,3" means vdoc 5 maps to printer 2 and vdoc 7 to printer 3. Entries must come
			// in pairs, since a match reads entries[i+1].
			String[] entries = vdocMap.split(",");
			// Later matches overwrite earlier ones, so the last matching pair and line decide the
			// printer; 0 means nothing matched.
			int found = 0;
			
			for (int i=0; i<entries.length; i += 2) {

				// A non-numeric document number in the map throws NumberFormatException out of the
				// method; it is not skipped.
				int nbr2 = Integer.valueOf(entries[i]);
				
				// Only REPORT virtual documents that have a params text can claim a function
				// number.
				if (vdocs.containsKey(nbr2) && vdocs.get(nbr2).getDocumentType() == DocumentType.REPORT && vdocs.get(nbr2).getParams() != null) {
				
					String params = vdocs.get(nbr2).getParams();
					// The params text holds key=value lines separated by CRLF.
					String[] lines = params.split("\r\n");
					for (String line: lines) {
						// Explicit flag, e.g. the line "FUNC30=Y" claims function 30. The
						// comparison ignores case, so "y" also counts.
						if (line.startsWith("FUNC" + functNbr + "=") && "Y".equalsIgnoreCase(line.split("=")[1])) {
							found = Integer.valueOf(entries[i+1]);
						}
						
						// match the function number against the configured ranges
						String[] values = line.split("=");
						if (values.length > 1) {
							String numbers = null;
							// report.waiter and report.organization hold comma-separated numbers
							// and ranges such as "10-20,35": function 15 matches through the range
							// and 35 matches on its own.
							if ("report.waiter".equals(values[0])) {
								numbers = StringUtils.trimToNull(values[1]);
							}
							else
							if ("report.organization".equals(values[0])) {
								numbers = StringUtils.trimToNull(values[1]);
							}
							if (numbers != null) {
								String[] ranges = numbers.split(",");
								for (String range: ranges) {
									String[] boundaries = range.split("-");
									// A single value is compared numerically, so "07" matches
									// function 7.
									if (boundaries.length == 1) {
										try {
											if (Integer.valueOf(functNbr).equals(Integer.valueOf(boundaries[0]))) {
												found = Integer.valueOf(entries[i+1]);
											}
										} catch (Exception ex) {
											// item must be numeric
										}
									}
									else {
										try {
											if ((Integer.valueOf(functNbr).intValue() >= Integer.valueOf(boundaries[0]).intValue()
													&& Integer.valueOf(functNbr).intValue() <= Integer.valueOf(boundaries[1]).intValue())) {
												found = Integer.valueOf(entries[i+1]);
											}
										} catch (Exception ex) {
											// items must be numeric
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Records the printer number chosen by the last match.
			prnumber = found;
		}
		
		// Loads the printer for the chosen number; the check below handles both a missing mapping
		// and an unknown printer.
		PrinterDevice prt = (PrinterDevice)((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx,
						"PrinterDeviceDao")).readByNumber(appctx, prnumber);

		// Either no map entry claimed the function or the mapped printer does not exist; both
		// report that the function has no document.
		if (prnumber == 0 || prt == null) {

			Result result = new SimpleResult(command.getId(),
					Severity.FAIL,
					Code.NOTALLOWED,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_DOCUMENT.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_DOCUMENT.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };	
		}
		
		PrinterType prtType = prt.getPrinterType();
		// Fallback report type. If no ReportType constant is named "FUNC" plus functNbr exactly as
		// given (leading zeros included), the stack trace is printed and FUNC11 is used. That also
		// sends the call into the direct waiter-report branch below.
		ReportType repType = ReportType.FUNC11;
		
		try {
			// Enum valueOf is exact and case-sensitive.
			repType = ReportType.valueOf("FUNC" + functNbr);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// get report definitions for the printer type
		List<Document> list = appctx.getPersistencySession()
				.createQuery(
						"FROM Document WHERE organization_id = :orgId AND document_type = :type AND report_type = :reptype AND printertype_id = :prttype")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("type", DocumentType.REPORT.name())
				.setParameter("reptype", repType.name())
				.setParameter("prttype", prtType.getId())
				.list();

		// The query has no ordering, so when several documents match, whichever row comes first is
		// used.
		Document doc = null;
		if (!list.isEmpty()) {
			doc = (Document) list.get(0);
		}

		// no document found
		if (doc == null || doc.getDocumentType() != DocumentType.REPORT) {

			// Covers both the case where no report is defined for this organisation, report type
			// and printer type, and the case where the row found is not a REPORT.
			Result result = new SimpleResult(command.getId(),
					Severity.FAIL,
					Code.NOTALLOWED,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_DOCUMENT.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_DOCUMENT.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };	
		}

		// get the docgen
		DocumentGenerator gen = (DocumentGenerator) ApplicationController
				.getInstance().getBusinessService(appctx, "DocumentGenerator");
		// Generator parameters. Each branch below fills in some of the keys waiter, printer,
		// timespan, datefrom and dateuntil before calling getOutput.
		Map<String, Object> params = new HashMap<String, Object>();

		// create the specific functions as required
		switch (repType) {

		// waiter reports, printed directly for the current waiter
		case FUNC10:
		// FUNC10 to FUNC20 are printed at once for the logged-in waiter, without asking for a span
		// or a waiter number.
		case FUNC11:
		case FUNC12:
		case FUNC13:
		case FUNC14:
		case FUNC15:
		case FUNC16:
		case FUNC17:
		case FUNC18:
		case FUNC19:
		case FUNC20: {

			// Permission comes only from the WR_WAITER_REPORTS range list; the organisation range
			// lists do not grant these reports.
			if (checkPermissions && !isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_WAITER_REPORTS.name(), Integer.valueOf(functNbr))) {

				Result result = new SimpleResult(
						command.getId(),
						Severity.FAIL,
						Code.NOTALLOWED,
						command.getSubject(),
						command.getAction());

				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
				result.setParams(new Object[] { functNbr, "syntax" });
		
				return new Result[] { result };			
			}
			else {
				// The waiter is always the session's own waiter, so no waiter selection is
				// possible in this branch.
				params.put("waiter", session.getWaiter());
				params.put("printer", prt);
				OutputJob[] bills = gen.getOutput(appctx, params, doc, session);
				sendToPrinter(session, appctx, bills);
				
				Result result = new SimpleResult(
						command.getId(),
						Severity.INFO,
						Code.SUCCESS,
						command.getSubject(),
						command.getAction());

				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] {functNbr}));
				result.setParams(new Object[] { functNbr, "okay" });
				
				return new Result[] { result };			
			}
		}

		// Every other report type falls through to the organisation-report dialog below.
		default:
		}

		// check if the user needs more input...
		if (checkPermissions && !isNumberInRange(session, null, Integer.valueOf(functNbr))) {

			// With a null parameter name, isNumberInRange accepts a match in any of the fourteen
			// organisation range lists. So a user with rights for even one span may continue to
			// the span menu.
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.NOTALLOWED,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });
	
			return new Result[] { result };			
		}
		else
		if (span == null) {
			
			// No span yet: each menu entry's action re-issues this function with a span token
			// appended, e.g. "30 THIS_WEEK". With permission checks off, all fourteen entries are
			// listed. Note that the date-entry item and LAST_YEAR both show the number "<n> 13".
			int fnr = Integer.valueOf(functNbr);
			Section functionListDetails = factory.createSection("function.list.details");
			
			// Free date entry is offered only through the GENERIC right, not through any
			// span-specific right.
			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 13")
					.functionName("Datumseingabe Von").withAction(functNbr + " #DATEFROM");
			}
			
			// From here on, each entry appears if the GENERIC list or that entry's own span list
			// contains the function number.
			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 01")
					.functionName("Tagesspeicher").withAction(functNbr + " CURRENT");
			}
			
			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 02")
					.functionName("Abgeschlossenes Geschäftsdatum").withAction(functNbr + " TODAY");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 03")
					.functionName("Gestern").withAction(functNbr + " YESTERDAY");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 04")
					.functionName("Vorgestern").withAction(functNbr + " DAY_BEFORE_YESTERDAY");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 05")
					.functionName("Diese Woche").withAction(functNbr + " THIS_WEEK");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 06")
					.functionName("Letzte Woche").withAction(functNbr + " LAST_WEEK");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 07")
					.functionName("Dieses Monat").withAction(functNbr + " THIS_MONTH");
			}
			
			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 08")
					.functionName("Letztes Monat").withAction(functNbr + " LAST_MONTH");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 09")
					.functionName("Vorletztes Monat").withAction(functNbr + " SECONDTOLAST_MONTH");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 10")
					.functionName("Dieses Quartal").withAction(functNbr + " THIS_QUARTER");
			}
				
			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 11")
					.functionName("Letztes Quartal").withAction(functNbr + " LAST_QUARTER");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), fnr)) {
				
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 12")
					.functionName("Dieses Jahr").withAction(functNbr + " THIS_YEAR");
			}

			if (!checkPermissions || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session,
					ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), fnr)) {
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " 13")
					.functionName("Letztes Jahr").withAction(functNbr + " LAST_YEAR");
			}
			
			// The section travels as the third params element so that the caller can show the
			// choices.
			Result res1 = new SimpleResult(
					command.getId(),
					Severity.INFO,
					Code.SUCCESS,
					command.getSubject(),
					command.getAction());

			res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
			res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale(), new Object[] {}));
			res1.setParams(new Object[] { functNbr, "okay", functionListDetails });
			
			return new Result[] { res1 };			
			
		}
		else			
		if (checkPermissions 
				&& !isNumberInRange(session, "WR_ORGANIZATION_" + span.toUpperCase(), Integer.valueOf(functNbr))
				&& !isNumberInRange(session, "WR_ORGANIZATION_" + "GENERIC", Integer.valueOf(functNbr))) {

			// The right is looked up by name. Span "this_week" checks WR_ORGANIZATION_THIS_WEEK
			// and then GENERIC. A date range "yyyyMMdd-yyyyMMdd" produces a parameter name with
			// digits in it, so in practice only GENERIC permits it.
			Result result = new SimpleResult(
					command.getId(),
					Severity.FAIL,
					Code.NOTALLOWED,
					command.getSubject(),
					command.getAction());

			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
			result.setParams(new Object[] { functNbr, "syntax" });
	
			return new Result[] { result };			
		}
		else {
			// Named spans pass this probe and go on to waiter selection; everything else takes the
			// catch branch.
			try {
				NamedTimeSpan.valueOf(span);
			} catch (Exception exc) {
				// "#DATEFROM" or a single start date with no hyphen triggers a prompt for the end
				// date. For span "S" the action becomes "<n> S-#DATEUNTIL". A hyphenated span that
				// is not a named span falls through to the date parsing further down.
				if (span.toLowerCase().equals("#datefrom") 
						|| !span.toLowerCase().contains("-")) {
					
					int fnr = Integer.valueOf(functNbr);
					Section functionListDetails = factory.createSection("function.list.details");
					// Like the date-from entry, the until prompt needs the GENERIC right;
					// otherwise the section comes back empty.
					if (!checkPermissions || isNumberInRange(session,
							ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
							.functionNumber(functNbr)
							.functionName("Datumseingabe Bis").withAction(functNbr + " " + span + "-#DATEUNTIL");
					}
					Result res1 = new SimpleResult(
							command.getId(),
							Severity.INFO,
							Code.SUCCESS,
							command.getSubject(),
							command.getAction());

					res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
					res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale(), new Object[] {}));
					res1.setParams(new Object[] { functNbr, "okay", functionListDetails });
					
					return new Result[] { res1 };			
			
				}
			}
		}

		// No waiter number yet: the menu offers "all waiters" (action value -1) and one entry per
		// waiter. Waiter numbers are left-padded to four characters, so waiter 7 shows as "<n>
		// 7".
		if (wnbr == null) {
			
			Section functionListDetails = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
				.functionNumber(functNbr)
				.functionName("Alle Kellner").withAction(functNbr + " " + span + " " + "-1");

			Waiter[] waiters = (Waiter[]) WaiterDao.getInstance().readAll(appctx, null);
			if (waiters != null) {
				for (Waiter waiter: waiters) {
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
						.functionNumber(functNbr + " " + StringUtils.leftPad(String.valueOf(waiter.getNumber()), 4))
						.functionName(waiter.getName()).withAction(functNbr + " " + span + " " + waiter.getNumber());
				}
			}
			
			Result res1 = new SimpleResult(
					command.getId(),
					Severity.INFO,
					Code.SUCCESS,
					command.getSubject(),
					command.getAction());

			res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
			res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale(), new Object[] {}));
			res1.setParams(new Object[] { functNbr, "okay", functionListDetails });
			
			return new Result[] { res1 };			
		}
		else {
			
			
			// Any lookup failure is swallowed: -1, an unknown number or non-numeric input all
			// leave w null.
			Waiter w = null;
			try { w = (Waiter) WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(wnbr)); } catch (Exception e) {}

			// A date range is two yyyyMMdd dates joined by "-", and they become datefrom and
			// dateuntil.
			if (span.contains("-")) {
				String[] dates = span.split("-");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				try {
					// Unparsable dates, or a missing second part (dates[1] out of bounds, which is
					// caught here as well), restart the dialog with the date-from prompt. The
					// literal "#DATEFROM-#DATEUNTIL" ends up here too.
					Date dateFrom = sdf.parse(dates[0]);
					Date dateUntil = sdf.parse(dates[1]);
					params.put("datefrom", dateFrom);
					params.put("dateuntil", dateUntil);
				}
				catch (Exception exc) {
					exc.printStackTrace();
					int fnr = Integer.valueOf(functNbr);
					Section functionListDetails = factory.createSection("function.list.details");
					if (!checkPermissions || isNumberInRange(session,
							ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
							.functionNumber(functNbr + " 13")
							.functionName("Datumseingabe Von").withAction(functNbr + " #DATEFROM");
					}
					Result res1 = new SimpleResult(
							command.getId(),
							Severity.INFO,
							Code.SUCCESS,
							command.getSubject(),
							command.getAction());

					res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
					res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale(), new Object[] {}));
					res1.setParams(new Object[] { functNbr, "okay", functionListDetails });
					
					return new Result[] { res1 };			
				}
			}
			else {
				// Named span, defaulting to CURRENT if valueOf fails. Non-hyphenated spans that
				// are not named have already returned a prompt above.
				NamedTimeSpan p2 = NamedTimeSpan.CURRENT;
				try { p2 = NamedTimeSpan.valueOf(span); } catch (Exception e) {}
				// create parameters
				params.put("timespan", p2);
			}
			
			// The comparison is by reference, so only the very object held by the session counts
			// as the waiter's own report.
			if (w != null && session.getWaiter() == w) {
				// allow
				params.put("waiter", w);
			}
			else
			if (!session.getWaiter().isMasterWaiter()) {

				// Reports for another waiter, or for all waiters (w null from -1), require a
				// master waiter.
				Result result = new SimpleResult(
						command.getId(),
						Severity.FAIL,
						Code.NOTALLOWED,
						command.getSubject(),
						command.getAction());

				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
				result.setParams(new Object[] { functNbr, "syntax" });
		
				return new Result[] { result };			
				
			}
			else
			if (w != null) {
				// A master waiter who chose "all" (w null) gets params with no waiter entry.
				params.put("waiter", w);
			}

			// prt cannot be null here because of the earlier check. If the printer is inactive,
			// nothing is generated, yet FUNCTION_EXECUTED is still returned.
			params.put("printer", prt);
			if (prt != null && prt.isActive()) {
				OutputJob[] bills = gen.getOutput(appctx, params, doc, session);
				sendToPrinter(session, appctx, bills);
			}
		}

		// Shared success result for the print path.
		Result res2 = new SimpleResult(
				command.getId(),
				Severity.INFO,
				Code.SUCCESS,
				command.getSubject(),
				command.getAction());

		res2.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		res2.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] {functNbr}));
		res2.setParams(new Object[] { functNbr, "okay" });
		
		return new Result[] { res2 };			
		
	}
	
	/**
	 * Runs a lookup similar to printDocument's and returns the report Document for a function
	 * number, or null when no printer or document is found. It reads only the operations-profile
	 * map, not the terminal map, and it expects a session object in the context.
	 */
	public Document getDocumentForFuncNumber(ApplicationContext appctx, String functNbr) {

		// get the session information
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		VirtualDocument[] vdocList = (VirtualDocument[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx,
						"VirtualDocumentDao")).readAll(appctx, null);
		
		Map<Integer, VirtualDocument> vdocs = new HashMap<>();
		
		// Indexes the virtual documents by number, as in printDocument; with duplicate numbers the
		// later one wins.
		for (VirtualDocument vd: vdocList) {
			vdocs.put(vd.getNumber(), vd);
		}
		
		// Unlike printDocument, the start value is the function number itself. Without a
		// configured map, function 30 therefore looks up printer 30.
		int number = Integer.valueOf(functNbr);
		
		String vdocMap = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());

		if (StringUtils.trimToNull(vdocMap) != null) {
			
			// Same flat pair format as in printDocument: virtual document number, then printer
			// number.
			String[] entries = vdocMap.split(",");
			int found = 0;
			
			for (int i=0; i<entries.length; i += 2) {

				// A non-numeric document number in the map throws out of this method as well.
				int nbr2 = Integer.valueOf(entries[i]);
				
				if (vdocs.containsKey(nbr2) && vdocs.get(nbr2).getDocumentType() == DocumentType.REPORT && vdocs.get(nbr2).getParams() != null) {
				
					String params = vdocs.get(nbr2).getParams();
					String[] lines = params.split("\r\n");
					for (String line: lines) {
						// An explicit "FUNC<n>=Y" line claims the function; the last match wins.
						if (line.startsWith("FUNC" + functNbr + "=") && "Y".equalsIgnoreCase(line.split("=")[1])) {
							found = Integer.valueOf(entries[i+1]);
						}
						
						// match the function number against the configured ranges
						String[] values = line.split("=");
						if (values.length > 1) {
							String numbers = null;
							// Same range syntax as in printDocument, e.g. "10-20,35".
							if ("report.waiter".equals(values[0])) {
								numbers = StringUtils.trimToNull(values[1]);
							}
							else
							if ("report.organization".equals(values[0])) {
								numbers = StringUtils.trimToNull(values[1]);
							}
							if (numbers != null) {
								String[] ranges = numbers.split(",");
								for (String range: ranges) {
									String[] boundaries = range.split("-");
									if (boundaries.length == 1) {
										try {
											if (Integer.valueOf(functNbr).equals(Integer.valueOf(boundaries[0]))) {
												found = Integer.valueOf(entries[i+1]);
											}
										} catch (Exception ex) {
											// item must be numeric
										}
									}
									else {
										try {
											if ((Integer.valueOf(functNbr).intValue() >= Integer.valueOf(boundaries[0]).intValue()
													&& Integer.valueOf(functNbr).intValue() <= Integer.valueOf(boundaries[1]).intValue())) {
												found = Integer.valueOf(entries[i+1]);
											}
										} catch (Exception ex) {
											// items must be numeric
										}
									}
								}
							}
						}
					}
				}
			}
			
			// When a map is present but nothing matches, number becomes 0 and the method returns
			// null.
			number = found;
		}
		
		PrinterDevice prt = (PrinterDevice)((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx,
						"PrinterDeviceDao")).readByNumber(appctx, number);

		// Returns null instead of a failure Result, so callers must null-check.
		if (number == 0 || prt == null) {

			return null;
		}
		
		PrinterType prtType = prt.getPrinterType();
		// Same FUNC11 fallback as in printDocument when no ReportType named "FUNC" plus functNbr
		// exists.
		ReportType repType = ReportType.FUNC11;
		
		try {
			repType = ReportType.valueOf("FUNC" + functNbr);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// get report definitions for the printer type
		List<Document> list = appctx.getPersistencySession()
				.createQuery(
						"FROM Document WHERE organization_id = :orgId AND document_type = :type AND report_type = :reptype AND printertype_id = :prttype")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("type", DocumentType.REPORT.name())
				.setParameter("reptype", repType.name())
				.setParameter("prttype", prtType.getId())
				.list();

		// The first row is returned without checking its document type.
		Document doc = null;
		if (!list.isEmpty()) {
			doc = (Document) list.get(0);
		}

		return doc;
	}

	/**
	 * Pushes each PrintJob as a print message addressed to the job's printer number. Output jobs
	 * of other kinds are skipped. A null array does nothing. The loop ends in break, so its body
	 * runs once per call.
	 */
	private void sendToPrinter(AmadeusSession session, ApplicationContext appctx, OutputJob[] slips) {

		if (slips == null)
			return;

		while (true) {

			// The licence status is read once and applies to every job in this call.
			LicenceStatus licencestatus = ClientLicenceManager.getInstance()
					.getLicenceStatus(appctx.getOrganizationId());

			PushRegistry pr = (PushRegistry) ApplicationController
					.getInstance().getBusinessService(appctx, "PushRegistry");

			for (OutputJob job : slips) {

				if (job instanceof PrintJob) {

					Map<String, Object> params = new HashMap<String, Object>();
					// The slip state object supplies id, zcount and business date as strings; each
					// PrintJob must carry one.
					params.put("text", job.getData());
					
					params.put("slipobjectId", "" + ((PrintJob)job).getSlipStateObject().getId());
					params.put("zcount", "" + ((PrintJob)job).getSlipStateObject().getZcount());
					params.put("businessdate", "" + ((PrintJob)job).getSlipStateObject().getBusinessDateString());
					
					// The target is the printer number as text, sent under the printer's global
					// access setting.
					SimplePushMessage pm = new SimplePushMessage(
							null,
							appctx.getOrganizationId(),
							Actions.PRINT,
							Subjects.BON,
							"" + ((PrintJob) job).getPrinter().getNumber(),
							params,
							((PrintJob) job).getPrinter().getAcf()
									.getGlobalAcf(), 0);

					// delay the print job when the licence is rejected
					if (licencestatus == LicenceStatus.REJECTED)
						pm.setPushdatetime(System.currentTimeMillis() + 10000);
					
					// When the licence is rejected, the push time set above puts delivery 10000 ms
					// (10 s) in the future; otherwise the push time is left as the message sets
					// it.
					pr.sendPushMessage(appctx, pm);
				}
			}
			break;
		}
	}

	/**
	 * Checks whether number lies in a comma-separated list of values and inclusive ranges stored
	 * in the named session parameter. With list "1-5,8", the numbers 3 and 8 give true and 6 gives
	 * false.
	 */
	private boolean isNumberInRange(AmadeusSession session, String parameterName, int number) {
		
		// A null name means "any organisation right": GENERIC plus the thirteen span parameters,
		// evaluated by recursion.
		if (parameterName == null) {
			return isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), number)
				|| isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), number);
		}
		// A missing or blank parameter gives false.
		String numbers = StringUtils.trimToNull(session.getParameter(parameterName));
		if (numbers != null) {
			String[] ranges = numbers.split(",");
			for (String range: ranges) {
				// "-1" splits to an empty lower bound that fails to parse and is skipped. A
				// reversed range like "9-3" never matches. "1-5-9" uses only the first two bounds.
				String[] boundaries = range.split("-");
				if (boundaries.length == 1) {
					try {
						if (Integer.valueOf(number).intValue() == Integer.valueOf(boundaries[0]).intValue()) {
							return true;
						}
					} catch (Exception ex) {
						// item must be numeric
					}
				}
				else {
					try {
						if (Integer.valueOf(number).intValue() >= Integer.valueOf(boundaries[0]).intValue()
								&& Integer.valueOf(number).intValue() <= Integer.valueOf(boundaries[1]).intValue()) {
							return true;
						}
					} catch (Exception ex) {
						// items must be numeric
					}
				}
			}
		}
		// No piece matched, or the list was empty.
		return false;
	}

}

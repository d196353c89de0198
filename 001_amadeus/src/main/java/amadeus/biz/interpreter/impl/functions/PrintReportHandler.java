/*
 * Runs report functions entered by number at a terminal. It finds the printer a function number
 * maps to, looks up the report Document for that printer's type, and then either prints it or
 * returns a menu section with the next choices. printReport and printDocument work as a
 * step-by-step dialogue: a function number alone yields time-span choices, adding a span yields
 * waiter choices, and a span plus a waiter number prints. Permission gates read number-range lists
 * from session parameters through isNumberInRange, and printing goes out through sendToPrinter as
 * push messages. getDocumentForFuncNumber repeats the printer and document lookup without
 * printing.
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

public final class PrintReportHandler {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always hands out
	 * this one object.
	 */
	private static PrintReportHandler instance = new PrintReportHandler();
	
	/**
	 * Private, so the object held in instance is the only one that can exist.
	 */
	private PrintReportHandler()
	{
	}
	
	public static PrintReportHandler getInstance()
	{
		return instance;
	}
	
	/**
	 * Builds the Section objects that menu results carry as their third param.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	
	/**
	 * p1 carries the time span and p2 the waiter number. Each is trimmed and turned into null when
	 * blank, so an absent parameter and an empty one behave the same. Permission checks are always
	 * on here; printDocument with checkPermissions false skips every isNumberInRange gate and
	 * lists every menu entry.
	 */
	public Result[] printReport(final ApplicationContext appctx, final Command command, String functNbr) {
		
	    String span = StringUtils.trimToNull((String) command.getParams().get("p1"));
	    String wnbr = StringUtils.trimToNull((String) command.getParams().get("p2"));
	    
		return printDocument(appctx, command, functNbr, span, wnbr, true);
	}

	/**
	 * Resolves the printer and report document for functNbr, then decides by what is given: no
	 * span returns a span menu, a span without a waiter returns a waiter menu, and both together
	 * print. Each returned array holds one Result. FAIL results carry params {functNbr, "syntax"},
	 * menus carry {functNbr, "okay", section} and prints carry {functNbr, "okay"}. A function
	 * number that is not an integer throws NumberFormatException instead of returning a Result.
	 */
	public Result[] printDocument(final ApplicationContext appctx, final Command command, String functNbr, String span, String wnbr, boolean checkPermissions) {
	    
		// The session is stored in the context under AMADEUS_SESSION; without one nothing can be
		// resolved, so the call fails with INVALID_SESSION.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
		    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
		    result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
		    result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
		    result.setParams(new Object[]{ functNbr, "syntax" });
		    return new Result[] { result };
		}
		// Later steps read the session waiter for permissions and as the report subject, so a
		// terminal with no logged-in waiter is rejected here.
		if (session.getWaiter() == null) {
		    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
		    result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
		    result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{ functNbr, "syntax" });
            return new Result[] { result };
        }
		
		// Indexes every virtual document by its number so the map pairs below can be looked up
		// directly; a later document with the same number replaces an earlier one.
		VirtualDocument[] vdocList = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readAll(appctx, null);
		Map<Integer, VirtualDocument> vdocs = new HashMap<Integer, VirtualDocument>();
		for (VirtualDocument vd : vdocList) vdocs.put(vd.getNumber(), vd);

		// fails early on a non-numeric function number
		Integer.valueOf(functNbr).intValue();
		
        {
            // Stays 0 unless the document map yields a printer; 0 leads to the
            // FUNCTION_NO_DOCUMENT result at the end.
            int prnumber=0;
            // The terminal's own map is read first and becomes an empty string when blank.
            String vdocMap1 = session.getParameter(ParameterDefinition.TerminalDocumentSettings. VIRTUAL_DOCUMENT_TERMINALMAP.name());
            vdocMap1 = (StringUtils.trimToNull(vdocMap1) == null ? "" : vdocMap1);
            // The operations profile map is placed in front of the terminal map, so the terminal's
            // pairs are scanned last and win any conflict, because later matches overwrite earlier
            // ones. A profile map "3,7" and a terminal map "5,9" combine to "3,7,5,9". A blank
            // terminal map leaves a trailing comma, which split drops.
            String vdocMap = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
            vdocMap = (StringUtils.trimToNull(vdocMap) == null ? vdocMap1 : vdocMap+","+vdocMap1);

            if (StringUtils.trimToNull(vdocMap) != null) {
                // The map is a flat list of pairs: even positions hold a virtual document number
                // and the following odd position holds the printer number it routes to. Document
                // numbers are parsed without a catch, so a non-numeric one throws out of the
                // method.
                String[] entries = vdocMap.split(",");
                int found=0;
                for (int i=0; i<entries.length; i+=2) {
                    int nbr = Integer.valueOf(entries[i]);
                    // Only report-type virtual documents with a params text take part; other
                    // numbers in the map are skipped.
                    if (vdocs.containsKey(nbr) && vdocs.get(nbr).getDocumentType() == DocumentType.REPORT && vdocs.get(nbr).getParams() != null) {
                        String params = vdocs.get(nbr).getParams();
                        // Params are read as CRLF-separated key=value lines; lines separated by a
                        // bare LF stay joined as one line.
                        String[] lines = params.split("\r\n");
                        for (String line : lines) {
                            // An explicit FUNC<n>=Y line, with Y in either case, selects this
                            // pair's printer. The prefix is built from functNbr as typed, so "012"
                            // matches only a FUNC012= line, not FUNC12=.
                            if (line.startsWith("FUNC"+functNbr+"=") && "Y".equalsIgnoreCase(line.split("=")[1])) found = Integer.valueOf(entries[i+1]);
                            String[] values = line.split("=");
                            if (values.length > 1) {
                                String numbers = null;
                                // report.waiter and report.organization hold number lists in the
                                // same format isNumberInRange reads; either key can route the
                                // function number to this pair's printer.
                                if ("report.waiter".equals(values[0])) numbers = StringUtils.trimToNull(values[1]);
                                else if ("report.organization".equals(values[0])) numbers = StringUtils.trimToNull(values[1]);
                                if (numbers != null) {
                                    String[] ranges = numbers.split(",");
                                    for (String range : ranges) {
                                        // A token without a dash is a single number and a token
                                        // with a dash is an inclusive range; unparsable tokens are
                                        // ignored by the empty catches. With
                                        // "report.waiter=10-20,25", function 12 matches the range,
                                        // 25 matches the single value, and 21 matches neither.
                                        String[] boundaries = range.split("-");
                                        if (boundaries.length == 1) {
                                            try {
                                                if (Integer.valueOf(functNbr).equals(Integer.valueOf(boundaries[0]))) found = Integer.valueOf(entries[i+1]);
                                            }
                                            catch (Exception exc) { }
                                        }
                                        else {
                                            try {
                                                if (Integer.valueOf(functNbr) >= Integer.valueOf(boundaries[0]) && Integer.valueOf(functNbr) <= Integer.valueOf(boundaries[1])) found = Integer.valueOf(entries[i+1]);
                                            }
                                            catch (Exception exc) { }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // found holds the printer of the last matching line across all pairs, or 0 when
                // nothing matched.
                prnumber = found;
            }

            // The device is read even when prnumber is 0; the result is used only if the number is
            // non-zero and a device exists.
            PrinterDevice prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, prnumber);
            // Without a mapped, existing printer the whole block is skipped and the call ends with
            // FUNCTION_NO_DOCUMENT.
            if (prnumber != 0 && prt != null) {
                PrinterType prtType = prt.getPrinterType();
                
                // A function number with no matching FUNC constant falls back to FUNC11 after the
                // stack trace is printed. Such a number is then served by the FUNC11 document and
                // takes the waiter-report branch below, where its permission is checked against
                // WR_WAITER_REPORTS.
                ReportType repType = ReportType.FUNC11;
                try { repType = ReportType.valueOf("FUNC" + functNbr); } catch (Exception exc) { exc.printStackTrace(); }
                // Finds report documents for this organisation, report type and the printer's
                // type. Only the first row is used, and an empty list leads to
                // FUNCTION_NO_DOCUMENT.
                List<Document> list = appctx.getPersistencySession().createQuery(
                        "FROM Document " +
                        "WHERE organization_id = :orgId " +
                        "AND document_type = :type " +
                        "AND report_type = :reptype " +
                        "AND printertype_id = :prttype").
                        setParameter("orgId", appctx.getOrganizationId()).
                        setParameter("type", DocumentType.REPORT.name()).
                        setParameter("reptype", repType.name()).
                        setParameter("prttype", prtType.getId()).list();
                
                Document doc = null;
                if (!list.isEmpty()) doc = list.get(0);
                // The document-type check repeats the query's filter on the loaded object.
                if (doc != null && doc.getDocumentType() == DocumentType.REPORT) {
                    DocumentGenerator gen = (DocumentGenerator) ApplicationController.getInstance().getBusinessService(appctx, "DocumentGenerator");
                    Map<String, Object> params = new HashMap<String, Object>();

                    // FUNC10 to FUNC20 print at once for the logged-in waiter with no span or
                    // waiter choice; every other report type goes through the organisation
                    // dialogue in default.
                    switch (repType) {
                        case FUNC10:
                        case FUNC11:
                        case FUNC12:
                        case FUNC13:
                        case FUNC14:
                        case FUNC15:
                        case FUNC16:
                        case FUNC17:
                        case FUNC18:
                        case FUNC19:
                        case FUNC20:
                        {
                            // Waiter reports need the function number to lie inside the
                            // WR_WAITER_REPORTS ranges of the session.
                            if (checkPermissions && !isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_WAITER_REPORTS.name(), Integer.valueOf(functNbr))) {
                                Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                                result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                                result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                                result.setParams(new Object[]{ functNbr, "syntax" });
                                return new Result[] { result };
                            }
                            
                            // The subject is always the session waiter, and no timespan or date
                            // keys are put into params on this path.
                            params.put("waiter", session.getWaiter());
                            params.put("printer", prt);
                            // getOutput turns the document and params into output jobs;
                            // sendToPrinter then pushes only the PrintJob ones.
                            OutputJob[] bills = gen.getOutput(appctx, params, doc, session);
                            sendToPrinter(session, appctx, bills);

                            // The success message is formatted with the function number.
                            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                            result.setParams(new Object[]{ functNbr, "okay" });
                            return new Result[] { result };
                        }
                        default:

                            // A null parameter name makes isNumberInRange accept the number if any
                            // organisation range list holds it, so this gate only asks whether the
                            // user may run the function for some span.
                            if (checkPermissions && !isNumberInRange(session, null, Integer.valueOf(functNbr))) {
                                Result result2 = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                                result2.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                                result2.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                                result2.setParams(new Object[]{ functNbr, "syntax" });
                                return new Result[] { result2 };
                            }

                            // First dialogue step: with no span the caller gets a menu of spans.
                            // Each entry's action is the function number plus the span name, for
                            // example "30 CURRENT" for function 30. Each entry is shown only if
                            // the generic list or that span's own list allows the function.
                            if (span == null) {
                                // Display details
                                int fnr = Integer.valueOf(functNbr);
                                
                                // Because the gate above passes with permissions on only if some
                                // organisation list holds the number, at least one entry below is
                                // always added in that case.
                                Section functionListDetails = factory.createSection("function.list.details");
                                
                                // Free date entry is offered only under the generic list, not
                                // under any single span's list.
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr + " 13").
                                    functionName("Datumseingabe Von").
                                    withAction(functNbr+" #DATEFROM");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_CURRENT.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 01").
                                    functionName("Tagesspeicher").
                                    withAction(functNbr+" CURRENT");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_TODAY.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 02").
                                functionName("Abgeschlossenes Geschäftsdatum").
                                withAction(functNbr+" TODAY");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_YESTERDAY.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 03").
                                functionName("Gestern").
                                withAction(functNbr+" YESTERDAY");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_DAY_BEFORE_YESTERDAY.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 04").
                                    functionName("Vorgestern").
                                    withAction(functNbr+" DAY_BEFORE_YESTERDAY");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_WEEK.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 05").
                                    functionName("Diese Woche").
                                    withAction(functNbr+" THIS_WEEK");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_WEEK.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 06").
                                functionName("Letzte Woche").
                                withAction(functNbr+" LAST_WEEK");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_MONTH.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 07").
                                    functionName("Dieses Monat").
                                    withAction(functNbr+" THIS_MONTH");
                                }

                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_MONTH.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 08").
                                    functionName("Letztes Monat").
                                    withAction(functNbr+" LAST_MONTH");
                                }
                                
                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_SECONDTOLAST_MONTH.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 09").
                                    functionName("Vorletztes Monat").
                                    withAction(functNbr+" SECONDTOLAST_MONTH");
                                }

                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_QUARTER.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 10").
                                    functionName("Dieses Quartal").
                                    withAction(functNbr+" THIS_QUARTER");
                                }

                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_QUARTER.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 11").
                                    functionName("Letztes Quartal").
                                    withAction(functNbr+" LAST_QUARTER");
                                }

                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_THIS_YEAR.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 12").
                                    functionName("Dieses Jahr").
                                    withAction(functNbr+" THIS_YEAR");
                                }

                                if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr) || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_LAST_YEAR.name(), fnr)) {
                                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                    functionNumber(functNbr+" 13").
                                    functionName("Letztes Jahr").
                                    withAction(functNbr+" LAST_YEAR");
                                }

                                // Returning here stops before any printing; the section travels in
                                // params for the caller to display.
                                Result res1 = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                                res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
                                res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
                                res1.setParams(new Object[]{ functNbr, "okay", functionListDetails });
                                return new Result[] { res1 };
                            }

                            // A span needs either the list named WR_ORGANIZATION_ plus the span in
                            // upper case, or the generic list. For example the span "today" checks
                            // WR_ORGANIZATION_TODAY.
                            if (checkPermissions && !isNumberInRange(session, "WR_ORGANIZATION_"+span.toUpperCase(), Integer.valueOf(functNbr)) && !isNumberInRange(session, "WR_ORGANIZATION_GENERIC", Integer.valueOf(functNbr))) {
                                Result result2 = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                                result2.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                                result2.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                                result2.setParams(new Object[]{ functNbr, "syntax" });
                                return new Result[] { result2 };
                            }

                            // valueOf is used only as a test: a span it accepts skips the block
                            // below and continues with the waiter step.
                            try { 
                                NamedTimeSpan.valueOf(span);
                            } catch (Exception exc) {
                                // A span valueOf rejects that is either #datefrom (in any case) or
                                // has no dash gets a single menu entry. Its action is the span
                                // followed by "-#DATEUNTIL", so the next call carries a
                                // dash-joined pair for the date branch below. Rejected spans that
                                // contain a dash fall through.
                                if (span.toLowerCase().equals("#datefrom") || !span.toLowerCase().contains("-")) {
                                    // Display details
                                    int fnr = Integer.valueOf(functNbr);
                                    
                                    // Holds at most one entry; with permissions on and no generic
                                    // list match it is returned empty.
                                    Section functionListDetails = factory.createSection("function.list.details");

                                    if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
                                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                        functionNumber(functNbr).
                                        functionName("Datumseingabe Bis").
                                        withAction(functNbr+" "+span+"-#DATEUNTIL");
                                    }

                                    Result res1 = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                                    res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
                                    res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
                                    res1.setParams(new Object[]{ functNbr, "okay", functionListDetails });
                                    return new Result[] { res1 };
                                }
                            }
                            
                            // Waiter step: given a span but no waiter number, the menu lists "Alle
                            // Kellner" with waiter number -1 and then each waiter from WaiterDao.
                            // Numbers are left-padded to four characters for display, so 7 becomes
                            // "   7". This menu is not filtered by permissions.
                            if (wnbr == null) {
                                // Display details
                                Section functionListDetails = factory.createSection();

                                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                functionNumber(functNbr).
                                functionName("Alle Kellner").
                                withAction(functNbr+" "+span+" -1");

                                // A null array from the DAO leaves only the all-waiters entry.
                                Waiter waiters[] = (Waiter[])WaiterDao.getInstance().readAll(appctx, null);
                                if (waiters != null) {
                                    for (Waiter waiter : waiters) {
                                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                        functionNumber(functNbr+" "+StringUtils.leftPad(String.valueOf(waiter.getNumber()), 4)).
                                        functionName(waiter.getName()).
                                        withAction(functNbr+" "+span+" "+waiter.getNumber());
                                    }
                                }

                                Result res1 = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                                res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
                                res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
                                res1.setParams(new Object[]{ functNbr, "okay", functionListDetails });
                                return new Result[] { res1 };
                            }

                            Waiter w = null;
                            // Any exception from parsing or reading, such as a non-numeric wnbr,
                            // is swallowed and leaves w null.
                            try { w = (Waiter)WaiterDao.getInstance().readByNumber(appctx, Integer.valueOf(wnbr)); } catch (Exception exc) { }

                            // A dash marks a date range in yyyyMMdd-yyyyMMdd form, and both ends
                            // go into params as datefrom and dateuntil. If either end fails to
                            // parse, or there is no second part ("abc-" splits into one element),
                            // the caller gets the date-entry menu again instead of a print.
                            if (span.contains("-")) {
                                String[] dates = span.split("-");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                Date dateFrom = null;
                                Date dateUntil = null;
                                try {
                                    dateFrom = sdf.parse(dates[0]);
                                    dateUntil = sdf.parse(dates[1]);

                                    params.put("datefrom", dateFrom);
                                    params.put("dateuntil", dateUntil);
                                }
                                catch (Exception exc) {
                                    exc.printStackTrace();

                                    // Display details
                                    int fnr = Integer.valueOf(functNbr);

                                    // As for the earlier date menu, this is returned empty when
                                    // permissions are on and the generic list does not hold the
                                    // number.
                                    Section functionListDetails = factory.createSection("function.list.details");

                                    if (!checkPermissions || isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), fnr)) {
                                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).
                                        functionNumber(functNbr+" 13").
                                        functionName("Datumseingabe Von").
                                        withAction(functNbr+" #DATEFROM");
                                    }

                                    Result res1 = new SimpleResult(command.getId(),Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                                    res1.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
                                    res1.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
                                    res1.setParams(new Object[]{ functNbr, "okay", functionListDetails });
                                    return new Result[] { res1 };
                                }
                            }
                            else {
                                NamedTimeSpan p2 = NamedTimeSpan.CURRENT;
                                try { p2 = NamedTimeSpan.valueOf(span); } catch (Exception exc) { }

                                // The named span goes to the generator under the timespan key.
                                params.put("timespan", p2);
                            }

                            // The == test compares object references, so it holds only when the
                            // DAO returns the very Waiter object the session holds. Anyone asking
                            // for another waiter, or for all waiters, must be a master waiter. A
                            // master waiter with w null gets a report with no waiter key at all.
                            if (w != null && session.getWaiter() == w) params.put("waiter", w);
                            else if (!session.getWaiter().isMasterWaiter()) {
                                Result result2 = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
                                result2.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
                                result2.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
                                result2.setParams(new Object[]{ functNbr, "syntax" });
                                return new Result[] { result2 };
                            }
                            else if (w != null) params.put("waiter", w);

                            // prt is known to be non-null here, so only the active flag decides
                            // whether output is generated. For an inactive printer nothing is
                            // sent, but the result still reports FUNCTION_EXECUTED.
                            params.put("printer", prt);
                            if (prt != null && prt.isActive()) {
                                OutputJob[] bills = gen.getOutput(appctx, params, doc, session);
                                sendToPrinter(session, appctx, bills);
                            }

                            Result res2 = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                            res2.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                            res2.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                            res2.setParams(new Object[]{ functNbr, "okay" });
                            return new Result[] { res2 };
                    }
                }
            }

            // Reached when no printer was mapped, the device was not found, or no matching report
            // document exists.
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_DOCUMENT.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_DOCUMENT.getLongText(appctx.getLocale()));
            result.setParams(new Object[]{ functNbr, "syntax" });
            return new Result[] { result };
        }
	}

	/**
	 * Repeats printDocument's printer and document lookup without permissions, menus or printing,
	 * and returns the first matching report Document or null. Only the operations profile map is
	 * scanned here, not the terminal map.
	 */
	public Document getDocumentForFuncNumber(final ApplicationContext appctx, String functNbr) {
	    AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
	    
	    VirtualDocument[] vdocList = (VirtualDocument[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readAll(appctx, null);
        Map<Integer, VirtualDocument> vdocs = new HashMap<Integer, VirtualDocument>();
        for (VirtualDocument vd : vdocList) vdocs.put(vd.getNumber(), vd);

        // Starts as the function number and is replaced only when the profile map is non-blank.
        // With a blank map the function number itself is used as the printer number; with a
        // non-blank map and no match it becomes 0 and the method returns null.
        int number=Integer.valueOf(functNbr).intValue();
        
        {
            String vdocMap = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
            if (StringUtils.trimToNull(vdocMap) != null) {
                // Same pair scan as in printDocument: the last matching FUNC line or range entry
                // decides the printer.
                String[] entries = vdocMap.split(",");
                int found=0;
                for (int i=0; i<entries.length; i+=2) {
                    int nbr = Integer.valueOf(entries[i]);
                    if (vdocs.containsKey(nbr) && vdocs.get(nbr).getDocumentType() == DocumentType.REPORT && vdocs.get(nbr).getParams() != null) {
                        String params = vdocs.get(nbr).getParams();
                        String[] lines = params.split("\r\n");
                        for (String line : lines) {
                            if (line.startsWith("FUNC"+functNbr+"=") && "Y".equalsIgnoreCase(line.split("=")[1])) found = Integer.valueOf(entries[i+1]);
                            String[] values = line.split("=");
                            if (values.length > 1) {
                                String numbers = null;
                                if ("report.waiter".equals(values[0])) numbers = StringUtils.trimToNull(values[1]);
                                else if ("report.organization".equals(values[0])) numbers = StringUtils.trimToNull(values[1]);
                                if (numbers != null) {
                                    String[] ranges = numbers.split(",");
                                    for (String range : ranges) {
                                        String[] boundaries = range.split("-");
                                        if (boundaries.length == 1) {
                                            try {
                                                if (Integer.valueOf(functNbr).equals(Integer.valueOf(boundaries[0]))) found = Integer.valueOf(entries[i+1]);
                                            }
                                            catch (Exception exc) { }
                                        }
                                        else {
                                            try {
                                                if (Integer.valueOf(functNbr) >= Integer.valueOf(boundaries[0]) && Integer.valueOf(functNbr) <= Integer.valueOf(boundaries[1])) found = Integer.valueOf(entries[i+1]);
                                            }
                                            catch (Exception exc) { }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                number = found;
            }
        }
        
        // The device is read first and used only for a non-zero number.
        PrinterDevice prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, number);
        if (number != 0 && prt != null) {
            
            PrinterType prtType = prt.getPrinterType();
            
            ReportType repType = ReportType.FUNC11;
            // Unknown function numbers fall back to the FUNC11 document.
            try { repType = ReportType.valueOf("FUNC" + functNbr); } catch (Exception exc) { exc.printStackTrace(); }
            List<Document> list = appctx.getPersistencySession().createQuery(
                    "FROM Document " +
                    "WHERE organization_id = :orgId " +
                    "AND document_type = :type " +
                    "AND report_type = :reptype " +
                    "AND printertype_id = :prttype").
                    setParameter("orgId", appctx.getOrganizationId()).
                    setParameter("type", DocumentType.REPORT.name()).
                    setParameter("reptype", repType.name()).
                    setParameter("prttype", prtType.getId()).list();
            
            Document doc = null;
            if (!list.isEmpty()) doc = list.get(0);
            // null when the query finds no document.
            return doc;
        }
        
        return null;
    }

    /**
     * Turns output jobs into push messages addressed to each job's own printer number. Jobs that
     * are not PrintJob are skipped, and a null array does nothing. The licence status is read once
     * per call, not once per job.
     */
    private void sendToPrinter(final AmadeusSession session, final ApplicationContext appctx, OutputJob[] slips) {
        if (slips == null) return;
        
        LicenceStatus licencestatus = ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
        PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        for (OutputJob job : slips) if (job instanceof PrintJob) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Slip state id, Z count and business date are sent as strings built by concatenation
            // with "", so a null business date string arrives as the text "null".
            params.put("text", job.getData());
            params.put("slipobjectId", "" + ((PrintJob)job).getSlipStateObject().getId());
            params.put("zcount", "" + ((PrintJob)job).getSlipStateObject().getZcount());
            params.put("businessdate", "" + ((PrintJob)job).getSlipStateObject().getBusinessDateString());
            
            // The printer number as a string is the message target, and the value from
            // getAcf().getGlobalAcf() is passed along.
            SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT, Subjects.BON, "" + ((PrintJob)job).getPrinter().getNumber(), params, ((PrintJob)job).getPrinter().getAcf().getGlobalAcf(), 0);
            // With a REJECTED licence the message is scheduled 10000 ms, that is ten seconds,
            // after now; other statuses leave the push time as the constructor set it.
            if (licencestatus == LicenceStatus.REJECTED) pm.setPushdatetime(System.currentTimeMillis()+10000l);
            pr.sendPushMessage(appctx, pm);
        }
    }

    /**
     * Tells whether number appears in the comma-separated list stored in the session parameter
     * parameterName, where each token is a single number or an inclusive a-b range. For example
     * "1-5,9" accepts 3 and 9 and rejects 7. A null name checks the generic list and all thirteen
     * span-specific organisation lists and accepts if any of them does; WR_WAITER_REPORTS is not
     * among them.
     */
    private boolean isNumberInRange(final AmadeusSession session, final String parameterName, int number) {
       if (parameterName == null) return
               isNumberInRange(session, ParameterDefinition.WaiterRoleReports.WR_ORGANIZATION_GENERIC.name(), number)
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
       
       // A missing or blank parameter grants nothing, so the method returns false.
       String numbers = StringUtils.trimToNull(session.getParameter(parameterName));
       if (numbers != null) {
           String[] ranges = numbers.split(",");
           for (String range : ranges) {
               // Tokens are not trimmed, so "1, 9" leaves " 9", which fails to parse and is
               // skipped by the empty catch. A negative bound such as "-3" splits into an empty
               // first part and is skipped the same way. A token like "1-5-8" uses only its first
               // two parts.
               String[] boundaries = range.split("-");
               if (boundaries.length == 1) {
                   try { if (Integer.valueOf(number).intValue() == Integer.valueOf(boundaries[0]).intValue()) return true; } catch (Exception exc) { }
               }
               else {
                   try { if (Integer.valueOf(number) >= Integer.valueOf(boundaries[0]) && Integer.valueOf(number) <= Integer.valueOf(boundaries[1])) return true; } catch (Exception exc) { }
               }
           }
       }
       
       return false;
    }
}

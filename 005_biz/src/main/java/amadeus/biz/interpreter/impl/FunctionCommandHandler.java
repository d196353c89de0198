/*
 * Turns a numbered function request into work: handleCommand accepts only the OPEN action, and
 * openFunction matches the command id as a string against fixed numbers and passes it to a handler
 * class from the functions package or to a private method here. Before dispatch it requires a
 * session registered in the context under AMADEUS_SESSION with a logged-in waiter, and an open
 * terminal unless the number is 0, 919 or blank. Most results built here carry params that start
 * with the function number and a status token such as okay, syntax or notokay, and the listing
 * paths add a Section built through the shared object factory. Several private methods change the
 * session's waiter, master waiter, table or terminal state, save it through the session manager
 * and register it again under the same context key, so later commands in the same context see the
 * new state.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.functions.ArticleLockHandler;
import amadeus.biz.interpreter.impl.functions.BonCopyHandler;
import amadeus.biz.interpreter.impl.functions.BonPrintDelayHandler;
import amadeus.biz.interpreter.impl.functions.CloseBusinessHandler;
import amadeus.biz.interpreter.impl.functions.CourseRequirementArticleHandler;
import amadeus.biz.interpreter.impl.functions.DebitorHandler;
import amadeus.biz.interpreter.impl.functions.DocumentStuffHandler;
import amadeus.biz.interpreter.impl.functions.DrawerHandler;
import amadeus.biz.interpreter.impl.functions.DrinkDispenserHandler;
import amadeus.biz.interpreter.impl.functions.FinanceStatusHandler;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.OrderCookieSlip;
import amadeus.biz.interpreter.impl.functions.PagerStaffHandler;
import amadeus.biz.interpreter.impl.functions.PermanentSettingsHandler;
import amadeus.biz.interpreter.impl.functions.PrintReportHandler;
import amadeus.biz.interpreter.impl.functions.QuantityControlHandler;
import amadeus.biz.interpreter.impl.functions.ReservationHandler;
import amadeus.biz.interpreter.impl.functions.TableTakeOverHandler;
import amadeus.biz.interpreter.impl.functions.TemporarySettingsHandler;
import amadeus.biz.interpreter.impl.functions.VatChangeHandler;
import amadeus.biz.interpreter.impl.functions.VoucherHandler;
import amadeus.biz.interpreter.impl.functions.WaiterTeamHandler;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.ParameterDefinition.WaiterRoleDrinkdispenser;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.WaiterManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleTransfer;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.impl.SalesArticleTransferManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.documents.Document;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.timereporting.TimeReportingManager;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.maintenance.MaintenanceTools;
import amadeus.tools.MathImpl;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless dispatcher: it keeps no per-request fields, and everything a call needs comes from the
 * ApplicationContext and the Command passed in. That is why one shared instance can serve every
 * call. The only instance field is the object factory, which every listing method uses to build
 * sections, datasets and actions.
 */
public final class FunctionCommandHandler implements CommandHandler {
	
	/**
	 * Created eagerly when the class is initialised. Because the constructor below is private,
	 * this is the only instance that exists, and getInstance hands it out.
	 */
	private final static FunctionCommandHandler INSTANCE = new FunctionCommandHandler();
	
	private FunctionCommandHandler() {}
	
	/**
	 * Returns the shared instance typed as the CommandHandler interface. Callers therefore see
	 * only handleCommand; the private helpers are reachable only through that entry point.
	 */
	public final static CommandHandler getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Shared builder for the Section, Dataset and action objects that the function list, the
	 * article transfer list and the journal list put into result params.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	
	
	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command) {
		// Only Actions.OPEN leads to any function. Any other action returns a single FAIL result
		// with UNKNOWN_OPTION, and that result uses Subjects.FUNCTION and Actions.UNKNOWN instead
		// of echoing the command's own subject and action.
		switch (command.getAction()) {
			case OPEN:
				return openFunction(appctx, command);
			default:
				return new Result[] { new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.FUNCTION, Actions.UNKNOWN) };
		}
	}
	
	/**
	 * The command id is the function number, and every branch below compares it with
	 * String.equals. Matching is therefore exact text: "010" or "2 " matches nothing and ends in
	 * the FUNCTION_NUMBER_UNKNOWN result at the bottom. The session and waiter checks here run
	 * again inside most targets, because those methods fetch the session themselves.
	 */
	private Result[] openFunction(ApplicationContext appctx, Command command) {
		String functNbr = command.getId();
		
		// Every method in this class reads the session under the same "AMADEUS_SESSION" key. The
		// login and logout methods replace the object under that key, so changing the key name in
		// one place would break the hand-off between calls.
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// The waiter check comes before the terminal-open check. The function list (0) and opening
		// the terminal (919) therefore also need a logged-in waiter, even though they are exempt
		// from the terminal check.
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// The function list and opening the terminal (919) work with a closed terminal too.
		if(!session.isTerminalOpen() && !"919".equals(functNbr) && !"0".equals(functNbr) && org.apache.commons.lang.StringUtils.trimToNull(functNbr) != null) {
			// The message text includes the terminal number. This relies on session.getTerminal()
			// being non-null whenever the terminal is reported closed.
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), session.getTerminal().getNumber()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// function 0 or no function number lists the available functions
		if ("0".equals(functNbr) || org.apache.commons.lang.StringUtils.trimToNull(functNbr) == null)
			return renderFunctionList(appctx, command, functNbr);
		
		else if ("2".equals(functNbr))
			return logoutWaiter(appctx, command, functNbr);
		
		else if ("9".equals(functNbr))
			return logoutWaiter(appctx, command, functNbr);
		
		else if ("10".equals(functNbr) || "11".equals(functNbr) || "12".equals(functNbr) || "13".equals(functNbr) ||
				"14".equals(functNbr) || "15".equals(functNbr) || "16".equals(functNbr) || "17".equals(functNbr) || 
				"18".equals(functNbr) || "19".equals(functNbr) || "20".equals(functNbr)) {
			// Report functions 10 to 20 go to the print report handler with the number unchanged.
			// renderFunctionList lists only those numbers for which that handler returns a
			// Document, but a number that is not listed can still be typed directly and reaches
			// this call.
			return PrintReportHandler.getInstance().printReport(appctx, command, functNbr);
		}
		
		else if ("160".equals(functNbr) || "161".equals(functNbr) || "162".equals(functNbr) || "163".equals(functNbr) || 
				"164".equals(functNbr) || "165".equals(functNbr) || "166".equals(functNbr) || "167".equals(functNbr) ||
				"168".equals(functNbr) || "169".equals(functNbr) || "170".equals(functNbr) || "171".equals(functNbr) ||
				"172".equals(functNbr) || "173".equals(functNbr) || "174".equals(functNbr) || "175".equals(functNbr) ||
				"176".equals(functNbr) || "177".equals(functNbr) || "178".equals(functNbr) || "179".equals(functNbr) ||
				"180".equals(functNbr) || "181".equals(functNbr) || "182".equals(functNbr) || "183".equals(functNbr) ||
				"184".equals(functNbr) || "185".equals(functNbr) || "186".equals(functNbr) || "187".equals(functNbr) ||
				"188".equals(functNbr) || "189".equals(functNbr) || "190".equals(functNbr) || "191".equals(functNbr) ||
				"192".equals(functNbr) || "193".equals(functNbr) || "194".equals(functNbr) || "195".equals(functNbr) ||
				"196".equals(functNbr) || "197".equals(functNbr) || "198".equals(functNbr) || "199".equals(functNbr)) {
			// A second report range, 160 to 199, handled exactly like 10 to 20. The listing loop
			// covers the same range with i < 200.
			return PrintReportHandler.getInstance().printReport(appctx, command, functNbr);
		}
		
		else if ("21".equals(functNbr)) {
			// Functions 21 to 26 all go to the waiter team handler, one method per number. The
			// list shows 22 and 23 depending on whether the waiter already belongs to a team.
			return WaiterTeamHandler.getInstance().listWaiterTeamOptions(appctx, command, functNbr);
		}
		
		else if ("22".equals(functNbr)) {
			return WaiterTeamHandler.getInstance().enterWaiterTeam(appctx, command, functNbr);
		}
		
		else if ("23".equals(functNbr)) {
			return WaiterTeamHandler.getInstance().leaveWaiterTeam(appctx, command, functNbr);
		}
		
		else if ("24".equals(functNbr)) {
			return WaiterTeamHandler.getInstance().assignWaiterTeamRole(appctx, command, functNbr);
		}
		
		else if ("25".equals(functNbr)) {
			return WaiterTeamHandler.getInstance().assignWaiterTeamMember(appctx, command, functNbr);
		}
		
		else if ("26".equals(functNbr)) {
			return WaiterTeamHandler.getInstance().releaseWaiterTeamMember(appctx, command, functNbr);
		}
		
		else if ("27".equals(functNbr)) {
			// Both 27 and 28 call setPager4Table. The only difference between them is the functNbr
			// argument, so whatever separates assigning a pager from deleting one is decided
			// inside that handler.
			return PagerStaffHandler.getInstance().setPager4Table(appctx, command, functNbr);
		}
		
		else if ("28".equals(functNbr)) {
			return PagerStaffHandler.getInstance().setPager4Table(appctx, command, functNbr);
		}
		
		else if ("31".equals(functNbr) || "32".equals(functNbr) || "33".equals(functNbr)
				|| "34".equals(functNbr) || "35".equals(functNbr)) {
			// Numbers 31 to 35 share one handler method, which tells them apart by functNbr. The
			// function list shows only 31 to 34, and only under PLU_ALLOWED.
			return BonPrintDelayHandler.getInstance().bonPrintDelaysFunctions(appctx, command, functNbr);
		}
		
		else if ("70".equals(functNbr)) {
			return TemporarySettingsHandler.getInstance().listTemporarySettings(appctx, command, functNbr);
		}
		
		else if ("71".equals(functNbr)) {
			return TemporarySettingsHandler.getInstance().changeSituation(appctx, command, functNbr);
		}
		
		else if ("81".equals(functNbr)) {
			// Function 81 is handled locally. Without p1 it returns a two-entry submenu. The main
			// list offers "81 1" and "81 2" directly, so those entries skip the submenu.
			return handleDailyJournal(appctx, command, functNbr);
		}
		
		else if ("201".equals(functNbr)) {
			return TableTakeOverHandler.getInstance().handOverTable(appctx, command, functNbr);
		}
		
		else if ("202".equals(functNbr)) {
			return TableTakeOverHandler.getInstance().takeOverTable(appctx, command, functNbr);
		}
		
		else if ("209".equals(functNbr)) {
			return DrawerHandler.getInstance().openDrawer(appctx, command, functNbr);
		}
		
		else if ("210".equals(functNbr)) {
			return DocumentStuffHandler.getInstance().viewLastDocument(appctx, command, functNbr);
		}

		else if ("211".equals(functNbr)) {
			// 211 and 2111 call the same viewDocument method and differ only in the last argument:
			// 0 for 211 and 25 for 2111. The list label for 2111 mentions 25 bills.
			return DocumentStuffHandler.getInstance().viewDocument(appctx, command, functNbr, 0);
		}

		else if ("2111".equals(functNbr)) {
			return DocumentStuffHandler.getInstance().viewDocument(appctx, command, functNbr, 25);
		}
		
		else if ("212".equals(functNbr)) {
			return DocumentStuffHandler.getInstance().openDocument(appctx, command, functNbr);
		}
		
		else if ("213".equals(functNbr)) {
			return DocumentStuffHandler.getInstance().openArchiveDocument(appctx, command, functNbr);
		}

		else if ("214".equals(functNbr)) {
			return DocumentStuffHandler.getInstance().openBill(appctx, command, functNbr);
		}
		
		else if ("215".equals(functNbr)) {
			return FinanceStatusHandler.getInstance().changeFinance(appctx, command, functNbr);
		}
		
		else if ("300".equals(functNbr)) {
			return OrderCookieSlip.getInstance().setBon2Table(appctx, command, functNbr);
		}

		else if ("400".equals(functNbr)) {
			return VatChangeHandler.getInstance().setVat4Table(appctx, command, functNbr);
		}
		
		else if ("501".equals(functNbr)) {
			// 501 and 502 go to the article lock handler; 503 and 504 go to the quantity control
			// handler. Each handler is entered through a method named after its function number.
			return ArticleLockHandler.getInstance().func501(appctx, command, functNbr);
		}

		else if ("502".equals(functNbr)) {
			return ArticleLockHandler.getInstance().func502(appctx, command, functNbr);
		}
		
		else if ("503".equals(functNbr)) {
			return QuantityControlHandler.getInstance().func503(appctx, command, functNbr);
		}
		
		else if ("504".equals(functNbr)) {
			return QuantityControlHandler.getInstance().func504(appctx, command, functNbr);
		}
		
		else if ("601".equals(functNbr)) {
			// Article transfer functions 601 and 602 are implemented in this class. They share a
			// permission check and the same transfer list builder.
			return articleTransfer(appctx, command, functNbr);
		}

		else if ("602".equals(functNbr)) {
			return activateTransfer(appctx, command, functNbr);
		}
		
		else if ("605".equals(functNbr)) {
			// ReservationHandler, and GuestNumberHandler further down, are called through static
			// methods instead of a getInstance singleton like the other handlers.
			return ReservationHandler.assignReservation(appctx, command, functNbr);
		}
		
		else if ("606".equals(functNbr)) {
			return ReservationHandler.unassignReservation(appctx, command, functNbr);
		}

		else if ("610".equals(functNbr)) {
			return DebitorHandler.getInstance().findDebitor(appctx, command, functNbr);
		}
		
		else if ("611".equals(functNbr)) {
			return DebitorHandler.getInstance().assignDebitor(appctx, command, functNbr);
		}

		else if ("612".equals(functNbr)) {
			return DebitorHandler.getInstance().unassignDebitor(appctx, command, functNbr);
		}

		else if ("613".equals(functNbr)) {
			return GuestNumberHandler.setNumberOfAdults(appctx, command, functNbr);
		}

		else if ("614".equals(functNbr)) {
			return GuestNumberHandler.setNumberOfKids(appctx, command, functNbr);
		}

		else if ("615".equals(functNbr)) {
			return GuestNumberHandler.setNumberOfInfants(appctx, command, functNbr);
		}
		
		else if ("700".equals(functNbr)) {
			// Voucher functions 700 to 703. The main list does not name them here; it merges the
			// section that VoucherHandler.getFunctionList returns, and only when isusedVoucher
			// finds an active voucher-type provider.
			return VoucherHandler.getInstance().executeVoucher(appctx, command, functNbr);
		}
		
		else if ("701".equals(functNbr)) {
			return VoucherHandler.getInstance().executeVoucherAddAmount(appctx, command, functNbr);
		}
		
		else if ("702".equals(functNbr)) {
			return VoucherHandler.getInstance().getVoucherInfo(appctx, command, functNbr);
		}
		
		else if ("703".equals(functNbr)) {
			return VoucherHandler.getInstance().createVoucher(appctx, command, functNbr);
		}
		
		else if ("801".equals(functNbr)) {
			return CloseBusinessHandler.getInstance().closeBusiness(appctx, command, functNbr);
		}
		
		else if("850".equals(functNbr)){
			// Drink dispenser functions 850 to 859, together with 902 and 912 below, all go to
			// DrinkDispenserHandler. The list gates each of them by its own
			// WaiterRoleDrinkdispenser parameter.
			return DrinkDispenserHandler.getInstance().listDDFunctions(appctx, command, functNbr);
		} 
		
		else if("851".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddSyncTime(appctx, command, functNbr);
		}
		
		else if("852".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddResetOwnSales(appctx, command, functNbr);
		}
		
		else if("853".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddResetAnySales(appctx, command, functNbr);
		}

		else if("854".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddResetOwnCredits(appctx, command, functNbr);
		}
		
		else if("855".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddResetAnyCredits(appctx, command, functNbr);
		}

		else if("856".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddAllowWaiter(appctx, command, functNbr);
		}
		
		else if("857".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddDisallowWaiter(appctx, command, functNbr);
		}

		else if("858".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddAllowTable(appctx, command, functNbr);
		}

		else if("859".equals(functNbr)){
			return DrinkDispenserHandler.getInstance().ddDisallowTable(appctx, command, functNbr);
		}
		
		else if ("900".equals(functNbr)) {
			return CourseRequirementArticleHandler.getInstance().getArticles(appctx, command, functNbr);
		}
		
		else if ("902".equals(functNbr)) {
			return DrinkDispenserHandler.getInstance().activateTapsterMode(appctx, command, functNbr);
		}

		else if ("904".equals(functNbr)) {
			// 904, 905 and 909 all go to the permanent settings handler, one method each.
			return PermanentSettingsHandler.getInstance().changeOperationsProfile(appctx, command, functNbr);
		}
		
		else if ("905".equals(functNbr)) {
			return PermanentSettingsHandler.getInstance().changePriceLevel(appctx, command, functNbr);
		}
		
		else if ("909".equals(functNbr)) {
			return PermanentSettingsHandler.getInstance().changeMonitoringMode(appctx, command, functNbr);
		}

		else if ("912".equals(functNbr)) {
			return DrinkDispenserHandler.getInstance().deactivateTapsterMode(appctx, command, functNbr);
		}
		
		else if ("915".equals(functNbr)) {
			// 915 to 927 are login, PIN and TAN functions implemented as private methods below.
			// 919 is the one number that works while the terminal is closed, because openFunction
			// exempts it from the terminal-open check.
			return temporaryMasterWaiterLogin(appctx, command, functNbr);
		}

		else if ("916".equals(functNbr)) {
			return temporaryMasterWaiterLogout(appctx, command, functNbr);
		}

		else if ("917".equals(functNbr)) {
			return requestTanForTerminalViaNumber(appctx, command, functNbr);
		}

		else if ("918".equals(functNbr)) {
			return requestNewTanForWaiterViaNumber(appctx, command, functNbr);
		}

		else if ("919".equals(functNbr)) {
			return openTerminalViaPin(appctx, command, functNbr);
		}

		else if ("920".equals(functNbr)) {
			return closeTerminalViaPin(appctx, command, functNbr);
		}
		
		else if ("921".equals(functNbr)) {
			return setNewPinForTerminal(appctx, command, functNbr);
		}

		else if ("922".equals(functNbr)) {
			return requestTanForTerminal(appctx, command, functNbr);
		}

		else if ("923".equals(functNbr)) {
			return loginWaiterByMasterWaiter(appctx, command, functNbr);
		}

		else if ("924".equals(functNbr)) {
			return setNewPinForWaiter(appctx, command, functNbr);
		}

		else if ("925".equals(functNbr)) {
			return requestNewTanForWaiter(appctx, command, functNbr);
		}

		else if ("926".equals(functNbr)) {
			return loginWaiterByMasterWaiterAfterServiceEnd(appctx, command, functNbr);
		}
		
		else if ("927".equals(functNbr)) {
			return resetServiceEnd(appctx, command, functNbr);
		}
		
		else if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx) 
				&& ("950".equals(functNbr) || "951".equals(functNbr) || "952".equals(functNbr) || "953".equals(functNbr) || "954".equals(functNbr) || "955".equals(functNbr))
		) {
			// 950 to 955 are dispatched only while getRKSVactive is true; otherwise they fall
			// through to the unknown-number result. The getRKSVactive call is the left operand of
			// the &&, so it runs for every number that reaches this branch, including numbers that
			// turn out not to be in the 950 to 955 group.
			Result[] rs = RKSVfunction(appctx, session, command, functNbr);
			return rs;
		}

		
		else if ("1707".equals(functNbr)) {
			// 1707 and 999 are handled by private methods that check their own permissions. Every
			// branch uses an exact match, so the order of the else-if chain does not change which
			// branch a number reaches.
			return requestServerRestart(appctx, command, functNbr);
		}
		
		else if ("999".equals(functNbr)) {
			return requestTerminalTermination(appctx, command, functNbr);
		}
		
		else if ("301".equals(functNbr)) {
			// The bon copy functions 301 and 302 come late in the chain. Since numbers match
			// exactly, that position has no effect on which handler runs.
			return BonCopyHandler.getInstance().bonCopiesFunctions(appctx, command, functNbr);
		}
		
		else if ("302".equals(functNbr)) {
			return BonCopyHandler.getInstance().bonCopySystemDocNumber(appctx, command, functNbr);
		}
		
		else if (org.apache.commons.lang.StringUtils.trimToNull(functNbr) == null) {
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTIONS_LISTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTIONS_LISTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", factory.createSection("function.list") });
			return new Result[] { result } ;			
		}
		
		// Fallback for any number not matched above. For example, id "3" yields FAIL with
		// UNKNOWN_OPTION, and the message text is filled in with "3".
		Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[] { functNbr, "syntax" });
		return new Result[] { result };
	}
	
	
	/**
	 * Builds the function menu returned for function 0 or a blank id. Each entry gets a number, a
	 * display name, mostly a tableopen value and an action, and entries appear in the order the
	 * statements below add them, not in numeric order. Most entries depend on a role parameter
	 * equal to "Y"; some depend on the waiter's team, master-waiter state, the terminal login mode
	 * or a configured report document.
	 */
	private Result[] renderFunctionList(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// Unnamed section. Later code either appends entries to it through FunctionBuilder or
		// merges datasets from the voucher handler into its dataset list.
		Section functionListDetails = factory.createSection();
		
		// Permission parameters are compared with the literal "Y". A missing value, null, "N" or
		// lower-case "y" all hide the entry.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.TEMPORARY_LOGOFF.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(2).functionName("Pause").tableopen(0).withAction();
		if ("Y".equals(session.getParameter(WaiterRolePermissions.PERMANENT_LOGOFF.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(9).functionName("Dienstende").tableopen(0).withAction();
		
		// Report entries 10 to 20, inclusive at both ends. A number is listed only if
		// getDocumentForFuncNumber returns a Document, and that document's name becomes the menu
		// label.
		for (int i=10; i<=20; i++) {
			Document doc = PrintReportHandler.getInstance().getDocumentForFuncNumber(appctx, String.valueOf(i));
			if (doc != null)
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(i).functionName(doc.getName()).tableopen(0).withAction();
		}
		
		// Entry 21 is added with no permission check, so it is always present.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(21).functionName("Teamoptionen zeigen").tableopen(0).withAction();
	
		// Team entries 22 and 23 exclude each other: 22 needs the waiter to have no team, 23 needs
		// a team, and each also needs its own role permission. The session.getWaiter() != null
		// test always holds here, because the guard above has already returned when there is no
		// waiter.
		if (session.getWaiter() != null &&
				session.getWaiter().getTeam() == null &&
				"Y".equals(session.getParameter(WaiterRolePermissions.WR_ENTER_TEAM.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(22).functionName("Team beitreten").tableopen(0).withAction();

		if (session.getWaiter() != null &&
				session.getWaiter().getTeam() != null &&
				"Y".equals(session.getParameter(WaiterRolePermissions.WR_LEAVE_TEAM.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(23).functionName("Team verlassen").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(24).functionName("Teamrolle zuweisen").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(25).functionName("Teammitglied holen").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(26).functionName("Teammitglied entlassen").tableopen(0).withAction();

		// 27 and 28 are listed without any permission check.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(27).functionName("Pager zuordnen").tableopen(0).withAction();
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(28).functionName("Pager löschen").tableopen(0).withAction();
		
		// A single PLU_ALLOWED permission gates all four bon print entries, 31 to 34.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.PLU_ALLOWED.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(31).functionName("Bondruckoptionen zeigen").tableopen(0).withAction();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(32).functionName("Bondruck Tisch").tableopen(0).withAction();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(33).functionName("Bondruck Aufrechnung").tableopen(0).withAction();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(34).functionName("Bondruck Gang").tableopen(0).withAction();
		}

		// 70 is always listed, while 71 needs CHANGE_SITE. Both use tableopen(1), unlike most
		// entries, which use 0.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(70).functionName("Temporäre Umschaltungen zeigen").tableopen(1).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.CHANGE_SITE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(71).functionName("Verkaufssituation einstellen").tableopen(1).withAction();
		
		// The string overload of functionNumber puts the argument into the number itself. "81 1"
		// and "81 2" therefore open the booking journal and the table journal directly, without
		// the submenu that plain 81 returns.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("81 1").functionName("Buchungsjournal").tableopen(0).withAction();
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("81 2").functionName("Tischjournal").tableopen(1).withAction();
		
		
		// The voucher entries are merged at this point. They appear after the journal entries and
		// before reports 160 to 199, and isusedVoucher decides whether they appear at all.
		if(isusedVoucher(appctx)){
			Section flist = VoucherHandler.getInstance().getFunctionList();
			functionListDetails.getDataset().addAll(flist.getDataset());
		}
		
		// Second report range, 160 to 199, following the same rule as the 10 to 20 loop: only
		// numbers with a configured Document are listed.
		for (int i=160; i<200; i++) {
			Document doc = PrintReportHandler.getInstance().getDocumentForFuncNumber(appctx, String.valueOf(i));
			if (doc != null)
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(i).functionName(doc.getName()).tableopen(0).withAction();
		}
	
		// 201 and 202 are both gated by WR_HANDOVER_TABLE; there is no separate take-over
		// permission.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_HANDOVER_TABLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(201).functionName("Tischübergabe").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_HANDOVER_TABLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(202).functionName("Tischübernahme").tableopen(0).withAction();
		
		
		// 210, 211 and 2111 all depend on WR_VIEW_DOCUMENTS, tested once for each entry.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_VIEW_DOCUMENTS.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(210).functionName("Letzte Rechnung").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_VIEW_DOCUMENTS.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(211).functionName("Rechnung wiederholen").tableopen(0).withAction();
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_VIEW_DOCUMENTS.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(2111).functionName("Rechnungen (25) wiederholen").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_REOPEN_DOCUMENT.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(212).functionName("Zahlungen löschen").tableopen(1).withAction();

		// WR_REOPEN_ARCHIVE_DOCUMENT gates both 213 and 214 together.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_REOPEN_ARCHIVE_DOCUMENT.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(213).functionName("Rechnungsaufruf Vergangenheit").tableopen(0).withAction();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(214).functionName("Rechnung/Nummer Vergangenheit").tableopen(0).withAction();
		}

		
		// 215 is added with no permission check.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(215).functionName("Zahlungen f. Rechnung wechseln").tableopen(1).withAction();


		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_LOCK_ARTICLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(501).functionName("Artikel sperren").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_UNLOCK_ARTICLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(502).functionName("Artikel entsperren").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_SET_ARTICLE_QUANTITY.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(503).functionName("Artikel Stück setzen").tableopen(0).withAction();

		
		// Entries 610 to 616 are listed for every waiter with no permission check, all with
		// tableopen(1) except 616.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(610).functionName("Debitorensuche").tableopen(1).withAction();
		
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(611).functionName("Debitor zuordnen").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(612).functionName("Debitor aufheben").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(613).functionName("Anzahl Erwachsene").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(614).functionName("Anzahl Kinder").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(615).functionName("Anzahl Kleinkinder").tableopen(1).withAction();
		
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(616).functionName("Gutscheinguthaben").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRolePermissions.WR_DAYENDCLOSING_ALLOWED.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(801).functionName("Tagesabschluß starten").tableopen(0).withAction();
		
		// 850 is always listed. The individual drink dispenser entries below each need their own
		// WaiterRoleDrinkdispenser parameter.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(850).functionName("Schankfunktionen zeigen").tableopen(0).withAction();
		
		// 902 and 912 share WR_SET_TAPSTER_MODE, so they are listed together or not at all.
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_TAPSTER_MODE.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(902).functionName("Schankkellnermodus ein").tableopen(0).withAction();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(912).functionName("Schankkellnermodus aus").tableopen(0).withAction();
		}
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_SET_DATETIME.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(851).functionName("DD Systemdatum/-zeit synchronisieren").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_SALES.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(852).functionName("DD Eigenen Umsatz zurücksetzen").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_SALES.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(853).functionName("DD Umsatz zurücksetzen").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_OWN_CREDITS.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(854).functionName("DD Eigene Kredite zurücksetzen").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_RESET_ALL_CREDITS.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(855).functionName("DD Kredite zurücksetzen").tableopen(0).withAction();
		
		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_WAITER.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(856).functionName("DD Kellner freischalten").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_WAITER.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(857).functionName("DD Kellner sperren").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_ALLOW_TABLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(858).functionName("DD Tisch freischalten").tableopen(0).withAction();

		if ("Y".equals(session.getParameter(WaiterRoleDrinkdispenser.WR_DISALLOW_TABLE.name())))
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(859).functionName("DD Tisch sperren").tableopen(0).withAction();

		if (("Y".equals(session.getParameter(WaiterRolePermissions.CHANGE_PROFILE.name())))){
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(904).functionName("Betriebsprofil umschalten").tableopen(0).withAction();
		}

		
		// Unlike most entries, 909 is added without a tableopen call. The same goes for 919, 920,
		// 923 and 927 below.
		if (("Y".equals(session.getParameter(WaiterRolePermissions.WR_ACTIVATE_MONITORING.name())))){
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(909).functionName("Monitoring aktiv/inkativ setzen").withAction();
		}
		
		// 915 and 916 complement each other for a master waiter: 915 appears while no temporary
		// master waiter is set on the session, 916 once one is. A waiter who is not a master
		// waiter sees neither.
		if (   (session.getWaiter() != null)
            && (session.getWaiter().isMasterWaiter())
            && (session.getMasterWaiter() == null)
         ){
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(915).functionName("Masterkellner Anmeldung").tableopen(0).withAction();
		}
		if (   (session.getWaiter() != null)
	        && (session.getWaiter().isMasterWaiter())
	        && (session.getMasterWaiter() != null)
		 ){
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(916).functionName("Masterkellner Abmeldung").tableopen(0).withAction();
		}
		
		// In PIN login mode exactly one of 919 and 920 appears, depending on whether the terminal
		// is open. In other login modes neither appears.
		if (  (!session.isTerminalOpen())
	 		&& (session.getTerminal().getTerminalLoginMode() == TerminalLoginMode.PIN) 
	 	){
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(919).functionName("Kasse öffnen").withAction();
		}

		if (  (session.isTerminalOpen())
		 	&& (session.getTerminal().getTerminalLoginMode() == TerminalLoginMode.PIN) 
		 ){
				FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(920).functionName("Kasse schließen").withAction();
		}

		// 923 is the only entry with a custom action, "923 #INPUT", instead of the default one.
		if ("Y".equals(session.getParameter(WaiterRolePermissions.CHANGE_WAITER.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(923).functionName("Kellnerwechsel").withAction("923 #INPUT");
		}
		
		if ("Y".equals(session.getParameter(WaiterRolePermissions.RESET_SERVICE_END.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(927).functionName("Dienstende").withAction();
		}
		
		// The six entries 950 to 955 use identical conditions: a master waiter, no temporary
		// master waiter, and an active RKSV setting. Integer.parseInt("950") is simply 950. The
		// dispatcher checks only the RKSV setting, not the master-waiter part.
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("950")).functionName("RKSV_Startbeleg") .tableopen(0).withAction();
		}
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("951")).functionName("RKSV_Monatsbeleg") .tableopen(0).withAction();
		}
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("952")).functionName("RKSV_Jahresbeleg") .tableopen(0).withAction();
		}
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("953")).functionName("RKSV_Sammelbeleg") .tableopen(0).withAction();
		}
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("954")).functionName("RKSV_Kontrollbeleg") .tableopen(0).withAction();
		}
		if ( (session.getWaiter() != null)
				&& (session.getWaiter().isMasterWaiter())
				&& (session.getMasterWaiter() == null)
				&& MasterDataManagerImpl.getInstance().getRKSVactive(appctx)
		   ) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(Integer.parseInt("955")).functionName("RKSV_Schlussbeleg") .tableopen(0).withAction();
		}
		
		// 999 is listed when the waiter's number is in the terminal's TERMINAL_APPCLOSE parameter,
		// which is the same test requestTerminalTermination applies. getWaiter() is non-null here
		// because the guard at the top has already run.
		if (session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), session.getWaiter().getNumber())){
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(999).functionName("Kasse schließen").tableopen(0).withAction();
		}


		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
		// The first param is "0" even when the menu was requested with a blank id.
		result.setParams(new Object[] { "0", "okay", functionListDetails });
		return new Result[] { result } ;
	}
	
	/**
	 * Returns true as soon as one active finance type has an active provider of type VOUCHER,
	 * ACVS_HERMES_BRIDGE, VOUCHERLOCAL or MACX. It returns false when the DAO returns null, when
	 * there are no finance types, or when no such pair exists.
	 */
	private boolean isusedVoucher(ApplicationContext appctx){
		FinanceType[] allfty = (FinanceType[])FinanceTypeDao.getInstance().readAll(appctx, null);
		if(allfty == null)return false;
		for(FinanceType dev : allfty){
			if(dev.isActive()){
				// A finance type whose provider list is null is skipped, not treated as an error.
				if(dev.getFinancialserviceProviders() != null){
					for(FinancialServiceProvider sp : dev.getFinancialserviceProviders()){
						if(sp.isActive()){
							if(sp.getType() == FinancialServiceProviderType.VOUCHER || sp.getType() == FinancialServiceProviderType.ACVS_HERMES_BRIDGE|| sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL|| sp.getType() == FinancialServiceProviderType.MACX ){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	


	/**
	 * Function 601. Without p1 it lists the pending article transfers. With p1 set to a transfer
	 * id it books that transfer's article and count into the session through the article booking
	 * path, commits, and removes the transfer only if the booking did not fail.
	 */
	private Result[] articleTransfer(ApplicationContext appctx, Command command, String functNbr){
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// ARTICLE_TRANSFER gates both 601 and 602. Without it the caller gets FAIL with NOTALLOWED
		// before any transfer is read.
		if (!"Y".equals(session.getParameter(WaiterRolePermissions.ARTICLE_TRANSFER.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		

		// A missing p1 means the caller wants the list. The entries built by
		// createArticleTransferList carry actions that repeat this function number with a transfer
		// id.
		if(command.getParams().get("p1") == null){
			Section articletransferList = createArticleTransferList(appctx, functNbr);

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", articletransferList });
			return new Result[] { result };

		}
		
		try{
			// A non-numeric p1 such as "x" throws NumberFormatException. The catch block at the
			// end reports that as FUNCTION_NO_PERMISSION, the same result as an unknown transfer
			// id.
			int id = Integer.valueOf((String)command.getParams().get("p1"));
			SalesArticleTransfer transfer = SalesArticleTransferManagerImpl.getInstance().getTransfer(appctx, id);
			if(transfer == null){
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
			}
			
			ResultList reslist = new ResultListImpl();
			// book returns the article handler's results. They are gathered into a ResultList,
			// whose combined severity decides below whether the transfer is consumed.
			for(Result r : book(appctx, command, session, transfer.getArticle().getNumber(), transfer.getCount())){
				reslist.add(r);
			}
			
			// Committing, flushing and starting a new transaction writes the booking to the store
			// before the table is refreshed. Without this, the refresh and the table details that
			// follow might not contain the newly booked line.
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
			if (session.getTable() != null)
				appctx.getPersistencySession().refresh(session.getTable());
			// With no open table the status is an empty list. Otherwise it is the table detail
			// sections read back after the refresh.
			List<Section> status = session.getTable() == null ? new ArrayList<Section>() : BookingManagerImpl.getInstance().getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1l);
			// When the booking fails the transfer is kept, so the same id can be tried again. On
			// success it is removed, so the same transfer cannot be booked a second time.
			if(reslist.getSeverity() != Severity.FAIL){
				SalesArticleTransferManagerImpl.getInstance().removeTransfer(appctx, transfer);
			}
			
			// The severity follows the booking outcome. The code FUNCTION_EXECUTED and the "okay"
			// token are the same in both cases, so callers must look at the severity.
			Result result = (reslist.getSeverity() != Severity.FAIL) ? new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction())
					: new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", status});
			return new Result[] { result };
			
		}catch(NumberFormatException exc){
			exc.printStackTrace();
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
	}
	

	/**
	 * Function 602. It shares the guards, the listing and the id parsing with 601, but instead of
	 * booking it marks the transfer's article active, saves the article and removes the transfer.
	 * No table or booking is involved.
	 */
	private Result[] activateTransfer(ApplicationContext appctx, Command command, String functNbr){
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (!"Y".equals(session.getParameter(WaiterRolePermissions.ARTICLE_TRANSFER.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		

		if(command.getParams().get("p1") == null){
			Section articletransferList = createArticleTransferList(appctx, functNbr);

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", articletransferList });
			return new Result[] { result };
		}

		try{
			int id = Integer.valueOf((String)command.getParams().get("p1"));
			SalesArticleTransfer transfer = SalesArticleTransferManagerImpl.getInstance().getTransfer(appctx, id);
			if(transfer == null){
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
			}

			// The article is saved before the transfer is removed. If saving throws, the transfer
			// stays in place.
			transfer.getArticle().setActive(true);
			SalesArticleDao.getInstance().save(appctx, transfer.getArticle());
			SalesArticleTransferManagerImpl.getInstance().removeTransfer(appctx, transfer);
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", ""});
			return new Result[] { result };
			
		}catch(NumberFormatException exc){
			exc.printStackTrace();
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
	}
	
	
	/**
	 * Builds one "articletransfer.details" dataset per pending transfer. Each one holds the id,
	 * date, time strings, number, name, count, a two-decimal unit price and an action that repeats
	 * functNbr with the transfer id.
	 */
	private Section createArticleTransferList(ApplicationContext appctx, String functNbr){
		SalesArticleTransfer[] transfers = SalesArticleTransferManagerImpl.getInstance().getTransfers(appctx);		
		DecimalFormat twoPlaces = new DecimalFormat("0.00");
		Section articletransferList = factory.createSection("articletransfer.list");
		for (SalesArticleTransfer t : transfers) {
			// seconds since midnight of the transfer timestamp
			long time = (t.getDateTime().getTime()%(24*3600*1000))/1000;
			// Splits the seconds-of-day value into hours, minutes and seconds. Example: 90061000
			// ms % 86400000 = 3661000 ms, which is 3661 s, so hh = 1, mm = (3661 - 3600) / 60 = 1,
			// ss = 1, formatted later as "01:01:01".
			long hh = time/3600;
			long mm = (time - hh*3600)/60;
			long ss = time%60;
			
			// The date fields come from a GregorianCalendar in the JVM's default time zone. The
			// time-of-day fields above come from plain millisecond arithmetic.
			Calendar d = new GregorianCalendar();
			d.setTime(t.getDateTime());
			
			int yy = d.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added. Month index 2 becomes 3 and is
			// written as "03".
			int month = d.get(Calendar.MONTH) + 1;
			int dd = d.get(Calendar.DAY_OF_MONTH);
			Dataset dataset = factory.createDataset();
			
			articletransferList.getDataset().add(dataset);
			dataset.setType("articletransfer.details");
			dataset.setArticletransferId(t.getId());
			// The date string is year-month-day with zero padding. Month 3 and day 7 become
			// "-03-07" after the year.
			dataset.setArticletransferDate(yy + "-" + (month < 10 ? "0" + month : month) + "-" + (dd < 10? "0" + dd : dd));
			dataset.setArticletransferTime((hh<10 ? "0" + hh : hh) + ":" + (mm<10 ? "0" + mm : mm) + ":" + (ss<10 ? "0" + ss : ss));
			dataset.setArticletransferTimeMinute((hh<10 ? "0" + hh : hh) + ":" + (mm<10 ? "0" + mm : mm));
			// The hour is zero-padded only below 10; otherwise it is converted to a string with hh
			// + "".
			dataset.setArticletransferTimeHour(hh<10 ? "0" + hh : hh + "");
			dataset.setArticletransferNumber(t.getNumber());
			// The stored article name on the transfer takes precedence. The linked article's
			// current name is used only when that stored name is null.
			if(t.getArticleName() != null){
				dataset.setArticletransferName(t.getArticleName());
			}else{
				dataset.setArticletransferName(t.getArticle().getName());
			}
			dataset.setArticletransferCount(t.getCount());
			// The unit price goes through MathImpl.convert and is then formatted with pattern
			// "0.00", so a converted value of 3.5 becomes "3.50". The decimal separator follows
			// the default locale.
			dataset.setArticletransferPricePerUnit(twoPlaces.format(MathImpl.getInstance().convert(appctx, t.getPricePerUnit())));
			// For transfer id 12 under function 601 the action text is "FUNC 601 12;". Choosing
			// the entry therefore repeats the same function with that id.
			dataset.setAction(factory.createAction("FUNC " + functNbr + " " + t.getId() + ";"));
		}
		
		return articletransferList;
	}
	

	/**
	 * Adapter around ArticleCommandHandler.book. The article number and count become strings, and
	 * all the optional options are left null: PLU list, finance, price level, weight, price, sort
	 * order, for-id, additional info and reference map. The fixed flags and BOOKMENU.NORMAL are
	 * passed through unchanged, and the result array comes back as it is.
	 */
	private Result[] book(ApplicationContext appctx, Command command, AmadeusSession session, int articlenumber, int articlecount){
		MenuCard menucard = session.getMenucard(appctx);
		Site site = session.getSite();
		String plulist = null;
		String financeobj = null;
		String pricelevelobj = null;
		String weightobj = null;
		String priceobj = null;
		String sortorderobj = null;
		String foridobj = null;
		String addinfoobj = null;
		boolean onhold = false;			
		boolean isinactive= true;
		Map<String, TableData> refidmap = null;
		String countstr = String.valueOf(articlecount);
		String articleid = String.valueOf(articlenumber);
		// The cast is needed because getInstance returns the interface, and book is not declared
		// on it.
		Result[] res = ((ArticleCommandHandler)ArticleCommandHandler.getInstance()).book(appctx, session, menucard, site, plulist, command, articleid, countstr,  financeobj, pricelevelobj, weightobj, priceobj, sortorderobj, foridobj, addinfoobj, false, true, refidmap, ArticleCommandHandler.BOOKMENU.NORMAL, false);
		return res;
	}


	/**
	 * Function 81. Without p1 it returns a two-entry submenu. With p1 it returns a "journal.list"
	 * section filled from JournalReportDataSource: the booking journal for the current waiter, or
	 * the journal of the session's current table.
	 */
	private Result[] handleDailyJournal(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if(command.getParams().get("p1") == null){
			Section functionListDetails = factory.createSection();
			// The submenu actions are "81 1" and "81 2". Choosing one sends function 81 again with
			// option 1 or 2, the same text the main list uses.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(1).functionName("Buchungsjournal").withAction("81 1");
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(2).functionName("Tischjournal").withAction("81 2");
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}
		
		int nbr;
		String option = (String)command.getParams().get("p1");
		try {
			// A non-numeric option such as "x" becomes 0. It then takes the default branch, which
			// returns the waiter journal, the same as option 1.
			nbr = Integer.parseInt(option);
		}catch(NumberFormatException exc) {
			nbr = 0;
		}

		Section journalList = factory.createSection("journal.list");
		List<Dataset> datasets = null;
		switch(nbr) {
			case 1:
				datasets = JournalReportDataSource.getInstance().getReportData( appctx, null, null, session.getWaiter(), null, null);
				break;
			case 2:
				// Option 2 without an open table returns an empty list instead of querying. The
				// table variant calls a different getReportData overload with the table number.
				if(session.getTable() != null){
					datasets = JournalReportDataSource.getInstance().getReportData( appctx, null, null, null, null, session.getTable().getTableNumber(), null);
				} else{
					datasets = new ArrayList<>();
				}
				break;
			default:
				datasets = JournalReportDataSource.getInstance().getReportData( appctx, null, null, session.getWaiter(), null, null);
				break;
		}
		// A null from the data source leaves the journal section empty, but the result is still
		// SUCCESS.
		if (datasets != null) {
			journalList.getDataset().addAll(datasets);
		}
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_DETAILS_LISTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_DETAILS_LISTED.getLongText(appctx.getLocale()));
		result.setParams(new Object[] { functNbr, "okay", journalList });
		return new Result[] { result } ;
	}
	
	/**
	 * Function 1707. It is allowed only when the os.name property contains "win" and the waiter is
	 * a master waiter. It then runs the configured "restartserver" command through cmd /c and
	 * waits for it to finish.
	 */
	private Result[] requestServerRestart(ApplicationContext appctx, Command command, String functNbr) {
		
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		


		// The OS name is lower-cased before the check, so "Windows 10" matches "win". On any other
		// OS the result carries FUNCTION_NO_PERMISSION, even for a master waiter.
		boolean permitted = System.getProperty("os.name").toLowerCase().contains("win") && session.getWaiter().isMasterWaiter();
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		if(permitted){
			
			try {
			 if(System.getProperty("os.name").toLowerCase().contains("win")) {
			 	// initializeRestartServer runs before the "restartserver" property is read from
			 	// the maintenance environment settings.
			 	MaintenanceTools.getInstance().initializeRestartServer();		 	
				final String cmd = MaintenanceTools.getInstance().getEnvironmentSettings().getProperty("restartserver");
				
				// waitFor blocks this request thread until the restart command ends. The exit code
				// is only printed to standard output and does not affect the result.
				Process proc = Runtime.getRuntime().exec("cmd /c " + cmd);
			  try {
					proc.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			  int exitCode = proc.exitValue();
			  System.out.println("SERVER RESTART: " + cmd + " with exit code " + exitCode);
			 }
		  } catch (IOException exc) {
		  	exc.printStackTrace();
		  }
		  
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale()));
		} else {
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
		}
		// Both branches return INFO with SUCCESS and the "okay" token. Only the Amadeus code tells
		// a refused restart apart from an executed one.
		result.setParams(new Object[] { functNbr, "okay", "" });
		return new Result[] { result } ;
	}
	
	/**
	 * Function 999. A waiter listed in the terminal's TERMINAL_APPCLOSE parameter gets
	 * FUNCTION_TERMINAL_SHUTDOWN, and bookings on the session's open table are finalized first.
	 * Everyone else gets FUNCTION_NO_PERMISSION. The severity is SUCCESS in both cases.
	 */
	private Result[] requestTerminalTermination(ApplicationContext appctx, Command command, String functNbr) {
		
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		boolean permitted = session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), session.getWaiter().getNumber());
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		if(permitted){
			result.setAmadeusCode(CodeDefinition.FUNCTION_TERMINAL_SHUTDOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_TERMINAL_SHUTDOWN.getLongText(appctx.getLocale()));
			// Bookings are finalized only when a table is open, through
			// finalizeBookingsOnlyOwnWaiter on a one-element list.
			if(session.getTable() != null){
				ArrayList<TableHeader> tables = new ArrayList<>();
				tables.add(session.getTable());
				BookingManagerImpl.getInstance().finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, true);
			}

		} else {
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
		}
		result.setParams(new Object[] { functNbr, "okay", "" });
		return new Result[] { result } ;
	}
	
	/**
	 * Function 927. It resets the service end of the waiter whose number is in p1, through
	 * TimeReportingManager. Unlike most methods here, its failure results set no Amadeus code or
	 * message, only the params.
	 */
	private Result[] resetServiceEnd(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		// A missing RESET_SERVICE_END permission is reported with INFO and SUCCESS. The params are
		// "okay" followed by the function number, and only the FUNCTION_NO_PERMISSION code marks
		// the refusal.
		if (!"Y".equals(session.getParameter(WaiterRolePermissions.RESET_SERVICE_END.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "okay", functNbr + "" });
			return new Result[] { result } ;
		}
		
		String waiterNbr = (String)command.getParams().get("p1");
		
		// Parsing falls back to 0. "abc", a missing p1 and "0" all end in the syntax result below,
		// since number 0 is treated as "no number".
		int nbr ;
		try {
			nbr = Integer.parseInt(waiterNbr);
		}catch(NumberFormatException exc) {
			nbr = 0;
		}

		if (org.apache.commons.lang.StringUtils.trimToNull(waiterNbr) == null || nbr == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// The waiter DAO is looked up as the business service "WaiterDao" and read by waiter
		// number. An unknown number returns the "invalidnbr" token.
		DataAccessObject handler  = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao");
		Waiter waiter = (Waiter)handler.readByNumber(appctx, nbr);
		if (waiter == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "invalidnbr" });
			return new Result[] { result };
		}
		
		TimeReportingManager trm = (TimeReportingManager)ApplicationController.getInstance().getBusinessService(appctx, "TimeReportingManager");
		// The reset acts on the Person behind the waiter, not on the waiter record itself.
		trm.resetServiceEnd(appctx, waiter.getPerson(appctx));
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "okay", nbr + "" });
		return new Result[] { result } ;
		
	}
	
	/**
	 * Function 926. A master waiter switches the session to the waiter whose number is in p1. If
	 * that waiter's time recording is not running it is started, and the session is saved and
	 * registered again. This path does not check CHANGE_WAITER or PERMITTED_WAITERS and does not
	 * refresh terminal parameters, unlike loginWaiterByMasterWaiter.
	 */
	private Result[] loginWaiterByMasterWaiterAfterServiceEnd(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		String waiterNbr = (String)command.getParams().get("p1");
		
		int nbr ;
		try {
			nbr = Integer.parseInt(waiterNbr);
		}catch(NumberFormatException exc) {
			nbr = 0;
		}

		if (org.apache.commons.lang.StringUtils.trimToNull(waiterNbr) == null || nbr == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// The number is parsed and validated before the master-waiter check, so a bad number is
		// reported as syntax even for a waiter who is not a master waiter.
		if (!session.getWaiter().isMasterWaiter()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		DataAccessObject handler  = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao");
		Waiter waiter = (Waiter)handler.readByNumber(appctx, nbr);
		// A waiter who is not a master waiter has already returned above, so in practice this
		// condition is just "no waiter with that number".
		if (waiter == null && session.getWaiter().isMasterWaiter()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "invalidnbr" });
			return new Result[] { result };
		}
		
		// In FIX login mode the terminal keeps its own assigned waiter. That assignment is changed
		// and the terminal saved, so it stays consistent with the session's waiter.
		if(session.getTerminal().getWaiterLoginMode() == WaiterLoginMode.FIX) {
			session.getTerminal().setWaiter(waiter);
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, session.getTerminal());
		}
		
		TimeReportingManager trm = (TimeReportingManager)ApplicationController.getInstance().getBusinessService(appctx, "TimeReportingManager");
		// Recording is started only when the waiter is not already logged in to time reporting,
		// which avoids a second start.
		if (!trm.isLoggedIn(appctx, waiter.getPerson(appctx)))
			trm.startRecording(appctx, waiter.getPerson(appctx));
		
		AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
		session.setWaiter(waiter);
		asm.saveSession(appctx, session);
		
		// The session is registered again under the same key after saving, so later code that
		// reads AMADEUS_SESSION from this context gets the updated object.
		appctx.unregisterObject("AMADEUS_SESSION");
		appctx.registerObject("AMADEUS_SESSION", session);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "okay", nbr + "" });
		return new Result[] { result } ;
		
	}
	
	/**
	 * Functions 2 and 9. Each checks its own logoff permission and is refused in FIX waiter mode.
	 * Otherwise it stops time recording, and for 9 also removes the waiter from any team. It then
	 * notifies drink dispenser terminals, optionally prints a logoff report, finalizes the open
	 * table, and clears the waiter from every session that waiter has.
	 */
	private Result[] logoutWaiter(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), command.getId()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// Function 9 needs PERMANENT_LOGOFF and function 2 needs TEMPORARY_LOGOFF. A refusal is
		// returned as INFO and SUCCESS with FUNCTION_NO_PERMISSION, so callers must read the code.
		if ("9".equals(functNbr)) {
			if (!"Y".equals(session.getParameter(WaiterRolePermissions.PERMANENT_LOGOFF.name()))) {
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "okay", functNbr + "" });
				return new Result[] { result } ;
			}
		}else if ("2".equals(functNbr)) {
			if (!"Y".equals(session.getParameter(WaiterRolePermissions.TEMPORARY_LOGOFF.name()))) {
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "okay", functNbr + "" });
				return new Result[] { result } ;
			}
		}
		
		// In FIX mode the waiter is tied to the terminal and cannot log out here. The reply
		// includes the terminal number and the "waiterfix" token.
		if(session.getTerminal().getWaiterLoginMode() == WaiterLoginMode.FIX) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_WAITER_FIX_ASSIGNED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_WAITER_FIX_ASSIGNED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "waiterfix", session.getTerminal().getNumber() });
			return new Result[] { result };
		}
		
		Waiter waiter = (Waiter)session.getWaiter();
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "notokay" });
			return new Result[] { result };
		}
		
		AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
		// All of this waiter's sessions are collected before anything changes. The loop at the end
		// uses this snapshot to push a logout to the other terminals and to clear each session.
		AmadeusSession[] sessions4Waiter = asm.getSessionsForWaiter(appctx, (Waiter)session.getWaiter());
		
		TimeReportingManager trm = (TimeReportingManager)ApplicationController.getInstance().getBusinessService(appctx, "TimeReportingManager");
		// The boolean passed to stopRecording is true only for function 9, so a pause (2) and an
		// end of service (9) are recorded differently.
		if (trm.isLoggedIn(appctx, waiter.getPerson(appctx)))
			trm.stopRecording(appctx, waiter.getPerson(appctx), "9".equals(functNbr));
		// Only function 9 removes the waiter from the team. The waiter is then saved with team
		// null, so the list later offers 22 instead of 23.
		if ("9".equals(functNbr) && waiter.getTeam() != null) {
			WaiterTeamManagerImpl.getInstance().leaveTeam(appctx, waiter.getTeam(), waiter);
			waiter.setTeam(null);
			WaiterDao.getInstance().save(appctx, waiter);
		}
		
		// notify every connected drink dispenser that the waiter has logged off
		PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
		// The native query returns the terminal ids of sessions on this organization's terminals
		// whose type is one of the drink dispenser types. It joins on both terminal id and
		// organization id.
		@SuppressWarnings("unchecked")
		List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))")
					.setParameter("orgId", appctx.getOrganizationId())
					.setCacheable(false)
					.list();
		// One CLOSEWAITER push goes to each of those terminals. The waiter number is sent as a
		// string parameter and the message goes to the terminal's global ACF address.
		for (Integer id : dds) {
			Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("waiter", String.valueOf(waiter.getNumber()));
			SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(), appctx.getOrganizationId(), Actions.CLOSEWAITER, Subjects.DRINKDISPENSER, "" + t.getNumber(), params, t.getAcf(appctx).getGlobalAcf(), 0);
			pr.sendPushMessage(appctx, msg);
		}
		
		// LOGOFF_REPORT holds an action text. Blank or "0" means no report. Otherwise the first
		// four characters are dropped, so "FUNC15" prints report 15. The print handler's result is
		// not used.
		String nbr = org.apache.commons.lang.StringUtils.trimToNull(session.getParameter(WaiterRolePermissions.LOGOFF_REPORT.name()));
		if (nbr == null || "0".equals(nbr))
			;
		else 
			PrintReportHandler.getInstance().printReport(appctx, command, nbr.substring("FUNC".length()));
		
		// The session's current table is put in a one-element list and its bookings by this waiter
		// are finalized before the table is detached.
		ArrayList<TableHeader> tables = new ArrayList<>();
		tables.add(session.getTable());
		((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, true);
		
		// The table is detached and the session saved before the per-session loop below runs.
		session.setTable(null);
		
		((AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager")).saveSession(appctx, session);

		// Other sessions of the same waiter get a LOGOUT push addressed to their terminal. Every
		// session in the snapshot, including this one, has its waiter and master waiter cleared
		// and is saved, and the matching one is registered again in this context.
		for (AmadeusSession element : sessions4Waiter) {
			if (element.getId() != session.getId()) {
				SimplePushMessage pm = new SimplePushMessage(
						command == null ? null : command.getMessageId(),
						appctx.getOrganizationId(),
						Actions.LOGOUT,	Subjects.WAITER, null, null, 0);
				pm.setRecipient(element.getTerminal().getAcf(appctx).getGlobalAcf());
				((PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry")).sendPushMessage(appctx, pm);
			}
			
			element.setWaiter(null);
			element.setMasterWaiter(null);
			asm.saveSession(appctx, element);
			
			if (element.getId() == session.getId()) {
				appctx.unregisterObject("AMADEUS_SESSION");
				appctx.registerObject("AMADEUS_SESSION", element);
			}
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGOUT.toString());
		// The message names the waiter who logged out. The waiter object was read before the
		// sessions were cleared, so it is still available here.
		result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGOUT.getLongText(appctx.getLocale(), waiter.getName()));
		result.setParams(new Object[] { functNbr, "okay", waiter.getNumber() + "" });
		return new Result[] { result } ;
	}
	
	/**
	 * Function 915. The PIN in p1 identifies a master waiter, who is placed on the session as a
	 * temporary master waiter without replacing the logged-in waiter. Waiter parameters are
	 * refreshed, the override flag is set, and the session is saved.
	 */
	private Result[] temporaryMasterWaiterLogin(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), command.getId()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "notokay" });
			return new Result[] { result };
		}

		String pin = (String)command.getParams().get("p1");
		
		// A blank PIN is rejected with TERMINAL_INIT_UNKNOWN_PIN before any lookup.
		if (org.apache.commons.lang.StringUtils.trimToNull(pin) == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		// The waiter is found by PIN. If no waiter matches, or the one found is not a master
		// waiter, the else branch returns UNKNOWN_OPTION with "notokay".
		Waiter waiter = wm.getWaiter(appctx, pin);
		
		if (waiter != null && waiter.isMasterWaiter()) {
			// The master waiter must also appear in the terminal's PERMITTED_WAITERS parameter.
			// Otherwise the result is TERMINAL_INIT_NOT_ALLOWED_TERMINAL, with params that contain
			// only the command id.
			boolean permitted = session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), waiter.getNumber());
			
			if (!permitted) {
				Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.toString());
				res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.getLongText(appctx.getLocale()));
				res.setParams(new Object[] { command.getId() });
				return new Result[] { res };
			}
			
			// The order is: set the master waiter, refresh the waiter parameters, set the override
			// flag, then save. The refresh runs only after the master waiter is in place.
			session.setMasterWaiter(waiter);
			session.refreshWaiterParameters(appctx);
			session.setMasterWaiterOverride(true);
			
			AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
			asm.saveSession(appctx, session);

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGIN.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGIN.getLongText(appctx.getLocale(), waiter.getName()));
			result.setParams(new Object[] { functNbr, "okay", waiter.getNumber() + "" });
			return new Result[] { result };
			
		} else {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "notokay" });
			return new Result[] { result };
		}
	}
	
	/**
	 * Function 916. It removes the temporary master waiter, refreshes the waiter parameters,
	 * clears the override flag and saves the session. It fails with "notokay" if no master waiter
	 * is set.
	 */
	private Result[] temporaryMasterWaiterLogout(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), command.getId()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "notokay" });
			return new Result[] { result };
		}
		
		if (session.getMasterWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_PIN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "notokay" });
			return new Result[] { result };
		}

		// The master waiter is kept in a local variable before it is cleared, so the reply can
		// still give its name and number.
		Waiter masterWaiter = (Waiter)session.getMasterWaiter();
		session.setMasterWaiter(null);
		session.refreshWaiterParameters(appctx);
		session.setMasterWaiterOverride(false);

		AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
		asm.saveSession(appctx, session);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGOUT.toString());
		result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGOUT.getLongText(appctx.getLocale(), masterWaiter.getName()));
		result.setParams(new Object[] { functNbr, "okay", masterWaiter.getNumber() + "" });
		return new Result[] { result } ;
	}
	
	/**
	 * Function 918. It requests a new TAN for the waiter whose number is in p1 and returns that
	 * TAN in the params with the token "newtan".
	 */
	private Result[] requestNewTanForWaiterViaNumber(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String nbr = (String)command.getParams().get("p1");
		int n;
		try {
			n = Integer.parseInt(nbr);
		}catch(NumberFormatException exc) {
			n = 0;
		}
		
		// A missing p1, non-numeric text and "0" are all rejected as syntax, because a failed
		// parse yields 0.
		if (org.apache.commons.lang.StringUtils.trimToNull(nbr) == null || n == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		// An unknown waiter number is reported with the token "nowaiter".
		Waiter waiter = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, n);
		if (waiter == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "nowaiter" });
			return new Result[] { result };
		}
		
		// Only a master waiter may reset the PIN of another waiter.
		if (!session.getWaiter().isMasterWaiter() && waiter.getId() != session.getWaiter().getId()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		// The TAN comes from WaiterManager.requestTan and is returned as it is, as the third
		// param.
		String tan = wm.requestTan(appctx, waiter);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "newtan", tan });
		return new Result[] { result };
	}
	
	/**
	 * Function 917. p1 is passed to TerminalDao.read, so it is looked up as a terminal id, not a
	 * terminal number. The new TAN from TerminalManager is returned with the token "newtan".
	 */
	private Result[] requestTanForTerminalViaNumber(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String nbr = (String)command.getParams().get("p1");
		int n;
		try {
			n = Integer.parseInt(nbr);
		}catch(NumberFormatException exc) {
			n = 0;
		}
		
		if (org.apache.commons.lang.StringUtils.trimToNull(nbr) == null || n == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).read(appctx, n);
		if (terminal == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "noterminal" });
			return new Result[] { result };
		}
		
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		String tan = tm.requestTan(appctx, terminal);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "newtan", tan });
		return new Result[] { result };
	}
	
	/**
	 * Function 925. It requests a TAN for the waiter identified by the PIN in p1. If WaiterManager
	 * finds no match it returns null, and the reply is INFO and SUCCESS with the token "notfound"
	 * and an empty third param.
	 */
	private Result[] requestNewTanForWaiter(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String pin = (String)command.getParams().get("p1");
		
		if (org.apache.commons.lang.StringUtils.trimToNull(pin) == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		String tan = wm.requestTan(appctx, pin);
		
		if (tan == null) {
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "notfound", "" });
			return new Result[] { result };
		}
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "newtan", tan });
		return new Result[] { result };
	}
	
	/**
	 * Function 924. It takes a TAN in p1 and a new PIN in p2. updatePin decides the outcome: true
	 * gives SUCCESS with "okay", false replaces the result with FAIL, NOTPOSSIBLE and "notokay".
	 */
	private Result[] setNewPinForWaiter(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String tan = (String)command.getParams().get("p1");
		String pin = (String)command.getParams().get("p2");
		
		if (org.apache.commons.lang.StringUtils.trimToNull(tan) == null || org.apache.commons.lang.StringUtils.trimToNull(pin) == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		if (wm.updatePin(appctx, tan, pin))
			result.setParams(new Object[] { functNbr, "okay" });
		else {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "notokay" });
		}
		
		return new Result[] { result };
	}
	
	/**
	 * Function 923. It switches the session to the waiter numbered in p1. This needs CHANGE_WAITER
	 * on the current session and the target waiter in PERMITTED_WAITERS. It also updates a FIX
	 * terminal's waiter, starts time recording if needed, refreshes terminal parameters, and saves
	 * and registers the session again.
	 */
	private Result[] loginWaiterByMasterWaiter(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		String waiterNbr = (String)command.getParams().get("p1");
		
		int nbr ;
		try {
			nbr = Integer.parseInt(waiterNbr);
		}catch(NumberFormatException exc) {
			nbr = 0;
		}

		// The number is validated before the CHANGE_WAITER permission check, so a bad number is
		// reported as an unknown waiter even when the waiter lacks permission.
		if (org.apache.commons.lang.StringUtils.trimToNull(waiterNbr) == null || nbr == 0) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (!"Y".equals(session.getParameter(WaiterRolePermissions.CHANGE_WAITER.name()))) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		DataAccessObject handler  = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao");
		Waiter waiter = (Waiter)handler.readByNumber(appctx, nbr);
		// An unknown number fails here only for a waiter who is not a master waiter. A master
		// waiter continues, and with waiter null, permitted stays false, so the request ends in
		// TERMINAL_INIT_NOT_ALLOWED_TERMINAL instead.
		if (waiter == null && !session.getWaiter().isMasterWaiter()) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_UNKNOWN_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "invalidnbr" });
			return new Result[] { result };
		}
		
		boolean permitted = false;
		if (waiter != null) {
			permitted = session.isInParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), waiter.getNumber());
		}
		
		if (!permitted) {
			Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			res.setAmadeusCode(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.toString());
			res.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_NOT_ALLOWED_TERMINAL.getLongText(appctx.getLocale()));
			res.setParams(new Object[] { command.getId() });
			return new Result[] { res };
		}
		
		// As in function 926, a FIX terminal's assigned waiter follows the switch and the terminal
		// is saved.
		if(session.getTerminal().getWaiterLoginMode() == WaiterLoginMode.FIX) {
			session.getTerminal().setWaiter(waiter);
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, session.getTerminal());
		}
		
		TimeReportingManager trm = (TimeReportingManager)ApplicationController.getInstance().getBusinessService(appctx, "TimeReportingManager");
		if (!trm.isLoggedIn(appctx, waiter.getPerson(appctx)))
			trm.startRecording(appctx, waiter.getPerson(appctx));
		
		AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
		session.setWaiter(waiter);
		// Terminal parameters are refreshed after the new waiter is set. Permission checks that
		// read session parameters afterwards therefore use values refreshed for the new waiter.
		session.refreshTerminalParameters(appctx);
		asm.saveSession(appctx, session);
		
		appctx.unregisterObject("AMADEUS_SESSION");
		appctx.registerObject("AMADEUS_SESSION", session);

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.TERMINAL_INIT_LOGIN.toString());
		result.setAmadeusMessage(CodeDefinition.TERMINAL_INIT_LOGIN.getLongText(appctx.getLocale(), waiter.getName()));
		result.setParams(new Object[] { functNbr, "okay", nbr + "" });
		return new Result[] { result } ;
		
	}
	
	/**
	 * Function 922. It requests a terminal TAN using the PIN in p1. Whatever TerminalManager
	 * returns, null included, is sent back with "newtan" and SUCCESS.
	 */
	private Result[] requestTanForTerminal(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String pin = (String)command.getParams().get("p1");
		
		if (org.apache.commons.lang.StringUtils.trimToNull(pin) == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		String tan = tm.requestTan(appctx, pin);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setParams(new Object[] { functNbr, "newtan", tan });
		return new Result[] { result };
	}
	
	/**
	 * Function 921. It sets a new terminal PIN from a TAN in p1 and a PIN in p2. It mirrors
	 * setNewPinForWaiter, with TerminalManager.updatePin deciding "okay" or "notokay".
	 */
	private Result[] setNewPinForTerminal(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String tan = (String)command.getParams().get("p1");
		String pin = (String)command.getParams().get("p2");
		
		if (org.apache.commons.lang.StringUtils.trimToNull(tan) == null || org.apache.commons.lang.StringUtils.trimToNull(pin) == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		if (tm.updatePin(appctx, tan, pin))
			result.setParams(new Object[] { functNbr, "okay" });
		else {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "notokay" });
		}
		
		return new Result[] { result };
	}
	
	/**
	 * Function 920. If the PIN in p1 matches the session's terminal, the terminal is marked closed
	 * and the session saved. After that, openFunction refuses every number except 0, blank and
	 * 919.
	 */
	private Result[] closeTerminalViaPin(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String pin = (String)command.getParams().get("p1");
		Terminal terminal = (Terminal)session.getTerminal();
		
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		// A wrong or missing PIN leaves the terminal state unchanged. The reply still has INFO and
		// SUCCESS severity and only the "notokay" token shows the failure.
		if (tm.checkTerminalPin(appctx, terminal, pin)) {
			AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
			session.setTerminalOpen(appctx, false);
			asm.saveSession(appctx, session);
			result.setParams(new Object[] { functNbr, "okay" });
		}else
			result.setParams(new Object[] { functNbr, "notokay" });

		return new Result[] { result };
	}
	
	/**
	 * Function 919, the one number openFunction lets through while the terminal is closed. A
	 * matching PIN in p1 marks the terminal open and saves the session; otherwise it returns
	 * "notokay" with SUCCESS severity.
	 */
	private Result[] openTerminalViaPin(ApplicationContext appctx, Command command, String functNbr) {
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		String pin = (String)command.getParams().get("p1");
		Terminal terminal = (Terminal)session.getTerminal();
		
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		
		if (tm.checkTerminalPin(appctx, terminal, pin)) {
			AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
			session.setTerminalOpen(appctx, true);
			asm.saveSession(appctx, session);
			result.setParams(new Object[] { functNbr, "okay" });
		}else
			result.setParams(new Object[] { functNbr, "notokay" });

		return new Result[] { result };
	}

	
	
	/**
	 * Functions 950 to 955. Each number maps to a receipt article name. The method then opens a
	 * table, books that article, pays through the configured finance and prints the bill, by
	 * building commands for the table, article, finance and bill handlers in turn. The first
	 * failing step's results are returned with a prefixed message, and any exception becomes one
	 * UNKNOWN_ERROR result.
	 */
	private Result[] RKSVfunction(ApplicationContext appctx, AmadeusSession session, Command command, String functNbr) {
		 
		Result[] rs = null;
		String rksvArticleName = "";
		String rksvTableName="";
		
		try {


		// The article name chosen here is also the default table name, and it is used to look up
		// the article by name. Renaming an entry requires a sales article and a list entry with
		// the same name.
		if ("950".equals(functNbr)) {
			rksvArticleName = "RKSV_Startbeleg";
		} else if ("951".equals(functNbr)) {
			rksvArticleName = "RKSV_Monatsbeleg";
		} else if ("952".equals(functNbr)) {
			rksvArticleName = "RKSV_Jahresbeleg";
		} else if ("953".equals(functNbr)) {
			rksvArticleName = "RKSV_Sammelbeleg";
		} else if ("954".equals(functNbr)) {
			rksvArticleName = "RKSV_Kontrollbeleg";
		} else if ("955".equals(functNbr)) {
			rksvArticleName = "RKSV_Schlussbeleg";
		}

		
		// the start receipt may only exist once, either archived or still open
		if("950".equals(functNbr) ) {
			List<List<Object>> list = new ArrayList<List<Object>>();   
		    // For 950 the archived bill headers are searched first, and the open table headers
		    // only if the archive has no match. Each query returns at most the first row, which is
		    // enough to know whether such a receipt exists.
		    list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive_id FROM tableheaderarchive where organization_id = "+ appctx.getOrganizationId() + " AND accounting_type = 'BILL' AND table_number = '"+rksvArticleName+"' AND rksvdata is not null ORDER BY tableheaderarchive_id ASC LIMIT 0,1");    	
		    if(list.isEmpty() )
		    {
		   	 list = appctx.getPersistencySession().executeJdbcQueryArray("SELECT rksvdata, id FROM tableheaders where organization_id = "+ appctx.getOrganizationId() + " AND accounting_type = 'BILL' AND table_number = '"+rksvArticleName+"' AND rksvdata is not null ORDER BY id ASC LIMIT 0,1");
		    }
		    // A match in either place stops 950 with a FAIL. The message is fixed text, not a
		    // CodeDefinition text, and the params are empty.
		    if(!list.isEmpty())
		    {
		    	
		    	Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
		        result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
		        result.setAmadeusMessage("RKSV Hinweis - Funktion("+functNbr+"="+rksvArticleName+"): Startbeleg ist schon vorhanden.");
		        result.setParams(new Object[] {  });
		        return new Result[] { result };
		    }
			
		 }
		
		

		 // The receipt needs a fresh table, so a session that already has a table open is refused
		 // with TABLE_OPEN_NOT_ALLOWED. In that case rs is returned at the end of the method.
		 TableHeader th = session.getTable();
		 if (!(th==null)) {
			 
	    	 Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
		     result.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
		     result.setAmadeusMessage("RKSV error - function("+functNbr+"="+rksvArticleName+"): " + CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
		     result.setParams(new Object[] {  });
		     rs =new Result[] { result };
		     
		 } else {
			 
			        // open a table, book the receipt article, pay it and print the bill
			        Command command1 = null;
			         
			        // The table name comes from the RKSV configuration. An empty value falls back
			        // to the article name, for example "RKSV_Monatsbeleg" for 951.
			        rksvTableName = RKSVImpl.getInstance().getPropertyRksvTableName();
			        if("".equals(rksvTableName))
			        	rksvTableName = rksvArticleName;
			        
			        
			        Map<String, Object> params1 = new HashMap<String, Object>();
			        command1 = new SimpleCommand(Actions.OPEN, Subjects.TABLE, rksvTableName, params1, command.getDeviceId(), null);
			        rs = TableCommandHandler.getInstance().handleCommand(appctx, command1);
			        // Each step checks only rs[0]. On FAIL, RKSVFunctionError prefixes the step
			        // name onto that first message and the remaining steps are skipped.
			        if (rs[0].getSeverity() == Severity.FAIL) {
							RKSVFunctionError("RKSV Fehler - Funktion("+functNbr+"="+rksvArticleName+") - OPEN,TABLE: ", rs);
							return rs;
						}


								  
				       SalesArticle rksvArticle=null;
				         
				       params1 = new HashMap<String, Object>();
				       // The "plu" flag set to "Y" is the only parameter passed with the article
				       // command.
				       params1.put("plu", "Y"); 
				       // The article is found by name. If it does not exist, getNumber throws, and
				       // the catch block turns that into the UNKNOWN_ERROR result.
				       rksvArticle = (SalesArticle)SalesArticleDao.getInstance().readByName(appctx, rksvArticleName);
				       command1 = new SimpleCommand(Actions.OPEN, Subjects.ARTICLE, ""+Integer.valueOf(rksvArticle.getNumber()), params1, command.getDeviceId(), null);
				       rs = ArticleCommandHandler.getInstance().handleCommand(appctx, command1);
				       if (rs[0].getSeverity() == Severity.FAIL) {
				    		RKSVFunctionError("RKSV Fehler - Funktion("+functNbr+"="+rksvArticleName+") - OPEN,ARTICLE: ", rs);
				    		return rs;
				    	}
				       
				         
					        params1 = new HashMap<String, Object>();
					        // The finance number for paying the receipt comes from the RKSV
					        // configuration through getPropertyRksvFinanceNumer.
					        command1 = new SimpleCommand(Actions.OPEN, Subjects.FINANCE, RKSVImpl.getInstance().getPropertyRksvFinanceNumer(), params1, command.getDeviceId(), null);
						    rs = FinanceCommandHandler.getInstance().handleCommand(appctx, command1);
						    if (rs[0].getSeverity() == Severity.FAIL) {
					    		RKSVFunctionError("RKSV Fehler - Funktion("+functNbr+"="+rksvArticleName+") - OPEN,FINANCE: ", rs);
								return rs;
							}
				         
						    params1 = new HashMap<String, Object>();
						    // The bill is printed on the printer named in the RKSV configuration.
						    // A FAIL here happens after the article was booked and paid.
						    command1 = new SimpleCommand(Actions.PRINT, Subjects.BILL, RKSVImpl.getInstance().getPropertyRksvBillPrinter(), params1, command.getDeviceId(), null);
						    rs = BillCommandHandler.getInstance().handleCommand(appctx, command1);
						    if (rs[0].getSeverity() == Severity.FAIL) {
					    		RKSVFunctionError("RKSV Fehler - Funktion("+functNbr+"="+rksvArticleName+") - PRINT,BILL: ", rs);
					    		return rs;
							}
				         
						    
	 				 // Success replaces the step results with one FUNCTION_EXECUTED result that
	 				 // has empty params.
	 				 Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());   
				     result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				     result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale()));
				     result.setParams(new Object[] {  });
				     rs = new Result[] { result };

				 	return rs;
		
		 }
		 } catch(Exception ex) {
	    	 // Any exception in the steps above, including a failed table-name or article lookup,
	    	 // becomes a single FAIL with UNKNOWN_ERROR. The function number and article name are
	    	 // put into the message.
	    	 Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_ERROR, command.getSubject(), command.getAction());
		        result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
		        result.setAmadeusMessage("RKSV Exception Error - function("+functNbr+" = "+rksvArticleName+"): " +CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
		        result.setParams(new Object[] {  });
		        rs =new Result[] { result };
		 }
		 return rs;
	}
	
	
	/**
	 * Prefixes errorMessage onto the first result's Amadeus message in place and returns the same
	 * array. It requires rs to be non-null with at least one element; only rs[0] is changed.
	 */
	public Result[] RKSVFunctionError(String errorMessage, Result[] rs)
	{
		  
		String msg = errorMessage + rs[0].getAmadeusMessage();
      	rs[0].setAmadeusMessage(msg);
        return rs;
    }
	
	
}

/*
 * Handles the finance command for a waiter's table session. An OPEN with no id lists the payment
 * types the waiter may use. An OPEN with a finance number checks the table and then books a
 * payment or hands it off. CLOSE books the remaining balance as cash, drawback or subtotal, and
 * CANCEL releases a pending transaction. Each path reads the AmadeusSession stored in the context
 * under "AMADEUS_SESSION" and works on its current table, opening one when allowed. The command's
 * params map carries inputs such as amount, accountid and addinfo, and outputs such as
 * SHOWFUNCLIST and subtotalid.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.functions.CourseRequirementArticleHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless singleton handler. Every path returns a one-element Result array whose SimpleResult
 * carries a severity, a Code, an Amadeus code string, a localized message and positional params
 * for the caller.
 */
public final class FinanceCommandHandler implements CommandHandler {

	/**
	 * Created eagerly at class load, and the private constructor keeps it the only instance, so
	 * any field added here is shared by all requests.
	 */
	private static final CommandHandler INSTANCE = new FinanceCommandHandler();
	private FinanceCommandHandler() {}
	/**
	 * Shared factory for the Section objects that carry function lists back in the site prompt,
	 * the cover-charge prompt and the course-claim list.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;


	public static CommandHandler getInstance() { return INSTANCE; }


	/**
	 * Dispatches on the command action only; the subject is not checked here.
	 */
	@Override
	public Result[] handleCommand(final ApplicationContext appctx, final Command command) {
		switch (command.getAction()) {

			case OPEN:
				return openFinance(appctx, command);

			case CLOSE:
				return closeFinance(appctx, command);

			case CANCEL:
				return abortFinance(appctx, command);

			default:
				// Any other action fails with UNKNOWN_OPTION under subject ORGANIZATION and action
				// UNKNOWN, whatever the command carried. It uses the TERMINAL_NOT_STARTED code,
				// whose message takes the command id as argument.
				Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getId()));
				return new Result[] { sr };
		}
	}

	/**
	 * Derives a nine-digit int from the millisecond clock. For the value 1712345678901 (13
	 * digits), the substring from index 3 to 12 drops the first three digits and the last one,
	 * giving 234567890. Nine digits are at most 999,999,999 and so always fit in an int. Two calls
	 * within the same ten milliseconds give the same id.
	 */
	private int getTransactionId() {
		String transid = Long.toString(System.currentTimeMillis());
		// A clock string of up to nine digits is parsed whole; a longer one keeps only the nine
		// digits before its last digit.
		if (transid.length() > 9) {
			return Integer.parseInt(transid.substring(transid.length() - 10, transid.length() - 1));
		}
		else {
			return Integer.parseInt(transid);
		}
	}


	/**
	 * Chooses one of two modes by the command id. A blank or null id returns the selectable
	 * finance types. Any other id is taken as a finance number, checked against table state,
	 * permissions and site selection, and then passed to doPayment. Each failed check returns at
	 * once with its own code, so the order of the checks decides which message the waiter sees
	 * first.
	 */
	@SuppressWarnings("unchecked")
	private Result[] openFinance(final ApplicationContext appctx, final Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// trimToNull makes an id of only spaces count as blank, so it lists the types instead of
		// failing as a number.
		if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null) {
			String[] exclude = null;
			AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
			// The role's exclusion list is consulted only when the session itself carries
			// WR_FINCAT_EXCLUDE. Its value on the waiter's role then lists finance category ids
			// separated by commas.
			if (session != null && session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()) != null) {
				try {
					Waiter waiter = null;
					// When a master waiter is set, that waiter's role decides the exclusions
					// instead of the logged-in waiter's role.
					if (session.getMasterWaiter() != null) {
						waiter = session.getMasterWaiter();
					} else {
						waiter = session.getWaiter();
					}
					Parameter param = waiter.getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name());
					String excludesft = null;
					if (null != param) {
						excludesft = param.getValue();
					}
					if (excludesft != null) {
						// StringUtils.split treats adjacent commas as one separator and returns no
						// empty tokens, but it does not trim them; the comparison below therefore
						// trims each id.
						exclude = StringUtils.split(excludesft, ",");
					}
				} catch (NullPointerException e) {
					// A waiter without a role leads here. The trace is printed and exclude stays
					// null, so no category is filtered.
					e.printStackTrace();
				}
			}
			// A null filter reads all finance types. The result may be null, which is checked
			// before the loop.
			FinanceType[] financeTypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
			// Each row has six columns: id, name, number, two "--" placeholders, and the
			// additional-info flag as the string "true" or "false". doPayment and getTerminals
			// build rows of the same shape, with amount and account id in the placeholder columns.
			List<Object[]> result = new ArrayList<Object[]>();
			// This checks session for null, like the check above. When the
			// table carries a non-zero cover charge, finance number 14 is listed first.
			if (session != null && session.getTable() != null && session.getTable().getCoverCharge() != null && session.getTable().getCoverCharge() != 0) {
				// The cover-charge row is added without the active, category or exclusion checks
				// that the other types must pass.
				FinanceType ftcc = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_COVER_CHARGE);
				result.add(new Object[] { ftcc.getId(), ftcc.getName(), ftcc.getNumber(), "--", "--", ftcc.isAdditionalInfoRequired() ? "true" : "false" });
			}
			if (financeTypes != null)
				for (FinanceType ft : financeTypes) {
					// Only active types in active categories are listed, and a category with
					// number 1 is never listed.
					if (ft.isActive() && ft.getCategory().isActive() && ft.getCategory().getNumber() != 1) {
						// Of the category types, only CASH, NONCASH, CAPTIVE_SUPPLY and PAYMENT
						// reach the list; a SALES category, for instance, is left out.
						if (ft.getCategory().getType() == FinanceCategoryType.CASH
								|| ft.getCategory().getType() == FinanceCategoryType.NONCASH
								|| ft.getCategory().getType() == FinanceCategoryType.CAPTIVE_SUPPLY
								|| ft.getCategory().getType() == FinanceCategoryType.PAYMENT) {
							// The skip compares the database id, not the finance number, so
							// changing the type's number does not affect it.
							if (ft.getId() == 21) {
								continue;
							}
							boolean isexclude = false;
							if (exclude != null) {
								for (String id : exclude) {
									// Category ids are matched as strings after trimming: a value
									// of "3, 5" yields the tokens "3" and " 5", which exclude
									// categories 3 and 5.
									if (id.trim().equals(ft.getCategory().getId() + "")) {
										isexclude = true;
										break;
									}
								}
							}
							if (!isexclude) {
								result.add(new Object[] { ft.getId(), ft.getName(), ft.getNumber(), "--", "--", ft.isAdditionalInfoRequired() ? "true" : "false" });
							}
						}
					}
				}
			sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
			sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
			// The first param is null and the second is the row list; the caller reads them by
			// position.
			sr.setParams(new Object[] { null, result });
			return new Result[] { sr };
		} else {
			// Paying needs a session with a logged-in waiter; otherwise
			// FINANCE_OPEN_INVALID_SESSION is returned.
			AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
			if (session != null && session.getWaiter() != null) {
				TableHeader table = session.getTable();

				// A non-zero document number marks the table as already closed, so no payment may
				// be added to it.
				if (table != null && table.getDocumentNumber() != 0) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
				// Without a table, the session either demands one or opens one for the waiter. It
				// opens "." when the waiter's own table is in use and table input is allowed, and
				// "*" otherwise, each only if the matching role permission is exactly "Y".
				if (table == null) {
					if (session.isTableInputRequired()) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
						return new Result[] { sr };
					}
					else {
						BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
						if (session.useWaitersOwnTable() && session.isTableInputAllowed()) {
							// A session parameter that is null or anything other than "Y" refuses
							// the "." table, and the message names it.
							if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "."));
								return new Result[] { sr };
							}
							table = bm.openTable(appctx, ".", session);
						}
						else {
							if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "*"));
								return new Result[] { sr };
							}
							table = bm.openTable(appctx, "*", session);
						}
						// The opened table is put on the session and saved, so later steps in this
						// request and later commands use it.
						session.setTable(table);
						AmadeusSessionManager manager = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
						manager.saveSession(appctx, session);
					}
				}

				// A non-numeric id fails here with FINANCE_OPEN_INVALID_INPUT and echoes the id in
				// params. This includes numbers padded with spaces, since parseInt does not trim.
				int finance = 0;
				try {
					finance = Integer.parseInt(command.getId());
				} catch (NumberFormatException ex) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
					sr.setParams(new Object[] { command.getId() });
					return new Result[] { sr };
				}
				// A number with no finance type fails the same way as a non-numeric id.
				FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, finance);
				if (ft == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
					sr.setParams(new Object[] { command.getId() });
					return new Result[] { sr };
				}
				// ASK_SITE_MANDATORY lists site numbers separated by commas. The site prompt is
				// skipped when the value is empty, contains "*", or the table has already been
				// asked for its site.
				String askSite = session.getParameter(ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name());
				if ((askSite != null) && !askSite.isEmpty() && !table.isSiteAsked() && !askSite.contains("*")) {
					List<Site> sites = new ArrayList<>();
					// Tokens are not trimmed, so "4, 5" parses 4 but prints a
					// NumberFormatException for " 5" and drops it. Unknown or inactive sites are
					// dropped as well.
					for(String n: askSite.split(",")) {
						try {
							int nbr = Integer.valueOf(n);
							Site p = (Site) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, nbr);
							if (p != null && p.isActive()) {
								sites.add(p);
							}
						}
						catch(NumberFormatException exc) {
							exc.printStackTrace();
						}
					}
					// Each remaining site becomes a function entry whose action is "71 " plus its
					// number, such as "71 4" for site 4. Even an empty list stops the payment.
					Section functionListDetails = factory.createSection("function.list.details");

					for (Site p : sites) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
								.functionNumber(p.getNumber())
								.functionName(p.getName())
								.withAction("71 " + p.getNumber())
						;
					}
					// The payment stops with FAIL NOT_ALLOWED and SHOWFUNCLIST set in the command
					// params; the site list section is the only result param.
					command.getParams().put("SHOWFUNCLIST", true);
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SELECTSITE.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SELECTSITE.getLongText(appctx.getLocale()));
					sr.setParams(new Object[] { functionListDetails });
					return new Result[] { sr };
				}
				// these finance numbers cannot be opened by this command
				if (finance == 1
						|| finance == 2
						|| finance == 10
						|| finance == 11
						|| finance == 12
						|| finance == 21
						|| finance == 22
						|| finance == 23
						|| finance == 24
						|| finance == 25
				) {
					// These numbers are refused even when the type exists and is active.
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}

				// A number typed directly does not pass through the filtered list, so the chosen
				// type's category is checked here against the role's exclusions as well.
				String[] exclude = null;
				if (session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name())!=null) {
					Waiter waiter= null;
					if(session.getMasterWaiter()!=null) {
						waiter = session.getMasterWaiter();
					} else {
						waiter = session.getWaiter();
					}
					try {
						// Any null along the waiter, role or parameter chain ends in the catch,
						// which leaves exclude null and lets the payment continue.
						String excludesft=  waiter.getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.WR_FINCAT_EXCLUDE.name()).getValue();
						exclude =StringUtils.split(excludesft,",");
					}
					catch(NullPointerException e) {
						exclude= null;
					}
					if(exclude!=null) {
						// Reads the same type again by number and compares its category id the way
						// the listing does; for example, a token "7" blocks every type in category
						// 7.
						FinanceType ft1 = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, finance);
						for(String id : exclude) {
							if(id.trim().equals(ft1.getCategory().getId()+"")) {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
								return new Result[] { sr };
							}
						}
					}
				}
				// Unless the type is captive supply, the open bookings of all waiters on the table
				// are finalized before the payment is checked and booked.
				if (session.getTable() != null && !ft.isCaptiveSupply()) {
					ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
					tables.add(session.getTable());
					BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
					bm.finalizeBookingsForAllWaiters(appctx, session, tables, true, false);
				}
				// table is either the session's table or the one just opened for it.
				return this.doPayment(appctx, command, session, table, finance);
			}
			else {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_SESSION.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_SESSION.getLongText(appctx.getLocale()));
				return new Result[] { sr };
			}
		}
	}


	/**
	 * Lists course compilations on the table whose required articles are still to be acquired.
	 * Each compressed main row of type COURSE_COMPILATION for which
	 * CourseRequirementArticleHandler returns a section adds one entry numbered "900 " plus the
	 * row id, such as "900 42". The returned section only names those rows and does not copy the
	 * acquire sections. When nothing is found it returns null rather than an empty section, and
	 * the caller tests for null.
	 */
	private Section menurequirementisUsed(ApplicationContext appctx, Command command, TableHeader table) {
		ArrayList<TableDataRefImpl> allrefs =(ArrayList<TableDataRefImpl>) CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, table.getDataFromDB(appctx));
		Section functionListDetails = factory.createSection("function.list.details");
		String functNbr = "900";
		boolean found = false;
		for(TableDataRefImpl td : allrefs) {
			if (td != null && td.getMainTableData() != null && td.getMainTableData().getArticle() != null
					&& td.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
				Section articles4Acquire = CourseRequirementArticleHandler.getInstance().getArticles4Acquire(appctx, td, td.getMainTableData().getId());
				if (articles4Acquire != null) {
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
					.functionNumber(functNbr + " " + td.getMainTableData().getId())
					.functionName("Anspruch Artikel").withAction();
					found = true;
				}
			}
		}
		if (found) {
			return functionListDetails;
		}
		return null;
	}


	/**
	 * Decides whether the requested type may join the finance rows already on the table. With no
	 * table, or with a cover-charge type on a table that has a non-zero cover charge, the answer
	 * is true. Otherwise the requested type and every live finance row outside the six listed
	 * bookkeeping numbers must all allow mixing.
	 */
	private boolean isMixedFinanceAllowed(final ApplicationContext appctx, final TableHeader table, final FinanceType financetype) {
		if (table != null) {
			if (financetype.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE && table.getCoverCharge() != null && table.getCoverCharge() != 0) {
				return true;
			}
			TableData[] tabledata = table.getData(appctx);
			//canceled sft
			Map<Long, Long> cancelfinance = new HashMap<>(); // refid, id
			for (TableData td : tabledata) {
				if ((td.getArticle() == null || td.getArticle().getId() == 0) && td.getReferenceId() != null) {
					cancelfinance.put(td.getReferenceId(), td.getId());
				}
			}
			// A finance row counts only if it is not itself a reference and no other row cancels
			// it. Example: a card payment with id 50 that a row with reference id 50 cancels is
			// ignored, so cash may be added even if either type forbids mixing.
			for (TableData td : tabledata) {
				if (td.getArticle() == null || td.getArticle().getId() == 0) {
					FinanceType ft = td.getFinanceType();
					if (	td.getReferenceId() == null && !cancelfinance.containsKey(td.getId())
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL
							&& ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF ) {
						// A single live row whose type forbids mixing, or a requested type that
						// forbids it, is enough to refuse.
						if (!(financetype.isMixedFinanceAllowed() && ft.isMixedFinanceAllowed())) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Offers each of the provider's terminals as a row, with the terminal name in both the name
	 * and account-id columns and the balance string in the amount column. The result matches the
	 * prompt rows built in doPayment: the third param is true and the command id is cleared.
	 */
	private Result[] getTerminals(final ApplicationContext appctx, final Command command, final List<String> terminals, final FinanceType ft, final String balance) {
		List<Object[]> result = new ArrayList<>();
		for (String art : terminals) {
			result.add(new Object[] {ft.getId(), art, ft.getNumber(), balance, art, ft.isAdditionalInfoRequired() ? "true" : "false"});
		}
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
		sr.setParams(new Object[] { null, result, true });
		((SimpleCommand) command).setId(null);
		return new Result[] { sr };
	}

	/**
	 * Validates the finance type against the table and the waiter. It then does one of three
	 * things: prompts for missing input, hands the payment to a service provider, or books a
	 * finance row on the table. A booked row may be followed by a drawback row for change and a
	 * print of the type's default document. The checks run in a fixed order and the first failing
	 * one returns, so reordering them changes which code the caller receives and which input a
	 * prompt asks for first.
	 */
	public Result[] doPayment(final ApplicationContext appctx, final Command command, final AmadeusSession session, final TableHeader table, final int finance) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// Payment needs PAYMENT_ALLOWED both on the session and as "Y" on the waiter's own role. A
		// role without the parameter is not allowed.
		if (session.getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) != null
				&& session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) != null
				&& "Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()).getValue())) {
			// With WR_SUBTOTAL_REQUIRED set to "Y", the newest table row must be the latest
			// subtotal. For rows 10, 11 and 12 where the last subtotal is 11, the payment fails
			// until a new subtotal is booked; an empty table fails too.
			if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name()))) {
				CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
				TableData[] tabledata = table.getData(appctx);
				ArrayList<TableDataRefImpl> alltd = cm.getAllTableDataRef(appctx, tabledata);
				long ftid = cm.lastFinanceSubTotalId(alltd);
				if (tabledata == null || tabledata.length == 0 || ftid != tabledata[tabledata.length - 1].getId()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SUBTOTAL_NECESSARY.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SUBTOTAL_NECESSARY.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
			}
			BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
			// Accepted types have a non-zero number and are either active or vouchers, so an
			// inactive voucher type can still be used.
			FinanceType financeType = bm.getFinanceType(appctx, finance);
			if (financeType != null && financeType.getNumber() != 0 && (financeType.isVoucher() || financeType.isActive())) {
				if (!isMixedFinanceAllowed(appctx, table, financeType)) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
				// The balance is a long; it goes through MathImpl.convert whenever it is shown as
				// a money value.
				Long sessionbalance = bm.getBalance(appctx, table);
				// A zero balance passes only for payment-category types, voucher types, or a table
				// holding a single RKSV article.
				if (sessionbalance == 0L && (!(financeType.isPaymentCat() || financeType.isVoucher() || isRKSVandRKSVarticle(appctx, table)))) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), "" + sessionbalance));
					sr.setParams(new Object[] { sessionbalance + "" });
					return new Result[] { sr };
				}
				// Either spelling of IGNORECLAIM skips both the cover-charge prompt here and the
				// course-claim prompt below.
				if (!command.getParams().containsKey("IGNORECLAIM") && !command.getParams().containsKey("ignoreclaim")) {
					// When the balance is negative and a cover charge is set, a payment with any
					// other type is paused with two choices, both of which repeat the command with
					// IGNORECLAIM. The first pays with finance number 14, the cover-charge number
					// that openFinance lists first; the second pays with the requested number. For
					// id 3 the actions are "finance 14 IGNORECLAIM;" and "finance 3 IGNORECLAIM;".
					// Unlike the other stops, this result has severity INFO.
					if (sessionbalance < 0 && (table.getCoverCharge() != null || table.getCoverCharge() != null) && !command.getParams().containsKey("IGNORECLAIM")
							&& financeType.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE)
					{
						command.getParams().put("SHOWFUNCLIST", true);
						Section functionListDetails = factory.createSection();

						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
								.functionNumber(0)
								.functionName("Mindestverzehr")
								.withActionPlain("finance 14 IGNORECLAIM;")
						;
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails)
								.functionNumber(0)
								.functionName(financeType.getName())
								.withActionPlain("finance "+command.getId()+" IGNORECLAIM;")
						;

						sr = new SimpleResult(command.getId(), Severity.INFO, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_COVER_CHARGE_IGNORE.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_COVER_CHARGE_IGNORE.getLongText(appctx.getLocale()));
						sr.setParams(new Object[] { functionListDetails });
						return new Result[] { sr };
					}
				}
				// A negative balance is refused unless the type allows one or is the cover-charge
				// type; the message shows the converted balance.
				if (sessionbalance < 0 && financeType.getNumber() != FinanceType.FINANCE_TYPE_COVER_CHARGE && !financeType.isNegativeBalanceAllowed()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
					sr.setParams(new Object[] { MathImpl.getInstance().convert(appctx, sessionbalance) });
					return new Result[] { sr };
				}
				// course articles whose claim is still to be acquired
				if (!financeType.isCaptiveSupply()) {
					if (!command.getParams().containsKey("IGNORECLAIM") && !command.getParams().containsKey("ignoreclaim")) {
						// Course compilations with unacquired articles stop every payment except
						// captive supply, which returns their list under
						// ARTICLE_BOOK_ACQUIREARTICLE.
						Section menurequirementisUsed = menurequirementisUsed(appctx, command, table);
						if (menurequirementisUsed!= null) {
							command.getParams().put("SHOWFUNCLIST", true);
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_ACQUIREARTICLE.toString());
							sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_ACQUIREARTICLE.getLongText(appctx.getLocale()));
							sr.setParams(new Object[] { menurequirementisUsed });
							return new Result[] { sr };
						}
					}
				}
				// A service provider without an account id triggers a prompt. For ElPay, a single
				// terminal is filled in without asking, several are offered as a list, and none
				// lets the payment continue without an account id. Any other provider returns a
				// one-row list asking for the account.
				ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
				if (sp != null && StringUtils.trimToNull((String) command.getParams().get("accountid")) == null ) {
					// The test is whether the provider is an instance of the ElPay singleton's
					// class.
					if (sp.getClass().isInstance(ElPay.getInstance())) {
						List<String> elpays = ((ElPay) ElPay.getInstance()).getTerminalsbyName();
						if (elpays.size() == 1) {
							command.getParams().put("accountid", elpays.get(0));
						} else if (elpays.size() > 0){
							// Without an amount param, the full balance, converted for display, is
							// shown against each terminal.
							String amountobj = (String) command.getParams().get("amount");
							if (amountobj == null) {
								amountobj = "" + MathImpl.getInstance().convert(appctx, sessionbalance);
							}
							return getTerminals(appctx, command, elpays, financeType, amountobj);
						}
					}
					else {
							// The row columns are id, name, number, the amount or "--", "--" for
							// the account, and the additional-info flag.
							List<Object[]> result = new ArrayList<>();
							List<Object> params = new ArrayList<>();
							params.add(financeType.getId());
							params.add(financeType.getName());
							params.add(financeType.getNumber());
							if(StringUtils.trimToNull((String) command.getParams().get("amount")) != null) {
								params.add(command.getParams().get("amount"));
							} else {
								params.add("--");
							}
							params.add("--");
							params.add(financeType.isAdditionalInfoRequired()?"true":"false");
							result.add(params.toArray(new Object[params.size()]));
							sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
							sr.setParams(new Object[] { null, result, true });
							((SimpleCommand) command).setId(null);
							return new Result[] { sr };
					}
				}
				// Missing additional info stops the payment with a one-row prompt that keeps any
				// amount and account id already given.
				if (financeType.isAdditionalInfoRequired() && StringUtils.trimToNull((String) command.getParams().get("addinfo")) == null) {
					List<Object[]> result = new ArrayList<>();
					List<Object> params = new ArrayList<>();
					params.add(financeType.getId());
					params.add(financeType.getName());
					params.add(financeType.getNumber());
					if(StringUtils.trimToNull((String) command.getParams().get("amount")) != null) {
						params.add(command.getParams().get("amount"));
					} else {
						params.add("--");
					}
					if(StringUtils.trimToNull((String) command.getParams().get("accountid")) != null) {
						params.add(command.getParams().get("accountid"));
					} else {
						params.add("--");
					}
					params.add(financeType.isAdditionalInfoRequired()?"true":"false");
					result.add(params.toArray(new Object[params.size()]));
					sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
					sr.setParams(new Object[] { null, result, true });
					((SimpleCommand) command).setId(null);
					return new Result[] { sr };

				}
				// balance is the value this payment books. A given amount is parsed as a double
				// and converted. A zero or negative amount leaves balance at 0, which fails below
				// unless the RKSV or cover case applies. Without an amount, the whole session
				// balance is paid.
				long balance = 0L;
				String amountobj = (String) command.getParams().get("amount");
				if (amountobj!=null) {
					try {
						double amount = Double.parseDouble(amountobj);
						if(amount>0) {
							balance = MathImpl.getInstance().convert(appctx, amount);
						}
					} catch(Exception ex) {
						// Any parse failure, such as "12,50" with a comma, fails with the raw text
						// in the message and params.
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(),
								amountobj.toString()));
						sr.setParams(new Object[] { amountobj.toString() });
						return new Result[] { sr };
					}
					// Any given amount, even one equal to the balance, is refused for types that
					// do not allow open amounts.
					if (!financeType.isOpenAmountAllowed()) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(),
								amountobj.toString()));
						sr.setParams(new Object[] { amountobj.toString() });
						return new Result[] { sr };
					}

				} else {
					balance = sessionbalance;
				}

				// A local voucher is looked up by using the account id as its name; an unknown
				// voucher is not refused here.
				if (financeType.isLocalVoucher()) {
					String vouchernr = (String) command.getParams().get("accountid");
					VoucherLocal voucher = (VoucherLocal) VoucherLocalDao.getInstance().readByName(appctx, vouchernr);
					if (voucher != null) {
						// A local voucher that is already used as a card limit on another table
						// stops the payment. The result fails and reports that table's number.
						TableHeader th =TableHeaderDao.getInstance().localVoucheriscardlimit(appctx, voucher.getId());
						if (th != null) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.toString());
							sr.setAmadeusMessage(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.getLongText(appctx.getLocale(), th.getTableNumber()));
							sr.setParams(new Object[] { th.getTableNumber() });
							return new Result[] { sr };
						}
					}
				}


				boolean isCoverCharge = false;
				// At a zero balance, a voucher token or local voucher type needs a card id on the
				// table. When one is present the payment continues flagged as cover charge, and
				// the flag is passed to the provider as "covercharge".
				if (sessionbalance == 0L && financeType.isVoucherTokenOrLocal()) {
					if (StringUtils.trimToNull(table.getCardId()) == null) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_VOUCHER_LIMIT_ON_TABLE.getLongText(appctx.getLocale(), String.valueOf(amountobj)));
						sr.setParams(new Object[] { session.getTable().getTableNumber() });
						return new Result[] { sr };
					}
					isCoverCharge = true;
				}

				// Apart from the RKSV case and the flag above, a payment amount of zero fails, and
				// the message reports the session balance.
				if (!isRKSVandRKSVarticle(appctx, table) && balance == 0 && !isCoverCharge) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), "" + sessionbalance));
					sr.setParams(new Object[] { sessionbalance + "" });
					return new Result[] { sr };
				}
				// The minimum is compared with the session balance, not with an amount given in
				// the command.
				if (financeType.getMinimumSales() != 0L && sessionbalance < financeType.getMinimumSales()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
					sr.setParams(new Object[] { MathImpl.getInstance().convert(appctx, sessionbalance) });
					return new Result[] { sr };
				}
				// Once any row on the table carries a captive supply type, no further payment with
				// a captive supply type or a PAYMENT or SALES category is accepted.
				if (hasCapitiveSupply(appctx, table)
						&& (financeType.isCaptiveSupply()
								|| financeType.getCategory().getType() == FinanceCategoryType.PAYMENT
								|| financeType.getCategory().getType() == FinanceCategoryType.SALES)) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_CAPTIVE_SUPPLY_RESTRICTION.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_CAPTIVE_SUPPLY_RESTRICTION.getLongText(appctx.getLocale(), financeType.getNumber()));
					return new Result[] { sr };
				}
				// A captive supply payment books no finance row. It is refused if finance rows
				// other than subtotals are on the table. Otherwise the table's sales rows are
				// moved to this type, and the full finance type list is returned with three
				// columns per row.
				if (financeType.isCaptiveSupply()) {
					ArrayList<TableHeader> header = new ArrayList<TableHeader>();
					header.add(table);
					CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
					ArrayList<TableDataRefImpl> alltd = cm.getAllTableDataRef(appctx,table.getData(appctx));
					ArrayList<TableDataRefImpl> finances = cm.includesFinances(alltd);
					// Subtotals are removed from the list, so subtotals alone never block a
					// captive supply payment.
					Iterator<TableDataRefImpl> iterator = finances.iterator();
					while(iterator.hasNext()) {
						if(iterator.next().getMainTableData().getFinanceType().isSubTotal()) {
							iterator.remove();
						}
					}
					if (finances != null && finances.size() > 0) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_FINANCE_ON_TABLE.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_FINANCE_ON_TABLE.getLongText(appctx.getLocale(),
								finances.get(0).getMainTableData().getFinanceType().getName()));
						sr.setParams(new Object[] { finances.get(0).getMainTableData().getFinanceType().getName() });
						return new Result[] { sr };
					}

					// justdohb true makes swapFinanceType skip the count split and pass each
					// position on unchanged.
					swapFinanceType(appctx, session, bm.getFinanceTypeSales(appctx), financeType, true);

					FinanceType[] financeTypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
					List<Object[]> result = new ArrayList<>();
					if (financeTypes != null)
						for (FinanceType ft : financeTypes) {
							if (ft.isActive() && ft.getCategory().isActive() && ft.getCategory().getNumber() != 1) {
								result.add(
									new Object[] {
										ft.getId(), ft.getName(), ft.getNumber()
									});
							}
						}
					sr.setAmadeusCode(CodeDefinition.FINANCE_LIST_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_LIST_OK.getLongText(appctx.getLocale()));
					sr.setParams(new Object[] { null, result });
					return new Result[] { sr };
				}
				// amount is the booked balance converted for the success message.
				double amount = MathImpl.getInstance().convert(appctx, balance);
				if (sp != null) {

					// The map handed to the provider holds the amount both as a string ("amount")
					// and as a long ("balance"), along with the type and the table as objects.
					String accountidobj = (String) command.getParams().get("accountid");
					String code = (String) command.getParams().get("code");

					int transactionid = 0;
					Map<String, Object> params = new HashMap<>();
					params.put("count", 1L);
					params.put("accountId", accountidobj);
					params.put("amount", String.valueOf(balance));
					params.put("description", financeType.getName());
					// The branch value is the organization code when it is set, and otherwise the
					// organization number.
					params.put("branch", appctx.getOrganization().getCode() != null ? String.valueOf(appctx.getOrganization().getCode()) : String.valueOf(appctx.getOrganization().getNumber()));
					params.put("terminal", String.valueOf(session.getTerminal().getNumber()));
					params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
					params.put("balance", balance);
					params.put("financetype", financeType);
					params.put("code", code);
					params.put("table", table);
					int artnr = 0;
					// An article param that is not a number throws NumberFormatException, which
					// this method does not catch.
					if(StringUtils.trimToNull((String) command.getParams().get("article"))!=null) {
						artnr = new Integer( (String) command.getParams().get("article") );
					}
					params.put("article", artnr);
					if (isCoverCharge) {
						params.put("covercharge", true);
					}
					// checkParams is called with false. A false answer stops the payment, and the
					// message names the type.
					if (!sp.checkParams(params, false)) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_SERVICEPROVIDER_MISSINGPARAM.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_SERVICEPROVIDER_MISSINGPARAM.getLongText(appctx.getLocale(), financeType.getName()));
						return new Result[]{sr};
					}
					// A provider that cannot answer at once locks the session. The transaction id
					// is set and saved in its own committed transaction, so it is stored before
					// the thread starts. abortFinance clears it when a CANCEL carries the same id.
					if(!sp.canProcessInRealTime()) {
						transactionid = getTransactionId();
						appctx.getPersistencySession().refresh(session);
						session.setTransactionId(transactionid);

						AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
						// Committing, flushing and beginning in this order leaves a fresh open
						// transaction for the rest of the request.
						appctx.getPersistencySession().commitTransaction();
						appctx.getPersistencySession().flush();
						appctx.getPersistencySession().beginTransaction();

						ApplicationController.getInstance().getEasyLogger().info("FINANCE", "Session blocked id= " + transactionid ,null);
					}
					// The thread receives the session, the command, the provider and the params.
					// Real-time providers run it through execute(); others through start().
					ExecuteFinanceThread ft = new ExecuteFinanceThread("finance", session, command, sp, params);
					// For voucher types, the command params are marked with "Voucher" set to true.
					if (financeType.isVoucher()) {
						command.getParams().put("Voucher", true);
					}

					if (sp.canProcessInRealTime()) {
						ft.execute();

						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_OK.toString());
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
						sr.setParams(new Object[] { amount, financeType.getName() });
						return new Result[] { sr };
					} else {
						ft.start();
						sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_STARTED.toString());
						// The message has the id appended in braces, for example "{234567890}",
						// and the id is the only param.
						sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_STARTED.getLongText(appctx.getLocale(), transactionid) + " {" + transactionid + "}");
						sr.setParams(new Object[] { transactionid });
						return new Result[] { sr };
					}
				}


				// Without a provider, the payment is booked directly as a finance row. The
				// article, price level, sort order and VAT objects are read with id 0, and the row
				// takes the finance type's name.
				TableData data = bm.prepareBooking(appctx, table, session);
				data.setFinanceType(financeType);
				SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).read(appctx, 0);
				data.setArticle(article);
				data.setArticleName(financeType.getName());
				data.setMenuCard(session.getMenucard(appctx));
				data.setSite(session.getStandardSite());
				data.setSituation(session.getOverrideSite());

				data.setCount(1);
				// Unit price and balance are the payment times the clearing factor; with a factor
				// of -1 and a payment of 5000, both become -5000.
				data.setPricePerUnit(financeType.getClearingFactor()*balance);
				data.setBalance(financeType.getClearingFactor()*balance);
				PriceLevelObject pl = (PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0);
				data.setPriceLevel(pl);
				SortOrder so = (SortOrder) SortOrderDao.getInstance().read(appctx, 0);
				data.setSortOrder(so);
				// The cover-charge type takes the VAT named by its voucher provider, which may be
				// null; all other types use the VAT with id 0.
				if (financeType.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE) {
					data.setVat(getVatFromCover(appctx, table, data, financeType));
				} else {
					Vat vat = (Vat) VatDao.getInstance().read(appctx, 0);
					data.setVat(vat);
				}
				// The waiter's team is set only when its active instance has no team tables or its
				// team tables include this table.
				WaiterTeam team = null;
				if (session.getWaiter().getTeam() != null) {
					List<String> teamtables = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, session.getWaiter().getTeam()).getTeamTables();
					if (teamtables == null || teamtables.isEmpty() || teamtables.contains(table.getTableNumber())) {
						team = session.getWaiter().getTeam();
					}
				}
				data.setWaiterTeam(team);
				// addinfo arrives Base64 encoded and is stored decoded as UTF-8. A decode error is
				// printed and leaves the field unset.
				if (StringUtils.trimToNull((String) command.getParams().get("addinfo")) != null) {
					String addinfo = (String) command.getParams().get("addinfo");
					try {
						data.setAdditionalInformation(new String(Base64.decode(addinfo), StandardCharsets.UTF_8));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				bm.storeBooking(appctx, session, data, false);

				// Types outside the payment category book change. Example: a table balance of
				// 5000, an amount of 8000 and a clearing factor of -1 give -(-8000) - 5000 = 3000,
				// so 3000 goes out as drawback. With a factor of 1 the result is negative and
				// nothing is booked.
				if (!financeType.isPaymentCat()) {
					long drawbackamount = sessionbalance > 0 ? - financeType.getClearingFactor()*balance - sessionbalance :
						- financeType.getClearingFactor()*balance + sessionbalance;

					if (drawbackamount > 0) {
						// Types that cannot pay out change reject overpayment. The payment booked
						// just above goes back with the failed request's rollback.
						if (!financeType.canPayDrawback()) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NO_DRAWBACK.toString());
							sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NO_DRAWBACK.getLongText(appctx.getLocale(), drawbackamount));
							sr.setParams(new Object[] { drawbackamount });
							return new Result[] { sr };
						}
						// The same row object is reused with the drawback type, the change as its
						// unit price and the drawback's clearing factor applied to its balance,
						// then stored through storeDrawBack.
						FinanceType drawback = bm.getFinanceTypeDrawback(appctx);
						data.setFinanceType(drawback);
						data.setPricePerUnit(drawbackamount);
						data.setBalance(drawback.getClearingFactor()*drawbackamount);
						bm.storeDrawBack(appctx, session, table, data);
					}
				}
				// A type with a default document prints it and takes the table off the session
				// instead of returning FINANCE_OPEN_OK; the print time is written to standard
				// output.
				if (financeType.getDefaultDocument() != null) {
					long start = System.currentTimeMillis();
					Result[] res = new Result[] {printDefaultDocument(appctx, command, session, financeType, sp != null)};
					System.out.println("PRINT: " + (System.currentTimeMillis() - start));
					return res;
				}
				// The params are the converted amount and the type name.
				sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
				sr.setParams(new Object[] { amount, financeType.getName() });
				return new Result[] { sr };
			}
			else {
				// Reached for an unknown, zero-numbered, or inactive non-voucher type. The message
				// names the type, or the command id when there is no type.
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), financeType == null ? String.valueOf(command.getId()) : financeType.getName()));
				sr.setParams(new Object[] { financeType == null ? String.valueOf(command.getId()) : financeType.getName() });
				return new Result[] { sr };
			}
		}
		else {
			// Reached when PAYMENT_ALLOWED is missing on the session or on the waiter's role, or
			// is not "Y" on the role.
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.toString());
			sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale()));
			return new Result[] { sr };
		}
	}

	/**
	 * Finds the VAT for a cover-charge booking; the table's cover charge holds the id of a
	 * TableData row. Among that row's type's providers, a VOUCHERLOCAL provider is taken at once,
	 * and a VOUCHER provider only when its vtype is "GASTROTOKEN"; all others are passed over. The
	 * chosen provider's "vatnumber" param is parsed and the VAT is read by that number. A missing
	 * or non-numeric value, or no matching provider, returns null. On success the data's article
	 * name is set to the type's name.
	 */
	private Vat getVatFromCover(final ApplicationContext appctx, final TableHeader table, final TableData data, final FinanceType ft) {
		if (null == table.getCoverCharge()) {
			return null;
		} else {
			TableData td = TableDataDao.getInstance().read(appctx, table.getCoverCharge());
			FinancialServiceProvider sp = null;
			FinancialServiceProvider sp1 = null;
			for (FinancialServiceProvider sp2 : td.getFinanceType().getFinancialserviceProviders()) {
				sp = sp2;
				if (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
					sp1 = sp;
					break;
				} else if (sp.getType() == FinancialServiceProviderType.VOUCHER){
					try {
						if ("GASTROTOKEN".equals(sp.getParams().get("vtype"))) {
							sp1 = sp;
						}
						else {
							continue;
						}
					}
					catch(Exception e) {
						// An error while reading the provider's params is printed and that
						// provider is skipped.
						e.printStackTrace();
						continue;
					}
					break;
				}
			}
			if (sp1 == null) {
				return null;
			}
			try {
				int vatnr = Integer.parseInt(sp1.getParams().get("vatnumber"));
				data.setArticleName(ft.getName());
				return (Vat) VatDao.getInstance().readByNumber(appctx, vatnr);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/**
	 * Returns true as soon as one row of the table carries a captive supply finance type; rows
	 * with no finance type are skipped.
	 */
	private boolean hasCapitiveSupply(final ApplicationContext appctx, final TableHeader table) {
		TableData[] data = table.getData(appctx);
		table.getDataFromDB(appctx);
		for (TableData td : data) {
			if (td.getFinanceType() != null && td.getFinanceType().isCaptiveSupply()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Books the whole table balance as one finance row, using the given type, or cash when ft is
	 * null. With closeslip set, it then finalizes only this waiter's bookings on the session's
	 * table. Nothing happens if the context, session or table is null. Unlike doPayment, it runs
	 * no permission, balance or mixing checks.
	 */
	public void setTotal(final ApplicationContext appctx, final AmadeusSession session, final TableHeader table, final FinanceType ft,
			final FinanceExtendedInfo extInfo, final boolean closeslip) {
		if (appctx != null && session != null && table != null) {
			BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
			DataAccessObject salesarticledao = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"));
			DataAccessObject vatdao = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao"));
			// Here the article and VAT are read by number 0, whereas doPayment reads them by id 0.
			SalesArticle article = (SalesArticle) salesarticledao.readByNumber(appctx, 0);
			TableData data = bm.prepareBooking(appctx, table, session);
			FinanceType financeType = ft == null ? bm.getFinanceTypeCash(appctx) : ft;
			Vat vat = null;
			if (financeType.getNumber() == FinanceType.FINANCE_TYPE_COVER_CHARGE) {
				vat = getVatFromCover(appctx, table, data, ft);
			} else {
				vat = (Vat) vatdao.readByNumber(appctx, 0);
			}
			long pricePerUnit = bm.getBalance(appctx, table);
			long count = 1;
			// balance = 1 × clearing factor × table balance. A table balance of 4200 with a factor
			// of -1 books -4200, while the unit price stays 4200.
			long balance = count * financeType.getClearingFactor() * pricePerUnit;

			data.setFinanceType(financeType);
			data.setArticle(article);
			data.setMenuCard(session.getMenucard(appctx));
			data.setSite(session.getStandardSite());
			data.setSituation(session.getOverrideSite());
			data.setCount(1);
			data.setPricePerUnit(pricePerUnit);
			data.setBalance(balance);
			data.setVat(vat);
			bm.storeBooking(appctx, session, data, false);

			if (closeslip && session.getTable() != null) {
				ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
				tables.add(session.getTable());
				BookingManager bm1 = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
				bm1.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, false);
			}
		}
	}

	/**
	 * Books the open balance with a standard type: a subtotal row when the subtotal param is
	 * present, otherwise cash, or drawback when the balance is negative. The table checks match
	 * openFinance. After them come the PAYMENT_ALLOWED check and the subtotal rule; the bookings
	 * of all waiters are then finalized and the row is stored. A cash close whose type has a
	 * default document prints it.
	 */
	private Result[] closeFinance(final ApplicationContext appctx, final Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session != null && session.getWaiter() != null) {
			TableHeader table = session.getTable();

			if (table != null && table.getDocumentNumber() != 0 ) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
				return new Result[] { sr };
			}
			if (table == null) {
				if (session.isTableInputRequired()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
					sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
				else {
					BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
					if (session.useWaitersOwnTable() && session.isTableInputAllowed()) {
						// In this check the session must carry the parameter and the waiter role's
						// own value must be "Y".
						if (session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()) == null || !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()).getValue())) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "."));
							return new Result[] { sr };
						}
						table = bm.openTable(appctx, ".", session);
					}
					else {
						if (session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()) == null || !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()).getValue())) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), "*"));
							return new Result[] { sr };
						}
						table = bm.openTable(appctx, "*", session);
					}
					session.setTable(table);
					AmadeusSessionManager manager = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
					manager.saveSession(appctx, session);
				}
			}
			// Repeats the closed-table check, so a table opened just above is checked as well.
			if (table != null && table.getDocumentNumber() != 0 ) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale()));
				return new Result[] { sr };
			}

			if (session.getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) == null
					|| session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()) == null
					|| !"Y".equals(session.getWaiter().getWaiterRole().getParameter(ParameterDefinition.WaiterRolePermissions.PAYMENT_ALLOWED.name()).getValue())) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_NOT_ALLOWED.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_NOT_ALLOWED.getLongText(appctx.getLocale()));
				return new Result[] { sr };
			}

			// Any non-null value for subtotal selects a subtotal, and such a close skips the
			// subtotal requirement.
			boolean subtotal = command.getParams().get("subtotal") != null;
			if (!subtotal && "Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_SUBTOTAL_REQUIRED.name()))) {
				CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
				TableData[] tabledata = table.getData(appctx);
				ArrayList<TableDataRefImpl> alltd = cm.getAllTableDataRef(appctx, tabledata);
				long ftid = cm.lastFinanceSubTotalId(alltd);
				if (tabledata == null || tabledata.length == 0 || ftid != tabledata[tabledata.length - 1].getId()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_SUBTOTAL_NECESSARY.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_SUBTOTAL_NECESSARY.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
			}
			BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
			DataAccessObject salesarticledao = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao"));
			DataAccessObject vatdao = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao"));
			SalesArticle article = (SalesArticle) salesarticledao.readByNumber(appctx, 0);
			Vat vat = (Vat) vatdao.readByNumber(appctx, 0);

			Long sessionbalance = bm.getBalance(appctx, table);

			FinanceType financeType = null;
			long balance = sessionbalance;
			if (subtotal) {
				financeType = bm.getFinanceTypeSubTotal(appctx);
				// If the newest row is already a subtotal, nothing is booked: its id goes into
				// subtotalid and the negated balance is reported. For example, a balance of 3000
				// is shown as the converted value of -3000.
				TableData t = table.getlastData();
				if (t != null && t.getFinanceType().isSubTotal()) {
					command.getParams().put("subtotalid", t.getId());
					double amount = subtotal ? MathImpl.getInstance().convert(appctx, - sessionbalance) : MathImpl.getInstance().convert(appctx, balance);
					sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_OK.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
					sr.setParams(new Object[] { amount, financeType.getName() });
					return new Result[] { sr };
				}
				// A zero balance cannot be subtotaled.
				if (sessionbalance == 0) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
					sr.setParams(new Object[] { MathImpl.getInstance().convert(appctx, sessionbalance) });
					return new Result[] { sr };
				}
			}
			else {
				// A negative balance switches to the drawback type and flips its sign, so the row
				// books the positive amount: -2000 becomes 2000 under drawback.
				financeType = bm.getFinanceTypeCash(appctx);
				if (sessionbalance < 0) {
					financeType = bm.getFinanceTypeDrawback(appctx);
					sessionbalance = - sessionbalance;
				}

				// A missing cash or drawback type fails, with the balance as text.
				if (financeType == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), sessionbalance+""));
					sr.setParams(new Object[] { sessionbalance+"" });
					return new Result[] { sr };
				}
				if (!isMixedFinanceAllowed(appctx, table, financeType)) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MIXED_NOT_ALLOWED.getLongText(appctx.getLocale()));
					return new Result[] { sr };
				}
				// A zero balance closes nothing and fails with FINANCE_OPEN_BALANCE_ZERO.
				if (sessionbalance == 0) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_BALANCE_ZERO.getLongText(appctx.getLocale(), sessionbalance+""));
					sr.setParams(new Object[] { sessionbalance+"" });
					return new Result[] { sr };
				}
				if (sessionbalance < 0 && !financeType.isNegativeBalanceAllowed()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
					sr.setParams(new Object[] { MathImpl.getInstance().convert(appctx, sessionbalance) });
					return new Result[] { sr };
				}
				if (financeType.getMinimumSales() != 0L && sessionbalance < financeType.getMinimumSales()) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.toString());
					sr.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_MINIMUM_SALES.getLongText(appctx.getLocale(), MathImpl.getInstance().convert(appctx, sessionbalance)));
					sr.setParams(new Object[] { MathImpl.getInstance().convert(appctx, sessionbalance) });
					return new Result[] { sr };
				}
			}
			// The first flag passed to finalize is true only when the cash type has a default
			// document with a non-zero id.
			if (session.getTable() != null) {
				FinanceType ft = (FinanceType)FinanceTypeDao.getInstance().readByNumber(appctx, FinanceType.FINANCE_TYPE_CASH);
				ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
				tables.add(session.getTable());
				BookingManager bm1 = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
				bm1.finalizeBookingsForAllWaiters(appctx, session, tables, ft != null && ft.getDefaultDocument() != null && ft.getDefaultDocument().getId() != 0, false);
			}
			long count = 1;
			// balance = clearing factor × session balance, while the unit price keeps the session
			// balance itself.
			balance = financeType.getClearingFactor() * sessionbalance;

			TableData data = bm.prepareBooking(appctx, table, session);
			data.setFinanceType(financeType);
			data.setArticle(article);
			data.setMenuCard(session.getMenucard(appctx));
			data.setSite(session.getStandardSite());
			data.setSituation(session.getOverrideSite());
			data.setCount(1);
			data.setPricePerUnit(sessionbalance);
			data.setBalance(balance);
			data.setVat(vat);
			// The signature is calculated from the row as filled so far and stored on it before
			// the booking.
			data.setSignature(data.getCalculatedSignature());
			data.setArticleName(financeType.getName());
			// Drawback rows go through storeDrawBack and other rows through storeBooking; for a
			// subtotal, the id that storeBooking returns becomes subtotalid.
			if (financeType.isDrawBack()) {
				bm.storeDrawBack(appctx, session, table, data);
			} else {
				long tabledataid = bm.storeBooking(appctx, session, data, false);
				if (subtotal) {
					command.getParams().put("subtotalid", tabledataid);
				}
			}
			// The flush writes the new row before the document step reloads the table.
			appctx.getPersistencySession().flush();
			// Subtotals never print, even when their type has a default document.
			if (!subtotal && financeType.getDefaultDocument() != null ) {
				return new Result[] { printDefaultDocument(appctx, command, session, financeType, false) };
			}
			else {
				// A subtotal reports the negated session balance and cash reports the booked
				// balance, both converted.
				double amount = subtotal ? MathImpl.getInstance().convert(appctx, - sessionbalance) : MathImpl.getInstance().convert(appctx, balance);
				sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_OK.getLongText(appctx.getLocale(), amount, financeType.getName()));
				sr.setParams(new Object[] { amount, financeType.getName() });
				return new Result[] { sr };
			}
		}
		else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.FINANCE_CLOSE_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.FINANCE_CLOSE_INVALID_SESSION.getLongText(appctx.getLocale()));
			return new Result[] { sr };
		}
	}

	/**
	 * Prints the type's default document for the session's table and then leaves the table. The
	 * table is reloaded by id and refreshed, printed through BillCommandHandler, and removed from
	 * the session, which is then saved. The command itself is rewritten to TABLE OPEN with a null
	 * id, and the result carries TABLE_LIST_OK. session.getTable() must be non-null on entry.
	 */
	private SimpleResult printDefaultDocument(final ApplicationContext appctx, final Command command, final AmadeusSession session,
			final FinanceType financeType, final boolean doFlush) {
		// With doFlush set, the current transaction is committed and a new one begun before the
		// print.
		if (doFlush) {
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().beginTransaction();
		}
		TableHeader tbl = BookingManagerImpl.getInstance().getTable(appctx, session.getTable().getId());
		// The refresh loads the table's persisted state, so the document reflects the rows just
		// stored.
		appctx.getPersistencySession().refresh(tbl);
		((BillCommandHandler)BillCommandHandler.getInstance()).print(appctx, session, tbl, financeType.getDefaultDocument(), false);
		if (session.getTable() != null) {
			session.setTable(null);
			AmadeusSessionManager manager = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
			manager.saveSession(appctx, session);
		}
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, Subjects.TABLE, Actions.OPEN);
		sr.setAmadeusCode(CodeDefinition.TABLE_LIST_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_LIST_OK.getLongText(appctx.getLocale()));
		// A protected station gets the waiter id and the team id, the latter null when the waiter
		// has no team; other stations get two nulls.
		if (session.isProtectedStation()) {
			sr.setParams(new Object[] { session.getWaiter().getId(),
					session.getWaiter().getTeam() != null ? session.getWaiter().getTeam().getId() : null});
		} else {
			sr.setParams(new Object[] { null, null});
		}
		((SimpleCommand) command).setAction(Actions.OPEN);
		((SimpleCommand) command).setSubject(Subjects.TABLE);
		((SimpleCommand) command).setId(null);
		return sr;
	}

	/**
	 * Releases a session locked by a pending provider transaction when the CANCEL command's id
	 * equals the transaction id as text, such as "234567890". A session with no transaction id, or
	 * with a different id, fails with FINANCE_ABORT_INVALID_INPUT. The cleared id is set on the
	 * session object only; this method makes no save.
	 */
	private Result[] abortFinance(final ApplicationContext appctx, final Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session != null && session.getWaiter() != null) {
			// Frees the lock only when the id matches the pending transaction. A session without
			// one gets the invalid-input answer.
			if (session.getTransactionId() != null && command.getId().equals(session.getTransactionId().toString())) {
				ApplicationController.getInstance().getEasyLogger().info("FINANCE", "Session free id= " + session.getTransactionId(),null);
				session.setTransactionId(null);
				sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_OK.getLongText(appctx.getLocale(), command.getId()));
				sr.setParams(new Object[] { command.getId() });
				return new Result[] { sr };
			} else {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_INVALID_INPUT.toString());
				sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_INVALID_INPUT.getLongText(appctx.getLocale(), command.getId()));
				sr.setParams(new Object[] { command.getId() });
				return new Result[] { sr };
			}
		}
		else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.FINANCE_ABORT_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.FINANCE_ABORT_INVALID_SESSION.getLongText(appctx.getLocale()));
			return new Result[] { sr };
		}
	}

	/**
	 * Moves article positions from one finance type to another; data defaults to the table's rows.
	 * For each compressed article position whose main row has fromft's id, the count stored in
	 * data is compared with the compressed count. Equal counts rewrite the position through
	 * updateFinanceType with event number 0. Unequal counts shrink the original to the difference
	 * with updateCount and store the rest with toft through insertFinanceType. Nothing happens if
	 * any argument except data is null or the session has no table; otherwise the table is saved
	 * and flushed at the end.
	 */
	public void swapFinanceType(final ApplicationContext appctx, final AmadeusSession session, final FinanceType fromft, final FinanceType toft, TableData[] data) {
		if (appctx != null && session != null && session.getTable() != null && fromft != null && toft != null) {
			CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
			if (data == null) {
				data = session.getTable().getData(appctx);
			}
			ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, data);
			BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
			int eventnr = 0;
			for (TableDataRefImpl tdref : dataref) {
				if (tdref.isArticle()) {
					if (tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType().getId() == fromft.getId()) {
						TableData orgtd = bm.getTableDataById(data, tdref.getMainTableData().getId());
						// Example: a stored count of 5 against a compressed count of 3 gives diff
						// 2, so 2 stay on the old row and the 3 are stored with the new type.
						long diff = orgtd.getCount() - tdref.getMainTableData().getCount();
						if (diff == 0L) {
							updateFinanceType(appctx, tdref, toft, session, 0);
						}
						else {
							updateCount(appctx, tdref, diff);
							insertFinanceType(appctx, session, tdref, toft);
						}
					}
				}
			}
			appctx.getPersistencySession().save(session.getTable());
			appctx.getPersistencySession().flush();
		}
	}

	/**
	 * Moves the table's positions from fromft to toft one at a time by way of the array overload,
	 * skipping positions whose references already carry a captive supply balance. When justdohb is
	 * false and the stored count differs from the compressed one, the position is first split. A
	 * clone with the compressed count is stored, the original keeps the rest, and only the clone's
	 * rows are swapped.
	 */
	public void swapFinanceType(final ApplicationContext appctx, final AmadeusSession session, final FinanceType fromft, final FinanceType toft, final boolean justdohb) {
		TableData[] datas = session.getTable().getData(appctx);
		CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
		BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
		ArrayList<TableDataRefImpl> dataref = cm.getAllTableDataRef(appctx, datas);

		for (TableDataRefImpl td : dataref) {
			// skip positions whose references already carry a captive supply balance
			if (td.getRefTableData() == null || !(td.getRefTableData() != null &&
					td.getRefTableData().stream().mapToLong(a -> a.getCaptiveSupplyfinanceType() != null?a.getBalance():0L).sum() != 0L)) {
				// The stored row is read again so that its count can be compared with the
				// compressed one.
				TableData orgdatadb = TableDataDao.getInstance().read(appctx, td.getMainTableData().getId());
				long orgcount = td.getMainTableData().getCount();
				long updatecount = td.getMainTableData().getCount();
				long newcount = td.getMainTableData().getCount() + 0;
				TableData[] tabledata = session.getTable().getData(appctx);
				// Example: a stored count of 5 and a compressed count of 2 store a clone with
				// count 2 and leave 3 on the original.
				if (orgdatadb.getCount() != orgcount && !justdohb) {
					if (orgdatadb.getCount() != orgcount) {
						long insertcount = updatecount;
						updatecount = orgdatadb.getCount() - updatecount;
						TableDataRefImpl tdinsert = td.clone();
						tdinsert.setCount(appctx, insertcount);
						// The clone's balance is count × clearing factor × unit price, for example
						// 2 × 1 × 450 = 900.
						tdinsert.getMainTableData().setBalance(insertcount
								* tdinsert.getMainTableData().getFinanceType().getClearingFactor()
								* td.getMainTableData().getPricePerUnit());
						long id = -1L;
						if (tdinsert.getMainTableData() != null) {
							id = tdinsert.getMainTableData().getId();
							bm.storeBookingInternal(appctx, session, tdinsert, false, true);
						}

						// orginal updaten
						td.getMainTableData().setCount(updatecount);
						// The amount is the count times 1000000, so a count of 3 gives 3000000.
						// References get the same count and amount, with a balance from their own
						// factor and price.
						td.getMainTableData().setAmount(updatecount * 1000000L);
						td.getMainTableData()
								.setBalance(updatecount * td.getMainTableData().getFinanceType().getClearingFactor()
										* td.getMainTableData().getPricePerUnit());

						if (td.getRefTableData() != null) {
							for (TableData r : td.getRefTableData()) {
								r.setCount(updatecount);
								r.setAmount(updatecount * 1000000L);
								r.setBalance(updatecount * r.getFinanceType().getClearingFactor() * r.getPricePerUnit());
							}
						}
						// updateBooking receives the table's rows as read before the split.
						bm.updateBooking(appctx, tabledata, td);

						List<TableData> data = new ArrayList<TableData>();

						// insert
						data = new ArrayList<TableData>();

						data.add(tdinsert.getMainTableData());
						if (tdinsert.getRefTableData() != null) {
							data.addAll(tdinsert.getRefTableData());
						}
						if (data != null && data.size() > 0) {
							swapFinanceType(appctx, session, fromft, toft, data.toArray(new TableData[data.size()]));
						}
					}
				}
				else {
					// Without a split, the position's main row and its references are swapped
					// unchanged.
					List<TableData> data = new ArrayList<TableData>();

					data = new ArrayList<TableData>();
					data.add(td.getMainTableData());
					if (td.getRefTableData() != null) {
						data.addAll(td.getRefTableData());
					}
					if (data != null && data.size() > 0) {
						swapFinanceType(appctx, session, fromft, toft, data.toArray(new TableData[data.size()]));
					}
				}
			}
		}
	}

	/**
	 * Turns a sales position into a correction row for the new type's clearing percentage. A
	 * percentage p gives the factor (100 - p) / 100, and the row's balance becomes the difference
	 * between the scaled balance and the old one. It returns without changes in four cases: a
	 * non-sales row, a zero difference on a non-menu, a price whose isRabattable is false, or
	 * references already carrying a captive supply balance. References are then handled the same
	 * way one by one.
	 */
	private void updateFinanceType(final ApplicationContext appctx, final TableDataRefImpl tdref, final FinanceType ft, final AmadeusSession session, final int enumber) {
		// den prozentsatz vom vorgang holen
		double faktor = MathImpl.getInstance().convert(appctx, ft.getClearingRelative());
		if (!tdref.getMainTableData().getFinanceType().isSales()) {
			return;
		}
		// With a clearing percentage of 20, the factor is 0.8.
		double tmpfaktor = (100D - faktor) / 100D;
		int clearfactor = tdref.getMainTableData().getArticle().getFinanceType().getClearingFactor();
		long amount = MathImpl.getInstance()
				.convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getAmount()) * tmpfaktor);
		// Example: if MathImpl round-trips the value, a balance of 1000 with factor 0.8 and
		// clearing factor 1 gives 800, and the row stores 800 - 1000 = -200.
		long balance = MathImpl.getInstance()
				.convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getBalance()) * tmpfaktor * clearfactor);
		// wenn es sich um ein menu handelt, dann muss auch CourseUnitPricePrint sich aendern
		boolean isMenu = tdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION;
		if (balance - tdref.getMainTableData().getBalance() == 0 && !isMenu) {
			return;
		}
		SalesArticlePrice pr = tdref.getMainTableData().getArticle().getPriceWithFallback(session, tdref.getMainTableData().getMenuCard().getId(),
				tdref.getMainTableData().getSituation().getId());
		//checkTableDataArticleRabattable
		if (!pr.isRabattable()) {
			return;
		}

		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");

		// references already carrying a captive supply balance are left unchanged
		if (tdref.getRefTableData() != null && tdref.getRefTableData() != null &&
				tdref.getRefTableData().stream().mapToLong(a -> a.getCaptiveSupplyfinanceType() != null?a.getBalance():0L).sum() != 0L) {
				return;
		}
		// The row's own id, read before any change, becomes its reference id below.
		long refid = tdref.getMainTableData().getId();
		tdref.getMainTableData().setArticleName(ft.getName());
		tdref.getMainTableData().setArticleName(ft.getName());
		if (isMenu) {
			long mb = MathImpl.getInstance()
				.convert(appctx,
						MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getCourseUnitPricePrint()) * tmpfaktor * clearfactor);
			tdref.getMainTableData().setCourseUnitPricePrint(mb - tdref.getMainTableData().getCourseUnitPricePrint());
		}

		tdref.getMainTableData().setBalance(balance - tdref.getMainTableData().getBalance());
		// Integer division: a balance of -200 over a count of 3 gives -66.
		tdref.getMainTableData().setPricePerUnit(tdref.getMainTableData().getBalance() / tdref.getMainTableData().getCount());

		tdref.getMainTableData().setReferenceId(refid);
		tdref.getMainTableData().setSignature(tdref.getCalculatedSignature());

		// The captive supply type marks the row; references that carry one are skipped on later
		// passes.
		tdref.getMainTableData().setCaptiveSupplyfinanceType(ft);
		tdref.getMainTableData().setEventNumber(enumber);
		tdref.getMainTableData().setSortOrder(tdref.getMainTableData().getSortOrder());
		tdref.getMainTableData().setWaiter(session.getWaiter(), session.getWaiter().getPerson(appctx));
		// Without a master waiter, the waiter and person read with id 0 are set in its place.
		if (session.getMasterWaiter() != null) {
			tdref.getMainTableData().setMasterWaiter(session.getMasterWaiter(),
					session.getMasterWaiter().getPerson(appctx));
		} else {
			tdref.getMainTableData().setMasterWaiter((Waiter) WaiterDao.getInstance().read(appctx, 0),
					(NaturalPerson) NaturalPersonDao.getInstance().read(appctx, 0));
		}
		tdref.getMainTableData().setBookDateTime(new Date());
		// A row that is already provision-free stays so; otherwise it becomes provision-free when
		// the new type is not provisionable. References take the same value.
		boolean provfree = tdref.getMainTableData().isProvisionFree() ? true : !ft.isProvisionAble();
		tdref.getMainTableData().setProvisionFree(provfree);

		bm.storeBookingInternal(appctx, session, tdref.getMainTableData(), false);

		// update refs
		for (TableData td : tdref.getRefTableData()) {
			// A reference is skipped when it has no count or no article, already carries a captive
			// supply type, has a price whose isRabattable is false, or would not change. Each
			// reference uses its own article's clearing factor.
			if (td.getCount() == 0L || td.getArticle() == null) {
				continue;
			}
			if (td.getCaptiveSupplyfinanceType() != null) {
				continue;
			}
			SalesArticlePrice prt = td.getArticle().getPriceWithFallback(session, td.getMenuCard().getId(),
					td.getSituation().getId());
			//checkTableDataArticleRabattable
			if (!prt.isRabattable()) {
				continue;
			}
			int clearfactor1 = td.getArticle().getFinanceType().getClearingFactor();
			long tdbalance = MathImpl.getInstance()
				.convert(appctx,
						MathImpl.getInstance().convert(appctx, td.getBalance()) * tmpfaktor * clearfactor1);

			if (tdbalance - td.getBalance() == 0) {
				continue;
			}
			if (isMenu) {
				long mb = MathImpl.getInstance()
					.convert(appctx,
						MathImpl.getInstance().convert(appctx, td.getCourseUnitPricePrint()) * tmpfaktor * clearfactor1);
				td.setCourseUnitPricePrint(mb - td.getCourseUnitPricePrint());
			}
			td.setArticleName(ft.getName());
			td.setCaptiveSupplyfinanceType(ft);
			td.setReferenceId(refid);
			td.setBalance(tdbalance - td.getBalance());
			// The same integer division applies to each reference's unit price.
			td.setPricePerUnit(td.getBalance() / td.getCount());
			td.setSignature(td.getCalculatedSignature());
			td.setEventNumber(enumber);
			td.setWaiter(session.getWaiter(), session.getWaiter().getPerson(appctx));
			if (session.getMasterWaiter() != null) {
				td.setMasterWaiter(session.getMasterWaiter(), session.getMasterWaiter().getPerson(appctx));
			} else {
				td.setMasterWaiter((Waiter) WaiterDao.getInstance().read(appctx, 0),
						(NaturalPerson) NaturalPersonDao.getInstance().read(appctx, 0));
			}
			td.setProvisionFree(provfree);
			td.setBookDateTime(new Date());
			bm.storeBookingInternal(appctx, session, td, false);
		}
	}

	/**
	 * Shrinks a position to diff units. Its amount and balance are scaled by diff over the current
	 * count and written with native UPDATE statements limited to the organization. Example: a
	 * count of 5 and a diff of 2 give a factor of 0.4, so a balance of 1000 becomes 400 and the
	 * count becomes 2. The in-memory TableData objects are left as they were by this method.
	 */
	private void updateCount(final ApplicationContext appctx, final TableDataRefImpl tdref, final long diff) {
		double countfactor = (double)diff/tdref.getMainTableData().getCount();
		long amount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getAmount()) * countfactor );
		long balance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx, tdref.getMainTableData().getBalance()) * countfactor );
		appctx.getPersistencySession().createNativeQuery(
				"UPDATE TableData SET count = :count, amount = :amount, balance = :balance WHERE organization_id = :orgid AND id = :id")
				.setParameter("orgid", appctx.getOrganizationId())
				.setParameter("id", tdref.getMainTableData().getId())
				.setParameter("count", diff)
				.setParameter("amount", amount)
				.setParameter("balance", balance)
				.executeUpdate();
		// Each reference's count, amount and balance are scaled by the same factor, the count
		// going through the same MathImpl round trip as the money values.
		for (TableData td : tdref.getRefTableData()) {
			long tdcount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx,td.getCount()) * countfactor);
			long tdamount = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx,td.getAmount()) * countfactor);
			long tdbalance = MathImpl.getInstance().convert(appctx, MathImpl.getInstance().convert(appctx,td.getBalance()) * countfactor);
			appctx.getPersistencySession().createNativeQuery(
					"UPDATE TableData SET count = :count, amount = :amount, balance = :balance WHERE organization_id = :orgid AND id = :id")
					.setParameter("orgid", appctx.getOrganizationId())
					.setParameter("id", td.getId())
					.setParameter("count", tdcount)
					.setParameter("amount", tdamount)
					.setParameter("balance", tdbalance)
					.executeUpdate();
		}
	}

	/**
	 * Gives the position and every reference the new type and stores them through the
	 * table-data-ref overload of storeBooking; tdref keeps the count from the compression.
	 */
	private void insertFinanceType(final ApplicationContext appctx, final AmadeusSession session, final TableDataRefImpl tdref, final FinanceType ft) {
		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
		tdref.getMainTableData().setFinanceType(ft);
		for (TableData td : tdref.getRefTableData()) {
			td.setFinanceType(ft);
		}
		bm.storeBooking(appctx, session, tdref);
	}

	/**
	 * Returns true only when RKSV is active, the table has exactly one row, that row's name starts
	 * with "RKSV_", and a sales article with that name exists. doPayment uses it to let such a
	 * table pass with a zero balance.
	 */
	private Boolean isRKSVandRKSVarticle(final ApplicationContext appctx, final TableHeader tableHeader){
		Boolean rv = false;
		MasterDataManagerImpl mdm = (MasterDataManagerImpl) MasterDataManagerImpl.getInstance();
		if (mdm.getRKSVactive(appctx)) {
			TableData[] tableData = tableHeader.getData(appctx);
			if (tableData.length == 1) {
				String tableDataArticleName = tableData[0].getArticleName();
				if (tableDataArticleName.startsWith("RKSV_")){
					SalesArticle rksvArticle = (SalesArticle) SalesArticleDao.getInstance().readByName(appctx, tableDataArticleName);
					if (rksvArticle != null) {
						return true;
					}
				}
			}
		}
		return rv;
	}

}

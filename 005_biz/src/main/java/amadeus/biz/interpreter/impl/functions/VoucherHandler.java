/*
 * Drives the multi-step voucher dialogs of a command interpreter: paying with a voucher, topping
 * one up, querying its balance or articles, and creating one. The dialog methods read positional
 * parameters p1, p2 and so on from the Command. Whenever the next one is missing, they return a
 * SUCCESS result whose params carry a function-list Section. That Section holds an action string
 * that repeats the values already given and ends in #INPUT, so the next call arrives with one more
 * parameter filled. p1 is the finance type number: when it is absent, showVochers either offers
 * the matching voucher finance types or, if just one matches, writes it into the command and lets
 * the caller continue. Once every parameter is present, the method returns an entry whose plain
 * action is a FINANCE ... AMOUNT ... ID ... CODE line, except getVoucherInfo, which answers
 * directly with a balance or an article list.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherLocalSP;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.GastroToken;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One shared instance serves all callers. Apart from that instance and the object factory the
 * class has no fields, so everything a dialog needs between steps travels in the Command's
 * parameter map.
 */
public class VoucherHandler {

	/**
	 * Created eagerly when the class is loaded; the private constructor leaves getInstance as the
	 * only way to reach it.
	 */
	private static final VoucherHandler INSTANCE = new VoucherHandler();

	private VoucherHandler() {

	}

	public static VoucherHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * An instance field, so it is assigned while the constructor for INSTANCE runs, even though it
	 * is declared below that static field.
	 */
	private final ConvenienceObjectFactory	factory		= ConvenienceObjectFactory.INSTANCE;

	/**
	 * Chooses a finance type for parameter parname. It keeps the voucher finance types whose
	 * clearing factor equals clearingfactor and counts each provider that matches onlythis, or any
	 * VOUCHERLOCAL, VOUCHER or MACX provider when onlythis is null. No match gives a
	 * VOUCHER_NOTAVAILABLE failure and more than one gives a list of choices. Exactly one match
	 * writes the type number into parname and returns null, which callers read as "carry on, the
	 * parameter is now set". The count is per provider, so one type with two matching providers
	 * already yields two entries with the same name.
	 */
	@SuppressWarnings({ "unchecked" })
	private Result showVochers(ApplicationContext appctx, Command command, String functNbr, int clearingfactor, FinancialServiceProviderType onlythis, String amount, String parname) {
		int sum = 0;
		FinanceType ftype = null;
		// Null comes back only when the finance type DAO returns null; it is handled here like an
		// empty list.
		List<FinanceType> vouchers = getAllVoucherInterfaces(appctx);
		if (vouchers == null || vouchers.size() == 0) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.VOUCHER_NOTAVAILABLE.toString());
			sr.setAmadeusMessage(CodeDefinition.VOUCHER_NOTAVAILABLE.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {});
			return sr;
		}

		// A null return lets the caller continue with an unset p1, whose parse then ends in an
		// invalid-parameter failure.
		if (vouchers == null || vouchers.get(0).getFinancialserviceProviders() == null) {
			return null;
		}
		List<Section> functionListDetails = new ArrayList<>();
		for (FinanceType ft : vouchers) {
			if (ft.getClearingFactor() == clearingfactor) {
				for (FinancialServiceProvider sp : ft.getFinancialserviceProviders()) {
					if ((onlythis != null && sp.getType() == onlythis) || (onlythis == null && (sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL || sp.getType() == FinancialServiceProviderType.VOUCHER || sp.getType() == FinancialServiceProviderType.MACX))) {
						// ftype ends up as the last matching type; it is only read when exactly
						// one provider matched, so it is then that provider's type.
						ftype = ft;
						sum++;
						Section functionListDetail = factory.createSection();
						functionListDetails.add(functionListDetail);
						// The amount is appended to the type number without a space. Every caller
						// in this class passes "", so for functNbr 702 and type 4 the action is
						// "702 4", which re-enters the dialog with p1 set to 4.
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetail).functionNumber(functNbr + " #INPUT#").functionName(ft.getName()).withAction(functNbr + " " + amount + ft.getNumber());
					}
				}
			}
		}

		switch (sum) {
			case 0:
				SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.VOUCHER_NOTAVAILABLE.toString());
				sr.setAmadeusMessage(CodeDefinition.VOUCHER_NOTAVAILABLE.getLongText(appctx.getLocale()));
				sr.setParams(new Object[] {});
				return sr;
			case 1:
				// The caller parses p1 right after this returns, so the number written here is
				// what it reads. The "ftype" entry holds the type's toString form, not its number.
				command.getParams().put(parname, "" + ftype.getNumber());
				command.getParams().put("ftype", "" + ftype);
				break;
			// Two or more matches: the whole list of sections goes back as the third param, so the
			// client can offer one choice per matching provider.
			default:
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[] { functNbr, "okay", functionListDetails });
				return result;
		}

		// Reached only from case 1; a null here means p1 was filled in.
		return null;

	}

	/**
	 * Reports a voucher's state in two steps: p1 is the finance type (any clearing factor, via -1)
	 * and p2 is the voucher number. A session is required, but no waiter or open table. When the
	 * type has a VOUCHERLOCAL provider and the number belongs to an article voucher, the reply
	 * lists its articles. Otherwise the type's service provider is asked for the available amount,
	 * which is formatted with the decimal format from the master data.
	 */
	@SuppressWarnings("unchecked")
	public Result[] getVoucherInfo(ApplicationContext appctx, Command command, String functNbr) {
		try {
			// Only checks that functNbr is numeric; the value itself is discarded. A non-number
			// gets FUNCTION_NUMBER_UNKNOWN before anything else is read.
			new Integer(functNbr).intValue();
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		// The session is stored in the context under this key; without it no step of the dialog
		// runs.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (session.getTable() != null && session.getTable().getCardId() != null) {
		}

		int ftnumber = 0;
		// Only a missing p1 triggers the type selection; a p1 sent by the client is taken as given
		// and validated by the parse below.
		if (command.getParams().get("p1") == null) {
			Result result = showVochers(appctx, command, functNbr, -1, null, "", "p1");
			if (result != null) {
				return new Result[] { result };
			}
		}
		try {
			// A p1 that is still unset also lands in the catch, because the Integer constructor
			// rejects null with a NumberFormatException.
			ftnumber = new Integer((String) command.getParams().get("p1"));
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		// Asks for the voucher number. For functNbr 702 and type 4 the action is "702 4 #INPUT",
		// so the answer arrives as p2.
		if (command.getParams().get("p2") == null) {

			Section fuctionListDetails = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(fuctionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Kartennummer eingeben").withAction(functNbr + " " + ftnumber + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", fuctionListDetails });
			return new Result[] { result };
		}

		String vouchernumber = (String) command.getParams().get("p2");

		// The booking service is looked up by its simple class name, and the provider that handles
		// the finance type comes from the finance coordinator.
		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, BookingManager.class.getSimpleName());
		FinanceType financeType = bm.getFinanceType(appctx, ftnumber);
		ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
		Map<String, Object> params = new HashMap<String, Object>();
		// The provider receives the voucher number under accountId and, for the balance query, the
		// table added further down.
		params.put("accountId", vouchernumber);

		// A type without a provider is answered as an unknown function number.
		if (sp == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		boolean isArticleVoucher = false;
		// Only VOUCHERLOCAL providers trigger the article lookup. The lookup depends on the
		// voucher number alone, so its answer is the same for every such provider, and the loop
		// stops at the first true.
		if (financeType != null) {
			Collection<FinancialServiceProvider> sps = financeType.getFinancialserviceProviders();
			for (FinancialServiceProvider fp : sps) {
				if (fp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
					isArticleVoucher = checkisArticle(appctx, vouchernumber);
					if (isArticleVoucher) {
						break;
					}
				}
			}
		}
		if (isArticleVoucher) {
			try {
				// An empty list is turned into null, so both cases produce the "Keine Artikel"
				// text in the message and the params.
				List<String> ret = VoucherLocalSPImpl.getInstance().getVoucherInfo4ArikleVouchers(appctx, vouchernumber);
				if (ret != null) {
					if (ret.size() == 0) {
						ret = null;
					}
				}
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.VOUCHER_GETBALANCE.toString());
				result.setAmadeusMessage(CodeDefinition.VOUCHER_GETBALANCE.getLongText(appctx.getLocale(), new Object[] { vouchernumber, (ret == null ? "Keine Artikel" : ret) }));
				result.setParams(new Object[] { vouchernumber, (ret == null ? "Keine Artikel" : ret) });
				return new Result[] { result };
			} catch (AmadeusConfigurationException | NullPointerException e) {
				SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.VOUCHER_SERVERERROR.toString());
				result.setAmadeusMessage(CodeDefinition.VOUCHER_SERVERERROR.getLongText(appctx.getLocale(), new Object[] { e.getMessage() }));
				result.setParams(new Object[] { e.getMessage() });
				return new Result[] { result };
			}
		}

		DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);

		// The table may be null here, since this method checks only the session.
		params.put("table", session.getTable());
		Double availableAmount = sp.getAvailableAmount(appctx, vouchernumber, params);
		// A null amount means the provider gave no balance; the reply then names the voucher
		// number.
		if (availableAmount == null) {
			SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.VOUCHER_SERVERERROR.toString());
			result.setAmadeusMessage(CodeDefinition.VOUCHER_SERVERERROR.getLongText(appctx.getLocale(), new Object[] { vouchernumber }));
			result.setParams(new Object[] { vouchernumber });
			return new Result[] { result };
		}
		SimpleResult result = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.VOUCHER_GETBALANCE.toString());
		// Message and params get the same formatted string, so both show identical text.
		result.setAmadeusMessage(CodeDefinition.VOUCHER_GETBALANCE.getLongText(appctx.getLocale(), new Object[] { vouchernumber, df.format(availableAmount) }));
		result.setParams(new Object[] { vouchernumber, df.format(availableAmount) });
		return new Result[] { result };

	}

	/**
	 * Top-up dialog: p1 is the finance type (clearing factor 1 only), p2 the voucher number, p3 a
	 * code, p4 the amount and p5 the sales article. It needs a session, a logged-in waiter and an
	 * open table. For provider types that do not use codes, p3 is set to "none" without asking,
	 * and article vouchers are refused. The final entry shows the formatted amount and carries the
	 * FINANCE line built from the collected values.
	 */
	@SuppressWarnings("unchecked")
	public Result[] executeVoucherAddAmount(ApplicationContext appctx, Command command, String functNbr) {
		try {
			new Integer(functNbr).intValue();
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		// Checked before the table, so with neither a waiter nor a table the client sees only the
		// waiter error.
		if (session.getWaiter() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		if (session.getTable() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
			result.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		int ftnumber = 0;
		double amount = 0;
		String amountstr = null;
		String vouchernumber = "";
		String code = "";
		if (command.getParams().get("p1") == null) {
			// Clearing factor 1 limits the choice to types with that factor, unlike the -1 used by
			// getVoucherInfo and executeVoucher.
			Result result = showVochers(appctx, command, functNbr, 1, null, "", "p1");
			if (result != null) {
				return new Result[] { result };
			}
		}
		if (ftnumber == 0)
			try {
				ftnumber = new Integer((String) command.getParams().get("p1"));
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
			}

		// Card number prompt; its action already contains the chosen type.
		if (command.getParams().get("p2") == null) {

			Section functionListDetail = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetail).functionNumber(functNbr + " #INPUT#").functionName("Kartennummer eingeben").withAction(functNbr + " " + ftnumber + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetail });
			return new Result[] { result };
		}

		vouchernumber = (String) command.getParams().get("p2");

		// If no finance type has this number, the loop is skipped and the code must come from the
		// client as p3.
		FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, ftnumber);
		if (ft != null) {
			Collection<FinancialServiceProvider> sps = ft.getFinancialserviceProviders();
			for (FinancialServiceProvider fp : sps) {
				// Article vouchers cannot be topped up. The check runs before p3 is forced, so
				// such a number is rejected at this step.
				if (fp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
					if (checkisArticle(appctx, vouchernumber)) {
						Result singleResult = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
						singleResult.setAmadeusCode(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.toString());
						singleResult.setAmadeusMessage(CodeDefinition.FINANCE_OPEN_INVALID_INPUT.getLongText(appctx.getLocale(), "ArtikelVoucher"));
						singleResult.setParams(new Object[] { "ArtikelVoucher" });
						return new Result[] { singleResult };
					}
					// put overwrites any p3 the client sent, so for these providers a code given
					// by hand is replaced with "none".
					command.getParams().put("p3", "none");
				} else if (fp.getType() == FinancialServiceProviderType.VOUCHER) {
					// The vtype parameter is compared case-sensitively here, while createVoucher
					// compares it ignoring case.
					if ("GASTROTOKEN".equals(fp.getParams().get("vtype"))) {
						command.getParams().put("p3", "none");
					}
					if ("PCCADDIE".equals(fp.getParams().get("vtype"))) {
						command.getParams().put("p3", "none");
					}
				}

			}
		}
		// Code prompt; the action repeats the type and the voucher number, e.g. "701 5 ABC #INPUT"
		// for functNbr 701, type 5 and voucher ABC.
		if (command.getParams().get("p3") == null) {

			Section functionListDetails = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Code eingeben").withAction(functNbr + " " + ftnumber + " " + vouchernumber + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}
		code = (String) command.getParams().get("p3");

		// Amount prompt, carrying the four values collected so far.
		if (command.getParams().get("p4") == null) {

			Section functionListDetails = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Betrag eingeben").withAction(functNbr + " " + ftnumber + " " + vouchernumber + " " + code + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}
		// The raw text is kept for the action string; the parsed value is only used for the range
		// check and the formatted display name.
		amountstr = (String) command.getParams().get("p4");
		try {
			amount = new Double((String) command.getParams().get("p4"));
			// Zero and negative amounts are refused with VOUCHER_BALANCE_ZERO.
			if (amount <= 0.0) {
				SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.VOUCHER_BALANCE_ZERO.toString());
				sr.setAmadeusMessage(CodeDefinition.VOUCHER_BALANCE_ZERO.getLongText(appctx.getLocale()));
				sr.setParams(new Object[] {});
				return new Result[] { sr };
			}
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale(), "Betrag"));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		Integer artnr = null;
		List<List<Object>> articles = new ArrayList<>();
		if (command.getParams().get("p5") == null) {
			// Looks up the sales articles bound to this finance type within the same organization;
			// only the type number, an integer, is spliced into the SQL.
			String sql = "SELECT salesarticles.number, salesarticles.name " + "FROM SalesArticles salesarticles " + "INNER JOIN FinanceTypes financetypes " + "ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) " + "WHERE (financetypes.number = " + ft.getNumber() + ");";
			List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
			// Only the first two columns, number and name, are copied into each article entry.
			for (List<Object> row : data) {
				List<Object> article = new ArrayList<Object>();
				articles.add(article);
				article.add(row.get(0));
				article.add(row.get(1));
			}

			// Several articles: one entry per article, each action appending that article number
			// as p5, such as "701 5 ABC none 20 12 #INPUT" for article 12.
			if (articles.size() > 1) {
				List<Section> sections = new ArrayList<>();
				for (List<Object> art : articles) {
					Section functionListDetails = factory.createSection();
					sections.add(functionListDetails);
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName((String) art.get(1)).withAction(functNbr + " " + ftnumber + " " + vouchernumber + " " + code + " " + amountstr + " " + art.get(0) + " #INPUT");
				}
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[] { functNbr, "okay", sections });
				return new Result[] { result };
			}
		} else {
			String ar = (String) command.getParams().get("p5");
			// The article number must be numeric; nothing here catches the NumberFormatException
			// that a non-numeric p5 raises.
			artnr = new Integer(ar);
		}
		// A single article is used without asking; with none, artnr stays null and the ARTICLE
		// part is left off the final line.
		if (artnr == null) {
			if (articles.size() == 1) {
				// The cast relies on the query returning the article number as an Integer.
				artnr = (Integer) articles.get(0).get(0);
			}
		}

		DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		// For type 5, amount "20", voucher ABC, code none and article 12, this gives "FINANCE 5
		// AMOUNT 20 ID ABC CODE none ARTICLE 12".
		String ret = "FINANCE " + ftnumber + " AMOUNT " + amountstr + " ID " + vouchernumber + " CODE " + code + (artnr != null ? (" ARTICLE " + artnr.toString()) : "");
		Section functionListDetails = factory.createSection();
		// withActionPlain takes the line as it is, padded with a space on each side, instead of
		// the function-number form that the prompts use.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName(df.format(amount) + " Gutschein aufladen").withActionPlain(" " + ret + " ");

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[] { functNbr, "okay", functionListDetails });
		return new Result[] { result };

	}

	/**
	 * Tells whether a voucher number names an article voucher of the current organization. It
	 * counts VouchersLocal rows with that name and type ARTICLE, and any count above zero means
	 * true; a null count is treated as zero.
	 */
	private boolean checkisArticle(ApplicationContext appctx, String vouchernumber) {
		// quotes are doubled so the voucher number stays inside the SQL string literal
		String sql = "SELECT COUNT(*) FROM VouchersLocal voucherslocal WHERE (voucherslocal.name = '" + StringUtils.replace(vouchernumber, "'", "''") + "') AND voucherslocal.type = 'ARTICLE' AND (voucherslocal.organization_id = " + appctx.getOrganizationId() + ")";
		// The cast expects the database to return the COUNT as a BigInteger.
		BigInteger result = (BigInteger) appctx.getPersistencySession().createNativeQuery(sql).uniqueResult();
		if (result == null || result.longValue() == 0l) {
			return false;
		}
		return true;
	}

	/**
	 * Pay or top-up dialog shared by function numbers 700 and 701: p1 is the finance type (any
	 * clearing factor), p2 the amount, p3 the voucher number and p4 a code. A session, a waiter
	 * and an open table are required. For VOUCHERLOCAL and MACX providers, and for VOUCHER
	 * providers of vtype GASTROTOKEN or PCCADDIE, the code is set to "none" without asking. The
	 * final entry carries the FINANCE line, with the AMOUNT part dropped when the amount is zero.
	 */
	@SuppressWarnings("unchecked")
	public Result[] executeVoucher(ApplicationContext appctx, Command command, String functNbr) {
		int funcNr;
		try {
			// funcNr is kept because the final step picks the display name by function number.
			funcNr = Integer.parseInt(functNbr);
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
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

		if (session.getTable() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
			result.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		int ftnumber = 0;
		if (command.getParams().get("p1") == null) {
			Result result = showVochers(appctx, command, functNbr, -1, null, "", "p1");
			if (result != null) {
				return new Result[] { result };
			}
		}
		try {
			ftnumber = Integer.parseInt((String) command.getParams().get("p1"));
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		double amount = 0;
		String amountstr = "0";
		String vouchernumber = "";
		String code = "";
		// The amount is optional only for finance type 3: for that type a missing p2 skips the
		// prompt and leaves amount 0 and amountstr "0".
		if (command.getParams().get("p2") != null) {
			amountstr = (String) command.getParams().get("p2");
			try {
				// Negative values are not rejected here; only case 701 later checks whether the
				// amount is zero.
				amount = Double.parseDouble((String) command.getParams().get("p2"));
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale(), "Betrag"));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
			}
		} else if (ftnumber != 3) {
			Section functionListDetail = factory.createSection();
			// Unlike the other prompts, this function number also includes the chosen type.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetail).functionNumber(functNbr + " " + ftnumber + " #INPUT#").functionName("Betrag eingeben").withAction(functNbr + " " + ftnumber + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetail });
			return new Result[] { result };
		}
		if (command.getParams().get("p3") == null) {

			Section functionListDetails = factory.createSection();
			// The action puts the finance type before the amount, matching the p1/p2 order read
			// above. Any change to the parameter positions has to match both.
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Kartennummer eingeben").withAction(functNbr + " " + ftnumber + " " + amountstr + "  #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}
		vouchernumber = (String) command.getParams().get("p3");
		// A type number without a finance type skips the loop, so the code prompt below is shown.
		FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, ftnumber);
		if (ft != null) {
			Collection<FinancialServiceProvider> sps = ft.getFinancialserviceProviders();
			for (FinancialServiceProvider fp : sps) {
				if (fp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
					// put overwrites a code the client sent, so these providers always go on with
					// "none".
					command.getParams().put("p4", "none");
				} else if (fp.getType() == FinancialServiceProviderType.VOUCHER) {
					if ("GASTROTOKEN".equals(fp.getParams().get("vtype"))) {
						command.getParams().put("p4", "none");
					}
					if ("PCCADDIE".equals(fp.getParams().get("vtype"))) {
						command.getParams().put("p4", "none");
					}
				} else if (fp.getType() == FinancialServiceProviderType.MACX) {
					command.getParams().put("p4", "none");
				}

			}
		}
		// Code prompt; it appears only for providers outside the list above.
		if (command.getParams().get("p4") == null) {

			Section functionListDetails = factory.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Code eingeben").withAction(functNbr + " " + amountstr + " " + ftnumber + " " + vouchernumber + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}
		code = (String) command.getParams().get("p4");

		DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		String ret;
		// A zero amount drops the AMOUNT part: type 5, voucher ABC and code none give "FINANCE 5
		// ID ABC CODE none", while amount "20" gives "FINANCE 5 AMOUNT 20 ID ABC CODE none".
		if (amount == 0.0) {
			ret = "FINANCE " + ftnumber + " ID " + vouchernumber + " CODE " + code;
		} else {
			ret = "FINANCE " + ftnumber + " AMOUNT " + amountstr + " ID " + vouchernumber + " CODE " + code;
		}

		String functionName = null;
		// 700 is named for paying with any amount. 701 needs a non-zero amount; with zero it falls
		// through into default, as does every other function number, and the client gets
		// FUNCTION_INVALID_PARAMETER naming the amount.
		switch (funcNr) {
			case 700:
				functionName = "Gutschein verwenden";
				break;
			case 701:
				if (amount != 0.0) {
					functionName = df.format(amount) + " Gutschein aufladen";
					break;
				}
			default:
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale(), "Betrag"));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
		}

		Section fuctionListDetails = factory.createSection();
		// Same plain-action form as the final step of the top-up dialog.
		FunctionBuilder.addToFunctionListDetailsSection(fuctionListDetails).functionNumber(functNbr + " #INPUT#").functionName(functionName).withActionPlain(" " + ret + " ");

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[] { functNbr, "okay", fuctionListDetails });
		return new Result[] { result };
	}

	/**
	 * Collects the finance types that have at least one active VOUCHER, ACVS_HERMES_BRIDGE,
	 * VOUCHERLOCAL or MACX provider. A type is added once per matching provider, so a type with
	 * two such providers appears twice, and showVochers then counts its providers twice.
	 * ACVS_HERMES_BRIDGE types make this list non-empty but are not matched by the default filter
	 * in showVochers.
	 */
	@SuppressWarnings("unchecked")
	private List<FinanceType> getAllVoucherInterfaces(ApplicationContext appctx) {

		List<FinanceType> retvalue = new ArrayList<FinanceType>();
		FinanceType[] allfty = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
		// A null from the DAO is passed on; showVochers handles it like an empty result.
		if (allfty == null) {
			return null;
		}
		for (FinanceType dev : allfty) {
			if (dev.getFinancialserviceProviders() != null) {
				for (FinancialServiceProvider sp : dev.getFinancialserviceProviders()) {
					if (sp.isActive() && (sp.getType() == FinancialServiceProviderType.VOUCHER ||

					sp.getType() == FinancialServiceProviderType.ACVS_HERMES_BRIDGE ||

					sp.getType() == FinancialServiceProviderType.VOUCHERLOCAL ||

					sp.getType() == FinancialServiceProviderType.MACX)) {
						retvalue.add(dev);
					}
				}
			}
		}
		return retvalue;
	}

	/**
	 * Final step for GASTROTOKEN finance types, reached from createVoucher once the amount is
	 * known. Without p5 it offers one entry per token kind that the GastroToken service reports;
	 * each entry re-enters function 703 with p1 to p5 filled, with the token kind and its layouts
	 * in p5. With p5 present, it returns the FINANCE line using the fixed voucher name
	 * GastrotokenCreate and p5 as the code.
	 */
	private Result[] createGastroToken(ApplicationContext appctx, Command command, String functNbr, int ftnumber, String amountstr, Double amount, Integer artnr) {
		String vname = "GastrotokenCreate";
		String tokenid = null;
		String code = null;
		if (command.getParams().get("p5") == null) {

			Map<String, List<String>> info = GastroToken.getInstance().getVoucherInfo();
			// A null map from the token service is reported as VOUCHER_SERVERERROR.
			if (info == null) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.VOUCHER_SERVERERROR.toString());
				result.setAmadeusMessage(CodeDefinition.VOUCHER_SERVERERROR.getLongText(appctx.getLocale(), "Einstellungen überprüfen"));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };

			} else {

				// All token kinds go into this one section, while the other choice lists return
				// one section per entry.
				Section functionListDetail = factory.createSection("function.list.details");
				for (String key : info.keySet()) {
					// Keys are split at the first "|": "7|Lunch" with layouts A and B yields the
					// name "Lunch" and p5 "7_A,B,", trailing comma included.
					String id = StringUtils.substringBefore(key, "|");
					String tokenname = StringUtils.substringAfter(key, "|");
					List<String> layouts = info.get(key);
					String param5 = id + "_";
					for (String l : layouts) {
						param5 += l + ",";
					}
					// The hard-coded 703 and the positions (type, article or "none",
					// GastrotokenCreate, amount, p5) match the parameter order that createVoucher
					// reads.
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetail).functionNumber(703).functionName(tokenname).tableopen(1).withAction("703 " + ftnumber + " " + (artnr == null ? "none" : artnr) + " " + "GastrotokenCreate" + " " + amountstr + " " + param5);

				}

				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[] { functNbr, "okay", functionListDetail });
				return new Result[] { result };

			}

		} else {
			tokenid = (String) command.getParams().get("p5");
		}

		DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		// For type 5, amount "20", p5 "7_A,B," and no article, this gives "FINANCE 5 AMOUNT 20 ID
		// GastrotokenCreate CODE 7_A,B,".
		String ret = "FINANCE " + ftnumber + " AMOUNT " + amountstr + " ID " + vname + " CODE " + tokenid + (artnr != null ? (" ARTICLE " + artnr.toString()) : "");
		Section functionListDetail = factory.createSection();
		// amount is unboxed for formatting; createVoucher passes the value it has already checked
		// to be above zero.
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetail).functionNumber(functNbr + " #INPUT#").functionName(df.format(amount) + " Gutschein aufladen").withActionPlain(" " + ret + " ");

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[] { functNbr, "okay", functionListDetail });
		return new Result[] { result };
	}

	/**
	 * Voucher creation dialog: p1 is the finance type (clearing factor 1), p2 the article or
	 * "none", p3 the voucher name ("0" or missing lets the provider choose) and p4 the amount. The
	 * type must have a VOUCHERLOCAL provider or an active VOUCHER provider of vtype GASTROTOKEN.
	 * For a local voucher, the call that arrives without p4 creates the voucher and then prompts
	 * for the amount with the new name in the action. GASTROTOKEN types skip creation here and
	 * finish in createGastroToken.
	 */
	@SuppressWarnings("unchecked")
	public Result[] createVoucher(ApplicationContext appctx, Command command, String functNbr) {

		try {
			new Integer(functNbr).intValue();
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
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

		if (session.getTable() == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
			result.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale()));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		int ftnumber = 0;

		if (command.getParams().get("p1") == null) {
			Result result = showVochers(appctx, command, functNbr, 1, null, "", "p1");
			if (result != null) {
				return new Result[] { result };
			}
		}
		if (ftnumber == 0)
			try {
				ftnumber = new Integer((String) command.getParams().get("p1"));
			} catch (NumberFormatException e) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale()));
				result.setParams(new Object[] { functNbr, "syntax" });
				return new Result[] { result };
			}

		FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, ftnumber);
		VoucherLocalSP vouchersp = null;
		boolean isGastroToken = false;
		if (ft != null) {
			Collection<FinancialServiceProvider> sps = ft.getFinancialserviceProviders();
			// When a type has both kinds of provider, isGastroToken wins: the local creation below
			// runs only when it is false.
			for (FinancialServiceProvider fp : sps) {
				if (fp.getType() == FinancialServiceProviderType.VOUCHERLOCAL) {
					// VOUCHERLOCAL counts whether or not the provider is active; only the VOUCHER
					// case checks isActive.
					vouchersp = VoucherLocalSPImpl.getInstance();
				} else if (fp.getType() == FinancialServiceProviderType.VOUCHER && fp.isActive()) {
					String vtype = fp.getParams().get("vtype");
					if (VoucherOnline.VoucherType.GASTROTOKEN.toString().equalsIgnoreCase(vtype)) {
						isGastroToken = true;
					}
				}
			}
		}
		// Neither provider kind was found; this also covers an unknown type number.
		if (vouchersp == null && !isGastroToken) {
			SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.VOUCHER_NOTAVAILABLE.toString());
			sr.setAmadeusMessage(CodeDefinition.VOUCHER_NOTAVAILABLE.getLongText(appctx.getLocale()));
			sr.setParams(new Object[] {});
			return new Result[] { sr };
		}

		Integer artnr = null;
		List<List<Object>> articles = new ArrayList<>();
		if (command.getParams().get("p2") == null) {
			// Same article lookup as in the top-up dialog, keyed by the type number.
			String sql = "SELECT salesarticles.number, salesarticles.name " + "FROM SalesArticles salesarticles " + "INNER JOIN FinanceTypes financetypes " + "ON (salesarticles.organization_id = financetypes.organization_id) AND (salesarticles.financetype_id = financetypes.id) " + "WHERE (financetypes.number = " + ft.getNumber() + ");";
			List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray(sql);
			for (List<Object> row : data) {
				List<Object> article = new ArrayList<Object>();
				articles.add(article);
				article.add(row.get(0));
				article.add(row.get(1));
			}

			if (articles.size() > 1) {
				List<Section> sections = new ArrayList<>();
				for (List<Object> art : articles) {
					Section functionListDetails = factory.createSection();
					sections.add(functionListDetails);
					// Each choice re-enters with the article number as p2, e.g. "703 5 12#INPUT"
					// for functNbr 703, type 5 and article 12.
					FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName((String) art.get(1)).withAction(functNbr + " " + ftnumber + " " + art.get(0) + "#INPUT");
				}
				Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
				result.setParams(new Object[] { functNbr, "okay", sections });
				return new Result[] { result };
			}
		} else {
			String ar = (String) command.getParams().get("p2");
			// "none" is the explicit no-article value that the amount prompt below writes when no
			// article applies, so a later call keeps it instead of querying again.
			if (ar.equalsIgnoreCase("none")) {
				artnr = null;
			} else {
				// A given article must exist and belong to the chosen finance type; otherwise
				// ARTICLE_BOOK_UNKNOWN_ARTICLE names it. A non-numeric value throws
				// NumberFormatException out of this method.
				artnr = new Integer(ar);
				SalesArticle sa = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, artnr);
				if (sa == null || sa.getFinanceType().getNumber() != ftnumber) {
					SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_UNKNOWN_ARTICLE.getLongText(appctx.getLocale(), artnr));
					sr.setParams(new Object[] { artnr });
					return new Result[] { sr };
				}
			}
		}
		// With exactly one article bound to the type, it is used without asking.
		if (artnr == null) {
			if (articles.size() == 1) {
				artnr = (Integer) articles.get(0).get(0);
			}
		}

		String vname = null;
		// "0" stands for "no name given": it becomes null for createNewVoucher, and the type name
		// is used in error messages.
		if (command.getParams().get("p3") != null) {
			vname = (String) command.getParams().get("p3");
		} else {
			vname = "0";
		}

		// Runs on every call that lacks p4, so each such call creates another voucher. The amount
		// prompt below carries the created name as p3, and the call that answers it has p4 and
		// skips this block.
		if (command.getParams().get("p4") == null && !isGastroToken) {
			VoucherLocal voucher = null;
			String error = null;
			try {
				voucher = vouchersp.createNewVoucher(appctx, ft, ("0".equals(vname) ? null : vname));
			} catch (AmadeusConfigurationException e) {
				error = e.getMessage();
			}
			// A configuration error and a null result from the provider both end here. The message
			// names the requested name, or the type name when none was given, plus the error text
			// if there is one.
			if (voucher == null) {
				SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.VOUCHER_CREATED_FAILED.toString());
				sr.setAmadeusMessage(CodeDefinition.VOUCHER_CREATED_FAILED.getLongText(appctx.getLocale(), new Object[] { ("0".equals(vname) ? ft.getName() : vname), (error == null ? "" : error) }));
				sr.setParams(new Object[] { ("0".equals(vname) ? ft.getName() : vname), (error == null ? "" : error) });
				return new Result[] { sr };
			}
			// From here on the created voucher's own name is used, also when the provider chose
			// it.
			vname = voucher.getName();
		}
		if (command.getParams().get("p4") == null && isGastroToken) {
			// Placeholder name for token creation; the token itself is picked in
			// createGastroToken.
			vname = "GastrotokenCreate";
		}
		if (command.getParams().get("p4") == null) {
			Section functionListDetails = factory.createSection();
			// Re-enters function 703 with p1 to p3 filled: type 5, no article and a created
			// voucher V100 give "703 5 none V100 #INPUT".
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Betrag eingeben").withAction("703 " + ftnumber + " " + (artnr == null ? "none" : artnr) + " " + vname + " #INPUT");

			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };
		}

		String amountstr = (String) command.getParams().get("p4");
		Double amount;
		try {
			amount = new Double((String) command.getParams().get("p4"));
			// Zero and negative amounts are refused before any final line is built.
			if (amount <= 0.0) {
				SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.SUCCESS, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.VOUCHER_BALANCE_ZERO.toString());
				sr.setAmadeusMessage(CodeDefinition.VOUCHER_BALANCE_ZERO.getLongText(appctx.getLocale()));
				sr.setParams(new Object[] {});
				return new Result[] { sr };
			}
		} catch (NumberFormatException e) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_PARAMETER.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_PARAMETER.getLongText(appctx.getLocale(), "Betrag"));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}

		DecimalFormat df = MasterDataManagerImpl.getInstance().getFloatingPoint(appctx);
		// Built before the GASTROTOKEN check; that path builds its own line in createGastroToken.
		String ret = "FINANCE " + ftnumber + " AMOUNT " + amountstr + " ID " + vname + " CODE none" + (artnr != null ? (" ARTICLE " + artnr.toString()) : "");
		if (isGastroToken) {
			// createGastroToken reads p5 from the same command, so the token step continues with
			// the parameters collected here.
			return createGastroToken(appctx, command, functNbr, ftnumber, amountstr, amount, artnr);
		}
		Section functionListDetails = factory.createSection();
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName(df.format(amount) + " Gutschein aufladen").withActionPlain(" " + ret + " ");

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
		result.setParams(new Object[] { functNbr, "okay", functionListDetails });
		return new Result[] { result };

	}

	/**
	 * Lists the four voucher functions 700 to 703 in one section, which clients use as entry
	 * points with no parameters. 702 is the only entry without tableopen(1).
	 */
	public Section getFunctionList() {
		Section functionList = factory.createSection();
		FunctionBuilder.addToFunctionListDetailsSection(functionList).functionNumber(700).functionName("Mit Gutschein bezahlen").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionList).functionNumber(701).functionName("Gutschein aufladen").tableopen(1).withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionList).functionNumber(702).functionName("Gutscheininformation").withAction();

		FunctionBuilder.addToFunctionListDetailsSection(functionList).functionNumber(703).functionName("Gutschein erstellen").tableopen(1).withAction();

		return functionList;
	}

}

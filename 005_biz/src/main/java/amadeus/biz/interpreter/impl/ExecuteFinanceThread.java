package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SortOrderDao;
import amadeus.branch.article.dao.VatDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Books a payment of the finance command at its service provider: execute() in the calling
 * thread for real-time providers, start() in the background for the others. On success the
 * payment is booked on the session's table like a payment without provider (and handed to a
 * voucher provider with the ids of the booking and the table). The session's
 * transaction id is always released and the outcome is pushed to the terminal.
 */
public class ExecuteFinanceThread extends Thread {

	/**
	 * Not final: execute() replaces it with the thread's own copy of the session before the
	 * provider is called.
	 */
	private AmadeusSession session;
	private final Command command;
	private final ServiceProvider sp;
	private final Map<String, Object> params;

	public ExecuteFinanceThread(String name, AmadeusSession session, Command command, ServiceProvider sp, Map<String, Object> params) {
		super(name);
		this.session = session;
		this.command = command;
		this.sp = sp;
		this.params = params;
	}

	@Override
	public void run() {
		execute();
	}

	/**
	 * A fresh context of the session's organization, because the request's context is not used
	 * across threads.
	 */
	private ApplicationContext getApplicationContext() {
		Properties sessionData = new Properties();
		sessionData.put("org_id", Integer.toString(session.getOrganization().getId()));
		return ApplicationController.getInstance().createApplicationContext(sessionData);
	}

	/**
	 * Runs in the caller's thread or through run(). Even when the booking throws, the finally
	 * block still releases the transaction id and closes the context.
	 */
	public void execute() {
		ApplicationContext appctx = getApplicationContext();
		ResultList resultList = new ResultListImpl();
		try {
			// the thread's own copy: the request's copy stays with the request's persistency session
			session = AmadeusSessionManagerImpl.getInstance().getSession(appctx, session.getId());
			// the provider reads the table (MACX its bookings) in this thread's session too
			params.put("table", session.getTable());
			FinanceType ft = (FinanceType) params.get("financetype");
			long balance = ((Long) params.get("balance")).longValue();
			// the provider gets the amount as it is booked, negative for a payment
			double amount = MathImpl.getInstance().convert(appctx, Long.valueOf(ft.getClearingFactor() * balance));
			ServiceProviderResult spr = sp.bookAmount(appctx, (String) params.get("accountId"), amount, params);
			CodeDefinition cd;
			// The order of the checks matters. A null answer counts as "server not reachable",
			// while FAILURE, or a result that was never set, ends as invalid input.
			if (spr != null && spr.isSuccess()) {
				bookPayment(appctx, ft, balance);
				cd = CodeDefinition.FINANCE_OPEN_PROVIDER_OK;
			} else if (spr != null && spr.getResult() == ServiceProviderResult.TransactionResult.NOT_ENOUGH_DEPOSIT) {
				cd = CodeDefinition.FINANCE_OPEN_NOT_ENOUGH_DEPOSIT;
			} else if (spr == null || spr.getResult() == ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE) {
				cd = CodeDefinition.FINANCE_OPEN_SERVER_NOT_REACHABLE;
			} else {
				cd = CodeDefinition.FINANCE_OPEN_INVALID_INPUT;
			}
			// Only a successful booking gives INFO and SUCCESS; every other code gives FAIL with
			// INVALID_FINANCE.
			boolean ok = cd == CodeDefinition.FINANCE_OPEN_PROVIDER_OK;
			SimpleResult sr = new SimpleResult(command.getId(), ok ? Severity.INFO : Severity.FAIL, ok ? Code.SUCCESS : Code.INVALID_FINANCE, command.getSubject(), command.getAction());
			// The provider's message may be null; it is passed on as param 1 either way.
			String message = spr == null ? null : spr.getMessage();
			sr.setAmadeusCode(cd.toString());
			sr.setAmadeusMessage(cd.getLongText(appctx.getLocale(), new Object[] { ft.getName(), message }));
			sr.setParams(new Object[] { ft.getName(), message });
			resultList.add(sr);
		} finally {
			try {
				// the stored session under a row lock: waits for the request to commit its transaction id
				appctx.getPersistencySession().getSession().refresh(session, org.hibernate.LockMode.PESSIMISTIC_WRITE);
				ApplicationController.getInstance().getEasyLogger().info("FINANCE", "Session free id= " + session.getTransactionId(), null);
				// the request's thread may have changed the table meanwhile
				if (session.getTable() != null) {
					appctx.getPersistencySession().refresh(session.getTable());
				}
				// Clear the id and commit before the status is read. The commit ends the row lock,
				// so the request's thread can go on.
				session.setTransactionId(null);
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();

				// The status is added to the same result list, so the push carries the finance
				// result followed by the status.
				Interpreter ai = new AmadeusInterpreter();
				ai.getStatus(appctx, session, command, resultList);
				// the status only reads the table; what it touched must not be written over the request's changes
				if (session.getTable() != null) {
					appctx.getPersistencySession().evict(session.getTable());
				}

				// The finance command has already answered, so the outcome reaches the terminal as a
				// push notification.
				appctx.getPersistencySession().beginTransaction();
				PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
				Map<String, Object> pushparams = new HashMap<String, Object>();
				pushparams.put("text", resultList.getDocument());
				SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.NOTIFY, Subjects.TERMINAL,
						String.valueOf(session.getTerminal().getNumber()), pushparams, session.getTerminal().getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
			} finally {
				// Always closed, even when the status or the push throws.
				ApplicationController.getInstance().closeApplicationContext(appctx);
			}
		}
	}

	/**
	 * Books the paid amount on the table as a position with sales article 0, price level 0,
	 * sort order 0 and VAT 0, as the finance command does without provider.
	 */
	private void bookPayment(ApplicationContext appctx, FinanceType ft, long balance) {
		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
		TableHeader table = session.getTable();
		// Refreshed so that the booking is prepared on the table's latest state rather than the
		// request's.
		appctx.getPersistencySession().refresh(table);
		TableData data = bm.prepareBooking(appctx, table, session);
		data.setFinanceType(ft);
		data.setArticle((SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).read(appctx, 0));
		data.setArticleName(ft.getName());
		data.setMenuCard(session.getMenucard(appctx));
		data.setSite(session.getStandardSite());
		data.setSituation(session.getOverrideSite());
		data.setCount(1);
		// Price and balance equal the signed amount sent to the provider, for example -1250 for
		// one unit.
		data.setPricePerUnit(ft.getClearingFactor() * balance);
		data.setBalance(ft.getClearingFactor() * balance);
		data.setPriceLevel((PriceLevelObject) PriceLevelDao.getInstance().read(appctx, 0));
		data.setSortOrder((SortOrder) SortOrderDao.getInstance().read(appctx, 0));
		data.setVat((Vat) VatDao.getInstance().read(appctx, 0));
		bm.storeBooking(appctx, session, data, false);
		// Only for voucher providers. params is the same map the provider got in bookAmount, and
		// the ids are added after storeBooking.
		if (sp instanceof Voucher) {
			// the voucher provider attaches the booking to its transaction
			params.put("dataid", Long.valueOf(data.getId()));
			params.put("tableid", Long.valueOf(table.getId()));
			((Voucher) sp).setInfoafterBooking(appctx, (String) params.get("accountId"), params);
		}
	}
}

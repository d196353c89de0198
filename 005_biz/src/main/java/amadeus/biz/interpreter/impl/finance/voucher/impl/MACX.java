/*
 * Online voucher provider that talks to a remote MACX server over one TCP socket, sending
 * hand-built XML and reading back the reply. Its configuration comes from the first active MACX
 * entry found by setParams, which caches the url, port and ids in fields and reconnects when any
 * of them changes. Balance queries and bookings both go through sendRequest, which builds the XML
 * from the table in params and hands it to readwriteSocket for one write and one read. The socket
 * and its two streams are shared state. The request methods and readwriteSocket are synchronized
 * on the single instance, and a failed read closes the socket so that the next request reopens it.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MACX extends AbstractVoucherWithTimer implements
		VoucherOnline {

	private static final VoucherOnline instance = new MACX();

	/**
	 * Null while disconnected. Each request path checks it and calls startSocket before use, and
	 * closeSocket sets it back to null.
	 */
	private Socket socket = null;

	/**
	 * Streams that startSocket wraps around the socket and closeSocket releases.
	 */
	private OutputStream write;
	private BufferedReader read;

	/**
	 * Connection and header settings cached by setParams, which compares them with the stored
	 * configuration to decide whether to reconnect.
	 */
	private String url;

	private String sourceId;
	private String systemId;
	private String nameSys;
	private int port;
	/**
	 * Finance type number that marks tip lines; null when it is unset or not numeric.
	 */
	private Integer tipNumber;

	/**
	 * Shared counter seeded with the current time and incremented before each balance query or
	 * booking, so each request carries a fresh TransactionId in its XML header.
	 */
	private static long transactionId = System.currentTimeMillis();

	public static VoucherOnline getInstance() {
		return instance;
	}

	/**
	 * Builds a sample parameter map and passes it to testConnection, which in this class returns
	 * null without reading it.
	 */
	public static void main(String[] args) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("waiterName", "Testkellner");
		params.put("chipId", "2206810697");
		params.put("userNumber", 3);
		params.put("parameter", 3);
		MACX.getInstance().testConnection(params);
		System.out.println("Test");
	}

	public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx,
			String accountId, Map<String, Object> params) {

		return null;
	}

	@Override
	public boolean canCreateNewVoucher() {

		return true;
	}

	public boolean canProcessInRealTime() {
		return false;
	}

	public ServiceProviderResult initialize(ApplicationContext appctx,
			String id, PeripheralEquipmentDevice pos) {

		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	public boolean isAmountAvailable(ApplicationContext appctx,
			String accountId, double amount, Map<String, Object> params) {
		
		// Settings are refreshed first because getAvailableAmount does not refresh them itself. A
		// null balance means the query failed and counts as not available. For example, a balance
		// of 40.0 with an amount of 25.0 gives true, and an amount of 50.0 gives false.
		setParams(appctx);
		Double d = getAvailableAmount(appctx, accountId, params);
		if (d == null)
			return false;
		else
			return d >= amount;
		
	}	

	public synchronized ServiceProviderResult bookAmount(ApplicationContext appctx,
			String accountId, double amount, Map<String, Object> params) {
		
		// Reloads the settings, which may reconnect, then opens a socket only if none exists.
		setParams(appctx);

		if (socket == null) {
			ServiceProviderResult ret = startSocket(url, port, true);
			if (!ret.isSuccess()) {
				return null;
			}
		}
		// -1 means a booking
		transactionId++;
		int count = 0;
		// InfoType -1 makes sendRequest build an AccountingData message with one AccountItem per
		// table entry; count fills RetransmitCount and is 0 on this call.
		String ret = sendRequest(params, -1, count, accountId, appctx);
		if (ret != null) {
			// The reply's Description attribute holds the server's verdict. Only the exact text
			// "Anfrage OK" counts as success; any other text becomes a FAILURE carrying that text,
			// and a missing attribute gives a FAILURE with a null message.
			String result = StringUtils.substringBetween(ret, "Description=\"",
					"\"/>");
			if ("Anfrage OK".equals(result)) {
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS,"Okay");
			} else {
				logger.info(result);
				return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,result);
			}
			
		}
		// Null when no socket could be opened or the exchange returned nothing, which callers can
		// tell apart from a FAILURE result.
		return null;
	}
	@Override
	public boolean canUndo(ApplicationContext appctx, String accountId,
			Map<String, Object> params) {
		
		return false;
	}

	public synchronized Double getAvailableAmount(ApplicationContext appctx,
			String accountId, Map<String, Object> params) {
		
		// Unlike bookAmount, this method uses the cached settings without calling setParams, so it
		// depends on a caller such as isAmountAvailable having loaded them.
		if (socket == null) {
			ServiceProviderResult ret = startSocket(url, port, true);
			if (!ret.isSuccess()) {
				return null;
			}
		}
		// 2 means an inquiry
		transactionId++;
		int count = 0;
		// InfoType 2 makes sendRequest build a DataRequest inquiry.
		String ret = sendRequest(params, 2, count, accountId, appctx);
		if (ret != null) {
			String result = StringUtils.substringBetween(ret, "Description=\"",
					"\"/>");
			// The success text here differs from the one bookAmount expects. The usable amount is
			// DebitValue plus CreditFrame; for example, a DebitValue of 12.5 and a CreditFrame of
			// 100 give 112.5.
			if ("Everything is ok.".equals(result)) {
				String val = StringUtils
						.substringBetween(ret, "<Values DebitValue=\"", "\"");
				double value = Double.valueOf(val);

				String val2 = StringUtils.substringBetween(ret,
						"CreditFrame=\"", "\"");
				double value2 = Double.valueOf(val2);
				return value + value2;
			} else {
				logger.info(result);
				return null;
			}
		}
		return null;
	}

	public ServiceProviderResult execute(ApplicationContext appctx,
			Command command, AmadeusSession session,
			FinanceExtendedInfo extendedInfo, Map<String, Object> params) {
		try {
			
			// Only loads or refreshes the connection settings. It logs when an active MACX entry
			// was found, ignores any exception, and returns null in every case.
			if (setParams(appctx)){
				logger.info("MACX gestartet.");
			}
			
		} catch (Exception e) {
			
		}
		return null;
	}

	public boolean checkParams(Map<String, Object> params,
			boolean createNewAccount) {
		
		return true;
	}

	public ServiceProviderResult testConnection(
			Map<String, Object> extendedInfo) {

		return null;
	}

	/**
	 * Closing the timer only tears down the socket and its streams.
	 */
	public void closeTimer() {
		
		closeSocket();
		
	}

	/**
	 * Returns false without scheduling anything; run below does nothing either.
	 */
	public boolean startTimer(ApplicationContext appctx,
			FinancialServiceProvider fcp, String user, String passwort,
			String storenumber, String url) {
		
		return false;
	}


	@Override
	public void run() {
		
		
	}

	@Override
	public Map<String, List<String>> getVoucherInfo() {
		
		return null;
	}

	private String sendRequest(Map<String, Object> params, int number,
			int count, String accountID, ApplicationContext appctx) {
		String data;
		if (socket == null) {
			ServiceProviderResult ret = startSocket(url, port, true);
			if (!ret.isSuccess()) {
				return null;
			}
		}
		Long l;
		// A ten-character id is read as decimal and an id of any other length as hexadecimal. For
		// example, "2206810697" stays 2206810697, while "1A2B" becomes 6699.
		if (accountID.length() != 10) {
			l = Long.parseLong(accountID, 16);
		} else {
			l = Long.valueOf(accountID);
		}

		StringBuilder sb = new StringBuilder();
		// The booking table comes from the "table" entry in params. Its id fills BookingNo and
		// OrderNo, and its waiter's name fills the escaped Cashier attribute.
		TableHeader t = (TableHeader) params.get("table");
		int terminalId;
		// The cash desk number is the terminal of the first table entry, or 0 when there are no
		// entries or a value along the way is null.
		try {
			terminalId = t.getData(appctx)[0].getTerminal().getId();
		} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
			terminalId = 0;
		}
		// Any positive number becomes the InfoType of a DataRequest, and -1 builds AccountingData.
		// Any other value leaves the builder empty, so an empty string is sent.
		if (number > 0) {
			sb.append("<?xml version=\"1.0\" ?>");
			sb.append("<DataRequest>");
			sb.append("<Header TransactionId=\"" + transactionId
					+ "\" RetransmitCount=\"" + count + "\" BookingNo=\""
					+ t.getId() + "\">");
			sb.append("<Source SourceID=\"" + sourceId + "\" SystemID=\""
					+ systemId + "\" Name=\"" + nameSys + "\" CashdeskNo=\""
					+ terminalId + "\" Cashier=\"" + StringEscapeUtils.escapeXml(t.getWaiter().getName())
					+ "\"/>");
			sb.append("</Header>");
			sb.append("<Chip UniqueChipID=\"" + l + "\" ");
			// UserNo is added only when params holds a userNumber.
			if (params.get("userNumber") != null)
				sb.append("UserNo=\"" + params.get("userNumber") + "\"");
			sb.append(" />");
			sb.append("<Parameter InfoType=\"" + number + "\" />");
			sb.append("</DataRequest>");
		} else if (number == -1) {
			sb.append("<?xml version=\"1.0\" ?>");
			sb.append("<AccountingData>");
			sb.append("<Header TransactionId=\"" + transactionId
					+ "\" RetransmitCount=\"" + count + "\" BookingNo=\""
					+ t.getId() + "\">");
			sb.append("<Source SourceID=\"" + sourceId + "\" SystemID=\""
					+ systemId + "\" Name=\"" + nameSys + "\" CashdeskNo=\""
					+ terminalId + "\" Cashier=\"" + StringEscapeUtils.escapeXml(t.getWaiter().getName())
					+ "\"/>");
			sb.append("</Header>");
			sb.append("<Order OrderNo=\"" + t.getId() + "\">");
			sb.append("<Chip UniqueChipID=\"" + l + "\"");
			if (params.get("userNumber") != null)
				sb.append(" UserNo=\"" + params.get("userNumber") + "\"");

			sb.append(">");
			// ItemNo counts from 1 in table order, while ArticleNo is fixed at 1 and PayInfo at 2.
			int i = 0;
			for (TableData sa : t.getData(appctx)) {
				i++;
				int storno = 0;
				// Cancelled and directly cancelled lines are flagged Storno=1; all other lines get
				// 0.
				if (sa.getFinanceType().isCancel()
						|| sa.getFinanceType().isDirectCancel())
					storno = 1;
				// Price and VAT both go through MathImpl.convert, and the VAT factor is divided by
				// 100 before conversion.
				sb.append("<AccountItem ItemNo=\"" + i + "\" ArticleNo=\"" + 1
						+ "\" Name=\"" + StringEscapeUtils.escapeXml(sa.getArticleName())
						+ "\" NumberOfItems=\"" + sa.getCount() + "\" Price=\""
						+ MathImpl.getInstance().convert(appctx,Long.valueOf(sa.getPricePerUnit()))
						+ "\" PayInfo=\"" + 2 + "\" Storno=\"" + storno
						+ "\" VAT=\""
						+ MathImpl.getInstance().convert(appctx,Long.valueOf(sa.getVat().getFactor() / 100L))
						+ "\"");
				// Lines whose finance type number equals the configured tip number are marked as
				// tips; when no tip number is configured, no line is marked.
				if (tipNumber != null
						&& sa.getFinanceType().getNumber() == tipNumber)
					sb.append(" Tip=\"1\"");
				sb.append(" />");

			}
			sb.append("</Chip>");

			sb.append("</Order>");
			sb.append("</AccountingData>");
		}

		// Pending persistence changes are flushed and committed in a transaction of their own
		// before the socket exchange starts.
		appctx.getPersistencySession().beginTransaction();

		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();

		data = readwriteSocket(sb.toString());
		return data;
	}

	/**
	 * Closes the reader and then the writer, printing any errors instead of rethrowing them. The
	 * finally block always closes and forgets the socket, so the null check in the request paths
	 * triggers a fresh connection next time.
	 */
	private void closeSocket() {
		try {
			try {
				if (read != null) {
					read.close();
					read = null;
				}
				if (write != null) {
					write.close();
					write = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
	}

	private ServiceProviderResult startSocket(String url, int port,
			boolean ping) {
		try {

			// Opens a new socket unless the existing one has never connected, and rewraps the
			// streams on every call.
			if (socket == null || socket.isConnected()){
				socket = new Socket(url,  port);
			}
			

			write = new BufferedOutputStream(socket.getOutputStream());
			read = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));

		} catch (IOException e1) {
			return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, e1.getMessage());
		}
		try {
			// Reads wait at most 15 seconds. A timeout reaches readwriteSocket as an exception,
			// which closes the socket.
			socket.setSoTimeout(15000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "OK");
	}

	private synchronized String readwriteSocket(String daten) {
		System.out.println("Write to MACX: " + daten);
		try {
			// Characters are encoded with the platform default charset before they reach the
			// buffered output stream, and flush sends the whole request at once.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					write));
			out.write(daten);
			out.flush();
		} catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
			// Null when writing fails; a read failure closes the connection and also returns
			// null.
			return null;
		}

		StringBuffer gelesen = new StringBuffer();
		String line = null;
		try {
			// Lines are joined without separators. Reading stops at the end of the stream, or as
			// soon as no more input is buffered after a line, so the reply is whatever has arrived
			// by that point.
			while ((line = read.readLine()) != null) {
				gelesen.append(line);
				if (!read.ready()){
					break;
				}
			}

		} catch (Exception e) {
			logger.info("Exception: " + e.getMessage());
			// Dropping the connection here makes the next request reconnect.
			closeSocket();
			return null;
		}
		System.out.println("Read from MACX: " + gelesen.toString());

		return gelesen.toString();
	}

	private boolean setParams(ApplicationContext appctx) {
		
		// Scans every configured provider and uses only the first active MACX entry.
		FinancialServiceProvider[] fsps = (FinancialServiceProvider[]) FinancialServiceProviderDao
		.getInstance().readAll(appctx, null);

		for (FinancialServiceProvider fsp : fsps) {
			if (fsp.getType() == FinancialServiceProviderType.MACX
					&& fsp.isActive()) {
				// the port is configured in the "user" parameter
				String type = fsp.getParams().get("user");
				String url =fsp.getParams().get("urlvoucher");
				String sysid = fsp.getParams().get("storenumber");
				String sourceid = fsp.getParams().get("sourceId");
				String namesys = fsp.getParams().get("nameSys");
				String tipN = fsp.getParams().get("tipNumber");
				// A missing or non-numeric tipNumber leaves tip marking off.
				Integer tipNumber = null;
				try {
					tipNumber = Integer.valueOf(tipN);
				} catch (Exception e) {
					tipNumber = null;
				}
				// A non-numeric port setting falls back to 0.
				int port = 0;
				try {
					port = new Integer(type);
				} catch (NumberFormatException e) {
					e.getStackTrace();
					port = 0;
				}
				// When the settings are unchanged, the current connection is kept and the method
				// returns true.
				if (url.equals(this.url) && port == this.port
						&& sourceid.equals(this.sourceId)
						&& namesys.equals(this.nameSys)
						&& sysid.equals(this.systemId) && Objects.equals(tipNumber, this.tipNumber))
					return true;
				else {
					
					// Changed settings replace the cached ones, drop any open socket and connect
					// again. The connect result is ignored, so a failure leaves the socket null
					// and the next request retries.
					this.port = port;
					this.url = url;
					this.sourceId = sourceid;
					this.systemId = sysid;
					this.nameSys = namesys;
					this.tipNumber = tipNumber;
					if (socket != null){
						closeSocket();
					}
					logger.info("SystemId, SourceId, nameSys, URL oder Port wurde geändert.. ");
					startSocket(url,port,true);
					return true;
				}
			}
		}

		// False means no active MACX provider is configured, and the cached settings stay as they
		// were.
		return false;
	}
	

}

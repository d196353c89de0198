/*
 * Talks to a remote voucher-account service over HTTP, sending form-encoded parameters and reading
 * XML replies. Each operation builds a map with an action name and the organization number, sends
 * it through sendPost, parses the returned text into a DOM and reads the header severity and
 * message plus data fields with getResponse; severity INFO means success. A booking is two
 * exchanges: book sends the amount, then acknowledge confirms the returned transaction id, and
 * only a confirmed booking reports the new balance. Balance queries back isAmountAvailable and
 * getAvailableAmount.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult.TransactionResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class HermesVoucher implements ServiceProvider {

	private static ServiceProvider instance = new HermesVoucher();
	
	/**
	 * Base address of the service, overridable with the hermes.acvs.uri system property; request
	 * parameters are appended straight onto it, so it is expected to end where a query string can
	 * begin.
	 */
	private final static String ACVS_URI = System.getProperty("hermes.acvs.uri", "http://203.0.113.10:8080/acvs/HermesProxy?");
	
	
	private HermesVoucher() {}
	
	public static ServiceProvider getInstance() {
		return instance;
	}

	/**
	 * Any severity other than INFO, including a missing one, is reported as SERVER_NOT_REACHABLE
	 * with the service's message; exceptions, including an unparseable reply, become FAILURE with
	 * Invalid Params.
	 */
	private ServiceProviderResult initialize(ApplicationContext appctx) {
		try {
			Map<String, String> req = new HashMap<String, String>();
			req.put("action", "initialize");
			req.put("organization", String.valueOf(appctx.getOrganization().getNumber()));
			String xml = sendPost(ACVS_URI, req);
			if (xml != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(	new InputSource(new StringReader(xml)));
				String severity = getResponse(doc, "//acvs/header/severity/text()");
				String message = getResponse(doc, "//acvs/header/message/text()");
				TransactionResult result = "INFO".equals(severity) ? TransactionResult.SUCCESS : TransactionResult.SERVER_NOT_REACHABLE;
				return new ServiceProviderResult(result, message);
			} else {
				return new ServiceProviderResult(TransactionResult.SERVER_NOT_REACHABLE, "Timeout");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceProviderResult(TransactionResult.FAILURE, "Invalid Params");
		}
	}
	
	ServiceProviderResult getBalance(ApplicationContext appctx, String accountId) {
		try {
			Map<String, String> req = new HashMap<String, String>();
			req.put("action", "getbalance");
			req.put("organization", String.valueOf(appctx.getOrganization().getNumber()));
			// A 13-character account id is cut to its nine middle characters, indexes 3 to 11:
			// 1234567890123 becomes 456789012; ids of any other length pass unchanged.
			req.put("accountid", accountId.length() == 13 ? accountId.substring(3, 12) : accountId);
			String xml = sendPost(ACVS_URI, req);
			// An empty reply from sendPost makes the parse throw, which the catch turns into
			// FAILURE.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(	new InputSource(new StringReader(xml)));
			String severity = getResponse(doc, "//acvs/header/severity/text()");
			String message = getResponse(doc, "//acvs/header/message/text()");
			String balance = getResponse(doc, "//acvs/data/balance/text()");
			TransactionResult result = "INFO".equals(severity) ? TransactionResult.SUCCESS : TransactionResult.FAILURE;			
			ServiceProviderResult r = new ServiceProviderResult(result, message);
			// The balance text is stored even on failure, and is null when the reply has no
			// balance element.
			r.getParams().put("balance", balance);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceProviderResult(TransactionResult.FAILURE, "Invalid Params");
		}
	}

	/**
	 * Always two decimals with a dot, and English grouping stays on: 1234.5 becomes 1,234.50.
	 */
	private String formatDouble(double dbl) {
		NumberFormat f = DecimalFormat.getInstance(Locale.ENGLISH);
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);
		return f.format(dbl);
	}
	
	private ServiceProviderResult book(ApplicationContext appctx, String accountId, String amount, String description, 
			String branch, String terminal, String waiter) {
		try {
			Map<String, String> req = new HashMap<String, String>();
			req.put("action", "book");
			req.put("organization", String.valueOf(appctx.getOrganization().getNumber()));
			req.put("accountid", accountId.length() == 13 ? accountId.substring(3, 12) : accountId);
			// The amount arrives as a whole-number string, possibly negative; a non-numeric value
			// throws NumberFormatException and ends as FAILURE, and MathImpl converts the number
			// with the context before formatting.
			long lAmount = Long.valueOf(amount);
			double dAmount = MathImpl.getInstance().convert(appctx, lAmount);
			String sAmount = formatDouble(dAmount);
			req.put("amount", sAmount);
			req.put("description", description);
			req.put("stoid", branch);
			req.put("trmid", terminal);
			req.put("oprid", waiter);
			String xml = sendPost(ACVS_URI, req);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(	new InputSource(new StringReader(xml)));
			String severity = getResponse(doc, "//acvs/header/severity/text()");
			String message = getResponse(doc, "//acvs/header/message/text()");
			if ("INFO".equals(severity)) {
				String balance = getResponse(doc, "//acvs/data/balance/text()");
				String txId = getResponse(doc, "//acvs/data/txid/text()");
				// The booking counts only once acknowledged; a failed acknowledge is returned as
				// is, with its own message.
				ServiceProviderResult ack = acknowledge(appctx, txId);
				if (ack.getResult() != TransactionResult.SUCCESS) return ack;
				TransactionResult result = "SUCCESS".equals(ack.getResult().name()) ? TransactionResult.SUCCESS : TransactionResult.FAILURE;
				ServiceProviderResult r = new ServiceProviderResult(result, message);
				// The balance reported is the one from the book reply, not the acknowledge reply.
				if (result == TransactionResult.SUCCESS) r.getParams().put("balance", balance);
				return r;
			} else {
				return new ServiceProviderResult(TransactionResult.FAILURE, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceProviderResult(TransactionResult.FAILURE, "Invalid Params");
		}
	}
	
	private ServiceProviderResult acknowledge(ApplicationContext appctx, String txId) {
		try {
			Map<String, String> req = new HashMap<String, String>();
			req.put("action", "acknowledge");
			req.put("organization", String.valueOf(appctx.getOrganization().getNumber()));
			req.put("txid", txId);
			String xml = sendPost(ACVS_URI, req);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(	new InputSource(new StringReader(xml)));
			String severity = getResponse(doc, "//acvs/header/severity/text()");
			String message = getResponse(doc, "//acvs/header/message/text()");
			TransactionResult result = "INFO".equals(severity) ? TransactionResult.SUCCESS : TransactionResult.FAILURE;			
			ServiceProviderResult r = new ServiceProviderResult(result, message);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return new ServiceProviderResult(TransactionResult.FAILURE, "Invalid Params");
		}
	}
	
	private String sendPost(String uri, Map<String, String> request) {
		try {
			StringBuffer params = new StringBuffer();
			// Every pair ends with an ampersand, so action=book comes out as action=book& with a
			// trailing separator; values are URL-encoded as UTF-8, keys are not, and HashMap order
			// is unspecified.
			for (String key : request.keySet()) {
				params.append(key + "=" + URLEncoder.encode(request.get(key), "UTF-8") + "&");
			}
			// The same parameter string goes both into the URL query and, below, into the POST
			// body.
			URL url = new URL(uri + params.toString());
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true); 
			// Connecting may take up to 20 s and each read up to 60 s; a timeout throws and ends
			// in the empty-string return.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(60000);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()); 
			wr.write(params.toString()); 
			wr.flush(); 
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
			StringBuffer sb = new StringBuffer(); 
			String line; 
			// Lines are joined without separators, so line breaks in the reply are dropped before
			// parsing.
			while ((line = rd.readLine()) != null) { 
			sb.append(line); } 
			wr.close(); rd.close(); 
			String xml = sb.toString();
			// the response is pretty-printed; DTDs are rejected so no external entities get resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.dom4j.Document doc = reader.read(new StringReader(xml));
			StringWriter sw = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter xw = new XMLWriter(sw, format);
			xw.write(doc);
			return sw.toString();
		} catch (Exception exc) {
			exc.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Evaluates the expression as a node set and returns the value of the first node, so the
	 * text() paths used here give the element's text; no match or a bad expression gives null.
	 */
	private String getResponse(Document doc, String xpath) {
		try {
			XPath xp = XPathFactory.newInstance().newXPath();
			XPathExpression xpr = xp.compile(xpath);
			NodeList nodes = (NodeList) xpr.evaluate(doc, XPathConstants.NODESET);
			if (nodes.getLength() > 0) {
				return nodes.item(0).getNodeValue();
			} else {
				return null;
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public boolean canProcessInRealTime() {
		return false;
	}

	@Override
	public ServiceProviderResult initialize(ApplicationContext appctx, String accountId,
			PeripheralEquipmentDevice device) {
		return initialize(appctx);
	}

	@Override
	public boolean checkParams(Map<String, Object> params, boolean isFunction) {
		return true;
	}

	@Override
	public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return false;
	}

	@Override
	public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
		try {
			ServiceProviderResult result = getBalance(appctx, accountId);
			// Here balance is the amount wanted; a missing or unparseable balance in the reply
			// throws and yields false, and commas become dots first, so 12,50 reads as 12.5.
			double amount = Double.valueOf(((String) result.getParams().get("balance")).replace(',', '.'));
			return amount >= balance;
		} catch (Exception exc) { exc.printStackTrace(); }
		return false;
	}

	@Override
	public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		try {
			ServiceProviderResult result = getBalance(appctx, accountId);
			// Same parsing as above, but failures yield null instead of a number.
			return Double.valueOf(((String) result.getParams().get("balance")).replace(',', '.'));
		} catch (Exception exc) { exc.printStackTrace(); }
		return null;
	}
	
	@Override
	public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session,
			FinanceExtendedInfo info, Map<String, Object> params) {
		return null;
	}

	@Override
	public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance,
			Map<String, Object> params) {
		String amount = (String) params.get("amount");
		// The description is XML-escaped before the check, so an ampersand is sent as &amp; and
		// then URL-encoded.
		String description = StringEscapeUtils.escapeXml((String) params.get("description"));
		String branch = (String) params.get("branch");
		String terminal = (String) params.get("terminal");
		String waiter = (String) params.get("waiter");
		// Only account, amount and description are checked here; branch, terminal and waiter go
		// through unchecked.
		if (StringUtils.trimToNull(accountId) == null || StringUtils.trimToNull(amount) == null || StringUtils.trimToNull(description) == null) {
			return new ServiceProviderResult(TransactionResult.FAILURE, "Invalid Params");
		} 
		// The amount is negated by prefixing a minus, so book receives -500 for an amount of 500
		// and Long.valueOf parses it as negative.
		return book(appctx, accountId, "-"+amount, description, branch, terminal, waiter);
	}

	@Override
	public ServiceProviderResult testConnection(Map<String, Object> params) {
		return null;
	}
	
}

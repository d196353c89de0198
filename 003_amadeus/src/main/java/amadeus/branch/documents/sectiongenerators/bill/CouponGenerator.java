/*
 * Builds the bill.coupon section of a printed bill and, along the way, sends a voucher record to
 * each matching software-interface device. getSectionData first checks the session, the table
 * header and the copy flag. It then sums the sales balances and derives a 13-digit code from the
 * day of year, the branch and the bill number. For each device, it checks whether the device's
 * parameter string accepts every payment finance type and yields a validity date. Each accepted
 * device gets a GUTSCH XML push message, and if at least one was sent, the code and the formatted
 * balance are returned in a dataset section.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.tools.MathImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.impl.PeripheralEquipmentManagerImpl;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class CouponGenerator implements SectionGenerator
{
	/**
	 * Single shared instance; the class has no other fields, so sharing it keeps no state between
	 * calls.
	 */
	private static SectionGenerator instance = new CouponGenerator();
	private CouponGenerator()
	{
		// Singleton Class
	}

	public static SectionGenerator getInstance()
	{
		return CouponGenerator.instance;
	}

	@Override
	public Map<GestureType, String> getDefaultActions()
	{
		// A new empty map is returned on each call, so this section has no default gestures.
		Map<GestureType, String> ret = new HashMap<GestureType, String>();
		return ret;
	}

	@Override
	public Map<String, String> getDefaultFormat()
	{
		Map<String, String> ret = new HashMap<String, String>();
		return ret;
	}

	@Override
	public String getSampleData()
	{
		StringBuilder ret = new StringBuilder();
		// Fixed example of the section markup, with a 13-digit coupon value in the dataset.
		ret.append("<section name=\"bill.coupon\">");
		ret.append("<dataset><var key=\"type\">bill.coupon</var><var key=\"coupon\">1234567890123</var></dataset>");
		ret.append("</section>");
		return ret.toString();

	}



	@SuppressWarnings("unchecked")
	public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats)
	{

		// The session is stored under the simple class name "AmadeusSession" and supplies the
		// terminal and waiter numbers for every push message.
		AmadeusSession session = (AmadeusSession) params.get(AmadeusSession.class.getSimpleName());
		if (session == null)
		{
			throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bills");
		}
		TableHeader tableheader = null;
		tableheader = (TableHeader) params.get("table");

		if (tableheader == null)
			throw new AmadeusConfigurationException("Create Bill Error no TableHeader received!");
		// A header with a parent id produces no section (null), so a coupon is only computed for a
		// top-level table.
		if (tableheader.getParentId() != null)
			return null;

		if (params.get("Copy") == null)
			throw new AmadeusConfigurationException("No Information if this is a Copy Invoice or not!");
		long billnumber = tableheader.getDocumentNumber();
		boolean isCopy = ((Boolean) params.get("Copy")).booleanValue();
		// Copies and bills numbered 0 return null, so no voucher is pushed when a copy is printed.
		if (!isCopy && billnumber != 0)
		{
			List<PeripheralEquipmentDevice> edevlist = getAllDevices(appctx);

			TableData[] bookings = tableheader.getData(appctx);

			long balance = 0;
			// Only rows relevant for the balance whose finance category is SALES are summed;
			// payment rows are not counted here but are checked per device in
			// checkFinanceTypeNumbers.
			for (TableData td : bookings)
			{
				if (td.isRelevantForBalance() && td.getFinanceType().getCategory().getType() == FinanceCategoryType.SALES)
				{

					balance += td.getBalance();
				}
			}
			// The converted amount is multiplied by ten and truncated toward zero by longValue,
			// e.g. a converted 12.34 becomes 123, which is sent as WERT.
			long balanceEuro = new Double(MathImpl.getInstance().convert(appctx, balance) * 10).longValue();

			// Pattern "D" is the day of the year, 1 to 366, in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("D");

			long dayInYear = Long.valueOf(sdf.format(new Date())).longValue();

			// coupon number combines day of year, branch and bill number
			long branch = appctx.getOrganizationId() % 100;
			// Worked example: bill 42, organization id 1203 (branch 3), day 150 gives 42 + 30000 +
			// 150000000 = 150030042. Only the last four digits of the bill number are taken, so
			// bill 10042 does not carry into the branch digits; a branch of 100 or more
			// carries into the day digits.
			long encoding = billnumber % 10000 + 10000 * branch + 1000000 * dayInYear;
			String eannumber = getEanCode("" + encoding);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

			boolean createbon = false;
			// Devices are handled independently: a rejected device is skipped with continue, and
			// every accepted one gets its own message with the same code and amount.
			for (PeripheralEquipmentDevice edev : edevlist)
			{

				if (!checkFinanceTypeNumbers(edev.getParameters(), bookings))
				{
					continue;
				}
				// Null means the device parameters enable no weekday, so no voucher is sent to
				// this device.
				String gueltigBis = getParamsDateString(edev.getParameters(), dateFormat);
				if (gueltigBis == null)
				{
					continue;
				}

				StringBuilder xml2Build = new StringBuilder();
				xml2Build.append("<GUTSCH>");
				// Feld Datum
				xml2Build.append("<DATUM>");
				// DATUM is taken from the current time separately for each device, so two messages
				// may differ by a second.
				Date newdate = new Date();

				xml2Build.append(dateFormat.format(newdate) + "T" + timeFormat.format(newdate));
				xml2Build.append("</DATUM>");
				xml2Build.append("<WERT>");
				xml2Build.append(balanceEuro);
				xml2Build.append("</WERT>");
				xml2Build.append("<WERTKZ>-</WERTKZ>");
				xml2Build.append("<BONNR>");
				xml2Build.append(billnumber);
				xml2Build.append("</BONNR>");
				xml2Build.append("<KASNR>");
				xml2Build.append(session.getTerminal().getNumber());
				xml2Build.append("</KASNR>");
				xml2Build.append("<FILNR>");
				int filnr = 0;
				try
				{
					// The organization code must parse as an integer; a null or non-numeric code
					// gives FILNR 0.
					String code = appctx.getOrganization().getCode();
					if (code != null)
					{
						filnr = new Integer(code);
					}
				}
				catch (NumberFormatException ex)
				{
					filnr = 0;
				}
				xml2Build.append(filnr);
				xml2Build.append("</FILNR>");
				xml2Build.append("<BEDNR>");
				xml2Build.append(session.getWaiter().getNumber());
				xml2Build.append("</BEDNR>");
				xml2Build.append("<GUTNR>");
				xml2Build.append(eannumber);
				xml2Build.append("</GUTNR>");
				// gueltigBis already holds its own GUELTIGBIS element and is appended as is.
				xml2Build.append(gueltigBis);
				xml2Build.append("</GUTSCH>");

				Map<String, Object> msgparams = new HashMap<String, Object>();
				// The XML is passed in the message under "innerxml" with a trailing CRLF, and the
				// device number goes in as a string argument.
				msgparams.put("innerxml", xml2Build.toString() + "\r\n");
				SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + edev.getNumber(), msgparams, 0);
				// getAllDevices keeps only devices with a non-null global acf, so a recipient is
				// set here.
				pm.setRecipient(edev.getAcf().getGlobalAcf());
				PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
				createbon = true;
			}
			// The section appears on the bill only if at least one device received a voucher;
			// otherwise an empty string is returned, unlike the null returns above.
			if (createbon)
			{
				DataSet dataSet = new DataSetImpl("bill.coupon");
				dataSet.put("bill.coupon", eannumber);
				dataSet.put("balance.coupon", getCalculateBalance(appctx, balance));
				Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
				// The dataset takes the number of the first format returned for this document
				// section.
				dataSet.setFormat(formats[0].getNumber());
				StringBuilder ret = new StringBuilder();
				ret.append("<section name=\"bill.coupon\">");
				ret.append(dataSet.toXml());
				ret.append("</section>");
				return ret.toString();
			}
			return "";
		}
		else
			return null;

	}

	/**
	 * Converts the raw balance, divides it by ten and formats it with two decimals, e.g. a
	 * converted 123.4 gives "12.34"; the decimal separator follows the default locale.
	 */
	private String getCalculateBalance(ApplicationContext appctx, long balance)
	{
		double balancetemder = MathImpl.getInstance().convert(appctx, balance);
		DecimalFormat dziformat = new DecimalFormat("0.00");
		String ret = dziformat.format((balancetemder) / 10.0);
		return ret;
	}

	/**
	 * Rows with no article, or with article id 0, are treated as payment rows.
	 */
	private boolean isInPayments(TableData row)
	{
		if (row.getArticle() == null || row.getArticle().getId() == 0)
			return true;
		return false;
	}

	/**
	 * Returns true when the parameter string has no financetype list, or when every payment row's
	 * finance type number is in that list; a single payment row outside the list gives false.
	 */
	private boolean checkFinanceTypeNumbers(String parameters, TableData[] bookings)
	{
		if (parameters == null || !parameters.contains("financetype"))
			return true;
		// Worked example: "financetype=1|2|5,mon=Y" becomes "1|2|5,mon=Y" after the key,
		// "1|2|5,mon" after cutting before the next "=", and "1|2|5" after keeping only digits and
		// pipes, which splits to 1, 2, 5.
		String params = StringUtils.substringAfter(parameters, "financetype=");
		params = StringUtils.remove(params, "financetype=");
		if (params.contains("="))
			params = StringUtils.substringBefore(params, "=");
		StringBuilder params2use = new StringBuilder();
		for (int i = 0; i < params.length(); i++)
		{
			String letter = "" + params.charAt(i);
			if (letter.equals("|") || StringUtils.isNumeric(letter))
				params2use.append(letter);
		}
		String[] numbers = StringUtils.split(params2use.toString(), "|");
		for (TableData td : bookings)
		{
			// Only payment rows are checked; sales rows pass whatever their finance type.
			if (isInPayments(td))
			{

				String numberhave = "" + td.getFinanceType().getNumber();
				boolean found = false;
				for (String num : numbers)
				{
					if (num.equalsIgnoreCase(numberhave.trim()))
					{
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
		}
		return true;

	}

	/**
	 * Computes the end of validity: starting from tomorrow, it moves forward to the first weekday
	 * marked Y and returns that date as a GUELTIGBIS element with the configured time.
	 */
	private String getParamsDateString(String parameter, DateFormat dateFormat)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);
		String dayOfWeek = convert2Amadeus(dayofWeek);
		String params = null;
		// Null parameters fall back to weekdays only at 14:00; because indexOf below reads the
		// original argument, a null gives -1 and so the default time.
		if (parameter == null)
			params = "mon=Y,tue=Y,wed=Y,thu=Y,fri=Y,sat=N,sun=N,time=14:00"; // Default
		else
			params = parameter;
		if (!params.contains("=Y")) // no Bonus no Voucher!
			return null;
		int index = StringUtils.indexOf(parameter, "time=");
		String time = "14:00"; // default
		if (index != -1)
			time = StringUtils.substring(params, index + 5, index + 10);

		// The list is normalized to a fixed Monday-to-Sunday order, so an index counts days after
		// Monday.
		List<String> weekdays = new ArrayList<String>(7);
		if (params.contains("mon=Y"))
			weekdays.add("mon=Y");
		else
			weekdays.add("mon=N");
		if (params.contains("tue=Y"))
			weekdays.add("tue=Y");
		else
			weekdays.add("tue=N");
		if (params.contains("wed=Y"))
			weekdays.add("wed=Y");
		else
			weekdays.add("wed=N");
		if (params.contains("thu=Y"))
			weekdays.add("thu=Y");
		else
			weekdays.add("thu=N");
		if (params.contains("fri=Y"))
			weekdays.add("fri=Y");
		else
			weekdays.add("fri=N");
		if (params.contains("sat=Y"))
			weekdays.add("sat=Y");
		else
			weekdays.add("sat=N");
		if (params.contains("sun=Y"))
			weekdays.add("sun=Y");
		else
			weekdays.add("sun=N");

		int i = 0;
		boolean found = false;
		int addday = 0;
		// Scans from tomorrow's weekday, with addday counting disabled days until an enabled one.
		// Example: if tomorrow is Saturday with the defaults, sat=N and sun=N give addday 2, and i
		// reaches 7.
		for (; i < 7; i++)
		{
			String day = weekdays.get(i);
			if (day.startsWith(dayOfWeek))
			{
				found = true;
				if (day.contains("=Y"))
					break;
			}
			if (found)
			{
				if (day.contains("=Y"))
					break;
				addday++;
			}
		}
		// If tomorrow falls near the end of the week and no Y follows it, this second pass is
		// entered. j then counts the days from Monday up to the first enabled weekday.
		int j = 0;
		if (i == 7)
			for (; j < 7; j++)
			{
				String day = weekdays.get(j);
				if (day.contains("=Y"))
					break;
			}
		// Continuing the example, j is 0 because mon=Y, so the date moves 2 days from Saturday to
		// Monday; if tomorrow itself is enabled, both are 0 and tomorrow is used.
		cal.add(Calendar.DAY_OF_YEAR, addday + j);

		StringBuilder xml2Build = new StringBuilder();
		xml2Build.append("<GUELTIGBIS>");
		xml2Build.append(dateFormat.format(cal.getTime()) + "T" + time.replace(",time=", "") + ":00");
		xml2Build.append("</GUELTIGBIS>");
		return xml2Build.toString();
	}

	/**
	 * Collects the voucher recipients: devices whose type is a software interface with connection
	 * category OTHER and that have a global acf.
	 */
	private List<PeripheralEquipmentDevice> getAllDevices(ApplicationContext appctx)
	{
		List<PeripheralEquipmentDevice> dev = new ArrayList<PeripheralEquipmentDevice>();
		PeripheralEquipmentType[] equipements = PeripheralEquipmentManagerImpl.getInstance().readAll(appctx);
		PeripheralEquipmentDevice[] edevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
		for (PeripheralEquipmentType equi : equipements)
		{

			if (equi.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE && equi.getConnectionCategory() == PeripheralEquipmentTypeConnectionCategory.OTHER)
			{

				for (PeripheralEquipmentDevice edev : edevices)
				{
					if (edev.getPeripheralEquipmentType().getId() == equi.getId() && edev.getAcf().getGlobalAcf() != null)
					{
						dev.add(edev);
					}
				}
			}

		}
		return dev;
	}

	/**
	 * Maps Calendar day constants to the three-letter keys used in the device parameters; any
	 * other value gives null.
	 */
	private String convert2Amadeus(int dayofWeek)
	{
		switch (dayofWeek)
		{
		case Calendar.SUNDAY:
			return "sun";
		case Calendar.MONDAY:
			return "mon";
		case Calendar.TUESDAY:
			return "tue";
		case Calendar.WEDNESDAY:
			return "wed";
		case Calendar.THURSDAY:
			return "thu";
		case Calendar.FRIDAY:
			return "fri";
		case Calendar.SATURDAY:
			return "sat";

		}
		return null;
	}


	public void reset(ApplicationContext appctx, Document document, DocumentSection docsec)
	{
		// nothing to do
	}

	/***
	 * Builds an EAN-13 code with prefix 227 and check digit.
	 *
	 * @param eanCode
	 * @return
	 */
	private String getEanCode(String eanCode)
	{
		// leftPad adds zeros on the left, so "1234567" becomes "001234567" and the numeric
		// value stays. An input longer than nine digits is not cut, and the result is then
		// longer than 13 characters.
		if (eanCode.length() < 9)
		{
			eanCode = StringUtils.leftPad(eanCode, 9, '0');
		}
		// The prefix gives 12 digits for a nine-digit input, and the check digit makes the
		// thirteenth.
		String toCalculate = "227" + eanCode;
		String pruefsum = new String(new char[] { getCheckSum(toCalculate) });
		return toCalculate + pruefsum;
	}

	/***
	 * Logik zur Berechnung der Prüfsumme für einen EAN-13 Code
	 *
	 * @param ean
	 * @return
	 */
	private char getCheckSum(final String ean)
	{
		int idx = 0;
		int sum = 0;
		// Berecnung ohne Prüfsumme
		for (char i : ean.toCharArray())
		{
			// Weights alternate 1 and 3 from the left. Example: "227000000001" sums to 2+6+7+3 =
			// 18, and 18 % 10 = 8, so the check digit is 10-8 = 2.
			sum += (i - 48) * (((idx % 2 == 0) ? 1 : 3)); // (i - 48): start Char '0' = 48 // modulo -> zick zack
			idx++;
		}
		int check = sum % 10;
		// A sum already divisible by ten gives check digit 0 rather than 10.
		if (check > 0)
		{
			check = 10 - check;
		}
		return (char) (check + 48);
	}

}

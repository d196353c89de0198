/*
 * Sends day-end figures to devices that use the delegate interface. One instance registers with
 * the mediator for the "before" phase of "DayEndClosing". Each update reads all peripheral devices
 * and acts only on those whose type uses the DELEGATE software interface. For each such device it
 * loads the organization's summed table data and writes one line per non-sales row, while sales
 * rows are merged into one line per article number. The lines and the Z count are then wrapped
 * into a push message for the device's global ACF. Every line has the same comma-separated layout:
 * business date, location code, article number, count, amount with two decimals, status.
 */
package amadeus.biz.interpreter.impl.rmi;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.FinanceCategoryType;
import amadeus.branch.FinanceType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.mediator.Mediator;
import amadeus.mediator.Observer;
import amadeus.tools.MathImpl;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DelegateDayEnd implements Observer {

	/**
	 * Static initializers run in textual order, so this is assigned before the static block below;
	 * otherwise getInstance would hand the mediator null.
	 */
	private final static Observer INSTANCE = new DelegateDayEnd();
	/**
	 * Writes two-digit day, two-digit month and four-digit year with no separators; both line
	 * builders share it.
	 */
	private final static SimpleDateFormat DF = new SimpleDateFormat("ddMMyyyy");

	static {
		// Registration happens once, when the class is loaded, so no updates arrive before that.
		Mediator.getInstance().attach("DayEndClosing", "before", getInstance());
	}

	private DelegateDayEnd() {

	}

	public static Observer getInstance() {
		return INSTANCE;
	}

	public void update(ApplicationContext appctx, String subject, String action, String id, Map<String, Object> params) {

		// Reads all devices with a null argument; a null result ends the update without sending
		// anything.
		final PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);

		if (pdevices == null) {
			return;
		}

		for (PeripheralEquipmentDevice dev : pdevices) {
			if (dev.getPeripheralEquipmentType() == null || dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.DELEGATE) {
				continue;
			}

			// The query filters only by organization, so every delegate device gets lines built
			// from the same rows; with no rows this device gets no message.
			List<?> data = createAllNeededData(appctx, dev);

			if (data == null) {
				continue;
			}

			final StringBuilder lines = new StringBuilder();
			final Map<String, Integer> artcountsite = new HashMap<String, Integer>();
			final Map<String, Long> artbalance = new HashMap<String, Long>();
			for (Object row : data) {
				Object[] line = (Object[]) row;
				// Columns follow the query: article id, finance type id, unit price, summed count,
				// summed balance; the unit price is not read here.
				int artid = ((Integer) line[0]).intValue();
				int financetypeid = ((Integer) line[1]).intValue();
				FinanceType ftype = FinanceTypeDao.getInstance().read(appctx, financetypeid);
				SalesArticle sarticle = SalesArticleDao.getInstance().read(appctx, artid);
				// The sums are parsed from their string form, so each must print as a whole
				// number, whatever numeric type the driver returns.
				int count = new Integer("" + line[3]);
				long balance = new Long("" + line[4]);

				// The query also groups by unit price, so an article sold at two prices yields two
				// sales rows; both fall under the same article number and end up in one line.
				if (ftype.getCategory().getType() == FinanceCategoryType.SALES) {
					String key = "" + sarticle.getNumber();
					int tmpcount = count;
					// A repeated key adds its count to the stored total: with counts 2 then 3 the
					// stored total is 5.
					count *= ftype.getClearingFactor();
					if (artcountsite.containsKey(key)) {
						artcountsite.put(key, artcountsite.get(key) + tmpcount);
						artbalance.put(key, artbalance.get(key) + balance);
					} else {
						artcountsite.put(key, tmpcount);
						artbalance.put(key, balance);
					}
				} else {

					// Each non-sales row becomes its own line, with the finance type number as
					// status.
					lines.append(createLine(appctx, sarticle, ftype, count, balance) + "\r\n");
				}
			}

			// Sales lines come after all non-sales lines, in HashMap iteration order, which is not
			// fixed.
			for (Map.Entry<String, Integer> e : artcountsite.entrySet()) {
				String key = e.getKey();
				lines.append(createUmsatzLine(appctx, key, artcountsite.get(key), artbalance.get(key)) + "\r\n");
			}

			createPushMessage(appctx, dev, lines.toString());
		}
	}

	private void createPushMessage(ApplicationContext appctx, PeripheralEquipmentDevice dev, String lines) {
		HashMap<String, Object> msgparams = new HashMap<String, Object>();
		// Each line already ends in CRLF; the Z count follows the closing delegate tag.
		msgparams.put("innerxml", "<delegate>" + lines + "</delegate><zcount>" + appctx.getOrganization().getZCount() + "</zcount>\r\n");
		// The device number is passed as a string, together with the INVOKE action and the
		// INTERFACE subject.
		SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE, Subjects.INTERFACE, "" + dev.getNumber(), msgparams, 0);
		pm.setRecipient(dev.getAcf().getGlobalAcf());

		PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
	}

	/**
	 * Builds a merged sales line with fixed status 1; article 12 with count 5 and a converted
	 * amount of 3.5, at an organization without a code, gives
	 * date,<location>0</location>,12,5,3.50,<status>1</status>.
	 */
	private String createUmsatzLine(ApplicationContext appctx, String ariclenr, long count, long umsatz) {
		StringBuilder ret = new StringBuilder();
		// The current date is used when the organization has no business date.
		ret.append(DF.format(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()) + ",");
		ret.append("<location>");
		ret.append(appctx.getOrganization().getCode() == null ? "0" : appctx.getOrganization().getCode());
		ret.append("</location>,");
		ret.append(ariclenr + ",");
		ret.append(count + ",");
		ret.append(getCalculateBalance(appctx, umsatz) + ",");
		ret.append("<status>");
		ret.append("1");
		ret.append("</status>");
		return ret.toString();
	}

	/**
	 * Same layout as createUmsatzLine, but the status is the finance type number and the count is
	 * the row's own count.
	 */
	private String createLine(ApplicationContext appctx, SalesArticle sales, FinanceType ftype, int count, long balance) {

		StringBuilder ret = new StringBuilder();
		ret.append(DF.format(appctx.getOrganization().getBusinessDate() == null ? new Date() : appctx.getOrganization().getBusinessDate()) + ",");
		ret.append("<location>");
		ret.append(appctx.getOrganization().getCode() == null ? "0" : appctx.getOrganization().getCode());
		ret.append("</location>,");
		ret.append(sales.getNumber() + ",");
		ret.append(count + ",");
		ret.append(getCalculateBalance(appctx, balance) + ",");
		ret.append("<status>");
		ret.append(ftype.getNumber());
		ret.append("</status>");
		return ret.toString();
	}

	/**
	 * Converts the stored long through MathImpl, then prints two decimals with a dot separator
	 * whatever the default locale; 1234.567 becomes 1234.57, with no grouping because the pattern
	 * has none.
	 */
	private String getCalculateBalance(ApplicationContext appctx, long balance) {
		double balancetemder = MathImpl.getInstance().convert(appctx, Long.valueOf(balance));
		DecimalFormat dziformat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		String ret = dziformat.format(balancetemder);
		return ret;
	}

	/**
	 * Sums count and balance per article, finance type and unit price for the organization,
	 * skipping article ids that are null or 0; returns null instead of an empty list so update
	 * skips the device.
	 */
	private List<?> createAllNeededData(ApplicationContext appctx, PeripheralEquipmentDevice device) {
		List<?> list = appctx.getPersistencySession()
				.createNativeQuery("Select article_id, financetype_id, price_per_unit, SUM(count), SUM(balance) FROM TableData WHERE organization_id = :orgId AND article_id IS NOT NULL AND article_id != 0 GROUP BY  article_id, financetype_id, price_per_unit")
				.setParameter("orgId", appctx.getOrganizationId()).list();
		if (list.isEmpty()) {
			return null;
		}
		return list;
	}

}

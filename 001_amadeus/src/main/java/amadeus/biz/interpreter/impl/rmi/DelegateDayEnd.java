/*
 * Registers a singleton observer for the "DayEndClosing" / "before" mediator event and, when
 * notified, builds a day-end export for every peripheral device whose software interface type is
 * DELEGATE. For each such device, update reads organization-wide per-article, per-finance-type
 * totals through a native query. Rows of the sales finance category are merged per article number
 * into one line with status 1, and every other row becomes its own line. All lines are wrapped in
 * a delegate element together with the organization's Z count and pushed to the device.
 * Registration happens in the static initializer, so it only takes effect once the class has been
 * loaded.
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

    private static final Observer INSTANCE = new DelegateDayEnd();

    /**
     * Writes the day, month and four-digit year as digits with no separators; it is the first
     * field of every export line.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("ddMMyyyy");

    static {
        // INSTANCE is declared above this block, so static initialization has already set it and
        // getInstance() does not hand null to the mediator.
        Mediator.getInstance().attach("DayEndClosing", "before", getInstance());
    }

    private DelegateDayEnd() {
        super();
    }

    public static Observer getInstance() {
        return INSTANCE;
    }

    /* (non-Javadoc)
     * @see amadeus.mediator.Observer#update(amadeus.common.ApplicationContext, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
     */
    @SuppressWarnings("unchecked")
    public void update(ApplicationContext appctx, String subject, String action, String id,
            Map<String, Object> params) {

        // A null result ends the whole update; a device without a type is skipped rather than
        // failing the loop.
        PeripheralEquipmentDevice[] pdevices = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao
                .getInstance().readAll(appctx, null);
        if (pdevices == null)
            return;
        for (PeripheralEquipmentDevice dev : pdevices) {
            if (dev.getPeripheralEquipmentType() == null)
                continue;
            if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.DELEGATE)
                continue;
            // The query is not filtered by device, so every DELEGATE device receives the same
            // organization data; a null return means no rows, and that device gets no message.
            List<?> data = createAllNeededData(appctx, dev);
            if (data != null) {
                StringBuilder lines = new StringBuilder();
                Map<String, Integer> artcountsite = new HashMap<String, Integer>();
                Map<String, Long> artbalance = new HashMap<String, Long>();
                for (Object o : data) {
                    // Each row follows the query's column order: article id, finance type id,
                    // price per unit (not read here), summed count and summed balance.
                    Object[] l = (Object[]) o;
                    int artid = (Integer) l[0];
                    int financetypeid = (Integer) l[1];
                    FinanceType ftype = (FinanceType) FinanceTypeDao.getInstance().read(appctx, financetypeid);
                    SalesArticle sarticle = (SalesArticle) SalesArticleDao.getInstance().read(appctx, artid);
                    // Going through a string accepts whichever numeric type the database returns
                    // for the SUM columns.
                    int count = new Integer("" + l[3]);
                    long balance = new Long("" + l[4]);
                    if (ftype.getCategory().getType() == FinanceCategoryType.SALES) {
                        // Sales rows for one article number are summed even when their price per
                        // unit or their finance type differs. For example, rows (2, 500) and (3,
                        // 900) for article 42 become a single line with count 5 and balance 1400.
                        String key = "" + sarticle.getNumber();
                        int tmpcount = count;
                        count = count * ftype.getClearingFactor();
                        if (artcountsite.containsKey(key)) {
                            artcountsite.put(key, artcountsite.get(key) + tmpcount);
                            artbalance.put(key, artbalance.get(key) + balance);
                        } else {
                            artcountsite.put(key, tmpcount);
                            artbalance.put(key, balance);
                        }
                    } else {
                        // Non-sales rows keep their own line, with the raw count and with the
                        // finance type number as the status.
                        lines.append(createLine(appctx, sarticle, ftype, count, balance) + "\r\n");
                    }
                }
                // Merged sales lines always follow all non-sales lines, and their order among
                // themselves is whatever order the HashMap iterates in.
                for (Map.Entry<String, Integer> e : artcountsite.entrySet()) {
                    String key = e.getKey();
                    lines.append(
                            createUmsatzLine(appctx, key, artcountsite.get(key), artbalance.get(key)) + "\r\n");
                }
                createPushMessage(appctx, dev, lines.toString());
            }
        }
    }

    private void createPushMessage(ApplicationContext appctx, PeripheralEquipmentDevice dev, String lines) {
        HashMap<String, Object> msgparams = new HashMap<String, Object>();
        // The lines are sent as the message's inner XML, followed by the organization's current Z
        // count.
        msgparams.put("innerxml",
                "<delegate>" + lines + "</delegate><zcount>" + appctx.getOrganization().getZCount()
                        + "</zcount>\r\n");
        // The message invokes the interface subject, with the device number as its id, so the
        // receiving side can address the right device.
        SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.INVOKE,
                Subjects.INTERFACE, "" + dev.getNumber(), msgparams, 0);
        pm.setRecipient(dev.getAcf().getGlobalAcf());
        PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
    }

    /**
     * Same layout as createLine, but the status is fixed to 1 because several sales finance types
     * may have been merged into this line.
     */
    private String createUmsatzLine(ApplicationContext appctx, String ariclenr, long count, long umsatz) {
        StringBuilder ret = new StringBuilder();
        // If the organization has no business date, the current date is used; a missing
        // organization code is written as "0".
        ret.append(DF.format((appctx.getOrganization().getBusinessDate() == null?new Date():appctx.getOrganization().getBusinessDate())) + ",");
        ret.append("<location>");
        ret.append((appctx.getOrganization().getCode() == null?"0":appctx.getOrganization().getCode() ));
        ret.append("</location>,");
        ret.append(ariclenr + ",");
        ret.append(count + ",");
        ret.append(getCalculateBalance(appctx, umsatz) + ",");
        ret.append("<status>");
        ret.append("1");
        ret.append("</status>");

        return ret.toString();
    }

    private String createLine(ApplicationContext appctx, SalesArticle sales, FinanceType ftype, int count,
            long balance) {
        StringBuilder ret = new StringBuilder();
        ret.append(DF.format((appctx.getOrganization().getBusinessDate() == null?new Date():appctx.getOrganization().getBusinessDate())) + ",");
        ret.append("<location>");
        ret.append((appctx.getOrganization().getCode() == null?"0":appctx.getOrganization().getCode() ));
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
     * MathImpl turns the stored long into a double. It is then always written with two decimals
     * and a dot, so a converted 12.5 becomes "12.50" whatever the default locale is.
     */
    private String getCalculateBalance(ApplicationContext appctx, long balance) {
        double balancetemder = MathImpl.getInstance().convert(appctx, balance);
        DecimalFormat dziformat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        String ret = dziformat.format(balancetemder);
        return ret;
    }

    /**
     * Groups by article, finance type and unit price, and excludes rows with a null or zero
     * article id. An empty result is returned as null so that the caller can skip the device.
     */
    private List<?> createAllNeededData(ApplicationContext appctx, PeripheralEquipmentDevice device) {
        List<?> list = appctx.getPersistencySession().createNativeQuery(
                "Select article_id, financetype_id, price_per_unit, SUM(count), SUM(balance) FROM TableData WHERE organization_id = :orgId AND article_id IS NOT NULL "
                        + "AND article_id != 0 GROUP BY  article_id, financetype_id, price_per_unit").setParameter(
                                "orgId", appctx.getOrganizationId()).list();

        if (list.isEmpty())
            return null;
        else
            return list;
    }

}

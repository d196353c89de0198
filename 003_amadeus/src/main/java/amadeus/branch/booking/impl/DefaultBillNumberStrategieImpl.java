/*
 * Singleton default bill-number strategy; sendToPrinter accepts a balance and does nothing with
 * it.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.booking.DefaultBillNumberStrategie;

public class DefaultBillNumberStrategieImpl implements DefaultBillNumberStrategie {
    private static DefaultBillNumberStrategie instance = new DefaultBillNumberStrategieImpl();

    private DefaultBillNumberStrategieImpl() {}

    public static DefaultBillNumberStrategie getInstance() {
        return instance;
    }

    @Override
    public void sendToPrinter(long balance) {
        // nothing to do for the default strategy
    }
}

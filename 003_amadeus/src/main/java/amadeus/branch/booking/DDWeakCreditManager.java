package amadeus.branch.booking;

public interface DDWeakCreditManager extends amadeus.common.BusinessService
{
	boolean storeWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit);

	/**
	 * Adds to the booked and drawn totals; returns whether the change was stored.
	 */
	boolean addBookedDrawnWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit, long booked, long drawn);

	/**
	 * Returns whether enough of the booked quantity is left to draw count more.
	 */
	boolean checkBookedDrawnWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit, long count);
}

package amadeus.branch.booking;

public interface DDWeakCreditManager extends amadeus.common.BusinessService
{
	boolean storeWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit);

	/**
	 * Adds to the booked and drawn totals; returns whether the change was stored.
	 */
	boolean addBookedDrawnWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit, long booked, long drawn);

	/**
	 * Returns whether the booked amount stays within bookedMax.
	 */
	boolean checkBookedDrawnWeakCredit(amadeus.common.ApplicationContext applicationContext, amadeus.branch.booking.DDWeakCredit ddWeakCredit, long bookedMax);
}

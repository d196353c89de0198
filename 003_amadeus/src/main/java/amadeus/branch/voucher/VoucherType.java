/*
 * Distinguishes VALUE vouchers from ARTICLE vouchers; no other kind exists.
 */
package amadeus.branch.voucher;

public enum VoucherType {
	VALUE, ARTICLE
}

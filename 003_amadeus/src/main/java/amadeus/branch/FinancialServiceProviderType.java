/*
 * Ten provider kinds, returned and set through FinancialServiceProvider.getType and setType.
 */
package amadeus.branch;

public enum FinancialServiceProviderType {

  APOS,
  ACVS,
  ACVS_HERMES_BRIDGE,
  ACVS_MIS_BRIDGE,
  ELPAY,
  HOTEL,
  TEST,
  VOUCHER,
  VOUCHERLOCAL,
  MACX;

}

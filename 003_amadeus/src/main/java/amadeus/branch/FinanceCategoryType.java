/*
 * Six kinds of finance category, as returned and set by FinanceCategory.getType and setType.
 */
package amadeus.branch;

public enum FinanceCategoryType {

  SALES,
  CASH,
  NONCASH,
  CAPTIVE_SUPPLY,
  PAYMENT,
  STATISTICS
}

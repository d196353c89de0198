package amadeus.branch;

import amadeus.branch.documents.VirtualDocument;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

import java.util.Collection;

/**
 * The int constants are fixed type numbers; sales and rounding are in the low range, cancellations
 * in the teens, cash and table moves in the twenties.
 */
public interface FinanceType
  extends DomainObject {

  int FINANCE_TYPE_SALES = 1;

  int FINANCE_TYPE_ROUNDINGDIFF = 2;

  int FINANCE_TYPE_DIRECT_CANCELLATION = 10;

  int FINANCE_TYPE_CANCELLATION = 11;

  int FINANCE_TYPE_RETURN = 12;

  int FINANCE_TYPE_MENU_CANCELLATION = 13;

  int FINANCE_TYPE_COVER_CHARGE = 14;

  int FINANCE_TYPE_CASH = 20;

  int FINANCE_TYPE_DRAWBACK = 21;

  int FINANCE_TYPE_TABLE_HANDOVER = 22;

  int FINANCE_TYPE_TABLE_TAKEOVER = 23;

  int FINANCE_TYPE_SUBTOTAL = 26;

  int FINANCE_TYPE_TIP = 27;

  /**
   * Gets the category of the finance type.
   */
  FinanceCategory getCategory();

  /**
   * The three clearing values are stored as set; this interface does not check them against each
   * other.
   */
  int getClearingFactor();

  void setClearingFactor(int clearingFactor);

  long getClearingRelative();

  void setClearingRelative(long clearingRelative);

  long getClearingAbsolute();

  void setClearingAbsolute(long clearingAbsolute);

  String getDescription1();

  void setDescription1(String description);

  String getDescription2();

  void setDescription2(String description);

  String getDescription3();

  void setDescription3(String description);

  String getDescription4();

  void setDescription4(String description);

  String getDescription5();

  void setDescription5(String description);

  /** Does this finance type have a fixed number? */
  boolean hasFixedNumber();

  /** Get the minimum sales for this finance type */
  long getMinimumSales();

  void setMinimumSales(long minimumSales);

  /**
   * Read as canPayDrawback but written as setPayDrawback; the names differ.
   */
  boolean canPayDrawback();

  void setPayDrawback(boolean value);

  boolean isOpenAmountAllowed();

  void setOpenAmountAllowed(boolean openAmountAllowed);

  /**
   * @return true, if a negative balance is allowed
   */
  boolean isNegativeBalanceAllowed();

  void setNegativeBalanceAllowed(boolean negativeBalanceAllowed);

  /**
   * @return the sort number
   */
  int getSortNumber();

  void setSortNumber(int value);

  /**
   * The is... checks from here to isPaymentCat test the type or category, not flags set on the
   * object.
   */
  boolean isSales();

  boolean isCancel();

  boolean isDirectCancel();

  boolean isCash();

  boolean isCaptiveSupply();

  boolean isSubTotal();

  boolean isDrawBack();

  boolean isPaymentCat();

  Collection<FinancialServiceProvider> getFinancialserviceProviders();

  VirtualDocument getDefaultDocument();

  void setDefaultDocument(VirtualDocument virtualDocument);

  boolean isMixedFinanceAllowed();

  void setMixedFinanceAllowed(boolean mixedFinance);

  boolean isBookAfterFinanceAllowed();

  void setBookAfterFinanceAllowed(boolean bookAfterFinanceAllowed);

  boolean isAdditionalInfoRequired();

  void setAdditionalInfoRequired(boolean additionalInfoRequired);

  /**
   * Gets a custom code specified for this financetype.
   * @return The code
   */
  String getCode();

  void setCode(String code);

  /**
   * @return true, if this finance type is voucher type.
   */
  boolean isVoucher();

  /**
   * @return true, if this finance type is voucher type of token or localvoucher.
   */
  boolean isVoucherTokenOrLocal();

  /**
   * @return true if this finance type is a localvoucher
   */
  boolean isLocalVoucher();

  /**
   * @return true if this finance type can make a provision entry
   */
  boolean isProvisionAble();

  void setProvisionAble(boolean provisionAble);

  /**
   * Reading the selection bills needs a context; writing them does not.
   */
  VirtualDocument[] getSelectionBill(ApplicationContext context);

  void setSelectionBill(VirtualDocument[] selectionBills);

  /**
   * @return true if this finance type is a gastro token
   */
  boolean isGastroToken();

}

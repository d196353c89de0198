/*
 * Holds parameter identifiers only, grouped into nested enums by area: common settings, operations
 * profile settings, terminal settings, waiter role rights, and waiter and drink dispenser
 * settings. Nested enums in an interface are implicitly public and static, so callers write
 * ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE, for example. Each constant's name()
 * depends only on its spelling, while its ordinal() depends on its position, so reordering or
 * inserting constants shifts the ordinals of those that follow. The trailing commas before the
 * closing braces are legal Java.
 */
package amadeus.branch;

public interface ParameterDefinition {

  /**
   * General settings; the first six match by name the session's site, menucard, price level,
   * getFGC, useMenucardOnly and getPluList accessors.
   */
  enum CommonStuff {

    SITE,
    MENUCARD,
    PRICELEVEL,
    FLOATINGGUESTCHECK,

    USE_MENUCARD_ONLY,
    PLU_LISTS,
    SELLER_MEC,
    ASK_SITE_MANDATORY,
    TENDER_FACTOR,

  }

  /**
   * Table rules; each of the nine matches by name one boolean table query on the session, such as
   * isTableInputAllowed, isGuestNumber4Tablemandatory or isPagerNumberUnique.
   */
  enum OperationsProfileTable {

    TABLE_INPUT_ALLOWED,
    TABLE_INPUT_REQUIRED,
    PROTECTED_STATION,
    USE_WAITERS_OWN_TABLE,
    OVERLAPPING_CHARGING,
    TABLE_OVERRIDE,

    GUESTNUMBERS_TABLE,
    PAGERNUMBER_TABLE,
    PAGERNUMBER_UNIQUE,


  }

  /**
   * The five constants match by name the session's getDDIsActive, getDDTapster,
   * getDDUseStrictMode, getDD and getDDefaultWAiter.
   */
  enum OperationsProfileDDSettings {

    IS_DRINKDISPENSER_ACTIVE,
    TAPSTER,
    USE_DD_STRICT_MODE,
    ACTIVE_DD,
    DD_DEFAULT_WAITER,

  }

  enum OperationsProfileDocumentSettings {

    VIRTUAL_DOCUMENT_MAP,
    BILL_MAP,
    CANCELLATION_BON,
    CANCELLATION_BON_DD_ONLY,
    JOURNAL_BON,
    CREDIT_BILL,
    PRINT_COPIE_AFTER_ORG,

  }

  enum OperationsProfilePrintSettings {

    PRINT_SLIPS,

  }

  enum OperationsProfileOverrideSettings {

    OP_ALLOWED_SITES,

  }

  enum OperationsProfileMonitoringSettings {

    OP_MONITORING_ACTIVE,
    OP_MONITORING_AND_PRINT,

  }

  /**
   * Terminal-level rights, kept apart from the per-role rights in WaiterRolePermissions.
   */
  enum TerminalWaiterPermissions {

    TERMINAL_OPENCLOSE,
    TERMINAL_APPCLOSE,
    PERMITTED_WAITERS,
    PERMITTED_PROFILES,

  }

  enum TerminalDocumentSettings {

    VIRTUAL_DOCUMENT_TERMINALMAP,

  }

  enum TerminalOutputSettings {

    DEFAULT_LIST_SORT_BY,
    DEFAULT_LIST_SORT_ORDER,
    MECCODE_SHOW_PRICES,

  }

  enum TerminalInputSettings {

    SORT_NUMBER_REQUIRED,
    TAKE_AWAY_ALLOWED,
    TAKE_AWAY_PRE_REQUIRED,
    TAKE_AWAY_POST_ALLOWED,
    PAYMENT_AMOUNT_REQUIRED,
    GUEST_NUMBER_REQUIRED,
    GUEST_NUMBER_DEFAULT,
    GUEST_NUMBER_ESTIMATE,

  }

  enum TerminalEquipment {

    T_ORDERCARDREADER,
    T_BARCODESCANNER,
    T_BLUETOOTH,
    T_MSRREADER,
    T_ISOTRANSPONDER,
    T_LEGICTRANSPONDER,
    T_FIRMWARE,

  }

  enum WaiterRoleCancellation {

    CANCEL_IMMEDIATE,
    CANCEL_LINE,
    CANCEL_SLIP,
    USE_TEMPORARY_IMMEDIATE_CANCELLATION,

    CORRECT_TABLE,

    CANCELLATIONREASON,

    CANCEL_TABLE,
    USE_TEMPORARY_CANCELLATION,
    CANCELLATION_GENERAL,
    CANCELLATION_SUBSEQUENT,
    CANCELLATION_DOCUMENTS,

    CLEAR_TEMPORARY_CANCELLATION,

    CANCEL_PAYMENTS,

  }

  enum WaiterRoleSplitting {

    MOVE_ARTICLE_TABLE,
    SEPARATE_ARTICLE_TABLE

  }

  /**
   * The largest group, with blank lines separating logins, pricing limits, table kinds, booking
   * and payment rights, and the WR_ team, document and closing rights.
   */
  enum WaiterRolePermissions {

    MAX_LOGINS,
    TEMPORARY_LOGOFF,
    PERMANENT_LOGOFF,
    REQUEST_TAN_OWN,
    REQUEST_TAN_OTHER,
    REQUEST_TAN_TERMINAL,
    CHANGE_WAITER,
    CHANGE_WAITER_AFTER_SERVICEEND,
    /**
     * RESET_SERVICE_END is also declared in WaiterRoleAuthentication; both constants return the
     * same name() string, so a lookup by that string alone can't tell which enum is meant.
     */
    RESET_SERVICE_END,
    LOGON_REPORT,
    LOGOFF_REPORT,
    CHANGE_PROFILE,
    CHANGE_PRICELEVEL,
    CHANGE_SITE,
    ZERO_PRICE_PLU,

    OPEN_PRICE_PLU,
    MAX_MULTIPLICATION,
    MAX_OPEN_PRICE,
    MAX_WEIGHT,

    STAR_TABLE,
    COMMA_TABLE,
    ZERO_TABLE,
    TABLE_HANDOVER,
    TABLE_TAKEOVER,

    PLU_ALLOWED,
    PAYMENT_ALLOWED,
    /**
     * TABLE_INPUT_ALLOWED is also declared in OperationsProfileTable; these are distinct constants
     * of different types that return the same name() string.
     */
    TABLE_INPUT_ALLOWED,
    INTERIM_BILL,

    WR_PRINT_SLIPS,
    WR_AUTOOPEN_NEXT_TABLE,
    ARTICLE_TRANSFER,
    BOOK_SYSTEM_PRICELVELS,
    WR_ENTER_TEAM,
    WR_LEAVE_TEAM,
    WR_ASSIGN_TEAMROLE,
    WR_ASSIGN_TEAMMEMBER,
    WR_RELEASE_TEAMMEMBER,
    WR_OPEN_TEAM,
    WR_CLOSE_TEAM,
    WR_TAKEOVER_TABLE,
    WR_HANDOVER_TABLE,
    WR_LOCK_ARTICLE,
    WR_UNLOCK_ARTICLE,
    WR_SET_ARTICLE_QUANTITY,
    WR_VIEW_LASTDOCUMENT,
    WR_REOPEN_LASTDOCUMENT,
    WR_VIEW_DOCUMENTS,
    WR_REOPEN_DOCUMENT,
    WR_VIEW_ARCHIVE_DOCUMENTS,
    WR_REOPEN_ARCHIVE_DOCUMENT,
    WR_PRINT_0_ALLOWED,
    WR_SUBTOTAL_REQUIRED,
    WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED,
    WR_ALLOW_NEGATIVE_COUNT,
    WR_ALLOW_NEGATIVE_OPEN_PRICE,
    WR_DAYENDCLOSING_ALLOWED,
    WR_CLOSETABLES_ALL_ALLOWED,
    WR_ACTIVATE_MONITORING,
    WR_TABLEINFO_SHOWALL,
    WR_AUTOOPEN_TABLE_ON_BILLS,
    WR_FINCAT_EXCLUDE

  }

  enum WaiterRoleReports {

    WR_WAITER_REPORTS,
    WR_ORGANIZATION_GENERIC,
    WR_ORGANIZATION_CURRENT,
    WR_ORGANIZATION_TODAY,
    WR_ORGANIZATION_YESTERDAY,
    WR_ORGANIZATION_DAY_BEFORE_YESTERDAY,
    WR_ORGANIZATION_THIS_WEEK,
    WR_ORGANIZATION_LAST_WEEK,
    WR_ORGANIZATION_THIS_MONTH,
    WR_ORGANIZATION_LAST_MONTH,
    WR_ORGANIZATION_SECONDTOLAST_MONTH,
    WR_ORGANIZATION_THIS_QUARTER,
    WR_ORGANIZATION_LAST_QUARTER,
    WR_ORGANIZATION_THIS_YEAR,
    WR_ORGANIZATION_LAST_YEAR,
    WR_REPORTS_DAYENDCLOSING,

  }

  /**
   * Overlaps in meaning with the TAN and waiter-change entries of WaiterRolePermissions, but its
   * constants are a separate type and never compare equal to those.
   */
  enum WaiterRoleAuthentication {

    SWAP_WAITER,
    REQUEST_WAITER_TAN,
    REQUEST_OTHER_WAITER_TAN,
    REQUEST_TERMINAL_TAN,
    REQUEST_OTHER_TERMINAL_TAN,
    /**
     * Same name() string as WaiterRolePermissions.RESET_SERVICE_END.
     */
    RESET_SERVICE_END,
    SWAP_WAITER_AFTER_SERVICE_END,

  }

  enum WaiterRoleDrinkdispenser {

    WR_SET_DATETIME,
    WR_SET_TAPSTER_MODE,
    WR_RESET_OWN_SALES,
    WR_RESET_ALL_SALES,
    WR_RESET_OWN_CREDITS,
    WR_RESET_ALL_CREDITS,
    WR_ALLOW_WAITER,
    WR_DISALLOW_WAITER,
    WR_ALLOW_TABLE,
    WR_DISALLOW_TABLE,
    WR_QUERY_OWN_CREDITS,
    WR_QUERY_ALL_CREDITS,
    WR_WEAK_MINUS_ALLOWED,

  }

  enum WaiterDDSettings {

    WAITER_DRINKDISPENSER,
    WAITER_TAPSTER,

  }

  enum DrinkDispenserSettings {

    DD_USE_WAITERS,
    DD_USE_TABLE,

    DD_RESET_DD_SALES,
    DD_RESET_DD_CREDITS,

    DD_USE_MULTIPLICATOR,
    DD_PRINT_DEBIT_SLIP,

    DD_ARTICLE_MAP,
    DD_WAITER_MAP,
    DD_STATION_NUMBER,

  }

}

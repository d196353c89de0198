package amadeus.branch.documents.types;

/**
 * Representation of report types
 * 
 * 
 */
public enum ReportType {

  /**
   * NoReport
   */
  NO_REPORT,

  /**
   * WaiterReport
   */
  FUNC10,

  /**
   * RefundFlagReport
   */
  FUNC11,

  /**
   * ArticlePriceChangeReport
   */
  FUNC12,

  /**
   * SourceSystemReport
   */
  FUNC13,

  /**
   * FinanceReport
   */
  FUNC14,

  /**
   * CashSlip
   */
  FUNC15,

  /**
   * CreditSlip
   */
  FUNC16,

  /**
   * OpeningTimeRecordingReport
   */
  FUNC17,

  /**
   * ProfitReport
   */
  FUNC18,

  /**
   * ServiceReport
   */
  FUNC19,

  /**
   * CommandReport
   */
  FUNC20,

  /**
   * CategoryReport
   */
  FUNC160,

  /**
   * ACycleReport
   */
  FUNC161,

  /**
   * ServiceProfitReport
   */
  FUNC162,

  /**
   * VatReport
   */
  FUNC163,

  /**
   * ExportReport
   */
  FUNC164,

  /**
   * MaintenanceCashddraw
   */
  FUNC165,

  /**
   * MaintenanaceChange Master
   */
  FUNC166,

  /**
   * ABillReport
   */
  FUNC167,

  /**
   * BTableReport
   */
  FUNC168,

  /**
   * CStationReport
   */
  FUNC169,

  /**
   * DRechargeReport
   */
  FUNC170,

  /**
   * EMiscReport
   */
  FUNC171,

  /**
   * FReplenishmentReport
   */
  FUNC172,

  /**
   * GFree ofcostReport
   */
  FUNC173,

  /**
   * HVoucherReport
   */
  FUNC174,

  /**
   * IPreviousReport
   */
  FUNC175,

  /**
   * JBillReport
   */
  FUNC176,

  /**
   * KTableNumber Report
   */
  FUNC177,

  /**
   * LCustomerReport
   */
  FUNC178,

  /**
   * MWaiterreport
   */
  FUNC179,

  /**
   * NVatIdentNumberReport
   */
  FUNC180,

  /**
   * OVaterReport
   */
  FUNC181,

  /**
   * PPrintPWFRReport
   */
  FUNC182,

  /**
   * QInventoryinternReport
   */
  FUNC183,

  /**
   * RInventoryextern Report
   */
  FUNC184,

  /**
   * SCentralDispatchReport
   */
  FUNC185,

  /**
   * T
   * 
   * Report
   */
  FUNC186,

  /**
   * U
   * 
   * Report
   */
  FUNC187,

  /**
   * VProfitReport
   */
  FUNC188,

  /**
   * W
   * 
   * Report
   */
  FUNC189,

  /**
   * X
   * 
   * Report
   */
  FUNC190,

  /**
   * Y
   * 
   * Report
   */
  FUNC191,

  /**
   * Z
   * 
   * Report
   */
  FUNC192,

  /**
   * AACycleSoldReport
   */
  FUNC193,

  /**
   * BBOwnhadnReport
   */
  FUNC194,

  /**
   * CCOsttReport
   */
  FUNC195,

  /**
   * ordersPrinted Report
   */
  FUNC196,

  /**
   * Category Of Default Report
   */
  FUNC197,

  /**
   * CreditCardReport
   */
  FUNC198,

  /**
   * Country ReportReprint
   */
  FUNC199

}

package amadeus.branch.devices;

/**
 * Legacy category of a peripheral device; superseded by PeripheralEquipmentType.
 */
public enum PeripheralEquipmentCategory {

  DATAIMPORT,

  HERMESCOUPON,

  /** Transfers transactions and master data to provided target database */
  HERMESTRANSFER,

  ORDERMANNETWORK,

  RATSKELLERRESERVATION,

  LIVEBOOKINGRESERVATION,

  DATEV,

  ELPAY,

  PROALPHA,

  DELEGATE,

  VELOX,

  PROTEL,

  GASTRODAT,

  HOPE,

  HOTLINE,

  IMPORTEXPORT,

  IDEA,

  INSIKA,

  KOST,

  BOOK,

  BANKETT
}

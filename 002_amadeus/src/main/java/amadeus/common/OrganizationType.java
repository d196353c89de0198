package amadeus.common;

/**
 * Renaming a constant changes name(); reordering constants changes ordinal().
 */
public enum OrganizationType {
	
	MANUFACTURER,	// Hersteller
	VENDOR, 		// Vertreiber
	DISTRIBUTOR,	// Distributor
	DEALER, 		// Händler
	HOLDING,		// Holding
	BUSINESS;		// normaler Betrieb 
}

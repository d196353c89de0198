package amadeus.branch.rksv.common;

/**
 * Receipt types of the cash register security regulation (RKSV).
 */
public enum TypeOfReceipt {
	/**
	 * The names keep the German terms of the regulation.
	 */
	START_BELEG,
	STANDARD_BELEG,
	STORNO_BELEG,
	TRAINING_BELEG,
	NULL_BELEG
}

package amadeus.branch.booking;

public enum AccountingType {
	/**
	 * OPENTABLE has no note; the other values carry their own comments.
	 */
	OPENTABLE,
	//Normale Rechnung
	BILL,
	//Gutschrift
	CREDITNOTE,
	//Storno Rechnung
	CANCELEDBILL,
	//Ohne Beleg
	EMPTY
}

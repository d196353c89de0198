/*
 * Five licence states as plain constants, with no fields or behaviour.
 */
package amadeus.licence.client;

public enum LicenceStatus {

	NOTSET,
	CONFIRMED,
	WATCHLISTED,
	UNTRUSTED,
	REJECTED;

}

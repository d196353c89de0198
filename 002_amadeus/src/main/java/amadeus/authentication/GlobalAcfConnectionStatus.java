/*
 * Holds the two states a tracked ACF connection can be given.
 */
package amadeus.authentication;

public enum GlobalAcfConnectionStatus {

    OKAY,
    CLOSE
}

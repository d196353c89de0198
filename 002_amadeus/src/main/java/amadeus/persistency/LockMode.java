package amadeus.persistency;

/**
 * Determines the Lock Mode for object locking.
 */
public enum LockMode {
    /**
     * Lock an object for reading.
     */
    READ,
    /**
     * Lock an object for writing.
     */
    WRITE,
    /**
     * No lock mode.
     */
    NONE
}

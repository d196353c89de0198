package amadeus.shm.data;

/**
 * Enum with the different levels of severity of a system message 
 */
public enum MessageSeverity {
   /**
    * Constants go from least to most severe; reordering them changes ordinal() and compareTo
    * results.
    */
   DEBUG,
   INFO,
   WARNING,
   ERROR,
   FAILURE
}

package amadeus.shm.watchdog;

/** 
 * Amadeus specific singleton of the SHM WatchDog
 */
public final class AmadeusWatchDog {
   
   /**
    * Created eagerly when the class is initialized, so getInstance always returns the same object
    * without locking.
    */
   private static AmadeusWatchDog instance = new AmadeusWatchDog();

   /** private constructor to ensure singleton availability */
   private AmadeusWatchDog() {
      /* nop */
   }
   
   /** Provide access to the singleton object */
   public static AmadeusWatchDog getInstance() {
      return instance;
   }
}

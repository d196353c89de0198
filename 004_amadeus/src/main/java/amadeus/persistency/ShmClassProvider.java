package amadeus.persistency;

import java.util.Arrays;
import java.util.List;

/**
 * Class to define all persistent classes of SHM
 */
public final class ShmClassProvider extends AbstractClassProvider {

   /** private constructor to ensure the singleton */
   private ShmClassProvider() {
      /* nop */
   }
   
   /** provide access to the singleton object */
   public static ClassProvider getInstance() {
      return instance;
   }
   
   /**
    * The field is declared after getInstance but is still set when the class is initialized, so
    * getInstance never returns null.
    */
   private static ClassProvider instance = new ShmClassProvider();

   /**
    * List all classes annotated with javax.persistence.* annotations 
    */
   public List<Class> getAnnotatedClasses() {
      // The list is always empty, so no entity classes are registered for this provider.
      final Class[] userPersistentClasses = new Class[0];

      return Arrays.asList(userPersistentClasses);
   }
}

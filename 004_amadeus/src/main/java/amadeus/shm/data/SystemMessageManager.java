package amadeus.shm.data;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

/**
 * Interface for SHM related maintenance of system messages within the databases 
 */
public interface SystemMessageManager extends BusinessService {
   /**
    * Import given system messages in database
    * 
    * @param appctx the application context with the organization id and
    *   the persistency session into which the messages should get inserted
    * @param messages the list of system messages which should get imported
    * @return indication whether all messages could get imported successfully
    *   true -&gt; messages imported successfully
    *   false -&gt; import failed
    */
   boolean importMessages(ApplicationContext appctx, SystemMessage[] messages);
}

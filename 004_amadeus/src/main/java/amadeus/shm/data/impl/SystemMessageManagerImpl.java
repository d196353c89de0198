package amadeus.shm.data.impl;

import amadeus.common.ApplicationContext;
import amadeus.shm.data.SystemMessage;
import amadeus.shm.data.SystemMessageManager;

/** 
 * Singleton implementation for the maintenance of SHM system messages
 */
public final class SystemMessageManagerImpl implements SystemMessageManager {
   
   private static SystemMessageManager instance = new SystemMessageManagerImpl();

   /** private constructor to ensure singleton availability */
   private SystemMessageManagerImpl() {
      /* nop */
   }
   
   /** Provide access to the singleton object */
   public static SystemMessageManager getInstance() {
      return instance;
   }
   
   /**
    * Insert all given system messages into the database for the organization
    *   of the application context, within a transaction of its own if none is active
    */
   public boolean importMessages(ApplicationContext appctx, SystemMessage[] messages) {
      // Checked before anything starts, so a caller's open transaction is joined and never
      // committed or rolled back here.
      final boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
      
      try {
         if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
         }
   

         // insert all messages from the array to the database
         //================================================================================================
         for (SystemMessage msg : messages) {
            // Every message needs a severity, since name() on a null one throws and fails the
            // whole import.
            appctx.getPersistencySession().createNativeQuery(
                      "insert into SystemMessages " +
                      "(id, organization_id, msgdate, msgtime, severity, msggroup, msgtype, identifier, " +
                       "msgcode, msgtext, data, source, origin) " +
                      "values " +
                      "(:id, :orgid, :date, :time, :severity, :group, :type, :identifier, " +
                       ":code, :text, :data, :source, :origin)")
            .setParameter("id", msg.getId())
            .setParameter("orgid", appctx.getOrganizationId())
            .setParameter("date", msg.getDate())
            .setParameter("time", msg.getTime())
            .setParameter("severity", msg.getSeverity().name())
            .setParameter("group", msg.getMessageGroup())
            .setParameter("type", msg.getMessageType())
            .setParameter("identifier", msg.getIdentifier())
            .setParameter("code", msg.getMessageCode())
            .setParameter("text", msg.getMessageText())
            .setParameter("data", msg.getData())
            .setParameter("source", msg.getSourceSystem())
            .setParameter("origin", msg.getOrigin())
            .executeUpdate();
         }   

         // With a caller's transaction, the inserts stay uncommitted until the caller commits.
         if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
         }
      } catch (Exception exc) {
         // Without an own transaction, rows inserted before the failure remain in the caller's
         // transaction.
         if (ownTx) {
            appctx.getPersistencySession().rollbackTransaction();
         }
         // Any failure returns false instead of throwing; an empty array inserts nothing and
         // returns true.
         return false;
      }
      
      // if we reach this line everything went ok
      return true;
   }
}

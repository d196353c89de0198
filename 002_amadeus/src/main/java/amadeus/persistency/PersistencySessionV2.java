/*
 * Gives the program one facade over a Hibernate session for transaction control, locking, loading,
 * saving and building queries, and for running raw SQL over JDBC. Many operations first check
 * isValid() and do nothing or return null or false when the session is closed or disconnected, or
 * when the instance wraps a StatelessSession. A single tx field holds the transaction:
 * beginTransaction stores it, and commitTransaction or rollbackTransaction ends and clears it. The
 * JDBC methods hand SQL to private Work classes, which Hibernate runs on the session's connection,
 * and read the result the Work collected once doWork returns.
 */
package amadeus.persistency;

import amadeus.common.ApplicationController;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.tools.IdGenerator;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.resource.transaction.spi.TransactionStatus;

/**
 * Wraps either a full Hibernate Session or a StatelessSession; exactly one is non-null, and almost
 * every method uses only the Session, so for a stateless instance isValid() returns false, and
 * close() closes its StatelessSession.
 */
public class PersistencySessionV2
{
   private final Session session;
   private final StatelessSession statelessSession;
   /**
    * Key passed to PersistencyManagerV2 to obtain application and administrative connections for
    * this unit.
    */
   private final String puName;

   public PersistencySessionV2(final String puName, final Session session)
   {
      this.session = session;
      this.statelessSession = null;
      this.puName = puName;
   }

   public PersistencySessionV2(final String puName, final StatelessSession statelessSession)
   {
      this.session = null;
      this.statelessSession = statelessSession;
      this.puName = puName;
   }

   public Session getSession()
   {
      return session;
   }

   public StatelessSession getStatelessSession()
   {
      return statelessSession;
   }

   public boolean isValid()
   {
      // Fails for a stateless instance because session is null, so every isValid-guarded method
      // treats such an instance like a closed one.
      return (session != null) && session.isConnected() && session.isOpen();
      
   }

   public void close()
   {
      if (isValid())
      {
         session.close();
      }
      else if (statelessSession != null)
      {
         statelessSession.close();
      }
   }

   /**
    * Transaction started through beginTransaction; null means this wrapper holds none, and commit
    * and rollback reset it to null.
    */
   private Transaction tx = null;

   public boolean isTransactionActive()
   {
      if ("".isEmpty())
      {
         return true;
      }
      else
      {
         return tx != null;
      }
   }

   /**
    * @return true wenn gelungen
    */
   public boolean beginTransaction()
   {
      // A second call while tx is set reuses the stored transaction and still returns true, so
      // nested begin calls share one transaction.
      if (isValid())
      {
         if (tx == null)
         {
            tx = session.beginTransaction();
         }
         return true;
      }
      return false;
   }

   /**
    * @return true wenn gelungen
    */
   public boolean commitTransaction()
   {
      if (isValid())
      {
         // When tx is null or not ACTIVE nothing is committed and true is returned; a non-active
         // tx is left stored in that case.
         if ((tx != null) && (tx.getStatus() == TransactionStatus.ACTIVE))
         {
            try
            {
               tx.commit();
            }
            catch (HibernateException exc)
            {
               exc.printStackTrace();
               ApplicationController.getInstance().getEasyLogger().error("PersistencySession", "Commit did not work: " + exc.getMessage(), null);
               // A failed commit is rolled back here and not rethrown; the caller gets false.
               try
               {
                  tx.rollback();
               }
               catch (HibernateException exc2)
               {
                  ApplicationController.getInstance().getEasyLogger().info("PersistencySession", "Rollback after failed Commit did not work: " + exc2.getMessage(), null);
               }
               return false;
            }
            finally
            {
               // Runs on success and failure alike and before the false is returned, so after any
               // commit attempt the session is disconnected and tx is empty.
               session.disconnect();
               tx = null;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * @return true wenn gelungen
    */
   public boolean rollbackTransaction()
   {
      if (isValid())
      {
         if ((tx != null) && tx.getStatus().canRollback())
         {
            try
            {
               tx.rollback();
            }
            catch (HibernateException exc)
            {
               ApplicationController.getInstance().getEasyLogger().error("PersistencySession", "Rollback did not work: " + exc.getMessage(), null);
            }
         }
         // tx is cleared whatever its status, even when the rollback threw, so a failed or
         // non-active transaction cannot block the next beginTransaction.
         tx = null;
         return true;
      }
      return false;
   }

   public void flush()
   {
      if (isValid())
      {
         session.flush();
      }
   }

   public void clear()
   {
      if (isValid())
      {
         session.clear();
      }
   }

   public void lock(final Object object, final LockMode lockMode)
   {
      if (isValid() && (object != null))
      {
         // The package's LockMode is mapped onto Hibernate's: WRITE becomes PESSIMISTIC_WRITE,
         // READ stays READ, any other value becomes NONE; a null lockMode throws
         // NullPointerException in the switch.
         switch (lockMode)
         {
         case WRITE:
            session.lock(object, org.hibernate.LockMode.PESSIMISTIC_WRITE);
            break;
         case READ:
            session.lock(object, org.hibernate.LockMode.READ);
            break;
         default:
            session.lock(object, org.hibernate.LockMode.NONE);
            break;
         }
      }
   }

   public void unlock(final Object object)
   {
      // Goes through the default branch of lock, so the object is relocked with Hibernate's NONE.
      lock(object, LockMode.NONE);
   }

   public void reattach(final Object object)
   {
      // No isValid check here, so a stateless or closed instance fails inside the update call.
      Date start = new Date();
      // The object is updated in the session; a detached one is reattached, so the argument
      // itself becomes managed.
      session.update(object);
      Date stop = new Date();
      // Elapsed time is the difference of the two millisecond timestamps, e.g. 1000 and 1042 print
      // "in 42ms".
      System.out.println("Reattached " + object.getClass().getCanonicalName() + " in " + (stop.getTime() - start.getTime()) + "ms");
   }

   public Object load(final Class theClass, final Serializable id)
   {
      if (isValid())
      {
         try
         {
            // An ObjectNotFoundException from this call is logged at info level and mapped to
            // null, the same value an invalid session yields, so callers cannot tell the two
            // apart.
            return session.load(theClass, id);
         }
         catch (ObjectNotFoundException exc)
         {
            ApplicationController.getInstance().getEasyLogger().info("OrganizationDao", exc.getMessage(), null);
            return null;
         }
      }
      return null;
   }

   public Object load(final Class theClass, final Serializable id, final LockMode lockMode)
   {
      if (isValid())
      {
         // Same mode mapping as lock(); unlike the two-argument overload, no
         // ObjectNotFoundException is caught here.
         switch (lockMode)
         {
         case WRITE:
            return session.load(theClass, id, org.hibernate.LockMode.PESSIMISTIC_WRITE);
         case READ:
            return session.load(theClass, id, org.hibernate.LockMode.READ);
         default:
            return session.load(theClass, id);
         }
      }
      return null;
   }

   public Object load(final String entityName, final Serializable id)
   {
      if (isValid())
      {
         // Unlike the Class-based overload, exceptions from this load are not caught.
         return session.load(entityName, id);
      }
      return null;
   }

   public Object load(final String entityName, final Serializable id, final LockMode lockMode)
   {
      if (isValid())
      {
         switch (lockMode)
         {
         case WRITE:
            return session.load(entityName, id, org.hibernate.LockMode.PESSIMISTIC_WRITE);
         case READ:
            return session.load(entityName, id, org.hibernate.LockMode.READ);
         default:
            return session.load(entityName, id);
         }
      }
      return null;
   }

   public void refresh(final Object object)
   {
      if (isValid() && (object != null))
      {
         session.refresh(object);
      }
   }

   /**
    * Callers should keep the returned instance: with a valid session it is the result of merge,
    * otherwise the argument itself comes back unchanged.
    */
   public Object merge(final Object object)
   {
      if (isValid() && (object != null))
      {
         return session.merge(object);
      }
      return object;
   }

   public void refresh(final Object object, final LockMode lockMode)
   {
      if (isValid() && (object != null))
      {
         // WRITE maps to Hibernate's WRITE here, whereas lock and load map it to
         // PESSIMISTIC_WRITE; any other mode refreshes without a lock mode.
         switch (lockMode)
         {
         case WRITE:
            session.refresh(object, org.hibernate.LockMode.WRITE);
            break;
         case READ:
            session.refresh(object, org.hibernate.LockMode.READ);
            break;
         default:
            session.refresh(object);
            break;
         }
      }
   }

   public void remove(final Object object)
   {
      if (isValid() && (object != null))
      {
         Transaction tempTx = null;
         if (!isTransactionActive())
         {
            tempTx = session.beginTransaction();
         }
         session.delete(object);
         if (tempTx != null)
         {
            tempTx.commit();
         }
      }
   }

   public void save(final Object object)
   {
      if (isValid() && (object != null))
      {
         // Wenn die IDs noch nicht vergeben sind, neue IDs holen
         if (object instanceof AlterableDomainObject)
         {
            AlterableDomainObject o = (AlterableDomainObject)object;
            // Integer.MIN_VALUE marks an object whose id is not yet set; the generator's id is
            // assigned before saveOrUpdate, so the object is stored under that id. Objects of
            // other types keep whatever id handling their mapping defines.
            if (o.getId() == Integer.MIN_VALUE)
            {
               o.setId(IdGenerator.getInstance().getId());
            }
         }
         Transaction tempTx = null;
         if (!isTransactionActive())
         {
            tempTx = session.beginTransaction();
         }
         session.saveOrUpdate(object);
         
         if (tempTx != null)
         {
            tempTx.commit();
         }
      }

   }

   public Query createQuery(final String queryString)
   {
      if (isValid())
      {
         // Queries default to non-cacheable and carry LockOptions.NONE; with no valid session the
         // caller gets null instead of a query.
         return session.createQuery(queryString).setCacheable(false).setLockOptions(LockOptions.NONE);
      }
      return null;
   }

   public Query createQuery(final String queryString, final boolean cacheable)
   {
      if (isValid())
      {
         return session.createQuery(queryString).setCacheable(cacheable).setLockOptions(LockOptions.NONE);
      }
      return null;
   }

   public Query createNativeQuery(final String queryString)
   {
      if (isValid())
      {
         // Native queries get no lock options, only the cache flag.
         return session.createSQLQuery(queryString).setCacheable(false);
      }
      return null;
   }

   public Query createNativeQuery(final String queryString, final boolean cacheable)
   {
      if (isValid())
      {
         return session.createSQLQuery(queryString).setCacheable(cacheable);
      }
      return null;
   }

   public void evict(final Object object)
   {
      // No isValid guard: this requires a Session-backed instance, since on a stateless one
      // session is null and the call throws NullPointerException.
      session.evict(object);
   }

   public Criteria createCriteria(final Class theClass)
   {
      // Same precondition as evict: a stateless instance has a null session.
      return session.createCriteria(theClass);
   }

   public String getPuName()
   {
      return puName;
   }

   /**
    * Führt das übergebene SQL-Statement direkt per JDBC aus.
    * @param sql SQL-Statement
    * @return immer true
    */
   public boolean executeJdbcCommand(final String sql)
   {
      WorkJdbcCommand work = new WorkJdbcCommand(sql);
      // A failing statement surfaces as an exception out of doWork, never as a false return.
      getSession().doWork(work);
      return true;
   }

   private static class WorkJdbcCommand implements Work
   {
      private final String query;

      public WorkJdbcCommand(final String query)
      {
         this.query = query;
      }

      @Override
      public void execute(final Connection connection) throws SQLException
      {
         Statement stmt = null;
         try
         {
            stmt = connection.createStatement();
            // execute() suits any statement kind; its result flag and update count are ignored.
            stmt.execute(query);
         }
         catch (SQLException e)
         {
            e.printStackTrace();
            // The exception is rethrown after printing so doWork's caller sees it; the close in
            // finally swallows its own errors so they cannot replace this one.
            throw e;
         }
         finally
         {
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
         }
      }
   }

   public Long executeJdbcInsert(final String sql)
   {
      WorkJdbcInsert work = new WorkJdbcInsert(sql);
      getSession().doWork(work);
      // Null when the insert produced no generated key.
      return work.getId();
   }

   private static class WorkJdbcInsert implements Work
   {
      private final String query;
      /**
       * Stays null unless the driver returns at least one generated key row.
       */
      private Long id = null;

      public WorkJdbcInsert(final String query)
      {
         this.query = query;
      }

      @Override
      public void execute(final Connection connection) throws SQLException
      {
         Statement stmt = null;
         try
         {
            stmt = connection.createStatement();
            stmt.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
            ResultSet rs = stmt.getGeneratedKeys();
            if (rs.next())
            {
               // Only the first column of the first key row is used, read as int and widened to
               // Long.
               id = (long)rs.getInt(1);
            }
            rs.close();
         }
         catch (SQLException e)
         {
            e.printStackTrace();
            throw e;
         }
         finally
         {
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
         }
      }

      public Long getId()
      {
         return id;
      }
   }

   public List<Map<String, Object>> executeJdbcQueryMap(final String sql)
   {
      WorkJdbcQueryMap work = new WorkJdbcQueryMap(sql);
      // A new Work per call, so rows from earlier queries never leak into this result.
      getSession().doWork(work);
      return work.getResult();
   }

   private static class WorkJdbcQueryMap implements Work
   {
      private final String query;
      /**
       * Filled while execute runs and read through getResult once doWork returns.
       */
      private final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

      public WorkJdbcQueryMap(final String query)
      {
         this.query = query;
      }

      public List<Map<String, Object>> getResult()
      {
         return result;
      }

      @Override
      public void execute(final Connection connection) throws SQLException
      {
         Statement stmt = null;
         ResultSet result = null;
         try
         {
            stmt = connection.createStatement();
            result = stmt.executeQuery(query);
            while (result.next())
            {
               Map<String, Object> row = new HashMap<String, Object>();
               for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
               {
                  // Rows are keyed by column name, so when two result columns share a name the row
                  // map keeps a single entry for them.
                  row.put(result.getMetaData().getColumnName(i), result.getObject(result.getMetaData().getColumnName(i)));
               }
               this.result.add(row);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
            throw e;
         }
         finally
         {
            // The result set is closed before the statement, and close errors are ignored so a
            // query exception is not hidden.
            if (result != null)
            {
               try
               {
                  result.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
         }
      }
   }

   public List<List<Object>> executeJdbcQueryArray(final String sql)
   {
      WorkJdbcQueryArray work = new WorkJdbcQueryArray(sql);
      getSession().doWork(work);
      // Rows keep column order and duplicates, unlike the map variant: column i of the row is at
      // list index i-1.
      return work.getResult();
   }

   private static class WorkJdbcQueryArray implements Work
   {
      private final String query;
      private final List<List<Object>> result = new ArrayList<List<Object>>();

      public WorkJdbcQueryArray(final String query)
      {
         this.query = query;
      }

      public List<List<Object>> getResult()
      {
         return result;
      }

      @Override
      public void execute(final Connection connection) throws SQLException
      {
         Statement stmt = null;
         ResultSet result = null;
         try
         {
            stmt = connection.createStatement();
            result = stmt.executeQuery(query);
            while (result.next())
            {
               List<Object> row = new ArrayList<Object>();
               for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
               {
                  // Positional access, so same-named columns from different tables each keep their
                  // own slot.
                  row.add(result.getObject(i));
               }
               this.result.add(row);
            }
         }
         catch (SQLException e)
         {
            e.printStackTrace();
            throw e;
         }
         finally
         {
            if (result != null)
            {
               try
               {
                  result.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
            if (stmt != null)
            {
               try
               {
                  stmt.close();
               }
               catch (SQLException e)
               {
                  //Do nothing
               }
            }
         }
      }
   }

   public Connection getApplicationConnection()
   {
      if ("".isEmpty())
      {
      }
      // The connection comes from PersistencyManagerV2 for this unit name and is returned to the
      // caller, who releases it, e.g. through closeConnection.
      Connection connection = PersistencyManagerV2.getInstance().getApplicationConnection(puName);
      return connection;
   }

   public Connection getAdministrativeConnection()
   {
      if ("".isEmpty())
      {
      }
      // Same lookup as getApplicationConnection, but for the administrative connection of the
      // unit.
      Connection connection = PersistencyManagerV2.getInstance().getAdministrativeConnection(puName);
      return connection;
   }

   public void closeConnection(final Connection connection)
   {
      // Null is ignored, and any exception from close is swallowed, so this never throws.
      if (connection != null)
      {
         try
         {
            connection.close();
         }
         catch (Exception e)
         {
         }
      }
   }
}

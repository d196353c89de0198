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
 * Wraps either a stateful Session or a StatelessSession, never both; the constructor used decides
 * which field is null. Nearly all methods go through the stateful session; on a stateless
 * wrapper isValid() is false, so the methods that check it are skipped and the others fail with a
 * NullPointerException.
 */
public class PersistencySessionV2 {
    
    // Sessions 
	private final Session session;
	private final StatelessSession statelessSession;
	private final String puName; //name of the PersistencyUnit which owns the session (from which connection is loaded to the session)    
	
	
    // ----------------------\---------------------------------------------------------
    // |---------------/  Constructor / Getter / Close Methods  
    // -------------------------------------------------------------------------------	
    public PersistencySessionV2(String puName, Session session) {	
		super();
		
		this.session = session;
		this.statelessSession = null;		
		this.puName = puName; 
	}
	
	/**
	 * Leaves session null, so isValid() returns false on an instance built here and the methods
	 * that check it do nothing; close() closes the stateless session.
	 */
	public PersistencySessionV2(String puName, StatelessSession statelessSession) {
	    super();
        
        this.session = null; 
        this.statelessSession = statelessSession;
        this.puName = puName;
	}
	
	public Session getSession() {
		return session;
	}
	
	public StatelessSession getStatelessSession() {
        return statelessSession;
    }

	/**
	 * Both checks are needed: a session can be open yet disconnected, which happens after every
	 * commit because commitTransaction() calls disconnect().
	 */
	public boolean isValid() {
		return (session != null && session.isConnected() && session.isOpen());
	}	
	
    /**
     * A disconnected session counts as invalid, so after a commit this skips session.close() and
     * the session stays open. A stateless session is closed.
     */
    public void close() {
        if (isValid()) {
            session.close();
        } else if (statelessSession != null) {
            statelessSession.close();
        }
    }
    
    
    // ---------------------\--------------------------------------------------
	// |--------------/ Transaction - Loading - Locking  Methods  
	// ----------------------------------------------------------------------	
	private Transaction tx = null;
	
	/** Always reports an active transaction for the current session */
	public boolean isTransactionActive() {
	    // we use transactions ALWAYS
		return "".isEmpty() || tx != null;
	}	
	
	/**
	 * Idempotent: a second call while tx is set reuses the running transaction, so nested begin
	 * calls share one transaction and the first commit ends it for all callers.
	 */
	public boolean beginTransaction() {
		if (isValid()) {
		    if (tx == null) {
		        tx = session.beginTransaction();		        
		    }
		    
		    return true;
		} else {
		    return false;
		}
	}		
	
	public boolean commitTransaction() {
		if (isValid()) {
		    // Commits only a transaction that is still ACTIVE; with no begin, or after a rollback,
		    // this does nothing and still returns true.
		    if (tx != null && tx.getStatus() == TransactionStatus.ACTIVE) {
		        try {
		            tx.commit();		            
		        } catch (HibernateException exc) {
		            exc.printStackTrace();		            
				    
				    // A failed commit is logged and rolled back here, not rethrown; the method
				    // then returns false.
				    ApplicationController.getInstance().getEasyLogger().error("PersistencySession", 
						    "Commit did not work: " + exc.getMessage(), null);
				    
				    // try to rollback the transaction 
				    try {
    				    tx.rollback();	
				    } catch (HibernateException exc2) {
		                ApplicationController.getInstance().getEasyLogger().info("PersistencySession", 
                                "Rollback after failed Commit did not work: " + exc.getMessage(), null);		                
		            }
		            return false;
		        } finally {
		            // Runs on success and on failure: the session is disconnected and tx cleared,
		            // so the next beginTransaction() starts a new transaction, and isValid() is
		            // false until the session reconnects.
		            session.disconnect();
		            tx = null;
		        }
		    }

		    return true;
			
		} else {
			return false;
		}		
	}	
	
	public boolean rollbackTransaction(){
		if (isValid()) {
            // Unlike commitTransaction(), this does not disconnect the session; a transaction
            // that is active or marked for rollback is rolled back and tx is cleared whatever its
            // status, so later beginTransaction() calls start a new transaction.
            if (tx != null && tx.getStatus().canRollback()) {
                try {
                    tx.rollback();                  
                } catch (HibernateException exc) {                 
                    ApplicationController.getInstance().getEasyLogger().error("PersistencySession", 
                            "Rollback did not work: " + exc.getMessage(), null);
                }
                
            }
            tx = null;

            return true;	        			
		} else {
			return false;
		}		
	}	
	
	public void flush() {
		if (isValid()) {
			session.flush();
		}		
	}
	
	public void clear(){
		if (isValid()) {
			session.clear();
		}		
	}
	
	/**
	 * Maps the wrapper's LockMode onto Hibernate's; NONE and any value not listed fall back to
	 * Hibernate NONE. A null lockMode throws a NullPointerException in the switch.
	 */
	public void lock(Object object, LockMode lockMode){
		if (isValid() && object != null) {
			switch (lockMode) {
			case WRITE:
				session.lock(object, org.hibernate.LockMode.PESSIMISTIC_WRITE);
				break;
			case READ:
				session.lock(object, org.hibernate.LockMode.READ);
				break;
			case NONE:		
			default:
				session.lock(object, org.hibernate.LockMode.NONE);
				break;
			}
			

		}
	}
	
	/**
	 * Unlocking is only a downgrade to LockMode.NONE on the session.
	 */
	public void unlock(Object object) {
		this.lock(object, LockMode.NONE);
	}
	
	/**
	 * The object is updated in the session; a detached one is reattached, so the argument itself
	 * becomes managed. Neither isValid()
	 * nor null is checked, and the elapsed time is printed to stdout.
	 */
	public void reattach(Object object) {
	    Date start = new Date();
	    
	    session.update(object);
	    
	    Date stop = new Date(); 
	    System.out.println("Reattached " + object.getClass().getCanonicalName() + " in " + (stop.getTime() - start.getTime()) + "ms");
	}
	
	// ------------------------------------------------------------------------
	// |--------------/ Transaction - PersitencyUnit  Methods  
	// -----------------------------------------------------------------------	
	public Object load(Class theClass, Serializable id){
		Object object = null;
		if (isValid()) {
		    try { 
		        // session.load may hand back a proxy without reading the row; a missing row then
		        // fails on first access and is not caught here.
		        object = session.load(theClass, id);		        
		    } catch (ObjectNotFoundException exc) {
                ApplicationController.getInstance().getEasyLogger().info("OrganizationDao", exc.getMessage(), null);
            }
		}
		return object;
	}	
	
	/**
	 * Unlike load(Class, Serializable), an ObjectNotFoundException is not caught here. A null
	 * lockMode throws in the switch.
	 */
	public Object load(Class theClass, Serializable id, LockMode lockMode){
		Object object = null;
		if (isValid()) {
			switch (lockMode) {
			case WRITE:
				object = session.load(theClass, id, org.hibernate.LockMode.PESSIMISTIC_WRITE);
				break;
			case READ:
				object = session.load(theClass, id, org.hibernate.LockMode.READ);
				break;
			case NONE:
			default:
				object = session.load(theClass, id);
				break;
			}			
		}
		return object;
	}
	
	public Object load(String entityName, Serializable id){
		Object object = null;
		if (isValid()) {
			object = session.load(entityName, id);
		}
		return object;
	}
	
	public Object load(String entityName, Serializable id, LockMode lockMode){
		Object object = null;
		if (isValid()) {
			switch (lockMode) {
			case WRITE:
				object = session.load(entityName, id, org.hibernate.LockMode.PESSIMISTIC_WRITE);
				break;
			case READ:
				object = session.load(entityName, id, org.hibernate.LockMode.READ);
				break;
			case NONE:
			default:
				object = session.load(entityName, id);
				break;
			}			
		}
		return object;
	}	
	
	public void refresh(Object object){
		if (isValid() && object != null) {
			session.refresh(object);
		}		
	}

	/**
	 * On an invalid session or a null argument, the argument comes back unchanged rather than a
	 * managed copy.
	 */
	public Object merge(Object object) {
	    if (isValid() && object != null) {
    		return session.merge(object);
    	}
    	
    	return object;
    }	

	public void refresh(Object object, LockMode lockMode){
		if (isValid() && object != null) {
			switch (lockMode) {
			case WRITE:
				session.refresh(object, org.hibernate.LockMode.WRITE);
				break;
			case READ:
				session.refresh(object, org.hibernate.LockMode.READ);
				break;
			case NONE:
			default:
				session.refresh(object);
				break;
			}			
		}		
	}

	public void remove(Object object){
		if (isValid() && object != null) {
			Transaction tempTx = null;
			
			// isTransactionActive() always returns true, so tempTx stays null and the delete is
			// never committed here; it waits for the caller's commitTransaction().
			if (!isTransactionActive()) {
				tempTx = session.beginTransaction();
			}			
		
			session.delete(object);
			
			if (tempTx != null) {
				tempTx.commit();
			}			
		}		
	}
	
	public void save(Object object){
		if (isValid() && object != null) {
		    // objects without an id yet get a fresh one
		    if (object instanceof AlterableDomainObject) {
		        AlterableDomainObject o = (AlterableDomainObject)object;
		        // Integer.MIN_VALUE marks an object that has no id yet. The id is assigned before
		        // saveOrUpdate, so Hibernate treats the object as existing unless its mapping says
		        // otherwise.
		        if (o.getId() == Integer.MIN_VALUE) {
		            o.setId(IdGenerator.getInstance().getId());
		        }
		    }
		    
		    
			Transaction tempTx = null;
			
			// As in remove(), this branch never runs; the write waits for the caller's commit.
			if (!isTransactionActive()) {
				tempTx = session.beginTransaction();
			}
			
			session.saveOrUpdate(object);
			
			if (tempTx != null) {
				tempTx.commit();
			}			
		}		
	}
    
    public Query createQuery(String queryString){
		if (isValid()) {
			// Both variants turn off query caching and locking; use the overload with a flag when
			// the query should be cached.
			return session.createQuery(queryString).setCacheable(false).setLockOptions(LockOptions.NONE);
		}  else {
			return null;
		}	
	}
    
    /**
     * Creates a query using a given queryString.
     * @param queryString The String containing the query.
     * @param cacheable if true, forces the query to be cached or ignored.
     * @return Query object from Hibernate.
     */
    public Query createQuery(String queryString, boolean cacheable) {
    	if (isValid()) {
			return session.createQuery(queryString).setCacheable(cacheable).setLockOptions(LockOptions.NONE);
		}  else {
			return null;
		}
	}
    
    /**
     * @param queryString The String containing the query.
     * @return SQLQuery object from Hibernate.
     */
    public Query createNativeQuery(String queryString){
    	Query query;
		if (isValid()) {
			query = session.createSQLQuery(queryString).setCacheable(false);
		}  else {
			query = null;
		}	
		
		return query;
	}
    
    /**
     * Creates a SQL query out of a String.
     * @param queryString The String containing the query.
     * @param cacheable If true, the query will be forced to be cached or ignored.
     * @return SQLQuery object from Hibernate.
     */
    public Query createNativeQuery(String queryString, boolean cacheable){
    	if (isValid()) {
			return session.createSQLQuery(queryString).setCacheable(cacheable);
		}  else {
			return null;
		}
	}
	
	/**
	 * Does not check isValid(), so it throws on a stateless wrapper.
	 */
	public void evict(Object object) {
		session.evict(object);
	}    	
    
    /**
     * Creates a criteria out of a class object.
     * @param theClass Class of the fields to be queried.
     * @return Criteria object from Hibernate.
     */
    public Criteria createCriteria(Class theClass){   	    	    
    	return session.createCriteria(theClass);
    }
    
	public String getPuName() {
		return puName;
	}	
    
    // ---------------------\--------------------------------------------------
    // |-----------------/  JDBC Methods  
    // -----------------------------------------------------------------------
    /** Executes command with JDBC (without Hibernate). 
     *  Returns true if it succeeded; failures are thrown */
    public boolean executeJdbcCommand(String sql) {
        WorkJdbcCommand work = new WorkJdbcCommand(sql);        
        // doWork runs on the session's own connection and transaction, so the statement is
        // committed or rolled back together with the Hibernate work.
        getSession().doWork(work);
        
        return true;
    }

    /** Plain JDBC work that executes a single statement */
    private static class WorkJdbcCommand implements Work {
        private final String query;
        
        public WorkJdbcCommand(String query) { 
            this.query = query;
        }        
        
        /**
         * The SQLException is printed, then rethrown through doWork, so the caller only ever sees
         * true or an exception.
         */
        public void execute(Connection connection) throws SQLException {
            Statement stmt = null;

            try {
                stmt = connection.createStatement();
                stmt.execute(this.query);
                
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e) {}
                }
            }
        }     
    }
    
    /** Executes insert with JDBC (without Hibernate). 
     *  Returns the generated id of the inserted row or null, if no key was generated 
     */
    public Long executeJdbcInsert(String sql) {
        WorkJdbcInsert work = new WorkJdbcInsert(sql);        
        getSession().doWork(work);   
        
        return work.getId();
    }
    
    /** Plain JDBC work that executes an insert and reads the generated key */
    private static class WorkJdbcInsert implements Work {
        private final String query;
        private Long id = null;
        
        public WorkJdbcInsert(String query) { 
            this.query = query;
        }
        
        public void execute(Connection connection) throws SQLException {
            Statement stmt = null;
            
            try {
                stmt = connection.createStatement();            
                stmt.executeUpdate(this.query, Statement.RETURN_GENERATED_KEYS);					
                
                ResultSet rs = stmt.getGeneratedKeys();
                
                if (rs.next()) {
                    // The key is read as an int and widened to long, so keys beyond the int range
                    // are not returned correctly.
                    this.id = (long)rs.getInt(1);
                }  
                
                // Not closed in the finally block; if getGeneratedKeys or next throws, rs stays
                // open until the statement is closed.
                rs.close();
                
            } catch (SQLException e) {
                e.printStackTrace();           
                throw e;
            } finally {
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e) {}
                }
            }
        } 
        
        public Long getId() { return id; }   
    }

    /** Executes query with JDBC (without Hibernate). 
     *  Every row is a map from column name to value.
     */
    public List<Map<String, Object>> executeJdbcQueryMap(String sql) {
        WorkJdbcQueryMap work = new WorkJdbcQueryMap(sql);        
        getSession().doWork(work);        
        return work.getResult();
    }
    
    /** Plain JDBC work that reads the rows of a query as maps */
    private static class WorkJdbcQueryMap implements Work {
        private final String query;
        private final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        
        public WorkJdbcQueryMap(String query) { 
            this.query = query;
        }
        
        public List<Map<String, Object>> getResult() { return this.result; }
        
        public void execute(Connection connection) throws SQLException {
            Statement stmt = null;
            ResultSet result = null;

            try {
                stmt = connection.createStatement();
                result = stmt.executeQuery(this.query);
                
                while (result.next()) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    // Columns are keyed by getColumnName, so two columns with the same name (for
                    // example from a join) overwrite each other and the last one wins; alias them
                    // to keep both.
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        row.put(result.getMetaData().getColumnName(i), result.getObject(result.getMetaData().getColumnName(i)));
                    }                
                    this.result.add(row);
                }
                
            } catch (Exception e) {                
                e.printStackTrace();
                throw e;
            } finally {
                if (result != null) {
                    try { result.close(); } catch (SQLException e) {}
                }
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e) {}
                }
            }
        }
    }
    
    /** Executes query with JDBC (without Hibernate). 
     *  The result is a list (representing rows), where every row is a list representing the values of all columns of this row*/
    public List<List<Object>> executeJdbcQueryArray(String sql) {
        WorkJdbcQueryArray work = new WorkJdbcQueryArray(sql);        
        getSession().doWork(work);        
        return work.getResult();
    }
    
    /** Plain JDBC work that reads the rows of a query as lists */
    private static class WorkJdbcQueryArray implements Work {
        private final String query;
        private final List<List<Object>> result = new ArrayList<List<Object>>();
        
        public WorkJdbcQueryArray(String query) { 
            this.query = query;
        }
        
        public List<List<Object>> getResult() { return this.result; }
        
        public void execute(Connection connection) throws SQLException {
            Statement stmt = null;
            ResultSet result = null;
            
            try {
                stmt = connection.createStatement();
                result = stmt.executeQuery(this.query);
                
                while (result.next()) {
                    List<Object> row = new ArrayList<Object>();
                    // Values are read by position, so duplicate column names are kept, unlike in
                    // the map variant.
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        row.add(result.getObject(i));
                    }                
                    this.result.add(row);
                }                
                
            } catch (SQLException e) {
                e.printStackTrace();           
                throw e;
            } finally {
                if (result != null) {
                    try { result.close(); } catch (SQLException e) {}
                }
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e) {}
                }
            }
        }        
    }
    
    /** Returns an application connection of the owning persistency unit */
    public Connection getApplicationConnection() {
        Connection connection = null;
        
        if ("".isEmpty()) {
        }
        
        // The connection comes from the owning persistency unit, not from this session, so it
        // takes no part in the session's transaction; the caller must close it, for example with
        // closeConnection().
        connection = PersistencyManagerV2.getInstance().getApplicationConnection(puName);  
        
        return connection;
    }
    
    /** Returns an administrative connection of the owning persistency unit */
    public Connection getAdministrativeConnection() {
        Connection connection = null;
                
        if ("".isEmpty()) {
        }
        
        connection = PersistencyManagerV2.getInstance().getAdministrativeConnection(puName);  
        
        return connection;
    }
    
    /**
     * Every exception from close is ignored, including a NullPointerException for a null
     * connection.
     */
    public void closeConnection(Connection connection) {
        try {
            connection.close();
        } catch (Exception e) {

        }
    }
}

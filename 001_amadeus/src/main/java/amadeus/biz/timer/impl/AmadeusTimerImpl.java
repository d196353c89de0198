/*
 * Keeps a NextJobs table of pending time-rule occurrences and runs each rule's macro once its
 * occurrence is due. updateNextJobs writes a rule's next fixed-time occurrence. initialize
 * schedules one minute-aligned TimerTask for each business persistence unit. Each tick removes due
 * rows of active organizations, hands them to a shared thread pool, then adds rows for active
 * rules that have none. A pool task runs the macro in a transaction and replaces the rule's rows
 * with the occurrence after the one that fired. The static timer, pool, unit list and
 * active-organization list are shared by all of these, and a row runs only after startJobExecution
 * has marked its organization active.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.command.CommandSequence;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.timer.AmadeusTimer;
import amadeus.biz.timer.TimeRule;
import amadeus.biz.timer.TriggerType;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.persistency.PersistencyManagerV2;
import amadeus.persistency.PersistencySessionV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.hibernate.CacheMode;

public final class AmadeusTimerImpl implements AmadeusTimer {

  /**
   * Eager singleton created when the class loads; the static blocks below then run in textual
   * order.
   */
  private static AmadeusTimer instance = new AmadeusTimerImpl();
  private AmadeusTimerImpl() {
  }
  public static AmadeusTimer getInstance() {
    return instance;
  }
  
  /**
   * Recomputes the pending row for every active FIXED_TIME rule of the context's organization.
   * Example: if getNextOccurrence returns 08:00 and it is now 09:00, the occurrence following
   * 08:00 is requested once more and stored even if it is also past; such a row is due on the next
   * worker tick. Inactive rules and other trigger types keep their rows untouched here. A null
   * occurrence leaves the old rows in place.
   */
  @Override
  public void updateNextJobs(ApplicationContext appctx) {
    TimeRule[] timerules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
    Date occurrence;
    for (TimeRule timerule : timerules) {
      if (timerule.isActive() && timerule.getTrigger().getType() == TriggerType.FIXED_TIME) {
        occurrence = timerule.getNextOccurrence(appctx);
        if (occurrence != null && occurrence.getTime() < System.currentTimeMillis()) {
          occurrence = timerule.getNextOccurrence(appctx, occurrence);
        }
        if (occurrence != null) {
          // Old rows go first, so the rule keeps a single pending row after the insert.
          deleteNextJobs(appctx, timerule);
          appctx.getPersistencySession().createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES " +
                                                       "(:orgId, :timeruleId, :occurrence)").
                           setParameter("orgId", appctx.getOrganizationId()).
                           setParameter("timeruleId", timerule.getId()).
                           setParameter("occurrence", occurrence).
                           setCacheable(false).
                           setCacheMode(CacheMode.NORMAL).
                           executeUpdate();
        }
      }
    }
  }
  
  /** Deletes the rule's pending NextJobs rows in the organization. */
  private static void deleteNextJobs(ApplicationContext appctx, TimeRule timerule) {
    appctx.getPersistencySession().createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId").
                                   setParameter("orgId", appctx.getOrganizationId()).
                                   setParameter("timeruleId", timerule.getId()).
                                   setCacheable(false).
                                   setCacheMode(CacheMode.NORMAL).
                                   executeUpdate();
  }

  /**
   * An inactive rule loses its pending rows; all pending rows of an active rule are replaced by
   * its next occurrence.
   */
  @Override
  public void updateNextJobs(ApplicationContext appctx, TimeRule timerule) {
    if (!timerule.isActive()) {
      deleteNextJobs(appctx, timerule);
      return;
    }
    Date occurrence;
    // For an active rule that is not FIXED_TIME nothing is written or removed. The occurrence is
    // stored even if it is already past, so the worker runs it on its next tick.
    if (timerule.getTrigger().getType() == TriggerType.FIXED_TIME) {
      occurrence = timerule.getNextOccurrence(appctx);
      if (occurrence != null) {
        deleteNextJobs(appctx, timerule);
        appctx.getPersistencySession().createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES " +
                                                     "(:orgId, :timeruleId, :occurrence)").
                         setParameter("orgId", appctx.getOrganizationId()).
                         setParameter("timeruleId", timerule.getId()).
                         setParameter("occurrence", occurrence).
                         setCacheable(false).
                         setCacheMode(CacheMode.NORMAL).
                         executeUpdate();
      }
    }
  }
  
  @Override
  public void startJobExecution(Integer organizationId) {
    // Adds the organization to the list every WorkerThread checks before running a due row; rows
    // of organizations not in it stay in NextJobs untouched.
    WorkerThread.setOrganizationActive(organizationId);
  }
  
  @Override
  public void stopJobExecution(Integer organizationId) {
    // Due rows of this organization are skipped from now on, but pool tasks already submitted
    // still run.
    WorkerThread.setOrganizationInactive(organizationId);
  }
  
  @Override
  public void triggerEvent(TriggerType trigger) {
  }
  
  /**
   * Shared by initialize, stopTimer and shutdown, which all hold the class lock while changing it.
   */
  private static Timer timer = null;
  
  /**
   * cancel stops every scheduled worker, purge drops the cancelled tasks, and the null lets
   * initialize create a new Timer.
   */
  public synchronized static void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }
  
  private static List<String> puNames = new ArrayList<String>();
  static {
    // Runs before the block below assigns executorService, so during class loading the isShutdown
    // check in initialize sees null and skips; the master persistence session must already be
    // usable when the class first loads.
    initialize();
  }
  
  private static int corePoolSize;
  private static int maximumPoolSize;
  private static int keepAliveTime;
  private static ExecutorService executorService;
  
  static {
    corePoolSize = 4;
    maximumPoolSize = 8;
    // 1000*60*5 = 300000 ms, five minutes of idle time allowed for threads above the core size.
    keepAliveTime = 1000*60*5;
    // With an unbounded LinkedBlockingQueue the executor queues new tasks once corePoolSize
    // threads exist, so at most four macro runs proceed at once and the rest wait in order.
    executorService = new ThreadPoolExecutor(corePoolSize,
                                             maximumPoolSize,
                                             keepAliveTime, TimeUnit.MILLISECONDS,
                                             new LinkedBlockingQueue());
  }
  
  /**
   * A later call adds workers only for units not yet scheduled (puNames), such as a new
   * organization's; the master session must be open for the organizations query.
   */
  public synchronized static void initialize() {
    if (timer == null)
      timer = new Timer("AmadeusTimer", true);
    // Gives initialize a working pool again after shutdown() closed the old one.
    if (executorService != null && executorService.isShutdown())
      executorService = new ThreadPoolExecutor(corePoolSize,
                                               maximumPoolSize,
                                               keepAliveTime, TimeUnit.MILLISECONDS,
                                               new LinkedBlockingQueue());
    
    PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
    
    // Get PUs
    List<Object[]> orgs = ps.createNativeQuery("select id, number, pu_name, type from Organizations").list();
    // Columns are id, number, pu_name, type. Only BUSINESS organizations outside the "amadeus"
    // unit get a worker, and only one worker per unit name, so organizations sharing a unit share
    // a worker.
    for (Object[] o : orgs) {
      if ("BUSINESS".equals(o[3]) && !puNames.contains(o[2]) && !"amadeus".equals(o[2]) && !puNames.contains((String) o[2])) {
        puNames.add((String) o[2]);
        WorkerThread w = new WorkerThread((String) o[2]);
        // The first delay reaches the next whole minute. Example: at 15 s past a minute, now %
        // 60000 = 15000, so the first run comes 45000 ms later, then every 60000 ms.
        timer.schedule(w, 60000-System.currentTimeMillis()%60000, 60000);
        System.out.println("Starting Scheduling WorkerThread for "+o[2]);
      }
    }
    
    ApplicationController.getInstance().closeMasterPersistencySession(ps);
  }
  
  /**
   * Executor shutdown lets queued macro runs finish but accepts no new ones; the timer is
   * cancelled first so no worker submits to a closed pool.
   */
  public void shutdown() {
    // Taking the class lock keeps shutdown from interleaving with initialize or stopTimer.
    synchronized (AmadeusTimerImpl.class) {
      stopTimer();
      executorService.shutdown();
    }
  }
  
  /**
   * One task per persistence unit. All tasks run on the single Timer thread, so ticks of different
   * units follow one another, while macros run on the executor pool.
   */
  private static final class WorkerThread extends TimerTask {
    
    public static void setOrganizationActive(Integer id) {
      if (!activeOrganizations.contains(id)) {
        activeOrganizations.add(id);
      }
    }
    public static void setOrganizationInactive(Integer id) {
      if (activeOrganizations.contains(id)) {
        // id is an Integer, so remove(Object) is chosen and the value is removed, not an index.
        activeOrganizations.remove(id);
      }
    }
    
    /**
     * A Vector because start/stopJobExecution callers write it while the Timer thread reads it.
     */
    private static List<Integer> activeOrganizations = new Vector<>();
    /**
     * Each constructed worker puts itself here under its unit name; a second worker with the same
     * name would replace the entry.
     */
    private static Map<String, WorkerThread> registry = new HashMap<>();
    private final String puName;
    private WorkerThread(String puName) {
      this.puName = puName;
      registry.put(puName, this);
    }
    
    @Override
    public void run() {
      PersistencySessionV2 session = null;
      // Fixed once per tick, so rows that become due while the tick runs wait for the next one.
      Date now = new Date(System.currentTimeMillis());
      ApplicationController.getInstance().getEasyLogger().info("TimeRules", "Running schedule for "+puName+".");
      try {
        session = PersistencyManagerV2.getInstance().openPersistencySession(puName);
        List<Object[]> list = session.createNativeQuery("SELECT id, timerule_id, organization_id, occurrence " +
                                                        "FROM NextJobs " +
                                                        "WHERE occurrence <= :occurrence").
                                      setParameter("occurrence", now).
                                      setCacheable(false).
                                      list();
        // Row layout: id, timerule_id, organization_id, occurrence; the whole array is passed on
        // to startExecution.
        for (Object[] o : list) {
          if (!activeOrganizations.contains((Integer) o[2])) {
            continue;
          }
          session.beginTransaction();
          // The row is deleted and committed before submission, so a tick 60 s later cannot submit
          // it again while its macro is still queued or running; the pool task later writes the
          // next occurrence.
          session.createNativeQuery("DELETE FROM NextJobs WHERE id = :id AND organization_id = :orgId").
                  setParameter("id", o[0]).
                  setParameter("orgId", o[2]).
                  executeUpdate();
          session.commitTransaction();
          session.flush();
          startExecution(o);
        }
        
        
        // Seeds rows for active rules with no pending row, such as rules never scheduled or rules
        // whose last run found no further occurrence. Each organization gets its own context,
        // closed in the finally block even if reading a rule throws.
        for (Integer orgId : activeOrganizations) {
          ApplicationContext appctx = openApplicationContext(orgId);
          try {
          List<List<Object>> timerules = session.executeJdbcQueryArray("SELECT id FROM TimeRules " +
                                                                  "WHERE organization_id = "+orgId+" " +
                                                                  "  AND is_active = 'Y' " +
                                                                  "  AND id NOT IN (SELECT DISTINCT(timerule_id) FROM NextJobs WHERE organization_id = "+orgId+");");
          for (List<Object> timerule : timerules) {
            TimeRule tr = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, (Integer) timerule.get(0));
            // Computed from the current time, whereas a pool task computes from the stored
            // occurrence that fired.
            Date nextOccurrence = tr.getNextOccurrence(appctx, new Date());
            if (nextOccurrence != null) {
              ApplicationController.getInstance().getEasyLogger().info("TimeRules", "Scheduling {1} ({0}) for execution at {2}", appctx.getOrganization().getName(), tr.getName(), nextOccurrence);
              // The occurrence is written as text in the database's date-time format from master
              // data, since this statement is built as a plain JDBC string rather than bound as a
              // parameter.
              SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());
              appctx.getPersistencySession().beginTransaction();
              appctx.getPersistencySession().executeJdbcCommand("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES "+
                                                                "("+appctx.getOrganizationId()+", "+tr.getId()+", '"+ sdf.format(nextOccurrence)+"');");
              appctx.getPersistencySession().commitTransaction();
              try {
                appctx.getPersistencySession().flush();
              } catch (Exception exc) {
                try {
                  appctx.getPersistencySession().rollbackTransaction();
                } catch (Exception e) {
                }
              }
            }
            
          }
          } finally {
            closeApplicationContext(appctx);
          }
        }
        
      } catch (Exception exc) {
        // Catching here keeps the exception inside run; an exception escaping a TimerTask would
        // end the shared Timer thread and with it every unit's schedule. The rest of this tick is
        // skipped, and the finally block still closes the session.
        exc.printStackTrace();
      } finally {
        if (session != null) {
          PersistencyManagerV2.getInstance().closePersistencySession(session);
        }
      }
      
    }
    
    /**
     * The controller builds the context from the org_id property, passed as a decimal string.
     */
    private ApplicationContext openApplicationContext(int organizationId) {
      Properties sessionData = new Properties();
      
      sessionData.setProperty("org_id", ""+organizationId);
      AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
      
      return appctx;
    }
    
    private void closeApplicationContext(ApplicationContext appctx) {
      ApplicationController.getInstance().closeApplicationContext(appctx);
    }
    
    private void startExecution(final Object[] o) {
      // The anonymous task takes the unit name and the row through its initialize method, chained
      // at construction, and keeps its own copies in fields.
      executorService.execute(new Runnable() {
        private String puName;
        private Object[] o;
        public void run() {
          PersistencySessionV2 session = null;
          ApplicationContext appctx = null;
          try {
            // Two sessions are in play: this one on the unit for the NextJobs bookkeeping, and the
            // context's session for the macro's own work.
            session = PersistencyManagerV2.getInstance().openPersistencySession(puName);
            appctx = openApplicationContext((Integer) o[2]);
            TimeRule timerule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, (Integer) o[1]);
            // Computed from the due time o[3], before the macro runs, so the macro's outcome does
            // not change the next occurrence.
            Date nextOccurrence = timerule.getNextOccurrence(appctx, (Date) o[3]);
            
            // A blank or all-whitespace macro becomes null: nothing runs, but the rule is still
            // rescheduled below.
            String macro = StringUtils.trimToNull(timerule.getMacro().getMacro());
            if (macro != null) {
              CommandSequence cmdseq = MacroExecutorImpl.getInstance().parse(macro);
              ApplicationController.getInstance().getEasyLogger().info("TimeRules", "Running macro for "+puName+" ("+timerule.getOrganization().getNumber()+"): "+macro);
              // A sequence with zero commands is skipped without opening a transaction.
              if (cmdseq != null && cmdseq.getCommandSequence() != null && cmdseq.getCommandSequence().length > 0) {
                appctx.getPersistencySession().beginTransaction();
                // Puts the firing rule into the sequence's parameters under "TimeRuleExecution"
                // before processing.
                cmdseq.getParams().put("TimeRuleExecution", timerule);
                ResultList results = MacroExecutorImpl.getInstance().process(appctx, cmdseq);
                // A FAIL result rolls back everything the macro did; any other severity commits
                // it.
                if (results.getSeverity() == Severity.FAIL) {
                  System.out.println("FAILED!!! - "+macro);
                  appctx.getPersistencySession().rollbackTransaction();
                } else {
                  appctx.getPersistencySession().commitTransaction();
                }
              }
            }
            // A null next occurrence writes nothing; the worker's second loop later retries from
            // the current time for the still-active rule.
            if (nextOccurrence != null) {
              // Delete and insert share one transaction, so the rule ends with exactly one pending
              // row, replacing any row updateNextJobs wrote meanwhile.
              session.beginTransaction();
              session.createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId").
                      setParameter("orgId", appctx.getOrganizationId()).
                      setParameter("timeruleId", timerule.getId()).
                      setCacheable(false).
                      setCacheMode(CacheMode.NORMAL).
                      executeUpdate();
              session.createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES " +
                                                           "(:orgId, :timeruleId, :occurrence)").
                               setParameter("orgId", appctx.getOrganizationId()).
                               setParameter("timeruleId", timerule.getId()).
                               setParameter("occurrence", nextOccurrence).
                               setCacheable(false).
                               setCacheMode(CacheMode.NORMAL).
                               executeUpdate();
              session.commitTransaction();
            }
            System.out.println(o[2]+" -> "+o[1]+" @ "+o[3]+" (next: "+nextOccurrence+")");
          } catch (Exception exc) {
            exc.printStackTrace(System.out);
            // Rolls back the macro's transaction on the context's session; an error from that
            // rollback is ignored so the finally block still closes both resources.
            if (appctx != null) {
              try {
                appctx.getPersistencySession().rollbackTransaction();
              } catch (Exception e) {
              }
            }
          } finally {
            if (appctx != null) {
              closeApplicationContext(appctx);
            }
            if (session != null) {
              PersistencyManagerV2.getInstance().closePersistencySession(session);
            }
          }
        }
        // Returns this so the task can be built and configured in one expression passed to
        // execute.
        private Runnable initialize(String puName, Object[] o) {
          this.puName = puName;
          this.o = o;
          return this;
        }
        private ApplicationContext openApplicationContext(int organizationId) {
          Properties sessionData = new Properties();
          
          sessionData.setProperty("org_id", ""+organizationId);
          AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
          
          return appctx;
        }
        private void closeApplicationContext(ApplicationContext appctx) {
          ApplicationController.getInstance().closeApplicationContext(appctx);
        }
      }.initialize(puName, o));
    }
  }
  
}

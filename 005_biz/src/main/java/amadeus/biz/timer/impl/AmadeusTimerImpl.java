/*
 * Runs time-rule jobs on a minute clock. A daemon timer fires one worker for each business
 * persistence unit. Each worker deletes due rows from the NextJobs table and hands them to a
 * shared thread pool. The pool task runs the rule's macro and writes the rule's next occurrence
 * back. Workers also add a row for any active rule of an active organization that has none. Jobs
 * run only for organization ids switched on through startJobExecution, a list shared by all
 * workers; the updateNextJobs methods rewrite rows when rules change, and shutdown cancels the
 * timer before closing the pool.
 */
package amadeus.biz.timer.impl;

import amadeus.biz.command.CommandSequence;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.timer.AmadeusTimer;
import amadeus.biz.timer.MacroExecutor;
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

	//
	// Singleton 
	//
	private static amadeus.biz.timer.AmadeusTimer instance = new AmadeusTimerImpl();

	private AmadeusTimerImpl() {
		// nothing to do
	}

	/**
	 * The constructor is private and the single instance is created with the class, so this is the
	 * only way to obtain the service.
	 */
	public static amadeus.biz.timer.AmadeusTimer getInstance() {
		return instance;
	}

	//
	// Schedule handling
	//

	@Override
	public void updateNextJobs(ApplicationContext appctx) {
		
		// Reads every rule of the organization in appctx. Only active FIXED_TIME rules with a
		// computable occurrence have their rows replaced; all other rules are left as they are.
		TimeRule[] timerules = TimeRuleManagerImpl.getInstance().readAllTimeRules(appctx);
		for(TimeRule timerule : timerules) {
			if(timerule.isActive()) {
				if(timerule.getTrigger().getType() == TriggerType.FIXED_TIME) {
					Date occurrence = timerule.getNextOccurrence(appctx);
					// If the computed occurrence already lies in the past, the occurrence
					// following it is requested once. That result is stored even if it is still in
					// the past, and a null from either call leaves the existing rows untouched.
					if(occurrence != null && occurrence.getTime() < System.currentTimeMillis()) 
						occurrence = timerule.getNextOccurrence(appctx, occurrence);
					if(occurrence != null) {
						// Delete comes before insert, so the rule ends with a single pending row
						// for this organization.
						appctx.getPersistencySession()
							.createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId")
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("timeruleId", timerule.getId())
							.setCacheable(false)
							.setCacheMode(CacheMode.NORMAL)
							.executeUpdate();
						appctx.getPersistencySession()
							.createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :timeruleId, :occurrence)")
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("timeruleId", timerule.getId())
							.setParameter("occurrence", occurrence)
							.setCacheable(false)
							.setCacheMode(CacheMode.NORMAL)
							.executeUpdate();
					}
				}
			}
		}
		
	}
	
	/**
	 * Unlike the bulk version, the occurrence is used as computed, with no step past a date
	 * already gone. An active rule whose trigger is not FIXED_TIME is left unchanged, and a null
	 * occurrence keeps the old rows.
	 */
	@Override
	public void updateNextJobs(ApplicationContext appctx, TimeRule timerule) {
		
		// Inactive rules lose their pending rows.
		if(!timerule.isActive()) {
			appctx.getPersistencySession()
				.createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId")
				.setParameter("orgId", appctx.getOrganizationId())
				.setParameter("timeruleId", timerule.getId())
				.setCacheable(false)
				.setCacheMode(CacheMode.NORMAL)
				.executeUpdate();
			return;
		}
		
		if(timerule.getTrigger().getType() == TriggerType.FIXED_TIME) {
			Date occurrence = timerule.getNextOccurrence(appctx);
			// All pending rows of the rule are replaced by the new occurrence.
			if(occurrence != null) {
				// delete existing not yet processed occurrences
				appctx.getPersistencySession()
					.createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("timeruleId", timerule.getId())
					.setCacheable(false)
					.setCacheMode(CacheMode.NORMAL)
					.executeUpdate();
				// re-create occurrence based on modified configuration
				appctx.getPersistencySession()
					.createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :timeruleId, :occurrence)")
					.setParameter("orgId", appctx.getOrganizationId())
					.setParameter("timeruleId", timerule.getId())
					.setParameter("occurrence", occurrence)
					.setCacheable(false)
					.setCacheMode(CacheMode.NORMAL)
					.executeUpdate();
			}
		}
	}
	
	//
	// Job execution
	//
	
	@Override
	public void startJobExecution(Integer organizationId) {
		// Rows of an organization that is not in the active list stay in NextJobs when they fall
		// due. They are picked up on the first minute run after the id is added here.
		WorkerThread.setOrganizationActive(organizationId);
	}
	
	@Override
	public void stopJobExecution(Integer organizationId) {
		// Rows already due stay in NextJobs, and jobs already handed to the pool still finish.
		WorkerThread.setOrganizationInactive(organizationId);
	}
	
	@Override
	public void triggerEvent(TriggerType trigger) {
	}
	
	//
	// Timer handling / initialization
	//
	private static Timer timer = null;
	
	/**
	 * Cancelling stops further worker runs, purge drops the cancelled tasks, and clearing the
	 * field lets a later initialize build a fresh timer.
	 */
	public synchronized static void stopTimer() {
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Persistence-unit names that already have a worker. A name is checked before scheduling, and
	 * nothing in this class removes entries, so each name is scheduled once across repeated
	 * initialize calls.
	 */
	private static List<String> puNames = new ArrayList<String>();
	
    //
    // ThreadPoolExecutor
    //
    private static int corePoolSize;   
    private static int maximumPoolSize;   
    private static int keepAliveTime ;
    private static ExecutorService executorService;
	
	/**
	 * Does nothing while a timer exists. Otherwise it creates a daemon timer, which does not keep
	 * the JVM alive, and rebuilds the pool if an earlier shutdown closed it. It then schedules one
	 * worker per business persistence unit, reading the units through the master session.
	 */
	public synchronized static void initialize() {
		if(timer != null)
			return;
		timer = new Timer("AmadeusTimer", true);
		// On the first call, made from the static block, executorService is still null, so this is
		// skipped and the block creates the pool right afterwards.
		if (executorService != null && executorService.isShutdown())
			executorService = new ThreadPoolExecutor(corePoolSize,
					maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());

        PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
		
        // Columns: o[0] id, o[1] number, o[2] pu_name, o[3] type. Only o[2] and o[3] are used
        // here.
        List<Object[]> orgs = ps.createNativeQuery("select id, number, pu_name, type from Organizations").list();
		for(Object[] o : orgs) {
			// Only BUSINESS rows count, and the pu_name "amadeus" is excluded. A name already in
			// puNames is not scheduled again, so organizations sharing one persistence unit share
			// one worker.
			if("BUSINESS".equals(o[3]) && !puNames.contains(o[2]) && !"amadeus".equals(o[2])
					&& !puNames.contains((String)o[2])) {
				puNames.add((String)o[2]);
				WorkerThread w = new WorkerThread((String)o[2]);
				// The first delay aligns runs to whole minutes. At a clock of 12:34:45.500,
				// currentTimeMillis % 60000 is 45500, so the delay is 14500 ms; the worker fires
				// at 12:35:00.000 and every 60000 ms after that.
				timer.schedule(w, 60000 - (System.currentTimeMillis() % 60000), 60000);
				System.out.println("Starting Scheduling WorkerThread for " + o[2]);
			}
		}
		
		ApplicationController.getInstance().closeMasterPersistencySession(ps);
	}
	
    static {
        // initialize runs before the pool sizes are set, so its executor check sees null on this
        // call and the pool is built just below instead.
        initialize();
        corePoolSize = 4;
        maximumPoolSize = 8;
        // keepAliveTime is in milliseconds (300000 = 5 minutes). With an unbounded
        // LinkedBlockingQueue, ThreadPoolExecutor adds threads past the core size only when the
        // queue is full, which never happens here, so at most 4 jobs run at once and the rest wait
        // in the queue.
        keepAliveTime = 300000;
   
        // Create a ThreadPool and start the Service
        executorService = new ThreadPoolExecutor(corePoolSize,
                maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
    
    //
    // shutdown method that will make sure we shutdown the timer as well as the thread pool
    //
    @Override
    public void shutdown() {
		// Queued jobs still run after shutdown; only new submissions are refused. The timer is
		// cancelled first, so no worker submits to the closed pool.
		synchronized (AmadeusTimerImpl.class) {
			AmadeusTimerImpl.stopTimer();
			executorService.shutdown();
		}
    }
	
	//
	// Scheduler thread
	//
	private final static class WorkerThread extends TimerTask {
		
		/**
		 * Organization ids whose due jobs may run, shared by every worker. The list starts empty,
		 * so no job runs until startJobExecution adds an id.
		 */
		private static List<Integer> activeOrganizations = new Vector<Integer>();
		public static void setOrganizationActive(Integer id) {
			if(!activeOrganizations.contains(id))
				activeOrganizations.add(id);
		}
		/**
		 * id is an Integer, so remove(Object) is called, which removes the value rather than an
		 * index.
		 */
		public static void setOrganizationInactive(Integer id) {
			if(activeOrganizations.contains(id))
				activeOrganizations.remove(id);
		}
		
		/**
		 * Registers this worker in the static registry under its persistence-unit name; a second
		 * worker with the same name would replace the entry.
		 */
		private WorkerThread(String puName) {
			this.puName = puName;
			registry.put(puName, this);
		}
		
		private final String puName;
		
		/*
		 * This checks for things that MUST have happened already and should immediately initiate the commands AFTER this.
		 * 
		 * Example:
		 * - I saved organizations X, Y, Z
		 * - I restarted the server
		 * 
		 * AFTER restarting the server, only organization X has a NextJob registered. Well, this is not right. So we need
		 * to make sure that we always keep the NextJob properly set up. This is done by checking for TimeRules for which
		 * no NextJob is registered. We need to calculate the next occurrence and set up a NextJob.
		 */
		public void run() {
			PersistencySessionV2 session = null;
			Date now = new Date(System.currentTimeMillis());
			ApplicationController.getInstance().getEasyLogger().info("TimeRules", "Running schedule for " + puName + ".");
			try {
				session = PersistencyManagerV2.getInstance().openPersistencySession(puName);
				// Row layout used below: o[0] NextJobs id, o[1] timerule_id, o[2] organization_id,
				// o[3] occurrence. All rows due at or before the start of this run are read, for
				// every organization in this unit's database.
				List<Object[]> list = session
					.createNativeQuery(
						"SELECT id, timerule_id, organization_id, occurrence FROM NextJobs WHERE occurrence <= :occurrence")
					.setParameter("occurrence", now)
					.setCacheable(false)
					.list();

				// Schedule all the jobs that are supposed to be executed
				for(Object[] o : list) {
					// Check if the organization is active
					if(!activeOrganizations.contains((Integer)o[2]))
						continue;
					// Delete the entry right away
					session.beginTransaction();
					// The row is deleted and committed before the job is queued, so the next
					// minute's run cannot pick it up again while the job still waits in the pool.
					session
						.createNativeQuery(
							"DELETE FROM NextJobs WHERE id = :id AND organization_id = :orgId")
						.setParameter("id", o[0])
						.setParameter("orgId", o[2])
						.executeUpdate();
					session.commitTransaction();
					session.flush();
					// Invoke the the job to be executed
					startExecution(o);
				}
				
				// Second pass: for each active organization, every active rule with no row in
				// NextJobs gets a row at its next occurrence after the current time.
				for(Integer orgId : activeOrganizations) {
					ApplicationContext appctx = openApplicationContext(orgId);
					try {
					
					// Add all active TimeRules for this organization to the schedule
					@SuppressWarnings("unchecked")
					List<List<Object>> timerules = session
						.executeJdbcQueryArray(
							"SELECT id FROM TimeRules WHERE organization_id = " + orgId + " AND is_active = 'Y' AND id NOT IN " +
							"(SELECT DISTINCT(timerule_id) FROM NextJobs WHERE organization_id = " + orgId + ");");
					for(List<Object> timerule : timerules) {
						// The current time is passed here, whereas the pool task passes the rule's
						// scheduled occurrence.
						TimeRule tr = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, (Integer)timerule.get(0));
						Date nextOccurrence = tr.getNextOccurrence(appctx, new Date());
						if(nextOccurrence != null) {
							ApplicationController.getInstance().getEasyLogger().info("TimeRules", 
								"Scheduling {1} ({0}) for execution at {2}", 
								new Object[] { 
									appctx.getOrganization().getName(), 
									tr.getName(), 
									nextOccurrence,
								});
							// The insert is built as SQL text, so the date is written in the
							// database date-time pattern taken from master data.
							SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDatabaseDateTimeFormat());
							appctx.getPersistencySession().beginTransaction();
							appctx.getPersistencySession()
								.executeJdbcCommand("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (" + appctx.getOrganizationId() + ", " + tr.getId() + ", '" + sdf.format(nextOccurrence) + "');");
							appctx.getPersistencySession().commitTransaction();
							// The commit comes first. Only a failing flush leads to the rollback
							// attempt, and any error from that rollback is dropped.
							try {
								appctx.getPersistencySession().flush();
							} catch(Exception exc) {
								try {
									appctx.getPersistencySession().rollbackTransaction();
								} catch(Exception exc2) {
									// ignore
								}
							}
						}
					}
					
					} finally {
						closeApplicationContext(appctx);
					}
				}
				
			} catch(Exception exc) {
				// Catching every exception keeps the task from throwing. With java.util.Timer, an
				// uncaught exception ends the timer thread and every worker scheduled on it.
				exc.printStackTrace();
			} finally {
				if(session != null)
					PersistencyManagerV2.getInstance().closePersistencySession(session);
			}
		}
		
		/**
		 * Builds a context for the organization from Properties that hold only org_id. The loop
		 * above closes each context in its finally block.
		 */
		private ApplicationContext openApplicationContext(int organizationId) {
			Properties sessionData = new Properties();
			sessionData.setProperty("org_id", "" + organizationId);
			AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
			return appctx;
		}

		private void closeApplicationContext(ApplicationContext appctx) {
			ApplicationController.getInstance().closeApplicationContext(appctx);
		}
		
		/**
		 * Queues the job on the shared pool and returns at once. initialize stores puName and the
		 * row in the task's own fields before execute is called, and the task works only from
		 * those fields.
		 */
		private void startExecution(final Object[] o) {
			executorService.execute(new Runnable() {
				private String puName;
				private Object[] o;
				@Override
				public void run() {
					PersistencySessionV2 session = null;
					ApplicationContext appctx = null;
					try {
						// The task opens its own session on the worker's persistence unit and its
						// own context, because the worker closes its session when run ends, which
						// may be before this task starts.
						session = PersistencyManagerV2.getInstance().openPersistencySession(puName);
						appctx = openApplicationContext((Integer)o[2]);
						
						
						// This is the TimeRule that should be executed
						TimeRule timerule = TimeRuleManagerImpl.getInstance().readTimeRule(appctx, (Integer)o[1]);
						
						// Calculate the next occurrence following the scheduled one
						Date nextOccurrence = timerule.getNextOccurrence(appctx, (Date)o[3]);

						// Call the parser and interpreter and return a ResultList
						String macro = StringUtils.trimToNull(timerule.getMacro().getMacro());
						// A blank or missing macro skips execution, but the rule is still
						// rescheduled below.
						if(macro != null) {
							CommandSequence cmdseq = MacroExecutorImpl.getInstance().parse(macro);
							ApplicationController.getInstance().getEasyLogger().info("TimeRules", 
								"Running macro for " + puName + " (" + timerule.getOrganization().getNumber() + "): " + macro);
							// A sequence with no parsed commands, for example when every statement
							// had a syntax error, runs nothing and opens no transaction.
							if(cmdseq != null && cmdseq.getCommandSequence() != null && cmdseq.getCommandSequence().length > 0) {
								appctx.getPersistencySession().beginTransaction();
								// The rule itself is stored under TIMERULE_EXECUTION; process
								// copies it into each command's params.
								cmdseq.getParams().put(MacroExecutor.TIMERULE_EXECUTION, timerule);
								ResultList results = MacroExecutorImpl.getInstance().process(appctx, cmdseq);
								// FAIL rolls back everything the macro did in this context; any
								// other severity commits it.
								if(results.getSeverity() == Severity.FAIL) {
									System.out.println("FAILED!!! - " + macro);
									appctx.getPersistencySession().rollbackTransaction();
								} else
									appctx.getPersistencySession().commitTransaction();
							}
						}
							
						
						// Calculate the next execution time and insert a job
						if(nextOccurrence != null) {

							// nextOccurrence was computed from the scheduled time before the macro
							// ran. The reschedule uses the unit session, apart from the macro's
							// transaction, so a rolled-back macro still gets its next row. If
							// nextOccurrence is null, no row is written, and a later worker's
							// second pass looks for one.
							session.beginTransaction();
							
							// delete existing not yet processed occurrences
							session		
								.createNativeQuery("DELETE FROM NextJobs WHERE organization_id = :orgId AND timerule_id = :timeruleId")
								.setParameter("orgId", appctx.getOrganizationId())
								.setParameter("timeruleId", timerule.getId())
								.setCacheable(false)
								.setCacheMode(CacheMode.NORMAL)
								.executeUpdate();
							// re-create occurrence
							session
								.createNativeQuery("INSERT INTO NextJobs (organization_id, timerule_id, occurrence) VALUES (:orgId, :timeruleId, :occurrence)")
								.setParameter("orgId", appctx.getOrganizationId())
								.setParameter("timeruleId", timerule.getId())
								.setParameter("occurrence", nextOccurrence)
								.setCacheable(false)
								.setCacheMode(CacheMode.NORMAL)
								.executeUpdate();

							session.commitTransaction();
						}
						
						System.out.println(o[2] + " -> " + o[1] + " @ " + o[3] + " (next: " + nextOccurrence + ")");
						
					} catch(Exception exc) {
						// If the error came before the reschedule, the due row is already deleted,
						// so the rule gets a new row only through a worker's second pass. The
						// context rollback is best effort.
						exc.printStackTrace(System.out);
						if(appctx != null) {
							try {
								appctx.getPersistencySession().rollbackTransaction();
							} catch(Exception exc2) {
								// ignore
							}
						}
					} finally {
						if(appctx != null)
							closeApplicationContext(appctx);
						if(session != null)
							PersistencyManagerV2.getInstance().closePersistencySession(session);
					}
				}
				// Returns this same instance so it can be passed straight to execute.
				private Runnable initialize(String puName, Object[] o) {
					this.puName = puName;
					this.o = o;
					return this;
				}
				private ApplicationContext openApplicationContext(int organizationId) {
					Properties sessionData = new Properties();
					sessionData.setProperty("org_id", "" + organizationId);
					AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
					return appctx;
				}
				private void closeApplicationContext(ApplicationContext appctx) {
					ApplicationController.getInstance().closeApplicationContext(appctx);
				}
			}.initialize(puName, o));
		}  // startExecution	
		
		/**
		 * Filled by the constructor and keyed by persistence-unit name.
		 */
		private static Map<String, WorkerThread> registry = new HashMap<String, WorkerThread>();
	}
	
}

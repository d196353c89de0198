package amadeus.branch.timereporting.impl;

import amadeus.branch.timereporting.TimeReportingEntry;
import amadeus.branch.timereporting.TimeReportingManager;
import amadeus.common.ApplicationContext;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.dao.NaturalPersonDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;

/**
 * The standard implementation for the time reporting manager.
 */
public final class TimeReportingManagerImpl implements TimeReportingManager {

   private static TimeReportingManager instance = new TimeReportingManagerImpl();

   //~ Constructor ------------------------------------------------------------

   private TimeReportingManagerImpl() { }

   //~ Methods ----------------------------------------------------------------

   public static TimeReportingManager getInstance() {
      return instance;
   }

   /**
    * Returns the time reporting entries, which belong to the
    * natural person in the given organization and start
    * between start and end. In case an error occurs, the
    * array is empty.
    *
    * @param appctx
    * @param person
    * @param start
    * @param end
    * @return TimeReportingEntry[]
    */
   @Override
   public TimeReportingEntry[] getEntries(ApplicationContext appctx, NaturalPerson person, Date start, Date end) {
      // The list is typed loosely; it holds whatever the query returns, which are
      // TimeReportingEntry rows, and the toArray below relies on that.
      List<TimeReportingManager> list = new ArrayList<>();
      try {
         list.addAll(appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and start between :start and :end").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            setParameter("start", start).
            setParameter("end", end).
            list()
         );
      } catch (HibernateException exc) { }
      return list.toArray(new TimeReportingEntry[list.size()]);
   }

   /**
    * Starts the recording of working hours.
    *
    * @param appctx
    * @param person
    * @return boolean
    */
   @Override
   public boolean startRecording(ApplicationContext appctx, NaturalPerson person) {
      try {

         // uniqueResult throws if more than one open entry exists; that failure is swallowed and a
         // further open entry is still created.
         TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            uniqueResult();
         // An entry left open is closed now, so starting again does not leave two open entries.
         if (entry != null) {
            entry.setEnd(new Date());
            appctx.getPersistencySession().save(entry);
         }
      } catch (HibernateException exc) { }

      // Runs even when closing the previous entry failed; failures from this save or flush
      // propagate to the caller, as the method returns true otherwise.
      TimeReportingEntryImpl entry = new TimeReportingEntryImpl();
      entry.setOrganization(appctx.getOrganization());
      entry.setPerson(person);
      entry.setStart(new Date());
      // Business date and z-count are taken from the organization at start time, not at stop time.
      entry.setBookDate(appctx.getOrganization().getBusinessDate());
      entry.setZCount(appctx.getOrganization().getZCount());
      entry.setEnd(null);
      appctx.getPersistencySession().save(entry);
      appctx.getPersistencySession().flush();
      return true;
   }

   /**
    * Ends the recording of working hours.
    *
    * @param appctx
    * @param person
    * @param isServiceEnd
    * @return boolean
    */
   @Override
   public boolean stopRecording(ApplicationContext appctx, NaturalPerson person, boolean isServiceEnd) {
      try {

         TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            uniqueResult();
         // Nothing to stop when no entry is open.
         if (entry == null) {
            return false;
         }
         entry.setEnd(new Date());
         entry.setServiceEnd(isServiceEnd);
         appctx.getPersistencySession().save(entry);
         // Flushed so the stop time is written before a later query looks for open entries.
         appctx.getPersistencySession().flush();
         return true;
      } catch (HibernateException exc) {
         return false;
      }
   }

   /**
    * Returns true if the given person has registered some times for work
    * without stopping his last time records.
    *
    * @param appctx
    * @param person
    * @return boolean
    */
   @Override
   public boolean isLoggedIn(ApplicationContext appctx, NaturalPerson person) {
      try {
         TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            uniqueResult();

         // Logged in means exactly one open entry; with several, uniqueResult throws and false is
         // returned.
         return entry != null;
      } catch (HibernateException exc) {
         return false;
      }
   }

   /**
    * Returns the number of finished entries of this person.
    *
    * @param appctx
    * @param person
    * @return int
    */
   @Override
   public int getNumberOfEntries(ApplicationContext appctx, NaturalPerson person) {
      List<TimeReportingManager> list = new ArrayList<>();
      try {
         list.addAll(appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is not null").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            list()
         );
      } catch (HibernateException exc) { }
      // Failures count as zero finished entries.
      return list.size();
   }

   /**
    * Returns true in case the natural person registered
    * his service end.
    *
    * @param appctx
    * @param person
    * @return boolean
    */
   @Override
   public boolean hasServiceEnd(ApplicationContext appctx, NaturalPerson person) {
      try {
         List<?> list = appctx.getPersistencySession().
            createQuery(
               "from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and service_end = 'Y'").
            setParameter("organizationId", appctx.getOrganization().getId()).
            setParameter("personId", person.getId()).
            list();
         return !list.isEmpty();
      } catch (HibernateException exc) {
         return false;
      }
   }

   /**
    * Resets the end of day for this person
    *
    * @param appctx
    * @param person
    */
   @Override
   public void resetServiceEnd(ApplicationContext appctx, NaturalPerson person) {
      // Opens and commits a transaction only when the caller has none, so it can run alone or
      // inside a caller's transaction.
      boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
      if (ownTx) {
         appctx.getPersistencySession().beginTransaction();
      }
      // A failure here propagates and leaves a transaction begun in this method uncommitted.
      appctx.getPersistencySession().
         createQuery(
            "update TimeReportingEntry set service_end = 'N' where organization_id = :organizationId and person_id = :personId and service_end = 'Y'"
         ).
         setParameter("organizationId", appctx.getOrganization().getId()).
         setParameter("personId", person.getId()).
         executeUpdate();
      if (ownTx) {
         appctx.getPersistencySession().commitTransaction();
      }
   }

   /**
    * Returns the natural persons, which are logged in as users
    *
    * @param appctx
    */
   @Override
   public NaturalPerson[] getLoggedInPersons(ApplicationContext appctx) {
      List<NaturalPerson> list = new ArrayList<>();
      // Limited to the current organization: every person with an open entry in it is returned.
      List<Object> pIds = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(person_id) FROM TimeReportingEntries WHERE stop IS NULL AND organization_id = :orgId").
         setParameter("orgId", appctx.getOrganization().getId()).list();
      for (Object l : pIds) {
         // Each person is read through the current application context.
         list.add((NaturalPerson) NaturalPersonDao.getInstance().read(appctx , ((Number) l).intValue()));
      }
      return list.toArray(new NaturalPerson[list.size()]);
   }
}

/*
 * Implements time reporting with Hibernate queries through the persistence session of the given
 * application context, every query filtered by that context's organization. A period is open while
 * its stop column is null: startRecording closes any open one and opens a new one, stopRecording
 * closes it, and isLoggedIn and getLoggedInPersons look for it. Only resetServiceEnd opens a
 * transaction; the other writes save and flush into whatever session state the caller holds.
 */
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

public final class TimeReportingManagerImpl implements TimeReportingManager {

    /**
     * Created when the class loads; with the private constructor it stays the only instance.
     */
    private static TimeReportingManager instance = new TimeReportingManagerImpl();

    private TimeReportingManagerImpl() {
    }

    public static TimeReportingManager getInstance() {
        return instance;
    }

    /**
     * Returns the entries of the person in the current organization that start between start and
     * end. A query failure yields an empty array.
     */
    public TimeReportingEntry[] getEntries(ApplicationContext appctx, NaturalPerson person, Date start, Date end) {
        List<TimeReportingManager> list = new ArrayList<TimeReportingManager>();
        try {
            // between includes both ends: with start 08:00 and end 17:00, an entry starting at
            // exactly 17:00 is returned. Only the start time is tested, so a period that began
            // before start is left out even if it ran into the range.
            list.addAll(appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and start between :start and :end")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .setParameter("start", start)
                    .setParameter("end", end).list());
        } catch (HibernateException exc) {
        }
        return list.toArray(new TimeReportingEntry[list.size()]);
    }

    public boolean startRecording(ApplicationContext appctx, NaturalPerson person) {
        try {
            // uniqueResult expects at most one open period; if several exist it throws, the
            // exception is ignored below, and a new period is still opened.
            TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .uniqueResult();
            // Closing the leftover open period means a repeated start does not leave the earlier
            // one running.
            if (entry != null) {
                entry.setEnd(new Date());
                appctx.getPersistencySession().save(entry);
            }
        } catch (HibernateException exc) {
        }
        // setOrganization comes first because it draws the entry id; book date and zCount are
        // copied from the organization now, so later changes there do not alter this entry.
        TimeReportingEntryImpl entry = new TimeReportingEntryImpl();
        entry.setOrganization(appctx.getOrganization());
        entry.setPerson(person);
        entry.setStart(new Date());
        entry.setBookDate(appctx.getOrganization().getBusinessDate());
        entry.setZCount(appctx.getOrganization().getZCount());
        entry.setEnd(null);
        appctx.getPersistencySession().save(entry);
        // Flushing writes the insert at once, so a later open-period query in the same session
        // sees it.
        appctx.getPersistencySession().flush();
        // Reaching this point always gives true; a failure while saving the new entry propagates
        // instead of returning false.
        return true;
    }

    public boolean stopRecording(ApplicationContext appctx, NaturalPerson person, boolean isServiceEnd) {
        try {
            TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .uniqueResult();
            if (entry == null) {
                // No open period means nothing to stop; the caller gets false, the same as on a
                // query failure.
                return false;
            }
            entry.setEnd(new Date());
            // The flag stays on this closed period, where hasServiceEnd finds it until
            // resetServiceEnd clears it.
            entry.setServiceEnd(isServiceEnd);
            appctx.getPersistencySession().save(entry);
            appctx.getPersistencySession().flush();
            return true;
        } catch (HibernateException exc) {
            return false;
        }
    }

    public boolean isLoggedIn(ApplicationContext appctx, NaturalPerson person) {
        try {
            TimeReportingEntry entry = (TimeReportingEntry) appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is null")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .uniqueResult();
            // An open period is what makes the person count as logged in.
            return entry != null;
        } catch (HibernateException exc) {
            return false;
        }
    }

    public int getNumberOfEntries(ApplicationContext appctx, NaturalPerson person) {
        List<TimeReportingManager> list = new ArrayList<TimeReportingManager>();
        try {
            // Only closed periods count; an open one adds to the number only after stopRecording
            // sets its stop.
            list.addAll(appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and stop is not null")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId()).list());
        } catch (HibernateException exc) {
        }
        return list.size();
    }

    public boolean hasServiceEnd(ApplicationContext appctx, NaturalPerson person) {
        try {
            List<?> list = appctx.getPersistencySession().createQuery("from TimeReportingEntry where organization_id = :organizationId and person_id = :personId and service_end = 'Y'")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .list();
            // True if any entry of the person, open or closed, still carries the flag.
            return !list.isEmpty();
        } catch (HibernateException exc) {
            return false;
        }
    }

    public void resetServiceEnd(ApplicationContext appctx, NaturalPerson person) {
        // The update joins a transaction the caller already runs, and begins and commits one of
        // its own only when none is active.
        boolean ownTx = !appctx.getPersistencySession().isTransactionActive();
        if (ownTx) {
            appctx.getPersistencySession().beginTransaction();
        }
        // Clears every flagged entry of the person in one database statement without loading the
        // entities.
        appctx.getPersistencySession().createQuery("update TimeReportingEntry set service_end = 'N' where organization_id = :organizationId and person_id = :personId and service_end = 'Y'")
                    .setParameter("organizationId", appctx.getOrganization().getId())
                    .setParameter("personId", person.getId())
                    .executeUpdate();
        if (ownTx) {
            appctx.getPersistencySession().commitTransaction();
        }
    }

    /**
     * Restricted to the current organization; every person with an open period in it is read once
     * via the DAO.
     */
    public NaturalPerson[] getLoggedInPersons(ApplicationContext appctx) {
        List<NaturalPerson> list = new ArrayList<NaturalPerson>();

        // Native SQL on the table name; the driver picks the numeric type of each id, which is why
        // the loop converts through Number.
        List<Object> pIds = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(person_id) FROM TimeReportingEntries WHERE stop IS NULL AND organization_id = :orgId")
                .setParameter("orgId", appctx.getOrganization().getId()).list();

        for(Object l : pIds) {
            // One DAO read per id, so the work grows with the number of persons logged in.
            list.add((NaturalPerson) NaturalPersonDao.getInstance().read(appctx, ((Number)l).intValue()));
        }

        return ( NaturalPerson[] ) list.toArray(new NaturalPerson[list.size()]);
    }
}

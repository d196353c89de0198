/*
 * Operations on the work periods a person records in the organization of the given application
 * context. They open and close a period, check whether one is open, count and list entries, manage
 * the service-end flag, and find everyone with an open period.
 */
package amadeus.branch.timereporting;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.crm.profile.NaturalPerson;

import java.util.Date;

public interface TimeReportingManager extends BusinessService {

    public TimeReportingEntry[] getEntries(ApplicationContext appctx, NaturalPerson person, Date start, Date end);

    public boolean isLoggedIn(ApplicationContext appctx, NaturalPerson person);

    public boolean startRecording(ApplicationContext appctx, NaturalPerson person);
    public boolean stopRecording(ApplicationContext appctx, NaturalPerson person, boolean isServiceEnd);

    public int getNumberOfEntries(ApplicationContext appctx, NaturalPerson person);

    public boolean hasServiceEnd(ApplicationContext appctx, NaturalPerson person);
    public void resetServiceEnd(ApplicationContext appctx, NaturalPerson person);

    public NaturalPerson[] getLoggedInPersons(ApplicationContext appctx);
}

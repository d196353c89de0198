/*
 * Contract for one recorded work period of a person in an organization: its start and end, book
 * date, zCount, and whether it ended with a service end; id, organization and person are read-only
 * here.
 */
package amadeus.branch.timereporting;

import amadeus.common.Organization;
import amadeus.crm.profile.NaturalPerson;

import java.util.Date;

public interface TimeReportingEntry {

    public long getId();

    public Organization getOrganization();

    public NaturalPerson getPerson();

    public Date getBookDate();
    public void setBookDate(Date bookDate);

    public int getZCount();
    public void setZCount(int zCount);

    public Date getStart();
    public void setStart(Date start);

    public Date getEnd();
    public void setEnd(Date end);

    public boolean isServiceEnd();
    public void setServiceEnd(boolean isServiceEnd);
}

/*
 * Describes one interval of a printer's status within an organization: the printer, online flag,
 * reason state, start and end times, business date and Z count. The organization is written by id
 * but read back as a full object.
 */
package amadeus.branch.devices.printerstate;

import amadeus.branch.devices.PrinterDevice;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;

public interface PrinterInfoStateObject extends Serializable {

	public long getId();

	public void setId(long id);

	public Organization getOrganization();

	public void setOrganizationId(int orgId);

	public PrinterDevice getPrinter();

	public void setPrinter(PrinterDevice printer);

	public PrinterState getState();

	public void setState(PrinterState state);

	public Date getStartDateTime();

	public Date getEndDateTime();

	public void setStartDateTime(Date dateTime);

	public void setEndDateTime(Date dateTime);

	public void setOnline(boolean isOnline);

	public boolean isOnline();

	public Date getBusinessdate();

	public int getZCount();
}

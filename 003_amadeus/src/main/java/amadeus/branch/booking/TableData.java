/*
 * Open booking line on a table: it extends the shared booking fields with its table header, waiter
 * persons, signature text, finance and voucher checks, and monitor terminals plus a monitoring
 * state.
 */
package amadeus.branch.booking;

public interface TableData extends amadeus.branch.booking.TableDataCommon
{

	void setOrganizationId(int organizationId);

	amadeus.branch.booking.TableHeader getTableHeader();

	/**
	 * Links the line to its open table header; archive lines use TableHeaderArchive instead.
	 */
	void setTableHeader(amadeus.branch.booking.TableHeader tableHeader);

	void setWaiterPerson(amadeus.crm.profile.NaturalPerson waiterPerson);

	void setMasterWaiterPerson(amadeus.crm.profile.NaturalPerson masterWaiterPerson);

	/**
	 * Holds the book number given to the setter.
	 */
	int getBookNumberFrom();

	void setBookNumberFrom(int bookNumberFrom);

	/**
	 * With the tender flag set, the one-argument form puts the count in front of the signature
	 * text.
	 */
	java.lang.String getDataForSignature();

	java.lang.String getDataForSignature(boolean tender);

	/**
	 * Returns a signature string with no argument to tune it, unlike getDataForSignature.
	 */
	java.lang.String getCalculatedSignature();

	boolean isFinance();

	/**
	 * Five numbered slots, each with a master and a slave terminal, all settable on their own.
	 */
	amadeus.branch.Terminal getBon1MasterMonitor();

	void setBon1MasterMonitor(amadeus.branch.Terminal bon1MasterHW);

	amadeus.branch.Terminal getBon1SlaveMonitor();

	void setBon1SlaveMonitor(amadeus.branch.Terminal bon1SlaveHW);

	amadeus.branch.Terminal getBon2MasterMonitor();

	void setBon2MasterMonitor(amadeus.branch.Terminal bon2MasterHW);

	amadeus.branch.Terminal getBon2SlaveMonitor();

	void setBon2SlaveMonitor(amadeus.branch.Terminal bon2SlaveHW);

	amadeus.branch.Terminal getBon3MasterMonitor();

	void setBon3MasterMonitor(amadeus.branch.Terminal bon3MasterHW);

	amadeus.branch.Terminal getBon3SlaveMonitor();

	void setBon3SlaveMonitor(amadeus.branch.Terminal bon3SlaveHW);

	amadeus.branch.Terminal getBon4MasterMonitor();

	void setBon4MasterMonitor(amadeus.branch.Terminal bon4MasterHW);

	amadeus.branch.Terminal getBon4SlaveMonitor();

	void setBon4SlaveMonitor(amadeus.branch.Terminal bon4SlaveHW);

	amadeus.branch.Terminal getBon5MasterMonitor();

	void setBon5MasterMonitor(amadeus.branch.Terminal bon5MasterHW);

	amadeus.branch.Terminal getBon5SlaveMonitor();

	void setBon5SlaveMonitor(amadeus.branch.Terminal bon5SlaveHW);

	/**
	 * The monitoring state is a free string; its time is kept in the separate Date pair below.
	 */
	java.lang.String getMonitoringState();

	void setMonitoringState(java.lang.String monitoringState);

	java.util.Date getMonitoringStateDateTime();

	void setMonitoringStateDateTime(java.util.Date monitoringStateDateTime);

	/**
	 * Read-only checks; no setter exists here for either voucher flag.
	 */
	boolean isVoucher();

	boolean isLocalVoucher();
}

/*
 * Printer status contract: start tracking for one organisation, ask whether a given printer is
 * online, and receive status callbacks.
 */
package amadeus.biz.status;

import amadeus.branch.devices.printerstate.StatusDamonManagerCallBack;

public interface StatusDamonManager extends StatusDamonManagerCallBack{
	public void startUp(int organisazionId);
	public boolean checkprinter(int organizationId,int printernr );
	

}

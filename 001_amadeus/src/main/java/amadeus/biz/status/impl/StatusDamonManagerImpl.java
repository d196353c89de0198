/*
 * Keeps a per-organisation picture of which printers are online and which printer group each
 * belongs to, and uses it to redirect slips from an offline printer to another printer of its
 * group. startUp fills this state from the database and also starts the active finance service
 * providers and server-connected devices. After that, printer status callbacks update the online
 * map and cancel or redirect slips. getUpdatedSlipforPrint picks the substitute printer for one
 * slip, and changePrinterGroup rebuilds the group map. All three maps use keys of the form
 * "organisationId&printerNumber", and many of their updates are made while holding SEMAPHORE.
 */
package amadeus.biz.status.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACXServerImpl;
import amadeus.biz.interpreter.serverdevice.ServerProvider;
import amadeus.biz.interpreter.serverdevice.ServerProviderCoordinator;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.status.StatusDamonManager;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class StatusDamonManagerImpl implements StatusDamonManager{


	/**
	 * Online flag per "org&printer" key; a printer with no entry counts as offline in checkprinter
	 * and getallGroupOnlinePrinters.
	 */
	private Map<String, Boolean> printeronline = new HashMap<String, Boolean>();
	/**
	 * Group number per "org&printer" key; only printers with a driver version and a group above 0
	 * are put here, so a printer missing from this map has no group.
	 */
	private Map<String, Integer> printergroup = new HashMap<String, Integer>();
	/**
	 * Current substitute printer for each offline printer key, consulted first by
	 * getOptimalPrinter4GroupSameType and cleared when that printer comes back online.
	 */
	private final Map<String, PrinterDevice> actualredirectes = new HashMap<String, PrinterDevice>();
	
	/**
	 * Lock taken around the map updates, shared by every organisation handled by the single
	 * instance.
	 */
	private static final Object SEMAPHORE = new Object();
	

	//The single instance of the client
	private static StatusDamonManagerImpl instance = new StatusDamonManagerImpl();

	
	private StatusDamonManagerImpl(){
	}
	
	public static StatusDamonManagerImpl getInstance(){
		// no synchronization required because singleton is initialized via Class loader
		return instance;
	}
	
	
	/**
	 * Callers should run this for an organisation before relying on checkprinter, because until
	 * then that organisation's printers have no entries and read as offline.
	 */
	@Override
	public void startUp(int organisazionId)
	{
		ApplicationContext appctx = null; 
		try
		{
		appctx = openApplicationContext(organisazionId);
		
		if (printeronline == null) PrinterRuntimeInfoImpl.getInstance().removeCallback(this);
		// Registers this instance with the printer runtime info; callbackPrinterStatus below takes
		// the status parameters that such a callback supplies.
		PrinterRuntimeInfoImpl.getInstance().addcallback(this);
		synchronized (SEMAPHORE) {
			// The "&" in the prefix keeps other organisations' entries: for organisation 1 the
			// prefix is "1&", so a key "12&5" is not removed.
			printeronline.keySet().removeIf(key -> key.startsWith(organisazionId + "&"));
			printergroup.keySet().removeIf(key -> key.startsWith(organisazionId + "&"));
		}
		
		
		FinancialServiceProvider[] fsps = null;
		try{
		fsps = (FinancialServiceProvider[]) FinancialServiceProviderDao.getInstance().readAll(appctx, null);
		 for (FinancialServiceProvider fsp : fsps)
		 {
			// Only voucher, ELPAY and MACX providers are started here; other provider types are
			// skipped.
			if ((fsp.getType()==FinancialServiceProviderType.VOUCHER) || (fsp.getType()==FinancialServiceProviderType.ELPAY)  || (fsp.getType()==FinancialServiceProviderType.MACX))
			{
				if (fsp.isActive())
				{
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("FinancialServiceProvider", fsp);
		
					ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, fsp);
					// The MACX server is shared by the process, so it gets its context and is
					// started only when it is not already running.
					if ((fsp.getType()==FinancialServiceProviderType.MACX) && (!MACXServerImpl.getInstance().isRunning()))
					{
						MACXServerImpl.getInstance().setApplicationContext(appctx);
						MACXServerImpl.getInstance().start();
						
					}
					sp.execute(appctx, null, null, null,params);
				}
			}
		 }
		}
		
		catch(NullPointerException e)
		{
			// A null met while starting providers ends only the provider loop; devices and
			// printers below are still loaded.
			e.printStackTrace();
			
		}
		
		
		PeripheralEquipmentDevice[] devs = (PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
		
		 for (PeripheralEquipmentDevice dev : devs)
		 {
			if (dev.isActive())
			{
				// Only active devices connected through the server category get a server provider
				// executed.
				if (dev.getPeripheralEquipmentType().getConnectionCategory()==PeripheralEquipmentTypeConnectionCategory.SERVER)
				{
				ServerProvider sp = ServerProviderCoordinator.getInstance().getServerProvider(appctx, dev);
				sp.execute(appctx, dev, null);
				}
			}
		 }
		
		 PrinterDevice[] printers = (PrinterDevice[]) PrinterDeviceDao.getInstance().readAll(appctx, null);
				 for(PrinterDevice printer : printers)
		 {
			if (printer.isActive())
			{
				// readAll is not limited to the organisation, so printers of other organisations
				// are filtered out here.
				if(printer.getOrganizationId() == organisazionId)
				{
				String mapid = createId(organisazionId, printer.getNumber());
				
				// A printer without a driver version is taken as always online and never gets a
				// group entry.
				if (printer.getDriverVersion()==null)
				{
					printeronline.put(mapid ,  true);
				}
				else
				{
				printeronline.put(mapid ,PrinterRuntimeInfoImpl.getInstance().getPrinterRuntimeInfoIsOnline(appctx, printer, null));
				// Group 0 is left out of the group map, so such a printer is never redirected or
				// used as a substitute.
				if (printer.getPrintergroup() > 0)
				{
					printergroup.put(mapid ,printer.getPrintergroup());
				}
				}
				}
			}
		 }
		}
		finally
		{
			// The context is closed even when a step above throws.
			if(appctx != null)
			{
			closeApplicationContext(appctx);
			}
		}
	}
	
	/**
	 * Builds the shared map key, for example organisation 3 and printer 17 give "3&17".
	 */
	private String createId(int organisationId,int printerId)
	{
		return organisationId+"&"+printerId;
	}
	
	
	@Override
	public boolean checkprinter(int organizationId,int printernr){
		// Returns false for a printer that startUp or a callback has not recorded.
		String mapid = createId(organizationId, printernr);
		boolean ret = false;
		synchronized (SEMAPHORE) {
			if (printeronline.containsKey(mapid))
			{
			ret = printeronline.get(mapid);
			}
		}
		return ret;
	}
	
	private ApplicationContext openApplicationContext(int organizationId) {
		Properties sessionData = new Properties();
		// The organisation is passed to the controller as the string property "org_id".
		sessionData.setProperty("org_id", "" + organizationId);
		AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
		
		return appctx;
	}

	private void closeApplicationContext(ApplicationContext appctx) {
		ApplicationController.getInstance().closeApplicationContext(appctx);
	}

	
	@Override
	public void callbackPrinterStatus(ApplicationContext appctx,int organizationId,PrinterDevice printer,boolean isonline)
	{
		ApplicationController.getInstance().getEasyLogger().info("StatusPrinter","ChangeOnlineStatus: Printer Nr: "+printer.getNumber()+" online = "+isonline);
		
		// The online flag is stored before any checks, so even ungrouped printers update
		// checkprinter.
		String mapid = createId(organizationId, printer.getNumber());
		synchronized (SEMAPHORE) {
		this.printeronline.put(mapid,isonline);
		}
		// Printers without a driver version or without a group stop here; only grouped printers
		// take part in redirection.
		if (printer.getDriverVersion()==null){return;}
		if (printer.getPrintergroup()==0){return;}
		
		// Offline case: pick a substitute, remember it as the redirect, then cancel all slips of
		// the offline printer and push the result.
		if (!isonline)
		{
			PrinterDevice optprinter = null;
			synchronized (SEMAPHORE) {
			optprinter = getOptimalPrinter4GroupSameType(appctx,organizationId,printer.getNumber());
			// With no substitute found, no redirect is stored and no slips are cancelled.
			if (optprinter==null){return;}
			this.actualredirectes.put(mapid, optprinter);
			}
			PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printer.getNumber(),
					"slipall",
					appctx.getOrganization().getBusinessDate(), 
					appctx.getOrganization().getZCount(), 
					SlipState.SET2CANCELAUTOMATIC); 
					
			if (pm!=null) 
			{ 
					//send push and execute:
					PushRegistryImpl.getInstance().sendPushMessage(appctx, pm); 
					// Flushing after the push writes the cancelled slip states in the same
					// session.
					appctx.getPersistencySession().flush();
			} 
			
			return;
		}
		// Online case: this printer no longer needs a substitute.
		synchronized (SEMAPHORE) {
		this.actualredirectes.remove(mapid);
		}
		
		System.out.println("Search if there are offlineprinter in this Group:"+this.printergroup.get(mapid));
		if (printer.getPrintergroup()==0){return;}
		
		// If another printer of the group is still online, nothing more happens; otherwise this
		// printer becomes the substitute for every other member.
		Integer[] onlinePrinters = getallGroupOnlinePrinters(organizationId,printer.getNumber()); 
		if (onlinePrinters==null || onlinePrinters.length==0)
		{
			// no other printer of the group is online: redirect all group members to this printer
			for (String key : printergroup.keySet())
			{
				if (key.equals(mapid)) continue;
				// Objects.equals compares the Integer group numbers by value and treats a missing
				// group as a mismatch.
				if (Objects.equals(printergroup.get(key), this.printergroup.get(mapid)))
				{
					synchronized (SEMAPHORE) {
					this.actualredirectes.put(key, printer);
					}
					// Recovers the printer number from the key, for example "3&17" gives "17"; a
					// non-numeric part skips that key.
					String pid = StringUtils.substringAfter(key, "&");
					int printernr=0;
					try{
					printernr = new Integer(pid);
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
						continue;
					}
					PushMessage pm = SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr,
							"slipall",
							appctx.getOrganization().getBusinessDate(), 
							appctx.getOrganization().getZCount(), 
							SlipState.SET2CANCELAUTOMATIC); 
					if (pm!=null) 
					{ 
							//send push and execute:
							PushRegistryImpl.getInstance().sendPushMessage(appctx, pm); 
							appctx.getPersistencySession().flush();
					} 
				}
			}
		}
	}
	
	
	
	
	/**
	 * Chooses a substitute in this order: the stored redirect if its printer is online, otherwise
	 * an active online group member of the same printer type, otherwise the first active online
	 * member. It returns null when the printer has no group or no member qualifies. If the stored
	 * redirect points to a printer with no online entry at all, null is returned without
	 * searching.
	 */
	private PrinterDevice getOptimalPrinter4GroupSameType(ApplicationContext appctx,int organizationId ,int printernr)
	{
		String key = createId(organizationId, printernr);  
		
		if (!printergroup.containsKey(key)){return null;}
		System.out.println("Search for best Printer in Group  "+this.printergroup.get(key));
		PrinterDevice prred = null;
		boolean isused = true;
		synchronized (SEMAPHORE) {
		if (actualredirectes.containsKey(key))
		{
			
			PrinterDevice pr  = actualredirectes.get(key);
			String opkey = createId(organizationId, pr.getNumber());
			if (printeronline.containsKey(opkey))
			{
				// A redirect whose target is known but offline leaves prred null, so a new search
				// follows.
				if (printeronline.get(opkey)) prred =pr;
			}
			else
			{
				isused=false;
			}
		}
		}
		if (isused==false) return null;
		if (prred!=null) { return prred;}	
		Integer[] onlinePrinters = getallGroupOnlinePrinters(organizationId,printernr);
		if (onlinePrinters==null  || onlinePrinters.length==0)
		{
			System.out.println("No OnlinePrinters found Printer in Group  "+this.printergroup.get(key));
			return null;
		}
		// The original printer is read to compare printer type numbers with each candidate.
		PrinterDevice orgpr = (PrinterDevice)PrinterDeviceDao.getInstance().readByNumber(appctx, printernr);
		PrinterDevice firstfound = null;
		for(int prgr : onlinePrinters)
		{
			PrinterDevice p = (PrinterDevice)PrinterDeviceDao.getInstance().readByNumber(appctx, prgr);
			if (p.isActive())
			{
			// The first active candidate is kept as a fallback in case no candidate has the same
			// type.
			if (firstfound==null) firstfound=p;
			if (p.getPrinterType().getNumber()==orgpr.getPrinterType().getNumber())
			{
				System.out.println("Printer "+p.getNumber()+" found for this group  "+p.getPrintergroup());
				return p;
			}
			}
			
		}
		if (firstfound==null)
		{
			System.out.println("No OnlinePrinters found Printer in Group  "+this.printergroup.get(key));
			
		}
		else
		{
		System.out.println("Printer found for this group  "+firstfound.getPrintergroup());
		}
		return firstfound;
	} 
	
	/**
	 * Reads the slip id, z-count and business date from the push parameters, finds the stored slip
	 * and asks for a reprint on the chosen substitute. It returns null when no other group member
	 * is online, no substitute is found or the slip is not found.
	 */
	public PushMessage getUpdatedSlipforPrint(ApplicationContext appctx,int organizationId ,int printernr,PushMessage pm,GlobalAcf acf)
	{
		
		Integer[] onlinePrinters = getallGroupOnlinePrinters(organizationId,printernr);
		if (onlinePrinters==null  || onlinePrinters.length==0) return null;
		String bonid = (String)pm.getParams().get("slipobjectId");
		int zcount = new Integer(((Integer)pm.getParams().get("zcount")).intValue());
		String bdate = (String)pm.getParams().get("businessdate");
		// The business date is expected as eight digits, year, month, day; a parse failure only
		// prints and continues with a null date.
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		Date businessdate = null;
		try {
			businessdate = dbformatdate.parse(bdate.trim());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		SlipStateObject orgslip = SlipStateManagerImpl.getInstance().getSlipState(appctx, new Long(bonid), businessdate, zcount);
		
		PrinterDevice newpr = getOptimalPrinter4GroupSameType(appctx,organizationId,printernr);
		if ((newpr == null) || (newpr==null) ||(orgslip==null)){ return null;}
		
		//For Printer Nr: 26 Printer Offline 27 send slip to 28 
		ApplicationController.getInstance().getEasyLogger().info("StatusPrinter","Print Slip : For Printer Nr: "+printernr+" Printer Offline "+orgslip.getPrinter().getNumber()+" send slip to "+newpr.getNumber());
		
		
		PushMessage pmnew = SlipStateManagerImpl.getInstance().reprintSlip(appctx,
																		   orgslip.getId(),
																		   printernr,
																		   newpr.getNumber(),
																		   orgslip.getBusinessdate(),
																		   orgslip.getZcount());
	
		return pmnew;
	
	}

	/**
	 * Returns the numbers of the other online printers in the same group as printerNr, or null
	 * when that printer has no group or no other member is online. It never returns an empty
	 * array.
	 */
	private Integer[] getallGroupOnlinePrinters(int organizationId,int printerNr)
	{ 
		String mapid = createId(organizationId, printerNr);
		List<Integer> ret = new ArrayList<Integer>();
		if (!printergroup.containsKey(mapid)){return null;}
			int group = printergroup.get(mapid);
			for (String key : this.printergroup.keySet())
			{
				Integer value = printergroup.get(key);
				// The Integer value is unboxed before the comparison, so group numbers are
				// compared by value.
				if ((value!=null) && (value==group))
				{
					// The asking printer itself is never counted among its group's online
					// printers.
					if (key.equals(mapid)) continue;
					Boolean bonline = printeronline.get(key); 
					// A member with no online entry counts as offline.
					if ((bonline!=null) && (bonline))
					{
						String pid = StringUtils.substringAfter(key, "&");
						try{
							// Keys whose printer part is not a number are skipped without notice.
							ret.add(new Integer(pid.trim()));
						}
						catch(NumberFormatException e)
						{
						}
					}
				}
			}
			if (ret.size()==0) return null;
			return ret.toArray(new Integer[ret.size()]);
	}

	/**
	 * Rebuilds the organisation's entries of the group map from the database instead of changing a
	 * single entry; other organisations' entries are kept. Only
	 * printers with a group above 0 get entries. With a group of 0 or less, printer prt gets no
	 * entry while the other grouped printers keep theirs. The new map replaces
	 * the old one under the lock, so readers see either the old map or the complete new one.
	 */
	@Override
	public void changePrinterGroup(ApplicationContext appctx,PrinterDevice prt,int group)
	{
		
		if (group!=0)
		{
		ApplicationController.getInstance().getEasyLogger().info("StatusPrinter","Change PrinterGroup: For Printer Nr: "+prt.getNumber()+" to Group Number "+group);
		}
		else
		{
			ApplicationController.getInstance().getEasyLogger().info("StatusPrinter","Delete   Printer Nr: "+prt.getNumber()+" from Group "+group);
		}
		// Works on a copy so the live map stays unchanged until the swap below.
		Map<String, Integer> prgroup = new HashMap<String, Integer>(printergroup); 
		prgroup.keySet().removeIf(key -> key.startsWith(appctx.getOrganizationId() + "&"));
		PrinterDevice[] printers = (PrinterDevice[]) PrinterDeviceDao.getInstance().readAll(appctx, null);
				 for(PrinterDevice printer : printers)
		 {
			
				// Only the context's organisation is rebuilt, matching the entries removed from
				// the copy above.
				if(printer.getOrganizationId() == appctx.getOrganizationId())
				{
				String mapid = createId(appctx.getOrganizationId(), printer.getNumber());
				
					// with a group of 0 or less, prt itself is left out
					if ((printer.getDriverVersion()!=null) && (printer.getPrintergroup() > 0) && (group>0 || printer.getNumber()!=prt.getNumber()))
					{
						// The group stored in the database is used, not the group argument, which
						// only decides whether prt is left out; for example, group 0 for printer 5
						// drops printer 5 even if its stored group is 2.
						prgroup.put(mapid ,printer.getPrintergroup());
					}
				}
		 }
		synchronized (SEMAPHORE) {
		this.printergroup = prgroup;
		}
		
	}
	
}

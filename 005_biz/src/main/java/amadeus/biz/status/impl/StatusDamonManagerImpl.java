/*
 * Tracks, per organisation, whether each printer is online and which printer group it belongs to,
 * and moves print work within a group when a printer goes offline. startUp must run for an
 * organisation first: it registers this singleton with PrinterRuntimeInfoImpl, starts active
 * financial providers and server-connected devices, and seeds the online and group maps. Status
 * changes then arrive through callbackPrinterStatus, which records the flag and adds or removes a
 * redirect. getUpdatedSlipforPrint reprints a slip on the printer that
 * getOptimalPrinter4GroupSameType picks, checkprinter reads the flags, and changePrinterGroup
 * rebuilds the group map from stored printers.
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

public class StatusDamonManagerImpl implements StatusDamonManager {
	
	/**
	 * Keys here and in printergroup come from createId, "organisation&printer". startUp clears
	 * only its organisation's entries, and changePrinterGroup rebuilds only those of printergroup.
	 */
	private Map<String,Boolean> printeronline=new HashMap<String,Boolean>();
	/**
	 * Holds a group number above zero for each tracked printer that has a driver version;
	 * ungrouped printers have no entry.
	 */
	private Map<String,Integer> printergroup=new HashMap<String,Integer>(); 
	/**
	 * Maps an offline printer's key to the printer that currently takes its work; the entry is
	 * removed when that printer reports online again.
	 */
	private final Map<String,PrinterDevice> actualredirectes=new HashMap <String,PrinterDevice>();
	/**
	 * One static lock shared by all code that touches the three maps under synchronization.
	 */
	private final static Object SEMAPHORE = new Object();
	/**
	 * Created eagerly, and the private constructor keeps this the only instance.
	 */
	private static StatusDamonManagerImpl instance=new StatusDamonManagerImpl();
	private StatusDamonManagerImpl () {}
	
	public static StatusDamonManagerImpl getInstance(){
		return instance;
	}
	
	@Override
	public void startUp( int organisazionId){
		ApplicationContext appctx = null;
		try{
			// The context is opened for this organisation only and closed in the finally block,
			// even when a DAO or provider call throws.
			appctx=openApplicationContext(organisazionId);
			if (printeronline==null){
				PrinterRuntimeInfoImpl.getInstance().removeCallback(this);
			}
			// After registration, status changes reach callbackPrinterStatus.
			PrinterRuntimeInfoImpl.getInstance().addcallback(this);
			
			/* clear online and group Information of this organisation */
			// This organisation's entries are removed under SEMAPHORE and seeded again below, so a
			// concurrent checkprinter may briefly miss them.
			synchronized (SEMAPHORE){
				// Because the prefix ends in "&", clearing organisation 1 removes "1&4" but leaves
				// "15&4".
				printeronline.keySet().removeIf(key -> key.startsWith(organisazionId+"&"));
				printergroup.keySet().removeIf(key -> key.startsWith(organisazionId+"&"));
			}
			
	
			try{
				// Only active voucher, ELPAY and MACX providers are executed; the MACX server is
				// given this context and started once, when it is not already running.
				FinancialServiceProvider fsps[]=(FinancialServiceProvider[])FinancialServiceProviderDao.getInstance().readAll(appctx, null);
				for (FinancialServiceProvider fsp:fsps){
					if ((fsp.getType()==FinancialServiceProviderType.VOUCHER || fsp.getType()==FinancialServiceProviderType.ELPAY || fsp.getType()==FinancialServiceProviderType.MACX) && fsp.isActive()) {
						Map<String,Object> params=new HashMap<String,Object>();
						params.put("FinancialServiceProvider", fsp);
						ServiceProvider sp=FinanceCoordinator.getInstance().getServiceProvider(appctx, fsp);
						if ((fsp.getType()==FinancialServiceProviderType.MACX) && (!MACXServerImpl.getInstance().isRunning()))	{
							MACXServerImpl.getInstance().setApplicationContext(appctx);
							MACXServerImpl.getInstance().start();	
						}
						sp.execute(appctx, null, null, null, params);
					}
				}
			}catch (NullPointerException e){
				// A NullPointerException is caught around the providers alone, so device startup
				// and printer seeding still run after it.
				e.printStackTrace();
			}
			
			
			
			// Start existing ServerDeviceprovider
			PeripheralEquipmentDevice devs[]=	(PeripheralEquipmentDevice[]) PeripheralEquipmentDeviceDao.getInstance().readAll(appctx, null);
			for (PeripheralEquipmentDevice dev:devs)  
			{
				// Only active devices whose type connects as SERVER get their provider executed.
				if (dev.isActive() && dev.getPeripheralEquipmentType().getConnectionCategory()== PeripheralEquipmentTypeConnectionCategory.SERVER)
				{
					ServerProvider sp=ServerProviderCoordinator.getInstance().getServerProvider(appctx, dev);
					sp.execute(appctx, dev,null );
				}
				
			}
			
					
			// Init Printerstatus
			PrinterDevice[] printers=	(PrinterDevice[]) PrinterDeviceDao.getInstance().readAll(appctx, null);
			for (PrinterDevice printer:printers){
				// readAll is filtered by organisation here, so printers of other organisations are
				// not seeded.
				if (printer.isActive() && printer.getOrganizationId()==organisazionId){
					String mapid=createId(organisazionId, printer.getNumber());
					// A printer with no driver version is always marked online and never joins a
					// group. Other printers take their flag from the runtime info and get a group
					// entry only for a group above zero.
					if (printer.getDriverVersion() ==null){
						printeronline.put(mapid, true);
					}else
					{
						printeronline.put(mapid, PrinterRuntimeInfoImpl.getInstance().getPrinterRuntimeInfoIsOnline( appctx,printer,null));
						if (printer.getPrintergroup()>0){
							printergroup.put(mapid,printer.getPrintergroup());
						}
					}	
				}
			}
		}finally{
			if (appctx!=null){
				closeApplicationContext(appctx);
			}
		}
	}
	
	/**
	 * Builds the map key, for example organisation 3 and printer 12 give "3&12".
	 */
	private String createId(int organisationId,int printerId){
		return organisationId+"&"+printerId;
	}
	
	@Override
	public boolean checkprinter(int organizationId, int printernr) {
		String mapid=createId(organizationId, printernr);
		boolean ret=false;
		synchronized(SEMAPHORE) {
		if (printeronline.containsKey(mapid)){
			ret= printeronline.get(mapid);
		}
		}
		return ret;
	}
	
	

	 /**
	  * The new context carries only the organisation id as session data.
	  */
	 private ApplicationContext openApplicationContext(int organizationId){
			Properties sessionData=new Properties();
			sessionData.setProperty("org_id",""+organizationId);
		    AmadeusApplicationContext appctx = (AmadeusApplicationContext) ApplicationController.getInstance().createApplicationContext(sessionData);
		    return appctx;	     
		 }
	 
	 private void closeApplicationContext(final ApplicationContext appctx){
		 ApplicationController.getInstance().closeApplicationContext(appctx);
	 }

	@Override
	public void callbackPrinterStatus(ApplicationContext appctx,int organizationId, PrinterDevice printer, boolean isonline) {
	
		ApplicationController.getInstance().getEasyLogger().info("StatusPrinter", "ChangeOnlineStatus: Printer Nr: "+printer.getNumber() + " online = "+isonline,new Object[0]);
		String mapid=createId(organizationId,printer.getNumber());
		
		/* store printer status */
		synchronized (SEMAPHORE){
			// The flag is stored for every printer before the driver and group checks, so
			// checkprinter always sees the latest status.
			printeronline.put(mapid, isonline);
		}
		
		if (printer.getDriverVersion() ==null){
			return;
		}
		// printer is not in a group the there are no actions.
		if (printer.getPrintergroup()==0) 
		{
			return ;
		}
		
		// Printer went offline: redirect to the best online printer of its group
		if (!isonline)
		{
			PrinterDevice optprinter;
			synchronized (SEMAPHORE){
				// Called while holding SEMAPHORE; Java monitors are reentrant, so the nested lock
				// inside that method does not block this thread.
				optprinter=getOptimalPrinter4GroupSameType(appctx, organizationId, printer.getNumber());
				// With no replacement printer, nothing is redirected and the offline printer's
				// slips stay open.
				if (optprinter==null){return;}
				actualredirectes.put(mapid, optprinter);
			}
			
			// cancel the open slips of the offline printer
			PushMessage pm=SlipStateManagerImpl.getInstance().deleteSlip(appctx, printer.getNumber(),"slipall", appctx.getOrganization().getBusinessDate(),appctx.getOrganization().getZCount(),SlipState.SET2CANCELAUTOMATIC);
			if (pm!=null){
				PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
				appctx.getPersistencySession().flush();
					
			}
			return ;
			
						
		}else{
			// Printer is online again delete redirection and try Print Queue
			synchronized (SEMAPHORE){
			actualredirectes.remove(mapid);
			}
			
			//search if there are offlineprinter in this group
				System.out.println("Search if there are offlineprinter in this Group:"+printergroup.get(mapid));
			if (printer.getPrintergroup()==0){return ;}
			// That method leaves this printer out, so an empty result means no other group member
			// is flagged online. This printer then becomes the redirect target for every other key
			// with the same group number, and their open slips are cancelled.
			Integer[] onlinePrinters=getallGroupOnlinePrinters(organizationId,printer.getNumber());
			if (onlinePrinters==null || onlinePrinters.length==0){
				for (String key:printergroup.keySet()){
					if (!key.equals(mapid) && Objects.equals(printergroup.get(key), printergroup.get(mapid))){
						// an device in this group in offline
						synchronized (SEMAPHORE){
							actualredirectes.put(key, printer);
						}
						// The printer number is the part of the key after "&", and a key whose
						// number does not parse is skipped.
						String pid=StringUtils.substringAfter(key,"&");
						int printernr;
						try{
							printernr=new Integer(pid);
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
							continue;
						}
						// cancel the open slips of that printer
						PushMessage pm=SlipStateManagerImpl.getInstance().deleteSlip(appctx, printernr,"slipall", appctx.getOrganization().getBusinessDate(),appctx.getOrganization().getZCount(),SlipState.SET2CANCELAUTOMATIC);
						if (pm!=null){
							PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
							appctx.getPersistencySession().flush();
								
						}
					}
				}
			}
		}
			 
			
		
	}

	/**
	 * Picks the printer to take over from an offline one, or returns null if that printer has no
	 * group. An existing redirect target is reused while it is flagged online. If the target has
	 * no flag at all, the result is null. Otherwise the online group members are searched: the
	 * first active one whose printer type number matches wins, else the first active one in the
	 * map's iteration order.
	 */
	private PrinterDevice getOptimalPrinter4GroupSameType(ApplicationContext appctx,int organizationId, int printernr) {
		
		
		/* if we have actual target */
		
		String key=createId(organizationId, printernr);
		if (!printergroup.containsKey(key)){ return null;}
		System.out.println("Search for best Printer in Group  "+printergroup.get(key));
	    PrinterDevice prred=null;
		boolean isused=true;
		synchronized (SEMAPHORE) {
			if (actualredirectes.containsKey(key)){
				PrinterDevice pr=actualredirectes.get(key);
				String opkey=createId(organizationId, pr.getNumber());
				if (printeronline.containsKey(opkey)){
					if (printeronline.get(opkey)){
						prred=pr;
					}
				}else{
					// A redirect target with no online entry marks the redirect as unused, which
					// ends the search with null.
					isused=false;
				}
			}
		}
		
		/* if printer not used , nothing to do */ 
		if (!isused){return null;}
		if (prred!=null ){ return prred;}
		
		
			// search all online printers in group
		Integer[] onlinePrinters=getallGroupOnlinePrinters(organizationId,printernr);
		if (onlinePrinters==null || onlinePrinters.length==0){
			System.out.println("No OnlinePrinters found Printer in Group  "+printergroup.get(key));
			return null;}	
		
		// find same type printer
		PrinterDevice orgpr=(PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, printernr); 
		PrinterDevice firstfound=null;
		for (int prgr:onlinePrinters){
			PrinterDevice p=(PrinterDevice) PrinterDeviceDao.getInstance().readByNumber(appctx, prgr);
			if (p.isActive())
			{
				if (firstfound==null)
				{
					firstfound=p;
				}
				
				if (p.getPrinterType().getNumber()==orgpr.getPrinterType().getNumber()){
					System.out.println("Printer "+p.getNumber()+" found for this group  "+p.getPrintergroup());
					return p;
				}
			}
		}
		if (firstfound==null)
		{
			System.out.println("No OnlinePrinters found Printer in Group  "+printergroup.get(key));
		
		}else{
			System.out.println("Printer found for this group  "+firstfound.getPrintergroup());
		}
		return firstfound;
	}

	
	/**
	 * Builds a reprint of the slip named in the push message's "slipobjectId", "zcount" and
	 * "businessdate" parameters, where the date is parsed as eight digits in yyyyMMdd form, on the
	 * printer chosen for the given one. It returns null when no other group member is online, no
	 * printer is chosen or the slip state is not found.
	 */
	public PushMessage getUpdatedSlipforPrint(ApplicationContext appctx, int organizationId, int printernr, PushMessage pm,GlobalAcf acf) {
     Integer[] onlinePrinters=getallGroupOnlinePrinters(organizationId,printernr);
	 if (onlinePrinters==null || onlinePrinters.length==0){
		 return null;} 
		 
		String bonid=(String) pm.getParams().get("slipobjectId");
		int zcount= new Integer(((Integer) pm.getParams().get("zcount")).intValue());
		String bdate=(String)pm.getParams().get("businessdate");
		SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
		Date businessdate=null;
		try {
		     // On a parse failure the stack trace is printed and the lookup continues with a null
		     // date.
		     businessdate = dbformatdate.parse(bdate.trim());
		    } catch( ParseException e )
		    {
		        e.printStackTrace();
		    }    
	    SlipStateObject orgslip=SlipStateManagerImpl.getInstance().getSlipState(appctx, new Long(bonid), businessdate, zcount);
	    PrinterDevice newpr=getOptimalPrinter4GroupSameType(appctx, organizationId, printernr);
	    if (newpr==null || ( newpr==null) ||(orgslip==null) )
	    {
	    	 return null;
	    }
	    ApplicationController.getInstance().getEasyLogger().info("StatusPrinter", "Print Slip : For Printer Nr: "+printernr + " Printer Offline "+orgslip.getPrinter().getNumber()+ " send slip to "+newpr.getNumber(),new Object[0]);
	    PushMessage pmnew=SlipStateManagerImpl.getInstance().reprintSlip(appctx,orgslip.getId(),printernr,newpr.getNumber(),orgslip.getBusinessdate(),orgslip.getZcount());	
	    return pmnew;
	}

	/**
	 * Returns the numbers of the other printers in the same group that are flagged online, or null
	 * (never an empty array) when there are none or the printer has no group. Example: groups
	 * {"3&1":2, "3&4":2, "3&5":1} and online {"3&4":true} give [4] for printer 1.
	 */
	private Integer[] getallGroupOnlinePrinters(int organizationId,int printerNr){
		
		String mapid=createId(organizationId,printerNr);
		List<Integer> ret=new ArrayList<Integer>();
		
		Integer value;
		Boolean bonline;
		if (!printergroup.containsKey(mapid)){return null;}
		int group=printergroup.get(mapid);
		for (String key:printergroup.keySet()){
			value = printergroup.get(key);
			// The Integer is unboxed before the comparison, so this compares group numbers and not
			// object identity.
			if (value != null && value==group){
				if (!key.equals(mapid)){
					bonline=printeronline.get(key);
					if (bonline!=null && bonline){
						String pid=StringUtils.substringAfter(key,"&");
						try{
							ret.add(new Integer(pid.trim()));
						}
						catch(NumberFormatException e)
						{
						}
					}
				}
			}
		}
		
		if (ret.size()==0){
			return null;
		}else{
			return ret.toArray(new Integer[ret.size()]);
		}
	}

	/**
	 * The group argument only drives the log text and whether prt is kept; each stored group value
	 * is reread from the printer records.
	 */
	public void changePrinterGroup(ApplicationContext appctx, PrinterDevice prt, int group){
		
		if (group != 0) {
			ApplicationController.getInstance().getEasyLogger().info("StatusPrinter", "Change PrinterGroup: For Printer Nr: "+prt.getNumber() + " to Group Number "+ group,new Object[0]);
		} else {
			ApplicationController.getInstance().getEasyLogger().info("StatusPrinter", "Delete   Printer Nr: "+prt.getNumber() + " from Group "+ group,new Object[0]);	
		}
		
		// Works on a copy, so entries of other organisations are kept and readers see either the
		// old map or the new one in full.
		Map<String,Integer> prgroup=new HashMap<String,Integer>(printergroup);
		prgroup.keySet().removeIf(key -> key.startsWith(appctx.getOrganizationId()+"&"));
		// init printer groups
		PrinterDevice[] printers=	(PrinterDevice[]) PrinterDeviceDao.getInstance().readAll(appctx, null);
		for (PrinterDevice printer:printers){
			if (printer.getOrganizationId()==appctx.getOrganizationId()){
				String mapid=createId(appctx.getOrganizationId(),printer.getNumber());
				// Only printers with a group above 0 get entries; a group of 0 or less drops prt alone.
				if (printer.getDriverVersion() !=null && printer.getPrintergroup()>0 && (group>0 || printer.getNumber()!=prt.getNumber())){
					prgroup.put(mapid,printer.getPrintergroup());
				}
			}
		}
		synchronized (SEMAPHORE){
			// Swapping the reference under the lock publishes the rebuilt map in one step.
			printergroup=prgroup;
		}
		
		
	}
	

	
	
}

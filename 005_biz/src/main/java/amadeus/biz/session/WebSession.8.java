package amadeus.biz.session;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.AmadeusEasyLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler
		implements WebSessionLocal, WebSessionRemote
{
	@Override
	public boolean isAcfNameAvailable(String name, int myNbr)
	{
		if(!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return acf == null || acf.getNumber() == myNbr;
	}
	
	@Override
	public Map<String, Object> makeNewAcf()
	{
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isAcfNumberAvailable(0)));
		response.put("active", "true");
		Map<String, Object> globalacf = new HashMap<String, Object>();
		globalacf.put("isonline", "false");
		response.put("globalacf", globalacf);
		return response;
	}

	@Override
	public Map<String, Object> saveAcf(Map<String, Object> acf)
	{
		Map<String, Object> response = null;
		int oldnbr = acf.get("oldnbr") != null ? Integer.valueOf((String)acf.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		AcfInstance obj;
		if(oldnbr == -1)
		{
			obj = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).newInstance(appctx);
			GlobalAcf globalAcf = ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).insertAcf(appctx.getOrganization(), (String)acf.get("name"), 4);
			((AcfInstanceImpl)obj).setGlobalAcf(globalAcf);
			globalAcf.setOnline(0);
			globalAcf.setIpAddress(null);
			((GlobalAcfImpl)globalAcf).setMaxNbrOfConnections(4);
		}
		else
			obj = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, oldnbr);
		if(obj != null)
		{
			int nbr;
			try
			{
				nbr = Integer.valueOf((String)acf.get("number"));
			}
			catch(NumberFormatException exc)
			{
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)acf.get("name"));
			obj.setDescription((String)acf.get("description"));
			if(acf.get("image") != null)
			{
				if("-1".equals(acf.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)acf.get("image"));
			}
			obj.setActive("true".equals(acf.get("active")));
			AmadeusEasyLogger.getInstance().info("ACF", "ACF "+obj.getName()+" ("+obj.getNumber()+") save: active = "+(obj.isActive() ? "true" : "false"));

			GlobalAcfImpl globalAcf = (GlobalAcfImpl)obj.getGlobalAcf();
			if(globalAcf != null)
			{
				globalAcf.setDescription((String)acf.get("acfdescription"));
				((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).updateAcf(globalAcf);
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).save(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			String tan = null;
			if("true".equalsIgnoreCase((String)acf.get("acfreset")))
			{
				tan = ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).resetAcf(appctx.getOrganization(), globalAcf.getName());
				globalAcf.setTan(tan);
				AmadeusEasyLogger.getInstance().info("ACF", "ACF "+obj.getName()+" ("+obj.getNumber()+") save: tan reset");
			}

			response = mapAcfInstance(obj);
			response.put("newtan", tan == null && oldnbr != -1 ? "false" : "true");
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteAcf(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
			if(acf == null)
				return true;
			// an ACF still referenced by terminals or printers is not deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(acfinstances.id) FROM (Terminals terminals INNER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) INNER JOIN PrinterDevices printerdevices ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE ((terminals.acf_id = :id) OR (printerdevices.acf_id = :id)) AND (acfinstances.organization_id = :orgId)")
				.setParameter("id", acf.getId())
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

			if(!matches.isEmpty())
				return false;
			String name = acf.getGlobalAcf().getName();
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).delete(appctx, acf);
			appctx.getPersistencySession().commitTransaction();
			((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).removeAcf(appctx.getOrganization(), name);
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public void stopAcf(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
		if(acf == null || acf.getGlobalAcf() == null)
		{
			closeApplicationContext(appctx);
			return;
		}
		((GlobalAcfConnectionManager)ApplicationController.getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager")).closeConnections(acf.getGlobalAcf());
		closeApplicationContext(appctx);
	}	
	
	
	@Override
	public Map<String, Object> getPrinter(int nbr)
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
		PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
		Map<String, Object> map = mapPrinter(printer, printerinfo);
		closeApplicationContext(appctx);
		return map;
	}

	
	@Override
	public List<Map<String, Object>> getPrinters()
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
		for(PrinterDevice printer : printers)
		{
			PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
			list.add(mapPrinter(printer, printerinfo));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public Date getBusinessDate() {
		ApplicationContext appctx = getApplicationContext();
		Date d = appctx.getOrganization().getBusinessDate();
		closeApplicationContext(appctx);
		return d;
	}
	
	
	@Override
	public List<Map<String, Object>> getPrintersWithStati(String businessdate)
	{
		if(!isLoggedIn())
			return null;
		SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
		ApplicationContext appctx = getApplicationContext();
		try
		{
			Date date = null;
			if(StringUtils.trimToNull(businessdate) != null)
			{
				try
				{
					date = uiformat.parse(businessdate);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
			for(PrinterDevice printer : printers)
			{
				PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, date);
				PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, date);
				SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().getAllSlipStatesFromDate(appctx, printer, date, 10);
				
				list.add(mapPrinterwithInfo(printer, printerinfo, pstati, slipstate,date==null ? uiformat.format(appctx.getOrganization().getBusinessDate()): businessdate));
			}
			Collections.sort((List<Map<String,Object>>)list, new NameComparator());
			return list;
		}
		finally
		{
			closeApplicationContext(appctx);
		}
	}

	private Map<String, Object> mapPrinterwithInfo(PrinterDevice printer, PrinterInfoStateObject pinfolast, PrinterInfoStateObject[] allstates, SlipStateObject[] slipstates, String date)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(printer != null)
		{
			map.put("number", String.valueOf(printer.getNumber()));
			map.put("name", printer.getName());
			map.put("active", printer.isActive() ? "true" : "false");
			map.put("description", printer.getDescription());
			boolean isonline = false;
			if(pinfolast != null)
				isonline = pinfolast.isOnline();
			map.put("isonline", isonline ? "true" : "false");
			if(printer.getImage() != null)
				map.put("image", printer.getImage());
			map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
			map.put("printertype.name", printer.getPrinterType().getName());
			map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
			map.put("acf.name", printer.getAcf().getName());
			map.put("acf.isonline", printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false");
			String config = printer.getInfrastructureConfig();
			String type = StringUtils.substringBetween(config, "<device", ">");
			type = StringUtils.substringBetween(type, "type=\"", "\"");
			if(type == null)
				type = StringUtils.substringBetween(config, "<type>", "</type>");
			if(type != null)
				map.put("connection.type", type.toLowerCase());
			if("ip".equals(map.get("connection.type")))
			{
				String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
				String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
				map.put("connection.ipaddr", ipaddr);
				map.put("connection.ipport", ipport);
			}
			else
			{
				String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
				String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
				String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
				map.put("connection.serialport", serialport);
				map.put("connection.serialbaud", serialbaud);
				map.put("connection.mode", mode);
			}
			String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>");
			map.put("connection.checkstatus", status == null ? "false" : status);
			
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			List<Map<String, Object>> mapslipstati = new ArrayList<Map<String,Object>>();
			
			if(slipstates == null || slipstates.length == 0)
				map.put("hasslips", "false");
			else
				map.put("hasslips", "true");
			
			
			map.put("version", printer.getDriverVersion() == null ? "veraltet" : printer.getDriverVersion());

			for (SlipStateObject pslip : slipstates)
			{
				Map<String, Object> pmapslip = new HashMap<String, Object>();
				pmapslip.put("slipid", pslip.getId());
				pmapslip.put("zcount", pslip.getZcount());
				pmapslip.put("status", pslip.getState());
				pmapslip.put("systemnumber", pslip.getSytemnumber());
				pmapslip.put("docnumber", pslip.getDocnumber());
				pmapslip.put("isprinted", pslip.getPrintDateTime() == null ? "false" : "true");
				
				pmapslip.put("sendtime", pslip.getSendDateTime() == null ? "" : sdf.format(pslip.getSendDateTime()));
				pmapslip.put("printtime", pslip.getPrintDateTime() == null ? "" : sdf.format(pslip.getPrintDateTime()));
				pmapslip.put("createtime", sdf.format(pslip.getCreatedatetime()));
				pmapslip.put("lastchange", sdf.format(pslip.getLastChange()));
				
				pmapslip.put("docname", pslip.getDocument().getName());
				
				pmapslip.put("isarchive", pslip.isFromActualZcount() ? "false" : "true");
				
				if(pslip.getTableHeader() == null)
					if(pslip.getTableHeaderArcive() == null)
						pmapslip.put("table", "Bericht");
					else
						pmapslip.put("table", pslip.getTableHeaderArcive().getTableNumber());
				else
					pmapslip.put("table", pslip.getTableHeader().getTableNumber());
				
				mapslipstati.add(pmapslip);
				
			}
			
			map.put("printer.slipstati", mapslipstati);
			

			List<Map<String, Object>> mapstati = new ArrayList<Map<String,Object>>();

			for (PrinterInfoStateObject pstat : allstates) {
				Map<String, Object> pstatus = new HashMap<String, Object>();
				pstatus.put("status", pstat.getState() == null ? "" : pstat.getState().toString());
				pstatus.put("isonline", pstat.isOnline() ? "true" : "false");
				pstatus.put("start", sdf.format(pstat.getStartDateTime()));
				pstatus.put("end", pstat.getEndDateTime() == null ? "" : sdf.format(pstat.getEndDateTime()));
				
				//Zeitspanne zwischen Start und Ende Berechnen
		        if(pstat.getEndDateTime() != null) {  	
		       	 long diff = (pstat.getEndDateTime()).getTime() - (pstat.getStartDateTime()).getTime();
		        	
		       	 long diffInDays = (diff / 1000l) / 86400;
		       	 long diffInHours = ((diff / 1000l) - (86400 * diffInDays)) / 3600;
		        	long diffInMins = ((diff / 1000l) - (86400 * diffInDays) - (3600 * diffInHours)) / 60;
		        	long diffInSecs = (diff / 1000l) - (86400 * diffInDays) - (3600 * diffInHours) - (60 * diffInMins);
		       	 String stimespan = String.format("%d d %02d:%02d:%02d", diffInDays > 0 ? diffInDays : 0, diffInHours > 0 ? diffInHours : 0, diffInMins > 0 ? diffInMins : 0, diffInSecs > 0 ? diffInSecs : 0);	
		       	 
		       	 pstatus.put("timespan", stimespan);
		        }
		        else {
		        	pstatus.put("timespan", "");
		        }
		        mapstati.add(pstatus);
			}
			
			map.put("printer.stati", mapstati);
			map.put("datum",date);
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getPrinters(String q)
	{
		if(!isLoggedIn())
			return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT printers.id FROM PrinterDevices printers WHERE (LOWER(printers.name) LIKE LOWER(:query)) AND printers.organization_id=:orgId")
			.setParameter("query", q)
			.setParameter("orgId", appctx.getOrganizationId())
			.list();
		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
		for(PrinterDevice printer : printers)
		{
			if(matches.contains(printer.getId()))
				list.add(mapPrinter(printer, null));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	
	@Override
	public int isPrinterNumberAvailable(int printerNumber)
	{
		if(!isLoggedIn())
			return 0;
		int proposedNumber = printerNumber;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, printerNumber);
		if(printer != null || printerNumber == 0)
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	
	@Override
	public boolean isPrinterNameAvailable(String printerName, int nbr) {
		if(!isLoggedIn())
			return false;
		ApplicationContext appctx = getApplicationContext();
		PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByName(appctx, printerName);
		closeApplicationContext(appctx);
		return printer == null || printer.getNumber() == nbr;
	}




	private Map<String, Object> mapPrinter(PrinterDevice printer, PrinterInfoStateObject pinfolast)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if(printer != null)
		{
			map.put("number", String.valueOf(printer.getNumber()));
			map.put("name", printer.getName());
			map.put("active", printer.isActive() ? "true" : "false");
			map.put("description", printer.getDescription());
			map.put("printergroup", printer.getPrintergroup());
			boolean isonline = false;
			if(pinfolast != null)
				isonline = pinfolast.isOnline();
			map.put("isonline", isonline ? "true" : "false");
			if(printer.getImage() != null)
				map.put("image", printer.getImage());
			map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
			map.put("printertype.name", printer.getPrinterType().getName());
			map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
			map.put("acf.name", printer.getAcf().getName());
			map.put("acf.isonline", printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false");
			String config = printer.getInfrastructureConfig();
			String type = StringUtils.substringBetween(config, "<device", ">");
			type = StringUtils.substringBetween(type, "type=\"", "\"");
			if(type == null)
				type = StringUtils.substringBetween(config, "<type>", "</type>");
			if(type != null)
				map.put("connection.type", type.toLowerCase());
			if("ip".equals(map.get("connection.type")))
			{
				String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
				String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
				map.put("connection.ipaddr", ipaddr);
				map.put("connection.ipport", ipport);
			}
			else
			{
				String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
				String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
				String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
				map.put("connection.serialport", serialport);
				map.put("connection.serialbaud", serialbaud);
				map.put("connection.mode", mode);
			}
			String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>");
			map.put("connection.checkstatus", status == null ? "false" : status);
		}
		return map;
	}

}

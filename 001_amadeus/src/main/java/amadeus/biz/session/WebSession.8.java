package amadeus.biz.session;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalAcfConnectionManager;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.printerstate.PrinterInfoStateObject;
import amadeus.branch.devices.printerstate.PrinterState;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public boolean deleteAcf(int nbr) {
        
        ApplicationContext appctx = getApplicationContext();
        try {
            AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
            if (acf == null) {
                return true;
            }
            @SuppressWarnings("unchecked")
            List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(acfinstances.id) FROM (Terminals terminals INNER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) INNER JOIN PrinterDevices printerdevices ON (printerdevices.acf_id = acfinstances.id) AND (printerdevices.organization_id = acfinstances.organization_id) WHERE ((terminals.acf_id = :id) OR (printerdevices.acf_id = :id)) AND (acfinstances.organization_id = :orgId)")
                              .setParameter("id", acf.getId())
                              .setParameter("orgId", appctx.getOrganizationId())
                              .list();
            if (!matches.isEmpty()) {
                // ACF has connected devices
                return false;
            }
            String name = acf.getGlobalAcf().getName();
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).delete(appctx, acf);
            appctx.getPersistencySession().commitTransaction();
            ((AuthenticationManager)ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).removeAcf(appctx.getOrganization(), name);
        }
        finally {
            closeApplicationContext(appctx);
        }
        return true;
    }
    
    @Override
    public void stopAcf(int nbr) {
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
        if ((acf == null) || (acf.getGlobalAcf() == null)) {
            closeApplicationContext(appctx);
            return;
        }
        ((GlobalAcfConnectionManager)ApplicationController.getInstance().getBusinessService(appctx, "GlobalAcfConnectionManager")).closeConnections(acf.getGlobalAcf());
        closeApplicationContext(appctx);
    }

    @Override
    public Map<String, Object> getPrinter(int nbr) {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
        PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
        Map<String, Object> map = mapPrinter(printer, printerinfo);
        closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getPrinters() {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
        for (PrinterDevice printer : printers) {
            PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, null);
            list.add(mapPrinter(printer, printerinfo));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }
    
    @Override
	public Date getBusinessDate(){
            ApplicationContext appctx = getApplicationContext();
            Date d = appctx.getOrganization().getBusinessDate();
            closeApplicationContext(appctx);
            return d;
	}
    
    @Override
	public List<Map<String, Object>> getPrintersWithStati(String businessdate) {
    	
    	if (!isLoggedIn()) {
    		return null;
    	}
    	SimpleDateFormat uiformat = new SimpleDateFormat("dd.MM.yyyy");
    	ApplicationContext appctx = getApplicationContext();
    	try {
    		Date date = null;
    		if (StringUtils.trimToNull(businessdate)!=null){
    			try {
					date = uiformat.parse(businessdate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
    		}
    		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    		PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
    		for (PrinterDevice printer : printers) {
    			PrinterInfoStateObject printerinfo = PrinterRuntimeInfoImpl.getInstance().getLastPrinterInfo(appctx, printer, date);
    			PrinterInfoStateObject[] pstati = PrinterRuntimeInfoImpl.getInstance().getPrinterInfo(appctx, printer, date);
    			SlipStateObject[] slipstate = SlipStateManagerImpl.getInstance().getAllSlipStatesFromDate(appctx, printer, date, 10);
    			list.add(mapPrinterwithInfo(printer, printerinfo, pstati, slipstate, date==null ? 
    					uiformat.format(appctx.getOrganization().getBusinessDate()) : businessdate));
    		}
    		Collections.sort(list, new NameComparator());
    		return list;
    	}
    	finally {
    		closeApplicationContext(appctx);
    	}
    }
    
    @Override
    public List<Map<String, Object>> getPrinters(String q) {
        
        if (!isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        @SuppressWarnings("unchecked")
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT printers.id FROM PrinterDevices printers WHERE (LOWER(printers.name) LIKE LOWER(:query)) AND printers.organization_id=:orgId")
                                               .setParameter("query", q)
                                               .setParameter("orgId", appctx.getOrganizationId())
                                               .list();
        PrinterDevice[] printers = (PrinterDevice[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
        for (PrinterDevice printer : printers) {
        	if (matches.contains(printer.getId())) {
        		list.add(mapPrinter(printer, null));
        	}
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }
    
    @Override
    public int isPrinterNumberAvailable(int printerNumber) {
        
        if (!isLoggedIn()) {
            return 0;
        }
        int proposedNumber = printerNumber;
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, printerNumber);
        if ((printer != null) || (printerNumber == 0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }
    
    @Override
    public boolean isPrinterNameAvailable(String printerName, int nbr) {
        
        if (!isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByName(appctx, printerName);
        closeApplicationContext(appctx);
        return printer == null || printer.getNumber() == nbr;
    }

    private Map<String, Object> mapPrinterwithInfo(PrinterDevice printer, PrinterInfoStateObject pinfolast, PrinterInfoStateObject[] allstates, SlipStateObject[] slipstates, String date) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	if (printer != null) {
    		map.put("number", String.valueOf(printer.getNumber()));
    		map.put("name", printer.getName());
    		map.put("active", printer.isActive()?"true":"false");
            map.put("description", printer.getDescription());
            boolean isonline = false;
            if (pinfolast!=null){
            	isonline = pinfolast.isOnline();
            }
            map.put("isonline", isonline?"true":"false" );
            if (printer.getImage() != null) {
                map.put("image", printer.getImage());
            }
            map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
            map.put("printertype.name", printer.getPrinterType().getName());
            map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
            map.put("acf.name", printer.getAcf().getName());
            map.put("acf.isonline", (printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false"));
            String config = printer.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");  
            if (type == null) {
            	type = StringUtils.substringBetween(config, "<type>", "</type>");  
            }
            if (type != null) {
            	map.put("connection.type", type.toLowerCase());
            }
            if ("ip".equals(map.get("connection.type"))) {
            	String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>"); 
            	String ipport = StringUtils.substringBetween(config, "<port>", "</port>"); 
            	map.put("connection.ipaddr", ipaddr);
            	map.put("connection.ipport", ipport);
            } else {
            	String serialport = StringUtils.substringBetween(config, "<name>", "</name>"); 
            	String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>"); 
            	String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>"); 
            	map.put("connection.serialport", serialport);
            	map.put("connection.serialbaud", serialbaud);
            	map.put("connection.mode", mode);
            }
            String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>"); 
            map.put("connection.checkstatus", (status == null) ? "false" : status);
            
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            List<Map<String, Object>> mapslipstati = new ArrayList<Map<String,Object>>();
            if(slipstates!= null && slipstates.length!=0){
            	map.put("hasslips", "true");
            }else{
            	map.put("hasslips", "false");
            }
            map.put("version", (printer.getDriverVersion() == null)?"veraltet":printer.getDriverVersion());
            for(SlipStateObject pslip:slipstates){
            	Map<String, Object> pmapslip = new HashMap<String, Object>();
            	pmapslip.put("slipid", pslip.getId());
            	pmapslip.put("zcount", pslip.getZcount());
            	pmapslip.put("status", pslip.getState());
            	pmapslip.put("systemnumber", pslip.getSytemnumber());
            	pmapslip.put("docnumber", pslip.getDocnumber());
            	pmapslip.put("isprinted", (pslip.getPrintDateTime()==null)?"false":"true");
            	pmapslip.put("sendtime", (pslip.getSendDateTime()==null)?"":sdf.format(pslip.getSendDateTime()));
            	pmapslip.put("printtime", (pslip.getPrintDateTime()==null)?"":sdf.format(pslip.getPrintDateTime()));
            	pmapslip.put("createtime", sdf.format(pslip.getCreatedatetime()));
            	pmapslip.put("lastchange", sdf.format(pslip.getLastChange()));
            	pmapslip.put("docname", pslip.getDocument().getName());
            	pmapslip.put("isarchive", (pslip.isFromActualZcount()==false)?"true":"false");
            	if (pslip.getTableHeader() == null) {
                      if (pslip.getTableHeaderArcive()==null){
                   	   pmapslip.put("table", "Bericht");
                      }else{
                   	   pmapslip.put("table", pslip.getTableHeaderArcive().getTableNumber());
                      }
            	} else {
            		pmapslip.put("table", pslip.getTableHeader().getTableNumber());
            	}
            	mapslipstati.add(pmapslip);
            }
            
            map.put("printer.slipstati", mapslipstati);
            
            List<Map<String, Object>> mapstati = new ArrayList<Map<String, Object>>();
            for (PrinterInfoStateObject pstat:allstates){
            	Map<String, Object> pstatus = new HashMap<String, Object>();
            	pstatus.put("status", (pstat.getState()==null)?"":pstat.getState().toString());
            	pstatus.put("isonline", pstat.isOnline()?"true":"false" );
            	pstatus.put("start", sdf.format(pstat.getStartDateTime()));
            	pstatus.put("end", (pstat.getEndDateTime()==null)?"":sdf.format(pstat.getEndDateTime()));
            	if(pstat.getEndDateTime()!=null){
            		long diff = pstat.getEndDateTime().getTime() - pstat.getStartDateTime().getTime();
            		long diffInDays = diff / 1000 / 86400;
            		long diffInHours = (diff / 1000 - diffInDays * 86400) / 3600;
            		long diffInMins = (diff / 1000 - diffInDays * 86400 - diffInHours * 3600) / 60;
            		long diffInSecs = diff / 1000 - diffInDays * 86400 - diffInHours * 3600 - diffInMins * 60;
            		String stimespan = String.format("%d d %02d:%02d:%02d", 
            				diffInDays>0?diffInDays:0,
            			    diffInHours>0?diffInHours:0,
            			    diffInMins>0?diffInMins:0,
            			    diffInSecs>0?diffInSecs:0
            			);
            		pstatus.put("timespan", stimespan);
            	} else {
            		pstatus.put("timespan", "");
            	}
            	mapstati.add(pstatus);
            }

            map.put("printer.stati", mapstati);
            
            map.put("datum", date); 
    	}
    	return map;
    	
    }

    
    private Map<String, Object> mapPrinter(PrinterDevice printer, PrinterInfoStateObject pinfolast) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (printer != null) {
            map.put("number", String.valueOf(printer.getNumber()));
            map.put("name", printer.getName());
            map.put("active", printer.isActive()?"true":"false");
            map.put("description", printer.getDescription());
            map.put("printergroup", printer.getPrintergroup());
            boolean isonline = false;
            if (pinfolast!=null){
            	isonline = pinfolast.isOnline();
            }
            map.put("isonline", isonline?"true":"false" );
            if (printer.getImage() != null) {
                map.put("image", printer.getImage());
            }
            map.put("printertype.number", String.valueOf(printer.getPrinterType().getNumber()));
            map.put("printertype.name", printer.getPrinterType().getName());
            map.put("acf.number", String.valueOf(printer.getAcf().getNumber()));
            map.put("acf.name", printer.getAcf().getName());
            map.put("acf.isonline", (printer.getAcf().getGlobalAcf().isOnline() ? "true" : "false"));
            String config = printer.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");  
            if (type == null) {
            	type = StringUtils.substringBetween(config, "<type>", "</type>");  
            }
            if (type != null) {
            	map.put("connection.type", type.toLowerCase());
            }
            if ("ip".equals(map.get("connection.type"))) {
            	String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>"); 
            	String ipport = StringUtils.substringBetween(config, "<port>", "</port>"); 
            	map.put("connection.ipaddr", ipaddr);
            	map.put("connection.ipport", ipport);
            } else {
            	String serialport = StringUtils.substringBetween(config, "<name>", "</name>"); 
            	String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>"); 
            	String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>"); 
            	map.put("connection.serialport", serialport);
            	map.put("connection.serialbaud", serialbaud);
            	map.put("connection.mode", mode);
            }
            String status = StringUtils.substringBetween(config, "<checkstatus>", "</checkstatus>"); 
            map.put("connection.checkstatus", (status == null) ? "false" : status);
        }
        return map;
    }
    
    @Override
    public Map<String, Object> makeNewPrinter() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }
    
    @Override
    public Map<String, Object> savePrinter(Map<String, Object> printer) {
        Map<String, Object> response = null;
        int oldnbr = (printer.get("oldnbr") != null) ? Integer.valueOf((String)printer.get("oldnbr")).intValue() : -1;
        ApplicationContext appctx = getApplicationContext();
        PrinterDevice prt = null;
        if (oldnbr == -1) {
            prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).newInstance(appctx);
        }
        else {
            prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, oldnbr);
        }
        if (prt != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String)printer.get("number")).intValue();
            }
            catch (NumberFormatException exc) {
                nbr = 0;
            }
            prt.setNumber(nbr);
            prt.setName((String)printer.get("name"));
            prt.setDescription((String)printer.get("description"));
            if (printer.get("image") != null) {
                if ("-1".equals(printer.get("image"))) {
                    prt.setImage(null);
                }
                else {
                    prt.setImage((String)printer.get("image"));
                }
            }
            boolean active = "true".equals(printer.get("active"));
            prt.setActive(active);
            if (!active) {
            	PrinterRuntimeInfoImpl.getInstance().setPrinterRuntimeInfoOnline(appctx, prt, false, PrinterState.INACTIVE);
            }
            int group;
            try {
                group = Integer.valueOf((String)printer.get("printergroup")).intValue();
            }
            catch (NumberFormatException exc) {
            	group = prt.getPrintergroup();
            }
            if (prt.getPrintergroup()!=group){
            	PrinterRuntimeInfoImpl.getInstance().changePrinterGroup(appctx, prt, group);
            }
            prt.setPrintergroup(group);
            Integer acf = 0;
			try {
				acf = Integer.valueOf((String)printer.get("acf"));
			} catch (NumberFormatException e){}
			AcfInstance a = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			prt.setAcf(a);
            Integer printerType = 0;
			try {
				printerType = Integer.valueOf((String)printer.get("printertype"));
			}catch (NumberFormatException e){}
            PrinterType pt = ((PrinterTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readByNumber(appctx, printerType);
            prt.setPrinterType(pt);
            StringBuilder config = new StringBuilder();
            config.append("<config>");
            String status = (String)printer.get("connection.checkstatus");
            if (status == null) {
            	status = "false";
            } else if ("on".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)) {
            	status = "true";
            }
            if ("IP".equalsIgnoreCase((String)printer.get("connection.type"))) {
            	config.append("<device type=\"IP\">");
            	config.append("<type>IP</type>");
            	config.append("<name>" + (String)printer.get("connection.ipaddr") + "</name>");
            	config.append("<port>" + (String)printer.get("connection.ipport") + "</port>");
            	config.append("<checkstatus>" + status + "</checkstatus>");
            	config.append("</device>");
            } else {
            	config.append("<device type=\"SERIAL\">");
            	config.append("<type>SERIAL</type>");
            	config.append("<name>" + (String)printer.get("connection.serialport") + "</name>");
            	config.append("<baud>" + (String)printer.get("connection.serialbaud") + "</baud>");
            	config.append("<dtr>" + (String)printer.get("connection.mode") + "</dtr>");
            	config.append("<checkstatus>" + status + "</checkstatus>");
            	config.append("</device>");
            }
            config.append("</config>");
            System.out.println("savePrinter " + prt.getName() + " " + status);
            prt.setInfrastructureConfig(config.toString());
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).save(appctx, prt);
            response = mapPrinter(prt, null);
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }
    
}

package amadeus.biz.session;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.Terminal;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.dao.OrganizationDao;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.common.impl.OrganizationProxy;
import amadeus.i18n.impl.I18nManagerImpl;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licensing.LicenceModule;
import amadeus.licensing.LicenceModuleManager;
import amadeus.types.printer.impl.PrinterTypeManagerImpl;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
	public String resetPastData() {
		
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
			closeApplicationContext(appctx);
			return "clean current first";
		}
	
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableDataArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TableHeaderArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SlipStateArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM PrinterRuntimeInfoArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Voucherslocal WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VoucherTransactions WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM VatChangeJournal WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SplitJournal WHERE  organization_id = " + appctx.getOrganizationId() + ";");
		
		appctx.getOrganization().setBusinessDate(new Date());
		appctx.getOrganization().setZCount(1);

		appctx.getPersistencySession().flush();
		
		appctx.getPersistencySession().save(appctx.getOrganization());
		
		appctx.getPersistencySession().flush();
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		
		return "okay";
	}
	

    @Override
	public String resetNumbers() {
		
		ApplicationContext appctx = getApplicationContext();
		appctx.getPersistencySession().beginTransaction();
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
			closeApplicationContext(appctx);
			return "clean current first";
		}
		
		if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
			closeApplicationContext(appctx);
			return "clean past first";
		}
		
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM DocumentRunningNumbers WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM DocumentRunningNumbersArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeReportingEntries WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM TimeReportingEntriesArchive WHERE organization_id = " + appctx.getOrganizationId() + ";");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM Replications WHERE organization_id = " + appctx.getOrganizationId() + " AND keyname='billnumber';");
		appctx.getPersistencySession().executeJdbcCommand("DELETE FROM CloseBusinessLog WHERE organization_id = " + appctx.getOrganizationId() + ";");
		
		appctx.getOrganization().setZCount(1);
		appctx.getOrganization().setBusinessDate(new Date());
		
		OrganizationDao.getInstance().save(appctx, appctx.getOrganization());
		
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		
		return "okay";
	}

    @Override
	public String resetArticles() {
		
		ApplicationContext appctx = getApplicationContext();
		try {
			appctx.getPersistencySession().beginTransaction();
			
			if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaders WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
				return "clean current first";
			}
			
			if ((Long)appctx.getPersistencySession().executeJdbcQueryArray("SELECT COUNT(id) FROM TableHeaderArchive WHERE organization_id=" + appctx.getOrganizationId() + ";").get(0).get(0) > 0) {
				return "clean past first";
			}

			appctx.getPersistencySession().executeJdbcCommand("DELETE FROM SalesArticles WHERE organization_id = " + appctx.getOrganizationId() + " AND id <> 0;");
			
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return "okay";
	}
	
	private void parseCommands(List<String> sequence, CommandSequence commandSequence)
			throws RecognitionException {
		
		for (int i = 0; i < sequence.size(); i++) {
			CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + ";");
			ASQLLexer lexer = new ASQLLexer(cs);
			CommonTokenStream	tokens = new CommonTokenStream();
			tokens.setTokenSource(lexer);
			ASQLParser parser = new ASQLParser(tokens);
			parser.asql();
			
			if (parser.getNumberOfSyntaxErrors() == 0) {
				Command cmd = CommandFactory.getInstance().getCommand(
						parser.getAction(),
						parser.getSubject(),
						parser.getId(),
						parser.getParams(),
						parser.getDeviceId(),
						parser.getXml());
				commandSequence.addCommand(cmd);
			}
		}
	}
	
    @Override
	public String testIpAddressAvailability(int terminalNbr, int printerNbr, int equipmentNbr, String ipAddress) {
		
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice)PrinterDeviceDao.getInstance().read(appctx, (Integer)printer.get(0));
			if (prt != null) {
				sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
			}
		}
		
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal)TerminalDao.getInstance().read(appctx, (Integer)terminal.get(0));
			if (trm != null) {
				sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
			}
		}
		
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + StringEscapeUtils.escapeSql(ipAddress) + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>IP</type>%'" +
				(equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer)device.get(0));
			if (dev != null) {
				sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	
    @Override
	public String testSerialPortAvailability(int terminalNbr, int printerNbr, int equipmentNbr, int portNumber) {
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		
		List<List<Object>> printers = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PrinterDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(printerNbr != -1 ? " AND number <> " + printerNbr : "") + ";");
		for (List<Object> printer : printers) {
			PrinterDevice prt = (PrinterDevice)PrinterDeviceDao.getInstance().read(appctx, (Integer)printer.get(0));
			if (prt != null) {
				sb.append("ACF " + prt.getAcf().getNumber() + ": " + prt.getAcf().getName() + " => PRT " + prt.getNumber() + ": " + prt.getName() + "\n");
			}
		}
		
		List<List<Object>> terminals = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(terminalNbr != -1 ? " AND number <> " + terminalNbr : "") + ";");
		for (List<Object> terminal : terminals) {
			Terminal trm = (Terminal)TerminalDao.getInstance().read(appctx, (Integer)terminal.get(0));
			if (trm != null) {
				sb.append("ACF " + trm.getAcf(appctx).getNumber() + ": " + trm.getAcf(appctx).getName() + " => TRM " + trm.getNumber() + ": " + trm.getName() + "\n");
			}
		}
		
		List<List<Object>> devices = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM PeripheralEquipmentDevices WHERE organization_id = " + appctx.getOrganizationId() +
				" AND infrastructure_config LIKE '%<name>" + portNumber + "</name>%'" +
				" AND infrastructure_config LIKE '%<type>SERIAL</type>%'" +
				(equipmentNbr != -1 ? " AND number <> " + equipmentNbr : "") + ";");
		for (List<Object> device : devices) {
			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice)PeripheralEquipmentDeviceDao.getInstance().read(appctx, (Integer)device.get(0));
			if (dev != null) {
				sb.append("ACF " + dev.getAcf().getNumber() + ": " + dev.getAcf().getName() + " => DEV " + dev.getNumber() + ": " + dev.getName() + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		return StringUtils.trimToEmpty(sb.toString());
	}
	
    @Override
	public String testReportNumber(int myDocNumber, String reportNumber, int printerTypeNumber) {
		ApplicationContext appctx = getApplicationContext();
		
		StringBuilder sb = new StringBuilder();
		int printerTypeId = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, printerTypeNumber).getId();
	
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(
				"SELECT id, number, name FROM Documents WHERE organization_id = " + appctx.getOrganizationId() +
				" AND number <> " + myDocNumber +
				" AND document_type = 'REPORT'" +
				" AND printertype_id = " + printerTypeId +
				" AND report_type = '" + StringEscapeUtils.escapeSql(reportNumber) + "';");
		if (!result.isEmpty()) {
			for (List<Object> item : result) {
				sb.append("REPORT " + item.get(1) + ": " + item.get(2) + "\n");
			}
		}
		
		closeApplicationContext(appctx);
		
		return StringUtils.trimToEmpty(sb.toString());
	}
    
    public AsqlSessionRemote getAsqlSession(int orgNumber) {
    		if (!Boolean.valueOf("")) {
    			AsqlSessionRemote asql = new AsqlSession();
    			asql.initialize(orgNumber);
    			return asql;
    		} else {
	        try {
	            Properties properties = new Properties();
	            properties.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.LocalInitialContextFactory");
	            InitialContext initialContext = new InitialContext(properties);
	
	            AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
	            asql.initialize(orgNumber);
	            return asql;
	        } catch (NamingException exc) {
	            exc.printStackTrace();
	            return null;
	        }
    		}
    }
    
	// Organization
	
	
    @Override
	public Map<String, Object> getOrganization(int nbr) {
    	
    	if (!isLoggedIn()) {
    		return null;
    	}
    	
		ApplicationContext appctx = getApplicationContext();
		Map<String, Object> org = mapOrganization(appctx, appctx.getOrganization());
		closeApplicationContext(appctx);
		return org;
	}
    
    private Map<String, Object> mapOrganization(Organization organization) {
    	Map<String, Object> o = new HashMap<>();
		
		o.put("number", String.valueOf(organization.getNumber()));
		o.put("customernumber", String.valueOf(organization.getNumber()));
		o.put("name", organization.getName());
		o.put("description", organization.getDescription());
		o.put("active", organization.isActive() ? "true" : "false");
		if (organization.getImage() != null)
			o.put("image", organization.getImage());
		o.put("ticket", makeTicket(organization.getId()));
		o.put("type", organization.getType());
		if (organization.getCode() != null) {
			o.put("code", organization.getCode());
		}
		o.put("online", organization.isOnlineLicence() ? "true" : "false");
		if (organization.getRemoteHost() != null) {
			o.put("remoteip", organization.getRemoteHost());
		}
		if (organization.getName1() != null) {
			o.put("name1", organization.getName1());
		}
		if (organization.getName2() != null) {
			o.put("name2", organization.getName2());
		}
		if (organization.getStreet1() != null) {
			o.put("street", organization.getStreet1());
		}
		if (organization.getStreet2() != null) {
			o.put("street2", organization.getStreet2());
		}
		if (organization.getZipCode() != null) {
			o.put("zipcode", organization.getZipCode());
		}
		if (organization.getTown() != null) {
			o.put("town", organization.getTown());
		}
		if (organization.getCountry() != null) {
			o.put("country", organization.getCountry());
		}
		if (organization.getEmail() != null) {
			o.put("email", organization.getEmail());
		}
		o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
		if (organization.getExpireDate() != null) {
			o.put("expiredate", organization.getExpireDate());
		}
		o.put("zcount", String.valueOf(organization.getZCount()));
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
		
		
		if (organization.getBusinessDate() != null) {
			o.put("businessdate", sdf.format(organization.getBusinessDate()));
		} else {
			o.put("businessdate", sdf.format(new Date()));
		}
		
    	return o;
    }
	
	
    private Map<String, Object> mapOrganization(ApplicationContext appctx, Organization organization) {

		appctx.getPersistencySession().refresh(organization);
    	
    	Map<String, Object> o = mapOrganization(organization);
    	
    	
		LicenceModule[] modules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
		List<Map<String, Object>> list = new ArrayList<>();
		for (LicenceModule module : modules) {
			Map<String, Object> m = new HashMap<>();
			m.put("category", module.getType().getDeviceCategory().name());
			m.put("serialnumber", module.getSerialNumber());
			m.put("name", module.getType().getName());
			m.put("number", String.valueOf(module.getType().getNumber()));
			list.add(m);
		}
		o.put("licencemodules", list);
		
		o.put("zcount", String.valueOf(organization.getZCount()));
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		
		
		if (organization.getBusinessDate() != null) {
			o.put("businessdate", sdf.format(organization.getBusinessDate()));
		} else {
			o.put("businessdate", sdf.format(new Date()));
		}
		
		
		String billAmount = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Billnumber Amount"));
		if (billAmount != null) {
			try {
				double amount = Double.valueOf(billAmount.replace(',', '.'));
				o.put("billamount", formatDouble(amount));
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String currency = I18nManagerImpl.getInstance().getMainCurrency(appctx).toString();
		if (currency != null) {
			try {
				o.put("currency", currency);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String currency2 = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "currency2"));
		if (currency2 != null && !currency2.equals(currency)) {
			try {
				o.put("currency2", currency2);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String factor = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "factor"));
		if (factor != null) {
			try {
				double factoramount = Double.valueOf(factor.replace(',', '.'));
				o.put("factor", formatDouble(factoramount));
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String round = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "round"));
		if (round != null) {
			try {
				o.put("round", round);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String language = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Main Language"));
		if (language != null) {
			try {
				o.put("language", language);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String hardwareFootprint = ClientLicenceManager.getInstance().generateHardwareFootprint();
		o.put("footprint", hardwareFootprint);
		
		o.put("ustid", StringUtils.trimToEmpty(organization.getUstId()));
		
		String sendmail = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Send Mail"));
		if (sendmail != null) {
			try {
				o.put("sendmail", sendmail);
			} catch (Exception e) {
				// Ignorieren
			}
		}
		
		String signature = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Signature"));
		if (signature == null)
			signature = "true";
		try {
			o.put("signature", signature);
		} catch (Exception e) {
			// Ignorieren
		}
		
		int docid = 0;
		try {
			docid = new Integer(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "PRINT BILL DAYEND"));
		} catch (NumberFormatException e) {
			docid = 0;
		}
		o.put("dayEndBill", docid + "");
		
		
		return o;
	}
	
	
	//Organizations
	
    
    @Override
	public List<Map<String, Object>> getChildOrganizations() {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
		for (Organization o : kids) {
			list.add(mapOrganization(o));
		}
		closeApplicationContext(appctx);
		return list;
	}
    
    
    @Override
	public List<Map<String, Object>> getChildOrganizations(String q) {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Organization> kids = OrganizationProxy.getChildOrganizations(appctx.getOrganization());
		for (Organization o : kids) {
			if (o.getName().toLowerCase().contains(q.toLowerCase())) {
				list.add(mapOrganization(o));
			}
		}
		closeApplicationContext(appctx);
		return list;
	}
}

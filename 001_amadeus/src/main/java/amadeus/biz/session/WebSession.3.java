package amadeus.biz.session;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalUser;
import amadeus.authentication.impl.AuthenticationManagerImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.Terminal;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.common.OrganizationType;
import amadeus.common.impl.AlterableDomainObject;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.common.impl.OrganizationImpl;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;
import amadeus.licensing.LicenceModule;
import amadeus.licensing.LicenceModuleManager;
import amadeus.permissions.Group;
import amadeus.permissions.User;
import amadeus.permissions.dao.GroupDao;
import amadeus.permissions.dao.UserDao;
import amadeus.permissions.impl.UserImpl;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.impl.TerminalTypeManagerImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
	
	@Override
	public List<Map<String, Object>> getAssociatedOrganizations(OrganizationType type) {
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (appctx.getOrganization().getType() == OrganizationType.BUSINESS || appctx.getOrganization().getType() == OrganizationType.HOLDING) {
			for (Organization o :  appctx.getOrganization().getAssociatedOrganizations()) {
				list.add(mapOrganization(o));
			}
		}
		closeApplicationContext(appctx);
		return list;
	}
	
	@Override
	public Map<String, Object> saveOrganization(Map<String, Object> organization) {
		Map<String, Object> response = null;
		int oldnbr = organization.get("oldnbr") != null ? Integer.valueOf((String) organization.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		try {
			Organization orga;
			if (oldnbr == -1) {
				orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).newInstance(appctx);
				int customerNumber = 0;
				try {
					customerNumber = Integer.valueOf((String) organization.get("customernumber"));
					((OrganizationImpl) orga).setNumber(customerNumber);
				} catch (Exception ee) {}
				int amadeusNumber = -1 * customerNumber;
				((AlterableDomainObject) orga).setOrganization(appctx.getOrganization());
				orga.setBusinessDate(new Date());
				if (customerNumber == 0 || amadeusNumber == 0) {
					return response;
				}
			} else {
				orga = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, oldnbr);
			}
			if (orga != null) {
				orga.setCloseOfBusinessActive(false);
				orga.setName((String) organization.get("name"));
				orga.setDescription((String) organization.get("description"));
				if (organization.get("image") != null) {
					if ("-1".equals(organization.get("image"))) {
						orga.setImage(null);
					} else {
						orga.setImage((String) organization.get("image"));
					}
				}
				orga.setActive("true".equals(organization.get("active")));

				if (orga.getPuName() == null) {
					((OrganizationImpl) orga).setPuName("amadeus_" + orga.getNumber());
				}
				if (organization.get("code") != null) {
					orga.setCode((String) organization.get("code"));
				}
				orga.setOnlineLicence("true".equals(organization.get("online")));
				if (organization.get("remoteip") != null) {
					orga.setRemoteHost((String) organization.get("remoteip"));
				}

				if (organization.get("name1") != null) {
					((OrganizationImpl) orga).setName1((String) organization.get("name1"));
				}
				if (organization.get("name2") != null) {
					((OrganizationImpl) orga).setName2((String) organization.get("name2"));
				}
				if (organization.get("street1") != null) {
					((OrganizationImpl) orga).setStreet1((String) organization.get("street1"));
				}
				if (organization.get("street2") != null) {
					((OrganizationImpl) orga).setStreet2((String) organization.get("street2"));
				}
				if (organization.get("zipcode") != null) {
					((OrganizationImpl) orga).setZipCode((String) organization.get("zipcode"));
				}
				if (organization.get("town") != null) {
					((OrganizationImpl) orga).setTown((String) organization.get("town"));
				}
				if (organization.get("country") != null) {
					((OrganizationImpl) orga).setCountry((String) organization.get("country"));
				}
				if (organization.get("email") != null) {
					((OrganizationImpl) orga).setEmail((String) organization.get("email"));
				}

				if (organization.get("expiredate") != null) {
					((OrganizationImpl) orga).setExpireDate((Date) organization.get("expiredate"));
				} else {
					((OrganizationImpl) orga).setExpireDate(null);
				}
				
				if (orga.getBusinessDate() == null) {
					orga.setBusinessDate(new Date());
				}

				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, orga);
				appctx.getPersistencySession().flush();
				if (organization.get("billamount") != null){
					try {
						double amount = Double.valueOf(((String)organization.get("billamount")).replace(',', '.'));
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Billnumber Amount", formatDouble(amount).replace(',', '.'));
					} catch (Exception ee){
					}
				}
				if (organization.get("currency") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Currency", (String)organization.get("currency"));
					} catch (Exception ee){
					}
				}
				if (organization.get("currency2") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "currency2", (String)organization.get("currency2"));
					} catch (Exception ee){
					}
				}
				if (organization.get("factor") != null){
					try {
						double factoramount = Double.valueOf(((String)organization.get("factor")).replace(',', '.'));
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "factor", formatDouble(factoramount).replace(',', '.'));
					} catch (Exception ee){
					}
				}
				if (organization.get("round") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "round", (String)organization.get("round"));
					} catch (Exception ee){
					}
				}
				if (organization.get("language") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Main Language", (String)organization.get("language"));
					} catch (Exception ee){
					}
				}
				if (organization.get("sendmail") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Send Mail", (String)organization.get("sendmail"));
					} catch (Exception ee){
					}
				}
				if (organization.get("signature") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "Signature", (String)organization.get("signature"));
					} catch (Exception ee){
					}
				}
				if (organization.get("dayEndBill") != null){
					try {
						MasterDataManagerImpl.getInstance().setMasterDataValue(appctx, "PRINT BILL DAYEND", (String)organization.get("dayEndBill"));
					} catch (Exception ee){
					}
				}
				orga.setUstId(StringUtils.trimToNull((String) organization.get("ustid")));
				if (organization.get("licencemodules") != null) {
					LicenceModule[] oldLicenceModules = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).getLicenceModules(appctx, appctx.getOrganization());
					List<LicenceModule> old = new ArrayList<LicenceModule>(Arrays.asList(oldLicenceModules));
					List<LicenceModule> oldClone = Arrays.asList(oldLicenceModules);
					if (StringUtils.trimToNull((String) organization.get("licencemodules")) != null) {
						// comma separated pairs of terminal type number and serial number
						String[] v = ((String) organization.get("licencemodules")).split(",");
						for (int i = 0; i < v.length; i+=2) {
							TerminalType type = TerminalTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf(v[i]));
							String serialNumber = (i+1) < v.length ? v[i+1] : "";
							if (type == null || serialNumber == null) {
								continue;
							}
							boolean found = false;
							for (LicenceModule lm : oldClone) {
								if (lm.getType().getNumber() == type.getNumber() && lm.getSerialNumber().equals(serialNumber)) {
									old.remove(lm);
									found = true;
									break;
								}
							}
							if (!found) {
								LicenceModule m = ((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).newLicenceModule(appctx, type);
								m.setSerialNumber(serialNumber);
								((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).saveLicenceModule(appctx, m);
							}
						}
					}
					for (LicenceModule lm : old) {
						((LicenceModuleManager) ApplicationController.getInstance().getBusinessService(appctx, "LicenceModuleManager")).deleteLicenceModule(appctx, lm);
					}
				}

				appctx.getPersistencySession().save(orga);
				appctx.getPersistencySession().commitTransaction();
				appctx.getPersistencySession().flush();
				
				System.out.println("USTID " + orga.getUstId());
				
				appctx.getPersistencySession().refresh(orga);

				response = mapOrganization(orga);
				System.out.println("USTID " + orga.getUstId());
				if (oldnbr == -1) {
					// insert all initial data for the new organization
					Properties sessionData = new Properties();
					sessionData.put("org_id", Integer.toString(orga.getId()));
					ApplicationContext appctx2 = ApplicationController.getInstance().createApplicationContext(sessionData);
					appctx2.getPersistencySession().beginTransaction();
					
					Group g = (Group) GroupDao.getInstance().newInstance(appctx2);
					g.setName("Administrator");
					g.setNumber(1);
					GroupDao.getInstance().save(appctx2, g);
					appctx2.getPersistencySession().flush();

					if (appctx.getUser() != null && appctx.getUser().getGlobalUser() != null){
						User u = (User) UserDao.getInstance().newInstance(appctx2);
						u.setName(appctx.getUser().getName());
						u.setNumber(1);
						u.setGroup(g);
						u.setUsername(appctx.getUser().getGlobalUser().getUsername());
						u.setPassword(appctx.getUser().getGlobalUser().getPassword());
						((UserImpl) u).setGlobalUser(appctx.getUser().getGlobalUser());
						UserDao.getInstance().save(appctx2, u);
						appctx2.getPersistencySession().flush();
					}

					if (StringUtils.trimToNull((String) organization.get("username")) != null) {
						AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx2, "AuthenticationManager");
						GlobalUser gu = am.insertGlobalUser(appctx2.getOrganization(), (String) organization.get("username"));
						gu.setPassword((String) organization.get("password"));
						am.updateGlobalUser(gu);

						User u = (User) UserDao.getInstance().newInstance(appctx2);
						u.setName((String) organization.get("username"));
						u.setNumber(2);
						u.setGroup(g);
						u.setUsername((String) organization.get("username"));
						u.setPassword((String) organization.get("password"));
						((UserImpl) u).setGlobalUser(gu);
						UserDao.getInstance().save(appctx2, u);
					}

					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Decimal Places", ".6");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Tax included", "true");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Dateformat", "dd.MM.yyyy");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Timeformat", "HH:mm:ss");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Floating Point", ".2");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Billnumber Amount", "150");
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Bewirtungstext", createBewirtungsText());
					MasterDataManagerImpl.getInstance().setMasterDataValue(appctx2, "Send Mail", "true");

					appctx2.getPersistencySession().commitTransaction();
					ApplicationController.getInstance().closeApplicationContext(appctx2);
				}
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean resetLicence() {
		ApplicationContext appctx = getApplicationContext();
		ClientLicenceManager.getInstance().setLicenceStatus(appctx.getOrganizationId(), LicenceStatus.NOTSET);
		ClientLicenceManager.getInstance().removeWatchlistedStart(appctx.getOrganizationId());
		ClientLicenceManager.getInstance().removeUntrustedCumulation(appctx.getOrganizationId());
		ClientLicenceManager.getInstance().removeRejectedStart(appctx.getOrganizationId());
		ClientLicenceManager.getInstance().removeUntrustedStart(appctx.getOrganizationId());
		ClientLicenceManager.getInstance().removeShadowLicence(appctx.getOrganizationId());
		ClientLicenceManager.getInstance().removeLicenceData(appctx.getOrganizationId());
		closeApplicationContext(appctx);
		return true;
	}

	@Override
	public LicenceStatus activateLicence() {
		ApplicationContext appctx = getApplicationContext();
		LicenceData data = LicenceManagerImpl.getInstance().getLicenceData(appctx);
		LicenceStatus licencestatus = ClientLicenceManager.getInstance().verifyLicence(appctx.getOrganization().getNumber(), data, appctx.getOrganization().getCode());
		closeApplicationContext(appctx);
		return licencestatus;
	}

	@Override
	public LicenceStatus getLicenceStatus() {
		ApplicationContext appctx = getApplicationContext();
		LicenceStatus licencestatus = ClientLicenceManager.getInstance().getLicenceStatus(appctx.getOrganizationId());
		closeApplicationContext(appctx);
		return licencestatus;
	}

	@Override
	public String getLicenceMessage() {
		ApplicationContext appctx = getApplicationContext();
		String message = ClientLicenceManager.getInstance().getLastLicenceInfo(appctx.getOrganizationId());
		closeApplicationContext(appctx);
		return message;
	}

	private String createBewirtungsText(){
		StringBuilder bewirtungstext = new StringBuilder();
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("text,Bewirtungsaufwand-Angaben,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("text,(Par. 4 Abs.5 Ziff.2 EstG),left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("text,Bewirtete Personen:,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("text,Anlaß der Bewirtung:,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("text,Höhe der Aufwendungen:,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("text,In anderen Fällen:,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("text,Ort/Datum/Unterschrift:,left,left,,*,n,n,n,n,0\r\n");
		bewirtungstext.append("nl\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("line,.\r\n");
		bewirtungstext.append("nl\r\n");

		return bewirtungstext.toString();
	}

	@Override
	public int isOrganizationNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);

		if (organization != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public int isOrganizationIdAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, number);

		if (organization != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).getNextAvailableId(appctx);
		}

		closeApplicationContext(appctx);
		return proposedNumber;
	}

	/**
	 * Tests whether the organization name is free or already belongs to the
	 * organization with the given number.
	 */
	@Override
	public boolean isOrganizationNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		Organization organization = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByName(appctx, name);

		closeApplicationContext(appctx);
		return organization == null || organization.getNumber() == myNbr;
	}

	@Override
	public boolean isGlobalUserNameAvailable(String username) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext appctx = getApplicationContext();

		GlobalUser user = AuthenticationManagerImpl.getInstance().getUser(username);

		closeApplicationContext(appctx);
		return user == null;
	}

	@Override
	public Map<String, Object> makeNewOrganization() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isOrganizationNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteOrganization(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		Organization obj = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, nbr);
		if (obj == null) {
			closeApplicationContext(appctx);
			return true;
		}
		obj.setActive(false);
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).save(appctx, obj);
		appctx.getPersistencySession().commitTransaction();
		closeApplicationContext(appctx);
		return true;
	}
	public void update(){
		
	}
	@Override
	public Map<String, Object> getTerminal(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
		Map<String, Object> t;
		if(terminal.getTerminalType().isTerminal())
		{
			t = mapTerminal(appctx, terminal);
		}
		else
		{
			t = new HashMap<String, Object>();
		}
		closeApplicationContext(appctx);
		return t;
	}

	@Override
	public List<Map<String, Object>> getTerminals() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();
		for (Terminal terminal : (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null)) {
			if(terminal.getTerminalType().isTerminal())
			{
				ts.add(mapTerminal(appctx, terminal));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(ts, new NameComparator());
		return ts;
	}
}

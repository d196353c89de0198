package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.article.Colour;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.printerstate.PrinterState;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public Map<String, Object> makeNewPrinter(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> savePrinter(Map<String, Object> printer){
		Map<String, Object> response = null;

		int oldnbr = (printer.get("oldnbr") != null ? Integer.valueOf((String) printer.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();
		PrinterDevice prt;
		if(oldnbr==-1){
			prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).newInstance(appctx);
		}else{
			prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, oldnbr);
		}
		if(prt != null){
			int nbr;
			try{
				nbr = Integer.valueOf((String) printer.get("number"));
			}catch(NumberFormatException exc){
				nbr = 0;
			}
			prt.setNumber(nbr);
			prt.setName((String) printer.get("name"));
			prt.setDescription((String) printer.get("description"));
			if(printer.get("image") != null){
				if("-1".equals(printer.get("image"))){
					prt.setImage(null);
				}else{
					prt.setImage((String) printer.get("image"));
				}
			}

			boolean active = "true".equals(printer.get("active"));
			prt.setActive(active);
			if(!active){
				PrinterRuntimeInfoImpl.getInstance().setPrinterRuntimeInfoOnline(appctx, prt, false,
						PrinterState.INACTIVE);
			}

			int group;
			try{
				group = Integer.valueOf((String) printer.get("printergroup"));
			}catch(NumberFormatException exc){
				group = prt.getPrintergroup();
			}
			if(prt.getPrintergroup() != group){
				PrinterRuntimeInfoImpl.getInstance().changePrinterGroup(appctx, prt, group);
			}
			prt.setPrintergroup(group);

			Integer acf = 0;
			try{
				acf = Integer.valueOf((String) printer.get("acf"));
			}catch(NumberFormatException e){
			}
			AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			prt.setAcf(a);

			Integer printerType = 0;
			try{
				printerType = Integer.valueOf((String) printer.get("printertype"));
			}catch(NumberFormatException e){
			}
			PrinterType pt = ((PrinterTypeManager) ApplicationController.getInstance().getBusinessService(appctx,
					"PrinterTypeManager")).readByNumber(appctx, printerType);
			prt.setPrinterType(pt);

			StringBuilder config = new StringBuilder();
			config.append("<config>");
			String status = (String) printer.get("connection.checkstatus");
			if(status == null){
				status = "false";
			}else if("on".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)){
				status = "true";
			}
			if("IP".equalsIgnoreCase((String) printer.get("connection.type"))){
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String) printer.get("connection.ipaddr") + "</name>");
				config.append("<port>" + (String) printer.get("connection.ipport") + "</port>");
				config.append("<checkstatus>" + status + "</checkstatus>");
				config.append("</device>");
			}else{
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String) printer.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String) printer.get("connection.serialbaud") + "</baud>");
				config.append("<dtr>" + (String) printer.get("connection.mode") + "</dtr>");
				config.append("<checkstatus>" + status + "</checkstatus>");
				config.append("</device>");
			}
			config.append("</config>");
			System.out.println("savePrinter " + prt.getName() + " " + status);
			prt.setInfrastructureConfig(config.toString());

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).save(appctx, prt);
			response = mapPrinter(prt, null);
			appctx.getPersistencySession().commitTransaction();

		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deletePrinter(int nbr){
		ApplicationContext appctx = getApplicationContext();
		try{
			PrinterDevice printer = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
			if(printer == null){
				return true;
			}

			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx
					.getPersistencySession()
					.createNativeQuery(
							"SELECT documents.id FROM Documents documents " + "WHERE (documents.printer_id = :prtId) "
									+ "AND (documents.organization_id = :orgId)").setParameter("prtId",
							printer.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if(!matches.isEmpty()){
				return false;
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "PrinterDeviceDao")).delete(appctx, printer);
			appctx.getPersistencySession().commitTransaction();

		}finally{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getMecCode(int nbr){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapMecCode(meccode);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getMecCodes(int parent){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		MecCode[] meccodes = (MecCode[]) (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(parent == -1 || meccode.getGroup().getNumber() == parent){
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public DomainObjectOverview getMecCodeOverview(){
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}

	@Override
	public DomainObjectOverview getMecCodeOverview(String query){
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT meccodes.id FROM MecCodes meccodes JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) "
								+ "WHERE meccodes.organization_id = :orgId "
								+ "AND (meccodes.name LIKE :query OR meccodegroups.name LIKE :groupQuery)")
				.setParameter("orgId", appctx.getOrganizationId()).setParameter("query", query)
				.setParameter("groupQuery", query).list();
		MecCode[] meccodes = (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(matches.contains(meccode.getId())){
				o.add(new DomainObjectOverview.Entry(meccode.getId(), meccode.getNumber(), meccode.getName()));
			}
		}
		closeApplicationContext(appctx);
		return o;
	}

	@Override
	public List<Map<String, Object>> getMecCodes(String q, int parent){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT meccodes.id FROM MecCodes meccodes "
								+ "WHERE (LOWER(meccodes.name) LIKE LOWER(:query)) "
								+ "AND meccodes.organization_id=:orgId").setParameter("query", q).setParameter(
						"orgId", appctx.getOrganizationId()).list();

		MecCode[] meccodes = (MecCode[]) (MecCode[]) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "MecCodeDao")).readAll(appctx, null);
		for(MecCode meccode: meccodes){
			if(matches.contains(meccode.getId())){
				if(parent == -1 || (meccode.getGroup().getNumber() == parent)){
					list.add(mapMecCode(meccode));
				}
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isMecCodeNumberAvailable(int meccodeNumber){
		if(!isLoggedIn()){
			return 0;
		}
		int proposedNumber = meccodeNumber;
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).readByNumber(appctx, meccodeNumber);
		if(meccode != null || meccodeNumber == 0){
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "MecCodeDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isMecCodeNameAvailable(String meccodeName, int nbr){
		if(!isLoggedIn()){
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
				"MecCodeDao")).readByName(appctx, meccodeName);
		closeApplicationContext(appctx);
		return (meccode == null || meccode.getNumber() == nbr);
	}

	private Map<String, Object> mapMecCode(MecCode meccode){
		Map<String, Object> map = new HashMap<String, Object>();
		if(meccode != null){
			map.put("number", String.valueOf(meccode.getNumber()));
			map.put("name", meccode.getName());
			map.put("active", (meccode.isActive() ? "true" : "false"));
			map.put("description", meccode.getDescription());
			if(meccode.getImage() != null){
				map.put("image", meccode.getImage());
			}
			map.put("visible", meccode.isVisible() ? "true" : "false");
			if(meccode.getGroup() != null){
				map.put("meccodegroup.number", String.valueOf(meccode.getGroup().getNumber()));
				map.put("meccodegroup.name", meccode.getGroup().getName());
			}
			map.put("colour", meccode.getColour().toString());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewMecCode(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMecCode(Map<String, Object> meccode){
		Map<String, Object> response = null;

		int oldnbr = (meccode.get("oldnbr") != null ? Integer.valueOf((String) meccode.get("oldnbr")) : -1);

		ApplicationContext appctx = getApplicationContext();
		try{
			MecCode mec;
			if(oldnbr == -1){
				mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "MecCodeDao")).newInstance(appctx);
			}
			else{
				mec = (MecCode) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
						"MecCodeDao")).readByNumber(appctx, oldnbr);
			}
			if(mec != null){
				int nbr;
				try{
					nbr = Integer.valueOf((String) meccode.get("number"));
				}catch(NumberFormatException exc){
					nbr = 0;
				}
				mec.setNumber(nbr);
				mec.setName((String) meccode.get("name"));
				mec.setDescription((String) meccode.get("description"));
				if(meccode.get("image") != null){
					if("-1".equals(meccode.get("image"))){
						mec.setImage(null);
					}else{
						mec.setImage((String) meccode.get("image"));
					}
				}
				mec.setActive("true".equals(meccode.get("active")));
				mec.setVisible("true".equals(meccode.get("visible")));
				mec.setColour(meccode.get("colour") == null ? Colour.NOTSET : Colour.valueOf("" + meccode.get("colour")));
				try{
					MecCodeGroup group = (MecCodeGroup) ((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx,
							Integer.valueOf((String) meccode.get("meccodegroup")));
					mec.setGroup(group);
				}catch(NumberFormatException exc){
					return response;
				}catch(NullPointerException exc){
					return response;
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "MecCodeDao")).save(appctx, mec);
				response = mapMecCode(mec);
				appctx.getPersistencySession().commitTransaction();
			}
		}finally{
			closeApplicationContext(appctx);
		}
		return response;
	}

	@Override
	public boolean deleteMecCode(int nbr){
		ApplicationContext appctx = getApplicationContext();
		try{
			MecCode meccode = (MecCode) ((DataAccessObject) ApplicationController.getInstance()
					.getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
			if(meccode == null){
				return true;
			}

			List<Integer> matches = appctx
					.getPersistencySession()
					.createNativeQuery(
							"SELECT meccodes.id FROM SalesArticles salesarticles INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id) "
									+ "WHERE (salesarticles.meccode_id = :mecId) "
									+ "AND (meccodes.organization_id = :orgId)").setParameter("mecId",
							meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if(matches.isEmpty()){
				matches = appctx
						.getPersistencySession()
						.createNativeQuery(
								"SELECT meccodes.id FROM MecCodes_SalesArticles meccodes_salesarticles INNER JOIN MecCodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id) "
										+ "WHERE (meccodes_salesarticles.meccodes_id = :mecId) "
										+ "AND (meccodes.organization_id = :orgId)").setParameter("mecId",
								meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if(! ( (!matches.isEmpty()))){

				if(meccode.getId() != 0){
					appctx.getPersistencySession().beginTransaction();
					((DataAccessObject) ApplicationController.getInstance()
							.getBusinessService(appctx, "MecCodeDao")).delete(appctx, meccode);
					appctx.getPersistencySession().commitTransaction();
				}
			}else{
				return false;
			}
		}finally{
			closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getGrossCategory(int nbr){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grossCategory = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapGrossCategory(grossCategory);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		GrossCategory[] grossCategories = (GrossCategory[]) (GrossCategory[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx, null);
		for(GrossCategory grossCategory: grossCategories){
			list.add(mapGrossCategory(grossCategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(String q){
		if(!isLoggedIn()){
			return null;
		}
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx
				.getPersistencySession()
				.createNativeQuery(
						"SELECT grosscategories.id FROM GrossCategories grosscategories "
								+ "WHERE (LOWER(grosscategories.name) LIKE LOWER(:query)) "
								+ "AND grosscategories.organization_id=:orgId").setParameter("query", q).setParameter(
						"orgId", appctx.getOrganizationId()).list();

		GrossCategory[] grosscategories = (GrossCategory[]) (GrossCategory[]) ((DataAccessObject) ApplicationController
				.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx, null);
		for(GrossCategory grosscategory: grosscategories){
			if(matches.contains(grosscategory.getId())){
				list.add(mapGrossCategory(grosscategory));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isGrossCategoryNumberAvailable(int grosscategoryNumber){
		if(!isLoggedIn()){
			return 0;
		}
		int proposedNumber = grosscategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		GrossCategory category = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, grosscategoryNumber);
		if(category != null){
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx,
					"GrossCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isGrossCategoryNameAvailable(String grosscategoryName, int nbr){
		if(!isLoggedIn()){
			return false;
		}
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscategory = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance()
				.getBusinessService(appctx, "GrossCategoryDao")).readByName(appctx, grosscategoryName);
		closeApplicationContext(appctx);
		return (grosscategory == null || grosscategory.getNumber() == nbr);
	}

	private Map<String, Object> mapGrossCategory(GrossCategory grossCategory){
		Map<String, Object> map = new HashMap<String, Object>();
		if(grossCategory != null){
			map.put("number", String.valueOf(grossCategory.getNumber()));
			map.put("name", grossCategory.getName());
			map.put("description", grossCategory.getDescription());
			map.put("active", (grossCategory.isActive() ? "true" : "false"));
			if(grossCategory.getImage() != null){
				map.put("image", grossCategory.getImage());
			}
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewGrossCategory(){
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isGrossCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

}

package amadeus.biz.session;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACX;
import amadeus.biz.interpreter.impl.finance.voucher.impl.MACXServerImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceType;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.article.FiscalClass;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * Klasse: WebSession
 */
public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{
	
	// -----------------------------------------------------------------------------------------------------------------
	//	Article Management

	//	Deletes a FiscalClass unless sales articles still refer to it

	@Override
	public boolean deleteFiscalClass(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try
		{
			FiscalClass vat = (FiscalClass)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).readByNumber(appctx,nbr);
			if(vat==null)
				return true;
			List<Integer> matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FiscalClasses.id FROM SalesArticles salesarticles INNER JOIN FiscalClasses FiscalClasses ON (salesarticles.organization_id = FiscalClasses.organization_id) AND (salesarticles.FiscalClass_id = FiscalClasses.id) WHERE (salesarticles.FiscalClass_id = :mcId) AND (FiscalClasses.organization_id = :orgId)")
					.setParameter("mcId", vat.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();

			if(matches.isEmpty())
			{
				matches = appctx.getPersistencySession()
					.createNativeQuery("SELECT FiscalClasses.id FROM FiscalClasses_SalesArticles FiscalClasses_salesarticles INNER JOIN FiscalClasses FiscalClasses ON (FiscalClasses_salesarticles.organization_id = FiscalClasses.organization_id) AND (FiscalClasses_salesarticles.FiscalClasses_id = FiscalClasses.id) WHERE (FiscalClasses_salesarticles.FiscalClasses_id = :mcId) AND (FiscalClasses.organization_id = :orgId)")
					.setParameter("mcId", vat.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			}
			if(!matches.isEmpty())
				return false;
			
			if(vat.getId()!=0)
			{
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FiscalClassDao")).delete(appctx,vat);
				appctx.getPersistencySession().commitTransaction();
			}
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	
	//	Reads a FinancialServiceProvider from the persistency

	@Override
	public Map<String,Object> getFinancialServiceProvider(int nbr)
	{
		if(!isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapFinancialServiceProvider(fincat);
		closeApplicationContext(appctx);
		return map;
	}
	

	//	Gets all available FinancialServiceProviders from persistency, including the one with number 0

	@Override
	public List<Map<String,Object>>  getFinancialServiceProviders()
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		FinancialServiceProvider fsp = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, 0);
		if(fsp!=null)
			list.add(mapFinancialServiceProvider(fsp));

		FinancialServiceProvider[] fiscalclasses = (FinancialServiceProvider[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readAll(appctx,null);
		for(FinancialServiceProvider fincat:fiscalclasses)
			list.add(mapFinancialServiceProvider(fincat));
		
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>>  getFinancialServiceProviders(String q)
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT id FROM FinancialServiceProviders WHERE (LOWER(name) LIKE LOWER(:query)) AND organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		FinancialServiceProvider[] fiscalclasses = (FinancialServiceProvider[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readAll(appctx,null);
		for(FinancialServiceProvider fincat:fiscalclasses)
		{
			if(matches.contains(fincat.getId()))
				list.add(mapFinancialServiceProvider(fincat));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	//	Checks whether a FinancialServiceProvider Number is available

	@Override
	public int isFinancialServiceProviderNumberAvailable(int fincatNumber)
	{
		if(!isLoggedIn())
			return 0;

		int proposedNumber = fincatNumber;
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, fincatNumber);
		if(fincat!=null || fincatNumber==0)
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).getNextAvailableNumber(appctx);
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	

	//	Checks whether a FinancialServiceProvider Name is available

	@Override
	public boolean isFinancialServiceProviderNameAvailable(String fincatName, int nbr)
	{
		if(!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByName(appctx, fincatName);
		closeApplicationContext(appctx);
		return fincat == null || fincat.getNumber()==nbr;
	}
	

	private Map<String,Object> mapFinancialServiceProvider(FinancialServiceProvider fincat)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		if(fincat!=null)
		{
			map.put("number", String.valueOf(fincat.getNumber()));
			map.put("name", fincat.getName());
			map.put("description", fincat.getDescription());
			map.put("active", fincat.isActive() ? "true" : "false");
			if(fincat.getImage()!=null)
				map.put("image", fincat.getImage());
			if(fincat.getType()!=null)
				map.put("type", fincat.getType().name());

			if(fincat.getType()!=null && (fincat.getType()==FinancialServiceProviderType.VOUCHER || fincat.getType()==FinancialServiceProviderType.VOUCHERLOCAL)) {
				ApplicationContext appctx = getApplicationContext();
				ServiceProvider fsp = FinanceCoordinator.getInstance().getServiceProvider(appctx, fincat);
				Voucher v = (Voucher)fsp;
				if(v != null) {
					map.put("status", v.getStatus());
				}				
				closeApplicationContext(appctx);
			}
					
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.VOUCHER)
			{
				Map<String,String> params = fincat.getParams();
				map.put("user", params.get("user"));
				map.put("passwort", params.get("passwort"));
				map.put("storenumber", params.get("storenumber"));
				map.put("urlvoucher", params.get("urlvoucher"));
				map.put("vtype", params.get("vtype"));
				map.put("vatnumber", params.get("vatnumber"));
			}
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.VOUCHERLOCAL)
			{
				Map<String,String> params = fincat.getParams();
				map.put("negative_amount", params.get("negative_amount"));
				map.put("only_numbers", params.get("only_numbers"));
				map.put("countdigit", params.get("countdigit"));
				map.put("precode", params.get("precode"));
				map.put("vatnumber", params.get("vatnumber"));
			}
			if(fincat.getType()!=null && fincat.getType()==FinancialServiceProviderType.MACX )
			{
				Map<String,String> params = fincat.getParams();
				map.put("user", params.get("user"));
				map.put("urlvoucher", params.get("urlvoucher"));
				map.put("sourceId", params.get("sourceId"));
				map.put("storenumber", params.get("storenumber"));
				map.put("nameSys", params.get("nameSys"));
				map.put("serverPort", params.get("serverPort"));
				map.put("tipNumber", params.get("tipNumber"));
			}
			if(fincat.getType()!=null && fincat.getType() == FinancialServiceProviderType.ELPAY){
				Map<String,String> par = fincat.getParams();
				String count = par.get("count");
				String timeout = par.get("timeout");
				map.put("timeout", (timeout==null) ? "20" : timeout );
				if(StringUtils.trimToNull(count)!=null) {
					int anzahl = new Integer(count);
					List<Map<String,Object>> mappings = new ArrayList<Map<String,Object>>();
					map.put("mappings", mappings);
					for(int i=1;i<=anzahl;i++) {
						Map<String, Object> mapping = new HashMap<String,Object>();
						mappings.add(mapping);
						mapping.put("name", par.get("name_"+i));
						mapping.put("ip", par.get("ip_"+i));
						mapping.put("port", par.get("port_"+i));
					}
				}
			}
		}
		return map;
	}
	

	//	Creates the default values for a new FinancialServiceProvider

	@Override
	public Map<String,Object> makeNewFinancialServiceProvider()
	{
		Map<String,Object> response = new HashMap<String,Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isFinancialServiceProviderNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}
	
	

	//	save FinancialServiceProvider

	@Override
	public Map<String,Object> saveFinancialServiceProvider(Map<String,Object> fincat)
	{
		Map<String,Object> response = null;
		
		int oldnbr = fincat.get("oldnbr")!=null ? Integer.valueOf((String)fincat.get("oldnbr")): -1;
		
		ApplicationContext appctx = getApplicationContext();
		FinancialServiceProvider mc;
		if(oldnbr==-1)
			mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).newInstance(appctx);
		else
			mc = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, oldnbr);
		if(mc != null)
		{
			int nbr;
			try{ nbr = Integer.valueOf((String)fincat.get("number")); }
			catch(NumberFormatException exc){ nbr = 0; }
			mc.setNumber(nbr);
			mc.setName((String)fincat.get("name"));
			mc.setDescription((String)fincat.get("description"));
			if(fincat.get("image")!=null) { 
				if("-1".equals(fincat.get("image"))) {
					mc.setImage(null);
				}
				else {
					mc.setImage((String)fincat.get("image"));
				}
			}
			mc.setActive("true".equals(fincat.get("active")));
			
			FinancialServiceProviderType type;
			try{ type = FinancialServiceProviderType.valueOf((String)fincat.get("type")); }
			catch(Exception exc){ type =FinancialServiceProviderType.APOS; }
			mc.setType(type);
			
			switch(type)
			{
				case VOUCHER:
				{
					VoucherOnline.VoucherType oldtype = null;
					try {
						oldtype = VoucherOnline.VoucherType.valueOf((String) mc.getParams().get("vtype"));
					}catch(Exception e) { }
					
					VoucherOnline.VoucherType newtype = null;
					try {
						newtype = VoucherOnline.VoucherType.valueOf((String) fincat.get("vtype"));
					}catch(Exception e) { e.printStackTrace();}
					
					if(oldtype != newtype && oldtype != null) {
						VoucherOnline vold = (VoucherOnline)FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
						vold.closeTimer();											
					}
					
					mc.getParams().put("user", ""+fincat.get("user"));
					mc.getParams().put("passwort", ""+fincat.get("passwort"));
					mc.getParams().put("storenumber", ""+fincat.get("storenumber"));
					mc.getParams().put("urlvoucher", ""+fincat.get("urlvoucher"));
					mc.getParams().put("vtype", ""+fincat.get("vtype"));
					if(newtype == VoucherOnline.VoucherType.GASTROTOKEN) {
						mc.getParams().put("vatnumber", ""+fincat.get("vatnumber"));
					}
					
					VoucherOnline voucher = (VoucherOnline) FinanceCoordinator.getInstance().getServiceProvider(appctx, mc);
					if(mc.isActive()) {
						voucher.startTimer(appctx, mc, ""+fincat.get("user"), ""+fincat.get("passwort"),
							""+fincat.get("storenumber"), ""+fincat.get("urlvoucher"));
					}
					else {
						voucher.closeTimer();
					}
					break;
				}
				case VOUCHERLOCAL:
				{	
					mc.getParams().put("negative_amount", ""+fincat.get("negative_amount"));
					mc.getParams().put("only_numbers", ""+fincat.get("only_numbers"));
					mc.getParams().put("countdigit", ""+fincat.get("countdigit"));
					mc.getParams().put("precode", ""+fincat.get("precode"));
					mc.getParams().put("vatnumber", ""+fincat.get("vatnumber"));
					break;
				}	
				case MACX:
				{
					mc.getParams().put("user", ""+fincat.get("user"));
					mc.getParams().put("urlvoucher", ""+fincat.get("urlvoucher"));
					mc.getParams().put("sourceId", ""+fincat.get("sourceId"));
					mc.getParams().put("storenumber", ""+fincat.get("storenumber"));
					mc.getParams().put("nameSys", ""+fincat.get("nameSys"));
					mc.getParams().put("serverPort", ""+fincat.get("serverPort"));	
					mc.getParams().put("tipNumber", ""+fincat.get("tipNumber"));
					if(!mc.isActive()) {
						MACX.getInstance().closeTimer();
						MACXServerImpl.getInstance().stopListening();
					}
					else if(!MACXServerImpl.getInstance().isRunning()) {
						MACXServerImpl.getInstance().setApplicationContext(appctx);
						MACXServerImpl.getInstance().start();						
					}
					break;
				}
				case ELPAY:
				{
					// one terminal per line as "name,ip,port", optionally a line "timeout=..."
					String mappings = (String) fincat.get("mappings");
					String[] elpaymaps = StringUtils.split(mappings, "\r\n");
					int containstimeout = 0;
					if(mappings.contains("timeout=")) {
						containstimeout = 1;
					}
					
					mc.getParams().clear();
					mc.getParams().put("count", ""+(elpaymaps.length-containstimeout));
					int j=0;
					for(String k : elpaymaps) {
						if(k.startsWith("timeout=")) {
							String t = StringUtils.substringAfter(k, "timeout=");
							mc.getParams().put("timeout", t);
						}
						else
						{
							String[] val1 = StringUtils.splitByWholeSeparatorPreserveAllTokens(k,",");
							if(val1.length>=3) {
								mc.getParams().put("name_"+(j+1), val1[0]);
								mc.getParams().put("ip_"+(j+1), val1[1]);
								mc.getParams().put("port_"+(j+1), val1[2]);
								j++;
							}
						}
					}
					ElPay elpay = (ElPay)ElPay.getInstance();
					elpay.setTerminals(mc.getParams());
					break;
				}
				default:
					break;
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).save(appctx,mc);
			response = mapFinancialServiceProvider(mc);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	

	//	delete FinancialServiceProvider, unless a FinanceType still uses it

	@Override
	@SuppressWarnings("unchecked")
	public boolean deleteFinancialServiceProvider(int nbr)
	{
		ApplicationContext appctx = getApplicationContext();
		try{
			FinancialServiceProvider fincat = (FinancialServiceProvider) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).readByNumber(appctx, nbr);
			if(fincat==null)
				return true;
			
			List<Integer> matches = new ArrayList<Integer>();
			if(matches.isEmpty())
			{
				FinanceType[] fintypes = (FinanceType[]) FinanceTypeDao.getInstance().readAll(appctx, null);
				for(FinanceType f:fintypes)
				{
					Collection<FinancialServiceProvider> sps = f.getFinancialserviceProviders();
					for(FinancialServiceProvider s:sps)
					{
						if(s.getNumber()==nbr)
						{
							return false;
						}
					}
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinancialServiceProviderDao")).delete(appctx,fincat);
				appctx.getPersistencySession().commitTransaction();
			}
			else
				return false;
		}
		finally
		{
			closeApplicationContext(appctx);
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------
	//	FinanceCategory

	
	@Override
	public Map<String,Object> getFinanceCategory(int nbr)
	{
		if(!isLoggedIn())
			return null;
		
		ApplicationContext appctx = getApplicationContext();
		FinanceCategory fincat = (FinanceCategory) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readByNumber(appctx, nbr);
		Map<String,Object> map = mapFinanceCategory(fincat);
		closeApplicationContext(appctx);
		return map;
	}
	

	@Override
	public List<Map<String,Object>>  getFinanceCategories()
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx,null);
		for(FinanceCategory fincat:fiscalclasses)
			list.add(mapFinanceCategory(fincat));
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>>  getFinanceCategories(String q)
	{
		if(!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT FinanceCategoryes.id FROM FinanceCategoryes FinanceCategoryes WHERE (LOWER(FinanceCategoryes.name) LIKE LOWER(:query)) AND FinanceCategoryes.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		FinanceCategory[] fiscalclasses = (FinanceCategory[]) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceCategoryDao")).readAll(appctx,null);
		for(FinanceCategory fincat:fiscalclasses)
		{
			if(matches.contains(fincat.getId()))
				list.add(mapFinanceCategory(fincat));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
}

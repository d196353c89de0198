package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.teams.WaiterTeam;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.srs.Report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public List<Map<String, Object>> getCancellationReasons(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
				"SELECT cancellationreasons.id FROM CancellationReasons cancellationreasons " +			
				"WHERE (LOWER(cancellationreasons.name) LIKE LOWER(:query)) AND cancellationreasons.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", 
						appctx.getOrganizationId())
				.list();
		for (CancellationReason cancellationreason : 
			(CancellationReason[]) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readAll(appctx, null)) {

			if (matches.contains(cancellationreason.getId())) 
				list.add(mapCancellationReason(cancellationreason));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	@Override
	public int isCancellationReasonNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "CancellationReasonDao"))
				.readByNumber(appctx, nbr);
		if (cancellationreason != null) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isCancellationReasonNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "CancellationReasonDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((cancellationreason == null) || (cancellationreason.getNumber() == nbr)) ? true : false;
	}

	private Map<String, Object> mapCancellationReason(CancellationReason cancellationReason) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (cancellationReason != null) {
			map.put("number", String.valueOf(cancellationReason.getNumber()));
			map.put("name", cancellationReason.getName());
			map.put("description", cancellationReason.getDescription());
			map.put("active", (cancellationReason.isActive()) ? "true" : "false");
			if (cancellationReason.getImage() != null) 
				map.put("image", cancellationReason.getImage());
		}
		return map;
	}

	@Override
	public Map<String, Object> makeNewCancellationReason() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isCancellationReasonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveCancellationReason(Map<String, Object> cancellationreason) {
		Map<String, Object> response = null;
		int oldnbr = (cancellationreason.get("oldnbr") != null) ? Integer.valueOf((String)cancellationreason.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		CancellationReason cr = null;
		if (oldnbr == -1) 
			cr = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.newInstance(appctx);
		else
			cr = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readByNumber(appctx, oldnbr);
		if (cr != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)cancellationreason.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			cr.setNumber(nbr);
			cr.setName((String)cancellationreason.get("name"));
			cr.setDescription((String)cancellationreason.get("description"));
			if (cancellationreason.get("image") != null) {
				if ("-1".equals(cancellationreason.get("image"))) 
					cr.setImage(null);
				else
					cr.setImage((String)cancellationreason.get("image"));
			}
			cr.setActive("true".equals(cancellationreason.get("active")) ? true : false);
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.save(appctx, cr);
			response = mapCancellationReason(cr);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteCancellationReason(int nbr) {
		List<Integer> matches = null;
		ApplicationContext appctx = this.getApplicationContext();
		try {
			CancellationReason cancellationreason = (CancellationReason) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.readByNumber(appctx, nbr);
			if (cancellationreason == null) 
				return true;
			matches = appctx.getPersistencySession().createNativeQuery(
					"SELECT tabledata.id FROM TableData tabledata " +					
					"WHERE (tabledata.cancellationreason = :crId) " +		
					"AND (tabledata.organization_id = :orgId)")
					.setParameter("crId", cancellationreason.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty()) 
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "CancellationReasonDao"))
					.delete(appctx, cancellationreason);
			appctx.getPersistencySession().commitTransaction();
		}
		finally {
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getFloatingGuestCheckNumber(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getFloatingGuestCheckNumbers() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = this.getApplicationContext();
		for (FloatingGuestCheckNumber fgcn : (FloatingGuestCheckNumber[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readAll(appctx, null)) {

			Map<String, Object> map = mapFloatingGuestCheckNumber(fgcn);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		return list;
	} 

	private Map<String, Object> mapFloatingGuestCheckNumber(FloatingGuestCheckNumber fgcn) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fgcn != null) {
			map.put("number", String.valueOf(fgcn.getNumber()));
			map.put("name", fgcn.getName());
			map.put("active", (fgcn.isActive()) ? "true" : "false");
			map.put("description", fgcn.getDescription());
			if (fgcn.getImage() != null) 
				map.put("image", fgcn.getImage());
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getFloatingGuestCheckNumbers(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = this.getApplicationContext();		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
				"SELECT fgcn.id FROM FloatingGuestCheckNumbers fgcn " +			
				"WHERE (LOWER(fgcn.name) LIKE LOWER(:query)) " +
				"AND fgcn.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();
		for (FloatingGuestCheckNumber fgcn : (FloatingGuestCheckNumber[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readAll(appctx, null)) {

			if (matches.contains(fgcn.getId())) 
				list.add(mapFloatingGuestCheckNumber(fgcn));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	} 

	@Override
	public int isFloatingGuestCheckNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByNumber(appctx, nbr);
		if (fgcn != null) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isFloatingGuestCheckNumberNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((fgcn == null) || (fgcn.getNumber() == nbr)) ? true : false;
	}

	@Override
	public Map<String, Object> makeNewFloatingGuestCheckNumber() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isFloatingGuestCheckNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveFloatingGuestCheckNumber(Map<String, Object> fgcn) {
		Map<String, Object> response = null;
		int oldnbr = (fgcn.get("oldnbr") != null) ? Integer.valueOf((String)fgcn.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		FloatingGuestCheckNumber obj = null;
		if (oldnbr == -1) 
			obj = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.newInstance(appctx);
		else
			obj = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)fgcn.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)fgcn.get("name"));
			obj.setDescription((String)fgcn.get("description"));
			if (fgcn.get("image") != null) {
				if ("-1".equals(fgcn.get("image"))) 
					obj.setImage(null);
				else
					obj.setImage((String)fgcn.get("image"));
			}
			obj.setActive("true".equals(fgcn.get("active")) ? true : false);
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.save(appctx, obj);
			response = mapFloatingGuestCheckNumber(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteFloatingGuestCheckNumber(int nbr) {
		List<Integer> matches = null;
		ApplicationContext appctx = this.getApplicationContext();
		try {
			FloatingGuestCheckNumber fgcn = (FloatingGuestCheckNumber) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.readByNumber(appctx, nbr);
			if (fgcn == null) 
				return true;
			matches = appctx.getPersistencySession().createNativeQuery(
					"SELECT tableheaders.id FROM TableHeaders tableheaders " +					
					"WHERE (tableheaders.floatingguestchecknumber_id = :fgcnId) " +		
					"AND (tableheaders.organization_id = :orgId)")
					.setParameter("fgcnId", fgcn.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty()) 
				return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "FloatingGuestCheckNumberDao"))
					.delete(appctx, fgcn);
			appctx.getPersistencySession().commitTransaction();
		}
		finally {
			this.closeApplicationContext(appctx);
		}
		return true;
	}

	@Override
	public Map<String, Object> getReport(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> map = mapReport(report);
		this.closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getReports() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ApplicationContext appctx = this.getApplicationContext();
		for (Report report : (Report[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readAll(appctx, null)) {

			Map<String, Object> map = mapReport(report);
			list.add(map);
		}
		this.closeApplicationContext(appctx);
		return list;
	} 

	private Map<String, Object> mapReport(Report report) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (report != null) {
			map.put("number", String.valueOf(report.getNumber()));
			map.put("name", report.getName());
			map.put("active", (report.isActive()) ? "true" : "false");
			map.put("description", report.getDescription());
			if (report.getImage() != null) 
				map.put("image", report.getImage());
			map.put("dayend", (report.executeOnDayEndClosing()) ? "true" : "false");
			map.put("monthend", (report.executeOnMonthEndClosing()) ? "true" : "false");
			map.put("quarterend", (report.executeOnQuarterEndClosing()) ? "true" : "false");
			map.put("yearend", (report.executeOnYearEndClosing()) ? "true" : "false");
			map.put("params", report.getParams());
			map.put("file", report.getReportFile());
			map.put("puname", report.getOrganization().getPuName());
			map.put("orgid", String.valueOf(report.getOrganizationId()));
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getReports(String q) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = this.getApplicationContext();		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = new ArrayList<Integer>();
		for (Report report : (Report[]) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readAll(appctx, null)) {

			if (matches.contains(report.getId())) 
				list.add(mapReport(report));
		}
		this.closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	} 

	@Override
	public int isReportNumberAvailable(int nbr) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = nbr;
		ApplicationContext appctx = getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		if ((report != null) || (nbr == 0)) 
			proposedNumber = ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.getNextAvailableNumber(appctx);
		this.closeApplicationContext(appctx);
		return proposedNumber;
	}

	@Override
	public boolean isReportNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) return false;
	
		ApplicationContext appctx = getApplicationContext();
		List<Integer> matches = new ArrayList<Integer>();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByName(appctx, name);
		this.closeApplicationContext(appctx);
		return ((report == null) || (report.getNumber() == nbr)) ? true : false;
	}

	@Override
	public Map<String, Object> makeNewReport() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isReportNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveReport(Map<String, Object> report) {
		Map<String, Object> response = null;
		int oldnbr = (report.get("oldnbr") != null) ? Integer.valueOf((String)report.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		Report obj = null;
		if (oldnbr == -1) 
			obj = (Report) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.newInstance(appctx);
		else
			obj = (Report) ((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.readByNumber(appctx, oldnbr);
		if (obj != null) {
			int nbr = 0;
			try {
				nbr = Integer.valueOf((String)report.get("number"));
			} catch (NumberFormatException e) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)report.get("name"));
			obj.setDescription((String)report.get("description"));
			if (report.get("image") != null) {
				if ("-1".equals(report.get("image"))) 
					obj.setImage(null);
				else
					obj.setImage((String)report.get("image"));
			}
			obj.setActive("true".equals(report.get("active")) ? true : false);
			obj.setExecuteOnDayEndClosing("true".equals(report.get("dayend")) ? true : false);
			obj.setExecuteOnMonthEndClosing("true".equals(report.get("monthend")) ? true : false);
			obj.setExecuteOnQuarterEndClosing("true".equals(report.get("quarterend")) ? true : false);
			obj.setExecuteOnYearEndClosing("true".equals(report.get("yearend")) ? true : false);
			obj.setParams((String)report.get("params"));
			obj.setReportFile((String)report.get("file"));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)
					ApplicationController
					.getInstance()
					.getBusinessService(appctx, "ReportDao"))
					.save(appctx, obj);
			response = mapReport(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public boolean deleteReport(int nbr) {
		ApplicationContext appctx = this.getApplicationContext();
		Report report = (Report) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.readByNumber(appctx, nbr);
		if (report == null) 
			return true;
		List<Integer> matches = new ArrayList<Integer>();
		if (!matches.isEmpty()) 
			return false;
		appctx.getPersistencySession().beginTransaction();
		((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "ReportDao"))
				.delete(appctx, report);
		appctx.getPersistencySession().commitTransaction();
		this.closeApplicationContext(appctx);
		return true;
	}

	@Override
	public Map<String, Object> getWaiterTeam(int nbr) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		WaiterTeam waiterteam = (WaiterTeam) ((DataAccessObject)
				ApplicationController
				.getInstance()
				.getBusinessService(appctx, "WaiterTeamDao"))
				.readByNumber(appctx, nbr);
		Map<String, Object> result = mapWaiterTeam(appctx, waiterteam);
		this.closeApplicationContext(appctx);
		return result;
	}

}

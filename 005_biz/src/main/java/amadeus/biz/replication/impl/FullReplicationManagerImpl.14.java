package amadeus.biz.replication.impl;
import amadeus.biz.replication.FullReplicationManager;
import amadeus.biz.timer.impl.AmadeusTimerImpl;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.impl.RecurrenceManagerImpl;
import amadeus.common.ApplicationContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

/**
 * This class allows to get entities from the
 * persistency for full replication.
 */
public final class FullReplicationManagerImpl implements FullReplicationManager {
				
	@Override
	public List<List<Object>> getTerminals(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("terminals", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "terminals");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "terminals");
		
		// query; also query the number of the terminal that has this terminal as alias
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT terminals.number, terminals.name, terminals.is_active, " +
				"terminals.description, terminals.image, terminals.serial_number, " +
				"terminaltypes.device, terminaltypes.number, acfinstances.number, operationsprofiles.number, " +
				"terminals.terminallogin_mode, terminals.waiterlogin_mode, waiters.number, terminals_1.number " +
				"FROM ((((Terminals terminals LEFT OUTER JOIN OperationsProfiles operationsprofiles ON (terminals.profile_id = operationsprofiles.id) " +
				"AND (terminals.organization_id = operationsprofiles.organization_id)) " +
				"LEFT OUTER JOIN amadeus.terminaltypes terminaltypes ON (terminals.terminaltype_id = terminaltypes.id)) " +
				"LEFT OUTER JOIN AcfInstances acfinstances ON (terminals.acf_id = acfinstances.id) AND (terminals.organization_id = acfinstances.organization_id)) " +
				"LEFT OUTER JOIN Waiters waiters ON (terminals.organization_id = waiters.organization_id) AND (terminals.waiter_id = waiters.id)) " +
				"LEFT OUTER JOIN Terminals terminals_1 ON (terminals_1.alias_id = terminals.id) AND (terminals_1.organization_id = terminals.organization_id) " +				
				"WHERE (terminals.id <> 0) AND (terminals.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +
				StringUtils.trimToEmpty(queryClause) + " " +
				"ORDER BY terminals.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			 
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));

			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));

			// add serial number
			item.add(StringUtils.trimToEmpty((String) row.get(5)));

			// add device
			item.add(StringUtils.trimToEmpty((String) row.get(6)));

			// add type number
			item.add(String.valueOf(row.get(7)));

			// add acf number
			item.add(String.valueOf(row.get(8)));

			// add operations profile number
			item.add(String.valueOf(row.get(9)));

			// add terminal login mode
			item.add(StringUtils.trimToEmpty((String) row.get(10)));

			// empty placeholder
			item.add("");
			
			// add waiter login mode
			item.add(StringUtils.trimToEmpty((String) row.get(11)));
			
			// add default waiter number
			item.add(String.valueOf(row.get(12)));
			
			// add number of the aliasing terminal, if any
			item.add(row.get(13) != null ? String.valueOf(row.get(13)) : null);
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setTerminals(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getOperationProfileOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getOperationProfileOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getOperationProfileOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("profiles.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "profile");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "profile");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT profile.number, profile.name, profile.is_active " +
				"FROM OperationsProfiles profile " +
				"WHERE (profile.id <> 0) AND (profile.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY profile.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getOperationProfiles(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {

		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("profiles", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "profile");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "profile");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT profile.number, profile.name, profile.is_active, " +
				"profile.description, profile.image " +
				"FROM OperationsProfiles profile " +
				"WHERE (profile.id <> 0) AND (profile.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY profile.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setOperationProfiles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getWaiterRoleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getWaiterRoleOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getWaiterRoleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("waiterroles.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "waiterroles");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "waiterroles");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiterroles.number, waiterroles.name, waiterroles.is_active " +
				"FROM WaiterRoles waiterroles " +
				"WHERE (waiterroles.id <> 0) AND (waiterroles.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY waiterroles.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getWaiterRoles(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {

		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("waiterroles", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "waiterroles");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "waiterroles");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT waiterroles.number, waiterroles.name, waiterroles.is_active, " +
				"waiterroles.description, waiterroles.image " +
				"FROM WaiterRoles waiterroles " +
				"WHERE (waiterroles.id <> 0) AND (waiterroles.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY waiterroles.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);

			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// add description
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add image name
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<String> setWaiterRoles(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		
		// build response
		List<String> response = new ArrayList<String>();
		
		return response;
		
	}
	
	@Override
	public List<List<Object>> getTimeRuleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getTimeRuleOverview(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getTimeRuleOverview(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("timerules.overview", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "timerule");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "timerule");
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerule.number, timerule.name, timerule.is_active " +
				"FROM TimeRules timerule " +
				"WHERE (timerule.id <> 0) AND (timerule.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + 
				StringUtils.trimToEmpty(queryClause) +  
				"ORDER BY timerule.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
		}
		
		return items;
		
	}
	
	@Override
	public List<List<Object>> getTimeRules(ApplicationContext appctx, Map<String, List<List<Object>>> objects) {
		return getTimeRules(appctx, objects, null, null);
	}

	@Override
	public List<List<Object>> getTimeRules(ApplicationContext appctx, Map<String, List<List<Object>>> objects, String range, String query) {
		
		List<List<Object>> items = new ArrayList<List<Object>>();
		objects.put("timerules", items);
				
		// check range out if valid
		String rangeClause = buildRangeClause(range, "timerules");
		
		// check query out if valid
		String queryClause = buildQueryClause(query, "timerules");
		
		// update next jobs
		AmadeusTimerImpl.getInstance().updateNextJobs(appctx);
		
		// query
		List<List<Object>> data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timerules.number, timerules.name, timerules.is_active, " +
				"triggers.trigger_type, triggers.trigger_time, nextjobs.occurrence, timerules.recurrence_id, timerules.id " + 
				"FROM (TimeRules timerules LEFT OUTER JOIN Triggers triggers ON (timerules.trigger_id = triggers.id) " +
				"AND (timerules.organization_id = triggers.organization_id)) " +
				"LEFT OUTER JOIN NextJobs nextjobs ON (nextjobs.timerule_id = timerules.id) AND (nextjobs.organization_id = timerules.organization_id) " +
				"WHERE (timerules.organization_id = " + appctx.getOrganizationId() + ") " + StringUtils.trimToEmpty(rangeClause) + " " +  
				StringUtils.trimToEmpty(queryClause) + " " + 
				"ORDER BY timerules.number ASC;");
		
		// build result
		for(List<Object> row : data) {
						
			// build item
			List<Object> item = new ArrayList<Object>();
			items.add(item);
			
			// add number
			item.add(String.valueOf(row.get(0)));
			
			// empty placeholder
			item.add("");
			
			// add name
			item.add(StringUtils.trimToEmpty((String) row.get(1)));
			
			// add is active
			item.add(getBoolean(appctx, row, 2));
			
			// empty placeholder
			item.add("");
			
			// empty placeholder
			item.add("");
			
			// add trigger type
			item.add(StringUtils.trimToEmpty((String) row.get(3)));
			
			// add trigger time
			item.add(StringUtils.trimToEmpty((String) row.get(4)));
			
			// add next job occurrence
			item.add(row.get(5) != null ? new Date(((Timestamp) row.get(5)).getTime()) : null);

			// get time rule id and its actions
			Integer trid = (Integer) row.get(7);
			List<List<Object>> actions = appctx.getPersistencySession().executeJdbcQueryArray("SELECT target, number, parameter, value FROM TimeRuleActions " +
					"WHERE organization_id = " + appctx.getOrganizationId() + " AND timerule_id = " + trid + ";");
			
			// add time rule actions
			item.add(actions);
			
			// add recurrence
			Integer recId = (Integer) row.get(6);
			Recurrence recurrence = RecurrenceManagerImpl.getInstance().getRecurrence(appctx, recId);
			item.add(recurrence);
			
		}
		
		return items;
		
	}
	
}

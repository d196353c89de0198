/*
 * Singleton that reads and writes MonitoringState rows for one table data record within the
 * caller's organization. Reads use an HQL query on the MonitoringState entity, while writes run a
 * raw SQL INSERT through the persistence session.
 */
package amadeus.branch.monitoring.impl;

import amadeus.branch.Terminal;
import amadeus.branch.booking.TableData;
import amadeus.branch.monitoring.MonitoringState;
import amadeus.branch.monitoring.MonitoringStateManager;
import amadeus.branch.monitoring.MonitoringStateObject;
import amadeus.common.ApplicationContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MonitoringStateManagerImpl implements MonitoringStateManager {

	 /**
	  * Created eagerly at class load; the private constructor leaves getInstance as the only
	  * access.
	  */
	 private static MonitoringStateManager instance = new MonitoringStateManagerImpl();

	    private MonitoringStateManagerImpl() {

	    }

	    public static MonitoringStateManager getInstance() {
	        return instance;
	    }


	@Override
	public MonitoringStateObject[] getMonitoringStates(
			ApplicationContext applicationContext, TableData tableData) {
        List<MonitoringStateObject> list = new ArrayList<MonitoringStateObject>();
		// Filters by the context's organization id and the table data id; no matching rows gives
		// an empty array.
		list.addAll(applicationContext.getPersistencySession().createQuery("FROM MonitoringState WHERE organization_id = :orgId AND tabledata_id = :tabledata")
                .setParameter("orgId", Integer.valueOf(applicationContext.getOrganizationId())).setParameter("tabledata", Long.valueOf(tableData.getId()))
                .list());
        MonitoringStateObject[] result = new MonitoringStateObject[list.size()];
        result = list.toArray(result);
    	return result;
	}
	
	@Override
	public boolean insertMonitoringState(ApplicationContext applicationContext,TableData tableData, Terminal source, MonitoringState event, Date timestamp) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe and this
		// singleton is shared.
		SimpleDateFormat datetimeformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// source, tableData and event are dereferenced directly and must not be null; the state is
		// written by name(), matching the STRING enum mapping.
		applicationContext.getPersistencySession().executeJdbcCommand("INSERT INTO MonitoringState (organization_id, source_id, tabledata_id, state, statedatetime) VALUES("
				+applicationContext.getOrganizationId()+", "
				+source.getId()+", "
				+tableData.getId()+", '"
				+event.name()+"', '"
				+datetimeformat.format(timestamp)+"');");
		return true;
	}


}

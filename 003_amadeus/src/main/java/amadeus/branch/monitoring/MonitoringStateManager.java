package amadeus.branch.monitoring;

import amadeus.branch.Terminal;
import amadeus.branch.booking.TableData;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Date;

public interface MonitoringStateManager extends BusinessService{
    /**
     * Returns the {@link MonitoringStateObject MonitoringStates} of a {@link TableData}.
     *
     * @param applicationContext {@link ApplicationContext}
     * @param tableData {@link TableData}
     * @return MonitoringStateObjects
     */
	public MonitoringStateObject[] getMonitoringStates(ApplicationContext applicationContext,TableData tableData);

	/**
	 * Add a {@link MonitoringStateObject MonitoringState} to a {@link TableData}.
	 *
	 * @param applicationContext {@link ApplicationContext}
	 * @param tableData {@link TableData}
	 * @param source {@link Terminal} that triggers an event
	 * @param event event
	 * @param timestamp timestamp of the event
	 */
	public boolean insertMonitoringState(ApplicationContext applicationContext,TableData tableData, Terminal source, MonitoringState event, Date timestamp);

}

package amadeus.branch.monitoring;

/**
 * Represents the monitoring state of a monitored table.
 * <p>
 * The  {@link MonitoringState} is used for the persistent {@link MonitoringState} single object (
 * {@link MonitoringStateObject}) and at the archived {@link MonitoringState} single object (
 * {@link MonitoringStateArchiveObject} )
 *
 */
public enum MonitoringState {
	/**
	 * Constant names are stored as strings in the state column, so renaming one breaks existing
	 * rows.
	 */
	PREZONE, 
	INZONE, 
	CALLEDZONE, 
	WORKZONE, 
	SERVZONE, 
	OUTZONE,
	CANCELLED
}

package amadeus.branch.monitoring;

/**
 * Represents an archived {@link MonitoringStateObject}.
 */
public interface MonitoringStateArchiveObject extends MonitoringStateObject {


}

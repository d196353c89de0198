package amadeus.shm.reporting;

import amadeus.common.BusinessService;

/**
 * Interface for SHM related reports with system messages
 */
public interface SystemMessageReporting extends BusinessService {
}

package amadeus.shm.reporting.impl;

import amadeus.shm.reporting.SystemMessageReporting;

/** 
 * Implementation for SHM related reports with system messages
 */
public class SystemMessageReportingImpl implements SystemMessageReporting {
}

/*
 * Marker type for report results, only adding Serializable.
 */
package amadeus.branch.reporting.abis;

import java.io.Serializable;

public interface ReportData extends Serializable {
}

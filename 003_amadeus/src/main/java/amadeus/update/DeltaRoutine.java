/*
 * Contract for a versioned update routine with three entry points: the shared database, all
 * organizations, or one organization.
 */
package amadeus.update;

import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Comparator;

public interface DeltaRoutine {

    public class VersionComparator implements Comparator<DeltaRoutine>, Serializable {

        private static final long serialVersionUID = 1L;

        public int compare(DeltaRoutine o1, DeltaRoutine o2) {
            // Compares version strings as text, ignoring case, so "1.10" sorts before "1.9".
            return o1.getVersion().compareToIgnoreCase(o2.getVersion());
        }
    }

    public String getVersion();

    public void executeAmadeusUpdate();

    public void executeUpdate();

    public void executeUpdate(Organization organization);

}

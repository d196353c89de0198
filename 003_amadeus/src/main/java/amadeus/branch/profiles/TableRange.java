/*
 * Describes a stored link between a text of table numbers and an operations profile. It also nests
 * a static helper that tests whether one table number falls within such a range text.
 */
package amadeus.branch.profiles;

import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

import org.apache.commons.lang.StringUtils;

public interface TableRange extends DomainObject {

    public void setTableNumbers(String tableNumbers)
    ;
    public String getTableNumbers()
    ;
    
    public void setProfile(OperationsProfile profile)
    ;
    public OperationsProfile getProfile()
    ;
    
    public final static class Validator {
        
        /**
         * Private, so the helper is only used through its static method.
         */
        private Validator () {
        
        }
        
        /**
         * Returns true when number matches an entry of tableRange, which is a comma-separated list
         * of single numbers and inclusive from-to pairs. Example: with 3-7,12, table 5 passes on
         * the pair, 12 matches exactly and 8 fails; a null or blank range gives false.
         */
        public static boolean isInRange(ApplicationContext appctx, String tableRange, String number) {
            String tableNumber = StringUtils.trimToEmpty(number);
            int table = Integer.MIN_VALUE;
            // Any fraction is cut off, not rounded, so 12.9 is checked as 12; a number that still
            // fails to parse gives false.
            if (tableNumber.contains(".")) {
                tableNumber = StringUtils.substringBefore(tableNumber, ".");
            }
            try {
                table = Integer.valueOf(tableNumber);
            }
            catch (Exception exc) {
                return false;
            }
            String numbers = StringUtils.trimToNull(tableRange);
            if (numbers != null) {
                String[] ranges = numbers.split(",");
                for (String range : ranges) {
                    // Entries are not trimmed, so an entry like " 5" fails to parse and is
                    // skipped, as is any entry with a bad bound.
                    String[] boundaries = range.split("-");
                    if (boundaries.length == 1) {
                        try {
                            if (table == Integer.valueOf(boundaries[0])) {
                                return true;
                            }
                        }
                        catch (Exception exc) {
                        
                        }
                    }
                    else {
                        try {
                            if (table >= Integer.valueOf(boundaries[0]) && table <= Integer.valueOf(boundaries[1])) {
                                return true;
                            }
                        }
                        catch (Exception exc) {
                        
                        }
                    }
                }
            }
            return false;
        }
    
    }
    
}

/*
 * Comparator that parses both keys from their String values, so they order numerically.
 */
package amadeus.biz.session.comparator;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders mapped course definitions by their "sortnumber", then by their course "number".
 */
public class CourseCompilationComparator implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		try{
			// For example, "2" sorts before "10" here, which plain text comparison would reverse.
			int sort = Integer.valueOf((String)o1.get("sortnumber")).compareTo(Integer.valueOf((String)o2.get("sortnumber")));
			if(sort == 0){
				return Integer.valueOf((String)o1.get("number")).compareTo(Integer.valueOf((String)o2.get("number")));
			}
			return sort;
		}catch(NumberFormatException | NullPointerException exc){
			// A missing or non-numeric value prints the trace and ranks the pair as equal.
			exc.printStackTrace();
		}
		return 0;
	}

}

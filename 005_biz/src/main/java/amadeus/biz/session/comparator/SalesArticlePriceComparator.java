/*
 * Orders maps by the integer in the "site.number" string, then by "menucard.number" when sites
 * tie.
 */
package amadeus.biz.session.comparator;

import java.util.Comparator;
import java.util.Map;

public class SalesArticlePriceComparator implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		try{
			int sites = Integer.valueOf((String)o1.get("site.number")).compareTo(Integer.valueOf((String)o2.get("site.number")));
			if(sites == 0){
				return Integer.valueOf((String)o1.get("menucard.number")).compareTo(Integer.valueOf((String)o2.get("menucard.number")));
			}else{
				return sites;
			}
		}catch(NumberFormatException | NullPointerException exc){
			exc.printStackTrace();
		}
		// A missing or non-numeric value prints the stack trace and counts as equal rather than
		// failing the sort.
		return 0;
	}

}

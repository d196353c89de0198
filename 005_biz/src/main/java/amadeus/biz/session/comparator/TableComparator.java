/*
 * Orders datasets by table number, numerically when both numbers parse as integers (so "2" comes
 * before "10"), otherwise by plain string order; if that also fails, for example on a null number,
 * they count as equal.
 */
package amadeus.biz.session.comparator;

import amadeus.jaxb.model.Dataset;

import java.util.Comparator;

public class TableComparator implements Comparator<Dataset> {

	@Override
	public int compare(Dataset o1, Dataset o2) {
		try{
			Integer number1 = Integer.parseInt(o1.getTableNumber());
			Integer number2 = Integer.parseInt(o2.getTableNumber());
			return number1.compareTo(number2);
		}catch(Exception exc){
			try{
				//compare table descriptions, when they are no number
				return o1.getTableNumber().compareTo(o2.getTableNumber());
			}catch(Exception exc2){
				return 0;
			}
		}
	}
}

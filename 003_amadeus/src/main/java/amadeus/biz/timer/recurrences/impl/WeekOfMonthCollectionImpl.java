/*
 * Keeps a set of weeks of a month as bits of one int, where each WeekOfMonth adds its getValue()
 * mask. The constructor can load a stored mask directly, the set and unset methods change it in
 * place, and getAllWeekOfMonths turns it back into constants in order from FIRST to LAST.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.WeekOfMonth;
import amadeus.biz.timer.recurrences.WeekOfMonthCollection;

import java.util.List;
import java.util.Vector;

public class WeekOfMonthCollectionImpl implements WeekOfMonthCollection{

    private int weeksOfMonth = 0;
    
    

    public WeekOfMonthCollectionImpl() {
            }

    public WeekOfMonthCollectionImpl(int weekOfMonth) {
        weeksOfMonth = weekOfMonth; 
    }

    /**
     * A null week counts as not set and does not fail.
     */
    public boolean isWeekOfMonthSet(WeekOfMonth weekOfMonth){
        if(weekOfMonth == null)
            return false;
        if((weeksOfMonth & weekOfMonth.getValue()) != 0)
            return true;
        return false;
    }
    
    public void setWeekOfMonth(WeekOfMonth weekOfMonth)
        {
        // The guard lets XOR only add bits here. It runs only when none of the value's bits are
        // on, so XOR acts like OR. For a single-bit value that is already set, the call does
        // nothing.
        if((weeksOfMonth & weekOfMonth.getValue()) == 0)
            weeksOfMonth = weeksOfMonth ^ weekOfMonth.getValue();
        }

    public void unsetWeekOfMonth(WeekOfMonth weekOfMonth){
        if((weeksOfMonth & weekOfMonth.getValue()) != 0)
            weeksOfMonth = weeksOfMonth ^ weekOfMonth.getValue();
    }
    
    public int getWeeksOfMonth(){
        return weeksOfMonth;
    }
    
    public WeekOfMonth[] getAllWeekOfMonths(){
        List<WeekOfMonth> ret = new Vector<WeekOfMonth>();
        if(isWeekOfMonthSet(WeekOfMonth.FIRST))
            ret.add(WeekOfMonth.FIRST);
        if(isWeekOfMonthSet(WeekOfMonth.SECOND))
            ret.add(WeekOfMonth.SECOND);
        if(isWeekOfMonthSet(WeekOfMonth.THIRD))
            ret.add(WeekOfMonth.THIRD);
        if(isWeekOfMonthSet(WeekOfMonth.FOURTH))
            ret.add(WeekOfMonth.FOURTH);               
        if(isWeekOfMonthSet(WeekOfMonth.LAST))
            ret.add(WeekOfMonth.LAST);
        return ret.toArray(new WeekOfMonth[ret.size()]);
    }

    public String toString() {
        return "WeekOfMonth [weeksOfMonth=" + weeksOfMonth + "]";
    }


}

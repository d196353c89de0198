package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.WeekDay;
import amadeus.branch.constraints.recurrences.WeekDayCollection;

import java.util.List;
import java.util.Vector;

/**
 * Set of weekdays held as one int bitmask, each WeekDay contributing its getValue() bits.
 */
public class WeekDayCollectionImpl implements WeekDayCollection{

    private int weekDays = 0;
    
    public WeekDayCollectionImpl() {
    }

    public WeekDayCollectionImpl(int weekday) {
        weekDays = weekday;
        }

    public boolean isWeekdaySet(WeekDay weekday){
        // Any overlap counts as set, so a multi-bit value such as WORKWEEK matches when only one
        // of its bits is present.
        if((weekDays & weekday.getValue()) != 0)
            return true;
        return false;
    }
    
    public void setWeekday(WeekDay weekday)
        {
        // Runs unless all bits are present and turns on only the missing ones, so a multi-bit
        // value such as WORKWEEK is completed when only some of its days are set.
        if((weekDays & weekday.getValue()) != weekday.getValue())
            weekDays = weekDays | weekday.getValue();
        }

    public void unsetWeekday(WeekDay weekday){
        // Runs on any overlap and clears only the bits of the value; for a multi-bit value only
        // partly present, its missing bits stay off.
        if((weekDays & weekday.getValue()) != 0)
            weekDays = weekDays & ~weekday.getValue();
    }
    
    public int getWeekdays(){
        return weekDays;
    }
    
    public static WeekDayCollection newInstace(){
        return new WeekDayCollectionImpl();
    }
    
    /**
     * Returns set days in fixed Monday-to-Sunday order, then WORKWEEK; an empty mask gives an
     * empty array.
     */
    public WeekDay[] getAllWeekDays(){
        List<WeekDay> ret = new Vector<WeekDay>();
        if(isWeekdaySet(WeekDay.MONDAY))
            ret.add(WeekDay.MONDAY);
        if(isWeekdaySet(WeekDay.TUESDAY))
            ret.add(WeekDay.TUESDAY);
        if(isWeekdaySet(WeekDay.WEDNESDAY))
            ret.add(WeekDay.WEDNESDAY);
        if(isWeekdaySet(WeekDay.THURSDAY))
            ret.add(WeekDay.THURSDAY);
        if(isWeekdaySet(WeekDay.FRIDAY))
            ret.add(WeekDay.FRIDAY);
        if(isWeekdaySet(WeekDay.SATURDAY))
            ret.add(WeekDay.SATURDAY);
        if(isWeekdaySet(WeekDay.SUNDAY))
            ret.add(WeekDay.SUNDAY);
        if(isWeekdaySet(WeekDay.WORKWEEK))
            ret.add(WeekDay.WORKWEEK);     
        return ret.toArray(new WeekDay[ret.size()]);
    }

    public String toString() {
        return "WeekDayCollection [weekDays=" + weekDays + "]";
    }


}

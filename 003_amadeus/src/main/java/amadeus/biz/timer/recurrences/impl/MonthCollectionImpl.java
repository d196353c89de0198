/*
 * A set of months kept as the OR of their Month bits, so the whole set is stored and compared as
 * one int. For example, January and March give 0x005. Setting and unsetting a month only flips its
 * own bit.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.Month;
import amadeus.biz.timer.recurrences.MonthCollection;

import java.util.List;
import java.util.Vector;

/**
 * Set of months held as one int bitmask of Month values.
 */
public class MonthCollectionImpl implements MonthCollection{

    private static final long serialVersionUID = 1L;

    private int months = 0;

    public MonthCollectionImpl() {
    }

    public MonthCollectionImpl(int month) {
        months = month;
    }

    public boolean isMonthSet(Month month){
        // A null month is reported as not set instead of throwing.
        if(month == null)
            return false;
        return (months & month.getValue()) != 0;
    }

    public void setMonth(Month month){
        // Setting a month twice leaves the mask unchanged; a null month throws
        // NullPointerException.
        months = months | month.getValue();
    }

    public void unsetMonth(Month month){
        months = months & ~month.getValue();
    }

    public int getMonths(){
        return months;
    }

    /**
     * Set months in calendar order; an empty mask gives an empty array.
     */
    public Month[] getAllMonths(){
        List<Month> ret = new Vector<Month>();
        // Month.values() follows declaration order, so January comes first.
        for (Month m : Month.values())
            if(isMonthSet(m))
                ret.add(m);
        return ret.toArray(new Month[ret.size()]);
    }

    public String toString() {
        return "MonthCollection [months=" + months + "]";
    }
}

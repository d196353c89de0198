package amadeus.branch.reporting.tools;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A tool for retrieving date specifications from named time spans 
 */
public final class TimeSpanTool implements BusinessService 
{
	
	/**
	 * Singleton-instance of the TimeSpanTool
	 */
	private static TimeSpanTool instance = new TimeSpanTool();
	
	/**
	 * Private constructor of Singleton pattern
	 */
	private TimeSpanTool()
	{ }

	/**
	 * Get the singleton-instance of the TimeSpanTool
	 *
	 * @return The singleton-designed TimeSpanTool's instance
	 */
	public static TimeSpanTool getInstance()
	{ return instance; }


	
	/**
	 * Get the starting date of a named time span
	 * 
	 * @param span The named time span 
	 * @return The starting date of the specified named time span
	 */
	public Date getDateFrom(ApplicationContext appctx, NamedTimeSpan span)
	{
		//Get a calendar with current time and businessdate
		Calendar bDate = Calendar.getInstance();
		bDate.setFirstDayOfWeek(Calendar.MONDAY);
		// Starts from the current time and takes the organization's business date when one is set;
		// the time of day carries into every result.
		if (appctx.getOrganization().getBusinessDate() != null)
            bDate.setTime(appctx.getOrganization().getBusinessDate());
		switch(span)
		{
			// CURRENT gives null on purpose, so callers fall back to the business date.
			case CURRENT: return null;
			case TODAY: return bDate.getTime();
			case YESTERDAY:
			{
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case DAY_BEFORE_YESTERDAY:
			{
				bDate.add(Calendar.DAY_OF_MONTH, -2);
				return bDate.getTime();
			}
			case THIS_WEEK:
			{
				// Setting DAY_OF_WEEK moves within the calendar's week, whose first day is set to
				// Monday above, so a Sunday gives the Monday before it.
				bDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				return bDate.getTime();
			}
			case LAST_WEEK:
			{
				bDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				bDate.add(Calendar.DAY_OF_MONTH, -7);
				return bDate.getTime();
			}
			case THIS_MONTH:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), 1);
				return bDate.getTime();
				
			}
			case LAST_MONTH:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), 1);
				bDate.add(Calendar.MONTH, -1);
				return bDate.getTime();
			}
			case SECONDTOLAST_MONTH:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), 1);
				bDate.add(Calendar.MONTH, -2);
				return bDate.getTime();
			}
			case THIS_QUARTER:
			{
				// Rounds the month down to the quarter start: August (7) gives 7 - 7 % 3 = 6, July
				// the 1st.
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH) - bDate.get(Calendar.MONTH) % 3, 1);
				return bDate.getTime();
			}
			case LAST_QUARTER:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH) - bDate.get(Calendar.MONTH) % 3, 1);
				// The day is set to 1 first, so the month arithmetic cannot roll over; March the
				// 31st minus one month would give the end of February.
				bDate.add(Calendar.MONTH, -3);
				return bDate.getTime();
			}
			case THIS_YEAR:
			{
				bDate.set(bDate.get(Calendar.YEAR), 0, 1);
				return bDate.getTime();
			}
			case LAST_YEAR:
			{
				bDate.set(bDate.get(Calendar.YEAR), 0, 1);
				bDate.add(Calendar.YEAR, -1);
				return bDate.getTime();
			}
			default: return null;
		}
	}
		
	/**
	 * Get the end date (last day) of a named time span
	 * 
	 * @param span The named time span 
	 * @return The end date of the specified named time span
	 */
	public Date getDateUntil(ApplicationContext appctx, NamedTimeSpan span)
	{
		//Get a calendar with current time and businessdate
		Calendar bDate = Calendar.getInstance();
		bDate.setFirstDayOfWeek(Calendar.MONDAY);
		if (appctx.getOrganization().getBusinessDate() != null)
            bDate.setTime(appctx.getOrganization().getBusinessDate());
		switch(span)
		{
			case CURRENT: return null;
			case TODAY: return bDate.getTime();
			case YESTERDAY:
			{
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case DAY_BEFORE_YESTERDAY:
			{
				bDate.add(Calendar.DAY_OF_MONTH, -2);
				return bDate.getTime();
			}
			case THIS_WEEK:
			{
				// The current spans end at the reference date itself, not at the end of the
				// period, so a report for them covers up to today.
				return bDate.getTime();
			}
			case LAST_WEEK:
			{
				bDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case THIS_MONTH:
			{
				return bDate.getTime();
			}
			case LAST_MONTH:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), 1);
				// The first of this month minus one day is the last day of last month, March the
				// 1st giving February the 28th or 29th.
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case SECONDTOLAST_MONTH:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), 1);
				// Steps one month back, then one day back: from May the 1st it goes to April the
				// 1st and then March the 31st.
				bDate.add(Calendar.MONTH, -1);
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case THIS_QUARTER:
			{
				return bDate.getTime();
			}
			case LAST_QUARTER:
			{
				bDate.set(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH) - bDate.get(Calendar.MONTH) % 3, 1);
				// The quarter start minus one day ends the previous quarter: July the 1st gives
				// June the 30th.
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			case THIS_YEAR:
			{
				return bDate.getTime();
			}
			case LAST_YEAR:
			{
				bDate.set(bDate.get(Calendar.YEAR), 0, 1);
				bDate.add(Calendar.DAY_OF_MONTH, -1);
				return bDate.getTime();
			}
			default: return null;
		}
	}
	
	
	/**
	 * Date format that is compliant with MySQL's Date format
	 */
	private static SimpleDateFormat dateFormatSql = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Create an SQL SELECT-query's 'date clause' in order to filter results from the specified 
	 * 	fieldname to accord to a time span defined by dateFrom and dateUntil. 
	 * 
	 * The clause will cause all results (specified by a certain field name) to be retrieved that 
	 * 	occurred on the specified date.
	 * @param fieldName The name of the querie's affected field in the database. 
	 * @param dateFrom Lower bound of the time span. May <b>not</b> be null.
	 * @param dateUntil Upper bound of the time span. Optional, may be 'null'. In case of null, only 
	 * 	results from dateFrom will be retrieved.
	 * @return The SQL SELECT-query's 'date clause' in order to filter results, or null if dateFrom is null.
	 */
	public String getDateClause(ApplicationContext appctx, String fieldName, 
			Date dateFrom, Date dateUntil)
	{
		//Date from has to be specified
		if(dateFrom == null) return null; 
		
		//Swap the dates if not in ascending order
		if(dateUntil != null && dateFrom.getTime() > dateUntil.getTime())
		{
			// Swaps so that BETWEEN gets its lower bound first; BETWEEN with reversed bounds
			// matches nothing.
			Date temp = dateFrom;
			dateFrom = dateUntil;
			dateUntil = temp;
		}
		
		//Create the date clause
		synchronized (dateFormatSql)
		{
		if(dateUntil != null && !dateUntil.equals(dateFrom))
			 return  "(" + fieldName + " BETWEEN '" + dateFormatSql.format(dateFrom) + "' AND '" +
				dateFormatSql.format(dateUntil) + "')";
		 else return "(" + fieldName + " = '" + dateFormatSql.format(dateFrom) + "')";
		}
	}
	
	
	/**
	 * Date format that reflects the GUI's date format syntax
	 */
	private static SimpleDateFormat dateFormatGui = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Get the gui-representation of a time span, that is defined by a starting- and ending-specifier
	 * 
	 * @param spanFrom The named time span's starting date
	 * @param spanUntil The named time span's ending date
	 * @return The time span in a string representation; 'null' will never be returned.
	 * @see #getDateString(ApplicationContext, Date, Date)
	 */
	public String getDateString(ApplicationContext appctx, 
			NamedTimeSpan spanFrom, NamedTimeSpan spanUntil)
	{ 
		//Get the time span with starting- and ending dates
		Date dateFrom = getDateFrom(appctx, spanFrom);
		// The start and end are worked out from two separate spans, so they may come from
		// different named spans.
		Date dateUntil = getDateUntil(appctx, spanUntil);
		
		//Forward the call
		return getDateString(appctx, dateFrom, dateUntil);
	}
	
	/**
	 * Get the gui-representation of a time span, that is defined by a starting- and ending-date
	 * 
	 * @param dateFrom The starting date; the business date is used if both dates are null
	 * @param dateUntil The ending date 
	 * @return The time span in a string representation, whereas the following cases have
	 * 	to be handled:
	 * 	'null' will never be returned.
	 * 	Both dates are equal or only one is given: In this case, the method will return a 
	 * 		representation of that single date
	 * 	The dates differ: In this case, the method will return a representation of the time 
	 * 		span, starting with the earlier and ending with the later date
	 * @see #getDateString(ApplicationContext, NamedTimeSpan, NamedTimeSpan)
	 */
	public String getDateString(ApplicationContext appctx, 
			Date dateFrom, Date dateUntil)  
	{
		//Use the ending date as starting date if no starting date is given
		if(dateFrom == null && dateUntil != null)
		{
			// A lone dateUntil becomes the single date shown.
			dateFrom = dateUntil;
			dateUntil = null;
		}
		if(dateFrom == null)
			dateFrom = appctx.getOrganization().getBusinessDate();
		//Swap the dates if in wrong order
		if(dateUntil != null && dateFrom.getTime() > dateUntil.getTime())
		{
			Date temp = dateFrom;
			dateFrom = dateUntil;
			dateUntil = temp;
		}
		
		//Create the time span's string-representation
		try
		{
			// A SimpleDateFormat shared in a static field is not thread-safe; when formatting
			// throws, today's date is shown instead.
			return dateFormatGui.format(dateFrom) + 
					((dateUntil == null || dateUntil.equals(dateFrom)) ? "" : 
						"-" + dateFormatGui.format(dateUntil));
		}
		catch(Exception exc) { return dateFormatGui.format(new Date()); }
	}
	
	
	/**
	 * Get all covered zcounts in a given time period
	 * 
	 * @param appctx The application context
	 * @param dateFrom From when on the period is covered. May <b>not</b> be null.
	 * @param dateUntil How long the period is covered. Optional, may be 'null'. In case of 
	 * 	null, only close business days that happened on dateFrom are covered.
	 * @return All covered zcounts for the specified time period. The return value will never be 
	 * 	null (but may be empty).
	 */
	public String getAllZCounts(ApplicationContext appctx, Date dateFrom, Date dateUntil)
	{
		// A null dateFrom makes dclause null, and the query is then sent with the text "null" as
		// its condition.
		String dclause = getDateClause(appctx, "new_date", dateFrom, dateUntil);
		
		//Create db query
		String sql = "Select new_zcount " +
				"from CloseBusinessLog where " + dclause +
				" AND organization_id = " + appctx.getOrganizationId() + ";";
		// A null result gives an empty string; otherwise the numbers are joined as "3, 4, 5",
		// ready for an SQL IN list.
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		
		//Get the covered zcounts as string
		if (result == null)
			return "";
		StringBuilder zcounts = new StringBuilder();
		int zcount;
		boolean first = true;
		for(List<Object> line : result)
		{
			// The first column is cast to Integer, so a driver that returns another number type
			// throws ClassCastException.
			zcount = (Integer)line.get(0);
			if(!first) zcounts.append(", ");
			zcounts.append("" + zcount);
			first = false;
		}
		return zcounts.toString();
	}
}

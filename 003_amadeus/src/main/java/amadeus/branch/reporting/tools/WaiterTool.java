package amadeus.branch.reporting.tools;

import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool for retrieving waiter informations from the database
 */
public final class WaiterTool implements BusinessService 
{
	/**
	 * Singleton-instance of the WaiterTool
	 */
	private static WaiterTool instance = new WaiterTool();
	
	/**
	 * Private constructor of Singleton pattern
	 */
	private WaiterTool()
	{ }

	/**
	 * Get the singleton-instance of the waitertool
	 *
	 * @return The singleton-designed waitertool's instance
	 */
	public static WaiterTool getInstance()
	{ return instance; }
	
	
	/**
	 * Read a list of all available waiters for the specified organization from the database.
	 *  Note that the waiters will be returned in an un-ordered fashion.
	 * Caution! Infact, this method will return the data sets of 'ALL' waiters, no matter 
	 * 	what waiter specifications the user has (potentially) given.
	 * 
	 * @param appctx The application context
	 * @return List of 'Waiter' data, with the following data fields: Number and name
	 */
	public List<DataSet> getWaiters(ApplicationContext appctx)
	{
		//The list of waiters that will be returned
		List<DataSet> waiters = new ArrayList<DataSet>();
		
		//Create db query
		String sql = "SELECT number, name FROM Waiters WHERE organization_id=" + 
				appctx.getOrganizationId() + ";";
		// The result is looped over without a null check, unlike getAllZCounts; the returned list
		// is new on every call.
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		
		//Create a set of waiters from the query's results
		DataSet ds;
		for(List<Object> line : result)
		{
			ds = new DataSetImpl("waiter");
			// A null number turns into the text "null", because String.valueOf takes the Object
			// overload.
			ds.put("waiter.number", String.valueOf((Integer)line.get(0)));
			ds.put("waiter.name", (String)line.get(1));
			waiters.add(ds);
		}
		return waiters;
	}
	
	/**
	 * Create a 'waiter clause' in order to filter a query's results to accord to the 
	 * 	specified waiters. 
	 * The waiter clause can be embedded in an SQL query's WHERE clause
	 * 
	 * @param appctx The application context and holder of all relevant information
	 * @param fieldName The name of the table's column that holds the waiters numbers
	 * @param numbers The numbers of the waiters the clause is restricted to
	 * @return The restricted SELECT-query's 'waiter clause', or null if no waiters have 
	 * 	been specified
	 */
	public String getWaiterClause(ApplicationContext appctx, 
			String fieldName, List<Integer> numbers)
	{
		// Returns null for a null or empty list, since "IN ()" is not valid SQL; callers must
		// leave the clause out in that case.
		if(numbers == null || numbers.isEmpty()) 
			return null; 
		StringBuilder s = new StringBuilder();
		for(Integer number : numbers)
		{
			s.append(number);
			s.append(", ");
		}
		String numberList = s.toString(); //"1, 2, 3, "
		
		// Cuts off the last ", ": [1, 2] gives "(field IN (1, 2))". A null entry is written as the
		// text null.
		return "(" + fieldName + " IN " + 
			"(" + numberList.substring(0, numberList.length() - 2) + 
			"))";
	}
}

/*
 * Result carrying a table: column names plus rows as maps keyed by column; setRows reports a
 * boolean outcome.
 */
package amadeus.biz.result;

import java.util.List;
import java.util.Map;

public interface TableResult extends Result 
{
	public String[] getColumns();
	public void setColumns(String[] columns);
	public List<Map<String, Object>> getRows();
	public boolean setRows(List<Map<String, Object>> rows);
}

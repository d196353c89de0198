package amadeus.biz.result.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.result.Code;
import amadeus.biz.result.Severity;
import amadeus.biz.result.TableResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A result holding a table: named columns and rows that map column names to values.
 */
public class TableResultImpl extends SimpleResult implements TableResult {
	private static final long serialVersionUID = 1L;
	private String[] columns = new String[0];
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	public TableResultImpl(String id, Severity severity, Code code, Subjects subject, Actions action) {
		super(id, severity, code, subject, action);
	}

	public String[] getColumns() {
		// The held array is returned, not a copy, so callers can change its entries in place.
		return columns;
	}

	public void setColumns(String[] columns) {
		// Unlike setRows, this stores a null array as given.
		this.columns = columns;
	}

	public List<Map<String, Object>> getRows() {
		// The live list is returned, so rows the caller adds to it become part of this result.
		return rows;
	}

	/**
	 * A null list is not taken and leaves the rows as they were.
	 */
	public boolean setRows(List<Map<String, Object>> rows) {
		if (rows == null) {
			return false;
		}
		this.rows = rows;
		return true;
	}
}

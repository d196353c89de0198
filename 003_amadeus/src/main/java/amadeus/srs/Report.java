package amadeus.srs;

import amadeus.common.DomainObject;

/**
 * Report definition stored as a domain object. It holds the report file and its parameter string,
 * plus four flags choosing at which period closings the report runs. The flags are independent of
 * each other, so a report may run at several closings or at none.
 */
public interface Report extends DomainObject{

	/**
	 * Parameter that is passed to the report.
	 */
	public String getParams();

	/**
	 * Setter
	 * @see getParams
	 */
	public void setParams(String params);

	/**
	 * Filename of the report file.
	 */
	public String getReportFile();

	/**
	 * Setter
	 * @see getReportFile
	 */
	public void setReportFile(String reportFile);

	/**
	 * Indicates if the report should be executed on the end day closing.
	 */
	public boolean executeOnDayEndClosing();

	/**
	 * Setter
	 * @see executeOnDayEndClosing
	 */
	public void setExecuteOnDayEndClosing(boolean executeOnEndDayClosing);

	/**
	 * Indicates if the report should be executed on the end month closing.
	 */
	public boolean executeOnMonthEndClosing();

	/**
	 * Setter
	 * @see executeOnMonthEndClosing
	 */
	public void setExecuteOnMonthEndClosing(boolean executeOnMonthEndClosing);

	/**
	 * Indicates if the report should be executed on the end quarter closing.
	 */
	public boolean executeOnQuarterEndClosing();

	/**
	 * Setter
	 * @see executeOnQuarterEndClosing
	 */
	public void setExecuteOnQuarterEndClosing(boolean executeOnQuarterEndClosing);

	/**
	 * Indicates if the report should be executed on the end year closing.
	 */
	public boolean executeOnYearEndClosing();

	/**
	 * Setter
	 * @see executeOnYearEndClosing
	 */
	public void setExecuteOnYearEndClosing(boolean executeOnYearEndClosing);
}

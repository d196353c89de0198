/*
 * Declares a result with revenue entries and failures, each failure having value and code strings.
 */
package amadeus.biz.replication.rest.code;

public interface Revenuedata {
	java.util.List<Revenuetype> getRevenue();

	java.util.List<Revenuedata.Failure> getFailure();

	public static interface Failure {
		public String getValue();

		public void setValue(String value);

		public String getCode();

		public void setCode(String value);

	}

}

/*
 * Declares a result holding time-reporting entries and failures, each failure having value and
 * code strings. Neither list has a setter.
 */
package amadeus.biz.replication.rest.code;

public interface Timereporting {
	public java.util.List<Timereportingtype> getTimereporting();

	public java.util.List<Timereporting.Failure> getFailure();

	public static interface Failure {
		public String getValue();

		public void setValue(String value);

		public String getCode();

		public void setCode(String value);

	}

}

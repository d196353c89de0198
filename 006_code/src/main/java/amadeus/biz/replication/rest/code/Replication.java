/*
 * Declares the top-level envelope, holding auth, request, data, response and error parts plus a
 * macro list. The nested Error type carries value, code and severity strings.
 */
package amadeus.biz.replication.rest.code;

public interface Replication {
	public Auth getAuth();

	public void setAuth(Auth value);

	public Request getRequest();

	public void setRequest(Request value);

	public Data getData();

	public void setData(Data value);

	public Response getResponse();

	public void setResponse(Response value);

	/**
	 * No setter is declared for the macro list, so callers can reach it only through this getter.
	 */
	public java.util.List<Macro> getMacro();

	public static interface Error {
		public String getValue();

		public void setValue(String value);

		public String getCode();

		public void setCode(String value);

		public String getSeverity();

		public void setSeverity(String value);

	}

	public Replication.Error getError();

	public void setError(Replication.Error value);

}

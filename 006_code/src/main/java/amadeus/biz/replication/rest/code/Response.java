/*
 * Declares a response holding a text value and a primitive success flag that is never null.
 */
package amadeus.biz.replication.rest.code;

public interface Response {
	public String getValue();

	public void setValue(String value);

	public boolean isSuccess();

	public void setSuccess(boolean value);
}

/*
 * Serializable outcome of an operation: an id, a Severity and a Code, variadic params, the subject
 * and action it concerns, and settable amadeusCode and amadeusMessage strings.
 */
package amadeus.biz.result;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;

import java.io.Serializable;

public interface Result extends Serializable
{
	public String getId();

	public Severity getSeverity();

	public Code getCode();

	public Object[] getParams();

	public void setParams(Object... params);

	public Subjects getSubject();

	public void setSubject(Subjects subject);

	public Actions getAction();

	public void setAction(Actions action);
	
	public String getAmadeusCode();

	public void setAmadeusCode(String amadeusCode);
	
	public String getAmadeusMessage();

	public void setAmadeusMessage(String amadeusMessage);
}

/*
 * Contract for a serializable push message: action, subject and object id with string-keyed
 * params, one recipient, numeric and message identifiers, and a text form of the params.
 */
package amadeus.biz.push;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;

import java.io.Serializable;
import java.util.Map;

public interface PushMessage extends Serializable
{

	public Actions getAction();

	public Subjects getSubject();

	public String getId();

	public Map<String, Object> getParams();

	public GlobalAcf getRecipient();

	public void setRecipient(GlobalAcf recipient);

	public long getIdentifier();

	public String getMap();

	public String getMessageId();
}

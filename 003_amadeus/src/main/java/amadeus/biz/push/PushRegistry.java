/*
 * Business service for storing push messages and fetching the next one addressed to a recipient,
 * in a deleting and a non-deleting variant; every call takes the application context.
 */
package amadeus.biz.push;

import amadeus.authentication.GlobalAcf;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface PushRegistry extends BusinessService
{
	public void sendPushMessage(ApplicationContext appctx, PushMessage pushMessage);
	public PushMessage getNextPushMessage(ApplicationContext appctx, GlobalAcf globalAcf);
	public PushMessage getNextPushMessageWithoutDelete(ApplicationContext appctx, GlobalAcf globalAcf);
}

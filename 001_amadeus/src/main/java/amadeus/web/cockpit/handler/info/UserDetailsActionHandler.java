/*
 * Implements the action handler contract for user details, with both request methods returning
 * null and reading none of their arguments. Unlike the pos handlers, it is created through a
 * public constructor rather than a shared instance.
 */
package amadeus.web.cockpit.handler.info;

import amadeus.i18n.Language;
import amadeus.tools.velocity.Translator;
import amadeus.web.cockpit.AmadeusCockpit;
import amadeus.web.cockpit.handler.ActionHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class UserDetailsActionHandler implements ActionHandler {

	public UserDetailsActionHandler(){
		super();
	}
	
	public String handleGetRequest(final AmadeusCockpit servlet,
								   final Language language, 
			                       final Translator translator,
			                       final HttpServletRequest request){
		
		
		return null;
	}
	
	public String handlePostRequest(final AmadeusCockpit servlet,
			                        final Language language, 
			                        final Translator translator,
		                            final HttpServletRequest request, 
		                            final Map<String, String> parameters){
		return null;
	}
}

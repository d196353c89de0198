/*
 * Dispatches facility commands by action to one of four handlers, each returning a one-element
 * Result array with a localized code and message. USE and REGISTER start the server timer and
 * status manager through ServerCleanUpManager before replying. SET replies with a listening
 * confirmation, then stores a TAN from the AuthenticationManager as pending for the facility and
 * pushes it there. CONFIRM reads that pending TAN back and commits it, so it relies on an earlier
 * SET for the same facility.
 */
package amadeus.biz.interpreter.impl;

import amadeus.authentication.AuthenticationManager;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

public class AcfCommandHandler implements CommandHandler
{
	/**
	 * Single shared handler built eagerly in the static block; the private constructor keeps it
	 * the only one, and it holds no per-call state.
	 */
	private static CommandHandler instance;

	static
	{
		instance = new AcfCommandHandler();
	}
	
	private AcfCommandHandler()
	{
	}
	
	public static CommandHandler getInstance()
	{
		return instance;
	}
	
	@Override
	public Result[] handleCommand(ApplicationContext appctx, Command command)
	{
		// Any action outside these four cases falls to default; a null action makes the enum
		// switch throw NullPointerException.
		switch (command.getAction())
		{
			case USE:
			{
				return useAcf(appctx, command);
			}
			
			case REGISTER:
			{
				return registerAcf(appctx, command);
			}
			
			case CONFIRM:
			{
				return confirmAcf(appctx, command);
			}
			
			case SET:
			{
				return setAcf(appctx, command);
			}
			
			default:
			{
				// Unknown actions give one FAIL result with UNKNOWN_OPTION, and the message is
				// formatted with the command id.
				Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, 
						Subjects.ORGANIZATION, Actions.UNKNOWN);
				
				sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), 
						new Object [] { command.getId() }));
				return new Result [] { sr };
			}
		}
	}

	private Result[] setAcf(ApplicationContext appctx, Command command)
	{
		// send confirmation to the facility
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.ACF_LISTENING_OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.ACF_LISTENING_OKAY.getLongText(
				appctx.getLocale(), new Object [] {}));

		// The reply is built first, but if obtaining, storing or pushing the TAN throws, no result
		// is returned.
		initiateNewTan(appctx, command);
		
		return new Result [] { result };
	}

	private Result[] confirmAcf(ApplicationContext appctx, Command command)
	{
		AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(
				appctx, "AuthenticationManager");

		// The facility is looked up by the "acf" parameter, not the command id that SET stores
		// under; a missing facility fails here, outside the try, so it is not wrapped.
		String tan = am.getAcf((String) command.getParams().get("acf")).getPendingTan();
		String code = (String) command.getParams().get("acf");
		// Failures while committing the TAN are rethrown as IllegalStateException with the cause
		// kept.
		try
		{
			CodeDefinition.ACF_CONFIRM_TAN_OKAY.getLongText(appctx.getLocale(), new Object [] {});
			am.setTanForAcf(code, tan);
		} catch (Exception nfe) {
			throw new IllegalStateException("setting the TAN for the facility failed", nfe);
		}

		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		// The reply hands back both the command id and the TAN that was just committed.
		result.setParams(new Object[] { command.getId(), tan });
		result.setAmadeusCode(CodeDefinition.ACF_CONFIRM_TAN_OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.ACF_CONFIRM_TAN_OKAY.getLongText(
				appctx.getLocale(), new Object [] { }));
		return new Result [] { result };
	}

	private Result[] registerAcf(ApplicationContext appctx, Command command)
	{
		// Both calls run on every REGISTER, as they do on every USE, before the reply is built.
		ServerCleanUpManager.initAmadeusTimer();
		ServerCleanUpManager.initStatusDamonManger();

		// send information back to the facility
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		result.setParams(new Object [] { command.getId() });
		result.setAmadeusCode(CodeDefinition.ACF_REGISTRATION_OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.ACF_REGISTRATION_OKAY.getLongText(
				appctx.getLocale(), new Object [] { }));
		return new Result [] { result };
	}
	
	private Result[] useAcf(ApplicationContext appctx, Command command)
	{
		ServerCleanUpManager.initAmadeusTimer();
		ServerCleanUpManager.initStatusDamonManger();
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		result.setParams(new Object [] { command.getId() });
		result.setAmadeusCode(CodeDefinition.ACF_USE_OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.ACF_USE_OKAY.getLongText(
				appctx.getLocale(), new Object [] { }));
		return new Result [] { result };
	}

	// stores a new pending TAN for the facility and pushes it to the facility
	private void initiateNewTan(ApplicationContext appctx, Command command)
	{
		AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(
				appctx, "AuthenticationManager");

		// The TAN is keyed by command id and recorded as pending so a later CONFIRM can read it
		// via getPendingTan.
		String newTan = am.getTanForAcf(command.getId());
		am.setPendingTan(command.getId(), newTan);
		
		// The push carries the TAN as its payload under SET and ACF, with null and 0 for the
		// remaining arguments.
		PushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(),
				Actions.SET, Subjects.ACF, newTan, null, 0);

		// The recipient is the facility found under the same command id used to store the pending
		// TAN.
		pm.setRecipient(am.getAcf(command.getId()));

		PushRegistry pr = PushRegistryImpl.getInstance();
		pr.sendPushMessage(appctx, pm);
	}
}

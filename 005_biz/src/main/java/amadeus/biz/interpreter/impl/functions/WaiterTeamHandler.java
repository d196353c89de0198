/*
 * Handles the waiter team functions: joining a team, leaving it, pulling another waiter into it,
 * releasing a member, assigning a team role, and listing the team options. Each public method
 * reads the session from the application context and then checks the session, the logged-in waiter
 * and a "Y" permission parameter, in that order, before doing any work; each returns a one-element
 * Result array. Called without parameter p1, most methods return a section of follow-up entries
 * whose function numbers carry the chosen id. Called again with p1, and p2 for roles, they parse
 * the numbers, look the entities up through the DAOs and act through the team manager. Team
 * changes update the waiter's team field, save and flush, then push an ENTERTEAM or LEAVETEAM
 * message to each drink dispenser terminal found in a session query; getActualTeam resolves a team
 * from active memberships instead of the stored field.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.WaiterTeamInstance;
import amadeus.branch.teams.WaiterTeamManager;
import amadeus.branch.teams.WaiterTeamMembership;
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.branch.teams.dao.WaiterTeamDao;
import amadeus.branch.teams.dao.WaiterTeamRoleDao;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.timereporting.impl.TimeReportingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Function handler for the team functions 22 - 26.
 * This function handler provides methods for working with teams.
 *
 */
public final class WaiterTeamHandler {

	/**
	 * Eager singleton created when the class loads; with the private constructor below,
	 * getInstance is the only way to obtain a handler.
	 */
	private static WaiterTeamHandler instance = new WaiterTeamHandler();

	private WaiterTeamHandler() {
		super();
	}

	public static WaiterTeamHandler getInstance() {
		return WaiterTeamHandler.instance;
	}

	/**
	 * Shared factory used by every method to create the result sections and, in the member
	 * listing, the datasets.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Function 24 + waiter + role
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] assignWaiterTeamRole(final ApplicationContext appctx, final Command command, final String functNbr) {
		// Function 24 runs in three steps, chosen by the parameters present: no p1 lists the
		// team's members, p1 alone lists the roles for that member, and p1 with p2 assigns the
		// role. Before that it checks the session, the waiter, the WR_ASSIGN_TEAMROLE permission
		// and the waiter's team, in that order.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		// A missing session yields INVALID_SESSION with the UNKNOWN message. Like every failure
		// result in this class except the already-in-team case of function 22, its params hold the
		// function number and "syntax"; successes use "okay".
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// Only the exact string "Y" grants the permission; null or any other value takes this
		// branch and denies.
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name()))) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// Without a team there is no member list to work on, so the call fails NOTPOSSIBLE and
		// reports FUNCTION_NO_PERMISSION.
		if (session.getWaiter().getTeam() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// Step one: without p1, build the list of selectable team members from the team manager.
		if (command.getParams().get("p1") == null) {
			Section functionListDetails = factory.createSection();
			Waiter[] waiters = WaiterTeamManagerImpl.getInstance().getTeamMembers(appctx, session.getWaiter().getTeam());
			if (waiters != null) {
				for (Waiter waiter : waiters) {
					// A member is listed only when active and when its team id matches the session
					// waiter's team id. The entry number is "24 <waiter number>", so choosing
					// waiter 7 sends "24 7" and re-enters this method with p1 = "7".
					if (waiter.isActive() && waiter.getTeam() != null && session.getWaiter().getTeam().getId() == waiter.getTeam().getId()) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("24 " + waiter.getNumber()).functionName(waiter.getName() + " Rolle zuweisen").withAction();						
					}
				}
			}			
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };					
		}
		// Non-numeric p1 such as "abc" becomes 0. The condition below rejects 0, so such input
		// ends in the common NOTPOSSIBLE result at the end.
		int waiterNbr;
		try {
			waiterNbr = Integer.valueOf((String)command.getParams().get("p1"));
		} catch (NumberFormatException exc) {
			waiterNbr = 0;
		}
		Waiter waiter;
		// Short-circuit order matters: the DAO is queried only for a non-zero number, and getTeam
		// is null-checked before its id is read. The target must belong to the same team as the
		// session waiter.
		if ((waiterNbr != 0) && ((waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr)) != null) && (waiter.getTeam() != null) && (waiter.getTeam().getId() == session.getWaiter().getTeam().getId())) {
			if (command.getParams().get("p2") == null) {
				// Step two: without p2, every role is offered for the chosen waiter. If readAll
				// returns null, no list is built and the method falls through to the final failure
				// result.
				WaiterTeamRole[] roles = (WaiterTeamRole[])WaiterTeamRoleDao.getInstance().readAll(appctx, null);
				if (roles != null) {
					Section functionListDetails = factory.createSection("function.list.details");
					for (WaiterTeamRole role : roles) {
						// The displayed number is "24 <role>", but the action carries both ids.
						// For example, waiter 7 and role 2 give the action "24 7 2", which
						// supplies p1 and p2 on the next call.
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("24 " + role.getNumber()).functionName(waiter.getName() +  " als " + role.getName() + " eintragen").withAction("24 " + waiter.getNumber() + " " + role.getNumber());	
					}
					result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
					result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
					result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
					result.setParams(new Object[] { functNbr, "okay", functionListDetails });
					return new Result[] { result };					
				}				
			} else {
				// p2 is parsed like p1; a non-numeric value becomes 0 and is rejected by the next
				// condition.
				int waiterTeamRoleNbr;
				try {
					waiterTeamRoleNbr = Integer.valueOf((String)command.getParams().get("p2"));
				} catch (NumberFormatException exc) {
					waiterTeamRoleNbr = 0;
				}
				WaiterTeamRole role;
				if ((waiterTeamRoleNbr != 0) && ((role = (WaiterTeamRole)WaiterTeamRoleDao.getInstance().readByNumber(appctx, waiterTeamRoleNbr)) != null)) {
					// The role is stored on the target's membership in the team's currently active
					// instance. A missing instance, a missing membership, or setTeamRole returning
					// false each skip the success branch.
					WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, session.getWaiter().getTeam());
					if (instance != null) {
						WaiterTeamMembership membership = WaiterTeamManagerImpl.getInstance().getActiveMembership(appctx, instance, waiter);
						if (membership != null) {
							if (WaiterTeamManagerImpl.getInstance().setTeamRole(appctx, membership, role)) {
								result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
								result.setAmadeusCode(CodeDefinition.WAITERTEAM_ROLE_OK.toString());
								// The success message is filled with the assigned role's number.
								result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ROLE_OK.getLongText(appctx.getLocale(), new Object[] { (role.getNumber()) }));
								result.setParams(new Object[] { functNbr, "okay" });
								return new Result[] { result };								
							}
						}
					}
				}
			}
		}
		// Common fallback for a zero or unknown waiter number, a waiter from another team, and a
		// missing role, instance or membership. It also covers a rejected role change.
		result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
		result.setParams(new Object[] { functNbr, "syntax" });		
		return new Result[] { result };				
	}
	
	/**
	 * Function 26 + waiter
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] releaseWaiterTeamMember(final ApplicationContext appctx, final Command command, final String functNbr) {
		// Function 26 removes another waiter from the session waiter's team. Its checks mirror
		// function 24, but use WR_RELEASE_TEAMMEMBER, and a missing team reports
		// WAITERTEAM_NOT_IN_TEAM.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name()))) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter().getTeam() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// Without p1, the team manager's member list is offered. Each active member other than the
		// session waiter (compared by id) appears as "26 <waiter number>".
		if (command.getParams().get("p1") == null) {
			Section functionListDetails = factory.createSection("function.list.details");
			Waiter[] waiters = WaiterTeamManagerImpl.getInstance().getTeamMembers(appctx, session.getWaiter().getTeam());
			if (waiters != null) {
				for (Waiter waiter : waiters) {
					System.out.println(waiter.getTeam());
					if (waiter.isActive() && session.getWaiter().getId() != waiter.getId()) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("26 " + waiter.getNumber()).functionName(waiter.getName() + " aus Team nehmen").withAction();						
					}
				}
			}			
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };					
		}
		// Non-numeric p1 becomes 0 and ends in the final NOTPOSSIBLE result.
		int waiterNbr;
		try {
			waiterNbr = Integer.valueOf((String)command.getParams().get("p1"));
		} catch (NumberFormatException exc) {
			waiterNbr = 0;
		}
		Waiter waiter;
		// The target must exist and share the session waiter's team id; the leave is then
		// performed on the target's own team object.
		if ((waiterNbr != 0) && ((waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr)) != null) && (waiter.getTeam() != null) && (waiter.getTeam().getId() == session.getWaiter().getTeam().getId())) {
			WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
			WaiterTeamMembership membership = mngr.leaveTeam(appctx, waiter.getTeam(), waiter);
			// leaveTeam signals failure by returning null or a membership whose closing time is still
			// null. In that case the waiter keeps their team and no push messages are sent.
			if ((membership == null) || (membership.getClosingTime() == null)) {
				result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.toString());
				result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.getLongText(appctx.getLocale(), new Object[0]));
				result.setParams(new Object[] { functNbr, "syntax" });		
				return new Result[] { result };					
			}
			// The team field is cleared only after leaveTeam has closed the membership, so the
			// stored field and the membership record stay in step. The waiter is saved through the
			// DAO and through the persistence session.
			waiter.setTeam(null);
			WaiterDao.getInstance().save(appctx, waiter);		
			//Push message
			appctx.getPersistencySession().save(waiter);
			// Flushing before the native query and the pushes writes the pending changes first.
			appctx.getPersistencySession().flush();		
			// The push registry is looked up by name as a business service each time it is needed.
			PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
			// The query returns the terminal id of each session in this organization whose
			// terminal type is in the list from getDDTypes, which is spliced into the IN clause as
			// text. The organization id is bound as a parameter, and caching is off so current
			// sessions are read. There is no DISTINCT, so one row comes back per session.
			@SuppressWarnings("unchecked")
			List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			// Each returned terminal is read and sent a LEAVETEAM message for the drink dispenser
			// subject, addressed by terminal number and carrying the released waiter's number. The
			// message reuses the command's message id and the terminal's global acf.
			for (Integer id : dds) {
				Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("waiter", String.valueOf(waiter.getNumber()));
				SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.LEAVETEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
			}
			// The success result carries only the function number; WAITERTEAM_LEAVE_OK is filled
			// with functNbr here.
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_OK.toString());
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_OK.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay" });
			return new Result[] { result };					
		}
		// Reached for a zero or unknown waiter number, or a waiter in another team.
		result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
		result.setParams(new Object[] { functNbr, "syntax" });		
		return new Result[] { result };				
	}
	
	/**
	 * Function 25 + waiter
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] assignWaiterTeamMember(final ApplicationContext appctx, final Command command, final String functNbr) {
		// Function 25 pulls a waiter who has no team into the session waiter's team. It checks the
		// WR_ASSIGN_TEAMMEMBER permission and requires the session waiter to have a team.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name()))) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter().getTeam() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// Candidates come from all waiters, not from a team. A waiter is offered when active, not
		// the session waiter, and logged in according to time reporting. Waiters already in a team
		// are not filtered out here; the p1 branch rejects them.
		if (command.getParams().get("p1") == null) {
			Section functionListDetails = factory.createSection("function.list.details");
			Waiter[] waiters = (Waiter[])WaiterDao.getInstance().readAll(appctx, null);
			// This flag records whether any entry was added. With no candidates the call still
			// succeeds, but reports NO_OTHERWAITER_LOGGED with the empty section.
			boolean iswaiteractive = false;
			if (waiters != null) {
				for (Waiter waiter : waiters) {
					if (waiter.isActive() && session.getWaiter().getId() != waiter.getId()
							&& TimeReportingManagerImpl.getInstance().isLoggedIn(appctx, waiter.getPerson(appctx))) {
						iswaiteractive = true;
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("25 " + waiter.getNumber()).functionName(waiter.getName() + " ins Team holen").withAction();						
					}
				}
			}
			if (!iswaiteractive) {
				result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
				result.setAmadeusCode(CodeDefinition.NO_OTHERWAITER_LOGGED.toString());
				result.setAmadeusMessage(CodeDefinition.NO_OTHERWAITER_LOGGED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
				result.setParams(new Object[] { functNbr, "okay", functionListDetails });
				return new Result[] { result };					
			}	
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };					
		}
		// Non-numeric p1 becomes 0 and leads to the final NOTPOSSIBLE result.
		int waiterNbr;
		try {
			waiterNbr = Integer.valueOf((String)command.getParams().get("p1"));
		} catch (NumberFormatException exc) {
			waiterNbr = 0;
		}
		Waiter waiter;
		// The p1 branch requires only that the waiter exists and has no team. Activity and login
		// are checked only while building the list above.
		if ((waiterNbr != 0) && ((waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr)) != null) && (waiter.getTeam() == null)) {
			WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
			// enterTeam's return value is not used. The target's team field is then set to the
			// session waiter's team and saved, so the change is stored whatever enterTeam did.
			mngr.enterTeam(appctx, session.getWaiter().getTeam(), waiter);
			waiter.setTeam(session.getWaiter().getTeam());
			WaiterDao.getInstance().save(appctx, waiter);	
			//Push message
			appctx.getPersistencySession().save(waiter);
			appctx.getPersistencySession().flush();		
			PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
			@SuppressWarnings("unchecked")
			List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			// Each drink dispenser terminal from the query gets an ENTERTEAM message carrying both
			// the team number and the added waiter's number.
			for (Integer id : dds) {
				Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("team", String.valueOf(session.getWaiter().getTeam().getNumber()));
				params.put("waiter", String.valueOf(waiter.getNumber()));
				SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.ENTERTEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
			}
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_ENTER_OK.toString());
			// The success message is filled with the team number as a string.
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ENTER_OK.getLongText(appctx.getLocale(), new Object[] { String.valueOf((session.getWaiter().getTeam().getNumber())) }));
			result.setParams(new Object[] { functNbr, "okay" });
			return new Result[] { result };					
		}
		// Reached for a zero or unknown number, or a waiter who already has a team.
		result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
		result.setParams(new Object[] { functNbr, "syntax" });		
		return new Result[] { result };				
	}
		
	/**
	 * This scans every team in readAll order. Inactive teams and teams without an active instance
	 * are skipped. The first team holding the waiter's active membership is returned, otherwise
	 * null.
	 */
	private WaiterTeam getActualTeam(ApplicationContext appctx, Waiter w) {
		// Each active team costs two manager lookups, so the scan grows with the number of teams.
		WaiterTeam[] teams = (WaiterTeam[])WaiterTeamDao.getInstance().readAll(appctx, null);
		for(WaiterTeam t:teams) {
			if (!t.isActive()) {
				continue;
			}
			// Only the team's current active instance is consulted, so a membership in an earlier
			// instance of the same team does not count.
			WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, t);		
			if (instance == null) {
				continue;
			}
			WaiterTeamMembership msh = WaiterTeamManagerImpl.getInstance().getActiveMembership(appctx, instance, w);
			if (msh != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Function 23
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] leaveWaiterTeam(final ApplicationContext appctx, final Command command, final String functNbr) {
		// Function 23 lets the session waiter leave their own team and reads no parameters. It
		// checks the WR_LEAVE_TEAM permission, resolves the team, closes the membership, finalizes
		// the current table's bookings if needed, clears the team and pushes LEAVETEAM.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name()))) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// The team from active memberships takes precedence. The stored team field is used only
		// when no active membership is found.
		WaiterTeam team = getActualTeam(appctx, session.getWaiter());
		if (team == null) {
			team = session.getWaiter().getTeam();
		}		
		// The number is captured now because the waiter's team field is cleared before the success
		// message is built. It is 0 only when team is null, and that case returns right below.
		int teamNbr = (team==null) ? 0 : team.getNumber();
		if (team == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });		
			return new Result[] { result };		
		}
		WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();			
		WaiterTeamMembership membership = mngr.leaveTeam(appctx, team, session.getWaiter());
		// Here only a returned membership with an open closing time counts as failure. A null
		// return from leaveTeam proceeds to clearing the team.
		if ((membership != null) && (membership.getClosingTime() == null)) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.toString());
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[] { result };
		}
		// The current table's bookings are finalized only when that table belongs to the team
		// resolved above. This runs before the waiter's team is set to null.
		if ((session.getTable() != null) && (session.getTable().getWaiterTeam()!=null) && (session.getTable().getWaiterTeam().getId()==team.getId())) {
			// The booking manager takes a list, so the single current table is wrapped in one.
			ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
			tables.add(session.getTable());
			((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
		}
		// The session waiter's team field is cleared and saved through the DAO. The success
		// message below therefore relies on teamNbr rather than the waiter.
		session.getWaiter().setTeam(null);
		WaiterDao.getInstance().save(appctx, session.getWaiter());
		//Push message
		appctx.getPersistencySession().save(session);
		// The session object is saved through the persistence session and everything is flushed
		// before the terminal query runs.
		appctx.getPersistencySession().flush();		
		PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
		@SuppressWarnings("unchecked")
		List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
		// Each drink dispenser terminal gets a LEAVETEAM message with the session waiter's number.
		for (Integer id : dds) {
			Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
			SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.LEAVETEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
			pr.sendPushMessage(appctx, pm);
		}
		result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_OK.toString());
		
		// The message is filled with the captured number; for example, leaving team 3 passes "3".
		result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_OK.getLongText(appctx.getLocale(), new Object[] { String.valueOf(teamNbr) }));
		result.setParams(new Object[] { functNbr, "okay" });		
		return new Result[] { result };				
	}

	/**
	 * Function 22 + team
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] enterWaiterTeam(final  ApplicationContext appctx, final Command command, final String functNbr) {
		// Function 22 lets the session waiter join a team. Without p1 it lists the active teams,
		// and with p1 it joins the numbered team. It checks the WR_ENTER_TEAM permission first.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name()))) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// The waiter's team field is overwritten with the team from active memberships, even when
		// that is null. The check below therefore judges actual membership rather than the stored
		// value.
		WaiterTeam wteam = getActualTeam(appctx, session.getWaiter());
		session.getWaiter().setTeam(wteam);
		// An existing active membership blocks joining with WAITER_INTEAM_ALREADY. In this result,
		// params hold only the team name, not the function number.
		if (session.getWaiter().getTeam() != null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITER_INTEAM_ALREADY.toString());
			result.setAmadeusMessage(CodeDefinition.WAITER_INTEAM_ALREADY.getLongText(appctx.getLocale(), new Object[] { session.getWaiter().getTeam().getName() }));
			result.setParams(new Object[] { session.getWaiter().getTeam().getName() });
			return new Result[]{result};
		}
		// Without p1, each active team is offered as "22 <team number>"; choosing team 4 re-enters
		// with p1 = "4".
		if (command.getParams().get("p1") == null) {
			Section functionListDetails = factory.createSection("function.list.details");
			WaiterTeam[] teams = (WaiterTeam[])WaiterTeamDao.getInstance().readAll(appctx, null);
			if (teams != null) {
				for (WaiterTeam team : teams) {
					if (team.isActive()) {
						FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("22 " + team.getNumber()).functionName("Team " + team.getName() + " beitreten").withAction();						
					} 
				}
			}			
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", functionListDetails });
			return new Result[] { result };					
		}
		// Non-numeric p1 becomes 0 and ends in the final NOTPOSSIBLE result.
		int teamNbr;
		try {
			teamNbr = Integer.valueOf((String)command.getParams().get("p1"));
		} catch (NumberFormatException exc) {
			teamNbr = 0;
		}
		WaiterTeam team;
		// The team must exist and be active; inactive teams are rejected even when entered by
		// number.
		if ((teamNbr != 0) && ((team = (WaiterTeam)WaiterTeamDao.getInstance().readByNumber(appctx, teamNbr)) != null) && team.isActive()) {
			WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
			// enterTeam's return value is not used. The team field is set, then both the session
			// and the waiter are saved and flushed before the pushes.
			mngr.enterTeam(appctx, team, session.getWaiter());
			session.getWaiter().setTeam(team);
			//Push message
			appctx.getPersistencySession().save(session);
			WaiterDao.getInstance().save(appctx, session.getWaiter());
			appctx.getPersistencySession().flush();		
			PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
			@SuppressWarnings("unchecked")
			List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
			// Each drink dispenser terminal gets an ENTERTEAM message with the joined team's
			// number and the session waiter's number.
			for (Integer id : dds) {
				Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("team", String.valueOf(team.getNumber()));
				params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
				SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.ENTERTEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
				pr.sendPushMessage(appctx, pm);
			}
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.WAITERTEAM_ENTER_OK.toString());
			// The success message is filled with the joined team's number, read back from the
			// waiter's team field.
			result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ENTER_OK.getLongText(appctx.getLocale(), new Object[] { String.valueOf((session.getWaiter().getTeam().getNumber())) }));
			result.setParams(new Object[] { functNbr, "okay" });		
			return new Result[] { result };					
		} 
		// Reached for a zero or unknown team number or an inactive team.
		result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[0]));
		result.setParams(new Object[] { functNbr, "syntax" });		
		return new Result[] { result };				
	}

	/**
	 * Lists the team functions the waiter may use; with parameter 0 the team members are listed.
	 * @param appctx Root application context
	 * @param command Command which is currently processed
	 * @param functNbr function number
	 * @return Result
	 */
	public Result[] listWaiterTeamOptions(final ApplicationContext appctx, final Command command, final String functNbr) {
		// This method has two modes. p1 "0" for a waiter with a team lists the team's memberships
		// with their enter and leave times; anything else lists the team functions the waiter's
		// permissions allow. Only the session and waiter are checked, with no permission check of
		// its own.
		AmadeusSession  session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		Result result;
		if (session == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		if (session.getWaiter() == null) {
			result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[0]));
			result.setParams(new Object[] { functNbr, "syntax" });
			return new Result[]{result};
		}
		// The match is on the exact string "0", so "00" or "0 " fall through to the function list.
		// So does "0" for a waiter without a team.
		if (("0".equals(command.getParams().get("p1"))) && (session.getWaiter().getTeam() != null)) {
			Section teamListDetails = factory.createSection("team.list.details");
			// A dataset is added for each membership returned by the manager. Leave fields are
			// filled only for memberships that have a closing time.
			WaiterTeamMembership[] info = WaiterTeamManagerImpl.getInstance().getMemberInfo(appctx, session.getWaiter().getTeam());
			if (info != null) {
				for (WaiterTeamMembership i : info) {
					Dataset dataset = factory.createDataset();
					teamListDetails.getDataset().add(dataset);
					dataset.setType("team.member");
					dataset.setWaiterNumber(i.getWaiter().getNumber());
					dataset.setWaiterName(i.getWaiter().getName());
					dataset.setPersonNumber(i.getWaiter().getPerson(appctx).getNumber());
					dataset.setPersonName(i.getWaiter().getPerson(appctx).getName());
					// The time of day is taken from the epoch milliseconds shifted by the default
					// time zone offset, modulo one day, so hh:mm:ss count from local midnight, as
					// the date fields below from a GregorianCalendar in the same zone. For example,
					// 3,723,000 ms past a day boundary gives time = 3723 s, so hh = 1, mm = 2,
					// ss = 3, which formats as "01:02:03".
					long time = ((i.getOpeningTime().getTime() + TimeZone.getDefault().getOffset(i.getOpeningTime().getTime())) % (24 * 60 * 60 * 1000)) / 1000;
					long hh = time / 3600;
					long mm = (time - hh * 3600) / 60;
					long ss = time % 60;
					Calendar d = new GregorianCalendar();
					d.setTime(i.getOpeningTime());
					// The date fields come from a GregorianCalendar in the default zone.
					// Calendar.MONTH is zero-based, so +1 is needed; March gives 2 + 1 = 3.
					int yy = d.get(Calendar.YEAR);
					int month = d.get(Calendar.MONTH) + 1;
					int dd = d.get(Calendar.DAY_OF_MONTH);
					// One-digit month and day are padded with "0"; for example, year 2000, month
					// 3, day 5 gives "2000-03-05".
					dataset.setEnterDate(yy + "-" + ((month < 10) ? ("0" + month) : month) + "-" + ((dd < 10) ? ("0" + dd) : dd));
					dataset.setEnterTime(((hh < 10) ? ("0" + hh) : hh) + ":" + ((mm < 10) ? ("0" + mm) : mm) + ":" + ((ss < 10) ? ("0" + ss) : ss));
					// The minute form drops the seconds; 1 h 2 m 3 s gives "01:02".
					dataset.setEnterTimeMinute(((hh < 10) ? ("0" + hh) : hh) + ":" + ((mm < 10) ? ("0" + mm) : mm));
					// The hour form is the padded hour alone, such as "01", or the hour as a
					// string when it has two digits.
					dataset.setEnterTimeHour(((hh < 10) ? ("0" + hh) : hh + ""));					
					if (i.getClosingTime() != null) {
						// The closing time runs through the same offset and modulo arithmetic as
						// the opening time, and its fields are formatted the same way.
						time = ((i.getClosingTime().getTime() + TimeZone.getDefault().getOffset(i.getClosingTime().getTime())) % (24 * 60 * 60 * 1000)) / 1000;
						hh = time / 3600;
						mm = (time - hh * 3600) / 60;
						ss = time % 60;
						d = new GregorianCalendar();
						d.setTime(i.getClosingTime());
						yy = d.get(Calendar.YEAR);
						month = d.get(Calendar.MONTH) + 1;
						dd = d.get(Calendar.DAY_OF_MONTH);
						dataset.setLeaveDate(yy + "-" + ((month < 10) ? ("0" + month) : month) + "-" + ((dd < 10) ? ("0" + dd) : dd));
						dataset.setLeaveTime(((hh < 10) ? ("0" + hh) : hh) + ":" + ((mm < 10) ? ("0" + mm) : mm) + ":" + ((ss < 10) ? ("0" + ss) : ss));
						dataset.setLeaveTimeMinute(((hh < 10) ? ("0" + hh) : hh) + ":" + ((mm < 10) ? ("0" + mm) : mm));
						dataset.setLeaveTimeHour(((hh < 10) ? ("0" + hh) : hh + ""));					
					}
				}
			}			
			result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
			result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
			result.setParams(new Object[] { functNbr, "okay", teamListDetails });
			return new Result[] { result };					
		}
		// In the default mode, "22 0" (team info) is offered only to a waiter with a team.
		// Functions 22 to 26 are added each time their own permission is "Y", without a parameter,
		// so choosing one opens that function's listing. For example, a waiter with no team and
		// only WR_LEAVE_TEAM set to "Y" sees just entry 23.
		Section functionListDetails = factory.createSection("function.list.details");
		if (session.getWaiter().getTeam() != null) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("22 0").functionName("Teaminfo anzeigen").withAction();						
		}
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(22).functionName("Team beitreten").withAction();						
		}
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(23).functionName("Team verlassen").withAction();						
		}
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(24).functionName("Teamrolle zuweisen").withAction();						
		}
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(25).functionName("Teammitglied holen").withAction();						
		}
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name()))) {
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(26).functionName("Teammitglied entlassen").withAction();						
		}
		// The options list always succeeds, even when it is empty because no permission is set and
		// the waiter has no team.
		result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());	
     	result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[] { functNbr }));
		result.setParams(new Object[] { functNbr, "okay", functionListDetails });
		return new Result[] { result };					
	}
}

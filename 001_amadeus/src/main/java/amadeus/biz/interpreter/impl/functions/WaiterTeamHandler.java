/*
 * Carries out the waiter-team functions numbered 22 to 26 for a terminal session: joining and
 * leaving a team, pulling another waiter into the acting waiter's team, releasing a member,
 * assigning a team role, and listing team options or member history. Each of the six function
 * methods reads the AMADEUS_SESSION object from the ApplicationContext. It checks for a session
 * and a waiter and, except for the listing method, a "Y" permission parameter, and returns a
 * one-element Result array. When p1 is absent, most functions return a function.list.details
 * section of follow-up function numbers the client can choose from. With p1 (and p2 for roles)
 * they act through WaiterTeamManagerImpl and the DAOs. Membership changes are saved and flushed,
 * then announced by push messages to the terminals found by a native query over sessions and
 * terminals of the types from DrinkDispenserHandler.getDDTypes().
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
 * Singleton handler whose only instance fields are the shared factory, so all request data arrives
 * through the method arguments and one instance can serve every session.
 */
public final class WaiterTeamHandler {
    /**
     * Created eagerly when the class is loaded, so getInstance never returns null.
     */
    private static WaiterTeamHandler instance = new WaiterTeamHandler();

    /**
     * Private so that getInstance is the single way to reach the handler.
     */
    private WaiterTeamHandler(){
    }

    public static WaiterTeamHandler getInstance(){
        return instance;
    }

    /**
     * Shared factory for the Section and Dataset objects that the methods place into result
     * params.
     */
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;


    // 24<WaiterNbr>(P1)<RoleNbr>(P2)
    public Result[] assignWaiterTeamRole(ApplicationContext appctx, Command command, String functNbr){
        // Flow for function 24: without p1 it lists the active members of the acting waiter's
        // team; with p1 but no p2 it lists the roles for that waiter; with both it sets the role
        // on the waiter's active membership. Any branch that does not return falls through to the
        // NOTPOSSIBLE result at the end.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            // Failure results carry {functNbr, "syntax"} as params. Success results carry
            // functNbr, "okay" and, for listings, the built section as a third element.
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // The permission parameter must be exactly "Y". Calling equals on the literal keeps an
        // absent (null) parameter from throwing, and treats it as a denial like any other value.
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name()))){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Roles can only be given within the acting waiter's own stored team, so a waiter without
        // one stops here. This function reports FUNCTION_NO_PERMISSION, while functions 25 and 26
        // report WAITERTEAM_NOT_IN_TEAM for the same case.
        if(session.getWaiter().getTeam() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // A missing p1 means the client asks for the candidate list rather than an action.
        if(command.getParams().get("p1") == null){
            Section functionListDetails = factory.createSection();
            // Members come from the manager for the acting waiter's stored team. A null array
            // leaves the section empty, but the result is still SUCCESS.
            Waiter[] waiters = WaiterTeamManagerImpl.getInstance().getTeamMembers(appctx, session.getWaiter().getTeam());
            if(waiters != null){
                for(Waiter waiter : waiters){
                    // Keeps only active waiters whose own stored team has the same id as the
                    // acting waiter's team. Waiters returned by the manager but stored under
                    // another team, or under none, are left out.
                    if(!waiter.isActive() || waiter.getTeam() == null || session.getWaiter().getTeam().getId() != waiter.getTeam().getId())
                        continue;
                    // Each entry is numbered "24 <waiter number>" to match the 24<WaiterNbr>(P1)
                    // syntax; waiter 7 gives "24 7".
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("24 " + waiter.getNumber()).functionName(waiter.getName() + " Rolle zuweisen").withAction();
                }
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] { result };
        }

        int waiterNbr;
        try{
            // The cast assumes p1 arrives as a String. Text that is not a number throws
            // NumberFormatException and becomes 0, so "abc" and "0" both skip the block below and
            // reach the final failure.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p1"));
        }
        catch(NumberFormatException exc){
            waiterNbr = 0;
        }
        if(waiterNbr != 0){
            // The lookup uses the waiter number the user sees, not a database id. A number with no
            // waiter gives null and ends in the failure result.
            Waiter waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
            // The target must exist and have the same stored team id as the acting waiter. Anyone
            // from another team, or with no team, falls through to NOTPOSSIBLE.
            if(waiter != null && waiter.getTeam() != null && waiter.getTeam().getId() == session.getWaiter().getTeam().getId()){

                // With a waiter but no p2, the method offers every role for that waiter.
                if(command.getParams().get("p2") == null){
                    // A null role array skips the listing and returns the generic failure, not an
                    // empty list.
                    WaiterTeamRole[] roles = (WaiterTeamRole[])WaiterTeamRoleDao.getInstance().readAll(appctx, null);
                    if(roles != null){
                        Section functionListDetails = factory.createSection("function.list.details");
                        for(WaiterTeamRole role : roles){
                            // The visible number is "24 <role number>", but the action string
                            // carries both values. Waiter 7 and role 3 give the action "24 7 3",
                            // which matches the 24<WaiterNbr>(P1)<RoleNbr>(P2) syntax.
                            FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("24 " + role.getNumber()).functionName(waiter.getName() + " als " + role.getName() + " eintragen").withAction("24 " + waiter.getNumber() + " " + role.getNumber());
                        }
                        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                        result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
                        result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
                        result.setParams(new Object[] {functNbr, "okay", functionListDetails});
                        return new Result[] { result };
                    }
                }
                else{

                    int waiterTeamRoleNbr;
                    try{
                        // Parsed like p1: a non-numeric value or 0 stops the assignment and ends
                        // in the failure result.
                        waiterTeamRoleNbr = Integer.valueOf((String) command.getParams().get("p2"));
                    }
                    catch(NumberFormatException exc){
                        waiterTeamRoleNbr = 0;
                    }
                    if(waiterTeamRoleNbr != 0){
                        // Roles are looked up by their visible number. An unknown number gives
                        // null and falls through.
                        WaiterTeamRole role = (WaiterTeamRole)WaiterTeamRoleDao.getInstance().readByNumber(appctx, waiterTeamRoleNbr);
                        if(role != null){
                            // The role is stored on the membership inside the team's active
                            // instance, not on the waiter. A team without an active instance, or a
                            // waiter without an active membership in it, cannot receive a role
                            // even though the stored team matched above.
                            WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, session.getWaiter().getTeam());
                            if(instance != null){
                                WaiterTeamMembership membership = WaiterTeamManagerImpl.getInstance().getActiveMembership(appctx, instance, waiter);
                                // A null membership and a false return from setTeamRole both fall
                                // through to the failure. On success the message is filled with
                                // the role number.
                                if(membership != null && WaiterTeamManagerImpl.getInstance().setTeamRole(appctx, membership, role)){
                                    Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                                    result.setAmadeusCode(CodeDefinition.WAITERTEAM_ROLE_OK.toString());
                                    result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ROLE_OK.getLongText(appctx.getLocale(), role.getNumber()));
                                    result.setParams(new Object[] {functNbr, "okay"});
                                    return new Result[] { result };
                                }
                            }
                        }
                    }
                }
            }
        }

        // Shared failure for invalid or zero numbers, lookup misses and a refused role update.
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});
        return new Result[] { result };
    }



    // 26<WaiterNbr>(P1)
    public Result[] releaseWaiterTeamMember(ApplicationContext appctx, Command command, String functNbr){
        // Flow for function 26: without p1 it lists the other active team members. With p1 it ends
        // that waiter's membership, clears their stored team, persists the change and sends a
        // LEAVETEAM push to each listed terminal.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Releasing needs the WR_RELEASE_TEAMMEMBER parameter to be exactly "Y".
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name()))){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // The acting waiter's stored team is used both to build the list and to check the target,
        // so it must be set.
        if(session.getWaiter().getTeam() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
            result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }

        // With no p1, the method builds the release menu from the manager's member list.
        if(command.getParams().get("p1") == null){
            Section functionListDetails = factory.createSection("function.list.details");
            Waiter[] waiters = WaiterTeamManagerImpl.getInstance().getTeamMembers(appctx, session.getWaiter().getTeam());
            if(waiters != null){
                for(Waiter waiter : waiters){
                    System.out.println(waiter.getTeam());
                    // Skips inactive waiters and the acting waiter, so nobody is offered the
                    // choice to release themselves. Unlike function 24, the listing does not check
                    // each member's own stored team; the check by stored team happens when the
                    // action runs.
                    if(!waiter.isActive() || session.getWaiter().getId() == waiter.getId())
                        continue;
                    // Entries are numbered "26 <waiter number>"; waiter 12 gives "26 12".
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("26 " + waiter.getNumber()).functionName(waiter.getName() + " aus Team nehmen").withAction();
                }
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] { result };
        }

        int waiterNbr;
        try{
            // A non-numeric or zero p1 ends in the NOTPOSSIBLE result at the end.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p1"));
        }
        catch(NumberFormatException exc){
            waiterNbr = 0;
        }
        if(waiterNbr != 0){
            Waiter waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
            // Only a waiter whose stored team matches the acting waiter's team can be released.
            if(waiter != null && waiter.getTeam() != null && waiter.getTeam().getId() == session.getWaiter().getTeam().getId()){
                WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
                // leaveTeam receives the target's stored team. It must run before setTeam(null)
                // below, which would otherwise leave no team to pass.
                WaiterTeamMembership membership = mngr.leaveTeam(appctx, waiter.getTeam(), waiter);
                // leaveTeam signals failure by returning null or a membership whose closing time
                // is still null; both give a failure result.
                if(membership == null || membership.getClosingTime() == null){
                    Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
                    result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.toString());
                    result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.getLongText(appctx.getLocale()));
                    result.setParams(new Object[] {functNbr, "syntax"});
                    return new Result[] { result };
                }
                // The stored team is cleared only after leaveTeam has closed the membership. The
                // waiter is saved through the DAO and the persistence session, and the flush
                // writes the change out before any push message is sent.
                waiter.setTeam(null);
                WaiterDao.getInstance().save(appctx, waiter);
                appctx.getPersistencySession().save(waiter);
                appctx.getPersistencySession().flush();

                // The push registry is fetched by service name for each call. The cast assumes
                // that the service registered under "PushRegistry" implements PushRegistry.
                PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
                // The query returns one terminal id per session row in this organization whose
                // terminal type is in the list from getDDTypes(). Rows are joined on both terminal
                // id and organization id, and setCacheable(false) makes each call read current
                // rows.
                List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
                for(Integer id: dds){
                    // Each id is loaded as a Terminal so that its visible number can address the
                    // push and its getAcf(appctx).getGlobalAcf() value can go into the message.
                    Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
                    Map<String, Object> params = new HashMap<String, Object>();
                    // A LEAVETEAM payload carries only the released waiter's number as a string,
                    // such as "12"; no team number is sent.
                    params.put("waiter", String.valueOf(waiter.getNumber()));
                    // The push reuses the command's message id, names the DRINKDISPENSER subject
                    // and targets the terminal by its number as a string.
                    SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.LEAVETEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
                    pr.sendPushMessage(appctx, pm);
                }

                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_OK.toString());
                // Here the leave message is filled with functNbr, whereas function 23 passes the
                // team number.
                result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_OK.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] {functNbr, "okay"});
                return new Result[] { result };
            }
        }

        // Reached for an invalid number, an unknown waiter, or a waiter outside the acting
        // waiter's team.
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});
        return new Result[] { result };
    }



    // 25<WaiterNbr>(P1)
    public Result[] assignWaiterTeamMember(ApplicationContext appctx, Command command, String functNbr){
        // Flow for function 25: without p1 it lists other active waiters who are logged in
        // according to time reporting. With p1 it places a waiter who has no stored team into the
        // acting waiter's team and announces this with ENTERTEAM pushes.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Pulling someone into the team needs the WR_ASSIGN_TEAMMEMBER parameter to be exactly
        // "Y".
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name()))){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // The acting waiter's stored team is where the new member goes, so it must exist.
        if(session.getWaiter().getTeam() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
            result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }

        if(command.getParams().get("p1") == null){
            Section functionListDetails = factory.createSection("function.list.details");
            // Candidates come from all waiters through readAll with a null argument, not only from
            // team members. A null array produces the "no other waiter" result.
            Waiter[] waiters = (Waiter[])WaiterDao.getInstance().readAll(appctx, null);
            // Set once any entry is added. It decides whether the reply uses NO_OTHERWAITER_LOGGED
            // or FUNCTION_EXECUTED.
            boolean iswaiteractive = false;
            if(waiters != null){
                for(Waiter waiter : waiters){
                    // Skips inactive waiters and the acting waiter. The list does not filter by
                    // team, and picking a waiter who already has a stored team ends in the failure
                    // result below.
                    if(!waiter.isActive() || session.getWaiter().getId() == waiter.getId())
                        continue;
                    // Only waiters whose linked person is reported as logged in by
                    // TimeReportingManagerImpl are offered. Active waiters who are not logged in
                    // are silently left out.
                    if(TimeReportingManagerImpl.getInstance().isLoggedIn(appctx, waiter.getPerson(appctx))){
                        iswaiteractive = true;
                        // Entries are numbered "25 <waiter number>"; waiter 4 gives "25 4".
                        FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("25 " + waiter.getNumber()).functionName(waiter.getName() + " ins Team holen").withAction();
                    }
                }
            }

            // Both replies are INFO and SUCCESS and include the section, which is empty here. Only
            // the code and message tell the client that no candidate was found.
            if(!iswaiteractive){
                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.NO_OTHERWAITER_LOGGED.toString());
                result.setAmadeusMessage(CodeDefinition.NO_OTHERWAITER_LOGGED.getLongText(appctx.getLocale(), functNbr));
                result.setParams(new Object[] {functNbr, "okay", functionListDetails});
                return new Result[] { result };
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] { result };
        }

        int waiterNbr;
        try{
            // A non-numeric or zero p1 skips the action and returns NOTPOSSIBLE.
            waiterNbr = Integer.valueOf((String) command.getParams().get("p1"));
        }
        catch(NumberFormatException exc){
            waiterNbr = 0;
        }
        if(waiterNbr != 0){
            Waiter waiter = (Waiter)WaiterDao.getInstance().readByNumber(appctx, waiterNbr);
            // The target must exist and have no stored team. Anyone already assigned, including
            // current members of this team, falls through to the failure result.
            if(waiter != null && waiter.getTeam() == null){
                WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
                // The membership is opened through the manager first, and then the waiter's stored
                // team is set to the same team.
                mngr.enterTeam(appctx, session.getWaiter().getTeam(), waiter);
                waiter.setTeam(session.getWaiter().getTeam());
                // The waiter is saved through both the DAO and the persistence session and then
                // flushed, so the change is written before the pushes.
                WaiterDao.getInstance().save(appctx, waiter);
                appctx.getPersistencySession().save(waiter);
                appctx.getPersistencySession().flush();


                PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
                // The same query for terminal ids as in function 26, re-run for each call with
                // caching off.
                List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
                for(Integer id: dds){
                    Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
                    Map<String, Object> params = new HashMap<String, Object>();
                    // An ENTERTEAM payload carries the team and the waiter; team 2 and waiter 4
                    // give {team="2", waiter="4"}, both as strings.
                    params.put("team", String.valueOf(session.getWaiter().getTeam().getNumber()));
                    params.put("waiter", String.valueOf(waiter.getNumber()));
                    SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.ENTERTEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
                    pr.sendPushMessage(appctx, pm);
                }

                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.WAITERTEAM_ENTER_OK.toString());
                // The success message is filled with the team number, taken from the acting
                // waiter's stored team.
                result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ENTER_OK.getLongText(appctx.getLocale(), String.valueOf(session.getWaiter().getTeam().getNumber())));
                result.setParams(new Object[] {functNbr, "okay"});
                return new Result[] { result };
            }
        }

        // Reached for an invalid number, an unknown waiter, or a waiter who already has a team.
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});
        return new Result[] { result };
    }

    /**
     * Finds the team from membership records instead of the waiter's stored team. It goes through
     * all teams in readAll order and returns the first active team whose active instance holds an
     * active membership for w, or null if none does.
     */
    private WaiterTeam getActualTeam(ApplicationContext appctx, Waiter w){
        WaiterTeam[] teams = (WaiterTeam[])WaiterTeamDao.getInstance().readAll(appctx, null);
        for(WaiterTeam t: teams){
            if(!t.isActive())
                continue;
            // Teams without an active instance cannot hold an active membership, so they are
            // skipped.
            WaiterTeamInstance instance = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, t);
            if(instance == null)
                continue;
            // A non-null membership means w currently belongs to t, and the search stops at that
            // first match.
            WaiterTeamMembership msh = WaiterTeamManagerImpl.getInstance().getActiveMembership(appctx, instance, w);
            if(msh != null)
                return t;
        }
        return null;
    }

    // 23
    public Result[] leaveWaiterTeam(ApplicationContext appctx, Command command, String functNbr){
        // Flow for function 23, which takes no parameters: the acting waiter leaves their current
        // team. The session table's bookings may be finalized, the stored team is cleared, and
        // LEAVETEAM pushes go out.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Leaving needs the WR_LEAVE_TEAM parameter to be exactly "Y".
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name()))){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }

        // An active membership takes priority. The stored team is used only when getActualTeam
        // finds no membership, so the waiter can still leave a team recorded only on the waiter.
        WaiterTeam team = getActualTeam(appctx, session.getWaiter());
        if(team == null)
            team = session.getWaiter().getTeam();
        // The team number is captured for the success message. The 0 case matches a null team,
        // which returns right below.
        int teamNbr = team == null ? 0 : team.getNumber();

        if(team == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.toString());
            result.setAmadeusMessage(CodeDefinition.WAITERTEAM_NOT_IN_TEAM.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
        // leaveTeam is given the resolved team, which may differ from the stored team when the
        // membership points elsewhere.
        WaiterTeamMembership membership = mngr.leaveTeam(appctx, team, session.getWaiter());


        // A null return is allowed to continue to the clearing steps. Only a returned membership
        // whose closing time is still unset stops the leave here.
        if(membership != null && membership.getClosingTime() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.toString());
            result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_NOTOK.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Runs only when the session table belongs to the team resolved above (from the active
        // membership, else the team stored on the waiter), before the waiter's team is cleared.
        if(session.getTable() != null && session.getTable().getWaiterTeam() != null && session.getTable().getWaiterTeam().getId() == team.getId()){
            // finalizeBookingsOnlyOwnWaiter takes a list, so the single session table is wrapped
            // in a one-element ArrayList.
            ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
            tables.add(session.getTable());
            ((BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager")).finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
        }
        // The stored team is cleared and the waiter saved through the DAO. The session object is
        // saved through the persistence session, and the flush happens before any push is sent.
        session.getWaiter().setTeam(null);
        WaiterDao.getInstance().save(appctx, session.getWaiter());
        appctx.getPersistencySession().save(session);
        appctx.getPersistencySession().flush();

        PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
        // The same query for terminal ids as in the other membership changes, listing the
        // terminals to notify.
        List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
        for(Integer id: dds){
            Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
            Map<String, Object> params = new HashMap<String, Object>();
            // The payload names the acting waiter by number; no team number is included.
            params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
            SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.LEAVETEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
            pr.sendPushMessage(appctx, pm);
        }


        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.WAITERTEAM_LEAVE_OK.toString());
        // Filled with the team number captured earlier, e.g. "3", rather than with functNbr.
        result.setAmadeusMessage(CodeDefinition.WAITERTEAM_LEAVE_OK.getLongText(appctx.getLocale(), String.valueOf(teamNbr)));
        result.setParams(new Object[] {functNbr, "okay"});
        return new Result[] { result };
    }



    // 22<P1>
    public Result[] enterWaiterTeam(ApplicationContext appctx, Command command, String functNbr){
        // Flow for function 22: it refuses if the waiter already has an active membership. Without
        // p1 it lists active teams; with p1 it joins that team, saves, and sends ENTERTEAM pushes.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // Joining needs the WR_ENTER_TEAM parameter to be exactly "Y".
        if(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name()))){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        // The in-memory stored team is replaced with the team from membership records, or null if
        // there is none. A stored team without an active membership therefore does not block
        // joining, while any active membership does.
        WaiterTeam wteam = getActualTeam(appctx, session.getWaiter());
        session.getWaiter().setTeam(wteam);

        if(session.getWaiter().getTeam() != null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.WAITER_INTEAM_ALREADY.toString());
            result.setAmadeusMessage(CodeDefinition.WAITER_INTEAM_ALREADY.getLongText(appctx.getLocale(), session.getWaiter().getTeam().getName()));
            // Unlike the other failures, params hold only the team name, without functNbr or
            // "syntax".
            result.setParams(new Object[] {session.getWaiter().getTeam().getName()});
            return new Result[] { result };
        }

        if(command.getParams().get("p1") == null){
            Section functionListDetails = factory.createSection("function.list.details");
            // All teams are read with a null argument. A null array leaves the menu empty but
            // still returns SUCCESS.
            WaiterTeam[] teams = (WaiterTeam[])WaiterTeamDao.getInstance().readAll(appctx, null);
            if(teams != null){
                for(WaiterTeam team : teams){
                    // Inactive teams are not offered, which matches the isActive check made when
                    // joining.
                    if(!team.isActive())
                        continue;
                    // Entries are numbered "22 <team number>"; team 5 gives "22 5", which matches
                    // the 22<P1> syntax.
                    FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("22 " + team.getNumber()).functionName("Team " + team.getName() + " beitreten").withAction();
                }
            }
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] { result };
        }

        int teamNbr;
        try{
            // A non-numeric or zero p1 skips the join and returns NOTPOSSIBLE.
            teamNbr = Integer.valueOf((String) command.getParams().get("p1"));
        }
        catch(NumberFormatException exc){
            teamNbr = 0;
        }
        if(teamNbr != 0){
            WaiterTeam team = (WaiterTeam)WaiterTeamDao.getInstance().readByNumber(appctx, teamNbr);
            // The team is looked up by its visible number and must exist and be active.
            if(team != null && team.isActive()){
                WaiterTeamManager mngr = WaiterTeamManagerImpl.getInstance();
                // The membership is opened through the manager, then the stored team is set. The
                // session and waiter are both saved, and a flush writes them out before the
                // pushes.
                mngr.enterTeam(appctx, team, session.getWaiter());
                session.getWaiter().setTeam(team);
                appctx.getPersistencySession().save(session);
                WaiterDao.getInstance().save(appctx, session.getWaiter());
                appctx.getPersistencySession().flush();


                PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
                List<Integer> dds = appctx.getPersistencySession().createNativeQuery("SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN (" + DrinkDispenserHandler.getInstance().getDDTypes() + "))").setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
                for(Integer id: dds){
                    Terminal t = (Terminal)TerminalDao.getInstance().read(appctx, id);
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The payload names the joined team and the waiter; team 5 and waiter 9 give
                    // {team="5", waiter="9"}.
                    params.put("team", String.valueOf(team.getNumber()));
                    params.put("waiter", String.valueOf(session.getWaiter().getNumber()));
                    SimplePushMessage pm = new SimplePushMessage(command.getMessageId(), appctx.getOrganizationId(), Actions.ENTERTEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params, t.getAcf(appctx).getGlobalAcf(), 0);
                    pr.sendPushMessage(appctx, pm);
                }

                Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
                result.setAmadeusCode(CodeDefinition.WAITERTEAM_ENTER_OK.toString());
                // The success message shows the joined team's number, read back from the stored
                // team set above.
                result.setAmadeusMessage(CodeDefinition.WAITERTEAM_ENTER_OK.getLongText(appctx.getLocale(), String.valueOf(session.getWaiter().getTeam().getNumber())));
                result.setParams(new Object[] {functNbr, "okay"});
                return new Result[] { result };
            }
        }

        // Reached for an invalid number or for a team that is missing or inactive.
        Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
        result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale()));
        result.setParams(new Object[] {functNbr, "syntax"});
        return new Result[] { result };
    }




    /**
     * With p1 equal to "0" and a stored team, this returns team.list.details with one Dataset per
     * membership record. Otherwise it returns a menu of functions 22 to 26, filtered by the
     * session's permission parameters. No permission parameter guards this method itself.
     */
    public Result[] listWaiterTeamOptions(ApplicationContext appctx, Command command, String functNbr){
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        if(session == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
            result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }
        if(session.getWaiter() == null){
            Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
            result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale()));
            result.setParams(new Object[] {functNbr, "syntax"});
            return new Result[] { result };
        }

        // "0" matches the "22 0" entry that the menu branch offers. Without a stored team the
        // request falls to the menu instead of returning an error.
        if("0".equals(command.getParams().get("p1")) && session.getWaiter().getTeam() != null){
            Section teamListDetails = factory.createSection("team.list.details");
            // Membership records for the stored team come from the manager. A null array gives an
            // empty team.list.details section with SUCCESS.
            WaiterTeamMembership info[] = WaiterTeamManagerImpl.getInstance().getMemberInfo(appctx, session.getWaiter().getTeam());
            if(info != null){
                for(WaiterTeamMembership i : info){
                    Dataset dataset = factory.createDataset();
                    teamListDetails.getDataset().add(dataset);
                    // Each member record is marked with the dataset type "team.member", and waiter
                    // and person fields are copied from the membership's waiter.
                    dataset.setType("team.member");
                    dataset.setWaiterNumber(i.getWaiter().getNumber());
                    dataset.setWaiterName(i.getWaiter().getName());
                    // Person number and name come from the waiter's linked person, which is loaded
                    // through the context.
                    dataset.setPersonNumber(i.getWaiter().getPerson(appctx).getNumber());
                    dataset.setPersonName(i.getWaiter().getPerson(appctx).getName());

                    // Shifts the opening time by the default time zone offset and takes it modulo
                    // one day in milliseconds, so hh:mm:ss is the local time of day. Example:
                    // 3,723,000 ms past midnight gives 3723 s, then hh=1, mm=2, ss=3, shown as
                    // "01:02:03". The date fields below come from a GregorianCalendar in the same
                    // default time zone, so date and time agree.
                    long time = ((i.getOpeningTime().getTime() + TimeZone.getDefault().getOffset(i.getOpeningTime().getTime())) % (24 * 60 * 60 * 1000)) / 1000;
                    // Splits the seconds of the day into hours, minutes and seconds. For example,
                    // 45296 s gives hh=12, mm=(45296-43200)/60=34 and ss=45296%60=56.
                    long hh = time / 3600;
                    long mm = (time - hh * 3600) / 60;
                    long ss = time % 60;
                    // The calendar uses the default time zone. Calendar.MONTH counts from 0, so 1
                    // is added to get the usual month number.
                    Calendar d = new GregorianCalendar();
                    d.setTime(i.getOpeningTime());
                    int yy = d.get(Calendar.YEAR);
                    int month = d.get(Calendar.MONTH) + 1;
                    int dd = d.get(Calendar.DAY_OF_MONTH);
                    // Month and day are zero-padded by hand; month 3 and day 9 give "-03-09". The
                    // year is printed as is.
                    dataset.setEnterDate(yy + "-" + (month < 10 ? "0" + month : month) + "-" + (dd < 10 ? "0" + dd : dd));
                    // Each ternary mixes a String and a long, and string concatenation turns
                    // either result into text. hh=9 gives "09" and hh=14 gives "14", so the time
                    // reads like "09:05:07".
                    dataset.setEnterTime((hh < 10 ? "0" + hh : hh) + ":" + (mm < 10 ? "0" + mm : mm) + ":" + (ss < 10 ? "0" + ss : ss));
                    dataset.setEnterTimeMinute((hh < 10 ? "0" + hh : hh) + ":" + (mm < 10 ? "0" + mm : mm));
                    // Hour-only field: both branches produce a String, e.g. "07" or "14".
                    dataset.setEnterTimeHour(hh < 10 ? "0" + hh : hh + "");

                    if(i.getClosingTime() != null){
                        // Same local time-of-day derivation as for the opening time, applied to the
                        // closing time. The leave fields are set only when a closing time exists;
                        // an open membership leaves them unset.
                        time = ((i.getClosingTime().getTime() + TimeZone.getDefault().getOffset(i.getClosingTime().getTime())) % (24 * 60 * 60 * 1000)) / 1000;
                        hh = time / 3600;
                        mm = (time - hh * 3600) / 60;
                        ss = time % 60;
                        d = new GregorianCalendar();
                        d.setTime(i.getClosingTime());
                        yy = d.get(Calendar.YEAR);
                        month = d.get(Calendar.MONTH) + 1;
                        dd = d.get(Calendar.DAY_OF_MONTH);
                        dataset.setLeaveDate(yy + "-" + (month < 10 ? "0" + month : month) + "-" + (dd < 10 ? "0" + dd : dd));
                        dataset.setLeaveTime((hh < 10 ? "0" + hh : hh) + ":" + (mm < 10 ? "0" + mm : mm) + ":" + (ss < 10 ? "0" + ss : ss));
                        dataset.setLeaveTimeMinute((hh < 10 ? "0" + hh : hh) + ":" + (mm < 10 ? "0" + mm : mm));
                        dataset.setLeaveTimeHour(hh < 10 ? "0" + hh : hh + "");
                    }
                }
            }
            // The reply carries the member section as its third param instead of a function list.
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", teamListDetails});
            return new Result[] { result };
        }
        else{
            // This menu is also returned when p1 is "0" but the waiter has no stored team.
            Section functionListDetails = factory.createSection("function.list.details");
            // The team info entry appears only when the waiter has a stored team, the same
            // condition the branch above requires.
            if(session.getWaiter().getTeam() != null)
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber("22 0").functionName("Teaminfo anzeigen").withAction();
            // Each entry is added only when its permission parameter is exactly "Y", so the menu
            // offers the same functions whose own checks would pass. These entries use int
            // function numbers with no argument, so the client gets the bare function and the
            // chosen function then builds its own sub-list.
            if("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ENTER_TEAM.name())))
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(22).functionName("Team beitreten").withAction();
            if("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_LEAVE_TEAM.name())))
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(23).functionName("Team verlassen").withAction();
            if("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMROLE.name())))
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(24).functionName("Teamrolle zuweisen").withAction();
            if("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_ASSIGN_TEAMMEMBER.name())))
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(25).functionName("Teammitglied holen").withAction();
            if("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_RELEASE_TEAMMEMBER.name())))
                FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(26).functionName("Teammitglied entlassen").withAction();
            // The menu is returned as SUCCESS even when no permission is granted and the section
            // is empty.
            Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
            result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), functNbr));
            result.setParams(new Object[] {functNbr, "okay", functionListDetails});
            return new Result[] { result };
        }
    }
}

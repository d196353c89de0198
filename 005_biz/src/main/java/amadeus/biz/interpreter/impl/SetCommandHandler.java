/*
 * Applies SET commands whose payload is Base64-encoded UTF-8 XML shaped as
 * <cmd><action>...</action></cmd>. handleCommand decodes the payload and reads the target and
 * number tags. It then passes the inner action text to one of three handlers: terminals and drink
 * dispensers get a new operations profile, and operations profiles get a new price level. Each
 * handler selects one record by number, or all records when the number is 0, and then reads the
 * set and value tags from the same action text. When the command carries a TimeRule, the handler
 * reloads it and writes a TimeRuleLog row before changing anything, plus a row marked 'N' for each
 * change that throws.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.timer.TimeRule;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.dao.OperationsProfileDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The private constructor makes INSTANCE the only object, so the synchronized handleProfile
 * serializes profile updates across all callers.
 */
public final class SetCommandHandler implements CommandHandler
{
    private static final CommandHandler INSTANCE = new SetCommandHandler();
    
    private SetCommandHandler()
    {
    }
    
    public static CommandHandler getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Reports success with the OKAY code once the chosen handler returns, whether or not anything
     * matched or changed; only an exception escaping a handler prevents this. Tags are found by
     * exact text, so whitespace between <cmd> and <action> yields no cmd and no change.
     */
    public Result[] handleCommand(ApplicationContext appctx, Command command)
    {
        String xml;
        try
        {
            // If decoding throws, xml becomes empty, the tag search below returns null, and
            // nothing is changed.
            xml = new String(Base64.decode(command.getXml()), "UTF-8");
        }
        catch (Exception exc)
        {
            xml = "";
        }

        ApplicationController.getInstance().getEasyLogger().info("SET Command", xml);
        
        // When this parameter is absent the value is null, and every handler then skips reloading
        // the rule, the TimeRuleLog rows and the execution log lines.
        TimeRule timeRule = (TimeRule)command.getParams().get("TimeRuleExecution");

        String cmd = StringUtils.substringBetween(xml, "<cmd><action>", "</action></cmd>");
        if (cmd != null)
        {
            String target = StringUtils.substringBetween(cmd, "<target>", "</target>");
            // A missing or non-numeric number tag becomes 0, which every handler treats as all
            // records; for example <number>x</number> with target terminal updates every terminal.
            int number = getInteger(StringUtils.substringBetween(cmd, "<number>", "</number>"));
            // Target names match case-insensitively; any other target is ignored and the command
            // still reports success.
            if ("terminal".equalsIgnoreCase(target))
            {
                handleTerminal(appctx, timeRule, cmd, number);
            }
            else if ("profile".equalsIgnoreCase(target))
            {
                handleProfile(appctx, timeRule, cmd, number);
            }
            else if ("drinkdispenser".equalsIgnoreCase(target))
            {
                handleDrinkDispenser(appctx, timeRule, cmd, number);
            }
        }
        
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.OKAY.toString());
        result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
        result.setParams(new Object[]{});
        
        return new Result[]{result};
    }
    
    /**
     * Integer.valueOf throws for null and for text such as " 7" or "7a", so absent, padded or
     * malformed tags all become 0, while "-3" stays -3.
     */
    private int getInteger(String text) 
    {
        int number;
        try
        {
            number = Integer.valueOf(text);
        }
        catch (Exception exc)
        {
            number = 0;
        }
        return number;
    }

    /**
     * Example: number 3, set profile, value 5 gives terminal 3 profile 5 and clears its alias;
     * number 0 does the same to every terminal that is not a drink dispenser. A value of 0, or a
     * set other than profile, only logs and changes nothing.
     */
    private void handleTerminal(ApplicationContext appctx, TimeRule timeRule, String cmd, int number)
    {
        List<Terminal> terminals = new ArrayList<>();
        
        if (number == 0)
        {
            // A null array from readAll leaves the list empty, so the loop below does nothing.
            Terminal[] all = (Terminal[])TerminalDao.getInstance().readAll(appctx, null);
            if (all != null)
            {
                for (Terminal t : all)
                {
                    terminals.add(t);
                }
            }
        }
        else
        {
            // An unknown number gives an empty list; a drink dispenser found here is still skipped
            // in the loop below.
            Terminal t = (Terminal)TerminalDao.getInstance().readByNumber(appctx, number);
            if (t != null)
            {
                terminals.add(t);
            }
        }
        
        String set = StringUtils.substringBetween(cmd, "<set>", "</set>");
        int value = getInteger(StringUtils.substringBetween(cmd, "<value>", "</value>"));

        // The session supplies the terminal, waiter and profile ids for TimeRuleLog; each id is
        // written as 0 when the session or that part is missing.
        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        
        if (timeRule != null)
        {
            // Reloads the rule and its recurrence from the store before they are logged and
            // evicted below.
            appctx.getPersistencySession().refresh(timeRule);
            appctx.getPersistencySession().refresh(timeRule.getRecurrence(appctx));
        }
        
        if (timeRule != null)
        {
            // Records that the rule ran, before any change, with the action text passed through
            // escapeSql, which doubles single quotes.
            appctx.getPersistencySession().executeJdbcCommand(
                "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml) VALUES (" +
                appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "');");
        }
        
        for (Terminal terminal : terminals)
        {
            // Drink dispensers are changed only through the drinkdispenser target.
            if (!terminal.getTerminalType().isDrinkDispenser())
            {
                if (timeRule != null)
                {
                    ApplicationController.getInstance().getEasyLogger().info("TimeRule Execution", "Executing TimeRule " + timeRule.getName() + " for Terminal " + terminal.getName() + ": set " + set + " to " + value);
                }
                    
                // value is 0 when the tag is absent or malformed, so such commands change no
                // terminal.
                if ("profile".equalsIgnoreCase(set) && value != 0)
                {
                    // An unknown profile number skips this terminal without writing a failure row.
                    OperationsProfile profile = (OperationsProfile)OperationsProfileDao.getInstance().readByNumber(appctx, value);
                    if (profile != null)
                    {
                        try
                        {
                            appctx.getPersistencySession().refresh(profile);
                            terminal.setProfile(profile);
                            terminal.setAlias(null);
                            
                            if (timeRule != null)
                            {
                                // Takes the recurrence out of the persistency session before the
                                // flush below, so that flush covers the terminal but not the
                                // recurrence.
                                appctx.getPersistencySession().evict(timeRule.getRecurrence(appctx));
                            }
                            TerminalDao.getInstance().save(appctx, terminal);
                            // Writes the change now, then reloads the terminal so the object
                            // matches what was stored.
                            appctx.getPersistencySession().flush();
                            appctx.getPersistencySession().refresh(terminal);
                        }
                        catch (Exception exc)
                        {
                            // The failure is logged, printed and recorded as a TimeRuleLog row
                            // with success 'N' and the exception message; the loop then goes on to
                            // the next terminal.
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
                            exc.printStackTrace(System.out);
                            appctx.getPersistencySession().executeJdbcCommand(
                                "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml, success, errmsg) VALUES (" +
                                appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "', 'N', '" + StringEscapeUtils.escapeSql(exc.getMessage()) + "');");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same flow as handleTerminal, but only drink dispensers are selected: number 0 takes every
     * dispenser, and any other number takes that terminal only if it is a dispenser. The terminal
     * is not reloaded after the flush here.
     */
    private void handleDrinkDispenser(ApplicationContext appctx, TimeRule timeRule, String cmd, int number)
    {
        List<Terminal> terminals = new ArrayList<>();
        
        if (number == 0)
        {
            Terminal[] ddall = (Terminal[])TerminalDao.getInstance().readAll(appctx, null);
            if (ddall != null)
            {
                for (Terminal t : ddall)
                {
                    if (t.getTerminalType().isDrinkDispenser())
                    {
                        terminals.add(t);
                    }
                }
            }
        }
        else
        {
            Terminal t = (Terminal)TerminalDao.getInstance().readByNumber(appctx, number);
            if (t != null && t.getTerminalType().isDrinkDispenser())
            {
                terminals.add(t);
            }
        }
        
        String set = StringUtils.substringBetween(cmd, "<set>", "</set>");
        int value = getInteger(StringUtils.substringBetween(cmd, "<value>", "</value>"));

        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        
        if (timeRule != null)
        {
            appctx.getPersistencySession().refresh(timeRule);
            appctx.getPersistencySession().refresh(timeRule.getRecurrence(appctx));
        }
        
        if (timeRule != null)
        {
            appctx.getPersistencySession().executeJdbcCommand(
                "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml) VALUES (" +
                appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "');");
        }
        
        for (Terminal terminal : terminals)
        {
            if (terminal.getTerminalType().isDrinkDispenser())
            {
                if (timeRule != null)
                {
                    ApplicationController.getInstance().getEasyLogger().info("TimeRule Execution", "Executing TimeRule " + timeRule.getName() + " for DrinkDispenser " + terminal.getName() + ": set " + set + " to " + value);
                }
                    
                if ("profile".equalsIgnoreCase(set) && value != 0)
                {
                    OperationsProfile profile = (OperationsProfile)OperationsProfileDao.getInstance().readByNumber(appctx, value);
                    if (profile != null)
                    {
                        try
                        {
                            appctx.getPersistencySession().refresh(profile);
                            terminal.setProfile(profile);
                            terminal.setAlias(null);
                            
                            if (timeRule != null)
                            {
                                appctx.getPersistencySession().evict(timeRule.getRecurrence(appctx));
                            }
                            TerminalDao.getInstance().save(appctx, terminal);
                            appctx.getPersistencySession().flush();
                        }
                        catch (Exception exc)
                        {
                            ApplicationController.getInstance().getEasyLogger().fatal(exc, appctx.getOrganization());
                            exc.printStackTrace(System.out);
                            appctx.getPersistencySession().executeJdbcCommand(
                                "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml, success, errmsg) VALUES (" +
                                appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "', 'N', '" + StringEscapeUtils.escapeSql(exc.getMessage()) + "');");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sets the PRICELEVEL parameter of one or all operations profiles to the value as text; for
     * example set pricelevel with value 2 stores "2". A value of 0 is written too, unlike in the
     * terminal handlers. Being synchronized on the single instance, two runs of this method never
     * overlap.
     */
    private synchronized void handleProfile(ApplicationContext appctx, TimeRule timeRule, String cmd, int number)
    {
        List<OperationsProfile> profiles = new ArrayList<>();
        
        if (number == 0)
        {
            OperationsProfile[] all = (OperationsProfile[])OperationsProfileDao.getInstance().readAll(appctx, null);
            if (all != null)
            {
                for (OperationsProfile p : all)
                {
                    profiles.add(p);
                }
            }
        }
        else
        {
            OperationsProfile p = (OperationsProfile)OperationsProfileDao.getInstance().readByNumber(appctx, number);
            if (p != null)
            {
                profiles.add(p);
            }
        }
        
        String set = StringUtils.substringBetween(cmd, "<set>", "</set>");
        int value = getInteger(StringUtils.substringBetween(cmd, "<value>", "</value>"));

        AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
        
        if (timeRule != null)
        {
            appctx.getPersistencySession().refresh(timeRule);
            appctx.getPersistencySession().refresh(timeRule.getRecurrence(appctx));
        }
        
        if (timeRule != null)
        {
            appctx.getPersistencySession().executeJdbcCommand(
                "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml) VALUES (" +
                appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "');");
        }
        
        for (OperationsProfile profile : profiles)
        {
            if (timeRule != null)
            {
                ApplicationController.getInstance().getEasyLogger().info("TimeRule Execution", "Executing TimeRule " + timeRule.getName() + " for Profile " + profile.getName() + ": set " + set + " to " + value);
            }
            
            // Only the pricelevel set name has an effect; any other name just logs.
            if ("pricelevel".equalsIgnoreCase(set))
            {
                try
                {
                    appctx.getPersistencySession().refresh(profile);
                    // If getParameter returns null this throws a NullPointerException, which the
                    // catch records as a failure row for this profile.
                    profile.getParameter(ParameterDefinition.CommonStuff.PRICELEVEL.name()).setValue("" + value);
                    if (timeRule != null && profile.getParameter(ParameterDefinition.CommonStuff.PRICELEVEL.name()) != null)
                    {
                        appctx.getPersistencySession().evict(timeRule.getRecurrence(appctx));
                    }
                    OperationsProfileDao.getInstance().save(appctx, profile);
                    appctx.getPersistencySession().flush();
                }
                catch (Exception exc)
                {
                    // A failure here is only recorded in TimeRuleLog, not logged or printed; the
                    // loop goes on with the next profile.
                    appctx.getPersistencySession().executeJdbcCommand(
                        "INSERT TimeRuleLog (organization_id, timerule_id, terminal_id, waiter_id, profile_id, xml, success, errmsg) VALUES (" +
                        appctx.getOrganizationId() + ", " + (timeRule != null ? timeRule.getId() : 0) + ", " + (session != null && session.getTerminal() != null ? session.getTerminal().getId() : 0) + ", " + (session != null && session.getWaiter() != null ? session.getWaiter().getId() : 0) + ", " + (session != null && session.getTerminal() != null && session.getTerminal().getProfile() != null ? session.getTerminal().getProfile().getId() : 0) + ", '" + StringEscapeUtils.escapeSql(cmd) + "', 'N', '" + StringEscapeUtils.escapeSql(exc.getMessage()) + "');");
                }
            }
        }

    }
}

/*
 * Answers user commands: SHOW lists every user as a table with the columns user, nbr and name, and
 * LOGIN returns success echoing the command id. Any other action gets a failure result.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.TableResult;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.result.impl.TableResultImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.permissions.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCommandHandler implements CommandHandler
{
    private static CommandHandler instance;
    
    static
    {
        instance = new UserCommandHandler();
    }
    
    private UserCommandHandler()
    {
    }
    
    public static CommandHandler getInstance()
    {
        return instance;
    }
    
    public Result[] handleCommand(ApplicationContext appctx, Command command)
    {
        switch (command.getAction())
        {
            case SHOW:
            {
                return showUsers(appctx, command);
            }
            case LOGIN:
            {
                return loginUser(appctx, command);
            }
            default:
            {
                Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
                sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getId()));
                return new Result[]{sr};
            }
        }        
    }
    
    /**
     * Performs no check and changes nothing; the command id is returned as the single param.
     */
    private Result[] loginUser(ApplicationContext appctx, Command command)
    {
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        result.setParams(new Object[]{command.getId()});
        
        return new Result[]{result};
    }
    
    protected Result[] showUsers(ApplicationContext appctx, Command command)
    {
        // The user DAO is looked up through the business service named "UserDao", and the cast
        // expects readAll to return a User array.
        User[] users = (User[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "UserDao")).readAll(appctx, null);
        
        TableResult tr = new TableResultImpl(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        tr.setColumns(new String[]{"user", "nbr", "name"});
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : users)
        {
            // Each row map uses the column names as its keys, so renaming a column needs the
            // matching put changed as well.
            Map<String, Object> row = new HashMap<>();
            row.put("user", u.getUsername());
            row.put("nbr", u.getNumber());
            row.put("name", u.getName());
            rows.add(row);
        }
        tr.setRows(rows);
        
        return new Result[]{tr};
    }
}

package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;

import java.util.List;

/**
 * diese Klasse stellt diese Funktionen zur verfügung:
 * 
 * <pre>
 *     27 #INPUT#        Pagernummber für einen Tisch erfassen
 *     28                Pagernummer von einem Tisch löschen
 * </pre>
 *
 */
@SuppressWarnings("unchecked")
public class PagerStaffHandler
{
	// Attribute +++
	/** diesehandle auf die instanz */
	private static PagerStaffHandler instance = new PagerStaffHandler();
	
	// Methoden +++
	/**
	 * Constructor - per default, Singleton, also private
	 */
	private PagerStaffHandler()
	{
		
	}
	
	// Methoden +++
	/**
	 * returns the instance of the Singleton
	 * 
	 * @return die instace
	 * 
	 */
	public static PagerStaffHandler getInstance()
	{
		return PagerStaffHandler.instance;
	}
	
	// Methoden +++
	/**
	 * Führt die Verwaltungsfunktionen 27,28 aus
	 * 
	 * @param appctx ApplicationContext
	 * @param command Command
	 * @param functNbr String
	 * @return A Result array
	 * 
	 * 
	 */
	public Result[] setPager4Table(ApplicationContext appctx, Command command, String functNbr)
	{
		// Überprüfung 1 ob die Funktionsnummer korrekt war
		int funcNr;
		try
		{
			// The function number must parse as an int. Any non-numeric value ends as
			// FUNCTION_NUMBER_UNKNOWN before the session is even looked at.
			funcNr = Integer.valueOf(Integer.valueOf(functNbr)).intValue();
		}
		catch (NumberFormatException e)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		// Überprüfung der der Session sonst makiert
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		// The checks run in a fixed order: function number, session, waiter, then open table. The
		// first one that fails determines the result code.
		if (session == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		// Überprüfung des Kellner, falls er nicht besetzt ist
		if (session.getWaiter() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_WAITER, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		// Überprüfung 2: falls kein Tisch offen ist wird die Funktion abgebrochen
		if (session.getTable() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
			result.setAmadeusMessage(CodeDefinition.TABLE_OPEN_REQUIRED.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		else
		{
			// Verteilen auf die Handlermethoden der Funktion
			if (funcNr == 27)
			{
				return setPager(appctx, command, functNbr, session);
			}
			else
			{
				if (funcNr == 28)
				{
					return deletePager4Event(appctx, command, functNbr, session);
				}
			}
		}
		
		//  Ungültige Funktions Nummer
		Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_NUMBER_UNKNOWN.getLongText(appctx.getLocale(), new Object[]
		{
			
		}));
		result.setParams(new Object[]
		{
		functNbr, "syntax"});
		return new Result[]
		{result};
	}
	
	/**
	 * Für Funktion 27,<br> Pagernummer setzen, wenn noch nicht gesetzt<br> und wenn das flag pagerNumberUnique dann mssen diie nummern nieht_doppelpt
	 * sein<br>
	 * 
	 * @param appctx ApplicationContext
	 * @param command Command
	 * @param functNbr String
	 * @param session AmadeusSession
	 * @return A Result array
	 * 
	 * 
	 */
	private Result[] setPager(ApplicationContext appctx, Command command, String functNbr, AmadeusSession session)
	{
		// Function 27 requires the pager number as parameter p1. A missing p1 and an unparsable p1
		// both give NO_PAGERNUMBER.
		if (command.getParams().get("p1") == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.NO_PAGERNUMBER.toString());
			result.setAmadeusMessage(CodeDefinition.NO_PAGERNUMBER.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		int nbr = 0;
		try
		{
			// p1 is cast to String, so it has to arrive as text. Integer.valueOf then accepts only
			// a plain signed integer such as "42".
			nbr = Integer.valueOf((String)command.getParams().get("p1"));
		}
		catch (NumberFormatException exc)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.NO_PAGERNUMBER.toString());
			result.setAmadeusMessage(CodeDefinition.NO_PAGERNUMBER.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, command.getParams().get("p1")});
			return new Result[]
			{result};
		}
		
		// Entering the number the table already carries is allowed and simply rewrites it. A
		// different number is refused until function 28 has cleared the pager.
		if (session.getTable().getPagerNumber() != null && session.getTable().getPagerNumber().intValue() != nbr)
		{
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.PAGERNUMBER_ALREADY_SET.toString());
			sr.setAmadeusMessage(CodeDefinition.PAGERNUMBER_ALREADY_SET.getLongText(appctx.getLocale(), new Object[]
			{
				session.getTable().getPagerNumber().intValue() + ""
			}));
			return new Result[]
			{sr};
		}
		
		// hier muss nun überprüft werden ob diese pagernummer nicht bereits ann einem anderen Tisch verwendet wird
		if (session.isPagerNumberUnique())
		{
			
			// Uniqueness is checked only if the session asks for it, and only against OPENTABLE
			// headers of the same organization. Closed tables may keep the same number.
			String p = "SELECT  tableheaders.table_number,tableheaders.table_number_alias, tableheaders.accounting_type " //
			+ " FROM Tableheaders tableheaders\t WHERE     tableheaders.accounting_type = 'OPENTABLE' " //
			+ "    AND tableheaders.pager_number = " + nbr //
			+ " AND organization_id = " + appctx.getOrganizationId(); //$NON-NLS-1$
			List<Object[]> pager = appctx.getPersistencySession().createNativeQuery(p).list();
			
			if (pager != null && pager.size() != 0)
			{
				// Only the first matching table is named in the message, even if several tables
				// hold the number.
				String tablenumber = (String)pager.get(0)[0];
				Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.PAGERNUMBER_ALREADY_SET_OTHER_TABLE.toString());
				sr.setAmadeusMessage(CodeDefinition.PAGERNUMBER_ALREADY_SET_OTHER_TABLE.getLongText(appctx.getLocale(), new Object[]
				{
					nbr, tablenumber
				}));
				return new Result[]
				{sr};
			}
		}
		
		// The database row is updated and flushed first. The session's table object is then set to
		// the same value, so later checks in this session see the new number without reloading.
		String sql = "UPDATE TableHeaders SET pager_number = " + nbr + " WHERE organization_id = " //$NON-NLS-1$ //$NON-NLS-2$
		+ appctx.getOrganizationId() + " AND id= " + session.getTable().getId(); //$NON-NLS-1$
		appctx.getPersistencySession().executeJdbcCommand(sql);
		appctx.getPersistencySession().flush();
		session.getTable().setPagerNumber(nbr); // Tisch in der Session nachziehen
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]
		{
			functNbr
		}));
		result.setParams(new Object[]
		{
		functNbr, "okay"});
		
		return new Result[]
		{result};
		
	}
	
	/**
	 * Für Funktion 28 <br>
	 * 
	 * Bedingung: auf dem Tisch dürfen keine gedruckten Artikel liegen, die nicht captive sind<br>
	 * 
	 * @param appctx ApplicationContext
	 * @param command Command
	 * @param functNbr String
	 * @param session AmadeusSession
	 * @return A Result array
	 * 
	 * 
	 */
	private Result[] deletePager4Event(ApplicationContext appctx, Command command, String functNbr, AmadeusSession session)
	{
		
		// If the table has no pager number, nothing is read or written in the database, but the
		// call still clears the session value and reports success.
		if (session.getTable().getPagerNumber() != null)
		{
			
			// Clearing is blocked while the table holds printed rows with a non-zero article_id
			// and no captive_supply_fintype_id. Any such row, whatever its name, causes the
			// refusal.
			String sqlselect = "SELECT tabledata.articlename " //$NON-NLS-1$
			+ "FROM TableData tabledata " //$NON-NLS-1$
			+ "WHERE tabledata.printed = 'Y' " //$NON-NLS-1$
			+ "AND tabledata.article_id != 0 " //$NON-NLS-1$
			+ " AND tabledata.captive_supply_fintype_id IS NULL " //$NON-NLS-1$
			+ "AND tabledata.tableheader_id = " + session.getTable().getId() //$NON-NLS-1$
			+ " AND organization_id = " + appctx.getOrganizationId(); //$NON-NLS-1$
			
			List<Object[]> result = appctx.getPersistencySession().createNativeQuery(sqlselect).list();
			
			if (result != null && result.size() != 0)
			{
				Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
				// The refusal is reported with the PAGERNUMBER_ALREADY_SET code and shows the
				// table's current pager number.
				sr.setAmadeusCode(CodeDefinition.PAGERNUMBER_ALREADY_SET.toString());
				sr.setAmadeusMessage(CodeDefinition.PAGERNUMBER_ALREADY_SET.getLongText(appctx.getLocale(), new Object[]
				{
					session.getTable().getPagerNumber().intValue()
				}));
				return new Result[]
				{sr};
			}
			
			String sql = "UPDATE TableHeaders SET pager_number = NULL WHERE organization_id = " //$NON-NLS-1$
			+ appctx.getOrganizationId() + " " //
			+ " AND id= " + session.getTable().getId(); //$NON-NLS-1$
			appctx.getPersistencySession().executeJdbcCommand(sql);
			appctx.getPersistencySession().flush();
		}
		
		// This runs in both cases, so after a successful call the session's table always has no
		// pager number.
		session.getTable().setPagerNumber(null);
		
		Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		result.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
		result.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]
		{
			functNbr
		}));
		result.setParams(new Object[]
		{
		functNbr, "okay"});
		
		return new Result[]
		{result};
		
	}
	
	/**
	 * Liefert die Funktionsliste als Section, Tischnummer wird von ausßenn übergeben damit
	 *  ich keine Session brauche<br>
	 * 
	 * 
	 * @param tableNumber x
	 * @return the szection to append to the massage
	 * 
	 * 
	 */
	public Section getFunctioList(String tableNumber)
	{
		// Only function 27 is listed, with the table number passed in by the caller, because this
		// method takes no session to read the table from.
		Section functionListDetails = ConvenienceObjectFactory.INSTANCE.createSection();
		
		int functNbr = 27;
		FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Pagernummber für Tisch " + tableNumber).withAction();
		
		return functionListDetails;
		
	}
}

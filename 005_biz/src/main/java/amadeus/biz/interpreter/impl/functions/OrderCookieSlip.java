/*
 * Moves the order lines of an open direct-sale slip onto the table currently open in the session,
 * together with the rows that reference them. The single entry method checks session, waiter and
 * open table in that order, prompts for the slip number when it is missing, parses it as
 * "header.event" and loads the header. Only a header that is an open table of type direct sale is
 * used. Its lines for that event number are collected, then rows with financetype 11 referencing
 * them, then rows referencing those. Each collected row is rewritten by a JDBC update to point at
 * the session's table and waiter, and a single Result is returned.
 */
package amadeus.biz.interpreter.impl.functions;

import amadeus.biz.command.Command;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderType;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.FunctionBuilder;
import amadeus.jaxb.model.Section;
import amadeus.tools.AmadeusEasyLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Überträgt die Artikel eines Direktverkaufsbons auf den aktuell geöffneten Tisch.
 */
@SuppressWarnings("unchecked")
public final class OrderCookieSlip
{
	/** diesehandle auf die instanz */
	private static OrderCookieSlip instance = new OrderCookieSlip();
	
	/**
	 * Constructor - per default, Singleton, also private
	 */
	private OrderCookieSlip()
	{
		
	}
	
	/**
	 * returns the instance of the Singleton
	 * 
	 * @return die instace
	 * 
	 */
	public static OrderCookieSlip getInstance()
	{
		// The instance is created once when the class is loaded, so every caller shares the same
		// object, which keeps no state of its own.
		return OrderCookieSlip.instance;
	}
	
	/**
	 * 
	 * Sucht die Artikel zur Bonnummer (Tisch.Laufnummer) eines offenen Direktverkaufstisches samt zugehöriger
	 * Stornobuchungen und überträgt sie auf den aktuellen Tisch.
	 * 
	 * @param appctx ApplicationContext
	 * @param command Command
	 * @param functNbr String
	 * @return A Result array
	 * 
	 */
	public Result[] setBon2Table(ApplicationContext appctx, Command command, String functNbr)
	{
		// The session is looked up from the application context; waiter and table are checked only
		// after it is known to be present, because both are read from it.
		AmadeusSession session = (AmadeusSession)appctx.getObject("AMADEUS_SESSION");
		
		// Sessionabfrage
		if (session == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			result.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			// Failures throughout carry the function number and "syntax" as parameters, while
			// successes carry "okay", which lets the caller tell the outcomes apart.
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		
		// Wiaterabfrage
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
		
		// table
		if (session.getTable() == null)
		{
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNCTION_INVALID_TABLE.toString());
			result.setAmadeusMessage(CodeDefinition.FUNCTION_INVALID_TABLE.getLongText(appctx.getLocale(), new Object[]
			{
				
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
		
		// Parameterabfrage falls Funktion ohne Parameter
		if (command.getParams().get("p1") == null)
		{
			// With no first parameter nothing is moved; the answer is a successful INFO result
			// whose section lists this function number followed by an #INPUT# placeholder, so the
			// client can ask for the running number and call again.
			Section functionListDetails = ConvenienceObjectFactory.INSTANCE.createSection();
			FunctionBuilder.addToFunctionListDetailsSection(functionListDetails).functionNumber(functNbr + " #INPUT#").functionName("Laufnummer eingeben").withAction();
			Result result = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.FUNC_DOCUMENTS_LISTED.toString());
			result.setAmadeusMessage(CodeDefinition.FUNC_DOCUMENTS_LISTED.getLongText(appctx.getLocale(), new Object[]
			{
				functNbr
			}));
			result.setParams(new Object[]
			{
			functNbr, "okay", functionListDetails});
			return new Result[]
			{result};
		}
		else
		{
			String bonnumber;
			try
			{
				// p1 is converted with toString and trimmed; the text stays unparsed here and is
				// split further down.
				bonnumber = new String(command.getParams().get("p1").toString().trim());
			}
			catch (NumberFormatException e)
			{
				bonnumber = null;
			}
			if (bonnumber == null)
			{
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.NUMBER_INVALID.toString());
				result.setAmadeusMessage(CodeDefinition.NUMBER_INVALID.getLongText(appctx.getLocale(), new Object[]
				{
					command.getParams().get("p1")
				}));
				result.setParams(new Object[]
				{
				functNbr, "syntax"});
				return new Result[]
				{result};
			}
			
			// split uses the dot as separator and treats adjacent separators as one, so "12.3" and
			// "12..3" both give ["12","3"], while "12" gives a single token.
			String number[] = StringUtils.split(bonnumber, "."); //$NON-NLS-1$
			TableHeader th = null;
			try
			{
				// die Laufnummer geht direkt in die Abfrage ein und muss daher vorhanden und numerisch sein
				if (number.length < 2 || !StringUtils.isNumeric(number[1]))
				{
					// Throwing here routes input such as "12" or "12.x" into the same
					// NUMBER_INVALID result as a parse error.
					throw new NumberFormatException(bonnumber);
				}
				// The first token is parsed as the table header id; a non-numeric first token such
				// as "abc.3" makes the Integer constructor throw NumberFormatException, which is
				// reported like a bad second token.
				th = TableHeaderDao.getInstance().read(appctx, new Integer(number[0]).intValue());
			}
			catch (NumberFormatException e)
			{
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.NUMBER_INVALID.toString());
				result.setAmadeusMessage(CodeDefinition.NUMBER_INVALID.getLongText(appctx.getLocale(), new Object[]
				{
					command.getParams().get("p1")
				}));
				result.setParams(new Object[]
				{
				functNbr, "syntax"});
				return new Result[]
				{result};
			}
			// A header that is missing, not a direct sale, or no longer an open table skips this
			// block and falls through to the error built at the end.
			if (th != null && th.getAccountingType() == AccountingType.OPENTABLE && th.getType() == TableHeaderType.DIRECTSALE)
			{
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT id"); //$NON-NLS-1$
				sql.append(" FROM TableData "); //$NON-NLS-1$
				sql.append(" WHERE tableheader_id = " + number[0]); //$NON-NLS-1$
				sql.append(" AND event_number = " + number[1]); //$NON-NLS-1$
				sql.append(" AND organization_id = " + appctx.getOrganizationId()); //$NON-NLS-1$
				List<TableData> ret = new ArrayList<TableData>();
				
				// The query returns one row per matching line, with the id in the first column,
				// which is cast to Long.
				List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
				// Collects the ids of the lines that could be read, comma separated, e.g.
				// "41,42,", for the IN list of the next query.
				StringBuilder ids = new StringBuilder();
				if (result != null)
				{
					for (int i = 0; i < result.size(); i++)
					{
						Long tabledataid = ((Long)result.get(i).get(0)).longValue();
						if (tabledataid != null)
						{
							TableData data = TableDataDao.getInstance().read(appctx, tabledataid.intValue());
							if (data != null)
							{
								ids.append(tabledataid.intValue() + ",");
								ret.add(data);
							}
						}
					}
				}
				// An empty list, whether from a null query result, no matching rows or rows that
				// could not be read, ends with NO_ARTICLES_FOR_NUMBER naming the entered slip
				// number.
				if (ret.size() == 0)
				{
					SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
					
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.NO_ARTICLES_FOR_NUMBER.toString());
					sr.setAmadeusMessage(CodeDefinition.NO_ARTICLES_FOR_NUMBER.getLongText(appctx.getLocale(), new Object[]
					{
						bonnumber
					}));
					sr.setParams(new Object[]
					{
					functNbr, "syntax"});
					return new Result[]
					{sr};
				}
				else
				{
					// Stornobuchungen zu den gefundenen Artikeln mit übertragen
					String id = StringUtils.removeEnd(ids.toString(), ",");
					// The trailing comma has been removed, so "41,42," becomes "41,42"; ret is
					// non-empty here, so the IN list holds at least one id. This query is limited
					// to the same header but not to the event number.
					StringBuilder cancel = new StringBuilder();
					cancel.append("SELECT id"); //$NON-NLS-1$
					cancel.append(" FROM TableData "); //$NON-NLS-1$
					cancel.append(" WHERE tableheader_id = " + number[0]); //$NON-NLS-1$
					cancel.append(" AND tabledata.reference_id IS NOT NULL "); //$NON-NLS-1$
					cancel.append(" AND tabledata.financetype_id = 11 "); //$NON-NLS-1$
					cancel.append(" AND tabledata.reference_id in ( " + id + ")"); //$NON-NLS-1$
					cancel.append(" AND organization_id = " + appctx.getOrganizationId()); //$NON-NLS-1$
					// Only rows found by this query go into idsc, so the next query reaches one
					// level further: rows with financetype 11 whose reference points at these
					// rows.
					List<List<Object>> resultc = appctx.getPersistencySession().executeJdbcQueryArray(cancel.toString());
					StringBuilder idsc = new StringBuilder();
					if (resultc != null && !resultc.isEmpty())
					{
						for (int i = 0; i < resultc.size(); i++)
						{
							Long tabledataid = ((Long)resultc.get(i).get(0)).longValue();
							if (tabledataid != null)
							{
								TableData data = TableDataDao.getInstance().read(appctx, tabledataid.intValue());
								if (data != null)
								{
									idsc.append(tabledataid.intValue() + ",");
									ret.add(data);
								}
							}
						}
						
						// sc is empty only when none of the rows found could be read, and then the
						// second level is skipped.
						String sc = StringUtils.removeEnd(idsc.toString(), ",");
						if (!sc.isEmpty())
						{
							StringBuilder cancelt = new StringBuilder();
							cancelt.append("SELECT id"); //$NON-NLS-1$
							cancelt.append(" FROM TableData "); //$NON-NLS-1$
							cancelt.append(" WHERE tableheader_id = " + number[0]); //$NON-NLS-1$
							cancelt.append(" AND tabledata.reference_id IS NOT NULL "); //$NON-NLS-1$
							cancelt.append(" AND tabledata.financetype_id = 11 "); //$NON-NLS-1$
							cancelt.append(" AND tabledata.reference_id in ( " + sc + ")"); //$NON-NLS-1$
							cancelt.append(" AND organization_id = " + appctx.getOrganizationId()); //$NON-NLS-1$
							// Rows found at this level are added to ret but to no id list, so
							// references are followed exactly two levels deep.
							List<List<Object>> resultct = appctx.getPersistencySession().executeJdbcQueryArray(cancelt.toString());
							if (resultct != null)
							{
								for (int i = 0; i < resultct.size(); i++)
								{
									Long tabledataid = ((Long)resultct.get(i).get(0)).longValue();
									if (tabledataid != null)
									{
										TableData data = TableDataDao.getInstance().read(appctx, tabledataid.intValue());
										if (data != null)
										{
											ret.add(data);
										}
									}
								}
							}
						}
					}
					// ret holds the slip's lines first, then the referencing rows, and each is
					// moved in that order with its own update and flush.
					for (TableData td : ret)
					{
						StringBuilder upd = new StringBuilder();
						
						// Table and waiter ids come from the session; with no master waiter or
						// waiter team the concatenation writes the literal null, e.g. " ,
						// masterwaiter_id = null", which the database reads as SQL NULL.
						upd.append("Update TableData set tableheader_id = " + session.getTable().getId());
						upd.append(" , waiter_id =  " + session.getWaiter().getId());
						upd.append(" , masterwaiter_id = " + (session.getMasterWaiter() == null ? null : session.getMasterWaiter().getId()));
						upd.append(" , waiterteam_id = " + (session.getWaiter().getTeam() == null ? null : session.getWaiter().getTeam().getId()));
						upd.append(" , waiterperson_id = " + session.getWaiter().getPersonId());
						upd.append(" , masterwaiterperson_id = " + (session.getMasterWaiter() == null ? null : session.getMasterWaiter().getPersonId()));
						upd.append(" where id = " + td.getId());
						upd.append(" and organization_id = " + appctx.getOrganizationId());
						// td was read before the update, so its header still names the source
						// table, which the log line reports as the table the line came from.
						AmadeusEasyLogger.getInstance().info("OrderCoookie", "Artikel: " + td.getArticle().getName() + " wurde von Tisch: " + td.getTableHeader().getTableNumber() + " auf Tisch " + session.getTable().getTableNumber() + " übertragen", null);
						appctx.getPersistencySession().executeJdbcCommand(upd.toString() + ";");
						// Flushing after each command pushes that update to the persistence
						// session before the next row is handled.
						appctx.getPersistencySession().flush();
					}
				}
				// Success is reported with FUNCTION_EXECUTED once every collected row has been
				// updated.
				Result result1 = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
				result1.setAmadeusCode(CodeDefinition.FUNCTION_EXECUTED.toString());
				result1.setAmadeusMessage(CodeDefinition.FUNCTION_EXECUTED.getLongText(appctx.getLocale(), new Object[]
				{
					functNbr
				}));
				result1.setParams(new Object[]
				{
				functNbr, "okay"});
				return new Result[]
				{result1};
			}
			// The error text tells the cases apart: it is empty when no header exists for the
			// first token, "kein Direktverkaufstisch" when the header has another type, and
			// otherwise "Tisch bereits geschlossen", since the header is a direct sale whose
			// accounting type is not OPENTABLE.
			String error = "";
			if (th != null)
			{
				if (th.getType() != TableHeaderType.DIRECTSALE)
				{
					error = " kein Direktverkaufstisch ";
				}
				else
				{
					error = " Tisch bereits geschlossen ";
				}
			}
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.NUMBER_INVALID.toString());
			// The entered text and the error text are both passed to the NUMBER_INVALID message,
			// so the user sees which input failed and why.
			result.setAmadeusMessage(CodeDefinition.NUMBER_INVALID.getLongText(appctx.getLocale(), new Object[]
			{
				command.getParams().get("p1"), error
			}));
			result.setParams(new Object[]
			{
			functNbr, "syntax"});
			return new Result[]
			{result};
		}
	}
	
}

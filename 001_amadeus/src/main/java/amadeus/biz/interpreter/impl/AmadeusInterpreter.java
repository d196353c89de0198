/*
 * Turns one parsed command into a list of results, then turns that list into a screen document for
 * the terminal client. interpret checks the organization and refreshes or rebuilds the session
 * kept under "AMADEUS_SESSION" in the context. It then hands the command to a handler singleton
 * for its subject, running an implicit terminal USE first for the table, article, finance,
 * monitor, room and waiter subjects. getStatus runs afterwards on the filled list: it puts a
 * status section built from the last result first, then appends list, detail or refresh sections
 * chosen by subject, action and command parameters. Most of those sections are read from
 * positional rows or objects in the last result's params, and every dataset gets an action string
 * that the client sends back when the entry is picked.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.Interpreter;
import amadeus.biz.interpreter.impl.finance.ElPay;
import amadeus.biz.interpreter.impl.finance.FinanceCoordinator;
import amadeus.biz.interpreter.impl.finance.ServiceProvider;
import amadeus.biz.interpreter.impl.finance.voucher.Voucher;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.ReservationHandler;
import amadeus.biz.interpreter.impl.replication.ReplicationCommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.ResultListImpl;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinanceType;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.article.Colour;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.article.dao.SalesArticleDao;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.booking.impl.RefreshSectionType;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.FinanceTypeDao;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.codedefinition.Type;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.hotel.Guest;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Document;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Basic implementation of a command interpreter for the platform.
 */
public class AmadeusInterpreter implements Interpreter
{
	public static final String KEY_OUTPUTMODE = "outputMode";
	/**
	 * Shared factory for every Document, Section, Dataset and Action that this class builds.
	 */
	private static final ConvenienceObjectFactory FACTORY = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Ignores the context and returns the BookingManagerImpl singleton, so every call made during
	 * one request works with the same booking manager.
	 */
	private static BookingManagerImpl getBookingManager(ApplicationContext appctx)
	{
		return BookingManagerImpl.getInstance();
	}
	
	/**
	 * True only when the command's "outputMode" parameter, turned into a string, equals "json"
	 * ignoring case, so "JSON" and "Json" both select JSON output while a missing parameter gives
	 * false.
	 */
	public static final boolean asJSON(Command command)
	{
		Object object = command.getParams().get(KEY_OUTPUTMODE);
		return object != null && "json".equalsIgnoreCase(object.toString());
	}
	
	/**
	 * Used to turn booking and monitor timestamps into XML calendar values. It stays null when the
	 * constructor cannot create a factory, and every date conversion in this class is then skipped
	 * rather than failing.
	 */
	private DatatypeFactory dataTypeFactoryInstance = null;

	public AmadeusInterpreter()
	{
		try
		{
			dataTypeFactoryInstance = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			// A failed factory creation only prints the trace, so the interpreter is still built
			// and works without the date fields.
			e.printStackTrace();
		}

	}

	/**
	 * Validates both arguments, lets only a few commands through while the organization id is 1,
	 * refreshes the session and then dispatches by subject. Handler results are collected in
	 * order; the few actions without a subject handler yield one result that is appended at the
	 * end. The returned list is what getStatus later reads, with its last entry driving the status
	 * section.
	 */
	@Override
	public ResultList interpret(ApplicationContext appctx, Command command)
	{
		if (null == appctx)
			throw new IllegalArgumentException("ApplicationContext is null");
		if (null == command)
			throw new IllegalArgumentException("Command is null");
		// A new list for each call, so getStatus only ever sees the results of this one command.
		ResultList resultList = new ResultListImpl();
		// While the context's organization id is 1, only CIAO, JOKE, USE ORGANIZATION, SHOW
		// ORGANIZATION without a "detail" parameter and GET HELP pass. Every other command returns
		// at once with a single NO_ORGANIZATION_IN_USE failure, before any session work is done.
		if (appctx.getOrganizationId() == 1 && command.getAction() != Actions.CIAO && command.getAction() != Actions.JOKE && !((command.getSubject() == Subjects.ORGANIZATION && (command.getAction() == Actions.USE || (command.getAction() == Actions.SHOW && command.getParams().get("detail") == null))) || (command.getSubject() == Subjects.HELP && command.getAction() == Actions.GET)))
		{
			Result singleResult = new SimpleResult(command.getId(), Severity.FAIL, Code.NO_ORGANIZATION_IN_USE, Subjects.UNKNOWN, Actions.UNKNOWN);
			resultList.add(singleResult);
			return resultList;
		}
		Result singleResult = null;
		// The session is shared through the context. It is re-read from the persistence session so
		// that flags such as the blocked state and the transaction id reflect the stored data
		// before the checks that follow.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		try
		{
			// We refresh the session here to make sure it is up to date
			appctx.getPersistencySession().refresh(session);
		}
		catch (Exception exc)
		{
			// refresh was not possible, so we create a new session
			try
			{
				// first we have to remove the old instance of session from lookup map
				appctx.getPersistencySession().evict(session);
				// The replacement session is built for the terminal whose number is the command's
				// device id. A device id that does not parse as a number throws here and is caught
				// below, which leaves the session null.
				Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, Integer.valueOf(command.getDeviceId()));
				session = AmadeusSessionManagerImpl.getInstance().newSession(appctx, t, null);
				// The new session is saved and then registered under "AMADEUS_SESSION", so later
				// reads from the context, including those in getStatus, get it instead of the
				// evicted instance.
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				((AmadeusApplicationContext) appctx).registerObject("AMADEUS_SESSION", session);
			}
			catch (Exception iexc)
			{
				// Any failure while rebuilding leaves no session. Dispatch still runs, and
				// getStatus then skips every session-dependent section.
				session = null;
			}
		}
		// A blocked session whose transaction id is above 1 rejects every command except CANCEL
		// FINANCE. A transaction id of 1 passes this check even when the session is blocked. The
		// rejection carries INVALID_SESSION, the SESSION_BLOCKED code with its localized text, and
		// an empty params array.
		if (null != session && session.isBlocked() && session.getTransactionId().intValue() > 1 && !(command.getSubject() == Subjects.FINANCE && command.getAction() == Actions.CANCEL))
		{
			ApplicationController.getInstance().getEasyLogger().error("SESSION", "Session blocked for transactionId = " + session.getTransactionId());
			singleResult = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, Subjects.UNKNOWN, Actions.UNKNOWN);
			singleResult.setAmadeusCode(CodeDefinition.SESSION_BLOCKED.toString());
			singleResult.setAmadeusMessage(CodeDefinition.SESSION_BLOCKED.getLongText(appctx.getLocale()));
			singleResult.setParams(new Object[0]);
		}
		else
		{
			// Each subject has its own handler singleton, and its result array is copied into the
			// list in order. singleResult stays null on these paths, so nothing extra is appended
			// after the switch.
			switch (command.getSubject())
			{
			case ORGANIZATION:
				singleResult = null;
				Result[] results = OrganizationCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case USER:
				singleResult = null;
				results = UserCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case REPLICATION:
				singleResult = null;
				results = ReplicationCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case TERMINAL:
				singleResult = null;
				results = TerminalCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				// The terminal handler can register a different session in the context, so the
				// local reference is read again after it runs.
				session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
				break;
			case DRINKDISPENSER:
				singleResult = null;
				results = DrinkdispenserCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case WAITER:
				singleResult = null;
				// WAITER, TABLE, MONITOR, ARTICLE, FINANCE and ROOM first run an implicit USE
				// TERMINAL for the command's device. Because the list is new, its first entry is
				// the first terminal result. The subject handler only runs when the terminal step
				// added nothing or its first result is SUCCESS; otherwise only the terminal
				// results are returned.
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
				results = WaiterCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				}
				break;
			case TABLE:
				singleResult = null;
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
					results = TableCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case MONITOR:
				singleResult = null;
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
					results = MonitorCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case ARTICLE:
				singleResult = null;
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
					results = ArticleCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case FINANCE:
				singleResult = null;
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
					// newCommand starts as the original command and is only replaced for the
					// special id below.
					Command newCommand = command;
					// A FINANCE command whose trimmed id is "26" is not passed on as it is. It is
					// replaced by a CLOSE FINANCE command with no id and an empty "subtotal"
					// parameter, and getStatus applies the same replacement when it builds the
					// screen.
					if (command.getId() != null && "26".equals(command.getId().trim()))
					{
						Map<String, Object> params = new Hashtable<String, Object>();
						params.put("subtotal", "");
						newCommand = CommandFactory.getInstance().getCommand(Actions.CLOSE, Subjects.FINANCE, null, params);
					}
					results = FinanceCommandHandler.getInstance().handleCommand(appctx, newCommand);
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case ROOM:
				singleResult = null;
				handleTerminalRequest(appctx, command, resultList);
				if (resultList.isEmpty() || resultList.get(0).getCode() == Code.SUCCESS)
				{
					results = RoomCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case INTERFACE:
				singleResult = null;
				results = RmiCommandHandler.getInstance().handleCommand(appctx, command);
				// The interface handler may return null, which adds nothing. The other handlers'
				// arrays are used directly.
				if (results != null)
				{
					resultList.addAll(Arrays.asList(results));
				}
				break;
			case PRINTER:
				singleResult = null;
				results = PrinterCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case SLIP:
				singleResult = null;
				results = SlipCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case FUNCTION:
				singleResult = null;
				results = FunctionCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case BILL:
				singleResult = null;
				results = BillCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case HELP:
				singleResult = null;
				results = HelpCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case CURRENCY:
				singleResult = null;
				results = CurrencyCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case LANGUAGE:
				singleResult = null;
				results = LanguageCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case OUTPUT:
				singleResult = null;
				results = OutputCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case NEWS:
				singleResult = null;
				results = NewsCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case ACF:
				singleResult = null;
				results = AcfCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case WEB:
				singleResult = null;
				results = WebCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			case BUSINESS:
				singleResult = null;
				results = BusinessClosingCommandHandler.getInstance().handleCommand(appctx, command);
				resultList.addAll(Arrays.asList(results));
				break;
			// Subjects without a handler fall back to an action switch that produces one result.
			// Unknown actions leave it null, so the list stays empty.
			default:
				switch (command.getAction())
				{
				case CIAO:
					singleResult = handleCiao(appctx, command);
					break;
				case JOKE:
					// handleJoke returns null when the feed cannot be read, so a JOKE then yields
					// an empty result list.
					singleResult = handleJoke(appctx, command);
					break;
				case PING:
					singleResult = handlePing(appctx, command);
					break;
				case VERSION:
					singleResult = handleVersion(appctx, command);
					break;
				case IMPORT:
					// IMPORT goes to AbisDataImport, and its single result is appended like the
					// built-in answers.
					singleResult = AbisDataImport.getInstance().handleImport(appctx, command);
					break;
				case STATUS:
					singleResult = handleStatus(appctx, command);
					break;
				case SET:
					// Only the first of the SET handler's results is kept; any further entries are
					// dropped.
					singleResult = SetCommandHandler.getInstance().handleCommand(appctx, command)[0];
					break;
				default:
					singleResult = null;
					break;
				}
				break;
			}
		}
		// This is reached by the blocked-session rejection and by the action switch; the handler
		// branches leave it null.
		if (null != singleResult)
		{
			resultList.add(singleResult);
		}
		return resultList;
	}

	/**
	 * @see ConvenienceObjectFactory
	 * @param articles
	 * @param search
	 * @param listname
	 * @return
	 */
	protected Section getSectionArticle(ApplicationContext appctx, List<List<Object>> articles, boolean search, String listname)
	{
		// Rows are positional. Positions 0 to 5 hold number, name, display name, type, PLU number
		// and price per unit. Three entries are skipped, then come the active flag at 9, version
		// at 10, one more skipped entry, the quantity-control flag at 12, current and notification
		// quantity at 13 and 14, priority at 15, colour at 16, and mec code number and name at 17
		// and 18. Unless search is set, the open-price, with-fax and weight flags follow.
		// Remaining entries are read as description, image, then description1 to description5.
		Section articlesSection = FACTORY.createSection(listname);
		if (null != articles)
		{
			for (int i = 0; i < articles.size(); i++)
			{
				int index = 0;
				String number 					= (String) articles.get(i).get(index++); // SalesArticle.number
				String name 					= (String) articles.get(i).get(index++); // SalesArticle.name
				String displayname 				= (String) articles.get(i).get(index++); // SalesArticle.displayname
				String type 					= (String) articles.get(i).get(index++); // SalesArticle.type
				String plunumber 				= (String) articles.get(i).get(index++); // SalesArticle.plunumber
				Long pricePerUnit 				= (Long) articles.get(i).get(index++); // SalesArticlePrice.pricePerUnit
				// Positions 6 to 8 are not used by this list.
				index++;
				index++;
				index++;
				// Flags are compared as text with "Y", ignoring case. A null entry turns into the
				// string "null" and so reads as false.
				Boolean isactive 				= "Y".equalsIgnoreCase("" + articles.get(i).get(index++)); // SalesArticle.active
				Integer version 				= (Integer) articles.get(i).get(index++); // SalesArticle.version
				// Position 11 is skipped here; the inline plu.list builder in getStatus reads it
				// as a second active flag.
				index++;
				Boolean quantityControlActive 	= "Y".equalsIgnoreCase("" + articles.get(i).get(index++)); // SalesArticle.quantityControlActive
				Long currentQuantity 			= 0L; 
				Long notificationQuantity 		= 0L; 
				Integer priority 				= 0; 
				String color 					= null; 
				try
				{
					// The quantities are parsed from their string form. Text that is not a number
					// keeps the default of 0.
					currentQuantity = new Long(articles.get(i).get(index++).toString());
				}
				catch (NumberFormatException e)
				{
				}
				try
				{
					notificationQuantity = new Long(articles.get(i).get(index++).toString());
				}
				catch (NumberFormatException e)
				{
				}
				try
				{
					priority = (Integer) articles.get(i).get(index++); // SalesArticle.priority
				}
				catch (NumberFormatException e)
				{
				}
				
				try
				{
					color = ((String) articles.get(i).get(index++)); // MecGroup.colour
				}
				catch (NumberFormatException e)
				{
				}
					
				Integer meccodeNr 				= (Integer) articles.get(i).get(index++); // MecCode.number
				String meccodeName 				= (String) articles.get(i).get(index++); // MecCode.name
				String openprice = "", withfax = "", weight = "";
				// Search rows have no open-price, with-fax and weight columns. These three then
				// stay empty strings, and the description block starts right after the mec code
				// name.
				if (!search)
				{
					openprice 					= (String) articles.get(i).get(index++); // SalesArticlePrice.openprice
					withfax 					= (String) articles.get(i).get(index++); // SalesArticlePrice.withfax
					weight 						= (String) articles.get(i).get(index++); // SalesArticlePrice.weight
				}
				Object description 				= null;
				Object description1 			= null;
				Object description2 			= null;
				Object description3 			= null;
				Object description4 			= null;
				Object description5 			= null;
				Object image 					= null;
				// Trailing columns are optional. Each is read only while the index is still inside
				// the row, so a row that ends after the flags leaves all of them null. Note that
				// the image sits between the first description and description1.
				if (index < articles.get(i).size())
				{
					description 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				if (index < articles.get(i).size())
				{
					image 						= (articles.get(i).get(index++)); // SalesArticle.image
				}
				if (index < articles.get(i).size())
				{
					description1 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				if (index < articles.get(i).size())
				{
					description2 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				if (index < articles.get(i).size())
				{
					description3 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				if (index < articles.get(i).size())
				{
					description4 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				if (index < articles.get(i).size())
				{
					description5 				= (articles.get(i).get(index++)); // SalesArticle.description
				}
				Dataset dataset = FACTORY.createDataset();
				articlesSection.getDataset().add(dataset);
				dataset.setType("article");
				// The article number arrives as a string and must be numeric for Integer.valueOf.
				dataset.setArticleNumber(Integer.valueOf(number));
				dataset.setArticleName(name);
				// Blank display names are left out rather than sent empty.
				if (StringUtils.trimToNull(displayname) != null)
				{
					dataset.setArticleDisplayname(displayname);
				}
				dataset.setArticleType(type);
				// The active flag is only exported for search lists.
				if (search)
					{
					dataset.setArticleIsactive(isactive);
					}
				dataset.setArticleVersion(version);
				setDescriptions(dataset, description, description1, description2, description3, description4, description5);
				if (image != null)
					{
					// The image value is sent as the UTF-8 bytes of its string form, not as Base64
					// text like the descriptions.
					dataset.setArticleImage(image.toString().getBytes(StandardCharsets.UTF_8));
					}
				if (pricePerUnit != null)
					{
					// Prices are stored as long values and converted by MathImpl using the
					// context.
					dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, pricePerUnit));
					}
				if (!search)
				{
					// Only non-search lists carry the open-price, with-fax and weight flags.
					setOpenpriceWithfaxWeight(openprice, withfax, weight, dataset);
				}
				// Quantity is only exported when quantity control is on and the current stock is
				// at or below the notification level. Long.compareTo returns 1 only when current
				// is greater, so current 3 with notification 5 sends 3, while 6 with 5 sends
				// nothing.
				if (quantityControlActive && currentQuantity.compareTo(notificationQuantity) != 1)
					{
					dataset.setArticleQuantity(MathImpl.getInstance().convert(appctx,currentQuantity));
					}
				// A null priority is exported as 0.
				if(priority == null)
					priority = new Integer(0);
				dataset.setArticlePriority(priority);
				
				setColorCode(color, dataset);
				
				// The action is the booking command for this article, built from the PLU number
				// when one is present.
				addStandardAction(search, number, plunumber, openprice, withfax, weight, dataset);
				dataset.setArticlePlunumber(Integer.valueOf(number));
				// Sets the primary mec code, then lists the article's other mec codes. This reads
				// the article from the database once per row.
				addMecCodes(appctx, number, meccodeNr, meccodeName, dataset);
			}
		}
		return articlesSection;
	}

	/**
	 * Each non-null description is sent as Base64 of its UTF-8 bytes into its own slot; null
	 * values leave that slot unset. An encoding failure only prints a trace, so one bad value does
	 * not stop the others.
	 */
	private void setDescriptions(Dataset dataset, Object description, Object description1, Object description2,
			Object description3, Object description4, Object description5){
		if (description != null)
		{
			try
			{
				dataset.setArticleDescription(Base64.encodeBytes(description.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (description1 != null)
		{
			try
			{
				dataset.setArticleDescription1(Base64.encodeBytes(description1.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (description2 != null)
		{
			try
			{
				dataset.setArticleDescription2(Base64.encodeBytes(description2.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (description3 != null)
		{
			try
			{
				dataset.setArticleDescription3(Base64.encodeBytes(description3.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (description4 != null)
		{
			try
			{
				dataset.setArticleDescription4(Base64.encodeBytes(description4.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (description5 != null)
		{
			try
			{
				dataset.setArticleDescription5(Base64.encodeBytes(description5.toString().getBytes("UTF-8")));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * @param data
	 * @param type
	 * @param search
	 * @param action
	 * @return
	 */
	protected Section getSectionNumberNameActive(List<List<Object>> data, Type type, boolean search, String action)
	{
		// The section name comes from the type's string form. Search gives the type plus ".list";
		// otherwise "plu." is put in front. For the cat type the names are "cat.list" and
		// "plu.cat.list". A null data list returns the empty section.
		Section section = FACTORY.createSection((search) ? type + ".list" : "plu." + type + ".list");
		if (null == data)
			return section;
		for (List<Object> detail : data)
		{
			int index = 0;
			// Every row starts with number, name, active flag and version. Finance rows then carry
			// the fax flag and the service provider id. Article, mec and mec group rows carry
			// colour, mec group number and mec group name. The optional description, image and
			// description1 to description5 columns come last.
			Integer number = (Integer) detail.get(index++);
			String name = (String) detail.get(index++);
			Boolean isactive = true;
			try
			{
				// A null flag becomes the string "null" and reads as inactive.
				isactive = "Y".equalsIgnoreCase("" + detail.get(index++));
			}
			catch (NullPointerException e)
			{
			}
			Integer version = (Integer) detail.get(index++);
			// Types other than finance keep "false" for both values.
			String idRequired = "false";
			String faxRequired = "false";
			if (Type.finance.equals(type))
			{
				faxRequired = (String) detail.get(index++); // FinanceType.faxRequired
				// Only the presence of a service provider id matters: any non-null value gives
				// "Y", and null gives "N".
				idRequired = (((String) detail.get(index++)) != null) ? "Y" : "N"; // FinanceType.IDFinancialServiceProvider
			}
			String colour = null;
			Integer mecgroupNr = null;
			String mecgroupName = null;
			if (Type.article.equals(type) || Type.mec.equals(type) || Type.mecgroup.equals(type))
			{
				colour = (String) detail.get(index++); 	// 	MecGroup.Colour
				mecgroupNr = (Integer) detail.get(index++); // 	MecGroup.number
				mecgroupName = (String) detail.get(index++); // MecGroup.name
			}
			Object description = null;
			Object description1 = null;
			Object description2 = null;
			Object description3 = null;
			Object description4 = null;
			Object description5 = null;
			Object image = null;
			if (index < detail.size())
			{
				description = (detail.get(index++));
			}
			if (index < detail.size())
			{
				image = (detail.get(index++));
			}
			if (index < detail.size())
			{
				description1 = (detail.get(index++));
			}
			if (index < detail.size())
			{
				description2 = (detail.get(index++));
			}
			if (index < detail.size())
			{
				description3 = (detail.get(index++));
			}
			if (index < detail.size())
			{
				description4 = (detail.get(index++));
			}
			if (index < detail.size())
			{
				description5 = (detail.get(index++));
			}
			Dataset dataset = FACTORY.createDataset();
			section.getDataset().add(dataset);
			// The dataset type is the enum constant's name, for example "cat".
			dataset.setType(type.name());
			if (Type.article.equals(type) || Type.mec.equals(type) || Type.mecgroup.equals(type))
			{
				dataset.setMecgroupNumber(mecgroupNr);
				dataset.setMecgroupName(mecgroupName);
			}
			// Everything extracted above, together with the dataset already added to the section,
			// is passed to AmadeusInterpreterTypeSpecific.getTypeSpecifics along with the search
			// flag and action text.
			AmadeusInterpreterTypeSpecific.getTypeSpecifics(type, search, action, number, name, isactive, version, idRequired, faxRequired, colour, description, description1, description2, description3, description4, description5, image, dataset);
		}
		return section;
	}

	/**
	 * @param data
	 * @param search
	 * @return
	 */
	protected Section getSectionMec(List<List<Object>> data, boolean search)
	{
		// Mec rows hold number, name, active flag and version, then mec group colour, number and
		// name at fixed positions 4 to 6, followed by an optional description and image. Each
		// entry gets the action "plu mec <number>;", for example "plu mec 4;" for mec 4.
		Section sectionMec = FACTORY.createSection((search) ? "mec.list" : "plu.mec.list");
		if (null != data)
		{
			for (List<Object> detail : data)
			{
				int index = 0;
				Integer number = (Integer) detail.get(index++);  					// mec.number
				String name = (String) detail.get(index++); 						// mec.name
				Boolean isactive = true;
				try
				{
					// A null flag becomes "null" and so reads as inactive.
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++)); 	// mec.active
				}
				catch(NullPointerException e)
				{
				}
				Integer version 	= (Integer) detail.get(index++); 				// mec.version  
				Object description 	= null; 										// mec.description
				Object image 		= null; 										// mec.image
				// Unlike mec group rows, the colour here is a fixed column read before the
				// optional description and image.
				Object color 		= detail.get(index++); 							// mecGroup.color
				Integer mecgroupNr = (Integer) detail.get(index++); 						// mecGroup.number
				String mecgroupName = (String) detail.get(index++); 						// mecGroup.name
				
				if (index < detail.size())
				{
					description 	= (detail.get(index++)); 					// mec.description
				}
				if (index < detail.size())
				{
					image = (detail.get(index++)); 								// mec.image
				}
				
				Dataset dataset = FACTORY.createDataset();
				sectionMec.getDataset().add(dataset);
				dataset.setType("mec");
				dataset.setMecNumber(number);
				dataset.setMecName(name);
				// The active flag is only sent for search lists.
				if(search) dataset.setMecIsactive(isactive);
				dataset.setMecVersion(version);
				// Null and empty-string descriptions are both skipped; a non-empty one is sent as
				// Base64 of its UTF-8 bytes.
				if (description != null && !"".equals(description))
				{
					try
					{
						dataset.setMecDescription(Base64.encodeBytes(description.toString().getBytes("UTF-8")));
					}
					catch (IOException e)
					{
					}
				}
				if (image != null && !"".equals(image))
				{
					// The image goes out as the UTF-8 bytes of its text.
					dataset.setMecImage(image.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (color != null && !"".equals(color))
				{
					// The colour text is looked up with Colour.valueOf, and both the text and the
					// resulting colour code are exported.
					Colour c = Colour.valueOf(color.toString());
					dataset.setMecColor(color.toString());
					dataset.setMecColorcode(c.getColourCode());
				}
				
				dataset.setMecgroupNumber(mecgroupNr);
				dataset.setMecgroupName(mecgroupName);
				String asql = "plu mec " + String.valueOf(number);
				dataset.setAction(FACTORY.createAction(asql + ";"));
			}
		}
		return sectionMec;
	}

	/**
	 * @param data
	 * @param search
	 * @return
	 */
	protected Section getSectionMecGroup(List<List<Object>> data, boolean search)
	{
		// Mec group rows hold number, name, active flag and version, then an optional description,
		// image and colour in that order. The colour is therefore only read when both earlier
		// optional columns are present. Each entry's action is "plu mecgroup <number>;".
		Section sectionMecGroup = FACTORY.createSection((search) ? "mecgroup.list" : "plu.mecgroup.list");
		if (null != data)
		{
			for (List<Object> detail : data)
			{
				int index = 0;
				Integer number = (Integer) detail.get(index++); // number of mecGroup
				String name = (String) detail.get(index++); // name of mecGroup
				Boolean isactive = true;
				try
				{
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++)); // mecgroup.isactive
				}
				catch (NullPointerException e)
				{
				}
				Integer version 	= (Integer) detail.get(index++); 	// MecGroup.version
				Object description 	= null; 							// MecGroup.description
				Object image 		= null; 							// MecGroup.image
				Object color 		= null; 							// MecGroup.color
				if (index < detail.size())
				{
					description 	= (detail.get(index++)); 			// MecGroup.description
				}
				if (index < detail.size())
				{
					image = (detail.get(index++)); 						// MecGroup.image
				}		
				if (index < detail.size())
				{
					color = (detail.get(index++)); 		 				// MecGroup.color
				}
				Dataset dataset = FACTORY.createDataset();
				sectionMecGroup.getDataset().add(dataset);
				dataset.setType("mecgroup");
				dataset.setMecgroupNumber(number);
				dataset.setMecgroupName(name);
				// The active flag is only sent for search lists.
				if(search) dataset.setMecgroupIsactive(isactive);
				dataset.setMecgroupVersion(version);
				if (description != null && !"".equals(description))
				{
					try
					{
						dataset.setMecgroupDescription(Base64.encodeBytes(description.toString().getBytes("UTF-8")));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if (image != null && !"".equals(image))
				{
					// The image goes out as the UTF-8 bytes of its text.
					dataset.setMecgroupImage(image.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (color != null && !"".equals(color))
				{
					Colour c = Colour.valueOf(color.toString());
					dataset.setMecgroupColor(color.toString());
					dataset.setMecgroupColorcode(c.getColourCode());
				}
				String asql = "plu mecgroup " + String.valueOf(number);
				dataset.setAction(FACTORY.createAction(asql + ";"));

			}
		}
		return sectionMecGroup;
	}

	/**
	 * @param data
	 * @param search
	 * @return
	 */
	protected Section getSectionFinance(List<List<Object>> data, boolean search)
	{
		// Finance rows hold number, name, active flag, version, the fax flag and the service
		// provider id. Up to six optional columns follow: category number, name and type, clearing
		// factor, provider number and provider name. Missing optional values stay unset in the
		// dataset.
		Section sectionFinance = FACTORY.createSection((search) ? "finance.list" : "plu.finance.list");
		if (null != data)
		{
			for (List<Object> detail : data)
			{
				int index = 0;
				Integer number = (Integer) detail.get(index++); // FinanceType.number
				String name = (String) detail.get(index++); 	// FinanceType.name
				Boolean isactive = true;
				try
				{
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++)); // FinanceType.active
				}
				catch (NullPointerException e)
				{
				}
				Integer version = (Integer) detail.get(index++); 	// FinanceType.version
				String faxRequired = (String) detail.get(index++); // FinanceType.faxRequired     
				// Only whether the provider id is present matters.
				String idRequired = (detail.get(index++) != null) ? "Y" : "N"; // FinanceType.IDFinancialServiceProvider
				Integer catnumber = null;
				String catname = null;
				String cattype = null;
				Integer providnumber = null;
				String providname = null;
				Integer clearingfactor = null;
				if(index < detail.size())
				{
				    catnumber 	= (Integer) detail.get(index++); 		// FinanceTypeCategory.number
				}
				if(index < detail.size())
				{
				    catname 	= (String) detail.get(index++); 	// FinanceTypeCategory.name
				}
				if(index < detail.size())
				{
				    cattype 	= (String) detail.get(index++); 	// FinanceTypeCategory.type
				}
				if(index < detail.size())
				{
				    clearingfactor = (Integer) detail.get(index++);  		// FinanceTypeCategory.clearingFactor
				}
				if(index < detail.size())
				{
				    providnumber = (Integer) detail.get(index++); 	// FinancialServiceProvider.number
				}
				if(index < detail.size())
				{
				    providname = (String) detail.get(index++); 		// FinancialServiceProvider.name
				}

				Dataset dataset = FACTORY.createDataset();
				sectionFinance.getDataset().add(dataset);
				dataset.setType("finance");
				dataset.setFinanceNumber(number);
				dataset.setFinanceName(name);
				// The active flag is only sent for search lists.
				if(search) dataset.setFinanceIsactive(isactive);
				dataset.setFinanceVersion(version);
				if(cattype != null) dataset.setFinancetypeCategorytype(cattype);
				if(catname != null) dataset.setFinanceCategoryname(catname);
				if(catnumber != null) dataset.setFinanceCategorynumber(catnumber);
				// Provider number and name are only exported as a pair.
				if(providnumber != null && providname != null)
				{
				    dataset.setFinanceFinancialserviceprovidernumber(providnumber);
				    dataset.setFinanceFinancialserviceprovidername(providname);
				}
				if(clearingfactor != null) dataset.setFinanceClearingfactor(clearingfactor);
				// The action asks the client for extra input through markers. A type with a
				// provider gets " #ID", and one whose fax flag is exactly "Y" gets " #FAX". Type 3
				// with both becomes "finance 3 #ID #FAX;".
				String asql = "finance " + String.valueOf(number);
				if ("Y".equals(idRequired))
				{
					asql += " #ID";
				}
				if ("Y".equals(faxRequired))
				{
					asql += " #FAX";
				}
				dataset.setAction(FACTORY.createAction(asql + ";"));
			}
		}
		return sectionFinance;
	}
	
	/**
	 * Sets each of the three article flags to true when its value is "Y" in any case. Any other
	 * value, null included, leaves the flag untouched rather than setting it to false.
	 */
	private void setOpenpriceWithfaxWeight(String openprice, String withfax, String weight, Dataset dataset){
		if ("Y".equalsIgnoreCase(openprice))
		{
			dataset.setArticleOpenprice(true);
		}
		if ("Y".equalsIgnoreCase(withfax))
		{
			dataset.setArticleWithfax(true);
		}
		if ("Y".equalsIgnoreCase(weight))
		{
			dataset.setArticleWeight(true);
		}
	}

	/**
	 * Skipped for a null or empty colour; otherwise the text goes through Colour.valueOf, and both
	 * the name and its colour code are set.
	 */
	private void setColorCode(String color, Dataset dataset){
		if (color != null && !"".equals(color))
		{
			Colour c = Colour.valueOf(color.toString());
			dataset.setArticleColor(color.toString());
			dataset.setArticleColorcode(c.getColourCode());
		}
	}
	
	/**
	 * Unboxes the mec number, so a row without a mec code number throws a NullPointerException
	 * here. The same number is passed on so that appendMecCodes leaves the primary code out of its
	 * list.
	 */
	private void addMecCodes(ApplicationContext appctx, String number, Integer mecNumber, String mecName, Dataset dataset){
		dataset.setMecNumber(mecNumber.intValue());
		dataset.setMecName(mecName);
		appendMecCodes(dataset, appctx, number, mecNumber);
	}

	/**
	 * Builds "book plu " followed by the PLU number, or by the article number when there is none.
	 * Outside search lists, flags set to "Y" append " #WEIGHT", " #PRICE" and " #FAX" in that
	 * order. PLU 120 with weight and open price set gives "book plu 120 #WEIGHT #PRICE;".
	 */
	private void addStandardAction(boolean search, String number, String plunumber, String openprice, String withfax, String weight, Dataset dataset){
		String asql = "book plu ";
		if (plunumber == null)
		{
			asql += number;
		}
		else
		{
			asql += plunumber;
		}
		if (!search)
		{
			if ("Y".equalsIgnoreCase(weight))
			{
				asql += " #WEIGHT";
			}
			if ("Y".equalsIgnoreCase(openprice))
			{
				asql += " #PRICE";
			}
			if ("Y".equalsIgnoreCase(withfax))
			{
				asql += " #FAX";
			}
		}
		dataset.setAction(FACTORY.createAction(asql + ";"));
	}

	/**
	 * Loads the article by number and joins every mec code except the given one into two parallel
	 * strings separated by ";". For codes 5, 7 and 9 with meccodeNumber 7, the numbers become
	 * "5;9" and the names follow in the same order. When the article is not found, or no other
	 * code exists, neither field is set. A non-numeric article number throws in the Integer
	 * constructor.
	 */
	protected void appendMecCodes(Dataset dataset, ApplicationContext appctx, String number, int meccodeNumber)
	{
		StringBuilder wordNumber = new StringBuilder();
		StringBuilder wordName = new StringBuilder();
		if (null != number)
		{
			SalesArticle sa = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, new Integer(number));
			if (sa != null && sa.getMecCodes() != null)
			{
				Collection<MecCode> mc = sa.getMecCodes();
				// added records whether a first entry was written, so the separator only goes
				// between entries.
				boolean added = false;
				for (MecCode m : mc)
				{
					if (meccodeNumber != m.getNumber())
					{
						if (!added)
						{
							wordNumber.append(m.getNumber());
						}
						else
						{
							wordNumber.append(";");
							wordNumber.append(m.getNumber());
						}

						if (!added)
						{
							wordName.append(m.getName());
						}
						else
						{
							wordName.append(";");
							wordName.append(m.getName());
						}
						added = true;
					}
				}
				if(added){
					dataset.setMecNumbers(wordNumber.toString());
					dataset.setMecNames(wordName.toString());
				}
			}
		}
	}
	
	/**
	 * Builds a finance dataset for a subtotal booking. It carries the table data id, the finance
	 * type and its category, and the negated price per unit as the balance. A price per unit of
	 * 1250 is passed to MathImpl as -1250, and the result is narrowed to float.
	 */
	private Dataset createSubtotalDs(ApplicationContext appctx, TableData t)
	{
		Dataset dataset = FACTORY.createDataset();
		
		// The id is sent as text.
		dataset.setTabledataId(Long.toString(t.getId()));
		dataset.setType("finance");
		dataset.setFinanceName(t.getFinanceType().getName());
		dataset.setFinanceNumber(t.getFinanceType().getNumber());
		dataset.setFinanceBalance(Double.valueOf(MathImpl.getInstance().convert(appctx, Long.valueOf(-t.getPricePerUnit()))).floatValue());
		
		dataset.setFinanceCategorytype(t.getFinanceType().getCategory().getType().toString());
		dataset.setFinanceCategoryname(t.getFinanceType().getCategory().getName());
		dataset.setFinanceCategorynumber(t.getFinanceType().getCategory().getNumber());
		
		return dataset;
	}
	
	/**
	 * Builds the "screen" document for the result list and attaches it before filling it. The last
	 * result is the reference: its code and message feed the status section, which is always the
	 * first section. Its result code then picks the SUCCESS branch, the NOT_ALLOWED branch or
	 * neither. Most branches read payloads by position from that result's params, so they depend
	 * on each handler filling params in the expected order.
	 */
	@Override
	public void getStatus(ApplicationContext appctx, AmadeusSession session, Command command, ResultList resultList)
	{
		BookingManagerImpl bm = getBookingManager(appctx);
		Document document = FACTORY.createDocument("screen");
		// Attached before any section is added, so later additions go into the same document the
		// list holds.
		resultList.setDocument(document);
		// The command's message id is echoed on the document when present.
		if (null != command.getMessageId())
		{
			document.setMessageid(command.getMessageId());
		}
		// add the status section
		Result lastResult = null;
		if (resultList.size() > 0)
		{
			// The most recent result; when an implicit terminal step ran, its results come before
			// the handler's.
			lastResult = resultList.get(resultList.size() - 1);
		}
		Section status = assembleStatusSection(appctx, session, lastResult.getAmadeusCode(), lastResult.getAmadeusMessage());
        document.getSection().add(status);
        // Session-dependent sections need a session; without one, only the INTERFACE section
        // further down can be added.
        if (session != null)
		{
        	if (lastResult.getCode() == Code.SUCCESS)
        	{
				switch (command.getSubject())
				{
				case ROOM:
					switch (command.getAction())
					{
					case OPEN:
						// With a room id, table details are only sent when a table is open and the
						// session is not blocked.
						if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null)
						{
							if (session.getTable() != null && !session.isBlocked())
							{
								document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));				
							}
						}
			            // The first param's runtime class decides the list. A device array gives
			            // the hotel interface list, a string array gives the rooms of the
			            // interface whose number is param 1, and a guest array gives the guests.
			            // Each entry's action re-issues "room hotel" with one more argument, for
			            // example "room hotel 2 "105";" for room 105 on interface 2.
			            if (lastResult.getParams().length > 0) {
			            	Object list = lastResult.getParams()[0];
			            	if (list.getClass() == PeripheralEquipmentDevice[].class)
			            	{
			                    Section hotelinterfaceList = FACTORY.createSection("hotelinterface.list");
			                    document.getSection().add(hotelinterfaceList);

			                    PeripheralEquipmentDevice[] his = (PeripheralEquipmentDevice[]) list;
			                    for (PeripheralEquipmentDevice hi : his)
			                    {
			    					int number = hi.getNumber();
			    					String name = hi.getName();
			    					Dataset dataset = FACTORY.createDataset();
			    					hotelinterfaceList.getDataset().add(dataset);
			    					dataset.setType("hotelinterface");
			    					dataset.setHotelinterfaceNumber(number);
			    					dataset.setHotelinterfaceName(name);
			    					dataset.setAction(FACTORY.createAction("room hotel " + number + ";"));
			    				}                    
			            	}
			            	else if (list.getClass() == String[].class)
			            	{
			            		Section roomList = FACTORY.createSection("room.list");
			                    document.getSection().add(roomList);
			                    
			                    String[] rooms = (String[]) list;
			                    int hinumber = ((Integer)lastResult.getParams()[1]).intValue();
			                    for (String room : rooms)
			                    {
			    					Dataset dataset = FACTORY.createDataset();
			    					roomList.getDataset().add(dataset);
			    					dataset.setType("room");
			    					dataset.setRoomName(room);
			    					dataset.setAction(FACTORY.createAction("room hotel " + hinumber + " \"" + room + "\";"));
			    				}
			            	}
			            	else if (list.getClass() == Guest[].class)
			            	{
			            		Section guestList = FACTORY.createSection("guest.list");
			                    document.getSection().add(guestList);
			                    
			                    Guest[] guests = (Guest[]) list;
			                    // Guest ids are numbered from 1 in array order, not taken from the
			                    // guest data.
			                    int id = 1;
			                    for (Guest g : guests)
			                    {
			    					Dataset dataset = FACTORY.createDataset();
			    					guestList.getDataset().add(dataset);
			    					dataset.setType("guest");
			    					dataset.setGuestId(id++);
			    					// Room and reservation number strings must be numeric for
			    					// Integer.valueOf.
			    					dataset.setGuestRoom(Integer.valueOf(g.getRoom()));
			    					dataset.setGuestNumber(Integer.valueOf(g.getReservationnumber()));
			    					dataset.setGuestName(g.getGuestname());
			    					dataset.setAction(FACTORY.createAction("room hotel " + g.getPeripheraledevice().getNumber() + " \"" + g.getRoom() + "\" \"" + g.getReservationnumber()+ "\";"));
			    				}                    
			            	}
			            }
			            else
			            {
							// Without params, the current table's details are sent instead.
							if (session.getTable() != null)
							{
								document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));
							}
			            }
						break;
					default:
						break;
					}
					break;
				case FINANCE:
					// Mirrors the replacement done in interpret, so the screen follows CLOSE
					// FINANCE for the special id.
					Command newCommand = command;
					if (command.getId() != null && "26".equals(command.getId().trim()))
					{
						Map<String, Object> params = new Hashtable<String, Object>();
						params.put("subtotal", "");
						newCommand = CommandFactory.getInstance().getCommand(Actions.CLOSE, Subjects.FINANCE, null, params);
						TableData[] tabledata = session.getTable().getData(appctx);
						// previousid is the id of the second-to-last table data entry, or -1 with
						// fewer than two entries. For entries with ids 10, 11 and 12 it is 11, and
						// the CLOSE branch passes it to the details builder.
						newCommand.getParams().put("previousid", (tabledata != null && tabledata.length > 1) ? tabledata[tabledata.length-2].getId() : -1L);
					}
					switch (newCommand.getAction())
					{
					case OPEN:
						// With a finance id, the table details, the bill selection for that
						// finance type number and, when a "Voucher" parameter exists, an empty
						// financetype list are added.
						if (newCommand.getId() != null && StringUtils.trimToNull(newCommand.getId()) != null)
						{
							if (session.getTable() != null)
							{
								document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));
                            
								// The id is parsed with the Integer constructor, so it must be
								// numeric.
								Section billListAsJSON = getBillList(appctx, session, new Integer(newCommand.getId()));
								if (null != billListAsJSON)
								{
									document.getSection().add(billListAsJSON);
								}
								
								if (newCommand.getParams().containsKey("Voucher"))
								{
									document.getSection().add(FACTORY.createSection("financetype.list"));
								}
							}							
						}
						else
						{
							// Without an id, the handler's param 1 is a list of Object arrays:
							// index 0 is unused, then name, number, amount, account id and the
							// additional-info flag. When param 2 is Boolean.TRUE, the section
							// keeps the name "financetype.list.dialog"; otherwise it is renamed to
							// "financetype.list".
							List<?> financetypes = (List<?>) lastResult.getParams()[1];
							boolean isDialog = lastResult.getParams().length >= 3 && lastResult.getParams()[2] != null && lastResult.getParams()[2] == Boolean.TRUE;
							Section financetypeList = FACTORY.createSection("financetype.list.dialog");
							if (!isDialog)
							{
								financetypeList.setName("financetype.list");
							}
							document.getSection().add(financetypeList);
							if (financetypes != null)
							{
								for (int i = 0; i < financetypes.size(); i++)
								{
									int index = 0;
									index++;
									// Index 0 is skipped, so the name is at 1 and the number at 2.
									String name = (String) ((Object[]) financetypes.get(i))[index++];
									int number = (int) (Integer) ((Object[]) financetypes.get(i))[index++];

									Dataset dataset = FACTORY.createDataset();
					                financetypeList.getDataset().add(dataset);
					                dataset.setType("financetype");
					                dataset.setFinancetypeNumber(number);
					                dataset.setFinancetypeName(name);
					                
					                // The finance type is reloaded by number to get its category,
					                // its open-amount rule and its service provider.
					                FinanceType financeType = bm.getFinanceType(appctx, number);
					                
					                ServiceProvider sp = FinanceCoordinator.getInstance().getServiceProvider(appctx, financeType);
					                
									String amount = (String) ((Object[]) financetypes.get(i))[index++];
									String accountid = (String) ((Object[]) financetypes.get(i))[index++];
									String addinfo = (String) ((Object[]) financetypes.get(i))[index++];

					                String cattype = financeType.getCategory().getType().toString();
					                dataset.setFinancetypeCategorytype(cattype);
					                dataset.setFinanceCategoryname(financeType.getCategory().getName());
					                dataset.setFinanceCategorynumber(financeType.getCategory().getNumber());
					                
					                dataset.setFinancetypeAddinforequired(addinfo);
					                // ID-required is true whenever a service provider exists for
					                // the finance type.
					                dataset.setFinancetypeIdrequired(sp != null);
					                
					                // An amount or account id of "--" means none was given. "
					                // #AMOUNT" is then requested only if the type allows an open
					                // amount, and " #ID" only for a provider that is not ElPay.
					                // Type 4 with "--" for both, open amounts allowed, a non-ElPay
					                // provider and addinfo "true" yields "finance 4 #AMOUNT #ID
					                // #FAX;". A Voucher provider also adds " #CODE".
					                dataset.setAction(FACTORY.createAction("finance " + String.valueOf(number) + 
					    					(!"--".equals(amount) ? " AMOUNT " + amount : (financeType.isOpenAmountAllowed() ? " #AMOUNT" : "")) + 
					    					(!"--".equals(accountid) ? " ID " + accountid : (sp != null && !(sp instanceof ElPay)) ? " #ID" : "") + 
					    					("true".equals(addinfo) ? " #FAX" : "") + 
					    					((sp instanceof Voucher) ? " #CODE" : "") + ";"));
								}
							}
						}
						break;
					case CLOSE:
						if (session.getTable() != null)
						{
							// previousid comes from the replacement above or from the command, and
							// defaults to -1.
							long previousid = (newCommand.getParams().get("previousid") != null) ? (Long)newCommand.getParams().get("previousid") : -1L;
							document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, previousid));
							// append temporary subtotal to the last and the first section
							int size = document.getSection().size();
							// The size check always passes because the status section was added
							// first. A temporary subtotal named by "subtotalid" is read from the
							// database, and a fresh dataset for it lands both in the status
							// section at index 0 and in the last section.
							if (command.getParams().containsKey("subtotalid") && size > 0)
							{
								long subtotalid = (Long) command.getParams().get("subtotalid");
								TableData t = TableDataDao.getInstance().read(appctx, subtotalid);
								document.getSection().get(size - 1).getDataset().add(createSubtotalDs(appctx, t));
								document.getSection().get(0).getDataset().add(createSubtotalDs(appctx, t));
							}
						}
						break;
					default:
						break;
					}
					break;
				case BILL:
					switch (command.getAction())
					{
					case PRINT:
						if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null)
						{
							// BILL PRINT without an id expects the payment details Section in
							// param 1 of the last result.
							Section paymentDetails = (Section) resultList.get(resultList.size() - 1).getParams()[1];
							document.getSection().add(paymentDetails);	
						}
						break;
					default:
						break;
					}
					break;
				case ARTICLE:
					switch (command.getAction())
					{
					case SET:
						// Without an id, only the slip part is refreshed. With an id, an
						// "updateoptions" section is sent as it is, and every other case sends the
						// full refresh.
						if (command.getId() == null)
						{
							List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.SLIP);
					        if (null != tableRefreshSection)
					        {
					        	document.getSection().addAll(tableRefreshSection);
					        }
						}
						else
						{
							if (command.getParams().get("updateoptions") != null)
							{
								document.getSection().add((Section) command.getParams().get("updateoptions"));
							}
							else if (command.getParams().get("finance") != null)
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
						        if (null != tableRefreshSection)
						        {
						        	document.getSection().addAll(tableRefreshSection);
						        }
							}
							else if (command.getParams().get("sortorder") == null && command.getParams().get("sortorderoptions") == null)
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
								if (null != tableRefreshSection)
								{
									document.getSection().addAll(tableRefreshSection);
								}
							}
							else
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
								if (null != tableRefreshSection)
								{
									document.getSection().addAll(tableRefreshSection);
								}
							}
						}
						break;
					case OPEN:
						// Only the exact string "Y" under "search" switches to search mode.
						boolean search = "Y".equals(command.getParams().get("search"));
						if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null)
						{
							// In search mode the first flag equal to "Y" wins, checked in the
							// order shown. The matching list is built from param 1 of the last
							// result, and the result's action becomes SHOW. When no flag matches,
							// nothing is added and the action stays as it was.
							if (search)
							{
								if ("Y".equals(command.getParams().get("article")))
								{
									document.getSection().add(getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "article.list"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("search tender")))
								{
									document.getSection().add(getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "tender.list"));
									lastResult.setAction(Actions.SHOW);
								}

								else if ("Y".equals(command.getParams().get("mec")))
								{
									// In search mode mecs go through the generic
									// number-name-active builder with the mec type, while the
									// non-search paths use getSectionMec.
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.mec, search, "plu mec"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("mecgroup")))
								{
									document.getSection().add(getSectionMecGroup((List<List<Object>>) lastResult.getParams()[1], search));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("cat")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.cat, search, "plu cat"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("detailcat")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.detailcat, search, "plu detailcat"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("grosscat")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.grosscat, search, "plu grosscat"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("waiter")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search, "plu waiter"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("financecat")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search, "plu financecat"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("finance")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.finance, search, "finance"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("pricelevel")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search, "plu pricelevel"));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("sortorder")))
								{
									document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search, "plu sortorder"));
									lastResult.setAction(Actions.SHOW);
								}
							}
							else
							{
								// Without search, "mecgroup" lists the mecs of the group through
								// getSectionMec in its "plu.mec.list" form.
								if ("Y".equals(command.getParams().get("mecgroup")))
								{
									document.getSection().add(getSectionMec((List<List<Object>>) lastResult.getParams()[1], search));
									lastResult.setAction(Actions.SHOW);
								}
								else if ("Y".equals(command.getParams().get("article")) || "Y".equals(command.getParams().get("mec")) || "Y".equals(command.getParams().get("cat")) || "Y".equals(command.getParams().get("detailcat")) || "Y".equals(command.getParams().get("grosscat")) || "Y".equals(command.getParams().get("seller")))
								{
									// The article, mec, category and seller flags share one
									// "plu.list" section built inline. Its rows differ from
									// getSectionArticle's: index 11 is a second active flag ANDed
									// with index 9, and the quantities are Long values rather than
									// parsed text. The seller flag inserts a count column before
									// the open-price, with-fax and weight flags, and those three
									// flags are always present.
									Section pluList = FACTORY.createSection("plu.list");
									document.getSection().add(pluList);

									List<List<Object>> articles = (List<List<Object>>) lastResult.getParams()[1];
									if (null != articles)
									{
										for (int i = 0; i < articles.size(); i++)
										{
											int index = 0;
											String number = (String) articles.get(i).get(index++); // SalesArticle.number
											String name = (String) articles.get(i).get(index++); // SalesArticle.name
											String displayname = (String) articles.get(i).get(index++); // SalesArticle.displayname
											String type = (String) articles.get(i).get(index++); // SalesArticle.type
											String plunumber = (String) articles.get(i).get(index++); // SalesArticle.plunumber
											Long pricePerUnit = (Long) articles.get(i).get(index++); // SalesArticlePrice.pricePerUnit
											index++;
											index++;
											index++;
											Boolean isactive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++)); // SalesArticle.active
											Integer version = (Integer) articles.get(i).get(index++); 
											// The entry counts as active only when both flags read
											// "Y".
											isactive = isactive && "Y".equalsIgnoreCase("" + articles.get(i).get(index++)); 
											Boolean quantityControlActive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++)); 
											Long currentQuantity = (Long) articles.get(i).get(index++); 
											Long notificationQuantity = (Long) articles.get(i).get(index++); 
											Integer priority = (Integer) articles.get(i).get(index++); 
											if(priority == null)
												priority = new Integer(0);
											String color = (String) articles.get(i).get(index++); 
											if(color == null && !"".equals(color))
												color = Colour.NOTSET.toString();
											int mecNumber = (Integer) articles.get(i).get(index++); 
											String mecName = (String) articles.get(i).get(index++); 
											String count = "";
											// The count column only exists for seller lists; when
											// it is not empty it is parsed with Long.decode.
											if("Y".equals(command.getParams().get("seller")))
												count = (String) articles.get(i).get(index++); 
											String openprice = (String) articles.get(i).get(index++); // SalesArticlePrice.openprice
											String withfax = (String) articles.get(i).get(index++); 
											String weight = (String) articles.get(i).get(index++); 

											Dataset dataset = FACTORY.createDataset();
											pluList.getDataset().add(dataset);
											dataset.setType("article");
											if(!count.isEmpty())
												dataset.setArticleCount(Long.decode(count) );
											dataset.setArticleNumber(Integer.valueOf(number));
											dataset.setArticleName(name);
											dataset.setArticleVersion(version);
											if (StringUtils.trimToNull(displayname) != null)
											{
												dataset.setArticleDisplayname(displayname);
											}
											dataset.setArticleType(type);
											if (pricePerUnit != null)
												dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, pricePerUnit));
											// search is false here, so the action gets the weight,
											// price and fax markers.
											addStandardAction(search, number, plunumber, openprice, withfax, weight, dataset);
											
											dataset.setArticlePriority(priority);
											
											setColorCode(color, dataset);
											
											dataset.setArticlePlunumber(Integer.valueOf(number));
											addMecCodes(appctx, number, mecNumber, mecName, dataset);
											
											setOpenpriceWithfaxWeight(openprice, withfax,  weight, dataset);
											 
											// The same stock rule as in getSectionArticle applies:
											// the quantity is shown only while current is not
											// above the notification level.
											if (quantityControlActive && currentQuantity.compareTo(notificationQuantity) != 1)
											{
												dataset.setArticleQuantity(MathImpl.getInstance().convert(appctx, Long.valueOf(currentQuantity)));
											}
											if(articles.get(i).size() == 21)
											{
												dataset.setMecgroupNumber(Integer.valueOf((String)articles.get(i).get(index++)));
												dataset.setMecgroupName((String)articles.get(i).get(index++));
												dataset.setMecNumber(Integer.parseInt((String)articles.get(i).get(index++)));
												dataset.setMecName((String)articles.get(i).get(index++));
												index++;
											}
										}

									}
									lastResult.setAction(Actions.SHOW);
								}
								else
								{
									if ("Y".equals(command.getParams().get("waiter")))
									{
										// The remaining list types use the generic builder with an
										// empty action text, except finance.
										document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search, ""));
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("financecat")))
									{
										document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search, ""));
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("finance")))
									{
										document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.finance, search, "finance"));
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("pricelevel")))
									{
										document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search, ""));
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("sortorder")))
									{
										document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search, ""));
										lastResult.setAction(Actions.SHOW);
									}
									else if (command.getParams().get("coursecompilation") != null)
									{
										// Course compilation and PLU list sections prepared by the
										// handler are passed through unchanged from the command
										// parameters.
										document.getSection().addAll((List<Section>) command.getParams().get("coursecompilation"));
									}
									else if (command.getParams().get("plu.list") != null)
									{
										document.getSection().add((Section) command.getParams().get("plu.list"));
									}
									else if (session.getTable() != null)
									{
										// For the "*" table, or when "table.details" is requested,
										// previousid defaults to 0.
										if ("*".equals(session.getTable().getTableNumber()) || command.getParams().get("table.details") != null)
										{
											long previousid = (command.getParams().get("previousid") != null) ? (Long)command.getParams().get("previousid") : 0L;
											// only add table details if a previous id > 1 is given
											if (command.getParams().get("table.details") != null && previousid > 1L)
											{
												// With "table.details" and previousid 42, a full
												// "table.details" section for the range 0 to 42 is
												// sent first, followed by a "table.details.delta"
												// section from 42 up to Long.MAX_VALUE.
												Section tableDetails = FACTORY.createSection("table.details");
												document.getSection().addAll(bm.getTableDetailsSection(appctx, session, session.getTable(), true, 0L, previousid, tableDetails, true, true));
											}
											// The second section is named "table.details" for
											// previousid -1 or 0, and "table.details.delta"
											// otherwise. For 0 it starts with an empty dataset,
											// and previousid == -1 is passed as the eighth
											// argument.
											String sectionName = (previousid == -1L || 0L == previousid) ?"table.details" : "table.details.delta";
											Section sectionTableDetails = FACTORY.createSection(sectionName);
											// create empty dataset
											if (previousid == 0)
											{
												sectionTableDetails.getDataset().add(FACTORY.createDataset());
											}
											document.getSection().addAll(bm.getTableDetailsSection(appctx, session, session.getTable(), true, previousid, Long.MAX_VALUE, sectionTableDetails, previousid == -1L, true));
										}
										else
										{
											// Other tables default previousid to 0. An "update"
											// parameter sends the full refresh instead of the
											// details from previousid.
											long previousid = (command.getParams().get("previousid") != null) ? (Long)command.getParams().get("previousid") : 0L;
											if (command.getParams().containsKey("update"))
											{
												List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
												if (null != tableRefreshSection)
												{
													document.getSection().addAll(tableRefreshSection);
												}
											}
											else
											{
												document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, previousid));
											}
										}
									}
								}
							}
						}
						else
						{
							// Without an id, the same flag order applies as in search mode, except
							// that mec uses getSectionMec and finance uses getSectionFinance.
							if ("Y".equals(command.getParams().get("article")))
							{
								document.getSection().add(getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "article.list"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("search tender")))
							{
								document.getSection().add(getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "tender.list"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("mec")))
							{
								document.getSection().add(getSectionMec((List<List<Object>>) lastResult.getParams()[1], search));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("mecgroup")))
							{
								document.getSection().add(getSectionMecGroup((List<List<Object>>) lastResult.getParams()[1], search));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("cat")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.cat, search, "plu cat"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("detailcat")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.detailcat, search, "plu detailcat"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("grosscat")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.grosscat, search, "plu grosscat"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("waiter")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search, "plu waiter"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("financecat")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search, "plu financecat"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("finance")))
							{
								document.getSection().add(getSectionFinance((List<List<Object>>) lastResult.getParams()[1], search));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("pricelevel")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search, "plu pricelevel"));
								lastResult.setAction(Actions.SHOW);
							}
							else if ("Y".equals(command.getParams().get("sortorder")))
							{
								document.getSection().add(getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search, "plu sortorder"));
								lastResult.setAction(Actions.SHOW);
							}
							else if (command.getParams().get("coursecompilation") != null)
							{
								// only add table details if we have more than one entry
								int nbrOfCommands = (appctx.getObject("commands") != null) ? (Integer)appctx.getObject("commands") : 1;
								// The command count comes from the context's "commands" object and
								// is 1 when that object is absent.
								if (nbrOfCommands > 1)
								{
									long previousid = (command.getParams().get("previousid") != null) ? (Long)command.getParams().get("previousid") : 0L;
									document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, previousid));
								}
								// only add the course compilation if no tender list was added before
								boolean foundTenderList = false;
								// The scan covers the status section and any details just added,
								// and matches any section name that contains "tender.list".
								for (Section section : document.getSection())
								{
                       				if (null != section.getName() && section.getName().contains("tender.list"))
									{
										foundTenderList = true;
										break;
									}
								}
								if (!foundTenderList)
								{
									document.getSection().addAll((List<Section>) command.getParams().get("coursecompilation"));
								}
							}
						}
						break;
					case CANCEL:
						// A "cancellationreasons" section from the handler takes precedence.
						// Otherwise, with an open table, "cancel.rabatt" sends the full refresh
						// and the "*" table gets its full details from -1. "cancelimmidate" sends
						// cancel details with the flag true plus the full refresh. Any other
						// cancel sends cancel details with the flag false; these calls use
						// previousid, which defaults to 0.
						if (command.getParams().get("cancellationreasons") != null)
						{
							document.getSection().add((Section) command.getParams().get("cancellationreasons"));
						}
						else
						{
							if (session.getTable() != null)
			                {
			                	if (command.getParams().get("cancel.rabatt") != null)
							    {
									List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
							        if (null != tableRefreshSection)
							        {
							            document.getSection().addAll(tableRefreshSection);
							        }
							    }
							    else
							    {
				                	long previousid = (command.getParams().get("previousid") != null) ? (Long)command.getParams().get("previousid") : 0L;
				                	if ("*".equals(session.getTable().getTableNumber()))
									{
										document.getSection().addAll(bm.getTableDetailsSection(appctx, session, session.getTable(), true, -1L, Long.MAX_VALUE, FACTORY.createSection("table.details"), true, false));
									}
                                    else if (command.getParams().get("cancelimmidate") != null)
				                	{
				                	    document.getSection().addAll(bm.getTableDetailsSectionCancelById(appctx, session, session.getTable().getId(), true, previousid, true));
				                	    List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
				                        if (null != tableRefreshSection)
				                        {
				                            document.getSection().addAll(tableRefreshSection);
				                        }
				                	}
				                	else
				                	{
					                	document.getSection().addAll(bm.getTableDetailsSectionCancelById(appctx, session, session.getTable().getId(), true, previousid, false));
				                	}
							    }
			                }
						}
						break;
					default:
						break;
					}
					break;
				case FUNCTION:
					boolean addedNew = false;
					String funcNbr = "";
					try
					{
						// The function number is param 0 of the last result, read as a String. Any
						// failure, such as a short params array or another type, leaves it empty,
						// so none of the lists below match.
						Result result = resultList.get(resultList.size() - 1);
						funcNbr = (String)result.getParams()[0];
					}
					catch (Exception exc)
					{
						exc.printStackTrace();;
					}
					// For each listed function number, the sections in param 2 of the last result
					// are added as they are. Numbers are compared as exact strings, so " 21" or
					// "021" do not match.
					if ("0".equals(funcNbr) ||
                        "test".equals(funcNbr) ||
                        "160".equals(funcNbr) ||
                        "161".equals(funcNbr) ||
                        "162".equals(funcNbr) ||
                        "163".equals(funcNbr) ||
                        "164".equals(funcNbr) ||
                        "165".equals(funcNbr) ||
                        "166".equals(funcNbr) ||
                        "167".equals(funcNbr) ||
                        "168".equals(funcNbr) ||
                        "169".equals(funcNbr) ||
                        "170".equals(funcNbr) ||
                        "171".equals(funcNbr) ||
                        "172".equals(funcNbr) ||
                        "173".equals(funcNbr) ||
                        "174".equals(funcNbr) ||
                        "175".equals(funcNbr) ||
                        "176".equals(funcNbr) ||
                        "177".equals(funcNbr) ||
                        "178".equals(funcNbr) ||
                        "179".equals(funcNbr) ||
                        "180".equals(funcNbr) ||
                        "181".equals(funcNbr) ||
                        "182".equals(funcNbr) ||
                        "183".equals(funcNbr) ||
                        "184".equals(funcNbr) ||
                        "185".equals(funcNbr) ||
                        "186".equals(funcNbr) ||
                        "187".equals(funcNbr) ||
                        "188".equals(funcNbr) ||
                        "189".equals(funcNbr) ||
                        "190".equals(funcNbr) ||
                        "191".equals(funcNbr) ||
                        "192".equals(funcNbr) ||
                        "193".equals(funcNbr) ||
                        "194".equals(funcNbr) ||
                        "195".equals(funcNbr) ||
                        "196".equals(funcNbr) ||
                        "197".equals(funcNbr) ||
                        "198".equals(funcNbr) ||
                        "199".equals(funcNbr) ||
                        "81".equals(funcNbr) ||
                        "21".equals(funcNbr) || 
                        "22".equals(funcNbr) || 
                        "23".equals(funcNbr) || 
                        "24".equals(funcNbr) || 
                        "25".equals(funcNbr) || 
                        "26".equals(funcNbr) || 
                        "27".equals(funcNbr) || 
                        "28".equals(funcNbr) || 
                        "70".equals(funcNbr) || 
                        "71".equals(funcNbr) || 
                        "201".equals(funcNbr) || 
                        "202".equals(funcNbr) ||
                        "209".equals(funcNbr) || 
                        "210".equals(funcNbr) || 
                        "211".equals(funcNbr) || 
                        "2111".equals(funcNbr) || 
                        "212".equals(funcNbr) || 
                        "213".equals(funcNbr) || 
                        "214".equals(funcNbr) || 
                        "215".equals(funcNbr) || 
                        "601".equals(funcNbr) || 
                        "602".equals(funcNbr) || 
                        "605".equals(funcNbr) || 
                        "606".equals(funcNbr) || 
                        "610".equals(funcNbr) || 
                        "611".equals(funcNbr) || 
                        "612".equals(funcNbr) || 
                        "613".equals(funcNbr) || 
                        "614".equals(funcNbr) || 
                        "615".equals(funcNbr) || 
                        "617".equals(funcNbr) || 
						"700".equals(funcNbr) || 
						"701".equals(funcNbr) || 
						"702".equals(funcNbr) ||					
						"703".equals(funcNbr) ||					
						"850".equals(funcNbr) ||
						"851".equals(funcNbr) ||
						"852".equals(funcNbr) ||
						"853".equals(funcNbr) ||
						"854".equals(funcNbr) ||
						"855".equals(funcNbr) ||
						"856".equals(funcNbr) ||
						"857".equals(funcNbr) ||
						"858".equals(funcNbr) ||
						"859".equals(funcNbr) ||
						"801".equals(funcNbr) ||
                        "900".equals(funcNbr) ||
                        "904".equals(funcNbr) ||
                        "905".equals(funcNbr) ||
                        "31".equals(funcNbr) ||
                        "32".equals(funcNbr) ||
                        "33".equals(funcNbr) ||
                        "34".equals(funcNbr) ||
                        "35".equals(funcNbr) ||
						"501".equals(funcNbr) ||
						"502".equals(funcNbr) ||
						"503".equals(funcNbr) ||
						"504".equals(funcNbr) ||
						"301".equals(funcNbr) ||
						"302".equals(funcNbr))
					{
						addedNew = addResultListSections(resultList, document, 2);
					}
					else if ("400".equals(funcNbr))
					{
						// For "400" and "300", the full table refresh is sent only when param 2
						// added nothing. addResultListSections also reports a param that is
						// neither a Section nor a list, null included, as added, and that
						// suppresses the refresh.
						addedNew = addResultListSections(resultList, document, 2);
					    if (!addedNew)
					    {
                    	    List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
                        	if (null != tableRefreshSection)
                        	{
                            	document.getSection().addAll(tableRefreshSection);
                        	}
						}
					}
					else if ("300".equals(funcNbr))
					{
						addedNew = addResultListSections(resultList, document, 2);
					    if (!addedNew)
					    {
                    	    List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
                        	if (null != tableRefreshSection)
                        	{
                            	document.getSection().addAll(tableRefreshSection);
                        	}
						}
					}
					switch (command.getAction())
					{
					case INITIALIZE:
						// With overlapping charging, the floating guest check's details are sent,
						// looked up with the table number "," and the guest check id.
						if (session.isOverlappingCharging())
						{
							FloatingGuestCheckNumber fgc = session.getFGC(appctx);
							document.getSection().addAll(bm.getTableDetailsSectionByNumber(appctx, session, ",", Integer.valueOf(fgc.getId()), true, -1L));
						}
						break;
					default:
						break;
					}
					break;
				case TABLE:
					switch (command.getAction())
					{
					case OPEN:
						if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null)
						{
							if (session.getTable() != null)
							{
								// An "update" parameter sends only the slip refresh; otherwise the
								// full table details are sent.
								if (command.getParams().containsKey("update"))
								{
									List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.SLIP);
	                                if (null != tableRefreshSection)
	                                {
	                                    document.getSection().addAll(tableRefreshSection);
	                                }
								}
								else 
								{
									document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));				
								}
								if (session.isGuestNumber4Tablemandatory())
								{
									// The guest number and pager number sections are params 2 and
									// 3 of the last result. A short array or a wrong type throws
									// and is ignored, so that section is simply left out.
									try
									{
										Section section = (Section) resultList.get(resultList.size() - 1).getParams()[2];
										if (section != null)
										{
											document.getSection().add(section);	
										}
									}
									catch (Exception e)									
									{}
								}
								if (session.isPagerNumber4Tablemandatory())
								{
									try
									{
										Section section = (Section) resultList.get(resultList.size() - 1).getParams()[3];
										if (section != null)
										{
											document.getSection().add(section);	
										}
									}
									catch (Exception e)									
									{}
								}
								// check if we have an open reservation for this table
								Section res = ReservationHandler.getOpenReservation(appctx, session.getTable());
								if (null != res){
									document.getSection().add(res);
								}
							}
						}
						else
						{
							// Without an id, the list of tables is sent.
							document.getSection().add(bm.getTableListSection(appctx, session));
						}
						break;
					case ADDRESS:
						if (session.getTable() != null)
						{
							// Details only follow an address change when "open table" is exactly
							// "Y".
							if ("Y".equals(command.getParams().get("open table")))
							{
								document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));
							}
						}
						break;
					case SHOW:
						// With a real id, the table header in param 1 is shown as
						// "table.details.info". The literal id "NOWAITER", in any case, instead
						// lists every open table, and a missing id lists the tables of the waiter
						// and waiter team in params 0 and 1.
						if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null && !command.getId().equalsIgnoreCase("NOWAITER"))
						{
		                    if (lastResult.getParams().length > 1) {
		                        TableHeader table = (TableHeader)lastResult.getParams()[1];
		                        if (table != null)
		                        {
		                            document.getSection().addAll(bm.getTableDetailsSection(appctx, session, table, false, -1L, Long.MAX_VALUE, FACTORY.createSection("table.details.info"), true, false));
		                        }
		                    }
						}
						else
						{
							Section tableListInfo = FACTORY.createSection("table.list.info");
							List<List<Object>> opentables = null;
							if ("NOWAITER".equalsIgnoreCase(command.getId()))
							{
								opentables = bm.getTableHeader(appctx, session);
							}
							else
							{
								Integer waiterid = (Integer) lastResult.getParams()[0];
								Integer waiterteamid = (Integer) lastResult.getParams()[1];
								opentables = bm.getTableHeader(appctx, session, waiterid, waiterteamid);
							}
					    	
							try
							{
								// A sorting failure only prints a trace and leaves the list in the
								// order the booking manager returned it.
								Collections.sort(opentables, new OpenTablesComparator());
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							for (int i = 0; i < opentables.size(); i++)
							{
								// Header rows are positional: table number, balance, waiter number
								// and name, debitor text, last booking time, reservation code,
								// reservation debitor, pager number, debitor number, and the
								// counts of adults, kids and infants.
								int index = 0;
								String tablenumber = (String)opentables.get(i).get(index++); 	// TableHeader.tableNumber
								BigDecimal b = (BigDecimal)opentables.get(i).get(index++);
								// The balance is a BigDecimal whose fraction is dropped by
								// longValue before conversion; a null balance is shown as 0.
								Double balance = b != null ? MathImpl.getInstance().convert(appctx, Long.valueOf(b.longValue())) : Double.valueOf(0); 			// TableData.balance
								int waiternumber = (int)(Integer) opentables.get(i).get(index++); 		// Waiter.number
								String waitername= (String)opentables.get(i).get(index++); 		// Waiter.name
								String debitor= (String)opentables.get(i).get(index++);
								Timestamp bookdatetime = (Timestamp) opentables.get(i).get(index++); 	// TableData.bookDateTime;
								String rescode = (String)opentables.get(i).get(index++); 	// RESERVATION.CODE
								String resdebitor= (String)opentables.get(i).get(index++);
								Integer pagernumber = (Integer) opentables.get(i).get(index++);  	// TableHeader.pagerNumber
								Integer debitornumber = (Integer) opentables.get(i).get(index++);  	// TableHeader.debitornumber
								Integer anzAdult = (Integer) opentables.get(i).get(index++); 	// TableHeader.numberOfAdults
								Integer anzKids = (Integer) opentables.get(i).get(index++); 	// TableHeader.numberOfKids
								Integer anzinfants = (Integer) opentables.get(i).get(index++); 	// TableHeader.numberOfInfants
								
								Dataset dataset = FACTORY.createDataset();
								tableListInfo.getDataset().add(dataset);
								
								dataset.setType("table");
								dataset.setTableNumber(tablenumber);
								dataset.setTableBalance(balance);
								dataset.setWaiterNumber(waiternumber);
								dataset.setWaiterName(waitername);
								if (pagernumber != null)
									dataset.setPagerNumber(pagernumber.intValue());
								if (anzAdult != null)
									dataset.setTableAdults(anzAdult.intValue());
								if (anzKids != null)
									dataset.setTableKids(anzKids.intValue());
								if (anzinfants != null)
									dataset.setTableInfants(anzinfants.intValue());
								// The debitor text goes out as Base64 of its UTF-8 bytes, and the
								// debitor number is only sent together with a debitor text.
								if (StringUtils.trimToNull(debitor) != null)
								{
									try
									{
										dataset.setTableDebitor(Base64.encodeBytes(debitor.getBytes("UTF-8")));
									}
									catch (IOException e)
									{
									}
										if (debitornumber != null)
											dataset.setTableDebitornumber(debitornumber.intValue());
								}
								// Skipped when the XML date factory could not be created.
								if (bookdatetime != null && null != dataTypeFactoryInstance)
								{
									java.util.GregorianCalendar lastbook = new java.util.GregorianCalendar();
									lastbook.setTime(bookdatetime);
									dataset.setTableLastbookdatetime(dataTypeFactoryInstance.newXMLGregorianCalendar(lastbook));
								}
								if (StringUtils.trimToNull(rescode) != null)
								{
									dataset.setReservationCode(rescode);
								}
								if (StringUtils.trimToNull(resdebitor) != null)
								{
									try
									{
										dataset.setReservationDebitor(Base64.encodeBytes(resdebitor.getBytes("UTF-8")));
									}
									catch (IOException e)
									{
									}
								}
								// Tables of the session's own waiter open directly; others switch
								// waiter first. Table "12" of waiter 3, seen by another waiter,
								// gets "init 3; table 12;".
								if(session.getWaiter() != null && session.getWaiter().getNumber() == waiternumber)
							    {
									dataset.setAction(FACTORY.createAction("table " + tablenumber+";"));
							    }
                                else
                                {
                                	dataset.setAction(FACTORY.createAction("init " + waiternumber + "; table " + tablenumber+";"));
                                }

							}							
						}
						break;
					case NEXT:
						if (session.getTable() != null)
						{
							document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));				
						}				
						break;
					case GET:
						if (session.getTable() != null)
						{
							// The id picks the refresh scope, ignoring case: "slip", "table" or
							// "all". Any other id adds nothing.
							if ("slip".equalsIgnoreCase(command.getId()))
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.SLIP);
                                if (null != tableRefreshSection)
                                {
                                    document.getSection().addAll(tableRefreshSection);
                                }
							}
							else if ("table".equalsIgnoreCase(command.getId()))
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.TABLE);
                                if (null != tableRefreshSection)
                                {
                                    document.getSection().addAll(tableRefreshSection);
                                }
							}
							else if ("all".equalsIgnoreCase(command.getId()))
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
                                if (null != tableRefreshSection)
                                {
                                    document.getSection().addAll(tableRefreshSection);
                                }
							}
						}
						break;
					case TAKEAWAY:
						if (session.getTable() != null)
						{
							document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1L));				
						}				
						break;
					case SPLIT:
						// With split table ids in the session, each comma-separated id gets its
						// split section, and only the first passes true as the last argument, so
						// "101,102" handles table 101 with true and 102 with false. Otherwise the
						// command id is used as the table number together with the floating guest
						// check id.
						String splitableids = session.getSplitTableIds();
						if (splitableids != null)
						{
							// splitableid is already set => we need to get the details of all the splitetables!
							String[] ids = splitableids.split(",");
							for (int i = 0; i < ids.length; i++)
							{
								long tableid = Long.parseLong(ids[i]);
								List<Section> tableSplitSection = bm.getTableSplitSectionById(appctx, session, tableid, true, (i == 0) ? true : false);
		                        if (null != tableSplitSection)
		                        {
		                            document.getSection().addAll(tableSplitSection);
		                        }
							}
						}
						else
						{
							if (command.getId() != null)
							{
								// this is for tablesplittings
								List<Section> tableSplitSection = bm.getTableSplitSectionByNumber(appctx, session, command.getId(), session.getFGC(appctx).getId(), true, true);
		                        if (null != tableSplitSection)
		                        {
		                            document.getSection().addAll(tableSplitSection);
		                        }
							}
						}
						break;
					default:
						break;
					}
					break;
				case MONITOR:
					switch (command.getAction())
					{
					case MONITOR:
					case PRINT:
					case STATUS:
						// MONITOR, PRINT and STATUS share one path. Param 1 is a list of booking
						// references, and each one gives its main entry and its referenced entries
						// as monitor datasets.
						List<TableDataRefImpl> monitordata = (List<TableDataRefImpl>) lastResult.getParams()[1];
						if (monitordata != null)
						{
							Section monitorList = FACTORY.createSection("monitor.list");
							document.getSection().add(monitorList);
							for (TableDataRefImpl tdref : monitordata)
							{
								monitorList.getDataset().addAll(getMonitor(appctx, session, tdref));
							}
						}
						break;
					case OPEN:
						// OPEN lists monitors from rows of number, name, active flag, serial
						// number, mode, parent number, parent name and parent active flag. The
						// parent fields are exported only when the parent number is present.
						List<List<Object>> data = (List<List<Object>>) lastResult.getParams()[1];
						if (data != null)
						{
							Section monitorList = FACTORY.createSection("monitor.list");
							document.getSection().add(monitorList);
							for (int i = 0; i < data.size(); i++)
							{
								int index = 0;
								Integer number = (Integer) data.get(i).get(index++); 	// Monitor.number 
								String name = (String) data.get(i).get(index++); 		// Monitor.name
								Boolean isactive = "Y".equalsIgnoreCase("" + data.get(i).get(index++)); // Monitor.isactive
								String serialnumber = (String)data.get(i).get(index++); // serialnumber
								String mode = (String)data.get(i).get(index++); 		// mode
								Integer parentnumber = (Integer) data.get(i).get(index++); 	 // Parent number
								String parentname = (String)data.get(i).get(index++); 		// Parent name
								Boolean parentisactive = "Y".equalsIgnoreCase("" + data.get(i).get(index++)); // Parent isactive

								Dataset dataset = FACTORY.createDataset();
								monitorList.getDataset().add(dataset);
								dataset.setType("monitor");
								dataset.setMonitorNumber(number);
								dataset.setMonitorName(name);
								dataset.setMonitorIsactive(isactive);
								dataset.setMonitorSerialnumber(serialnumber);
								dataset.setMonitorMode(mode);
								if(parentnumber != null)
								{
									dataset.setParentNumber(parentnumber);
									dataset.setParentName(parentname);
									dataset.setParentIsactive(parentisactive);
								}
							}
						}
						break;
					default:
						break;
					}
					break;
				case WAITER:
					switch (command.getAction())
					{
					case INITIALIZE:
						// Same overlapping-charging handling as FUNCTION INITIALIZE.
						if (session.isOverlappingCharging())
						{
							FloatingGuestCheckNumber fgc = session.getFGC(appctx);
							document.getSection().addAll(bm.getTableDetailsSectionByNumber(appctx, session, ",", Integer.valueOf(fgc.getId()), true, -1L));
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
        	}
        	else if (lastResult.getCode() == Code.NOT_ALLOWED)
        	{
        		// A refused result can still carry screen content. A split with "SHOWSPLITWINDOW"
        		// shows the split sections the same way as a successful SPLIT, and a FINANCE OPEN
        		// with "SHOWFUNCLIST" shows the Section in param 0.
        		if (command.getSubject() == Subjects.TABLE)
        		{
        			if (command.getAction() == Actions.SPLIT && command.getParams().containsKey("SHOWSPLITWINDOW"))
        			{
        				String splitableids = session.getSplitTableIds();
						if (splitableids != null)
						{
							// splitableid is already set => we need to get the details of all the splitetables!
							String[] ids = splitableids.split(",");
							for (int i = 0; i < ids.length; i++)
							{
								long tableid = Long.parseLong(ids[i]);
				                document.getSection().addAll(bm.getTableSplitSectionById(appctx, session, tableid, true, (i == 0) ? true : false));
							}
						}
						else
						{
							if (command.getId() != null)
							{
								// this is for tablesplittings
								List<Section> tableSplitSection = bm.getTableSplitSectionByNumber(appctx, session, command.getId(), session.getFGC(appctx).getId(), true, true);
		                        if (null != tableSplitSection)
		                        {
		                            document.getSection().addAll(tableSplitSection);
		                        }
							}
						}
        			}
        		}
        		else if (command.getSubject() == Subjects.FINANCE)
        		{
        			if (command.getAction() == Actions.OPEN && command.getParams().containsKey("SHOWFUNCLIST"))
        			{
        				if (resultList.get(resultList.size() - 1).getParams().length >= 1)
        				document.getSection().add((Section) resultList.get(resultList.size() - 1).getParams()[0]);
        			}
        		}
        	}
		}
		else if(command.getSubject() != null)
		{
		    // Without a session, an INTERFACE result with at least three params gets an
		    // "interface" section whose single dataset carries param 0 as text.
		    switch (command.getSubject())
			{
			case INTERFACE:
			    if(resultList.get(resultList.size() - 1).getParams().length >= 3)
				{
					Section interfaceSection = FACTORY.createSection("interface");
					document.getSection().add(interfaceSection);
					Dataset dataset = FACTORY.createDataset();
					interfaceSection.getDataset().add(dataset);
					dataset.setInterface((String)resultList.get(resultList.size() - 1).getParams()[0]);
				}
			    break;
			default:
				break;
			}
		}
		// The additions from here on run for any result code; REPLICATION passes through the
		// sections in param 1.
		if(command.getSubject() == Subjects.REPLICATION){
			addResultListSections(resultList, document, 1);
		}
		if (command.getSubject() == Subjects.ARTICLE){
			// An ARTICLE command with "SHOWFUNCLIST" adds the Section in param 0, whatever the
			// result code.
			if (command.getParams().containsKey("SHOWFUNCLIST"))
				if(resultList.get(resultList.size() - 1).getParams().length >= 1)
					document.getSection().add((Section) resultList.get(resultList.size() - 1).getParams()[0]);
		}
		if (command.getSubject() == Subjects.ARTICLE && session != null && session.getTable() != null)
		{
			// When guest numbers are mandatory and the open table is not split and is neither "."
			// nor "*", a table with no adults, kids or infants gets the guest number function
			// list.
			if (session.isGuestNumber4Tablemandatory() && session.getTable().getSplitId() == null && !session.getTable().getTableNumber().equalsIgnoreCase(".") )
			{
				if (!session.getTable().getTableNumber().equalsIgnoreCase("*"))
				{
					if (session.getTable().getNumberOfAdults() == 0 && session.getTable().getNumberOfInfants() == 0 && session.getTable().getNumberOfKids() == 0)
					{
						document.getSection().add(GuestNumberHandler.getFunctionList(session.getTable().getTableNumber()));
					}
				}
			}
		}
	}
	
	/**
	 * Reads param i of the last result and reports whether sections count as added. A Section is
	 * added and the list's add result is returned. A List adds each Section element and returns
	 * true if any was added. Any other value, null included, returns true without adding anything,
	 * and fewer than i + 1 params returns false. With i = 2 and a params array of length 2,
	 * nothing is added and the result is false.
	 */
	private boolean addResultListSections(ResultList resultList, Document document, int i)
	{
        if (resultList.get(resultList.size() - 1).getParams().length >= i + 1)
        {
            Object object = resultList.get(resultList.size() - 1).getParams()[i];
            if (object instanceof Section)
            {
                return document.getSection().add((Section)object);
            }
            else if (object instanceof List)
            {
                boolean addedNew = false;
                for (Object lo : (List)object)
				{
					if (lo instanceof Section)
					{
						if (document.getSection().add((Section)lo))
						{
							addedNew = true;
						}
					}
				}
				return addedNew;
            }
            return true;
        }
        return false;
	}
	
	/**
	 * Returns null unless the finance type with this number exists and has bill documents to
	 * select. Otherwise the "bill.list" section holds an optional no-print entry followed by the
	 * entries mapped through the BILL_MAP parameter.
	 */
	public Section getBillList(ApplicationContext appctx, AmadeusSession session, int ftypenumber)
	{
		FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, ftypenumber);
		if (ft != null && ft.getSelectionBill(appctx) != null && ft.getSelectionBill(appctx).length != 0)
		{
			Section billList = FACTORY.createSection("bill.list");
			// The no-print entry "print 0;table;" is offered only when RKSV is inactive, the
			// waiter role parameter for print 0 is "Y", and the open table has no document number
			// and a balance of 0.
			if (!MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
			{
				if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name())))
				{
					// only offered while the table has no document number
					if (session.getTable() != null && session.getTable().getDocumentNumber() == 0)
					{
						if (BookingManagerImpl.getInstance().getBalance(appctx, session.getTable()) == 0)
						{
							Dataset dataset = FACTORY.createDataset();
							billList.getDataset().add(dataset);
							dataset.setType("bill");
							dataset.setBillNumber(0);
							dataset.setBillName("Kein Druck");
							dataset.setAction(FACTORY.createAction("print 0;table;"));
						}
					}
				}
			}
			
			VirtualDocument[] docselection = ft.getSelectionBill(appctx);
			
			// BILL_MAP is a comma list read in pairs: the first value is the bill number used in
			// the dataset and action, and the second is the number of a selectable document. With
			// "1,10,2,20", document 10 becomes bill 1 with the action "print 1;table;". Documents
			// with id 0 are skipped, and only the first matching document per pair is used.
			String map = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
			if (StringUtils.trimToNull(map) != null)
			{
				String[] entries = map.split(",");
				for (int i = 0; i < entries.length; i += 2)
				{
					try
					{
						String billNbr = entries[i];
						// A pair with a non-numeric document number, or a matched pair with a
						// non-numeric bill number, is skipped through the NumberFormatException
						// catch.
						int nubmer = Integer.valueOf(entries[i+1]);
						for (VirtualDocument vdoc : docselection)
						{
							if (vdoc != null && vdoc.getId() != 0 && vdoc.getNumber() == nubmer)
							{				
				                Dataset dataset = FACTORY.createDataset();
				        		billList.getDataset().add(dataset);
				        		dataset.setType("bill");
								dataset.setBillNumber(Integer.valueOf(billNbr));
								dataset.setBillName(vdoc.getName());
								dataset.setAction(FACTORY.createAction("print " + billNbr + ";table;"));
								break;
							}
						}
					}
					catch (NumberFormatException e)
					{}
				}
			}
			return billList;
		}
		return null;
	}
	
	/**
	 * Builds the status section with the session data and the execution severity, code and message.
	 *
	 * @param appctx
	 * @param session
	 * @param code
	 * @param message
	 * @return
	 */
	public Section assembleStatusSection(ApplicationContext appctx, AmadeusSession session, String code, String message)
	{
		BookingManager bm = getBookingManager(appctx);
		Section status = FACTORY.createSection("status");
		Dataset dataset = FACTORY.createDataset();
		status.getDataset().add(dataset);
		// Session fields are only filled when a session exists; the execution fields are always
		// set.
		if(session != null)
			addDataVars(appctx, session, bm, dataset);
		// The severity letter follows the first character of the code: "8" gives F, "5" gives W,
		// and anything else, including an empty code, gives I. The code "8012" yields severity F
		// and execution code 8012. An empty code sets no execution code, and a non-numeric code
		// throws in Integer.valueOf.
		String valueExecutionSeverity = "I"; // Info
		if (code.startsWith("8"))
		{
			valueExecutionSeverity = "F"; // Fail
		}
		else if (code.startsWith("5"))
		{
			valueExecutionSeverity = "W"; // Warning
		}
		dataset.setExecutionSeverity(valueExecutionSeverity);
		if (!code.isEmpty())
		{
			dataset.setExecutionCode(Integer.valueOf(code));
		}
		dataset.setExecutionMessage(message);	
		return status;
	}
	
	/**
	 * Fills the status dataset from the session: organization and business date, site and
	 * situation, price level, terminal, waiter and team, the open or archived table, the profile
	 * and the seller mec.
	 */
	private void addDataVars(ApplicationContext appctx, AmadeusSession session, BookingManager bm, Dataset dataset){
		// A new formatter for each call, built from the organization's date pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		dataset.setOrganizationNumber(session.getOrganization().getNumber());
		dataset.setOrganizationName(session.getOrganization().getName());
		dataset.setOrganizationBusinessdate(sdf.format(appctx.getOrganization()
				.getBusinessDate()));
		// A situation is only shown when the override site differs from the standard site by id.
		if (session.getOverrideSite() != null
				&& session.getStandardSite() != null
				&& session.getOverrideSite().getId() != session.getStandardSite()
						.getId())
		{
			dataset.setSituationNumber(session.getOverrideSite().getNumber());
			dataset.setSituationName((session.getOverrideSite().getName() != null) ? session.getOverrideSite().getName() : "");
		}
		if (session.getStandardSite() != null)
		{
			dataset.setSiteNumber(session.getStandardSite().getNumber());
			dataset.setSiteName((session.getSite().getName() != null) ? session.getStandardSite().getName() : "");
		}
		int plNbr = session.getPriceLevel(appctx);
		// Price level numbers of 0 or below are not looked up.
		if (plNbr > 0)
		{
			PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance()
					.readByNumber(appctx, plNbr);
			if (plo != null)
			{
				dataset.setPricelevelNumber(plo.getNumber());
				dataset.setPricelevelName((session.getSite().getName() != null) ? plo.getName() : "");
			}
		}
		Terminal terminal = session.getTerminal();
		if (terminal != null)
		{
			// With a terminal alias, the alias number is shown unless the alias id is 0, in which
			// case the real terminal's number is used. The name always comes from the real
			// terminal.
			if (session.getTerminalAlias() != null)
			{
				terminal = session.getTerminalAlias();
				dataset.setTerminalNumber((terminal.getId() != 0) ? terminal.getNumber() : session.getTerminal().getNumber());
			}
			else
			{
				dataset.setTerminalNumber(terminal.getNumber());
			}
			dataset.setTerminalName((session.getTerminal().getName() != null) ? session.getTerminal().getName() : "");
			// Any non-null transaction id means "blocked"; only without one does the open state
			// decide between "open" and "close".
			String valueTerminalStatus = "blocked";
			if (session.getTransactionId() == null)
			{
				valueTerminalStatus = session.isTerminalOpen() ? "open" : "close";
			}
			dataset.setTerminalStatus(valueTerminalStatus);
			// The tapster state uses the alias when one is set, since terminal was reassigned
			// above.
			dataset.setTerminalTapster(terminal.isActive() ? "active" : "inactive");
		}
		if (session.getWaiter() != null)
		{
			dataset.setWaiterNumber(session.getWaiter().getNumber());
			dataset.setWaiterName((session.getWaiter().getName() != null) ? session.getWaiter().getName() : "");
			if (session.getMasterWaiter() != null)
			{
				dataset.setMasterwaiterNumber(session.getMasterWaiter().getNumber());
				dataset.setMasterwaiterName((session.getMasterWaiter().getName() != null) ? session.getMasterWaiter().getName() : "");
			}
			if (session.getWaiter().getTeam() != null)
			{
				dataset.setTeamNumber(session.getWaiter().getTeam().getNumber());
				dataset.setTeamName((session.getWaiter().getTeam().getName() != null) ? session.getWaiter().getTeam().getName() : "");
			}
		}
		TableHeader table = session.getTable();
		if (table != null)
		{
			// The table header is reloaded from the database before its values are read.
			table.getDataFromDB(appctx);
		}
		if (table != null)
		{
			dataset.setTableNumber(table.getTableNumber());
			String description = table.getDescription();
			if (StringUtils.trimToNull(description) != null)
			{
				// \R matches any line-break sequence, so a description over two lines is sent as
				// one line.
				description = description.replaceAll("\\R", "");
				dataset.setTableDescription(description);
			}
			// Balance and sales sums come from the booking manager as longs and are converted by
			// MathImpl.
			dataset.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getBalance(appctx, table))));
			dataset.setTableSales(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getSalesSum(appctx, table))));

			if (table.getPagerNumber() != null)
			{
				dataset.setPagerNumber(table.getPagerNumber());
			}
			dataset.setTableAdults(table.getNumberOfAdults());
			dataset.setTableKids(table.getNumberOfKids());
			dataset.setTableInfants(table.getNumberOfInfants());
			if (StringUtils.trimToNull(table.getDebitorText()) != null)
			{
				try
				{
					dataset.setTableDebitor(Base64.encodeBytes(table.getDebitorText().getBytes("UTF-8")));
				}
				catch (IOException e)
				{
				}
				if (table.getDebitor() != null)
					dataset.setTableDebitornumber(table.getDebitor().getNumber());
			}
			// A document number of 0 means none and is not sent.
			if (table.getDocumentNumber() != 0)
			{
				dataset.setDocumentNumber(table.getDocumentNumber());
			}
		}
		else if (session.getTableArchive() != null)
		{
			// Without an open table, the archived table supplies the same fields, but its
			// description keeps its line breaks.
			dataset.setTableNumber(session.getTableArchive().getTableNumber());
			if (StringUtils.trimToNull(session.getTableArchive().getDescription()) != null)
			{
				dataset.setTableDescription(session.getTableArchive().getDescription());
			}
			dataset.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getBalance(appctx, session.getTableArchive()))));
			dataset.setTableSales(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getSalesSum(appctx, session.getTableArchive()))));
			if (session.getTableArchive().getPagerNumber() != null)
			{
				dataset.setPagerNumber(session.getTableArchive().getPagerNumber());
			}
			dataset.setTableAdults(session.getTableArchive().getNumberOfAdults());
			dataset.setTableKids(session.getTableArchive().getNumberOfKids());
			dataset.setTableInfants(session.getTableArchive().getNumberOfInfants());
			if (StringUtils.trimToNull(session.getTableArchive().getDebitorText()) != null)
			{
				try
				{
					dataset.setTableDebitor(Base64.encodeBytes(session.getTableArchive().getDebitorText().getBytes("UTF-8")));
				}
				catch (IOException e)
				{
				}
				if (session.getTableArchive().getDebitor() != null)
					dataset.setTableDebitornumber(session.getTableArchive().getDebitor().getNumber());
			}
			if (session.getTableArchive().getDocumentNumber() != 0)
			{
				dataset.setDocumentNumber(session.getTableArchive().getDocumentNumber());
			}
		}
		// The profile comes from the override profile first; otherwise from the table, the
		// terminal alias, the waiter and the terminal, in that order, and it may end up null.
		if (session.getOverrideProfile() != null)
		{
			dataset.setProfileNumber(session.getOverrideProfile().getNumber());
			dataset.setProfileName(session.getOverrideProfile().getName());
			if (session.isGuestNumber4Tablemandatory())
			{
				dataset.setProfileGuestnumber("on");
			}
			if (session.isPagerNumber4Tablemandatory())
			{
				dataset.setProfilePagernumber("on");
			}
		}
		else
		{
			Integer profileNumber = null;
			String profileName = null;
			if (session.getTableProfile() != null)
			{
				profileNumber = session.getTableProfile().getNumber();
				profileName = session.getTableProfile().getName();
			}
			else if (session.getTerminalAlias() != null
					&& session.getTerminalAlias().getProfile() != null)
			{
				profileNumber = session.getTerminalAlias().getProfile()
						.getNumber();
				profileName = session.getTerminalAlias().getProfile().getName();
			}
			else if (session.getWaiter() != null
					&& session.getWaiter().getProfile() != null)
			{
				profileNumber = session.getWaiter().getProfile().getNumber();
				profileName = session.getWaiter().getProfile().getName();
			}
			else if (session.getTerminal() != null
					&& session.getTerminal().getProfile() != null)
			{
				profileNumber = session.getTerminal().getProfile().getNumber();
				profileName = session.getTerminal().getProfile().getName();
			}
			dataset.setProfileNumber(profileNumber);
			dataset.setProfileName(profileName);
			if (session.isGuestNumber4Tablemandatory())
			{
				dataset.setProfileGuestnumber("on");
			}
			if (session.isPagerNumber4Tablemandatory())
			{
				dataset.setProfilePagernumber("on");
			}
		}
		// A seller mec parameter that does not parse as a number, or that names no mec code, is
		// ignored.
		if(StringUtils.trimToNull(session.getParameter(ParameterDefinition.CommonStuff.SELLER_MEC.name())) != null){
			Integer mec = null;
			try
			{
				mec = Integer.valueOf(session.getParameter(ParameterDefinition.CommonStuff.SELLER_MEC.name()));
			}
			catch (Exception e)
			{
			}
			if (mec != null)
			{
				MecCode mc = (MecCode) MecCodeDao.getInstance()
						.readByNumber(appctx, mec);
				if (mc != null)
				{
					dataset.setSellerMecNumber(mc.getNumber());
					dataset.setSellerMecName(mc.getName());
				}
			}
		}
	}
	
	/**
	 * One dataset per booking: the main entry first, then each referenced entry in the order
	 * returned.
	 */
	private Collection<? extends Dataset> getMonitor(ApplicationContext appctx, AmadeusSession session, TableDataRefImpl tdref)
	{
		Collection<Dataset> datasets = new ArrayList<Dataset>();
		datasets.add(getMonitor(appctx,  session, tdref.getMainTableData()));
		for (TableData reftd : tdref.getRefTableData())
		{
			datasets.add(getMonitor(appctx,  session, reftd));
		}
		return datasets;
	}
	
	/**
	 * Collects the fields of one booking entry into a dataset, then decides which monitor it
	 * belongs to. Table header, waiter, team and monitor references are null-checked one by one,
	 * so a booking without a header still yields its article, amounts and dates.
	 */
	private Dataset getMonitor(ApplicationContext appctx, AmadeusSession session, TableData td) {
		
		Dataset dataset = FACTORY.createDataset();
		
		
		// The pattern carries no time zone, so the XML calendar values built from it have no zone
		// offset.
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // the lexical form of xsd:dateTime

		String tablenumber =  (td.getTableHeader() != null) ? td.getTableHeader().getTableNumber() : null;
		Integer fgcnumber = (td.getTableHeader() != null && td.getTableHeader().getFloatingGuestCheckNumber() != null) ? Integer.valueOf(td.getTableHeader().getFloatingGuestCheckNumber().getNumber()) : null;
		String fgcname = (td.getTableHeader() != null && td.getTableHeader().getFloatingGuestCheckNumber() != null) ? td.getTableHeader().getFloatingGuestCheckNumber().getName() : null;
		Integer docnumber = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getDocumentNumber()) : null;
		Integer waiternumber = (td.getTableHeader() != null && td.getTableHeader().getWaiter() != null) ? Integer.valueOf(td.getTableHeader().getWaiter().getNumber()) : null;
		String waitername =  (td.getTableHeader() != null && td.getTableHeader().getWaiter() != null) ? td.getTableHeader().getWaiter().getName() : null;
		Integer waiterteamnumber = (td.getTableHeader() != null && td.getTableHeader().getWaiterTeam() != null) ? Integer.valueOf(td.getTableHeader().getWaiterTeam().getNumber()) : null;
		String waiterteamname =  (td.getTableHeader() != null && td.getTableHeader().getWaiterTeam() != null) ? td.getTableHeader().getWaiterTeam().getName() : null;
		String debitortext = (td.getTableHeader() != null) ? td.getTableHeader().getDebitorText() : null;
		Integer pagernumber = (td.getTableHeader() != null) ? td.getTableHeader().getPagerNumber() : null;
		Integer debitornumber = null;
		try
		{
			// A header without a debitor throws inside the chain, and the catch leaves the debitor
			// number null.
			debitornumber = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getDebitor().getNumber()) : null;
		}
		catch (NullPointerException e)
		{
			debitornumber = null;
		}
		Integer anzAdult = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getNumberOfAdults()) : null;
		Integer anzKids = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getNumberOfKids()) : null;
		Integer anzinfants = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getNumberOfInfants()) : null;
		
		Integer articlenumber = (td.getArticle() != null) ? Integer.valueOf(td.getArticle().getNumber()) : null; 
		String articlename = (td.getArticle() != null) ? td.getArticle().getName() : null;
		String articlename1 = (td.getArticle() != null) ? td.getArticle().getName1() : null;
		String articlename2 = (td.getArticle() != null) ? td.getArticle().getName2() : null;
		String articlename3 = (td.getArticle() != null) ? td.getArticle().getName3() : null;
		String articlename4 = (td.getArticle() != null) ? td.getArticle().getName4() : null;
		String articlename5 = (td.getArticle() != null) ? td.getArticle().getName5() : null;
		Long tableid = (td.getTableHeader() != null) ? Long.valueOf(td.getTableHeader().getId()) : null; 
		Long tabledataid = td.getId();
		Integer eventnumber = td.getEventNumber();
		Long refid = td.getReferenceId();
		Date bookdatetime = td.getBookDateTime();
		String monitoringstate = td.getMonitoringState();
		Date monitordatetime = td.getMonitorDateTime();
		Date monitorstatedatetime = td.getMonitoringStateDateTime();
		
		Long priceperunit = td.getPricePerUnit();
		Long count = td.getCount();
		Long amount = td.getAmount();
		Long balance = td.getBalance();
		boolean printed = td.isPrinted();
		boolean printonhold = td.isPrintOnHold();
		String signature = td.getSignature();
		String addinfo = td.getAdditionalInformation();

		Integer monitorBon1masterId = (td.getBon1MasterMonitor() != null) ? Integer.valueOf(td.getBon1MasterMonitor().getId()) : null;
		Integer monitorBon2masterId = (td.getBon2MasterMonitor() != null) ? Integer.valueOf(td.getBon2MasterMonitor().getId()) : null;
		Integer monitorBon3masterId = (td.getBon3MasterMonitor() != null) ? Integer.valueOf(td.getBon3MasterMonitor().getId()) : null;
		Integer monitorBon4masterId = (td.getBon4MasterMonitor() != null) ? Integer.valueOf(td.getBon4MasterMonitor().getId()) : null;
		Integer monitorBon5masterId = (td.getBon5MasterMonitor() != null) ? Integer.valueOf(td.getBon5MasterMonitor().getId()) : null;

		Integer monitorBon1slaveId = (td.getBon1SlaveMonitor() != null) ? Integer.valueOf(td.getBon1SlaveMonitor().getId()) : null;
		Integer monitorBon2slaveId = (td.getBon2SlaveMonitor() != null) ? Integer.valueOf(td.getBon2SlaveMonitor().getId()) : null;
		Integer monitorBon3slaveId = (td.getBon3SlaveMonitor() != null) ? Integer.valueOf(td.getBon3SlaveMonitor().getId()) : null;
		Integer monitorBon4slaveId = (td.getBon4SlaveMonitor() != null) ? Integer.valueOf(td.getBon4SlaveMonitor().getId()) : null;
		Integer monitorBon5slaveId = (td.getBon5SlaveMonitor() != null) ? Integer.valueOf(td.getBon5SlaveMonitor().getId()) : null;
		
		Integer pricelevelnumber = (td.getPriceLevel() != null) ? Integer.valueOf(td.getPriceLevel().getNumber()) : null;
		String pricelevelname = (td.getPriceLevel() != null) ? td.getPriceLevel().getName() : null;
		Integer sortordernumber = (td.getSortOrder() != null) ? Integer.valueOf(td.getSortOrder().getNumber()) : null;
		String sortordername = (td.getSortOrder() != null) ? td.getSortOrder().getName() : null;
		Integer sitenumber = (td.getSite() != null) ? Integer.valueOf(td.getSite().getNumber()) : null; 
		String sitename = (td.getSite() != null) ? td.getSite().getName() : null;
		Integer situationnumber = (td.getSituation() != null) ? Integer.valueOf(td.getSituation().getNumber()) : null;
		String situationname = (td.getSituation() != null) ? td.getSituation().getName() : null;
		Integer financetypenumber = (td.getFinanceType() != null) ? Integer.valueOf(td.getFinanceType().getNumber()) : null; 
		String financetypename = (td.getFinanceType() != null) ? td.getFinanceType().getName() : null;
		String cattype = (td.getFinanceType() != null) ? td.getFinanceType().getCategory().getType().toString() : null; 
		// The monitor fields come from the session's terminal and its parent, not from the
		// booking.
		Integer monitorid = session.getTerminal().getId();
		Integer monitornumber = session.getTerminal().getNumber();
		String monitorname = session.getTerminal().getName();
		String monitormode = session.getTerminal().getMonitoringMode().toString();
		Integer parentmonitorid = (session.getTerminal().getParent() != null) ? Integer.valueOf(session.getTerminal().getParent().getId()) : null;
		Integer parentmonitornumber = (session.getTerminal().getParent() != null) ? Integer.valueOf(session.getTerminal().getParent().getNumber()) : null;
		String parentmonitorname = (session.getTerminal().getParent() != null) ? session.getTerminal().getParent().getName() : null;
		String parentmonitormode = (session.getTerminal().getParent() != null) ? session.getTerminal().getParent().getMonitoringMode().toString() : null;
		
		// The type is set to "article" twice and to "monitor" near the end; the last assignment is
		// the one exported.
		dataset.setType("article");
		dataset.setTableNumber(tablenumber);
		dataset.setFloatingguestcheckNumber(fgcnumber);
		dataset.setFloatingguestcheckName(fgcname);
		dataset.setDocumentNumber(docnumber);
		dataset.setTableId(tableid);
		dataset.setTableDataid(tabledataid);
		dataset.setTableEventnumber(eventnumber);
		dataset.setPagerNumber(pagernumber);
		// Dates are only exported when the XML factory exists, and each null date is skipped.
		if (null != dataTypeFactoryInstance)
		{
			if (bookdatetime != null)
				dataset.setTableLastbookdatetime(dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(bookdatetime)));
			if (monitordatetime != null)
				dataset.setTableLastmonitordatetime(dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(monitordatetime)));
			if (monitorstatedatetime != null)
				dataset.setTableLastmonitorstatedatetime(dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(monitorstatedatetime)));
		}
		dataset.setWaiterNumber(waiternumber);
		dataset.setWaiterName(waitername);
		// Waiter team number and name are only set together.
		if (waiterteamnumber != null)
		{
			dataset.setWaiterteamNumber(waiterteamnumber);
			dataset.setWaiterteamName(waiterteamname);
		}
		if (pagernumber != null)
			dataset.setPagerNumber(pagernumber.intValue());
		if (anzAdult != null)
			dataset.setTableAdults(anzAdult.intValue());
		if (anzKids != null)
			dataset.setTableKids(anzKids.intValue());
		if (anzinfants != null)
			dataset.setTableInfants(anzinfants.intValue());
		if (StringUtils.trimToNull(debitortext) != null)
		{
			try
			{
				dataset.setTableDebitor(Base64.encodeBytes(debitortext.getBytes("UTF-8")));
			}
			catch (IOException e)
			{
			}
			if (debitornumber != null)
				dataset.setTableDebitornumber(debitornumber);
		}
		dataset.setType("article");
		dataset.setArticleNumber(articlenumber);
		dataset.setArticleName(articlename);
		// Alternative article names are only sent when not blank.
		if (StringUtils.trimToNull(articlename1) != null)
		{
			dataset.setArticleName1(articlename1);
		}
		if (StringUtils.trimToNull(articlename2) != null)
		{
			dataset.setArticleName2(articlename2);
		}
		if (StringUtils.trimToNull(articlename3) != null)
		{
			dataset.setArticleName3(articlename3);
		}
		if (StringUtils.trimToNull(articlename4) != null)
		{
			dataset.setArticleName4(articlename4);
		}
		if (StringUtils.trimToNull(articlename5) != null)
		{
			dataset.setArticleName5(articlename5);
		}
		if (refid != null)
		{
			dataset.setArticleRefid(refid);
		}			
		// Price, amount and balance are stored as longs and converted by MathImpl; the count is
		// sent unconverted.
		dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, priceperunit));
		dataset.setArticleCount(count);
		dataset.setArticleAmount(MathImpl.getInstance().convert(appctx, Long.valueOf(amount)));
		dataset.setArticleBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(balance)));
		if (monitoringstate != null)
		{
			dataset.setArticleMonitoringstate(monitoringstate);
		}
		// Printed and print-on-hold are only set when true and are never sent as false.
		if (printed)
		{
			dataset.setArticlePrinted(true);
		}
		if (printonhold)
		{
			dataset.setArticlePrintonhold(true);
		}
		dataset.setArticleSignature(signature);

		if (addinfo != null)
		{
			dataset.setArticleAddinfo(addinfo);
		}
		// Preparation time, bon delay and controlling time come from the article price for the
		// booking's menu card and situation, with the fallback resolved by the article.
		SalesArticlePrice price = td.getArticle().getPriceWithFallback(session, td.getMenuCard().getId(), td.getSituation().getId());
		
		if (price != null )
			{
			dataset.setArticlePreparationtime((price.getPreparationTime()));
			dataset.setArticleBondelay((price.getBonDelay())); 
			dataset.setArticleControllingtime((price.getControllingTime()));
			}
		
		dataset.setPricelevelNumber(pricelevelnumber);
		dataset.setPricelevelName(pricelevelname);
		dataset.setSortorderNumber(sortordernumber);
		dataset.setSortorderName(sortordername);
		dataset.setSiteNumber(sitenumber);
		dataset.setSiteName(sitename);
		dataset.setSituationNumber(situationnumber);
		dataset.setSituationName(situationname);
		dataset.setFinancetypeNumber(financetypenumber);
		dataset.setFinancetypeName(financetypename);
		dataset.setFinancetypeCategorytype(cattype);
		
		dataset.setType("monitor");
		
		// The terminal's own number, name and mode are exported when its id matches any of the
		// booking's five master or five slave bon monitors. Otherwise the parent's values are used
		// when the parent matches. With no match, the monitor fields stay unset.
		if (Objects.equals(monitorBon1masterId, monitorid) || Objects.equals(monitorBon2masterId, monitorid) || Objects.equals(monitorBon3masterId, monitorid) || Objects.equals(monitorBon4masterId, monitorid) || Objects.equals(monitorBon5masterId, monitorid)
				|| Objects.equals(monitorBon1slaveId, monitorid) || Objects.equals(monitorBon2slaveId, monitorid) || Objects.equals(monitorBon3slaveId, monitorid) || Objects.equals(monitorBon4slaveId, monitorid) || Objects.equals(monitorBon5slaveId, monitorid))
		{
			dataset.setMonitorNumber(monitornumber);
			dataset.setMonitorName(monitorname);
			dataset.setMonitorMode(monitormode);	
		}
		else if (parentmonitorid != null && (Objects.equals(monitorBon1masterId, parentmonitorid) || Objects.equals(monitorBon2masterId, parentmonitorid) || Objects.equals(monitorBon3masterId, parentmonitorid) || Objects.equals(monitorBon4masterId, parentmonitorid) || Objects.equals(monitorBon5masterId, parentmonitorid)
				|| Objects.equals(monitorBon1slaveId, parentmonitorid) || Objects.equals(monitorBon2slaveId, parentmonitorid) || Objects.equals(monitorBon3slaveId, parentmonitorid) || Objects.equals(monitorBon4slaveId, parentmonitorid) || Objects.equals(monitorBon5slaveId, parentmonitorid)))
		{
			dataset.setMonitorNumber(parentmonitornumber);
			dataset.setMonitorName(parentmonitorname);
			dataset.setMonitorMode(parentmonitormode);
		}
		return dataset;					
	}

	/**
	 * Runs an implicit USE TERMINAL for the device of the command, unless the command is INITIALIZE TERMINAL.
	 * 
	 * @param appctx
	 * @param command
	 * @param resultList
	 */
	protected void handleTerminalRequest(ApplicationContext appctx, Command command, ResultList resultList)
	{
		// Needs a device id. The implicit command is USE TERMINAL with the device id as its id.
		// Because interpret only goes on when the list is empty or starts with SUCCESS, dropping a
		// lone INFO result lets the subject handler run.
		if (command.getDeviceId() != null && (command.getSubject() != Subjects.TERMINAL || command.getAction() != Actions.INITIALIZE))
		{
			SimpleCommand termCmd = new SimpleCommand(Actions.USE, Subjects.TERMINAL, command.getDeviceId());
			Result[] terminalResults = TerminalCommandHandler.getInstance().handleCommand(appctx, termCmd);
			// a single result with severity INFO is not added to the result list
			if (!(terminalResults.length == 1 && terminalResults[0].getSeverity() == Severity.INFO))
			{
				resultList.addAll(Arrays.asList(terminalResults));
			}
		}
	}

	/**
	 * Answers to a PING with success as soon as it is reached.
	 * 
	 * @return success (always)
	 */
	protected Result handlePing(ApplicationContext appctx, Command command)
	{
		// Simply send ok as answer
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// The result always uses id "0" and echoes the command's subject and action.
		return result;
	}

	/**
	 * Answers to a CIAO with an "OKAY" as soon as it is reached.
	 * 
	 * @return OKAY (always)
	 */
	protected Result handleCiao(ApplicationContext appctx, Command command)
	{
		// Simply send okay as answer
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// The success result carries the OKAY code and its text in the context's locale.
		result.setAmadeusCode(CodeDefinition.OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		return result;
	}

	/**
	 * Reads a random joke from the witze.net RSS feed.
	 * 
	 * @return the joke as result parameter, or null on a read error
	 */
	protected Result handleJoke(ApplicationContext appctx, Command command)
	{
		try
		{
			// Requests an RSS document at a path made of a random number below 3112111 followed by
			// "11".
			URL url = new URL("http://witze.net/rss/" + (new Random().nextInt(3112111)) + "11");
			URLConnection conn = url.openConnection();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line terminators, so the whole feed is joined into one line.
			while ((line = rd.readLine()) != null)
			{
				sb.append(line);
			}
			rd.close();
			String rss = sb.toString();
			// The joke is the text between the last opening and the last closing description tag,
			// trimmed, with each encoded br tag turned into CR LF.
			int startIndex = rss.lastIndexOf("<description>") + "<description>".length();
			int stopIndex = rss.lastIndexOf("</description>");
			String joke = StringUtils.trimToEmpty(rss.substring(startIndex, stopIndex)).replaceAll("&lt;br&gt;", "\r\n");
			Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			// The joke text is returned as the only param.
			result.setParams(new Object[] { joke });
			return result;
		}
		catch (IOException e)
		{
			// A read failure prints the trace and yields null, which interpret treats as no
			// result.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Answers with version
	 * TODO implement version at all
	 * 
	 * @return version - not yet implemented!
	 */
	protected Result handleVersion(ApplicationContext appctx, Command command)
	{
		// Returns a bare success with id "0" and no params.
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		return result;
	}

	/**
	 * Answers to a STATUS request with an "OKAY" as soon as it is reached.
	 * 
	 * @return OKAY (always)
	 */
	protected Result handleStatus(ApplicationContext appctx, Command command)
	{
		// Simply send okay as answer
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
		// Same answer as CIAO: success with the OKAY code and its localized text.
		result.setAmadeusCode(CodeDefinition.OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));
		return result;
	}

	/**
	 * Dispatches INITIALIZE and USE waiter commands.
	 * 
	 * @param appctx
	 * @param command
	 * @return
	 */
	protected Result handleWaiterRequest(ApplicationContext appctx, Command command)
	{
		// Any action other than INITIALIZE or USE gives null.
		switch (command.getAction())
		{
		case INITIALIZE:
			return initializeWaiter(appctx, command);
		case USE:
			return useWaiter(appctx, command);
		default:
			return null;
		}
	}

	protected Result initializeWaiter(ApplicationContext appctx, Command command)
	{
		// Returns null here; a subclass can override this protected hook.
		return null;
	}

	protected Result useWaiter(ApplicationContext appctx, Command command)
	{
		// Returns null here; a subclass can override this protected hook.
		return null;
	}

	
}

/*
 * Routes a parsed command to the handler for its subject, then turns the collected results into a
 * screen document. interpret refuses most commands while the organization id is 1. It refreshes
 * the session kept in the context under AMADEUS_SESSION, rebuilds it for the command's device when
 * the refresh fails, and refuses blocked sessions. Subjects that work on tables first switch to
 * the device's terminal. getStatus runs afterwards on the filled result list: it always adds a
 * status section built from the last result, then adds subject-specific sections, many taken from
 * params the handlers left in that result or built by the booking manager. The section builders
 * map positional row lists and entities into datasets whose action strings the client can send
 * back as commands.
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
import java.util.Random;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Dialogues d'Amadeus
 */
public class AmadeusInterpreter implements Interpreter
{
	/**
	 * Output Mode
	 */
	public static final String KEY_OUTPUTMODE = "outputMode";

	/**
	 * Singleton factory shared by every builder in this class; all sections, datasets, actions and
	 * the screen document are created through it.
	 */
	private static final ConvenienceObjectFactory FACTORY = ConvenienceObjectFactory.INSTANCE;

	/**
	 * Ignores the context and hands back the BookingManagerImpl singleton; getStatus and
	 * assembleStatusSection both get the booking manager through here.
	 */
	private static BookingManagerImpl getBookingManager(ApplicationContext appctx)
	{
		return BookingManagerImpl.getInstance();
	}

	/**
	 * Format Output as JSON?
	 * @param command
	 * @return yes-no
	 */
	public static final boolean asJSON(Command command)
	{
		// A missing outputMode parameter gives false. Any other value is compared as text ignoring
		// case, so "JSON" and "json" both give true, while "xml" gives false.
		Object object = command.getParams().get(KEY_OUTPUTMODE);
		return (null != object) && "json".equalsIgnoreCase(object.toString());
	}

	/**
	 * Stays null when the constructor could not create the factory. The open-table list and
	 * getMonitor test it and leave their date fields unset instead of failing.
	 */
	private DatatypeFactory dataTypeFactoryInstance = null;

	/**
	 * Constructeur
	 */
	public AmadeusInterpreter()
	{
		// A configuration failure is only printed, so construction never fails; the instance then
		// works without XML date output.
		try
		{
			this.dataTypeFactoryInstance = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Validates the inputs, enforces the organization and session rules, routes the command by
	 * subject and returns every result collected on the way. Handlers that return arrays have all
	 * their entries appended. Only the blocked-session refusal and the actions of the UNKNOWN
	 * branch produce a single result, which is appended at the end. getStatus later reads the
	 * returned list, mostly through its last entry.
	 */
	@Override
	public ResultList interpret(ApplicationContext appctx, Command command)
	{
		// Both arguments are required; null is rejected before any context or session state is
		// touched.
		if (null == appctx)
		{
			throw new IllegalArgumentException("ApplicationContext is null");
		}
		if (null == command)
		{
			throw new IllegalArgumentException("Command is null");
		}

		// One list collects every result of this call, including terminal results from
		// handleTerminalRequest, which come before the handler's own results.
		ResultList resultList = new ResultListImpl();

		// if not organization is set
		if (appctx.getOrganizationId() == 1
			// and command is not...
			&& command.getAction() != Actions.CIAO && command.getAction() != Actions.JOKE
			// using the organization
			&& (command.getSubject() != Subjects.ORGANIZATION || command.getAction() != Actions.USE
					&& (command.getAction() != Actions.SHOW || command.getParams().get("detail") != null)) && (command.getSubject() != Subjects.HELP
							|| command.getAction() != Actions.GET))
		{
			// abort
			Result singleResult = new SimpleResult(command.getId(), Severity.FAIL, Code.NO_ORGANIZATION_IN_USE, Subjects.UNKNOWN, Actions.UNKNOWN);
			// An organization id of 1 is answered with NO_ORGANIZATION_IN_USE. Only CIAO, JOKE,
			// ORGANIZATION USE, ORGANIZATION SHOW without a detail parameter and HELP GET get past
			// this check. For example, ORGANIZATION SHOW with detail set ends here, before the
			// session is even read.
			resultList.add(singleResult);
			return resultList;
		}

		Result singleResult = null;

		// The session is shared through the context under AMADEUS_SESSION. Handlers and getStatus
		// read the same key, so any replacement session must be registered there too.
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		// refresh the session to ensure it is known to the DB
		try
		{
			// A refresh that throws is taken to mean the persisted session is no longer known; the
			// catch below then builds a new one for the command's device.
			appctx.getPersistencySession().refresh(session);
		}
		catch (Exception exc)
		{
			// Eviction comes first so the stale instance is no longer tracked when the replacement
			// is created. The terminal is looked up by the device id parsed as a number; a missing
			// or non-numeric id throws inside this block and ends in the inner catch.
			try
			{
				// ensure the session is not known
				appctx.getPersistencySession().evict(session);
				// get the terminal
				Terminal t = (Terminal) TerminalDao.getInstance().readByNumber(appctx, Integer.valueOf(command.getDeviceId()));
				// and create a new session for the terminal
				session = AmadeusSessionManagerImpl.getInstance().newSession(appctx, t, null);
				// The new session is persisted and then registered in the context, so handlers
				// called later in this request, and later requests, find it.
				AmadeusSessionManagerImpl.getInstance().saveSession(appctx, session);
				// save the session in the context
				((AmadeusApplicationContext) appctx).registerObject("AMADEUS_SESSION", session);
			}
			catch (Exception iexc)
			{
				// When recovery fails, the command still runs with a null session: the blocked
				// check below is skipped and the subject handlers are called as usual.
				session = null;
			}
		}

		// if we found a blocked session and the command is not a finance cancel
		if (session != null && session.isBlocked()
			// and we are not in the first transaction
			&& session.getTransactionId().intValue() > 1 && (command.getSubject() != Subjects.FINANCE || command.getAction() != Actions.CANCEL))
		{
			// we are blocked
			ApplicationController.getInstance().getEasyLogger().error("SESSION", "Session blocked for transactionId = " + session.getTransactionId());
			// and refuse operation
			singleResult = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, Subjects.UNKNOWN, Actions.UNKNOWN);
			// Reached only for a blocked session whose transaction id is above 1, with a command
			// other than FINANCE CANCEL; a blocked session still on transaction 1 is dispatched
			// normally. The refusal carries the SESSION_BLOCKED code with its text in the context
			// locale, and no handler runs.
			singleResult.setAmadeusCode(CodeDefinition.SESSION_BLOCKED.toString());
			singleResult.setAmadeusMessage(CodeDefinition.SESSION_BLOCKED.getLongText(appctx.getLocale()));
			singleResult.setParams();
		}
		else
		{
			// Three routing patterns follow. Some subjects go straight to their handler. WAITER,
			// TABLE, MONITOR, ARTICLE, FINANCE and ROOM first switch to the device's terminal.
			// UNKNOWN and any unlisted subject are routed by action instead.
			switch (command.getSubject())
			{
				case ORGANIZATION:
					{
						singleResult = null;
						Result[] results = OrganizationCommandHandler.getInstance().handleCommand(appctx, command);
						resultList.addAll(Arrays.asList(results));
					}
					break;

				case USER:
					{
						singleResult = null;
						Result[] results = UserCommandHandler.getInstance().handleCommand(appctx, command);
						resultList.addAll(Arrays.asList(results));
					}
					break;

				case REPLICATION:
					{
						singleResult = null;
						Result[] results = ReplicationCommandHandler.getInstance().handleCommand(appctx, command);
						resultList.addAll(Arrays.asList(results));
					}
					break;

				case TERMINAL:
					{
						singleResult = null;
						Result[] results = TerminalCommandHandler.getInstance().handleCommand(appctx, command);
						resultList.addAll(Arrays.asList(results));
						// update session here
						session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
					}
					break;

				case DRINKDISPENSER:
					{
						singleResult = null;
						Result[] results = DrinkdispenserCommandHandler.getInstance().handleCommand(appctx, command);
						resultList.addAll(Arrays.asList(results));
					}
					break;

				case WAITER:
					singleResult = null;
					// Adds terminal results only when switching terminals did not end in a single
					// INFO result. An empty list afterwards therefore means the switch went
					// quietly or there was no device id.
					handleTerminalRequest(appctx, command, resultList);
					// as long as we got Success, try to go on
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						// The list was empty before the terminal switch, so its first entry is the
						// terminal result. Anything but SUCCESS stops here, and the terminal
						// results alone are returned.
						break;
					}

					// The results variable declared here is scoped to the whole switch block, and
					// the later cases assign it without declaring it. Wrapping this case in its
					// own braces would require adding declarations to those cases.
					Result[] results = WaiterCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
					break;

				case TABLE:
					singleResult = null;
					handleTerminalRequest(appctx, command, resultList);
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						break;
					}
					results = TableCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
					break;

				case MONITOR:
					singleResult = null;
					handleTerminalRequest(appctx, command, resultList);
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						break;
					}
					results = MonitorCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
					break;

				case ARTICLE:
					singleResult = null;
					handleTerminalRequest(appctx, command, resultList);
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						break;
					}

					results = ArticleCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
					break;

				case FINANCE:
					singleResult = null;
					handleTerminalRequest(appctx, command, resultList);
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						break;
					}
					// start close
					Command newCommand = command;
					// A FINANCE command whose trimmed id is "26" is replaced by a CLOSE FINANCE
					// command with no id and an empty subtotal parameter. getStatus performs the
					// same rewrite, so the document matches what the handler received. Any other
					// id passes through unchanged.
					if (command.getId() != null && "26".equals(command.getId().trim()))
					{
						Map<String, Object> params = new Hashtable<String, Object>();
						params.put("subtotal", "");
						newCommand = CommandFactory.getInstance().getCommand(Actions.CLOSE, Subjects.FINANCE, null, params);
					}
					// end close
					results = FinanceCommandHandler.getInstance().handleCommand(appctx, newCommand);
					resultList.addAll(Arrays.asList(results));
					break;

				case ROOM:
					singleResult = null;
					handleTerminalRequest(appctx, command, resultList);
					if (!resultList.isEmpty() && resultList.get(0).getCode() != Code.SUCCESS)
					{
						break;
					}
					results = RoomCommandHandler.getInstance().handleCommand(appctx, command);
					resultList.addAll(Arrays.asList(results));
					break;

				case INTERFACE:
					singleResult = null;
					results = RmiCommandHandler.getInstance().handleCommand(appctx, command);
					// Only this handler has a null return tolerated; a null array adds nothing to
					// the list.
					if (results != null) resultList.addAll(Arrays.asList(results));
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

				// Subjects not named above fall through to this action switch, so an unrecognised
				// subject with a PING action is still answered as a ping.
				case UNKNOWN:
				default:
					switch (command.getAction())
					{

						case CIAO:
							singleResult = handleCiao(appctx, command);
							break;

						case JOKE:
							singleResult = handleJoke(appctx, command);
							break;

						case PING:
							singleResult = handlePing(appctx, command);
							break;

						case VERSION:
							singleResult = handleVersion(appctx, command);
							break;

						case IMPORT:
							singleResult = AbisDataImport.getInstance().handleImport(appctx, command);
							break;

						case SET:
							// Only the first result of the SET handler is kept and later entries
							// of its array are dropped; an empty array would throw an index
							// exception here.
							singleResult = SetCommandHandler.getInstance().handleCommand(appctx, command)[0];
							break;

						case STATUS:
							singleResult = handleStatus(appctx, command);
							break;

						default:
							// Unmatched actions produce no result, so the returned list can be
							// empty.
							singleResult = null;
							break;
					}

					break;
			}
		}

		// singleResult is non-null only on the blocked path or after an action of the UNKNOWN
		// branch; handler arrays were already appended inside the switch.
		if (singleResult != null)
		{
			resultList.add(singleResult);
		}

		return resultList;
	}

	/*
	 * Article List Section
	 */
	protected Section getSectionArticle(ApplicationContext appctx, List<List<Object>> articles, boolean search, String listname)
	{
		// Builds one article dataset per row; a null list yields an empty section named by
		// listname. Each row is positional: article number as text, name, display name, type, PLU
		// number, price per unit, three skipped columns, active flag, version, one skipped column,
		// quantity-control flag, current quantity, notification quantity, priority, colour, mec
		// code number and mec code name. Outside search mode, open-price, fax and weight flags
		// follow, and then up to seven optional columns.
		Section articlesSection = FACTORY.createSection(listname);

		if (articles != null)
		{
			for (int i = 0; i < articles.size(); i++)
			{
				// The cursor restarts for every row and each read advances it, so adding or
				// removing a column means shifting every later read.
				int index = 0;

				String number = (String) articles.get(i).get(index++);
				String name = (String) articles.get(i).get(index++);
				String displayname = (String) articles.get(i).get(index++);
				String type = (String) articles.get(i).get(index++);
				String plunumber = (String) articles.get(i).get(index++);

				Long pricePerUnit = (Long) articles.get(i).get(index++);
				index++; // max // preparteTime
				index++; // correctionAllowed
				index++; // bondelay

				// Concatenating with an empty string turns null into "null", so a null flag reads
				// as false instead of throwing; only "Y" or "y" gives true.
				Boolean isactive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++));
				Integer version = (Integer) articles.get(i).get(index++);
				index++;
				Boolean quantityControlActive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++));

				Long currentQuantity = 0L;
				Long notificationQuantity = 0L;
				Integer priority = 0;
				String color = null;
				try
				{
					// The index is advanced before toString and parsing run. A non-numeric value
					// therefore keeps the default 0 while later columns stay aligned; for example,
					// "abc" here leaves currentQuantity at 0, and the next read still targets the
					// notification quantity.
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
					priority = (Integer) articles.get(i).get(index++);
				}
				catch (NumberFormatException e)
				{

				}
				try
				{
					color = (String) articles.get(i).get(index++);
				}
				catch (NumberFormatException e)
				{

				}

				Integer meccodeNr = (Integer) articles.get(i).get(index++);
				String meccodeName = (String) articles.get(i).get(index++);

				String openprice = "";
				String withfax = "";
				String weight = "";

				if (!search)
				{
					openprice = (String) articles.get(i).get(index++);
					withfax = (String) articles.get(i).get(index++);
					weight = (String) articles.get(i).get(index++);
				}

				Object description = null;
				Object description1 = null;
				Object description2 = null;
				Object description3 = null;
				Object description4 = null;
				Object description5 = null;
				Object image = null;

				// Optional trailing columns are read only while present, in the order main
				// description, image, then descriptions one to five. A row that ends after the
				// image leaves descriptions one to five null.
				if (index < articles.get(i).size())
				{
					description = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					image = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					description1 = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					description2 = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					description3 = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					description4 = articles.get(i).get(index++);
				}
				if (index < articles.get(i).size())
				{
					description5 = articles.get(i).get(index++);
				}

				Dataset dataset = FACTORY.createDataset();
				articlesSection.getDataset().add(dataset);

				dataset.setType("article");
				// The number column holds text and is parsed here; a non-numeric value throws
				// NumberFormatException and aborts the whole section.
				dataset.setArticleNumber(Integer.valueOf(number));
				dataset.setArticleName(name);
				if (StringUtils.trimToNull(displayname) != null)
					dataset.setArticleDisplayname(displayname);
				dataset.setArticleType(type);
				// The active flag is sent only in search results; PLU listings omit it.
				if (search)
					dataset.setArticleIsactive(isactive);
				dataset.setArticleVersion(version);

				setDescriptions(dataset, description, description1, description2, description3, description4, description5);

				if (image != null)
				{
					// The image column is sent as the UTF-8 bytes of its text, without Base64
					// encoding.
					dataset.setArticleImage(image.toString().getBytes(StandardCharsets.UTF_8));
				}

				if (pricePerUnit != null)
				{
					// A missing price leaves the field unset; otherwise MathImpl converts the
					// stored long into the output value for this context.
					dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, pricePerUnit));
				}

				if (!search)
				{
					setOpenpriceWithfaxWeight(openprice, withfax, weight, dataset);
				}

				// Long.compareTo returns -1, 0 or 1, so the quantity is sent when the current
				// quantity is at or below the notification level. Current 3 with notification 5 is
				// sent; current 10 with notification 5 is not. Nothing is sent while quantity
				// control is off.
				if (quantityControlActive && currentQuantity.compareTo(notificationQuantity) != 1)
				{
					dataset.setArticleQuantity(MathImpl.getInstance().convert(appctx, currentQuantity));
				}

				// A null priority is sent as 0.
				if (priority == null)
					priority = new Integer(0);
				dataset.setArticlePriority(priority);

				setColorCode(color, dataset);

				// The booking action uses the PLU number column when it is present and otherwise
				// the article number; search mode leaves off the input markers.
				addStandardAction(search, number, plunumber, openprice, withfax, weight, dataset);

				// The PLU number field is filled from the article number column.
				dataset.setArticlePlunumber(Integer.valueOf(number));
				// The mec code number column must be non-null, since addMecCodes unboxes it; the
				// helper also lists the article's other mec codes.
				addMecCodes(appctx, number, meccodeNr, meccodeName, dataset);

			}
		}

		return articlesSection;
	}

	/**
	 * Base64-encodes the UTF-8 bytes of each non-null description into its own field. The
	 * named-charset getBytes declares UnsupportedEncodingException, an IOException, which is why
	 * each call is wrapped; a failure is printed and only that field stays unset.
	 */
	private void setDescriptions(Dataset dataset, Object description, Object description1, Object description2, Object description3, Object description4,
			Object description5)
	{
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
	 * Number-Name-Active List Section
	 */
	protected Section getSectionNumberNameActive(List<List<Object>> data, Type type, boolean search, String action)
	{
		// new Section
		Section section = FACTORY.createSection((search) ? type + ".list" : "plu." + type + ".list");

		// With search the section is named after the type followed by ".list"; otherwise "plu." is
		// prefixed. The cat type therefore gives "cat.list" or "plu.cat.list". A null list returns
		// that empty section.
		if (null == data)
		{
			return section;
		}

		for (List<Object> detail : data)
		{
			// Rows start with number, name, active flag and version. Finance rows add a fax flag
			// and a column whose presence alone sets the id flag. Article, mec and mecgroup rows
			// add colour, mecgroup number and mecgroup name. Then come up to seven optional
			// columns: description, image, and descriptions one to five.
			int index = 0;

			Integer number = (Integer) detail.get(index++);
			String name = (String) detail.get(index++);

			Boolean isactive = true;
			try
			{
				isactive = "Y".equalsIgnoreCase("" + detail.get(index++));
			}
			catch (NullPointerException e)
			{

			}
			Integer version = (Integer) detail.get(index++);

			// Non-finance types keep the text "false" for both flags. Finance types take the fax
			// column as it is and set the id flag to "Y" or "N"; getTypeSpecifics receives
			// whichever form applies.
			String idRequired = "false";
			String faxRequired = "false";

			if (Type.finance.equals(type))
			{
				faxRequired = (String) detail.get(index++);
				idRequired = ((String) detail.get(index++) != null) ? "Y" : "N";
			}

			String colour = null;
			Integer mecgroupNr = null;
			String mecgroupName = null;

			if (Type.article.equals(type) || Type.mec.equals(type) || Type.mecgroup.equals(type))
			{
				colour = (String) detail.get(index++);
				mecgroupNr = (Integer) detail.get(index++);
				mecgroupName = (String) detail.get(index++);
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
				description = detail.get(index++);
			}
			if (index < detail.size())
			{
				image = detail.get(index++);
			}
			if (index < detail.size())
			{
				description1 = detail.get(index++);
			}
			if (index < detail.size())
			{
				description2 = detail.get(index++);
			}
			if (index < detail.size())
			{
				description3 = detail.get(index++);
			}
			if (index < detail.size())
			{
				description4 = detail.get(index++);
			}
			if (index < detail.size())
			{
				description5 = detail.get(index++);
			}
			Dataset dataset = FACTORY.createDataset();
			section.getDataset().add(dataset);

			// The dataset type is the enum constant's name.
			dataset.setType(type.name());

			if (Type.article.equals(type) || Type.mec.equals(type) || Type.mecgroup.equals(type))
			{
				dataset.setMecgroupNumber(mecgroupNr);
				dataset.setMecgroupName(mecgroupName);
			}

			// All type-dependent fields, including the action, are filled by getTypeSpecifics from
			// the collected values; the action argument is passed through to it unchanged.
			AmadeusInterpreterTypeSpecific.getTypeSpecifics(type, search, action, number, name, isactive, version, idRequired, faxRequired, colour,
					description, description1, description2, description3, description4, description5, image, dataset);

		}

		return section;

	}

	/**
	 * Mec List Section
	 */
	protected Section getSectionMec(List<List<Object>> data, boolean search)
	{
		// new Section
		Section sectionMec = FACTORY.createSection(search ? "mec.list" : "plu.mec.list");

		// Rows hold number, name, active flag, version, colour, mecgroup number and mecgroup name,
		// followed by an optional description and image. Unlike the generic builder, the colour
		// column is required here.
		if (data != null)
		{
			for (List<Object> detail : data)
			{
				int index = 0;

				Integer number = (Integer) detail.get(index++);
				String name = (String) detail.get(index++);

				Boolean isactive = true;
				try
				{
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++));
				}
				catch (NullPointerException e)
				{

				}
				Integer version = (Integer) detail.get(index++);
				Object description = null;
				Object image = null;

				Object color = detail.get(index++);
				Integer mecgroupNr = (Integer) detail.get(index++);
				String mecgroupName = (String) detail.get(index++);

				if (index < detail.size())
				{
					description = detail.get(index++);
				}

				if (index < detail.size())
				{
					image = detail.get(index++);
				}

				Dataset dataset = FACTORY.createDataset();
				sectionMec.getDataset().add(dataset);

				dataset.setType("mec");
				dataset.setMecNumber(number);
				dataset.setMecName(name);

				if (search)
					dataset.setMecIsactive(isactive);
				dataset.setMecVersion(version);

				// Null and empty descriptions are skipped; an encoding failure leaves the field
				// unset without any output.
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
					dataset.setMecImage(image.toString().getBytes(StandardCharsets.UTF_8));
				}

				if (color != null && !"".equals(color))
				{
					// Colour.valueOf accepts only the exact name of a Colour constant and throws
					// IllegalArgumentException otherwise, which ends the whole section build.
					Colour c = Colour.valueOf(color.toString());

					dataset.setMecColor(color.toString());
					dataset.setMecColorcode(c.getColourCode());
				}

				dataset.setMecgroupNumber(mecgroupNr);
				dataset.setMecgroupName(mecgroupName);

				// The action reopens the mec by number; for example, mec 12 gets "plu mec 12;".
				String asql = "plu mec " + String.valueOf(number);
				dataset.setAction(FACTORY.createAction(asql + ";"));

			}
		}

		return sectionMec;

	}

	/**
	 * MecGroup List Section
	 */

	protected Section getSectionMecGroup(List<List<Object>> data, boolean search)
	{
		// new Section
		Section sectionMecGroup = FACTORY.createSection(search ? "mecgroup.list" : "plu.mecgroup.list");

		// Rows hold number, name, active flag and version, then an optional description, image and
		// colour in that order. A four-column row gives a dataset without them.
		if (data != null)
		{
			for (List<Object> detail : data)
			{
				int index = 0;

				Integer number = (Integer) detail.get(index++);
				String name = (String) detail.get(index++);

				Boolean isactive = true;
				try
				{
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++));
				}
				catch (NullPointerException e)
				{

				}
				Integer version = (Integer) detail.get(index++);

				Object description = null;
				Object image = null;
				Object color = null;

				if (index < detail.size())
				{
					description = detail.get(index++);
				}

				if (index < detail.size())
				{
					image = detail.get(index++);
				}

				if (index < detail.size())
				{
					color = detail.get(index++);
				}
				Dataset dataset = FACTORY.createDataset();
				sectionMecGroup.getDataset().add(dataset);

				dataset.setType("mecgroup");
				dataset.setMecgroupNumber(number);
				dataset.setMecgroupName(name);

				if (search)
					dataset.setMecgroupIsactive(isactive);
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
					dataset.setMecgroupImage(image.toString().getBytes(StandardCharsets.UTF_8));
				}

				if (color != null && !"".equals(color))
				{
					Colour c = Colour.valueOf(color.toString());

					dataset.setMecgroupColor(color.toString());
					dataset.setMecgroupColorcode(c.getColourCode());
				}

				// For example, mecgroup 4 gets the action "plu mecgroup 4;".
				String asql = "plu mecgroup " + String.valueOf(number);
				dataset.setAction(FACTORY.createAction(asql + ";"));

			}
		}

		return sectionMecGroup;

	}

	/**
	 * Finance List Section
	 */

	protected Section getSectionFinance(List<List<Object>> data, boolean search)
	{
		// new Section
		Section sectionFinance = FACTORY.createSection(search ? "finance.list" : "plu.finance.list");

		// Rows hold number, name, active flag, version, fax flag and a column whose presence marks
		// the id as required. Then come optional category number, category name, category type,
		// clearing factor, provider number and provider name, in that order.
		if (data != null)
		{
			for (List<Object> detail : data)
			{
				int index = 0;

				Integer number = (Integer) detail.get(index++);
				String name = (String) detail.get(index++);

				Boolean isactive = true;
				try
				{
					isactive = "Y".equalsIgnoreCase("" + detail.get(index++));
				}
				catch (NullPointerException e)
				{

				}
				Integer version = (Integer) detail.get(index++);
				String faxRequired = (String) detail.get(index++);
				String idRequired = (detail.get(index++) != null) ? "Y" : "N";

				Integer catnumber = null;
				String catname = null;
				String cattype = null;

				Integer providnumber = null;
				String providname = null;

				Integer clearingfactor = null;

				if (index < detail.size())
				{
					catnumber = (Integer) detail.get(index++);
				}
				if (index < detail.size())
				{
					catname = (String) detail.get(index++);
				}
				if (index < detail.size())
				{
					cattype = (String) detail.get(index++);
				}
				if (index < detail.size())
				{
					clearingfactor = (Integer) detail.get(index++);
				}
				if (index < detail.size())
				{
					providnumber = (Integer) detail.get(index++);
				}
				if (index < detail.size())
				{
					providname = (String) detail.get(index++);
				}

				Dataset dataset = FACTORY.createDataset();
				sectionFinance.getDataset().add(dataset);

				dataset.setType("finance");
				dataset.setFinanceNumber(number);
				dataset.setFinanceName(name);

				if (search)
					dataset.setFinanceIsactive(isactive);
				dataset.setFinanceVersion(version);

				if (cattype != null)
				{
					dataset.setFinancetypeCategorytype(cattype);
				}
				if (catname != null)
				{
					dataset.setFinanceCategoryname(catname);
				}
				if (catnumber != null)
				{
					dataset.setFinanceCategorynumber(catnumber);
				}
				// The service provider is sent only when both its number and its name are present.
				if (providnumber != null && providname != null)
				{
					dataset.setFinanceFinancialserviceprovidernumber(providnumber);
					dataset.setFinanceFinancialserviceprovidername(providname);
				}
				if (clearingfactor != null)
				{
					dataset.setFinanceClearingfactor(clearingfactor);
				}

				// Markers are appended in the order #ID then #FAX, and the fax flag must be
				// exactly "Y". Finance 5 with an id column and fax "Y" gives "finance 5 #ID
				// #FAX;"; with fax "y" it gives only "finance 5 #ID;".
				String asql = "finance " + String.valueOf(number);
				if ("Y".equals(idRequired))
					asql += " #ID";
				if ("Y".equals(faxRequired))
					asql += " #FAX";

				dataset.setAction(FACTORY.createAction(asql + ";"));

			}
		}

		return sectionFinance;

	}

	/**
	 * Sets each flag only when its column is "Y" in either case; other values leave the field
	 * unset instead of writing false.
	 */
	private void setOpenpriceWithfaxWeight(String openprice, String withfax, String weight, Dataset dataset)
	{
		if ("Y".equalsIgnoreCase(openprice))
			dataset.setArticleOpenprice(true);
		if ("Y".equalsIgnoreCase(withfax))
			dataset.setArticleWithfax(true);
		if ("Y".equalsIgnoreCase(weight))
			dataset.setArticleWeight(true);
	}

	/**
	 * A null or empty colour sets nothing, and a name that is not a Colour constant throws from
	 * Colour.valueOf.
	 */
	private void setColorCode(String color, Dataset dataset)
	{
		if (color != null && !"".equals(color))
		{
			Colour c = Colour.valueOf(color.toString());

			dataset.setArticleColor(color.toString());
			dataset.setArticleColorcode(c.getColourCode());
		}
	}

	/**
	 * Sets the matching mec code on the dataset, then lets appendMecCodes add the article's other
	 * mec codes; a null mec number throws on unboxing.
	 */
	private void addMecCodes(ApplicationContext appctx, String number, Integer mecNumber, String mecName, Dataset dataset)
	{
		// matching meccode...
		dataset.setMecNumber(mecNumber.intValue());
		dataset.setMecName(mecName);

		appendMecCodes(dataset, appctx, number, mecNumber);
	}

	/**
	 * Builds the booking action. Number "100" with no PLU number, non-search mode, weight "Y" and
	 * open price "y" gives "book plu 100 #WEIGHT #PRICE;". Markers always follow the order weight,
	 * price, fax, and search mode adds none.
	 */
	private void addStandardAction(boolean search, String number, String plunumber, String openprice, String withfax, String weight, Dataset dataset)
	{
		String asql = "book plu ";
		if (plunumber == null)
			asql += number;
		else
			asql += plunumber;
		if (!search)
		{
			if ("Y".equalsIgnoreCase(weight))
				asql += " #WEIGHT";
			if ("Y".equalsIgnoreCase(openprice))
				asql += " #PRICE";
			if ("Y".equalsIgnoreCase(withfax))
				asql += " #FAX";
		}
		dataset.setAction(FACTORY.createAction(asql + ";"));
	}

	/**
	 * Lists the article's mec codes other than the given one as two parallel strings separated by
	 * semicolons. With codes 1, 2 and 3 and meccodeNumber 2, the numbers become "1;3" and the
	 * names follow in the same order. Nothing is set when no other code exists, when the number is
	 * null, or when the article or its code collection is missing. A non-numeric number throws
	 * while parsing.
	 */
	protected void appendMecCodes(Dataset dataset, ApplicationContext appctx, String number, int meccodeNumber)
	{
		StringBuilder wordNumber = new StringBuilder();
		StringBuilder wordName = new StringBuilder();
		if (number != null)
		{
			// get article
			SalesArticle sa = (SalesArticle) SalesArticleDao.getInstance().readByNumber(appctx, new Integer(number));
			if (sa == null || sa.getMecCodes() == null)
				return;

			// loop over all possible meccodes
			Collection<MecCode> mc = sa.getMecCodes();

			// Records whether an entry was written yet, so the separator goes only between
			// entries.
			boolean added = false;

			for (MecCode m : mc)
			{
				// if we're not matching the meccode...
				if (meccodeNumber != m.getNumber())
				{
					// number
					if (!added)
					{
						wordNumber.append(m.getNumber());
					}
					else
					{
						wordNumber.append(";");
						wordNumber.append(m.getNumber());
					}

					// name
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
			if (added)
			{
				dataset.setMecNumbers(wordNumber.toString());
				dataset.setMecNames(wordName.toString());
			}
		}
	}

	/**
	 * Builds a finance dataset for a subtotal booking. The balance is the negated price per unit
	 * converted by MathImpl and narrowed to float, so a price of 250 is converted as -250. The
	 * booking must carry a finance type with a category.
	 */
	private Dataset createSubtotalDs(ApplicationContext appctx, TableData t)
	{
		Dataset dataset = FACTORY.createDataset();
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
	 * Builds the "screen" document for a handled command and attaches it to the result list. A
	 * status section built from the last result always comes first. Further sections depend on the
	 * session, the last result's code and the command's subject and action; many are taken from
	 * the last result's params at positions the handlers fill. The list must hold at least one
	 * result with a non-null amadeus code, since both are used unchecked for the status section.
	 */
	@Override
	public void getStatus(ApplicationContext appctx, AmadeusSession session, Command command, ResultList resultList)
	{

		BookingManagerImpl bm = getBookingManager(appctx);

		Document document = FACTORY.createDocument("screen");
		// The document is attached before it is filled, so every section added below reaches the
		// caller through the list.
		resultList.setDocument(document);

		if (null != command.getMessageId())
		{
			// The message id is echoed so the client can match the reply to its request.
			document.setMessageid(command.getMessageId());
		}

		Result lastResult = null;
		if (resultList.size() > 0)
		{
			lastResult = resultList.get(resultList.size() - 1);
		}

		Section status = assembleStatusSection(appctx, session, lastResult.getAmadeusCode(), lastResult.getAmadeusMessage());
		document.getSection().add(status);

		if (session != null)
		{
			// Detail sections are added only after success. NOT_ALLOWED has its own branch below,
			// and any other code gets the status section alone.
			if (lastResult.getCode() == Code.SUCCESS)
			{

				switch (command.getSubject())
				{

					case WAITER:
						switch (command.getAction())
						{
							case INITIALIZE:
								// With overlapping charging, an initialized waiter also gets the
								// floating guest check's details, read by its id with -1 as the
								// previous id so that every booking is included.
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
								// Without an id the table list is sent. With an id, details follow
								// only when the handler left a table open in the session.
								if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null)
								{
									Section tableListInfo = bm.getTableListSection(appctx, session);
									document.getSection().add(tableListInfo);

								}
								else
								{

									if (session.getTable() != null)
									{
										// Only the presence of the update key matters; it selects
										// a slip refresh instead of the full table details.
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
											List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
													true, -1);
											document.getSection().addAll(tableDetailsSectionById);
										}
										if (session.isGuestNumber4Tablemandatory())
										{
											try
											{
												// The table handler may leave a guest number section
												// in param 2 and a pager section in param 3. A
												// missing, null or mistyped entry is caught and
												// ignored, so the document goes out without it.
												Section section = (Section) resultList.get(resultList.size() - 1).getParams()[2];
												if (section != null)
												{
													document.getSection().add(section);
												}
											}
											catch (Exception e)
											{

											}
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
											{

											}
										}
										// An open reservation for the table, when one exists, is
										// appended after the table sections.
										Section res = ReservationHandler.getOpenReservation(appctx, session.getTable());
										if (null != res)
											document.getSection().add(res);
									}
								}
								break;

							case GET:
								if (session.getTable() != null)
								{
									// The id picks the refresh scope, ignoring case: "slip",
									// "table" or "all". Any other id adds nothing.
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

							case SHOW:
								if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null
										|| command.getId().equalsIgnoreCase("NOWAITER"))
								{
									// Showing table list from waiter
									Section tableListInfo = FACTORY.createSection("table.list.info");

									List<List<Object>> opentables;
									// NOWAITER lists open tables without filtering by waiter.
									// Otherwise the handler left the waiter id in param 0 and the
									// team id in param 1 of the last result.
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
									// before iterating, sort the list
									try
									{
										// Sorting is best effort: a comparator failure is printed
										// and the list is used unsorted.
										Collections.sort(opentables, new OpenTablesComparator());
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}

									for (int i = 0; i < opentables.size(); i++)
									{

										// Rows are positional: table number, balance, waiter
										// number, waiter name, debitor text, last booking time,
										// reservation code, reservation debitor, pager number,
										// debitor number, adults, kids and infants.
										int index = 0;

										String tablenumber = (String) opentables.get(i).get(index++);
										BigDecimal b = ((BigDecimal) opentables.get(i).get(index++));
										// A null balance is sent as 0. Otherwise the BigDecimal is
										// truncated to a long before MathImpl converts it.
										Double balance = (b != null) ? MathImpl.getInstance().convert(appctx, Long.valueOf(b.longValue())) : new Double(0)
												.doubleValue();
										// The waiter number is unboxed, so it must be present in
										// every row.
										int waiternumber = ((Integer) opentables.get(i).get(index++)).intValue();
										String waitername = (String) opentables.get(i).get(index++);
										String debitor = (String) opentables.get(i).get(index++);
										java.sql.Timestamp bookdatetime = (Timestamp) opentables.get(i).get(index++);

										String rescode = (String) opentables.get(i).get(index++);
										String resdebitor = (String) opentables.get(i).get(index++);

										Integer pagernumber = ((Integer) opentables.get(i).get(index++));
										Integer debitornumber = ((Integer) opentables.get(i).get(index++));

										Integer anzAdult = ((Integer) opentables.get(i).get(index++));
										Integer anzKids = ((Integer) opentables.get(i).get(index++));
										Integer anzinfants = ((Integer) opentables.get(i).get(index++));

										Dataset dataset = FACTORY.createDataset();
										tableListInfo.getDataset().add(dataset);
										dataset.setType("table");
										dataset.setTableNumber(tablenumber);
										dataset.setTableBalance(balance);
										dataset.setWaiterNumber(waiternumber);
										dataset.setWaiterName(waitername);

										if (pagernumber != null)
										{
											dataset.setPagerNumber(pagernumber.intValue());
										}

										if (anzAdult != null)
										{
											dataset.setTableAdults((anzAdult.intValue()));
										}
										if (anzKids != null)
										{
											dataset.setTableKids((anzKids.intValue()));
										}
										if (anzinfants != null)
										{
											dataset.setTableInfants((anzinfants.intValue()));
										}

										if (StringUtils.trimToNull(debitor) != null)
										{
											try
											{
												// Debitor text is sent Base64-encoded from its UTF-8
												// bytes, and the debitor number is sent only
												// together with non-blank text.
												dataset.setTableDebitor(Base64.encodeBytes(debitor.getBytes("UTF-8")));
											}
											catch (IOException e)
											{

											}
											if (debitornumber != null)
												dataset.setTableDebitornumber(debitornumber.intValue());
										}

										if (bookdatetime != null && null != this.dataTypeFactoryInstance)
										{
											// The timestamp is formatted with the pattern
											// yyyy-MM-dd'T'HH:mm:ss, the XML dateTime form without
											// zone, and parsed back into an XML calendar that has
											// no time zone set.
											dataset.setTableLastbookdatetime(this.dataTypeFactoryInstance
													.newXMLGregorianCalendar(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(bookdatetime)));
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
										// When the table belongs to the session's waiter, the
										// action just opens it, for example "table 12;". Otherwise
										// it switches waiter first, for example "init 7; table
										// 12;".
										if (session.getWaiter() != null && session.getWaiter().getNumber() == waiternumber)
										{
											// no change of waiter required
											dataset.setAction(FACTORY.createAction("table " + tablenumber + ";"));
										}
										else
										{
											// we do not belong to the waiter, so we need to switch the waiter first
											dataset.setAction(FACTORY.createAction("init " + waiternumber + "; table " + tablenumber + ";"));
										}
									}

								}
								else
								{
									// show the details of a specific table
									if (resultList != null && lastResult != null && lastResult.getParams().length > 1)
									{
										// For a specific table the handler leaves its TableHeader
										// in param 1. Details are built from -1 up to
										// Long.MAX_VALUE, so every booking is covered.
										TableHeader table = (TableHeader) lastResult.getParams()[1];
										if (table != null)
										{
											List<Section> tableDetailsSection = bm.getTableDetailsSection(appctx, session, table, false, -1, Long.MAX_VALUE,
													FACTORY.createSection("table.details.info"), true, false);
											document.getSection().addAll(tableDetailsSection);
										}
									}
								}
								break;

							case NEXT:
								if (session.getTable() != null)
								{
									List<Section> tableDetailsSection = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1);
									document.getSection().addAll(tableDetailsSection);
								}
								break;

							case SPLIT:
								// SplitTables

								String splitableids = session.getSplitTableIds();
								// The split ids are comma-separated table ids. Each id becomes its
								// own section, and only the first is flagged as the first of the
								// set. A non-numeric id throws from parseLong.
								if (splitableids != null)
								{
									// if there is more than one new empty table
									String[] ids = splitableids.split(",");
									for (int i = 0; i < ids.length; i++)
									{
										long tableid = Long.parseLong(ids[i]);
										List<Section> tableSplitSection = bm.getTableSplitSectionById(appctx, session, tableid, true, (i == 0));
										if (null != tableSplitSection)
										{
											document.getSection().addAll(tableSplitSection);
										}
									}
								}
								else
								{
									// if splittable command with table is entered, show the table list for splittab (selection)
									if (command.getId() != null)
									{
										// Without stored split ids but with an id, the selection
										// list is built from that table number and the floating
										// guest check's id.
										List<Section> tableSplitSection = bm.getTableSplitSectionByNumber(appctx, session, command.getId(), session.getFGC(
												appctx).getId(), true, true);
										if (null != tableSplitSection)
										{
											document.getSection().addAll(tableSplitSection);
										}
									}

								}
								break;

							case TAKEAWAY:
								if (session.getTable() != null)
								{
									List<Section> tableDetailsSection = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1);
									document.getSection().addAll(tableDetailsSection);
								}
								break;

							case ADDRESS:
								if (session.getTable() != null)
								{
									// Details are sent only when the open table parameter is
									// exactly "Y".
									if ("Y".equals(command.getParams().get("open table")))
									{
										List<Section> tableDetailsSection = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, -1);
										document.getSection().addAll(tableDetailsSection);
									}
								}
								break;
						}
						break;

					case MONITOR:
						switch (command.getAction())
						{
							case OPEN:
								// Param 1 of the last result holds monitor rows: number, name,
								// active flag, serial number, mode, parent number, parent name and
								// parent active flag. The parent fields are sent only when a
								// parent number exists.
								List<List<Object>> data = (List<List<Object>>) lastResult.getParams()[1];

								if (data != null)
								{
									Section monitorList = FACTORY.createSection("monitor.list");
									document.getSection().add(monitorList);

									for (int i = 0; i < data.size(); i++)
									{
										int index = 0;

										Integer number = (Integer) data.get(i).get(index++);
										String name = (String) data.get(i).get(index++);
										Boolean isactive = "Y".equalsIgnoreCase("" + data.get(i).get(index++));
										String serialnumber = (String) data.get(i).get(index++);
										String mode = (String) data.get(i).get(index++);

										Integer parentnumber = (Integer) data.get(i).get(index++);
										String parentname = (String) data.get(i).get(index++);
										Boolean parentisactive = "Y".equalsIgnoreCase("" + data.get(i).get(index++));

										Dataset dataset = FACTORY.createDataset();
										monitorList.getDataset().add(dataset);

										dataset.setType("monitor");
										dataset.setMonitorNumber(number);
										dataset.setMonitorName(name);
										dataset.setMonitorIsactive(isactive);
										dataset.setMonitorSerialnumber(serialnumber);
										dataset.setMonitorMode(mode);

										if (parentnumber != null)
										{
											dataset.setParentNumber(parentnumber);
											dataset.setParentName(parentname);
											dataset.setParentIsactive(parentisactive);
										}
									}
								}
								break;

							case STATUS:
							case MONITOR:
							case PRINT:
								// For these actions param 1 holds booking references. Each
								// reference expands into one dataset for its main booking,
								// followed by one per referenced booking.
								List<TableDataRefImpl> monitordata = (List<TableDataRefImpl>) lastResult.getParams()[1];

								if (monitordata != null)
								{
									Section monitorList = FACTORY.createSection("monitor.list");
									document.getSection().add(monitorList);

									for (TableDataRefImpl tdref : monitordata)
									{
										Collection<? extends Dataset> datasets = getMonitor(appctx, session, tdref);
										monitorList.getDataset().addAll(datasets);
									}
								}

								break;
						}
						break;

					case ARTICLE:
						switch (command.getAction())
						{
							case SET:
								// A null id refreshes only the slip. An updateoptions section from
								// the params is sent as it is. Every other case refreshes
								// everything.
								if (command.getId() == null)
								{
									// init menu list: send slip and table details as well as new slip version
									List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.SLIP);
									if (null != tableRefreshSection)
									{
										document.getSection().addAll(tableRefreshSection);
									}
								}
								else if (command.getParams().get("updateoptions") != null)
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
								else if (command.getParams().get("sortorder") != null || command.getParams().get("sortorderoptions") != null)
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
								break;
							case OPEN:

								// Search mode is on only when the search parameter is exactly "Y";
								// it changes both the section builders used and the markers in the
								// actions.
								boolean search = "Y".equals(command.getParams().get("search"));

								if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null)
								{ // an ID is given, so we should look for a specific element
									// In search mode the first flag set to "Y", checked in the
									// order below, picks the builder, and a hit marks the last
									// result as SHOW. When no flag matches, nothing is added.
									if (search)
									{
										if ("Y".equals(command.getParams().get("article")))
										{

											Section article = getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "article.list");
											document.getSection().add(article);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("search tender")))
										{
											// search para for articles only....
											Section tender = getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "tender.list");
											document.getSection().add(tender);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("mec")))
										{
											// Search results for mec codes use the generic
											// builder, while the non-search branches further down
											// use getSectionMec.
											Section meccode = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.mec, search, "plu mec");
											document.getSection().add(meccode);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("mecgroup")))
										{
											Section mecgroup = getSectionMecGroup((List<List<Object>>) lastResult.getParams()[1], search);
											document.getSection().add(mecgroup);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("cat")))
										{
											Section cat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.cat, search, "plu cat");
											document.getSection().add(cat);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("detailcat")))
										{
											Section detailcat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.detailcat, search,
													"plu detailcat");
											document.getSection().add(detailcat);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("grosscat")))
										{
											Section grosscat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.grosscat, search,
													"plu grosscat");
											document.getSection().add(grosscat);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("waiter")))
										{
											Section waiter = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search,
													"plu waiter");
											document.getSection().add(waiter);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("financecat")))
										{
											Section financecat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search,
													"plu financecat");
											document.getSection().add(financecat);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("finance")))
										{
											Section finance = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.finance, search,
													"finance");
											document.getSection().add(finance);
											lastResult.setAction(Actions.SHOW);

										}
										else if ("Y".equals(command.getParams().get("pricelevel")))
										{
											Section pricelevel = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search,
													"plu pricelevel");
											document.getSection().add(pricelevel);
											lastResult.setAction(Actions.SHOW);
										}
										else if ("Y".equals(command.getParams().get("sortorder")))
										{
											Section sortorder = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search,
													"plu sortorder");
											document.getSection().add(sortorder);
											lastResult.setAction(Actions.SHOW);
										}
									}
									else if ("Y".equals(command.getParams().get("mecgroup")))
									{

										// Outside search mode the mecgroup flag is checked first
										// and builds a mec list from the rows in param 1.
										Section mec = getSectionMec((List<List<Object>>) lastResult.getParams()[1], search);
										document.getSection().add(mec);
										lastResult.setAction(Actions.SHOW);

									}
									else if ("Y".equals(command.getParams().get("article")) || "Y".equals(command.getParams().get("mec"))
											|| "Y".equals(command.getParams().get("cat")) || "Y".equals(command.getParams().get("detailcat"))
											|| "Y".equals(command.getParams().get("grosscat")) || "Y".equals(command.getParams().get("seller")))
									{
										Section pluList = FACTORY.createSection("plu.list");
										document.getSection().add(pluList);

										// PLU rows carry, in order: number, name, display name,
										// type, PLU number and price; three skipped columns; an
										// active flag, version and a second active flag; the
										// quantity-control flag, current and notification
										// quantity; priority, colour, mec code number and name; a
										// count for seller listings only; then the open-price, fax
										// and weight flags.
										List<List<Object>> articles = (List<List<Object>>) lastResult.getParams()[1];
										if (articles != null)
										{
											for (int i = 0; i < articles.size(); i++)
											{

												int index = 0;
												String number = (String) articles.get(i).get(index++);
												String name = (String) articles.get(i).get(index++);
												String displayname = (String) articles.get(i).get(index++);
												String type = (String) articles.get(i).get(index++);
												String plunumber = (String) articles.get(i).get(index++);
												Long pricePerUnit = (Long) articles.get(i).get(index++);
												index++; // max // preparteTime
												index++; // correctionAllowed
												index++; // bondelay
												Boolean isactive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++));
												Integer version = (Integer) articles.get(i).get(index++);
												// The article counts as active only when both active
												// columns are "Y".
												isactive = isactive && "Y".equalsIgnoreCase("" + articles.get(i).get(index++));
												Boolean quantitycontrolactive = "Y".equalsIgnoreCase("" + articles.get(i).get(index++));
												Long currentquantity = (Long) articles.get(i).get(index++);
												Long notificationquantity = (Long) articles.get(i).get(index++);
												Integer priority = (Integer) (articles.get(i).get(index++));
												if (priority == null)
													priority = new Integer(0);
												String color = (String) articles.get(i).get(index++);
												if (color == null && !"".equals(color))
													color = Colour.NOTSET.toString();
												int mecNumber = (Integer) articles.get(i).get(index++);
												String mecName = (String) articles.get(i).get(index++);

												String count = "";

												if ("Y".equals(command.getParams().get("seller")))
													count = (String) articles.get(i).get(index++);

												String openprice = (String) articles.get(i).get(index++);
												String withfax = (String) articles.get(i).get(index++);
												String weight = (String) articles.get(i).get(index++);

												Dataset dataset = FACTORY.createDataset();
												pluList.getDataset().add(dataset);

												dataset.setType("article");

												if (!count.isEmpty())
												{
													// Long.decode also accepts hexadecimal and octal
													// forms, so "12" gives 12 but "010" gives 8.
													dataset.setArticleCount(Long.decode(count));
												}

												dataset.setArticleNumber(Integer.valueOf(number));
												dataset.setArticleName(name);
												dataset.setArticleVersion(version);

												if (StringUtils.trimToNull(displayname) != null)
													dataset.setArticleDisplayname(displayname);

												dataset.setArticleType(type);

												if (pricePerUnit != null)
												{
													dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, pricePerUnit));
												}

												addStandardAction(search, number, plunumber, openprice, withfax, weight, dataset);

												dataset.setArticlePriority(priority.intValue());

												setColorCode(color, dataset);

												dataset.setArticlePlunumber(Integer.valueOf(number));
												addMecCodes(appctx, number, mecNumber, mecName, dataset);

												setOpenpriceWithfaxWeight(openprice, withfax, weight, dataset);

												// Sent when the current quantity is at or below the
												// notification level, as in getSectionArticle; here
												// both quantities must be non-null Longs.
												if (quantitycontrolactive && currentquantity.compareTo(notificationquantity) != 1)
												{
													dataset.setArticleQuantity(MathImpl.getInstance().convert(appctx, Long.valueOf(currentquantity.longValue())));
												}

												if (articles.get(i).size() == 21)
												{
													dataset.setMecgroupNumber(Integer.valueOf((String) articles.get(i).get(index++)));
													dataset.setMecgroupName((String) articles.get(i).get(index++));
													dataset.setMecNumber(Integer.parseInt((String) articles.get(i).get(index++)));
													dataset.setMecName((String) articles.get(i).get(index++));

													index++;

												}

											}
										}
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("waiter")))
									{
										Section waiter = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search, "");
										document.getSection().add(waiter);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("financecat")))
									{
										Section financecat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search, "");
										document.getSection().add(financecat);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("finance")))
									{
										Section finance = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.finance, search, "finance");
										document.getSection().add(finance);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("pricelevel")))
									{
										Section pricelevel = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search, "");
										document.getSection().add(pricelevel);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("sortorder")))
									{
										Section sortorder = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search, "");
										document.getSection().add(sortorder);
										lastResult.setAction(Actions.SHOW);
									}
									else if (command.getParams().get("coursecompilation") != null)
									{
										// Prepared sections that the handler passed in the params
										// are added unchanged.
										document.getSection().addAll((List<Section>) command.getParams().get("coursecompilation"));
									}
									else if (command.getParams().get("plu.list") != null)
									{
										document.getSection().add((Section) command.getParams().get("plu.list"));
									}
									else if (session.getTable() != null)
									{
										// previousid defaults to 0 when the handler left none; it
										// marks the booking after which changes are listed.
										long previousid = (command.getParams().get("previousid") != null) ? ((Long) command.getParams().get("previousid")) : 0;

										// A normal table without a table.details request gets
										// either a full refresh, when update is present, or the
										// details from previousid onward.
										if (!"*".equals(session.getTable().getTableNumber()) && command.getParams().get("table.details") == null)
										{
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
												List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
														true, previousid);
												document.getSection().addAll(tableDetailsSectionById);
											}
										}
										else
										{
											// This branch serves the "*" table or a table.details
											// request. With previousid above 1, the bookings up to
											// previousid are sent first. The second section is a
											// delta unless previousid is 0 or -1. For example,
											// previousid 5 gives a "table.details" section
											// covering 0 to 5 followed by a "table.details.delta"
											// section from 5 on. previousid 0 gives a single
											// "table.details" section that starts with an empty
											// dataset.
											if (command.getParams().get("table.details") != null && previousid > 1)
											{
												Section tableDetails = FACTORY.createSection("table.details");
												document.getSection().addAll(bm.getTableDetailsSection(appctx, session, session.getTable(), true, 0, previousid,
														tableDetails, true, true));
											}
											String sectionName = (previousid != -1 && previousid != 0) ? "table.details.delta" : "table.details";
											Section sectionTableDetails = FACTORY.createSection(sectionName);
											if (previousid == 0)
											{
												sectionTableDetails.getDataset().add(FACTORY.createDataset());
											}
											document.getSection().addAll(bm.getTableDetailsSection(appctx, session, session.getTable(), true, previousid,
													Long.MAX_VALUE, sectionTableDetails, previousid == -1, true));
										}
									}
								}
								else
								{
									if ("Y".equals(command.getParams().get("article")))
									{
										Section article = getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "article.list");
										document.getSection().add(article);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("search tender")))
									{
										Section tender = getSectionArticle(appctx, (List<List<Object>>) lastResult.getParams()[1], search, "tender.list");
										document.getSection().add(tender);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("mec")))
									{
										Section mec = getSectionMec((List<List<Object>>) lastResult.getParams()[1], search);
										document.getSection().add(mec);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("mecgroup")))
									{
										Section mecgroup = getSectionMecGroup((List<List<Object>>) lastResult.getParams()[1], search);
										document.getSection().add(mecgroup);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("cat")))
									{
										Section cat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.cat, search, "plu cat");
										document.getSection().add(cat);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("detailcat")))
									{
										Section detailcat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.detailcat, search,
												"plu detailcat");
										document.getSection().add(detailcat);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("grosscat")))
									{
										Section grosscat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.grosscat, search,
												"plu grosscat");
										document.getSection().add(grosscat);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("waiter")))
									{
										Section waiter = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.waiter, search,
												"plu waiter");
										document.getSection().add(waiter);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("financecat")))
									{
										Section financecat = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.financecat, search,
												"plu financecat");
										document.getSection().add(financecat);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("finance")))
									{
										Section finance = getSectionFinance((List<List<Object>>) lastResult.getParams()[1], search);
										document.getSection().add(finance);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("pricelevel")))
									{
										Section pricelevel = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.pricelevel, search,
												"plu pricelevel");
										document.getSection().add(pricelevel);
										lastResult.setAction(Actions.SHOW);
									}
									else if ("Y".equals(command.getParams().get("sortorder")))
									{
										Section sortorder = getSectionNumberNameActive((List<List<Object>>) lastResult.getParams()[1], Type.sortorder, search,
												"plu sortorder");
										document.getSection().add(sortorder);
										lastResult.setAction(Actions.SHOW);
									}
									else if (command.getParams().get("coursecompilation") != null)
									{
										// The context may hold a command count for this request.
										// When more than one command ran, the table details from
										// previousid are sent before the course compilation.
										int nbrOfCommands = (appctx.getObject("commands") != null) ? ((Integer) appctx.getObject("commands")).intValue() : 1;
										if (nbrOfCommands > 1)
										{
											long previousid = (command.getParams().get("previousid") != null) ? ((Long) command.getParams().get("previousid")) : 0;
											document.getSection().addAll(bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(), true, previousid));
										}

										// the course compilation is only sent when no tender list is part of the document
										boolean foundTenderList = false;
										// The scan covers every section already in the document,
										// including those added earlier in this call; any section
										// whose name contains tender.list suppresses the course
										// compilation.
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

							case CANCEL: // cancel of menulist
								// A cancellation reason section prepared by the handler takes
								// precedence over every table refresh.
								if (command.getParams().get("cancellationreasons") != null)
								{
									// generate cancellation reason section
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
											long previousid = (command.getParams().get("previousid") != null) ? ((Long) command.getParams().get("previousid"))
													: 0;

											// The "*" table is always sent in full from -1. Other
											// tables get cancel details from previousid, and an
											// immediate cancel adds a full refresh after them.
											if ("*".equals(session.getTable().getTableNumber()))
											{
												// is (*) table so we get all information from the start

												List<Section> tableDetailsSection = bm.getTableDetailsSection(appctx, session, session.getTable(), true, -1,
														Long.MAX_VALUE, FACTORY.createSection("table.details"), true, false);
												document.getSection().addAll(tableDetailsSection);
											}
											else if (command.getParams().get("cancelimmidate") != null)
											{
												List<Section> tableDetailsSectionCancelById = bm.getTableDetailsSectionCancelById(appctx, session, session
														.getTable().getId(), true, previousid, true);
												document.getSection().addAll(tableDetailsSectionCancelById);

												List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
												if (null != tableRefreshSection)
												{
													document.getSection().addAll(tableRefreshSection);
												}
											}
											else
											{
												List<Section> tableDetailsSectionCancelById = bm.getTableDetailsSectionCancelById(appctx, session, session
														.getTable().getId(), true, previousid, false);
												document.getSection().addAll(tableDetailsSectionCancelById);
											}
										}
									}
								}

								break;
						}
						break;

					case FINANCE:
						{
							Command newCommand = command;
							// Repeats the rewrite from interpret for id "26". It also stores
							// previousid as the id of the second-to-last booking, or -1 when there
							// are fewer than two; bookings with ids 10, 11 and 12 give 11. Both
							// ternary branches promote to long, so the stored value is a Long,
							// which the CLOSE branch casts back.
							if (command.getId() != null && "26".equals(command.getId().trim()))
							{
								Map<String, Object> params = new Hashtable<String, Object>();
								params.put("subtotal", "");

								newCommand = CommandFactory.getInstance().getCommand(Actions.CLOSE, Subjects.FINANCE, null, params);
								TableData[] tabledata = session.getTable().getData(appctx);
								newCommand.getParams().put("previousid", (tabledata != null && tabledata.length > 1) ? tabledata[tabledata.length - 2].getId() : -1);
							}
							switch (newCommand.getAction())
							{
								case OPEN:
									if (newCommand.getId() == null || StringUtils.trimToNull(newCommand.getId()) == null)
									{
										// show financeTypeDetails
										List<?> financetypes = (List<?>) lastResult.getParams()[1];
										// The dialog variant applies only when param 2 is the
										// Boolean.TRUE instance itself; otherwise the section is
										// renamed financetype.list.
										boolean isDialog = lastResult.getParams().length >= 3 && lastResult.getParams()[2] != null
												&& lastResult.getParams()[2] == Boolean.TRUE;

										Section financetypeList = FACTORY.createSection("financetype.list.dialog");
										if (!isDialog)
											financetypeList.setName("financetype.list");
										document.getSection().add(financetypeList);

										if (financetypes != null)
										{

											for (int i = 0; i < financetypes.size(); i++)
											{

												// Each finance type entry is an Object array:
												// position 0 is skipped, then come name, number,
												// amount, account id and an additional-info flag.
												int index = 0;

												index++;
												String name = (String) ((Object[]) financetypes.get(i))[index++];
												int number = (Integer) ((Object[]) financetypes.get(i))[index++];

												Dataset dataset = FACTORY.createDataset();
												financetypeList.getDataset().add(dataset);

												dataset.setType("financetype");
												dataset.setFinancetypeNumber(Integer.valueOf(number));
												dataset.setFinancetypeName(name);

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
												// The id counts as required whenever a service
												// provider exists for the type.
												dataset.setFinancetypeIdrequired(sp != null);

												// "--" marks a missing amount or account id. Take
												// type 3 with amount and account both "--", open
												// amounts allowed, a provider that is neither ElPay
												// nor a Voucher, and addinfo "true": the action is
												// "finance 3 #AMOUNT #ID #FAX;". With amount "5" it
												// is "finance 3 AMOUNT 5 #ID #FAX;".
												dataset.setAction(FACTORY.createAction("finance " + String.valueOf(number) + ((!"--".equals(amount)) ? " AMOUNT "
														+ amount : ((financeType.isOpenAmountAllowed()) ? " #AMOUNT" : "")) + ((!"--".equals(accountid)) ? " ID "
														+ accountid : (sp == null || sp instanceof ElPay) ? "" : " #ID") + (("true".equals(addinfo)) ? " #FAX" : "")
														+ ((sp instanceof Voucher) ? " #CODE" : "") + ";"));
											}
										}

									}
									else if (session.getTable() != null)
									{
										// generate slip
										List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
												true, -1);
										document.getSection().addAll(tableDetailsSectionById);

										// The command id is parsed as the finance type number for
										// the bill selection; a non-numeric id throws here.
										Section billListAsJSON = getBillList(appctx, session, new Integer(newCommand.getId()));
										if (null != billListAsJSON)
										{
											document.getSection().add(billListAsJSON);
										}

										// With a Voucher parameter an empty financetype.list
										// section is added as well.
										if (newCommand.getParams().containsKey("Voucher"))
										{
											document.getSection().add(FACTORY.createSection("financetype.list"));
										}
									}
									break;

								case CLOSE:
									if (session.getTable() != null)
									{
										// previousid comes from the command after the "26" rewrite,
										// defaulting to -1, which means all bookings.
										long previousid = (newCommand.getParams().get("previousid") != null) ? ((Long) newCommand.getParams().get("previousid")) : -1;
										List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
												true, previousid);
										document.getSection().addAll(tableDetailsSectionById);
										int size = document.getSection().size();

										// subtotalid is read from the original command, not the
										// rewritten one. Its booking is added as a subtotal
										// dataset to both the last and the first section of the
										// document, with a separate dataset built for each.
										if (command.getParams().containsKey("subtotalid") && size > 0)
										{
											long subtotalid = ((Long) command.getParams().get("subtotalid")).longValue();
											TableData t = TableDataDao.getInstance().read(appctx, subtotalid);
											(document.getSection().get(size - 1)).getDataset().add(createSubtotalDs(appctx, t));
											(document.getSection().get(0)).getDataset().add(createSubtotalDs(appctx, t));
										}

									}

									break;
							}
						}

						break;

					case BILL:
						switch (command.getAction())
						{
							case PRINT:
								// Without an id, the bill selection section the handler left in
								// param 1 is sent.
								if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null)
								{
									// generate bill selection
									document.getSection().add((Section) resultList.get(resultList.size() - 1).getParams()[1]);
								}
								break;

						}
						break;

					case ROOM:
						switch (command.getAction())
						{
							case OPEN:
								if (command.getId() != null && StringUtils.trimToNull(command.getId()) != null)
								{
									if (session.getTable() != null && !session.isBlocked())
									{
										List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
												true, -1);
										document.getSection().addAll(tableDetailsSectionById);
									}
								}
								// Param 0 selects the list by its exact runtime class. Device
								// arrays give hotel interfaces, string arrays give rooms of the
								// interface number in param 1, and guest arrays give guests. An
								// array declared with a subclass element type matches none of
								// these.
								if (lastResult.getParams().length > 0)
								{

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

											// Each action narrows the room command one step
											// further: interface 4 gives "room hotel 4;", a room
											// adds its quoted name, and a guest adds the quoted
											// room and reservation number.
											dataset.setAction(FACTORY.createAction("room hotel " + number + ";"));

										}
									}
									else if (list.getClass() == String[].class)
									{

										Section roomList = FACTORY.createSection("room.list");
										document.getSection().add(roomList);

										String[] rooms = (String[]) list;
										int hinumber = ((Integer) lastResult.getParams()[1]).intValue();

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
										// Guest ids are positions in this list, starting at 1, not
										// stored identifiers.
										int id = 1;
										for (Guest g : guests)
										{
											Dataset dataset = FACTORY.createDataset();
											guestList.getDataset().add(dataset);

											dataset.setType("guest");
											dataset.setGuestId(Integer.valueOf(id++));
											dataset.setGuestRoom(Integer.valueOf(g.getRoom()));
											dataset.setGuestNumber(Integer.valueOf(g.getReservationnumber()));
											dataset.setGuestName(g.getGuestname());

											dataset.setAction(FACTORY.createAction("room hotel " + g.getPeripheraledevice().getNumber() + " \"" + g.getRoom()
													+ "\" \"" + g.getReservationnumber() + "\";"));

										}
									}
								}
								else
								{
									if (session.getTable() != null)
									{
										List<Section> tableDetailsSectionById = bm.getTableDetailsSectionById(appctx, session, session.getTable().getId(),
												true, -1);
										document.getSection().addAll(tableDetailsSectionById);
									}
								}
								break;

						}
						break;

					case FUNCTION:
						String funcNbr = "";
						try
						{
							// The function number comes from param 0 of the last result. When it
							// is missing, the text stays empty and matches none of the cases
							// below.
							funcNbr = (String) resultList.get(resultList.size() - 1).getParams()[0];
						}
						catch (Exception exc)
						{
							exc.printStackTrace();
						}
						// func by list:
						if ("0".equals(funcNbr) || "test".equals(funcNbr) || "160".equals(funcNbr) || "161".equals(funcNbr) || "162".equals(funcNbr)
								|| "163".equals(funcNbr) || "164".equals(funcNbr) || "165".equals(funcNbr) || "166".equals(funcNbr) || "167".equals(funcNbr)
								|| "168".equals(funcNbr) || "169".equals(funcNbr) || "170".equals(funcNbr) || "171".equals(funcNbr) || "172".equals(funcNbr)
								|| "173".equals(funcNbr) || "174".equals(funcNbr) || "175".equals(funcNbr) || "176".equals(funcNbr) || "177".equals(funcNbr)
								|| "178".equals(funcNbr) || "179".equals(funcNbr) || "180".equals(funcNbr) || "181".equals(funcNbr) || "182".equals(funcNbr)
								|| "183".equals(funcNbr) || "184".equals(funcNbr) || "185".equals(funcNbr) || "186".equals(funcNbr) || "187".equals(funcNbr)
								|| "188".equals(funcNbr) || "189".equals(funcNbr) || "190".equals(funcNbr) || "191".equals(funcNbr) || "192".equals(funcNbr)
								|| "193".equals(funcNbr) || "194".equals(funcNbr) || "195".equals(funcNbr) || "196".equals(funcNbr) || "197".equals(funcNbr)
								|| "198".equals(funcNbr) || "199".equals(funcNbr) || "81".equals(funcNbr) || "21".equals(funcNbr) || "22".equals(funcNbr)
								|| "23".equals(funcNbr) || "24".equals(funcNbr) || "25".equals(funcNbr) || "26".equals(funcNbr) || "27".equals(funcNbr)
								|| "28".equals(funcNbr) || "70".equals(funcNbr) || "71".equals(funcNbr) || "201".equals(funcNbr) || "202".equals(funcNbr)
								|| "209".equals(funcNbr) || "210".equals(funcNbr) || "211".equals(funcNbr) || "2111".equals(funcNbr) || "212".equals(funcNbr)
								|| "213".equals(funcNbr) || "214".equals(funcNbr) || "215".equals(funcNbr) || "601".equals(funcNbr) || "602".equals(funcNbr)
								|| "605".equals(funcNbr) || "606".equals(funcNbr) || "610".equals(funcNbr) || "611".equals(funcNbr) || "612".equals(funcNbr)
								|| "613".equals(funcNbr) || "614".equals(funcNbr) || "615".equals(funcNbr) || "617".equals(funcNbr) || "700".equals(funcNbr)
								|| "701".equals(funcNbr) || "702".equals(funcNbr) || "703".equals(funcNbr) || "850".equals(funcNbr) || "851".equals(funcNbr)
								|| "852".equals(funcNbr) || "853".equals(funcNbr) || "854".equals(funcNbr) || "855".equals(funcNbr) || "856".equals(funcNbr)
								|| "857".equals(funcNbr) || "858".equals(funcNbr) || "859".equals(funcNbr) || "801".equals(funcNbr) || "900".equals(funcNbr)
								|| "904".equals(funcNbr) || "905".equals(funcNbr) || "31".equals(funcNbr) || "32".equals(funcNbr) || "33".equals(funcNbr)
								|| "34".equals(funcNbr) || "35".equals(funcNbr) || "501".equals(funcNbr) || "502".equals(funcNbr) || "503".equals(funcNbr)
								|| "504".equals(funcNbr) || "301".equals(funcNbr) || "302".equals(funcNbr))
						{

							// For the listed functions, whatever section or list of sections the
							// handler left in param 2 is sent.
							addResultListSections(resultList, document, 2);

						}
						// func that refresh the table after cmd execution
						else if ("400".equals(funcNbr))
						{
							// Functions 400 and 300 fall back to a full refresh only when param 2
							// is absent, or when no section from a list in it was added. A param
							// that is neither a Section nor a List counts as added and suppresses
							// the refresh.
							if (!addResultListSections(resultList, document, 2))
							{
								List<Section> refreshSections = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
								if (null != refreshSections)
									document.getSection().addAll(refreshSections);
							}
						}

						else if ("300".equals(funcNbr))
						{
							if (!addResultListSections(resultList, document, 2))
							{
								List<Section> tableRefreshSection = bm.getTableRefreshSection(appctx, session, RefreshSectionType.ALL);
								if (null != tableRefreshSection)
								{
									document.getSection().addAll(tableRefreshSection);
								}
							}
						}

						// an initialize also shows the floating guest check while charging overlaps
						if (command.getAction() == Actions.INITIALIZE && session.isOverlappingCharging())
						{
							// Runs for any function number, whenever the command's action is
							// INITIALIZE and charging overlaps.
							FloatingGuestCheckNumber fgc = session.getFGC(appctx);
							document.getSection().addAll(bm.getTableDetailsSectionByNumber(appctx, session, ",", Integer.valueOf(fgc.getId()), true, -1L));
						}

						break;
				}

			}
			else if (lastResult.getCode() == Code.NOT_ALLOWED)
			{

				if (command.getSubject() == Subjects.TABLE)
				{
					// A refused split can still show the split window when the handler requested
					// it, using the same id and table-number rules as a successful split.
					if (command.getAction() == Actions.SPLIT && command.getParams().containsKey("SHOWSPLITWINDOW"))
					{
						String splitableids = session.getSplitTableIds();
						if (splitableids != null)
						{
							// if there is more than one new empty table
							String[] ids = splitableids.split(",");
							for (int i = 0; i < ids.length; i++)
							{
								long tableid = Long.parseLong(ids[i]);
								document.getSection().addAll(bm.getTableSplitSectionById(appctx, session, tableid, true, (i == 0)));
							}
						}
						else
						{
							// if splittable command with table is entered, show the table list for splittab (selection)
							if (command.getId() != null)
							{
								List<Section> tableSplitSection = bm.getTableSplitSectionByNumber(appctx, session, command.getId(), session.getFGC(appctx).getId(),
										true, true);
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
					if (command.getAction() == Actions.OPEN)
					{
						// Show Function List
						if (command.getParams().containsKey("SHOWFUNCLIST"))
						{
							// The function list section is taken from param 0 of the last result.
							if (resultList.get(resultList.size() - 1).getParams().length >= 1)
							{
								Section funclist = (Section) resultList.get(resultList.size() - 1).getParams()[0];
								document.getSection().add(funclist);
							}

						}
					}
				}
			}

		}
		else
		{
			// no session
			if (command.getSubject() != null)
				switch (command.getSubject())
				{
					case INTERFACE:
						// Without a session, an interface command whose last result has at least
						// three params gets a section holding param 0 as text.
						if (resultList.get(resultList.size() - 1).getParams().length >= 3)
						{
							Section interfaceSection = FACTORY.createSection("interface");
							document.getSection().add(interfaceSection);

							Dataset dataset = FACTORY.createDataset();
							interfaceSection.getDataset().add(dataset);

							dataset.setInterface((String) resultList.get(resultList.size() - 1).getParams()[0]);

						}
						break;
				}

		}
		// These additions run for every outcome, with or without a session. Replication sends the
		// section found in param 1.
		if (command.getSubject() == Subjects.REPLICATION && resultList.get(resultList.size() - 1).getParams().length >= 2)
		{
			document.getSection().add((Section) resultList.get(resultList.size() - 1).getParams()[1]);
		}
		if (command.getSubject() == Subjects.ARTICLE)
		{
			// Show Function List
			if (command.getParams().containsKey("SHOWFUNCLIST"))
			{
				if (resultList.get(resultList.size() - 1).getParams().length >= 1)
				{
					Section funclist = (Section) resultList.get(resultList.size() - 1).getParams()[0];
					document.getSection().add(funclist);
				}
			}

			// Show GuestNumberSection?
			if (session != null && session.getTable() != null)
			{
				// The guest number prompt is sent only when guest numbers are mandatory, the table
				// is not a split, its number is neither "." nor "*", and its adults, kids and
				// infants are all still 0.
				if (session.isGuestNumber4Tablemandatory() && session.getTable().getSplitId() == null
					// AND no restaurant table , no takeaway
						&& !session.getTable().getTableNumber().equalsIgnoreCase(".") && !session.getTable().getTableNumber().equalsIgnoreCase("*"))
				{
					// AND guestnumbers not already set = 0
					if (session.getTable().getNumberOfAdults() == 0 && session.getTable().getNumberOfInfants() == 0 && session.getTable().getNumberOfKids() == 0)
					{
						document.getSection().add(GuestNumberHandler.getFunctionList(session.getTable().getTableNumber()));
					}
				}
			}
		}
	}

	/**
	 * Adds the section or the sections found at the given parameter index of the last result to the document
	 * 
	 * @param resultList
	 * @param document
	 * @param index
	 * @return false if the last result has no parameter at the index or no listed section was added
	 */
	private boolean addResultListSections(ResultList resultList, Document document, int index)
	{
		// For index 2 the last result needs at least three params, otherwise the method returns
		// false. A Section returns the result of the document's add. A List returns true if any of
		// its Section entries was added. Any other value, null included, returns true even though
		// nothing was added.
		if (resultList.get(resultList.size() - 1).getParams().length >= index + 1)
		{
			Object object = resultList.get(resultList.size() - 1).getParams()[index];
			if (object instanceof Section)
			{
				return document.getSection().add((Section) object);
			}
			else
			{
				if (object instanceof List<?>)
				{
					boolean addedNew = false;
					for (Object lo : (List<?>) object)
					{
						if (lo instanceof Section && document.getSection().add((Section) lo))
						{
							addedNew = true;
						}
					}
					return addedNew;
				}
				else
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Liste d'addition
	 */
	public Section getBillList(ApplicationContext appctx, AmadeusSession session, int ftypenumber)
	{
		// get selectionBill based on given financetype
		FinanceType ft = (FinanceType) FinanceTypeDao.getInstance().readByNumber(appctx, ftypenumber);
		// no ft or no configuration on ft
		if (null != ft && null != ft.getSelectionBill(appctx) && ft.getSelectionBill(appctx).length != 0)
		{

			// Reached only when the finance type exists and has a non-empty bill selection;
			// otherwise the method returns null and no bill list is sent.
			Section billList = FACTORY.createSection("bill.list");
			// no-print entry for a table without document and balance
			if (!MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
			{
				// The no-print entry needs RKSV to be inactive, the waiter role permission set to
				// "Y", and an open table with document number 0 and a balance of 0.
				if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_PRINT_0_ALLOWED.name())))
				{
					if (session.getTable() != null && session.getTable().getDocumentNumber() == 0
						// and no balance
							&& BookingManagerImpl.getInstance().getBalance(appctx, session.getTable()) == 0L)
					{
						Dataset dataset = FACTORY.createDataset();
						billList.getDataset().add(dataset);
						dataset.setType("bill");
						dataset.setBillNumber(Integer.valueOf(0));
						dataset.setBillName("Kein Druck");
						dataset.setAction(FACTORY.createAction("print 0;table;"));
					}
				}
			}
			VirtualDocument[] docselection = ft.getSelectionBill(appctx);
			// BILL_MAP is read as alternating bill numbers and document numbers, so "1,10,2,20"
			// maps bill 1 to document 10 and bill 2 to document 20.
			String map = session.getParameter(ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());

			// the map holds pairs of bill number and document number
			if (StringUtils.trimToNull(map) != null)
			{
				String[] entries = map.split(",");
				for (int i = 0; i < entries.length; i += 2)
				{
					try
					{
						String billNbr = entries[i];
						// A non-numeric document number makes Integer.valueOf throw, and the catch
						// below skips that pair.
						int nubmer = Integer.valueOf(entries[i + 1]);
						// The first selected document with a non-zero id and the mapped number is
						// used. Its action prints that bill and returns to the table, for example
						// "print 1;table;".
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
					catch (NumberFormatException nfe)
					{
						// do not care about this
					}

				}
			}
			return billList;
		}
		// return null
		return null;
	}

	/**
	 * Builds a status section with one dataset. Session fields are added through addDataVars when
	 * a session exists, followed by the execution severity, code and message.
	 */
	public Section assembleStatusSection(ApplicationContext appctx, AmadeusSession session, String code, String message)
	{
		BookingManager bm = getBookingManager(appctx);
		// generate status section
		Section status = FACTORY.createSection("status");
		Dataset dataset = FACTORY.createDataset();
		status.getDataset().add(dataset);

		// add variables to status section
		if (session != null)
		{
			addDataVars(appctx, session, bm, dataset);
		}

		String valueExecutionSeverity = "I";
		if (code.startsWith("8"))
		{
			valueExecutionSeverity = "F";
		}
		else if (code.startsWith("5"))
		{
			valueExecutionSeverity = "W";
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
	 * Fills the status dataset from the session: organization and business date, situation, site,
	 * price level, terminal, waiter, table or archived table, profile and seller mec code, each
	 * only when present.
	 */
	private void addDataVars(ApplicationContext appctx, AmadeusSession session, BookingManager bm, Dataset dataset)
	{
		// Business dates use the date format configured in master data for this context.
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		// Organization
		dataset.setOrganizationNumber(Integer.valueOf(session.getOrganization().getNumber()));
		dataset.setOrganizationName(session.getOrganization().getName());
		dataset.setOrganizationBusinessdate(sdf.format(appctx.getOrganization().getBusinessDate()));

		// Situation
		if (session.getOverrideSite() != null && session.getStandardSite() != null && session.getOverrideSite().getId() != session.getStandardSite().getId())
		{
			// A situation is reported only when an override site exists and its id differs from
			// the standard site's.
			dataset.setSituationNumber(Integer.valueOf(session.getOverrideSite().getNumber()));
			dataset.setSituationName((session.getOverrideSite().getName() != null) ? session.getOverrideSite().getName() : "");
		}

		// Site
		if (session.getStandardSite() != null)
		{
			dataset.setSiteNumber(Integer.valueOf(session.getStandardSite().getNumber()));
			dataset.setSiteName((session.getSite().getName() != null) ? session.getStandardSite().getName() : "");
		}

		// Pricelevel
		int plNbr = session.getPriceLevel(appctx);
		// A price level of 0 or below is not reported, and a number with no stored price level is
		// skipped too.
		if (plNbr > 0)
		{
			PriceLevelObject plo = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, plNbr);
			if (plo != null)
			{
				dataset.setPricelevelNumber(Integer.valueOf(plo.getNumber()));
				dataset.setPricelevelName((session.getSite().getName() != null) ? plo.getName() : "");
			}
		}

		// Terminal
		Terminal terminal = session.getTerminal();
		if (terminal != null)
		{
			if (session.getTerminalAlias() != null)
			{
				// do not use real terminal but alias from DB
				terminal = session.getTerminalAlias();
				// With an alias, the alias number is shown unless the alias id is 0, in which case
				// the real terminal's number is used; the name always comes from the real
				// terminal.
				dataset.setTerminalNumber(Integer.valueOf((terminal.getId() != 0) ? terminal.getNumber() : session.getTerminal().getNumber()));
			}
			else
			{
				dataset.setTerminalNumber(terminal.getNumber());
			}
			dataset.setTerminalName((session.getTerminal().getName() != null) ? session.getTerminal().getName() : "");
			// determine terminal status
			String valueTerminalStatus = "blocked";
			// A transaction in progress reports blocked; without one, the status is open or close
			// according to the session.
			if (session.getTransactionId() == null)
			{
				valueTerminalStatus = (session.isTerminalOpen()) ? "open" : "close";
			}
			dataset.setTerminalStatus(valueTerminalStatus);
			// The tapster flag reflects the alias when one is set, because terminal was replaced
			// by the alias above.
			dataset.setTerminalTapster(terminal.isActive() ? "active" : "inactive");
		}

		// Waiter
		if (session.getWaiter() != null)
		{
			dataset.setWaiterNumber(Integer.valueOf(session.getWaiter().getNumber()));
			dataset.setWaiterName((session.getWaiter().getName() != null) ? session.getWaiter().getName() : "");
			// Masterwaiter
			if (session.getMasterWaiter() != null)
			{
				dataset.setMasterwaiterNumber(Integer.valueOf(session.getMasterWaiter().getNumber()));
				dataset.setMasterwaiterName((session.getMasterWaiter().getName() != null) ? session.getMasterWaiter().getName() : "");
			}
			// Team
			if (session.getWaiter().getTeam() != null)
			{
				dataset.setTeamNumber(Integer.valueOf(session.getWaiter().getTeam().getNumber()));
				dataset.setTeamName((session.getWaiter().getTeam().getName() != null) ? session.getWaiter().getTeam().getName() : "");
			}
		}

		// Table
		TableHeader table = session.getTable();
		if (table != null)
		{
			// The table is reloaded from the database before any value is read, so balance and
			// counts reflect the latest bookings.
			table.getDataFromDB(appctx);
		}

		if (table != null)
		{

			dataset.setTableNumber(table.getTableNumber());
			String description = table.getDescription();
			if (StringUtils.trimToNull(description) != null)
			{
				// \R matches any line break sequence, so CRLF, LF and CR are all removed from the
				// memo.
				description = description.replaceAll("\\R", "");// remove all line breaks from Memo
				dataset.setTableDescription(description);
			}

			// table balance
			dataset.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getBalance(appctx, table))));

			// table sales
			dataset.setTableSales(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getSalesSum(appctx, table))));

			// pagernumber
			if (table.getPagerNumber() != null)
			{
				dataset.setPagerNumber(table.getPagerNumber().intValue());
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

			// documentnumber
			if (table.getDocumentNumber() != 0)
				dataset.setDocumentNumber(table.getDocumentNumber());

		}
		else if (session.getTableArchive() != null)
		{
			// archive table
			dataset.setTableNumber(session.getTableArchive().getTableNumber());
			// Without an open table, the archived table is reported the same way, except that its
			// description keeps its line breaks.
			if (StringUtils.trimToNull(session.getTableArchive().getDescription()) != null)
			{
				dataset.setTableDescription(session.getTableArchive().getDescription());
			}
			// table.balance
			dataset.setTableBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getBalance(appctx, session.getTableArchive()))));
			dataset.setTableSales(MathImpl.getInstance().convert(appctx, Long.valueOf(bm.getSalesSum(appctx, session.getTableArchive()))));
			// pagernumber
			if (session.getTableArchive().getPagerNumber() != null)
			{
				dataset.setPagerNumber(session.getTableArchive().getPagerNumber().intValue());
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

			// documentnumber
			if (session.getTableArchive().getDocumentNumber() != 0)
				dataset.setDocumentNumber(session.getTableArchive().getDocumentNumber());
		}

		// Profile
		if (session.getOverrideProfile() != null)
		{
			// Overrideprofile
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
			// Without an override profile, the first profile found on the table, the terminal
			// alias, the waiter or the terminal is shown, in that order; when none has one, both
			// fields stay null.
			Integer profileNumber = null;
			String profileName = null;

			// search profile (in order) on table, terminal alias, waiter, terminal
			if (session.getTableProfile() != null)
			{
				profileNumber = Integer.valueOf(session.getTableProfile().getNumber());
				profileName = session.getTableProfile().getName();
			}
			else if (session.getTerminalAlias() != null && session.getTerminalAlias().getProfile() != null)
			{
				profileNumber = Integer.valueOf(session.getTerminalAlias().getProfile().getNumber());
				profileName = session.getTerminalAlias().getProfile().getName();
			}
			else if (session.getWaiter() != null && session.getWaiter().getProfile() != null)
			{
				profileNumber = Integer.valueOf(session.getWaiter().getProfile().getNumber());
				profileName = session.getWaiter().getProfile().getName();
			}
			else if (session.getTerminal() != null && session.getTerminal().getProfile() != null)
			{
				profileNumber = Integer.valueOf(session.getTerminal().getProfile().getNumber());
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

		if (StringUtils.trimToNull(session.getParameter(ParameterDefinition.CommonStuff.SELLER_MEC.name())) != null)
		{
			Integer mec = null;
			try
			{
				// A non-numeric SELLER_MEC value is ignored, and a number with no stored mec code
				// sets nothing.
				mec = Integer.valueOf(session.getParameter(ParameterDefinition.CommonStuff.SELLER_MEC.name()));
			}
			catch (Exception e)
			{
			}
			if (mec != null)
			{
				MecCode mc = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, mec);
				if (mc != null)
				{
					dataset.setSellerMecNumber(mc.getNumber());
					dataset.setSellerMecName(mc.getName());
				}
			}
		}
	}

	/**
	 * Returns the main booking first and then each referenced booking, one dataset each, in the
	 * order given by getRefTableData.
	 */
	private Collection<? extends Dataset> getMonitor(ApplicationContext appctx, AmadeusSession session, TableDataRefImpl tdref)
	{
		Collection<Dataset> datasets = new ArrayList<Dataset>();
		// main
		datasets.add(getMonitor(appctx, session, tdref.getMainTableData()));
		// ref
		for (TableData reftd : tdref.getRefTableData())
		{
			datasets.add(getMonitor(appctx, session, reftd));
		}
		return datasets;
	}

	/**
	 * Flattens one booking into a monitor dataset: table header, article, price, timing, grouping
	 * and finance fields, plus the monitor that shows the booking. The booking needs an article, a
	 * menu card, a situation and non-null amount and balance, since these are used unchecked.
	 */
	private Dataset getMonitor(ApplicationContext appctx, AmadeusSession session, TableData td)
	{
		Dataset dataset = FACTORY.createDataset();
		// Times are formatted as "yyyy-MM-dd'T'HH:mm:ss" before they are turned into XML calendars.
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String tablenumber = (td.getTableHeader() != null) ? td.getTableHeader().getTableNumber() : null;
		Integer fgcnumber = (td.getTableHeader() != null && td.getTableHeader().getFloatingGuestCheckNumber() != null) ? td.getTableHeader()
				.getFloatingGuestCheckNumber().getNumber() : null;
		String fgcname = (td.getTableHeader() != null && td.getTableHeader().getFloatingGuestCheckNumber() != null) ? td.getTableHeader()
				.getFloatingGuestCheckNumber().getName() : null;
		Integer docnumber = (td.getTableHeader() != null) ? Integer.valueOf(td.getTableHeader().getDocumentNumber()) : null;
		Integer waiternumber = (td.getTableHeader() != null && td.getTableHeader().getWaiter() != null) ? Integer.valueOf(td.getTableHeader().getWaiter()
				.getNumber()) : null;
		String waitername = (td.getTableHeader() != null && td.getTableHeader().getWaiter() != null) ? td.getTableHeader().getWaiter().getName() : null;
		Integer waiterteamnumber = (td.getTableHeader() != null && td.getTableHeader().getWaiterTeam() != null) ? Integer.valueOf(td.getTableHeader()
				.getWaiterTeam().getNumber()) : null;
		String waiterteamname = (td.getTableHeader() != null && td.getTableHeader().getWaiterTeam() != null) ? td.getTableHeader().getWaiterTeam().getName()
				: null;

		String debitortext = (td.getTableHeader() != null) ? td.getTableHeader().getDebitorText() : null;
		Integer pagernumber = (td.getTableHeader() != null) ? td.getTableHeader().getPagerNumber() : null;
		Integer debitornumber;
		try
		{
			// A missing debitor makes getNumber throw NullPointerException, which is caught to
			// leave the number null.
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
		Integer monitorid = session.getTerminal().getId(); // id
		Integer monitornumber = session.getTerminal().getNumber(); // number
		String monitorname = session.getTerminal().getName(); // name
		String monitormode = session.getTerminal().getMonitoringMode().toString(); // mode
		Integer parentmonitorid = (session.getTerminal().getParent() != null) ? Integer.valueOf(session.getTerminal().getParent().getId()) : null; // parent
		Integer parentmonitornumber = (session.getTerminal().getParent() != null) ? Integer.valueOf(session.getTerminal().getParent().getNumber()) : null; // no
		String parentmonitorname = (session.getTerminal().getParent() != null) ? session.getTerminal().getParent().getName() : null; // name
		String parentmonitormode = (session.getTerminal().getParent() != null) ? session.getTerminal().getParent().getMonitoringMode().toString() : null; // mode

		dataset.setType("article");
		dataset.setTableNumber(tablenumber);
		dataset.setFloatingguestcheckNumber(fgcnumber);
		dataset.setFloatingguestcheckName(fgcname);
		dataset.setDocumentNumber(docnumber);
		dataset.setTableId(tableid);
		dataset.setTableDataid(tabledataid);
		dataset.setTableEventnumber(eventnumber);
		dataset.setPagerNumber(pagernumber);

		if (null != this.dataTypeFactoryInstance)
		{
			if (bookdatetime != null)
			{
				// Times are sent only when the XML factory exists.
				dataset.setTableLastbookdatetime(this.dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(bookdatetime)));
			}
			if (monitordatetime != null)
			{
				dataset.setTableLastmonitordatetime(this.dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(monitordatetime)));
			}
			if (monitorstatedatetime != null)
			{
				dataset.setTableLastmonitorstatedatetime(this.dataTypeFactoryInstance.newXMLGregorianCalendar(dbformat.format(monitorstatedatetime)));
			}
		}
		dataset.setWaiterNumber(waiternumber);
		dataset.setWaiterName(waitername);
		if (waiterteamnumber != null)
		{
			dataset.setWaiterteamNumber(waiterteamnumber);
			dataset.setWaiterteamName(waiterteamname);
		}
		if (pagernumber != null)
		{
			dataset.setPagerNumber(pagernumber.intValue());
		}
		if (anzAdult != null)
		{
			dataset.setTableAdults(anzAdult.intValue());
		}
		if (anzKids != null)
		{
			dataset.setTableKids(anzKids.intValue());
		}
		if (anzinfants != null)
		{
			dataset.setTableInfants(anzinfants.intValue());
		}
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
				dataset.setTableDebitornumber(debitornumber.intValue());
		}
		// The type is set to article here and replaced by monitor before the method returns.
		dataset.setType("article");
		dataset.setArticleNumber(articlenumber);
		dataset.setArticleName(articlename);
		if (StringUtils.trimToNull(articlename1) != null)
			dataset.setArticleName1(articlename1);
		if (StringUtils.trimToNull(articlename2) != null)
			dataset.setArticleName2(articlename2);
		if (StringUtils.trimToNull(articlename3) != null)
			dataset.setArticleName3(articlename3);
		if (StringUtils.trimToNull(articlename4) != null)
			dataset.setArticleName4(articlename4);
		if (StringUtils.trimToNull(articlename5) != null)
			dataset.setArticleName5(articlename5);
		if (refid != null)
			dataset.setArticleRefid(refid);

		dataset.setArticlePrice(MathImpl.getInstance().convert(appctx, priceperunit));
		dataset.setArticleCount(count);
		dataset.setArticleAmount(MathImpl.getInstance().convert(appctx, Long.valueOf(amount.longValue())));
		dataset.setArticleBalance(MathImpl.getInstance().convert(appctx, Long.valueOf(balance.longValue())));
		if (monitoringstate != null)
			dataset.setArticleMonitoringstate(monitoringstate);
		if (printed)
			dataset.setArticlePrinted(true);
		if (printonhold)
			dataset.setArticlePrintonhold(true);
		dataset.setArticleSignature(signature);
		if (addinfo != null)
			dataset.setArticleAddinfo(addinfo);

		// find section for the given menucard / article
		SalesArticlePrice price = td.getArticle().getPriceWithFallback(session, td.getMenuCard().getId(), td.getSituation().getId());
		if (price != null)
		{
			dataset.setArticlePreparationtime(price.getPreparationTime());
			dataset.setArticleBondelay(price.getBonDelay());
			dataset.setArticleControllingtime(price.getControllingTime());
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

		// The terminal is named as the monitor when its id equals any of the ten bon master or
		// slave monitor ids. Otherwise its parent is named when the parent's id matches.
		// Integer.equals returns false for a null argument, so unset monitors never match.
		if (monitorid.equals(monitorBon1masterId) || monitorid.equals(monitorBon2masterId) || monitorid.equals(monitorBon3masterId)
				|| monitorid.equals(monitorBon4masterId) || monitorid.equals(monitorBon5masterId) || monitorid.equals(monitorBon1slaveId)
				|| monitorid.equals(monitorBon2slaveId) || monitorid.equals(monitorBon3slaveId) || monitorid.equals(monitorBon4slaveId)
				|| monitorid.equals(monitorBon5slaveId))
		{
			dataset.setMonitorNumber(monitornumber);
			dataset.setMonitorName(monitorname);
			dataset.setMonitorMode(monitormode);
		}
		else
		{
			if (parentmonitorid != null)
			{
				if (parentmonitorid.equals(monitorBon1masterId) || parentmonitorid.equals(monitorBon2masterId) || parentmonitorid.equals(monitorBon3masterId)
						|| parentmonitorid.equals(monitorBon4masterId) || parentmonitorid.equals(monitorBon5masterId) || parentmonitorid.equals(monitorBon1slaveId)
						|| parentmonitorid.equals(monitorBon2slaveId) || parentmonitorid.equals(monitorBon3slaveId) || parentmonitorid.equals(monitorBon4slaveId)
						|| parentmonitorid.equals(monitorBon5slaveId))
				{
					dataset.setMonitorNumber(parentmonitornumber);
					dataset.setMonitorName(parentmonitorname);
					dataset.setMonitorMode(parentmonitormode);
				}
			}
		}
		return dataset;
	}

	/**
	 * Uses the terminal of the command's device before the command is handled
	 */
	protected void handleTerminalRequest(ApplicationContext appctx, Command command, ResultList resultList)
	{

		// Nothing happens without a device id or for TERMINAL INITIALIZE. Otherwise a TERMINAL USE
		// command with the device id is run before the actual command.
		if (command.getDeviceId() != null
				&& (command.getSubject() != Subjects.TERMINAL || command.getAction() != Actions.INITIALIZE))
		{

			SimpleCommand termCmd = new SimpleCommand(Actions.USE, Subjects.TERMINAL, command.getDeviceId());

			Result[] terminalResults = TerminalCommandHandler.getInstance().handleCommand(appctx, termCmd);

			// A single INFO result counts as a quiet success and is not recorded. Any other
			// outcome, including several results, is appended for interpret to inspect.
			if (terminalResults.length != 1 || terminalResults[0].getSeverity() != Severity.INFO)
			{
				resultList.addAll(Arrays.asList(terminalResults));
			}
		}
	}

	/**
	 * ping
	 */
	protected Result handlePing(ApplicationContext appctx, Command command)
	{

		// A ping always succeeds, with id 0, and echoes the command's subject and action.
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		return result;
	}

	/**
	 * exit session
	 */
	protected Result handleCiao(ApplicationContext appctx, Command command)
	{
		// Returns the same success result as a ping, plus the OKAY code and its text in the
		// context locale.
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		result.setAmadeusCode(CodeDefinition.OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));

		return result;
	}

	/**
	 * Fetches an RSS feed over HTTP from an address that includes a random number and returns the
	 * extracted text as the param of a success result.
	 */
	protected Result handleJoke(ApplicationContext appctx, Command command)
	{
		try
		{
			// ask for a joke...

			URL url = new URL("http://witze.net/rss/" + new Random().nextInt(3112111) + "" + 11);
			URLConnection conn = url.openConnection();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb = new StringBuffer();

			String line;
			while ((line = rd.readLine()) != null)
			{
				sb.append(line);
			}
			rd.close();

			String rss = sb.toString();

			// The text between the last opening and the last closing description tag is used. Both
			// tags must be present, otherwise substring throws an unchecked exception that the
			// IOException catch does not handle.
			int startIndex = rss.lastIndexOf("<description>") + "<description>".length();
			int stopIndex = rss.lastIndexOf("</description>");

			// Encoded line-break markup in the text is turned into CRLF.
			String joke = StringUtils.trimToEmpty(rss.substring(startIndex, stopIndex)).replaceAll("&lt;br&gt;", "\r\n");

			Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
			result.setParams(joke);

			return result;

		}
		catch (IOException e)
		{
			// Any I/O failure returns null, so interpret adds no result for the joke.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ask for version
	 */
	protected Result handleVersion(ApplicationContext appctx, Command command)
	{

		// Answers with the same plain success result as a ping.
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		return result;
	}

	/**
	 * Status von Terminal / System
	 */
	protected Result handleStatus(ApplicationContext appctx, Command command)
	{
		// Returns the fixed OKAY success result without inspecting any terminal or system state.
		Result result = new SimpleResult("0", Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());

		result.setAmadeusCode(CodeDefinition.OKAY.toString());
		result.setAmadeusMessage(CodeDefinition.OKAY.getLongText(appctx.getLocale()));

		return result;
	}

	protected Result handleWaiterRequest(ApplicationContext appctx, Command command)
	{

		// Routes INITIALIZE and USE to their helpers; every other action yields null.
		switch (command.getAction())
		{
			case INITIALIZE:
				return initializeWaiter(appctx, command);

			case USE:
				return useWaiter(appctx, command);

			case UNKNOWN:
			default:
				return null;
		}

	}

	protected Result initializeWaiter(ApplicationContext appctx, Command command)
	{
		return null;
	}

	protected Result useWaiter(ApplicationContext appctx, Command command)
	{
		return null;
	}
}

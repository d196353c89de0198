package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.functions.GuestNumberHandler;
import amadeus.biz.interpreter.impl.functions.PagerStaffHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.Debitor;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.Vat;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.SplitJournalManager;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.dao.DebitorDao;
import amadeus.branch.dao.SiteDao;
import amadeus.branch.dao.VoucherLocalDao;
import amadeus.branch.dao.VoucherTransactionDao;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.TableRange;
import amadeus.branch.profiles.dao.OperationsProfileDao;
import amadeus.branch.teams.impl.WaiterTeamManagerImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.jaxb.model.Section;
import amadeus.licence.client.LicenceStatus;
import amadeus.tools.AmadeusEasyLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Single shared handler; every command reaches it through getInstance, so any per-request state
 * must stay in locals or the session, never in instance fields.
 */
public class TableCommandHandler implements CommandHandler {
	
	private static CommandHandler instance = new TableCommandHandler();
	
	/**
	 * Maps a table id to the outcome of a refused first split attempt: 0 when the table held no
	 * split-allowed article and the split was rejected, 1 when split-allowed articles were
	 * present. A later split of the same table reads this entry instead of re-evaluating. Being
	 * static, it is shared by all sessions and terminals.
	 */
	private static ConcurrentHashMap<Integer, Integer> fristsplit = new ConcurrentHashMap<Integer, Integer>();
	
	private TableCommandHandler() {
		
	}

	public static CommandHandler getInstance() {
		return instance;
	}
	
	/**
	 * Drops every remembered first-split outcome for all tables at once.
	 */
	public void removefirstsplit() {
		fristsplit.clear();
	}
	
	/* (non-Javadoc)
	 * @see amadeus.biz.interpreter.CommandHandler#handleCommand(amadeus.common.ApplicationContext, amadeus.biz.command.Command)
	 */
	public Result[] handleCommand(ApplicationContext appctx, Command command) {
		
		// Each action goes to exactly one handler; an action not listed here falls through to the
		// failure result below.
		switch (command.getAction()) {
		case OPEN:				return openTable(appctx, command);
		case NEXT:				return nextTable(appctx, command);	
		case SHOW:				return infoTable(appctx, command);
		case TAKEAWAY:			return setTakeaway(appctx, command);
		case SPLIT:				return splitTable(appctx, command);
		case ADDRESS:			return setAddress(appctx, command);
		case GET:				return refreshTable(appctx, command);
		case CLOSE:				return closeTables(appctx, command);
		}
		
		// Any unhandled action ends here and is reported as a failure with the command id as its
		// message argument.
		Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION,
										Actions.UNKNOWN);
		sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
		sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
		return new Result[] {sr};
	}
	
	/**
	 * Closes either every open table ("all") or the open tables matching the "tablename" parameter
	 * ("table"). Any other id leaves the table list null, so nothing is closed, yet the success
	 * result is still returned.
	 */
	private Result[] closeTables(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
												command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_CLOSE_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_CLOSE_OK.getLongText(appctx.getLocale(), new Object[] {}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if ((session != null) && (session.getWaiter() != null)) {
			// The waiter role must explicitly carry "Y"; a missing parameter counts as no
			// permission.
			if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.WR_CLOSETABLES_ALL_ALLOWED.name()))) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTALLOWED,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.FUNCTION_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.FUNCTION_NO_PERMISSION.getLongText(appctx.getLocale(), new Object[] {}));
				return new Result[] {result};
			}
			
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
			getBusinessService(appctx, "BookingManager");
			
			// The session waiter is switched per table below and restored to this value after the
			// loop.
			Waiter current = session.getWaiter();
			TableHeader[] tables = null;
			if ("all".equals(command.getId())) {
				tables = bm.getOpenTables(appctx);
			} else if ("table".equals(command.getId())) {
				String tablenumber = command.getParams().get("tablename").toString(); 			
				tables = bm.getOpenTables(appctx, tablenumber);
			}
			
			if (tables != null) {
				for (TableHeader table : tables) {
					// On a protected station the table is booked under its header waiter;
					// elsewhere under the waiter of the last booked line, falling back to the
					// header waiter for a table with no lines.
					if (session.isProtectedStation()) {
						session.setWaiter(table.getWaiter());
					} else {
						TableData[] data = table.getData(appctx);
						if (data.length > 0) {
							session.setWaiter(data[data.length-1].getWaiter());
						} else {
							session.setWaiter(table.getWaiter());
						}
					}

					((FinanceCommandHandler) FinanceCommandHandler.getInstance()).setTotal(appctx,
							session, table, null, null, false);
					appctx.getPersistencySession().save(table);
					appctx.getPersistencySession().flush();

					// The finalize call takes a list, so each table is wrapped alone to finalize
					// only this one.
					ArrayList<TableHeader> ftables = new ArrayList<TableHeader>();
					ftables.add(table);
					
					bm.finalizeBookingsOnlyOwnWaiter(appctx, session, ftables, true, false);
								
					// A missing or non-numeric "printer" parameter selects printer 0. The
					// parameter is read again for every table, with the same result each time.
					int printerNumber = 0;
					try {
						printerNumber = Integer.valueOf(command.getParams().get("printer").toString());
					} catch (Exception exc) {
						printerNumber = 0;
					}
					
							
					((BillCommandHandler) BillCommandHandler.getInstance()).print(appctx,
							session, table, null, printerNumber, true, command);
					
					// Saved and flushed a second time because printing can change the table after
					// the first save.
					appctx.getPersistencySession().save(table);
					appctx.getPersistencySession().flush();
				}
							
				// Restores the waiter who issued the command once all tables are handled.
				session.setWaiter(current);
			}
							
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_CLOSE_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_CLOSE_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {})); 
		}
		
		return new Result[] {sr};		
	}
	
	/**
	 * Reports whether the session still has a usable current table; nothing is reloaded here.
	 */
	private Result[] refreshTable(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
												command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_REFRESH_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_REFRESH_OK.getLongText(appctx.getLocale(), new Object[] {}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if ((session != null) && (session.getWaiter() != null)) {
			
			TableHeader table = session.getTable();

			if (((table != null)) && ((table == null) || (table.getDocumentNumber() == 0))) {
				return new Result[] {sr};
			} else {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.TABLE_REFRESH_TABLE_CLOSED.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_REFRESH_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[] {}));
				return new Result[] {sr};
			}
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_REFRESH_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_REFRESH_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
			return new Result[] {sr};
		}
		
	}

	/**
	 * Reprices the current table's unprinted article lines at the session's current price level,
	 * VAT level, site and menu card, as used when a table becomes takeaway. Printed lines and
	 * lines without an article keep their original price.
	 */
	private Result[] setTakeaway(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
												command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_TAKEAWAY_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_TAKEAWAY_OK.getLongText(appctx.getLocale(), new Object[] {}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if ((session != null) && (session.getWaiter() != null)) {
			
			TableHeader table = session.getTable();

			if (((table != null)) && ((table == null) || (table.getDocumentNumber() == 0))) {
			
				Site site = session.getSite();
				MenuCard menucard = session.getMenucard(appctx);
				int pricelevel = session.getPriceLevel(appctx);
				int vatlevel = session.getVatLevel();
				
				// Lines with an article id of 0 are skipped as well as lines without an article.
				for (TableData td : table.getData(appctx)) {
					if ((td.getArticle() != null) && (td.getArticle().getId() != 0) &&
							(!td.isPrinted())) {
						Long pricePerUnit = td.getArticle().
						getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), pricelevel);
						Vat vat = td.getArticle().
						getVatWithFallback(session, site.getId(), menucard.getId(), vatlevel);
						
						// The price level object is read once per repriced line; it is the same
						// for every line of this call.
						PriceLevelObject pl = (PriceLevelObject)PriceLevelDao.getInstance().readByNumber(appctx, pricelevel);
						td.setPriceLevel(pl);
						td.setPricePerUnit(pricePerUnit);
						// Balance is count times clearing factor times unit price; for example 2
						// pieces, factor 1, price 350 give 700, while a factor of -1 gives -700.
						td.setBalance(td.getCount() * td.getFinanceType().getClearingFactor() * pricePerUnit);
						td.setVat(vat);
					}
				}
			} else {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.TABLE_TAKEAWAY_TABLE_CLOSED.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_TAKEAWAY_TABLE_CLOSED.getLongText(appctx.getLocale(), new Object[] {}));
				return new Result[] {sr};
			}
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_TAKEAWAY_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_TAKEAWAY_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
			return new Result[] {sr};
		}
		
		
		return new Result[] {sr};
	}

	/**
	 * Stores a delivery address on the table. The id is either "delete", which leaves the text
	 * null, or the address itself in Base64.
	 */
	private Result[] setAddress(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
												command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_SETADDRESS_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_SETADDRESS_OK.getLongText(appctx.getLocale(), new Object[] {}));

		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		if ((session != null) && (session.getWaiter() != null)) {
			String text = null;
			if (! "delete".equalsIgnoreCase(command.getId())) {
				try {
					//In den AUF Zeichen wird die Adresse in BASE64 encodiert geliefert
					text = new String(Base64.decode(command.getId()), "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
			getBusinessService(appctx, "BookingManager");			
			
			// With an archived table the address goes to the archive row, and only when no address
			// text is stored there yet; an existing address is never overwritten and yields
			// NOT_ALLOWED.
			if (session.getTableArchive() != null) {
				// Und Adresse nicht Ÿberschrieben wird
				if (StringUtils.trimToNull(session.getTableArchive().getDebitorText()) == null) {
					 // The in-memory archive object is updated after the SQL update so the session
					 // matches the stored row.
					 appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaderArchive SET " +
							" debitor_text = "+(text == null ? "NULL" : "'"+StringEscapeUtils.escapeSql(text)+"'")+" WHERE organization_id = "+ appctx.getOrganizationId() +
							" AND tableheaderarchive_id = "+ session.getTableArchive().getTableHeaderArchiveId()+";");
					 session.getTableArchive().setDebitorText(text);
				} else {
					// wird Ÿberschrieben - Fehlertext
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
							command.getSubject(), command.getAction());
					sr.setAmadeusCode(CodeDefinition.TABLE_SETADDRESS_NOT_ALLOWED.toString());
					sr.setAmadeusMessage(CodeDefinition.TABLE_SETADDRESS_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {})); 
				}
			} else {
				if (session.getTable() == null) {
					if ((session.getTable() == null) || (session.getTable().getDocumentNumber() <= 0) ||
							StringUtils.trimToNull(session.getTable().getDebitorText()) == null) {
						//checke ob table mit der tablenumber
						TableHeader table = null;
						// Searches upward from table "1" for the first number that has no table or
						// whose table is no longer open (document number not 0), then opens that
						// number.
						int index = 1;
						String tablestr;
						do {
							tablestr = String.valueOf(index);
							table = bm.getTable(appctx, session.getWaiter(), tablestr, session.getFGC(appctx).getId());
							//kein Tisch mit der Number gefunden oder Tisch offen
							if ((table == null) || (table.getDocumentNumber() != 0)) {
								break;
							}
							index++;
						} while (true);
						
						//-> wenn Tisch nicht existiert - erˆffnen anstossen(openTable)
						table = bm.openTable(appctx, tablestr, session);
						
						session.setTable(table);
						((AmadeusSessionManager)  ApplicationController.getInstance().
								getBusinessService(appctx, "AmadeusSessionManager")).
								saveSession(appctx, session);
						
						// Marks the command so later processing knows a table was opened
						// implicitly by this address command.
						command.getParams().put("open table", "Y");
						
						//-> setze Adresse
						appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET " +
								" debitor_text = "+(text == null ? "NULL" : "'"+StringEscapeUtils.escapeSql(text)+"'")+" WHERE organization_id = "+ appctx.getOrganizationId() +
								" AND id = "+session.getTable().getId()+";");
						// Memory is kept in step with the row written by the SQL update above.
						session.getTable().setDebitorText(text);
					} else {
						// wird Ÿberschrieben - Fehlertext -> nicht erlaubt
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
								command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.TABLE_SETADDRESS_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_SETADDRESS_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {})); 
					}
				} else {
					// With an existing session table the address is written unconditionally,
					// replacing any earlier text.
					appctx.getPersistencySession().executeJdbcCommand("UPDATE TableHeaders SET " +
							" debitor_text = "+(text == null ? "NULL" : "'"+StringEscapeUtils.escapeSql(text)+"'")+" WHERE organization_id = "+ appctx.getOrganizationId() +
							" AND id = "+session.getTable().getId()+";");
					session.getTable().setDebitorText(text);
				}					
			}
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_SETADDRESS_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_SETADDRESS_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {})); 
		}
		return new Result[] {sr};		
	}

	/**
	 * Returns the position of the count separator in a split entry such as "3x12" or "3*12" (count
	 * 3, line id 12). 'x' is searched first, so '*' is only used when no 'x' is present; -1 means
	 * no count was given.
	 */
	private int getCountIndex(String id) {
		int index = id.indexOf('x');
		if (index == -1) {
			index = id.indexOf('*');
		}
		return index;
	}
	
	/**
	 * Decides whether the waiter is barred from booking on an open table under the splitting role
	 * parameters. Non-open accounting types and a missing table or waiter are never barred; with
	 * neither move nor separate allowed the waiter is always barred.
	 */
	private boolean waiterNotallowedBook(ApplicationContext appctx, TableHeader table, Waiter waiter, AmadeusSession session) {
		if (table == null || waiter == null) {
			return false;
		}
		if (table.getAccountingType() != AccountingType.OPENTABLE) {
			return false;
		}
		if ((!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) &&
				(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name())))) {
			return true;
		}
		// With separate-article splitting, a split table is bookable only when the split came from
		// the master waiter in the current Z count; a table that never was split is bookable.
		if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name()))) {
			if (table.getSplitId() != null) {
				TableHeader tables = TableHeaderDao.getInstance().read(appctx, table.getSplitId());				
				if (SplitJournalManager.getInstance().SplitFromMasterWaiter(appctx, tables, appctx.getOrganization().getZCount())) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
			return false;
		}

		return false;
	}
	
	/**
	 * Splits the table named by the command id, moving either all lines ("tabledataids" = "all")
	 * or selected lines into a target table. The target is either given by the "target" parameter
	 * or is the next free "<source>.<n>" sub-table.
	 */
	private Result[] splitTable(ApplicationContext appctx, Command command) {
		
		if (command.getId() != null) {
			// A comma in the table number is treated like a dot, so "12,1" and "12.1" name the
			// same table.
			command.setId(command.getId().replace(',', '.'));
		}
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
				command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_OK.getLongText(appctx.getLocale(), new Object[] {}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if ((session != null) && (session.getWaiter() != null)) {
			
			// Splitting requires the right to enter table numbers; without it the table-open
			// refusal is reported.
			if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name()))) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
						command.getSubject(), command.getAction());
				
				sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
				return new Result[] {sr};
			}
			
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
			getBusinessService(appctx, "BookingManager");
			
			FloatingGuestCheckNumber fgc = session.getFGC(appctx);
			
			TableHeader source = bm.getTable(appctx, session.getWaiter(), command.getId(), fgc.getId());
			// A source table that does not exist yet is opened, so a split can start from a new
			// table number.
			if (source == null) {
				source = bm.openTable(appctx, command.getId(), session);
			}
			boolean allsplitable = true;
			boolean allowed = false;
			// Map from line id to the table id the line originally came from; null when no origin
			// is recorded.
			Map<Integer, Integer> orgTable = SplitJournalManager.getInstance().isFromOriginTable(appctx,source,null, true);
			boolean onlyallowedarticle = false;
			boolean targetallowed = true;
			String targettable = (String) command.getParams().get("target");
			// Tables bound to a voucher card cannot be split at all.
			if (source != null && source.getCardId() != null) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED_VOUCHER.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED_VOUCHER.getLongText(appctx.getLocale(), new Object[] {}));
				return new Result[] {sr};
			} 
			
			// When moving articles is allowed, all the article checks below are skipped and the
			// split is allowed outright.
			if (source != null && !"Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
				String tabledataids = (String) command.getParams().get("tabledataids");
				// allsplitable turns false if any article forbids splitting; onlyallowedarticle
				// turns true if at least one article allows it. Both can hold at once for mixed
				// tables.
				for (TableData d : source.getData(appctx)) {
					if (d.getArticle() != null) {
						if (d.getArticle().isSplitAllowed()) {
							onlyallowedarticle = true;
						} else {
							allsplitable = false;
							
						} 
					}
				}
				
				if ("Y".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.SEPARATE_ARTICLE_TABLE.name()))) {
					// Only tables that were themselves produced by a split are restricted; a
					// never-split table may always be split.
					if(source.getSplitId() != null) {
						if (!allowed){
							if (SplitJournalManager.getInstance().SplitFromMasterWaiter(appctx, source, source.getZCount())) {
								allowed = true;
							} else {
								allowed = false;
							}
						}
						// Without any recorded origin the split is allowed.
						if (orgTable == null) {
							allowed = true;
						}
						if (orgTable != null && !allowed) {
							List<TableDataRefImpl> datas = CompressionManagerImpl.
							getInstance().getCompressedData4Articles(appctx, source.getData(appctx));
							boolean found = false;
							// Walks compressed article groups (main line plus its reference
							// lines). The split is allowed as soon as a line is found whose origin
							// is this very source table. Within a group only the first line is
							// inspected, since every branch of the inner loop breaks.
							for (TableDataRefImpl t1 : datas) {
								List<TableData> list = new ArrayList<TableData>();
								list.add(t1.getMainTableData());
								list.addAll(t1.getRefTableData());
								if (found) {
									break;
								}
								for (TableData t : list) {
									if (orgTable.containsKey((int)t.getId())) {
										int s = orgTable.get((int)t.getId());
										if (s == (int)source.getId()) {
											allowed = true;
											found = true;
											break;
										}
									} else if (session.getSplitTableIds() == null && 
											(command.getParams().get("target") == null)) {
										allowed = true;
										break;
									} else {
										allowed = false;
										break;
									}
								}
							}
						}
						// First refused attempt, with no split ids in the session yet: remember
						// the outcome in fristsplit and refuse outright only when no article
						// allows splitting. A repeated attempt reads the remembered outcome
						// instead, and the target then no longer counts as allowed.
						if ( !allowed){
							if (session.getSplitTableIds() == null && !allowed) {
								allowed = false;
								
								if (!onlyallowedarticle) {
									fristsplit.put((int)source.getId(), 0);
									sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
										command.getSubject(), command.getAction());
									sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
									sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
									return new Result[] {sr};
								} else {
									fristsplit.put((int)source.getId(), 1);
								}
							} else if ( fristsplit.containsKey((int) source.getId())){
								int x =  fristsplit.get((int) source.getId());
								targetallowed = false;
								if (x == 1) {
									allowed = false;
									onlyallowedarticle = true;
								} else {
									allowed = false;
									onlyallowedarticle = false;
								}
							} 
						}
					} else {
						allowed = true;
					}
					// Without permission, a split is still let through when some articles are
					// splittable or specific lines were named; the per-line checks further down
					// then decide.
					if (!allowed) {
						if (!onlyallowedarticle && tabledataids == null) {
							sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
									command.getSubject(), command.getAction());
							sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
							return new Result[] {sr};
							}
					}
					
					 
				} else {
					// When neither moving nor separating is allowed, allowed is still false at
					// this point, so every split reaches the refusal below.
					onlyallowedarticle = true;
					if (!allowed) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
								command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
						return new Result[] {sr};
					}
				}
			} else {
				allowed = true;
			}
			
			/* Testen, ob Tisch-Blockieren greift */ 
			if (bm.isProtectedStation(appctx, session, source)) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(),
						new Object[] {source.getTableNumber(),source.getWaiter().getName()}));
				return new Result[] {sr};
			}
			
			TableData[] tabledata = source.getData(appctx);
			// A table carrying a finance transaction cannot be split.
			if (tabledata != null && source.isFinanceonTable(appctx)) {
				sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_FINANCE,
						command.getSubject(), command.getAction());
				sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_FINANCE.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_FINANCE.getLongText(appctx.getLocale(), new Object[] {}));
				return new Result[] {sr};
			}
		
			// Work starts only when a "table" or "separate" parameter is present; otherwise only
			// the final flush, reload and parameter refresh run.
			if (command.getParams().get("table") != null || command.getParams().get("separate") != null) {
				boolean targettableopen = true;
				TableHeader target = null;

				// Without an explicit target, counts up from "<source>.1" to the first sub-table
				// number that has no table or whose table is no longer open, then opens it; for
				// example with 12.1 and 12.2 still open the target becomes 12.3.
				if (targettable == null) { //Splitten in '.'
					//checke target table
					int targetindex = 1;
					String targetstr;
					do {
						targetstr = source.getTableNumber()+"."+targetindex;
						target = bm.getTable(appctx, session.getWaiter(), targetstr, session.getFGC(appctx).getId());
						//kein Tisch mit der Number gefunden oder Tisch offen
						if ((target == null) || (target.getDocumentNumber() != 0)) {
							break;
						}
						targetindex++;
					} while (true);
					
					target = bm.openTable(appctx, targetstr, session);
					// targettableopen false marks a freshly opened target, for which the origin
					// checks on "all" are skipped.
					targettableopen = false;
				} else {
					targettable = targettable.replace(',', '.');
					// Splitting a table into itself is refused; the comparison ignores case.
					if (source.getTableNumber().equalsIgnoreCase(targettable)) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
								command.getSubject(), command.getAction());
						
						sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
						return new Result[] {sr};
						
					}
						
					target = bm.getTable(appctx, session.getWaiter(), targettable, fgc.getId());
					if (target == null) {
						target = bm.openTable(appctx, targettable, session);
						targettableopen = false;
					} else if (target.getTableNumber().equalsIgnoreCase(".") &&
							(source.getWaiter().getId() != target.getWaiter().getId())) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
								command.getSubject(), command.getAction());
						
						sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
						return new Result[] {sr};
					}
					
					if (bm.isProtectedStation(appctx, session, target)) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
								command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(),
								new Object[] {target.getTableNumber(),target.getWaiter().getName()}));
						return new Result[] {sr};
					}
					
					/* blockieren, wenn Finanzvorgang auf Tisch Åbertragen wird */
					TableData[] targettabledata = target.getData(appctx);
					if (targettabledata != null && target.isFinanceonTable(appctx)) {
						sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_FINANCE,
								command.getSubject(), command.getAction());
						sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_FINANCE.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_FINANCE.getLongText(appctx.getLocale(), new Object[] {}));
						return new Result[] {sr};
					}
					// Same first-attempt bookkeeping as for the source, applied to a target that
					// came from an earlier split, when moving articles is configured as "N".
					if (target.getSplitId() != null && "N".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
						if (session.getSplitTableIds() == null) {
							allowed = false;
							if (!onlyallowedarticle) {
								fristsplit.put((int)target.getId(), 0);
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
									command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
								return new Result[] {sr};
							} else {
								fristsplit.put((int)target.getId(), 1);
							}
						} else if ( fristsplit.containsKey((int) target.getId())){
							int x =  fristsplit.get((int) target.getId());
							targetallowed = false;
							if (x == 1) {
								allowed = false;
								onlyallowedarticle = true;
							}  else {
								allowed = false;
								onlyallowedarticle = false;
							}
						}
					}
				
				}
				
				long longid = 0;
				ArrayList<Result> resList = new ArrayList<Result>();
				Object tabledataids = command.getParams().get("tabledataids");
				if (tabledataids != null) {
					// Line ids are lowercased so an upper-case 'X' count separator is recognised
					// too.
					String ids = tabledataids.toString().toLowerCase();
					if (ids.equalsIgnoreCase("all")) {
						if (target.getSplitId() != null && "N".equals(session.getParameter(ParameterDefinition.WaiterRoleSplitting.MOVE_ARTICLE_TABLE.name()))) {
							allowed = false;
						}
						// For an existing target, moving everything is allowed when all lines came
						// from the same tables as the target; otherwise the client is asked to
						// show the split window.
						if (targettableopen) {
							boolean fromequal = SplitJournalManager.getInstance().justFromEqualsTables(appctx,source,target,null, true);
							if (fromequal) {
								allowed = true;
							}
							if (onlyallowedarticle && !allowed) {
								if ((!allsplitable) && (!fromequal)) {
									command.getParams().put("SHOWSPLITWINDOW", true);

									sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
											command.getSubject(), command.getAction());

									sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.toString());
									sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
									sr.setParams(new Object[] {});
									return new Result[] {sr};
								} 
							} else if (!allowed) {
								command.getParams().put("SHOWSPLITWINDOW", true);
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
										command.getSubject(), command.getAction());
								
								sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
								sr.setParams(new Object[] {});
								return new Result[] {sr};
							}
						}
						
						
						// The address travels with the lines: the target takes the source's text
						// and the source's text is cleared.
						target.setDebitorText(source.getDebitorText());
						source.setDebitorText(null);
						
						// A voucher target must cover the sum of all source balances before
						// anything is moved.
						if (target.getCardId() != null) {
							long sourceb = 0;
							for(TableData s : source.getData(appctx)){
								sourceb += s.getBalance();
							}
							((ArticleCommandHandler) ArticleCommandHandler.getInstance()).
							isVoucheronTableValid(appctx, command, target, Long.valueOf(sourceb), 1, null, "", resList, true);
							
							if(!resList.isEmpty()) {
								return resList.toArray(new Result[resList.size()]);
							} 
						} 
						// Moves all lines in one SQL update, then journals the source's lines and
						// links the target back to the source. The link is left empty when a
						// master waiter is acting.
						moveTableDataIds(appctx,source,target);
						SplitJournalManager.getInstance().
						insert(appctx, source, target, source.getData(appctx), source.getTableNumber(), true, session.getWaiter(),
								session.getMasterWaiter());
						if (session.getMasterWaiter() != null) {
							target.setSplitId(null);
						} else {
							target.setSplitId(source.getId());
						}
					} else {
						// Each entry is "id" or "count x id", for example "2x345" moves 2 pieces
						// of line 345; without a count, 1 piece is moved.
						String[] idarray = ids.split(",");
						for (String id : idarray) {
							// The unsplit entry is kept for the error message, since id is cut
							// down below.
							String errorid = id;							
							String countstr = "1";
							int index = getCountIndex(id);
							
							if (index != -1) {
								countstr = id.substring(0, index);
								id = id.substring(index+1);
							}

							try {
								longid = Long.parseLong(id);
							} catch (NumberFormatException ex) {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {id}));
								sr.setParams(new Object[] {id});
								return new Result[] {sr};
							}
							long longcount = 0;
							try {
								longcount = Long.parseLong(countstr);
							} catch (NumberFormatException ex) {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {countstr}));
								sr.setParams(new Object[] {countstr});
								return new Result[] {sr};
							}

							TableData a = TableDataDao.getInstance().read(appctx,longid);
							// On a table produced by a split, a line that came from the same
							// tables as the target lifts the earlier refusal for this and all
							// following lines.
							if (targetallowed && (!allowed) && source != null &&source.getSplitId() != null &&
									target != null && 
									SplitJournalManager.getInstance().justFromEqualsTables(appctx, source, target,a, false)) {
								onlyallowedarticle = false;
								allowed = true;
							} 
							if (onlyallowedarticle && !allowed && a.getArticle() != null && !a.getArticle().isSplitAllowed()) {
								command.getParams().put("SHOWSPLITWINDOW", true);
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
										command.getSubject(), command.getAction());
								
								sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
								sr.setParams(new Object[] {a.getArticleName()});
								return new Result[] {sr};
							} else  if (!allowed && !onlyallowedarticle) {
								command.getParams().put("SHOWSPLITWINDOW", true);
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED,
										command.getSubject(), command.getAction());
								
								sr.setAmadeusCode(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.toString());
								sr.setAmadeusMessage(CodeDefinition.ARTICLE_SPLIT_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {}));
								sr.setParams(new Object[] {a.getArticleName()});
								return new Result[] {sr};
							}
							
							ArrayList<TableDataRefImpl> insertSource = new ArrayList<TableDataRefImpl>();
							ArrayList<TableDataRefImpl> updateSource = new ArrayList<TableDataRefImpl>();
							
							CompressionManager cm = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx,
									"CompressionManager");
								
							// Fills insertSource with lines newly created on the target and
							// updateSource with lines changed in place; false means the line or
							// count could not be split.
							boolean splitresult = cm.splitTableData(appctx, tabledata, target, longid, longcount, insertSource, updateSource);
							
							if (splitresult) {
								for (TableDataRefImpl td : insertSource) {
									// For a voucher table the unit price times count and the
									// reference lines' total are each checked against the voucher
									// before the booking is stored.
									if (td.getMainTableData().getTableHeader().getCardId() != null) {
										((ArticleCommandHandler) ArticleCommandHandler.getInstance()).
										isVoucheronTableValid(appctx, command, target, Long.valueOf(td.getMainTableData().getPricePerUnit()),
												td.getMainTableData().getCount(),
												td.getMainTableData().getFinanceType(), td.getMainTableData().getArticleName(),resList, true);
									    if (!resList.isEmpty()) {
									    	return resList.toArray(new Result[resList.size()]);
									    }
									    
									    long balanceref = 0;
									    for(TableData r : td.getRefTableData()){
									    	balanceref += r.getBalance();
									    }
									    ((ArticleCommandHandler) ArticleCommandHandler.getInstance()).
									    isVoucheronTableValid(appctx, command, target, Long.valueOf(balanceref), 1,
									    		td.getMainTableData().getFinanceType(), td.getMainTableData().getArticleName(), resList, true);
									    if(!resList.isEmpty()) {
									    	return resList.toArray(new Result[resList.size()]);
									    }
									 } 
									bm.storeBooking(appctx, session, td);
									List<TableData> tdjour = new ArrayList<TableData>();
									tdjour.add(td.getMainTableData());
									tdjour.addAll(td.getRefTableData());
									SplitJournalManager.getInstance().
										insert(appctx, source, target, tdjour.toArray(new TableData[tdjour.size()]), source.getTableNumber(), false, session.getWaiter(),
												session.getMasterWaiter());
									// The back-link is set only when lines really moved to a
									// different table.
									if (target.getId() != source.getId()) {
										if (session.getMasterWaiter() != null) {
											target.setSplitId(null);
										} else {
											target.setSplitId(source.getId());
										}
									}
								}
								
									
								for (TableDataRefImpl td : updateSource) {
									if (td.getMainTableData().getTableHeader().getCardId() != null) {
										((ArticleCommandHandler) ArticleCommandHandler.getInstance()).
										isVoucheronTableValid(appctx, command, target, Long.valueOf(td.getMainTableData().getPricePerUnit()),
												td.getMainTableData().getCount(), td.getMainTableData().getFinanceType(), td.getMainTableData().getArticleName(),resList, true);
									    if (!resList.isEmpty()) {
									    	return resList.toArray(new Result[resList.size()]);
									    }
									    
									    long balanceref = 0;
									    for(TableData r : td.getRefTableData()){
									    	balanceref += r.getBalance();
									    }
									    ((ArticleCommandHandler) ArticleCommandHandler.getInstance()).
									    isVoucheronTableValid(appctx, command, target, Long.valueOf(balanceref), 1,
									    		td.getMainTableData().getFinanceType(), td.getMainTableData().getArticleName(), resList, true);
									    if(!resList.isEmpty()) {
									    	return resList.toArray(new Result[resList.size()]);
									    }
									 } 
									
									bm.updateBooking(appctx, tabledata, td);
									
									// Only lines now belonging to another table than the source
									// are journaled; lines still on the source are only updated.
									if (td.getMainTableData().getTableHeader() != source) {
										List<TableData> tdjour = new ArrayList<TableData>();
										tdjour.add(td.getMainTableData());
										tdjour.addAll(td.getRefTableData());
										SplitJournalManager.getInstance().
											insert(appctx, source, target, tdjour.toArray(new TableData[tdjour.size()]), source.getTableNumber(), false, session.getWaiter(),
												session.getMasterWaiter());
										if ( target.getId() != source.getId()) {
											if (session.getMasterWaiter() != null) {
												target.setSplitId(null);
											} else {
												target.setSplitId(source.getId());
											}
										}
									}
									
								}
							} else {
								sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction());
								sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.toString());
								sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_INPUT.getLongText(appctx.getLocale(), new Object[] {errorid}));
								sr.setParams(new Object[] {id});
								return new Result[] {sr};
							}
							// The source lines are reloaded after each entry because the split
							// changed them, and the next entry is split against the current state.
							tabledata = source.getData(appctx);
						}
					}
				}
				// The session's split ids become exactly source and target, so the next split
				// attempt in this session takes the remembered-outcome path instead of the
				// first-attempt path.
				session.setSplitTableIds(null);
				session.addSplitTableId(source.getId());
				if (target != null) {
					session.addSplitTableId(target.getId());
				}

				// Flushed before reloading so both tables read back the lines written above.
				appctx.getPersistencySession().flush();
				if (source != null) {
					source.getDataFromDB(appctx);
				}
				if (target != null) {
					target.getDataFromDB(appctx);
				}
				ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
				tables.add(source);
				tables.add(target);
				// Finalizes only the source and target bookings of the current waiter; the source
				// then becomes the session table.
				bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, false);
				session.setTable(source);
				((AmadeusSessionManager)  ApplicationController.getInstance().
					getBusinessService(appctx, "AmadeusSessionManager")).
					saveSession(appctx, session);
				
			}	
			appctx.getPersistencySession().flush();
			if (session.getTable() != null) {	
				session.getTable().getDataFromDB(appctx);
			}
			refreshTerminalParameters(appctx, session, session.getTerminal());
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_SPLIT_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_SPLIT_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {})); 
		}		
		return new Result[] {sr};
	}

	/**
	 * Re-parents every line of the source table to the target table with a single update, scoped
	 * to the organisation.
	 */
	private void moveTableDataIds(ApplicationContext appctx, TableHeader source, TableHeader target) {
		if (source != null && target !=null) {
			appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET " +
					" tableheader_id = "+target.getId()+
					" WHERE organization_id = "+ appctx.getOrganizationId() +
					" AND tableheader_id = "+source.getId()+";");
			
		}
		
	}

	/**
	 * Opens the next free table number. With a current table "12.3" the search starts at "12.4"; a
	 * suffix that is not numeric keeps the whole number as base and starts at ".1". Without a
	 * current table it counts from "1". Each search stops at the first number that has no table or
	 * whose table is no longer open.
	 */
	private Result[] nextTable(ApplicationContext appctx, Command command) {
		String nexttable = "";
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session != null) {
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
			getBusinessService(appctx, "BookingManager");
			
			Integer index = 1;
			if (session.getTable() != null) {
				String tablenumber = session.getTable().getTableNumber();
				int lastpoint = tablenumber.lastIndexOf(".");
				if (lastpoint != -1) {
					try {
						index = Integer.parseInt(tablenumber.substring(lastpoint+1))+1;
						tablenumber = tablenumber.substring(0, lastpoint);
					} catch (NumberFormatException e) {
					}
				}
				//checke nexttable mit der tablenumber
				TableHeader nt;
				do {
					nexttable = tablenumber+"."+index;
					
					nt = bm.getTable(appctx, session.getWaiter(),
							nexttable, session.getFGC(appctx).getId());
					//kein Tisch mit der Number gefunden oder Tisch offen
					if ((nt == null) || (nt.getDocumentNumber() != 0)) {
						break;
					}
					index++;
				} while (true);
			} else {
				TableHeader nt;
				do {
					nexttable = index.toString();
					
					nt = bm.getTable(appctx, session.getWaiter(),
							nexttable, session.getFGC(appctx).getId());
					//kein Tisch mit der Number gefunden oder Tisch offen
					if ((nt == null) || (nt.getDocumentNumber() != 0)) {
						break;
					}
					index++;
				} while (true);
			}
		}
		// Without a session the number stays empty, and the open call then takes the empty-id
		// path.
		Command nexttablecmd = CommandFactory.getInstance().
								getCommand(Actions.NEXT, command.getSubject(), nexttable, command.getParams());
		
		return openTable(appctx, nexttablecmd);
	}
	
	/**
	 * Any "vnr" parameter, whatever its value, makes the table id be treated as a voucher name.
	 */
	private Result[] openTable(ApplicationContext appctx, Command command) {
		if (command.getId() != null) {
			command.setId(command.getId().replace(',', '.'));
		}
		
		boolean withvoucher = false;
		if (command.getParams() != null &&
				command.getParams().containsKey("vnr")) {
				withvoucher = true;
		}
    	
		return openTable(appctx, command.getId(), command.getSubject(), command.getAction(), withvoucher);
	}
	
	/**
	 * Returns the voucher only when it exists, is active and its balance exceeds its negative
	 * amount. Otherwise a failure is added to resList and null is returned.
	 */
	private VoucherLocal voucherisValid(ApplicationContext appctx, String vouchername,
			ArrayList<Result> resList) {
		VoucherLocal voucher = (VoucherLocal) VoucherLocalDao.getInstance().readByName(appctx, vouchername);
		if (voucher != null && voucher.isActive()) {
			VoucherTransaction[] trans = VoucherTransactionDao.getInstance().readAll4Voucher(appctx, voucher.getId());
			// Balance is the start amount plus all transactions; for example start 5000 with
			// transactions totalling -4000 and a negative amount of 1000 gives 0, which is
			// refused.
			long voucherbalance = voucher.getStart_amount();
			for (VoucherTransaction t : trans) {
				voucherbalance += t.getBalance();
			}
			
			Long ng = voucher.getNegative_amount();
			if (voucherbalance - ng <= 0) {
				SimpleResult sr = new SimpleResult(vouchername, Severity.FAIL, Code.INVALID_INPUT,
		  				Subjects.TABLE, Actions.OPENTABLE);
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.toString());
				sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_VOUCHER_NOT_ENOUGH_DEPOSIT.getLongText(appctx.getLocale(),
									  new Object[] {}));
				sr.setParams(new Object[] {});
				resList.add(sr);
				return null;
			} else {
				return voucher;
			}
		} else {
			SimpleResult sr = new SimpleResult(vouchername, Severity.FAIL, Code.NOT_ALLOWED,
	  				Subjects.TABLE, Actions.OPENTABLE);
			sr.setAmadeusCode(CodeDefinition.TABLE_VOUCHER_NOT_FOUND.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_VOUCHER_NOT_FOUND.getLongText(appctx.getLocale(),
								  new Object[] {vouchername}));
			resList.add(sr);
			return null;
		}
	}
	
	/**
	 * Opens or switches to the table named by commandId. An empty id instead finalizes the current
	 * table and clears it from the session.
	 */
	public Result[] openTable(ApplicationContext appctx, String commandId, Subjects subject, Actions action,
			boolean withVoucher) {
		SimpleResult sr = new SimpleResult(commandId, Severity.INFO, Code.SUCCESS,
												subject, action);
		sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_OK.getLongText(appctx.getLocale(), new Object[] {commandId}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");

		if ((session != null) && (session.getWaiter() != null)) {
			// Pr¸fen, ob ein Terminal gestartet wurde und damit im Betrieb ist
			if(!session.isTerminalOpen()) {
				Result result = new SimpleResult(commandId, Severity.FAIL, Code.INVALID_TERMINAL,
  				subject, action);
				result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
									  new Object[] {session.getTerminal().getNumber()}));
				result.setParams(new Object[] {commandId, "syntax"});
				
				return new Result[]{result};			
			}
			
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
				getBusinessService(appctx, "BookingManager");

			if ( (commandId != null) && (StringUtils.trimToNull(commandId) != null) ) {

				// Only when the requested table is already the session table may it be reopened
				// through the persistence layer, and only if finalizing succeeded.
				boolean openwithhibernate = false;
				if ((session.getTable() != null) &&
						session.getTable().getTableNumber().equalsIgnoreCase(commandId)) {
					openwithhibernate = true;
				}
				// Without table input rights only the special tables "*" and "." may be opened,
				// each needing its own permission.
				if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name()))) {
					if (commandId.equalsIgnoreCase("*")) {
						if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
							sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
									subject, action);
							
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
							return new Result[] {sr};
						}
					} else if (commandId.equalsIgnoreCase(".")) {
						if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
							sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
									subject, action);
							
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
							return new Result[] {sr};
						}	
					} else {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
				}
				
				ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
				tables.add(session.getTable());
				
				if (session.getTableProfile() != null) {
					// The boolean passed to the finalize call follows whether a table profile is
					// active.
					openwithhibernate = (bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, true)) && openwithhibernate;
				} else {
					openwithhibernate = (bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true)) && openwithhibernate;
				}
				
				sr.setParams(new Object[] { commandId });

				TableHeader table = null;
				
				if (session.isTableInputAllowed()) {
					if (!session.isTableInputRequired() &&
							(!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.TABLE_INPUT_ALLOWED.name())))) {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
					if(commandId.equalsIgnoreCase("*") &&
							!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
					if(commandId.equalsIgnoreCase(".") && 
							!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
						
					
				} else if (session.isTableOverride()) {
					if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
					
					table = bm.openTable(appctx, "*", session);
					table.setTableNumberAlias(commandId);
				} else {
					if (commandId.equalsIgnoreCase("*")) {
						if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.STAR_TABLE.name()))) {
							sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
									subject, action);
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
							return new Result[] {sr};
						}
					} else if (commandId.equalsIgnoreCase(".")) {
						if (!"Y".equals(session.getParameter(ParameterDefinition.WaiterRolePermissions.COMMA_TABLE.name()))) {
							sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
									subject, action);
							sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
							return new Result[] {sr};
						}	
					} else {
						sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
								subject, action);
						sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {commandId}));
						return new Result[] {sr};
					}
				}
				
				if (table == null) { 
					VoucherLocal voucher = null;
					
					// With a voucher the table id is the voucher name; an invalid voucher stops
					// opening and returns the voucher failure.
					if (withVoucher) {
						ArrayList<Result> resList = new ArrayList<Result>();
						voucher = voucherisValid(appctx, commandId, resList);
						if(!resList.isEmpty()) {
							  return resList.toArray(new Result[resList.size()]);
							}
					}
					
					table = (openwithhibernate) ? 
							bm.openTableWithHibernate(appctx, commandId, session) : 
							bm.openTable(appctx, commandId, session);
					
					// The table is bound to the voucher by its id as card id, which later blocks
					// splitting; the voucher's debitor, if any, is taken over.
					if (voucher != null) {
						if (voucher.getDebitor() != null) {
							table.setDebitor(voucher.getDebitor());
						} 
						table.setCardId(""+voucher.getId());
					}	
				}
				
				
				//No Table allowed for this user
				if ((table == null) && ((session == null) || session.getWaiter() == null)) {
					sr = new SimpleResult(commandId, Severity.FAIL, Code.INVALID_TABLE,
							subject, action);
					return new Result[] {sr};
				}
				
				/* Testen, ob Tisch-Blockieren greift */ 
				if (bm.isProtectedStation(appctx, session, table)) {
					sr = new SimpleResult(commandId, Severity.FAIL, Code.NOT_ALLOWED,
							subject, action);
					sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_BLOCKED.toString());
					sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_BLOCKED.getLongText(appctx.getLocale(),
							new Object[] {commandId,table.getWaiter().getName()}));
					return new Result[] {sr};
				}
				
				if (session.getWaiter().getTeam() != null) {
					List<String> teamtables;
					try {
						teamtables = WaiterTeamManagerImpl.getInstance().getActiveInstance(appctx, session.getWaiter().getTeam()).getTeamTables();
					}catch(Exception exc) {
						teamtables = null;
						exc.printStackTrace();
					}
					// The waiter's team is assigned when the team has no table list, an empty one,
					// or one containing this table; a failed lookup counts as no list.
					if ((teamtables == null) || (teamtables.isEmpty()) ||  teamtables.contains(table.getTableNumber())) {
						table.setWaiterTeam(session.getWaiter().getTeam());
					}
				}
				
				session.setTable(table);
				// Opening a table discards the session's split ids and this table's remembered
				// first-split outcome, so the next split starts afresh.
				session.setSplitTableIds(null);
				if ((session.getTable() != null)) {
					fristsplit.remove((int) session.getTable().getId());
				}
				
				// Profile associations are read in ascending number order. Every row is applied in
				// turn, so the last matching row decides the profile and site.
				List<List<Object>> tnrs = (appctx.getPersistencySession().executeJdbcQueryArray("SELECT tablenumbers, profile_id"
				+ " FROM TableProfileAssociation WHERE organization_id = "+ appctx.getOrganizationId() 
				+ " AND is_active = 'Y' ORDER BY number ASC;"));
				
				boolean profileMatched = false;
				for(List<Object> tnr : tnrs) {
					try {
						String tableRange = (String)tnr.get(0);
						Integer profileId = (Integer)tnr.get(1);
						OperationsProfile profile;
						
						// A row whose range does not match, or whose profile cannot be read,
						// clears any active table profile not set by an earlier matching row and
						// falls back to the terminal profile's site. A non-numeric site number is
						// read as site 0.
						if (!TableRange.Validator.
								isInRange(appctx, tableRange, table.getTableNumber())
								|| (profile = (OperationsProfile)OperationsProfileDao.getInstance().
			 					read(appctx, profileId)) == null) {
							// Profil zuruecksetzen, Site aus dem Terminal-Profil
							if (!profileMatched && session.getTableProfile() != null) {
								session.setTableProfile(null);
								session.getTerminal().getProfile();
								String siteNbr = session.getTerminal().getProfile().
										getParameter(ParameterDefinition.CommonStuff.SITE.name()).getValue();
								if (StringUtils.trimToNull(siteNbr) != null) {
									int snbr;
									try {
										snbr = Integer.valueOf(siteNbr);
									} catch (Exception exc) {
										snbr = 0;
									}
									Site site = (Site)SiteDao.getInstance().readByNumber(appctx, snbr);
									session.setSite(site);
								}
							}
							continue;
						}
			 			
			 			AmadeusEasyLogger.getInstance().info("TableCommandHandler", "Changing Profile to " + profile.getName() + 
			 					" for table " + table.getTableNumber(), null);
						session.setTableProfile(profile);
						profileMatched = true;
						String siteNbr = (profile.getParameter(ParameterDefinition.CommonStuff.SITE.name()).getValue());
			 			
			 			if (StringUtils.trimToNull(siteNbr) != null){
			 				int snbr;
		 					try {
		 						snbr = Integer.valueOf(siteNbr);
		 					} catch (Exception exc) {
		 						snbr = 0;
		 					}
			 				Site site = (Site)SiteDao.getInstance().readByNumber(appctx, snbr);
			 				session.setSite(site);
			 			}
					} catch (Exception e) {
						continue;
					}
	 			}
				
				((AmadeusSessionManager)  ApplicationController.getInstance().
					getBusinessService(appctx, "AmadeusSessionManager")).
					saveSession(appctx, session);
				
				// Flushed before the terminal parameters are reloaded so the reload sees the new
				// table and profile.
				appctx.getPersistencySession().flush();
				
				/*
				 * Vor wesentlichen Eingabehandlungen Terminal-Parameter nachladen
				 */
				session.refreshTerminalParameters(appctx);
				
				/*
				 * die Speisekarte pruefen. Bei Bankett-Karten wird der Debitor
				 * aus dem Stammdatensatz geholt. Hier ergibt sich evt. der Fall,
				 * dass nach der Eingabe des Tisches die Speisekarte wechseln wird.
				 * Daher wird der Debitor nach der Refresh f√ºr die Terminal-Parameter
				 * gelesen!
				 */
				MenuCard mn = session.getMenucard(appctx);
				// For banquet menu cards the table takes the debitor linked to that card's number,
				// but only if it has none yet.
				if (mn.isBankett() && (table.getDebitor() == null)) {
					List<List<Object>> idList = appctx.getPersistencySession().executeJdbcQueryArray(
							"SELECT id FROM Debitors WHERE source_id = "+mn.getNumber()+" AND source_system = 'BANKETT'"+
							" AND organization_id = "+appctx.getOrganizationId()+";");
					if (!idList.isEmpty()) {
						Debitor debitor = (Debitor) DebitorDao.getInstance().read(appctx, (Integer)idList.get(0).get(0));
						table.setDebitor(debitor);
					}
				}
				
				TableData[] dataList = null;

				Section personsfunctions = null;
				Section pagerfunction= null;
			
				// The guest-count prompt is added only for tables not produced by a split, not "."
				// or "*", and with zero adults, infants and kids.
				if (session.isGuestNumber4Tablemandatory() && (session.getTable().getSplitId() == null) && 
						!commandId.equalsIgnoreCase(".") &&
						!commandId.equalsIgnoreCase("*") &&
						(table.getNumberOfAdults() == 0) &&
						(table.getNumberOfInfants() == 0) && 
						(table.getNumberOfKids() == 0) ) {
					personsfunctions = GuestNumberHandler.getFunctioList(session.getTable().getTableNumber());
				} 
				// Same conditions for the pager prompt, which is added when no pager number is
				// set.
				if (session.isPagerNumber4Tablemandatory() && (session.getTable().getSplitId() == null) && 
						!commandId.equalsIgnoreCase(".") &&
						!commandId.equalsIgnoreCase("*") &&
						(table.getPagerNumber() == null)) {
					pagerfunction = PagerStaffHandler.getInstance().getFunctioList(session.getTable().getTableNumber());
				}
				
				
				if (personsfunctions != null || pagerfunction != null) {
					sr.setParams(new Object[] { commandId, dataList, personsfunctions, pagerfunction });
				} else {
					sr.setParams(new Object[] { commandId, dataList });
				}
				
			} else {
				// Leeres Table -> finale Session beenden
				ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
				tables.add(session.getTable());
			
				if (session.getTableProfile() != null) {
					bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, true, true);
				} else {
					bm.finalizeBookingsOnlyOwnWaiter(appctx, session, tables, false, true);
				}
				
				// Bei geschuetzter Station Waiter-Id/Team mitliefern
				if (session.isProtectedStation()) {
					// An empty id on a protected station returns the waiter id and team id, the
					// team id being null without a team.
					sr.setParams(new Object[] { session.getWaiter().getId(),(session.getWaiter().getTeam() == null)? null: session.getWaiter().getTeam().getId() });
				} else {
					sr.setParams(new Object[] { null, null });
				}
				
				// The session is refreshed from storage before the table is cleared and saved.
				if (session.getTable() != null) {
					appctx.getPersistencySession().refresh(session);
					session.setTable(null);
					((AmadeusSessionManager)  ApplicationController.getInstance().
						getBusinessService(appctx, "AmadeusSessionManager")).
						saveSession(appctx, session);
				}
				LicenceStatus licenceStatus = LicenceManagerImpl.getInstance().getLicenceStatus(appctx);
				CodeDefinition codeDefinition = null;
				switch(licenceStatus) {
					case UNTRUSTED: codeDefinition = CodeDefinition.LICENCE_UNTRUSTED;
					break;
					case REJECTED: codeDefinition = CodeDefinition.LICENCE_REJECTED;
					break;
					default: codeDefinition = CodeDefinition.TABLE_LIST_OK;
					 break;
				}
				// The "commands" count defaults to 1. A single command always reports
				// TABLE_LIST_OK, so licence states are only reported when several commands arrive
				// together.
				int nbrOfCommands = appctx.getObject("commands") != null ? (int) appctx.getObject("commands") : 1;
				if(nbrOfCommands == 1){
					codeDefinition = CodeDefinition.TABLE_LIST_OK;
				}
				sr.setAmadeusCode(codeDefinition.toString());
				sr.setAmadeusMessage(codeDefinition.getLongText(appctx.getLocale(), new Object[] {}));
			}
		} else {
			sr = new SimpleResult(commandId, Severity.FAIL, Code.INVALID_SESSION,
					subject, action);
			sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
			return new Result[] {sr};
		}
		refreshTerminalParameters(appctx, session, session.getTerminal());
		return new Result[] {sr};
	}
	
	/**
	 * Shows one table, or with an empty id or "NOWAITER" the table list. "NOWAITER" without a
	 * logged-in waiter answers immediately without any terminal check.
	 */
	private Result[] infoTable(ApplicationContext appctx, Command command) {
		Boolean bInfoTableWithoutWaiter = false;
		
		
		if (command.getId() != null) {
			command.setId(command.getId().replace(',', '.'));
			bInfoTableWithoutWaiter = command.getId().equalsIgnoreCase("NOWAITER");
		}
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS,
												command.getSubject(), command.getAction());
		sr.setAmadeusCode(CodeDefinition.TABLE_INFO_OK.toString());
		sr.setAmadeusMessage(CodeDefinition.TABLE_INFO_OK.getLongText(appctx.getLocale(), new Object[] {command.getId()}));
		
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if ((session != null) && ((bInfoTableWithoutWaiter) || (session.getWaiter() != null))) {
			if(session.getWaiter() == null && bInfoTableWithoutWaiter)
			{
				sr.setAmadeusCode(CodeDefinition.TABLE_INFO_LIST_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_INFO_LIST_OK.getLongText(appctx.getLocale(), new Object[] {}));
				
				return new Result[] {sr};
			}
			
			// Pr¸fen, ob ein Terminal gestartet wurde und damit im Betrieb ist
			if(!session.isTerminalOpen()) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
  				command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
									  new Object[] {session.getTerminal().getNumber()}));
				result.setParams(new Object[] {command.getId(), "syntax"});
				
				return new Result[]{result};			
			}
			
			BookingManager bm = (BookingManager) ApplicationController.getInstance().
				getBusinessService(appctx, "BookingManager");

			if ( (command.getId() != null) && (StringUtils.trimToNull(command.getId()) != null) && !bInfoTableWithoutWaiter)  {

				FloatingGuestCheckNumber fgc = session.getFGC(appctx);
				
				TableHeader table = bm.getTable(appctx, session.getWaiter(), command.getId(), fgc.getId());
				
				// An unknown table is reported with the closed-table message.
				if (table == null) {
					sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TABLE,
	  				command.getSubject(), command.getAction());

					sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.toString());
					sr.setAmadeusMessage(CodeDefinition.ARTICLE_BOOK_TABLE_CLOSED.getLongText(appctx.getLocale(),
											  new Object[] {}));
					return new Result[] {sr};
				}
				
				sr.setParams(new Object[] { command.getId(), table });

			} else {
				// The list view finalizes with a null table list.
				bm.finalizeBookingsOnlyOwnWaiter(appctx, session, null, true, true);
				sr.setParams(new Object[] { null, null });
				sr.setAmadeusCode(CodeDefinition.TABLE_INFO_LIST_OK.toString());
				sr.setAmadeusMessage(CodeDefinition.TABLE_INFO_LIST_OK.getLongText(appctx.getLocale(), new Object[] {}));
			}
		} else {
			sr = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.TABLE_OPEN_INVALID_SESSION.getLongText(appctx.getLocale(), new Object[] {}));
			return new Result[] {sr};
		}
		return new Result[] {sr};
	}

	/**
	 * Reloads terminal parameters and saves the session. With no session given, it is fetched by
	 * terminal.
	 */
	private AmadeusSession refreshTerminalParameters(ApplicationContext appctx, AmadeusSession session, Terminal terminal) {
		AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().
			getBusinessService(appctx, "AmadeusSessionManager");

		if (session == null) {
			session = asm.getSession(appctx, terminal);
		}
		session.refreshTerminalParameters(appctx);

		asm.saveSession(appctx, session);
		
		// The session is registered in the context only when none is there yet; an existing
		// registration is never replaced.
		if (appctx.getObject("AMADEUS_SESSION") == null) {
			appctx.unregisterObject("AMADEUS_SESSION");
			appctx.registerObject("AMADEUS_SESSION", session);
		}

		return session;
	}
}

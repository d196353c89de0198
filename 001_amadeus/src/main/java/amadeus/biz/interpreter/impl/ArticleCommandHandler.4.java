package amadeus.biz.interpreter.impl;
import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition.WaiterRoleCancellation;
import amadeus.branch.ParameterDefinition.WaiterRolePermissions;
import amadeus.branch.Site;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.branch.documents.sectiongenerators.screen.CancellationReasonSectionGenerator;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Handles article commands from terminals. Every path answers with a single Result whose Amadeus
 * code and message explain the outcome.
 */
public final class ArticleCommandHandler implements CommandHandler {

	/**
	 * This is the booking mode passed to book(). The cancel paths here always pass NORMAL.
	 */
	public enum BOOKMENU {
		NORMAL,
		MENU_MAIN,
		MENU_ARTICLE
	}

	/**
	 * Cancels articles on the current table as requested by the command
	 * @param appctx
	 * @param command
	 * @return
	 */
	private Result[] cancelArticle(ApplicationContext appctx, Command command) {
		// sr keeps INFO/SUCCESS unless it is replaced by a failure below. The "reasons listed"
		// return reuses it, so that reply is a success result with a different Amadeus code.
		SimpleResult sr = new SimpleResult( command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction() );
		// A missing session or waiter falls through to the INVALID_SESSION result at the end of
		// the method.
		AmadeusSession session = (AmadeusSession)appctx.getObject( "AMADEUS_SESSION" );
		if (session != null && session.getWaiter()!=null) {


			// The terminal must be started before any cancellation checks run.
			if ( ! session.isTerminalOpen() ) {
				Result result = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TERMINAL, command.getSubject(),	command.getAction() );
				result.setAmadeusCode( CodeDefinition.TERMINAL_NOT_STARTED.toString() );
				result.setAmadeusMessage( CodeDefinition.TERMINAL_NOT_STARTED.getLongText( appctx.getLocale(), session.getTerminal().getNumber() ) );
				result.setParams( new Object[] {command.getId(),  "syntax"} );
				return new Result[]{result};
			}

			// First check if the waiter has the permission to star a table. Without the permission we also have to check whether
			// a table was opened
			if (!"Y".equals( session.getParameter( WaiterRolePermissions.STAR_TABLE.name() ) ) && session.getTable() == null) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.TABLE_OPEN_REQUIRED.toString());
				sr.setAmadeusMessage( CodeDefinition.TABLE_OPEN_REQUIRED.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			// line can only be canceled if booking after finance is allowed for the table
			if ( !isBookAfterFinanceAllowed(appctx, session.getTable()) ) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_AFTER_FINANCE.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_AFTER_FINANCE.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			// This refuses the cancel when waiterNotallowedBook reports that the waiter may not
			// book on this table. The message used is the "not after split" one.
			if ( waiterNotallowedBook(appctx, session.getTable(), session.getWaiter() , session, command) ) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_BOOK_NOT_AFTER_SPLIT.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}

			BookingManager bm = (BookingManager)(ApplicationController.getInstance().getBusinessService( appctx, "BookingManager" ));
			String id = command.getId();

			String countstr = "1";
			// A leading count is split off the command id. "3x12" and "3*12" both give count 3 and
			// id "12". 'x' is looked for before '*', and an id with neither keeps count 1.
			int index = id.indexOf( (char)'x' );
			if (index == -1)
				index = id.indexOf( (char)'*' );

			if (index != -1) {
				countstr = id.substring( 0, index );
				id = id.substring( index + 1 );
			}

			long count = 1;
			try {
				count = Long.parseLong( countstr );
			} catch (NumberFormatException nfe) {
				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), countstr ) );
				sr.setParams( new Object[] { countstr } );
				return new Result[]{sr};
			}

			// A count of 0 is rejected. Long.parseLong accepts a negative count such as "-2x12",
			// and that value is passed on unchanged.
			if (count == 0) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_UPDATE_INVALID_INPUT.getLongText( appctx.getLocale(), countstr ) );
				sr.setParams( new Object[] { countstr } );
				return new Result[]{ sr };
			}

			String priceobj = (String) command.getParams().get( "price" );
			String pricelevelobj = (String) command.getParams().get( "pricelevel" );
			String sortorderobj = (String) command.getParams().get( "sortorder" );
			String financeobj = (String) command.getParams().get( "finance" );
			String onholdobj = (String) command.getParams().get( "onhold" );

			// get table from the session
			TableHeader tableheader = session.getTable();
			Long forid = null;
			String foridobj = (String) command.getParams().get( "tabledataid" );
			if (foridobj != null) {
				try {
					forid = Long.parseLong( foridobj );
				} catch (NumberFormatException nfe) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), foridobj ) );
					sr.setParams( new Object[]{foridobj} );
					return new Result[] { sr };
				}
			}

			// Check to see if there is a different table specified for
			// this command. If so use that one instead if
			// available.
			String table = (String) command.getParams().get( "table" );
			// A table number written with a comma is turned into dot form, so "12,1" becomes
			// "12.1" before it is compared and opened.
			if ( table != null && table.toString().indexOf(',') != -1 )
				table = table.replace( ',', '.' ); // convert from europe format to US

			// A table is only opened when it differs from the session table. The session is then
			// saved so later commands see the new table.
			if ( table != null && (tableheader == null || ! table.toString().equals( tableheader.getTableNumber() ) ) ) { // only open the table if the table is not already the current table
				tableheader = bm.openTable( appctx, table, session );
				session.setTable( tableheader );
				// update session
				((AmadeusSessionManager) (ApplicationController.getInstance().getBusinessService( appctx, "AmadeusSessionManager" )))
				.saveSession( appctx, session );
			}

			// This covers both an unopened session table with no "table" parameter and an
			// openTable call that returned null.
			if ( tableheader == null ) {

				sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_TABLE, command.getSubject(),
						command.getAction() );
				sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_TABLE.toString());
				sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_TABLE.getLongText( appctx.getLocale() ) );
				return new Result[]{sr};
			}


			// Check all the other values
			// reason
			int reason = 0;
			// A reason of 0 means "none given". A given reason must parse as an int and match the
			// number of a known CancellationReason. An empty or null list rejects every given
			// reason.
			String reasonobj = (String) command.getParams().get( "reason" );
			if (reasonobj != null) {
				try {
					reason = Integer.parseInt( reasonobj );
				} catch (NumberFormatException nfe) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), reasonobj ) );
					sr.setParams( new Object[] { reasonobj } );
					return new Result[] { sr };
				}

				// now check if the reason is known in the system
				CancellationReason[] reasons = (CancellationReason[]) ((DataAccessObject) (ApplicationController.getInstance().getBusinessService( appctx, "CancellationReasonDao" ))).readAll( appctx, null );
				boolean found = false;
				if (reasons != null) {
					for (CancellationReason cr : reasons) {
						if (cr.getNumber() == reason) {
							found = true;
							break;
						}
					}
				}
				if ( !found ) {
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), reasonobj ) );
					sr.setParams( new Object[] { reasonobj } );
					return new Result[] { sr };
				}
			}

			// -- addinfo
			String addinfoobj = StringUtils.trimToNull( (String) command.getParams().get( "addinfo" ) );
			if (addinfoobj != null) {
				try {
					addinfoobj = new String( Base64.decode( addinfoobj ), "UTF-8" );
				} catch (Exception exc) {
					addinfoobj = null;
				}
			}

			// remember the highest table data id on the table before the cancellation is created
			long previousid = 0;
			long testid = 0;
			TableData[] tabledata = tableheader.getData( appctx );
			if (tabledata != null && tabledata.length >0 ){
				for (TableData tableData2 : tabledata ) {
					if ( tableData2.getId() > testid)
						testid = tableData2.getId();
				}
				previousid = testid;
			}
			command.getParams().put("previousid", previousid );

			ArrayList<TableDataRefImpl> canceltds = null;
			CompressionManager cm = (CompressionManager) (ApplicationController.getInstance().getBusinessService( appctx, "CompressionManager" ));
			// The table data is read again here rather than reusing the array above.
			tabledata = tableheader.getData( appctx );
			if (tabledata != null) {

				// Ids are matched in this order: "last", an explicit "id" parameter, "slip",
				// "all", then a PLU given with the "plu" parameter. Any other id is invalid input.
				if ( id.equalsIgnoreCase( "last" ) ) {

					TableDataRefImpl canceltd = cm.getLastTableDataRefNotPrinted(appctx, tabledata );

					if (canceltd != null) {
						if ( canceltds == null)
							canceltds = new ArrayList<TableDataRefImpl>();

						canceltds.add( canceltd );
					}
				} else if ( command.getParams().get( "id" ) != null ) {

					String cancelidstr = (String) command.getParams().get( "id" );
					String cancelcountstr = "1";

					index = getCountIndex( cancelidstr );
					if (index != -1) {
						// The "id" parameter can carry its own count, such as "-2x45" or "2x45". A
						// leading sign is skipped, so both give count "2" and id "45". This count
						// is separate from the one taken from the command id above.
						if (cancelidstr.substring( 0, 1 ).equals( "-" ) || cancelidstr.substring( 0, 1 ).equals( "+" ) )
							cancelcountstr = cancelidstr.substring( 1, index );
						else
							cancelcountstr = cancelidstr.substring( 0, index );
						cancelidstr = cancelidstr.substring( index + 1 );
					}
					long longid = 0;
					long longcount = 0;
					try {
						longid = Long.parseLong( cancelidstr );
					} catch (NumberFormatException nfe) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
								command.getSubject(), command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( ( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), cancelidstr ) ));
						sr.setParams( new Object[] { cancelidstr } );
						return new Result[] { sr };
					}
					try {
						longcount = Long.parseLong( cancelcountstr );
					} catch (NumberFormatException nfe) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( ( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), cancelcountstr ) ));
						sr.setParams( new Object[] { cancelcountstr } );
						return new Result[] { sr };
					}

					// The lookup narrows step by step. It tries unprinted lines with this id
					// first, then any line with this id, then a single line by id. From that line
					// it searches again by PLU, price, price level, sort order and finance.
					canceltds = cm.getTableDataByIdNotPrinted(appctx, tabledata, longid, longcount );
					if (canceltds == null || canceltds.isEmpty()) {
						canceltds = cm.getTableDataById(appctx, tabledata, longid, longcount );
						if (canceltds == null || canceltds.isEmpty()) {
							// Cancellation could be triggered by a menu sub item which has no id.
							TableData cancelplutd = bm.getTableDataById( tabledata, longid );
							if (cancelplutd != null) {

								// This could also be a tender, an item with a different finance, or a captive supply article cancellation
								if (cancelplutd.getArticle().getType() == SalesArticleType.TENDER) {
									// A tender line is cancelled by booking a negative count
									// against its main line, not through storeCancel. That needs
									// the CANCEL_IMMEDIATE permission, and a course compilation
									// main line is refused.
									TableDataRefImpl newtdref = getMainAndDataRef(bm, cancelplutd, tabledata);

									if (newtdref != null) {

										if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {
											// Cancel of course compilation not allowed
											if ( newtdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION ) {
												return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
											}
											// validate the amount to cancel for the tender
											if ( ! isTenderInputOk(newtdref, cancelplutd.getArticle().getNumber(), longcount) ) {
												return resultError ( appctx, command, Severity.FAIL, Code.INVALID_INPUT, CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT,  new Object[0]) ;
											}
											command.getParams().put("cancelimmidate", Boolean.TRUE);
											command.getParams().put("cancelplutd", cancelplutd);
											Site site = session.getSite();
											MenuCard menucard = session.getMenucard(appctx);
											String plulist = session.getPluList();
											String plu = String.valueOf(cancelplutd.getArticle().getNumber());
											// The count is passed as "-" plus the count, so book()
											// creates the reverse entry. The parent line is the
											// main table data id found above.
											return book( appctx, session, menucard, site, plulist, command, plu, "-" + cancelcountstr, financeobj,
													pricelevelobj, null, priceobj,  sortorderobj, Long.valueOf(newtdref.getMainTableData().getId()).toString(),	addinfoobj,
													false, false, null, BOOKMENU.NORMAL, true );
										}
										return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
									}
									return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
								}

								// a negative finance items so never created by a pos
								if ( cancelplutd.getFinanceType().isCancel() || cancelplutd.getFinanceType().isDirectCancel() ){
									sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
									sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
									sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale(), cancelidstr ) );
									sr.setParams( new Object[] { cancelidstr } );
									return new Result[] { sr };
								}

								// repeat the search but this time find the cancellations by plunumber. Hopefully the cancellation PLU
								// is the same PLU that was booked. It order to enforce this some more we only select items which have the same plunumber, price, price level,
								// sort order, and finance as the item to be cancelled
								canceltds = cm.getTableDataByPluNotPrinted(appctx, tabledata, session.getPluList(), cancelplutd.getArticle().getNumber(),
										cancelplutd.getPricePerUnit(), cancelplutd.getPriceLevel().getNumber(), cancelplutd.getSortOrder().getNumber(), cancelplutd.getFinanceType().getNumber(), (onholdobj!=null), longcount);
								// if not found, pick one
								if (canceltds == null || canceltds.isEmpty()) {
									canceltds = cm.getTableDataByPlu(appctx, tabledata, session.getPluList(), cancelplutd.getArticle().getNumber(),
											cancelplutd.getPricePerUnit(), cancelplutd.getPriceLevel().getNumber(), cancelplutd.getSortOrder().getNumber(), cancelplutd.getFinanceType().getNumber(), (onholdobj!=null), longcount );
								}
							}
						}
					}

					// If still not found read the table data directly; a captive supply entry may no longer be on the table.
					if (canceltds == null || canceltds.isEmpty()) {
						// When nothing matches on the table, the line is read by id from storage.
						// If it carries a captive supply finance type, it goes to
						// storeCancelCappitiveSupply and returns early. Otherwise the id is
						// rejected.
						TableData tdcancel = TableDataDao.getInstance().read( appctx, longid );
						if ( tdcancel != null && tdcancel.getCaptiveSupplyfinanceType()!= null){
							return storeCancelCappitiveSupply( appctx, command, session, tdcancel, bm, cm, tableheader);
						}

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale(), cancelidstr ) );
						sr.setParams( new Object[] { cancelidstr } );
						return new Result[] { sr };
					}
				} else if ( id.equalsIgnoreCase( "slip" ) ) {

					// the slip is either for a single statement or for a group of statement; a group of statements is colleted in the table data ref
					if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_SLIP.name() ) )) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
					canceltds = cm.getSlipTableDataRef(appctx, tabledata );
				} else if ( id.equalsIgnoreCase( "all" ) ) {

					if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_TABLE.name() ) )) {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
					canceltds = cm.getAllTableDataRef(appctx, tabledata );
				} else {

					// cancel by plu: find the article and then the matching lines on the table
					if(command.getParams().get("plu") != null) {

						DataAccessObject salesarticledao = (DataAccessObject)( ApplicationController.getInstance().getBusinessService( appctx, "SalesArticleDao" ) );

						SalesArticle article = bm.getArticle( appctx, id, session.getPluList() );
						int plunumber = 0;

						// there is no article with this number
						if (article == null) {

							try {
								plunumber = Integer.parseInt( id );
							} catch (Exception exc) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), id ) );
								sr.setParams( new Object[] { id } );
								return new Result[] { sr };
							}

							ArrayList<Result>resList = new ArrayList<Result>();

							Changeable<Boolean> plunumberenteredstr = new Changeable<Boolean>( false );
							article = isArticleValid(appctx, command, session, id, "0", null, count, plunumberenteredstr, false, resList);
							if ( article != null ) {
								plunumber = article.getNumber();
								id = "" + plunumber;
							}
						} else {
							plunumber = PluNumberManagerImpl.getInstance().getPluNumber( appctx, id, session.getPluList() );

						}

						Long pricelong = null;
						if (priceobj != null) {
							double price = 0d;
							try {
								price = Double.parseDouble( priceobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), priceobj ) );
								sr.setParams( new Object[] { priceobj } );
								return new Result[] { sr };
							}

							// The entered price is converted to the internal long form before it
							// is compared with table lines.
							pricelong = MathImpl.getInstance().convert( appctx, Double.valueOf( price ) );
						}
						Integer pricelevel = null;
						if (pricelevelobj != null) {
							try {
								pricelevel = Integer.parseInt( pricelevelobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), pricelevelobj ) );
								sr.setParams( new Object[] { pricelevelobj } );
								return new Result[] { sr };
							}
						}
						Integer sortorder = null;
						if (sortorderobj != null) {
							try {
								sortorder = Integer.parseInt( sortorderobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), sortorderobj ) );
								sr.setParams( new Object[] { sortorderobj } );
								return new Result[] { sr };
							}
						} else if (article != null && article.getSortOrder() != null) {
							sortorder = article.getSortOrder().getNumber();
						} else {

							// use the sort order of the last sort order line on the table
							if (tabledata != null) {
								for (int i = tabledata.length - 1; i >=0; i--) {
									if ( tabledata[i].getArticle() != null && tabledata[i].getArticle().getType() == SalesArticleType.SORTORDER ) {
										sortorder = tabledata[i].getArticle().getSortOrder().getNumber();
										break;
									}
								}
							}
						}

						Integer finance = null;
						if (financeobj != null) {
							try {
								finance = Integer.parseInt( financeobj );
							} catch (NumberFormatException nfe) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,
										command.getSubject(), command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), financeobj ) );
								sr.setParams( new Object[] { financeobj } );
								return new Result[] { sr };
							}

							FinanceType financeType = bm.getFinanceType( appctx, finance );

							// A PLU cancel may not name a captive supply finance type.
							if ( financeType != null && financeType.isCaptiveSupply()) {
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT,command.getSubject(),command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), financeobj ) );
								sr.setParams( new Object[] { financeobj } );
								return new Result[] { sr };
							}
						}

						// a tender is cancelled against the last line not printed
						if ( article != null && article.getType() != null && article.getType() == SalesArticleType.TENDER ){

							TableDataRefImpl lasttdref = cm.getLastTableDataRefNotPrinted(appctx, tabledata );
							if ( lasttdref != null ){

								if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {

									// Cancel of course compilation not allowed
									if ( lasttdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION ) {
										return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
									}

									if ( ! isTenderInputOk(lasttdref, article.getNumber(), count) ) {

										return resultError ( appctx, command, Severity.FAIL, Code.INVALID_INPUT, CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT,  new Object[0]) ;
									}
									for (TableData d : lasttdref.getRefTableData()) {

										if (d.getArticle() != null && d.getArticle().getNumber() == article.getNumber() && d.getCount() > 0 && d.getFinanceType().isSales()) {
											command.getParams().put("cancelplutd", d);
											break;
										}
									}
									command.getParams().put("cancelimmidate", Boolean.TRUE);
									Site site = session.getSite();
									MenuCard menucard = session.getMenucard(appctx);
									String plulist = session.getPluList();
									return book( appctx, session, menucard, site, plulist, command, id, "-" + countstr, financeobj,
											pricelevelobj, null, priceobj,  sortorderobj, Long.valueOf(lasttdref.getMainTableData().getId()).toString(),	addinfoobj,
											false, false, null, BOOKMENU.NORMAL, true );

								}
								return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
							}
							return resultError ( appctx,  command, Severity.FAIL, Code.NOT_ALLOWED, CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED,  new Object[0] );
						}
						// Find the table data
						canceltds =cm.getTableDataByPluNotPrinted(appctx, tabledata, session.getPluList(), plunumber, pricelong, pricelevel, sortorder, finance, (onholdobj!=null), count );
						// if not found, pick one
						if (canceltds == null || canceltds.isEmpty()) {
							canceltds =cm.getTableDataByPlu(appctx, tabledata, session.getPluList(), plunumber, pricelong, pricelevel, sortorder, finance, (onholdobj!=null), count );
						}
					} else {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), id ) );
						sr.setParams( new Object[] { id } );
						return new Result[] { sr };
					}
				}
			}

			if (canceltds != null && !canceltds.isEmpty()) {

				// We found a cancellation, if it includes a captive supply then we have to first switch the captive supply to Sales

				// check for a captive supply type
				FinanceType csft = cm.includesFinanceCaptiveSupply(canceltds);

				if (csft != null) {
					((FinanceCommandHandler) FinanceCommandHandler.getInstance()). swapFinanceType( appctx, session, csft, bm.getFinanceTypeSales( appctx ), false );
				}

				// Is for one of the lines not printed, then this is the line cancel
				if (!cm.isPrinted(canceltds)) {

					if ( id.equalsIgnoreCase( "last" ) ) {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_LINE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					} else if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCEL_IMMEDIATE.name() ) )) {

						// it is allowed so we allow.

					} else {
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr  };
					}
					// if this is not the line cancel then some correction is requested on the table
				} else {

					if ( id.equalsIgnoreCase( "last" ) ) {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CORRECT_TABLE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					} else {

						if (!"Y".equals( session.getParameter( WaiterRoleCancellation.CORRECT_TABLE.name() ) )) {
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
									command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					}

					// If there is supposed to be a cancellation reason, then we look at the command to see if there is one. The reason
					// is supposed to the passed as a parameter. If it is not there then we display the reasons
					String reasons = null;
					SalesArticlePrice price = null;
					for (TableDataRefImpl canceltd: canceltds) {

						price = canceltd.getMainTableData().getArticle().getPriceWithFallback( session, canceltd.getMainTableData().getMenuCard().getId(), canceltd.getMainTableData().getSite().getId() );

						// With no reason given, a reason is required when the price marks it
						// mandatory or the waiter role demands one. The reason list is returned
						// with an action that repeats this cancel, and nothing is stored yet.
						if ( reason == 0 && ( ( price != null && price.isCancellationReasonMandatory() ) || "Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATIONREASON.name() ) ) ) ) {
							Map<String, Object> params = new HashMap<String, Object>();
							if (id.equalsIgnoreCase( "last" )) {
								// pass the table number if it is available
								params.put("action", getActionCancelLast(table) );
							} else if (id.equalsIgnoreCase( "all" )) {
								params.put("action", getActionCancelAll(table) );
							} else {
								params.put("action", (command.getParams().get("plu") != null) ? getActionCancelPlu(command.getId(), priceobj, pricelevelobj, foridobj, table) : getActionCancelId((String)command.getParams().get("id"), table) );
							}
							reasons = CancellationReasonSectionGenerator.getInstance().getSectionData( appctx, null, null, params, false );
							if (reasons != null) {
								command.getParams().put( "cancellationreasons", reasons );
								sr.setAmadeusCode( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.toString() );
								sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.getLongText( appctx.getLocale() ) );
								return new Result[] { sr };
							} else {

								// we have a problem, it was indicated that the cancellation reason is mandatory. but
								// no reasons listed. The only way we can handle this is by not making a cancellation
								// and informing the waiter
								sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),	command.getAction() );
								sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOREASONS.toString());
								sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_NOREASONS.getLongText( appctx.getLocale() ) );
								return new Result[] { sr };
							}
						}
					}
				}
				// This is a sanity check, if for any reason one of the items found is a captive supply item then we
				// do not allow the cancellation.
				for (TableDataRefImpl tdref : canceltds) {

					if (tdref.isArticle() && tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType().isCaptiveSupply()) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.toString());
						sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_INVALID_INPUT.getLongText( appctx.getLocale(), Long.valueOf(tdref.getMainTableData().getId())  ) );
						sr.setParams( new Object[] { Long.valueOf(tdref.getMainTableData().getId())  } );
						return new Result[] { sr };
					}
				}

				// check if we do not allow cancels after subtotal
				if ( "Y".equals( session.getParameter( WaiterRolePermissions.WR_CANCEL_AFTER_SUBTOTAL_PROHIBITED.name() ) ) ) {

					// Only the first found line is compared. If its id is at or below the last
					// finance subtotal id, it was booked before that subtotal and cannot be
					// cancelled.
					long subtotalid = cm.lastFinanceSubTotalId(cm.getAllTableDataRef(appctx, tabledata));

					if (canceltds.get(0).getMainTableData().getId() <= subtotalid) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
						sr.setAmadeusCode(CodeDefinition.SUBTOTAL_CANCEL_NOT_ALLOWED.toString());
						sr.setAmadeusMessage(CodeDefinition.SUBTOTAL_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
						return new Result[] { sr };
					}
				}

				// did we cancel a finance or payment? Local vouchers may be cancelled.
				ArrayList<TableDataRefImpl> finances = new ArrayList<TableDataRefImpl>();
				// Finance and payment lines cannot be cancelled here, except local vouchers.
				for ( TableDataRefImpl tableDataRefImpl : cm.includesFinances( canceltds ) ) {
					if (!tableDataRefImpl.getMainTableData().isLocalVoucher()){
						finances.add( tableDataRefImpl );
					}
				}
				if (finances != null && finances.size() > 0) {

					// yes we did
					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
					return new Result[] { sr };
				}

				// Now do the actual cancellation.
				storeCancel( appctx, session, tabledata, bm, tableheader, canceltds, reason, addinfoobj, false, command );

				// if the table was not printed, immidiate rejects will be allowed
				if (canceltds != null && canceltds.size() > 0 && !canceltds.get(0).getMainTableData().isPrinted())
					command.getParams().put( "cancelimmidate", Boolean.TRUE );

			} else {

				// no matching lines found: fall back to a general or a subsequent cancellation

				Map<String, Boolean> plunumber2entered = new HashMap<String, Boolean>();
				plunumber2entered.put( "plunumber", Boolean.FALSE );

				// getArticle reads the "plunumber" entry of this map, which is set to false
				// beforehand.
				SalesArticle article = getArticle( appctx, session, bm, id, plunumber2entered );


				Site site = session.getSite();
				MenuCard menucard = session.getMenucard(appctx);

				// If there are rules that the cancellation reason should be asked, then we issue a warning
				if ( article != null ) {

					// The same mandatory-reason rule as for found lines is applied, using the
					// price from the session's menu card and site.
					SalesArticlePrice price = article.getPriceWithFallback( session, menucard.getId(), site.getId() );

					if ( reason == 0 && ( ( price != null && price.isCancellationReasonMandatory() ) || "Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATIONREASON.name() ) ) ) ) {
						Map<String, Object> params = new HashMap<String, Object>();
						if (id.equalsIgnoreCase( "last" )) {
							params.put("action", getActionCancelLast(table) );
						} else if (id.equalsIgnoreCase( "all" )) {
							params.put("action", getActionCancelAll(table) );
						} else {
							params.put("action", (command.getParams().get("plu") != null) ? getActionCancelPlu(command.getId(), priceobj, pricelevelobj, foridobj, table) : getActionCancelId((String)command.getParams().get("id"), table) );
						}

						String reasons = CancellationReasonSectionGenerator.getInstance().getSectionData( appctx, null, null, params, false );
						if (reasons != null) {
							command.getParams().put( "cancellationreasons", reasons );
							sr.setAmadeusCode( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.toString() );
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_REASONSLISTED.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						} else {

							// we have a problem, it was indicated that the cancellation reason is mandatory. But
							// no reasons listed. The only way we can handle this is by not making a cancellation
							// and informing the waiter
							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_INPUT, command.getSubject(),	command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOREASONS.toString());
							sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOREASONS.getLongText( appctx.getLocale() ) );
							return new Result[] { sr };
						}
					}
				}

				// first try a general cancellation
				if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATION_GENERAL.name() ) )) {

					// The boolean passed as true marks a general cancellation, and false a
					// subsequent one. A failed general cancel of "last" gets its own message code.
					if (!storeCancel( appctx, session, bm, tableheader, id, count, priceobj, true, reason, addinfoobj ) ) {

						if ( id.equalsIgnoreCase( "last" ) ) {

							sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),	command.getAction() );
							sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_LAST_NOT_ALLOWED.toString());
							sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_LAST_NOT_ALLOWED.getLongText( appctx.getLocale(), id ) );
							return new Result[] { sr };
						}
						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.getLongText( appctx.getLocale(), id ) );
						return new Result[] { sr };
					}
				}
				// otherwise try a subsequent cancellation
				else if ("Y".equals( session.getParameter( WaiterRoleCancellation.CANCELLATION_SUBSEQUENT.name() ) )) {

					if (!storeCancel( appctx, session, bm, tableheader, id, count, priceobj, false, reason, addinfoobj ) ) {

						sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_ARTICLE, command.getSubject(),
								command.getAction() );
						sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.toString());
						sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_ARTICLE.getLongText( appctx.getLocale(), id ) );
						return new Result[] { sr };
					}
				} else {

					sr = new SimpleResult( command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(),
							command.getAction() );
					sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
					sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText( appctx.getLocale() ) );
					return new Result[] { sr };
				}
			}

			// The success code is only reached after the lines were stored or a general or
			// subsequent cancel succeeded.
			sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_OK.toString());
			sr.setAmadeusMessage( CodeDefinition.ARTICLE_CANCEL_OK.getLongText( appctx.getLocale() ) );
			return new Result[] { sr };

		} else {
			sr = new SimpleResult( command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction() );
			sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_INVALID_SESSION.toString());
			sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_INVALID_SESSION.getLongText( appctx.getLocale() ) );
			return new Result[] { sr };
		}
	}

}

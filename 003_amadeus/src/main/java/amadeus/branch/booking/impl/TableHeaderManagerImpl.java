package amadeus.branch.booking.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderManager;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.ArrayList;

public class TableHeaderManagerImpl implements TableHeaderManager {

	private static TableHeaderManager instance = new TableHeaderManagerImpl();
		
	/**
	 * made private, use static getInstance() instead
	 */
	private TableHeaderManagerImpl(){
	}

	/*
	 * get Instance of TableHeaderManager's
	 */
	public static TableHeaderManager getInstance() {
		return instance;
	}

	/**
	 * Determines the table number for a new table derived from the given table.
	 * If the table number is used by a table without a document number, a dot
	 * concatenated with an integer is appended, ex. "100.1", until a free number is found.
	 * @param appctx The context
	 * @param session The AmadeusSession
	 * @param tableHeader The source table
	 * @return the table number for the new table
	 */
	private String getNextTableNumber(ApplicationContext appctx, AmadeusSession session, TableHeader tableHeader) {
		// Counts upward from 1 on every probe and is never reset, so each appended suffix is
		// larger than the one before.
		int tableindex = 1;

		String result = tableHeader.getTableNumber();

		// The table is looked up per waiter and per FGC id, so numbers are only checked for
		// collisions within that scope.
		BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService( appctx, "BookingManager" );
		TableHeader table = bm.getTable( appctx, session.getWaiter(), result, session.getFGC( appctx ).getId() );

		// The source number is kept as is when no table with it exists, or when the existing one
		// has a document number other than 0.
		if (table != null && table.getDocumentNumber() == 0) {
			while (table != null && table.getDocumentNumber() == 0) {
				// The suffix is appended to the number of the table just found, not to the
				// original number.
				result = table.getTableNumber() + "." + tableindex;
				table = bm.getTable( appctx, session.getWaiter(), result, session.getFGC( appctx ).getId() );
				tableindex++;
			}
		}

		return result;
	}  

	/**
	 * 
	 * @param appctx
	 * @param session
	 * @param table The table whose data will be copied
	 * @return Copy of the old table with a incremented internal number concatenated with a dot.
	 */
	@Override
	public TableHeader createCreditNote( ApplicationContext appctx, AmadeusSession session, TableHeader table ){	

		BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService( appctx, "BookingManager" );

		// The number is chosen before the table is opened, so nothing here reserves it against
		// another caller.
		String tablenumber = getNextTableNumber( appctx, session, table );

		TableHeader creditnote = bm.openTable(appctx, tablenumber, session);
		// When openTable yields null, nothing is copied and null is returned.
		if (creditnote!=null) {
			creditnote.setAccountingType(AccountingType.CREDITNOTE);
			// Only a table without an archive parent becomes the parent; otherwise the archive
			// parent is carried over and the parent stays null.
			creditnote.setParentId( table.getArchiveParentId()==null?table.getId():null );
			creditnote.setArchiveParentId( table.getArchiveParentId() );
			// Guest counts are negated so the credit note cancels the source table, for example 3
			// adults become -3.
			creditnote.setNumberOfAdults( table.getNumberOfAdults()*-1 );
			creditnote.setNumberOfKids( table.getNumberOfKids()*-1 );
			creditnote.setNumberOfInfants( table.getNumberOfInfants()*-1 );
			creditnote.setDebitor( table.getDebitor() );
			creditnote.setDebitorText( table.getDebitorText() );

			CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService( appctx, "CompressionManager" );

			TableData[] data = table.getData( appctx ); 

			ArrayList<TableDataRefImpl> dataref = cm.getTableDataRefList(data);
			if (dataref!=null){
				for (TableDataRefImpl tdref:dataref){
					// Every booking is moved under the credit note, including pseudo bookings,
					// unlike in cloneTableData.
					tdref.setTableHeader(creditnote);                       
					if( session.getWaiter() != null )
						tdref.setWaiter(session.getWaiter(), session.getWaiter().getPerson( appctx ));
					if( session.getMasterWaiter() != null )
						tdref.setMasterWaiter( session.getMasterWaiter(), session.getMasterWaiter().getPerson( appctx ) );
					else
						tdref.setMasterWaiter( null, null);
					// The credit note cancels the table: its bookings are the negated ones, as its guest counts.
					negate( tdref.getMainTableData() );
					if (tdref.getRefTableData()!=null)
						for (TableData td:tdref.getRefTableData())
							negate( td );
					// The last argument is true here and false in cloneTableData.
					bm.storeBookingInternal( appctx, session, tdref, true );
				}
			}
		}
		return creditnote;
	}

	private static void negate( TableData td ){
		td.setCount( -td.getCount() );
		td.setAmount( -td.getAmount() );
		td.setBalance( -td.getBalance() );
	}

	/**
	 * 
	 * @param appctx
	 * @param session
	 * @param table The table whose data will be copied
	 * @return Copy of the old table with a incremented internal number concatenated with a dot.
	 */
	@Override
	public TableHeader cloneTableData(ApplicationContext appctx, AmadeusSession session, TableHeader table) {	

		BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService( appctx, "BookingManager" );

		String tablenumber = getNextTableNumber( appctx, session, table );

		TableHeader clonetable = bm.openTable(appctx, tablenumber, session);                
		// When openTable yields null, nothing is copied and null is returned.
		if (clonetable!=null) {
			// The clone is an open table with the same positive guest counts, not a reversal.
			clonetable.setAccountingType(AccountingType.OPENTABLE);
			clonetable.setParentId(table.getArchiveParentId()==null?table.getId():null);
			clonetable.setArchiveParentId( table.getArchiveParentId() );
			clonetable.setNumberOfAdults( table.getNumberOfAdults() );
			clonetable.setNumberOfKids( table.getNumberOfKids() );
			clonetable.setNumberOfInfants( table.getNumberOfInfants() );
			clonetable.setDebitor( table.getDebitor() );
			clonetable.setDebitorText( table.getDebitorText() );

			CompressionManager cm = (CompressionManager)ApplicationController.getInstance().getBusinessService( appctx, "CompressionManager" );

			TableData[] data = table.getData( appctx );                        

			ArrayList<TableDataRefImpl> dataref = cm.getTableDataRefList(data);
			if (dataref!=null){
				for (TableDataRefImpl tdref:dataref){
					// pseudo bookings (article id 0, not a voucher) are not copied
					if( tdref.getMainTableData().getArticle().getId() != 0 || tdref.getMainTableData().isVoucher() ) {
						tdref.setTableHeader( clonetable );                                                             
						tdref.setTerminal( session.getTerminal() );
						// Copied bookings get the current terminal and a reset booking time,
						// unlike those in a credit note.
						tdref.resetBookDateTime();
						if( session.getWaiter() != null )
							tdref.setWaiter( session.getWaiter(), session.getWaiter().getPerson( appctx ) );
						if( session.getMasterWaiter() != null )
							tdref.setMasterWaiter( session.getMasterWaiter(), session.getMasterWaiter().getPerson( appctx ) );
						else
							tdref.setMasterWaiter( null, null);
						bm.storeBookingInternal( appctx, session, tdref, false );
					}
				}
			}
		}    

		return clonetable;
	}
}

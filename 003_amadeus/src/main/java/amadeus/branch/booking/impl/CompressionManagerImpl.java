/*
 * Groups a table's raw booking lines (TableData) into main items, each carrying the reference
 * lines that point at it (TableDataRefImpl), and builds filtered and compressed views of them for
 * display, bills, slips, kitchen printing, splitting and cancelling. Nearly every public method
 * first calls one of the private builders getTableDataRefList or getTableDataRefListForMonitoring.
 * These pick the main lines, attach references through the recursive getReferenceList and then
 * apply cancel lines. Compressing views then pass through getCompressedTableDataRefList, which
 * merges equal entries, drops finance numbers 22 to 25 and sorts finance entries after articles;
 * getTableDataList flattens the result back into lines. Count-based selectors walk equal entries
 * and trim the last one with setCount until the requested count is used up.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.article.PluNumber;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableDataArchive;
import amadeus.branch.booking.TableDataCommon;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.TableDataDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

public final class CompressionManagerImpl implements CompressionManager {
     
	/**
	 * Created once when the class loads; with the constructor private, getInstance is the only way
	 * to reach the object, and the class keeps no other state.
	 */
	private static CompressionManager instance = new CompressionManagerImpl();
    
    private CompressionManagerImpl() {
    }

    /**
     * singelton
     */
    public static CompressionManager getInstance(){
        return instance;
    }
  
    /**
    * Get a range from given TableData - used for splitting 
    * @param appctx ApplicationContext
    * @param data TableData
    * @param fromid Long
    * @param untilid Long
    * @return
    */  
    @Override
    public TableData[] getTableDataFromUntilId(ApplicationContext appctx, TableData[] data, long fromid, long untilid) {
        // Built with unprinted cancel lines included, so such cancels can fall inside the range as
        // entries of their own.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, true, false);

        if (dataref != null){
            //remove the tableData items outside of fromid and untilid
            for (int i = dataref.size()-1; i >=0; i--){
                // The range excludes fromid and includes untilid: with fromid 10 and untilid 20,
                // main ids 11 to 20 stay and id 10 is removed.
                if (dataref.get(i).getMainTableData().getId() <= fromid ||
                    dataref.get(i).getMainTableData().getId() >  untilid){
                    dataref.remove(i);
                }
            }

            // Flattened without merging: each kept main line is followed by its reference lines,
            // in list order.
            ArrayList<TableData> result = getTableDataList(dataref, false);
            if (result != null)
                return result.toArray(new TableData[result.size()]);
            else
                return null;
        }else
            return null;
    }
     
    /**
     * Get a compressed view of the original TableData for monitoring
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public TableData[] getCompressedMonitorData(ApplicationContext appctx, TableData[] data) {
        // The monitoring builder lets only direct cancels reduce item counts and adds cancel-type
        // lines back as separate entries, whether printed or not.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefListForMonitoring(appctx, data);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref);
            ArrayList<TableData> result
                    = getTableDataList(datarefcompressed, false);
            if (result != null)
                return result.toArray(new TableData[result.size()]);
            else
                return null;
        }else
            return null;
    }
      
    /**
     * Get a compressed data with cancellations
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
     @Override
     public TableData[] getCompressedDataWithCancel(ApplicationContext appctx, TableData[] data) {
        // Flags are: not inverse, unprinted cancels kept as own entries, no captive-supply
        // reference lines.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, true, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref);
            ArrayList<TableData> result
                    = getTableDataList(datarefcompressed, false);
            if (result != null)
                return result.toArray(new TableData[result.size()]);
            else
                return null;
        }else
            return null;
    }
     
    /**
     * Get a compressed data witout cancellations
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public TableData[] getCompressedData(ApplicationContext appctx, TableData[] data) {
        // All flags false: cancelled quantities are already taken out of the main entries, and no
        // cancel line shows up as an entry of its own.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref);
            ArrayList<TableData> result
                    = getTableDataList(datarefcompressed, false);
            if (result != null)
                return result.toArray(new TableData[result.size()]);
            else
                return null;
        }else
            return null;
    }
    /**
     * Get a compressed data for bill
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public TableData[] getCompressedDataForBill(ApplicationContext appctx, TableData[] data,
                                                boolean doCompressDifTenders) {
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref, false, doCompressDifTenders);
            ArrayList<TableData> result
                    = getTableDataList(datarefcompressed, false);
            if (result != null)
                return result.toArray(new TableData[result.size()]);
            else
                return null;
        }else
            return null;
    }
    /**
     * Get a compressed data with the given reference data
     * @param appctx ApplicationContext
     * @param dataref ArrayList<TableDataRefImpl>
     * @return
     */
    @Override
    public ArrayList<TableData> getCompressedData(ApplicationContext appctx, ArrayList<TableDataRefImpl> dataref) {
        // Takes an already built ref list, so the caller chooses which builder and flags produced
        // it; null in gives null out.
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref);
            ArrayList<TableData> result
                    = getTableDataList(datarefcompressed, false);
            if (result != null)
                return result;
            else
                return null;
        }else
            return null;
    }
     
    /**
     * Get a compressed view of the original TableData for articles
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public List<TableDataRefImpl> getCompressedData4Articles(ApplicationContext appctx, TableData[] data) {
        // Returns the merged entries themselves, not flattened lines; the merge runs with the
        // table-header flag set, so entries from different headers can combine.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref, true, false);
            return datarefcompressed;
        }else
            return dataref;
    }
    /**
     * Get a compressed view of the original TableData for articles
     * @param appctx ApplicationContext
     * @param dataArchive TableDataArchive[]
     * @return
     */
    @Override
    public List<TableDataRefImpl> getCompressedData4Articles(ApplicationContext appctx, TableDataArchive[] dataArchive) {
        
        
        // Archive entries are unwrapped to their TableData so the same build and merge steps apply
        // as for live bookings.
        List<TableData> data = new ArrayList<TableData>();
        for(TableDataArchive ta: dataArchive){
            data.add(ta.getTableData());
        }
        
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data.toArray(new TableData[data.size()]), false, false, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> datarefcompressed
                    = getCompressedTableDataRefList(appctx, dataref, true, false);
            return datarefcompressed;
        }else
            return dataref;
    }
    
    
    /**
     * Get TableData out of the TableDataRefImpl
     * @param dataref ArrayList<TableDataRefImpl>
     * @return
     */
    @Override
    public ArrayList<TableData> getTableData(ArrayList<TableDataRefImpl> dataref){
        // Unlike getTableDataList, this flattening reads getRefTableData without a null check, so
        // every entry must carry a reference list.
        if (dataref != null){
            ArrayList<TableData> result = new ArrayList<TableData>();
            for(TableDataRefImpl tdref: dataref){
                result.add(tdref.getMainTableData());
                for(TableData td: tdref.getRefTableData()){
                    result.add(td);
                }
            }
            return result;
        }else
            return null;
    }
    
    /**
     * simple function for finding out if the two items with the given ids are the same
     * (main items and compressed tenders are compared).
     *
     * @param appctx      ApplicationContext
     * @param data        TableData[]
     * @param id1
     * @param id2
     * @param notprinted  boolean     get only reftds from id 2, that not printed yet
     * @return
     */
    private boolean equalData(ApplicationContext appctx, TableData[] data,
                              long id1, long id2, boolean notprinted){
        
        // Each lookup rebuilds the full ref list from data, so calling this for every entry of a
        // booking costs one full build per comparison.
        TableDataRefImpl tdref1 = getTableDataRefById(appctx, data, id1);
        TableDataRefImpl tdref2 = getTableDataRefById(appctx, data, id2);
        
        // With notprinted set, only the second item's printed flag is checked; a printed second
        // item never counts as equal.
        if (notprinted && tdref2.getMainTableData().isPrinted())
            return false;
        
        return equalTableDataRefImpl(tdref1, tdref2);
    }
     
    /**
     * simple function for finding out if the two items with the given ids are the same
     * (main items and compressed tenders are compared).
     *
     * @param appctx      ApplicationContext
     * @param data        TableData[]
     * @param id1
     * @param id2
     * @return
     */
    private boolean equalData(ApplicationContext appctx, TableData[] data, long id1, long id2){
        TableDataRefImpl tdref1 = getTableDataRefById(appctx, data, id1);
        TableDataRefImpl tdref2 = getTableDataRefById(appctx, data, id2);
        
        return equalTableDataRefImpl(tdref1, tdref2);
    }
    
    
    /**
     * get the compressed tenders from TableData
     * @param tdref
     * @return
     */
    public ArrayList<TableData> getCompressedTender(TableDataRefImpl tdref) {
    
        // Tender lines that compare equal under equalTableDataItem are summed onto the first one
        // seen. Example: A(2), B(1), A(3) gives A(5), B(1). The first line of each group is the
        // object taken from getRefTableData, so its count is changed in place.
        ArrayList<TableData> result =  new ArrayList<TableData>();
        
        for (TableData tendertd: tdref.getRefTableData()){
            int i = indexTableData(result,tendertd);
            if (i == -1){
                result.add(tendertd);
            }else{
                result.get(i).setCount(result.get(i).getCount() + tendertd.getCount());
            }
        }
        
        return result;
    }

    /**
     * simple function for finding out if the two items are the same.
     * the main items are compared, then the compressed tenders are compared against each other...
     *
     * @param tdref1      TableDataRefImpl
     * @param tdref2      TableDataRefImpl
     * @return
     */
    private boolean equalTableDataRefImpl(TableDataRefImpl tdref1, TableDataRefImpl tdref2){

        if (tdref1 != null && tdref2 != null) {
            if (!equalTableDataItem(tdref1.getMainTableData(), tdref2.getMainTableData()))
                return false;

            // Tender counts play no part: the lists need the same number of distinct tender kinds,
            // and each kind in the first list must have an equal item in the second.
            ArrayList<TableData> tender1 = getCompressedTender(tdref1);
            ArrayList<TableData> tender2 = getCompressedTender(tdref2);
            
            if (tender1.size() != tender2.size())
                return false;
            
            for(TableData td: tender1){
                int i = indexTableData(tender2, td);
                if (i == -1)
                    return false;
            }

            return true;
        }else
            return false;
        
    }

    /**
     * simple function for finding out if the item matches the given plu, price,
     * pricelevel, sortorder, finance and onhold state.
     *
     * only main items without references are taken.
     *
     * @param appctx      ApplicationContext
     * @param td          TableDataRefImpl
     * @param plulist
     * @param plunumber
     * @param price
     * @param pricelevel
     * @param sortorder
     * @param finance
     * @param onhold
     * @param notprinted
     * @return
     */
    private boolean equalData(ApplicationContext appctx, TableDataRefImpl td, String plulist, Integer plunumber, Long price, Integer pricelevel,
                              Integer sortorder, Integer finance, boolean onhold, boolean notprinted){

        // Only standalone main entries qualify: the line has no reference id and the entry has no
        // remaining reference lines after compression.
        if (td != null && td.getMainTableData() != null && td.getMainTableData().getReferenceId() == null && 
            td.getCompressedRefTableData(false).isEmpty()){
            PluNumber plu = td.getMainTableData().getArticle().getPluNumber(appctx, plulist, plunumber.toString());
            if (notprinted && td.getMainTableData().isPrinted())
                return false;
            // The item matches either through the plu resolved from the given plu list or directly
            // by its article number.
            if ((plu != null && plu.getNumber() == plunumber) ||
                td.getMainTableData().getArticle().getNumber() == plunumber) {
                // A null price, price level or finance acts as a wildcard. A null sort order does
                // not: it demands sort order number 0. With sortorder null, an item whose sort
                // order is 2 is rejected.
                if (price != null && td.getMainTableData().getPricePerUnit() != price)
                    return false;
                if (pricelevel != null && td.getMainTableData().getPriceLevel().getNumber() != pricelevel)
                    return false;
                if (sortorder != null){
                    if (td.getMainTableData().getSortOrder().getNumber() != sortorder)
                        return false;
                }else if (td.getMainTableData().getSortOrder().getNumber() != 0)
                    return false;
                if (finance != null && td.getMainTableData().getFinanceType().getNumber() != finance)
                    return false;
                // The on-hold flag must match exactly in both directions.
                if (td.getMainTableData().isPrintOnHold() != onhold)
                    return false;
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }

    }

    /**
     * get the last item, that was put in this bookings
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public TableDataRefImpl getLastTableDataRef(ApplicationContext appctx, TableData[] data) {
        // The builder keeps data order (it does not sort), so this is the last surviving main item
        // as stored in the array.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null && !dataref.isEmpty()){
            return dataref.get(dataref.size()-1);
        }
        return null;
    }
    /**
     * see above - get the last item that was put in this bookings and not printed yet
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public TableDataRefImpl getLastTableDataRefNotPrinted(ApplicationContext appctx, TableData[] data) {
        // Scans from the end and skips printed items as well as items whose article number is 0.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, true);
        if (dataref != null && !dataref.isEmpty()){
        	//the last non printed - which is not miscplu 
        	for(int i=dataref.size()-1;i>=0;i--){
        		if(!dataref.get(i).getMainTableData().isPrinted()
        		   && dataref.get(i).getMainTableData().getArticle().getNumber()!=0
        		){
            		return dataref.get(i);
        		}	
        	}
        	
        }
        return null;
    }
     
    /**
     * get the last item, that was given by given waiter
     * @param waiterid int
     * @param data TableData
     * @return
     */
    @Override
    public TableData getLastTableDataNotCanceledNotPrinted(int waiterid, TableData[] data){
        //normaly this should be the last one
        if(data!=null && data.length>0){
            // Scans from the newest line backwards. The first cancel, direct-cancel or printed
            // line met ends the search with null, so only lines after the last such line can
            // qualify. Example: [item by waiter 1, cancel] gives null.
            for(int i=data.length-1;i>=0;i--){
                if(data[i].getFinanceType().isDirectCancel() || data[i].getFinanceType().isCancel() || data[i].isPrinted()){
                    return null;
                }
                // The line must be a main-type line with no reference id, booked by the given
                // waiter.
                if(
                    (data[i].getReferenceId()==null) &&
                    (data[i].getArticle().getType() == SalesArticleType.MAIN
                    || data[i].getArticle().getType() == SalesArticleType.COURSE_COMPILATION
                    || data[i].getArticle().getType() == SalesArticleType.INFORMATION) &&
                    waiterid == data[i].getWaiter().getId()
                ){
                    return data[i];
                }
            }
        }

        return null;
    }

    

    /**
     * get only items, that still have to be put on the slip
     *
     * @param appctx      ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getSlipTableDataRef(ApplicationContext appctx, TableData[] data) {
        // Unprinted cancel lines are part of the list, so they also end up on the slip as entries
        // of their own.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, true, false);
        if (dataref != null) {
            ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
            for(TableDataRefImpl reftd:dataref){
                if (!reftd.getMainTableData().isPrinted()){
                    result.add(reftd);
                }
            }
            return result;
        }else{
            return null;
        }
    }
    /**
     * get only already printed items that can be canceled
     *
     * @param appctx      ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getMinusSlipTableDataRef(ApplicationContext appctx, TableData[] data) {
        //without cancellations
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null) {
            ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
            for(TableDataRefImpl reftd:dataref){
                if (reftd.getMainTableData().isPrinted()){
                    result.add(reftd);
                }
            }
            return result;
        }else{
            return null;
        }
    }

     

    /**
     * get only items, that still have to be put on the kitchen printer
     * @param appctx ApplicationContext
     * @param data TableData
     * @return ArrayList<TableDataRefImpl>
     */
    @Override
    public ArrayList<TableDataRefImpl> getPrintTableDataRef(ApplicationContext appctx, TableData[] data) {
        // Both unprinted cancels and captive-supply reference lines are included before filtering.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, true, true);
        if (dataref != null) {
            ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
            for(TableDataRefImpl reftd:dataref){
                // On-hold entries and entries carrying a captive-supply finance type are never
                // sent. Unprinted entries are sent. A printed course compilation is sent again
                // only while one of its reference lines is unprinted and has a course definition
                // entry.
                if (reftd.getMainTableData().isPrintOnHold()){
                    continue;
                }else if(reftd.getMainTableData().getCaptiveSupplyfinanceType()!= null){
                	continue; //behalter
                }else if (!reftd.getMainTableData().isPrinted()){
                    result.add(reftd);
                }else if (reftd.getMainTableData().getArticle() != null &&
                          reftd.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION){
                    boolean addit = false;
                    // addit is reset for each reference line but the loop breaks as soon as one
                    // qualifies, so after the loop it tells whether any line matched.
                    for(TableData t:reftd.getRefTableData()){
                        addit = false;
                        if (!t.isPrinted() && t.getCoursedefEntry() != null){
                            addit = true;
                            break;
                        }
                    }
                    if (addit){
                        result.add(reftd);
                    }
                }
            }
            return result;
        }else{
            return null;
        }
    }
     
    /**
     * get printed items (for making copies)
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getPrintForCopyTableDataRef(ApplicationContext appctx, TableData[] data) {
        // Returns printed entries only, leaving out on-hold ones; unprinted cancels are in the
        // built list but drop out here unless printed.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, true, false);
        if (dataref != null) {
            ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
            for(TableDataRefImpl reftd:dataref){
                if (reftd.getMainTableData().isPrintOnHold())
                    continue;
                if (!reftd.getMainTableData().isPrinted()){
                    continue;
                }else{
                    result.add(reftd);
                }
            }
            return result;
        }else{
            return null;
        }
    }

    /**
     * get the items, that should be printed when click on print bill.
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getPrintOnHoldTableDataRef(ApplicationContext appctx, TableData[] data) {
        // Keeps the entries flagged print-on-hold, the ones kept back until the bill is printed.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null){
            ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
            for(TableDataRefImpl reftd:dataref){
                if (reftd.getMainTableData().isPrintOnHold()){
                    result.add(reftd);
                }
            }
            return result;
        }else{
            return null;
        }
    }
 
    /**
     * get all items for this booking
     * @param appctx ApplicationContext
     * @param data TableData
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getAllTableDataRef(ApplicationContext appctx, TableData[] data) {
        // Entries after cancellation, in data order, without merging.
        ArrayList<TableDataRefImpl> dataref = getTableDataRefList(appctx, data, false, false, false);
        return dataref;
    }
    public ArrayList<TableDataRefImpl> getAllTableDataRef(ApplicationContext appctx, List<TableDataCommon> data) {
    	return null;
    }
     
    /** get the item with the given id
     * @param appctx ApplicationContext
     * @param data TableData
     * @param id long
     * @return
     */
    @Override
    public TableDataRefImpl getTableDataRefById(ApplicationContext appctx, TableData[] data, long id) {
        // Finds the first entry whose main id matches. The result is null when id names a
        // reference line, a fully cancelled item or nothing at all.
        ArrayList<TableDataRefImpl> dataref
                = getTableDataRefList(appctx, data, false, false, false);
        if (dataref != null) {
            for(TableDataRefImpl reftd: dataref){
                if (reftd.getMainTableData().getId() == id){
                    return reftd;
                }
            }
        }
        return null;
    }
 
    /** get the items with the given id and count if not already printed
     * @param appctx ApplicationContext
     * @param data TableData[]
     * @param id long
     * @param count long
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getTableDataByIdNotPrinted(ApplicationContext appctx, TableData[] data,
                                                                  long id, long count) {

        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        // An id not present in data gives an empty list, not null.
        TableData td = getTableDataById(data, id);

        if (td != null) {

            long cancelcount = count;
            //Prepair data
            ArrayList<TableDataRefImpl> equaltds = getEqualTableData(appctx, data, id, true);

            for (TableDataRefImpl tdref : equaltds) {

                // Greedy consumption. Example: count 5 against entries of 2, 2 and 3 takes 2 (3
                // left), then 2 (1 left), then trims the 3-entry to 1 and stops. If all equal
                // entries together hold fewer than count, the result is null.
                if (tdref.getMainTableData().getCount() <= cancelcount) {
                    result.add(tdref);
                    cancelcount = cancelcount - tdref.getMainTableData().getCount();
                } else {
                    // The trimmed entry comes from a list built inside this call, so the reduced
                    // count only affects the returned objects.
                    tdref.setCount(appctx, cancelcount);
                    result.add(tdref);
                    cancelcount = 0;
                }

                if (cancelcount <= 0) {
                    break;
                }
            }

            if (cancelcount > 0) {
                return null;
            }

            return result;

        } else {
            return result;
        }

    }

    /**
     * get the items equal to the item with the given id up to the given count,
     * the item with the given id first
     *
     * @param appctx      ApplicationContext
     * @param data        TableData[]
     * @param id          long
     * @param count       long
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getTableDataById(ApplicationContext appctx, TableData[] data,
                                                        long id, long count) {

        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        TableData td = getTableDataById(data, id);

        if (td != null) {

            long cancelcount = count;

            //Prepair data
            ArrayList<TableDataRefImpl> equaltds1 = getEqualTableData(appctx, data, id, false);
            ArrayList<TableDataRefImpl> equaltds = new ArrayList<TableDataRefImpl>();
            
            TableDataRefImpl idwenneed = null;
            for(TableDataRefImpl x:equaltds1){
            	if(x.getMainTableData().getId() != id){
            		equaltds.add(x);//this list is everything else
            	}else{
            		idwenneed = x;
            	}
            }
            if(idwenneed!=null){
            	equaltds.add(0,idwenneed);
            }
            
            // Same greedy consumption as the not-printed variant: whole entries while they fit,
            // then a trimmed last entry, and null if count cannot be reached.
            for (TableDataRefImpl tdref : equaltds) {

                if (tdref.getMainTableData().getCount() <= cancelcount) {
                    result.add(tdref);
                    cancelcount = cancelcount - tdref.getMainTableData().getCount();
                } else {
                    tdref.setCount(appctx, cancelcount);
                    result.add(tdref);
                    cancelcount = 0;
                }

                if (cancelcount <= 0) {
                    break;
                }
            }

            if (cancelcount > 0) {
                return null;
            }

            return result;

        } else {
            return result;
        }

    }

    /**
     * get items with the given plunumber and count if they are not printed.
     * @param appctx ApplicationContext
     * @param data TableData[]
     * @param plu Integer
     * @param price Long
     * @param count long
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getTableDataByPluNotPrinted(ApplicationContext appctx, TableData[] data, String plulist,
                                                                   Integer plu, Long price, Integer pricelevel,
                                                                   Integer sortorder, Integer finance, boolean onhold, long count) {

        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

       
        // With no matching entries and count above zero the result is null. A count of 0 with a
        // match returns that first match trimmed to zero.
        long cancelcount = count;

        //Prepair data
        ArrayList<TableDataRefImpl> equaltds = getEqualTableData(appctx, data, plulist, plu, price, pricelevel, sortorder, finance, onhold, true);

        for (TableDataRefImpl tdref : equaltds) {

            if (tdref.getMainTableData().getCount() <= cancelcount) {
                result.add(tdref);
                cancelcount = cancelcount - tdref.getMainTableData().getCount();
            } else {
                tdref.setCount(appctx, cancelcount);
                result.add(tdref);
                cancelcount = 0;
            }

            if (cancelcount <= 0) {
                break;
            }
        }

        if (cancelcount > 0) {
            return null;
        }

        return result;

    }

    /** get the items with the given plu number and count
     * @param appctx ApplicationContext
     * @param data TableData[]
     * @param plu Integer
     * @param price Long
     * @param count long
     * @return
     */
    @Override
    public ArrayList<TableDataRefImpl> getTableDataByPlu(ApplicationContext appctx, TableData[] data, String plulist,
                                                         Integer plu, Long price, Integer pricelevel,
                                                         Integer sortorder, Integer finance, boolean onhold, long count) {

        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        long cancelcount = count;

        //Prepair data
        ArrayList<TableDataRefImpl> equaltds = getEqualTableData(appctx, data, plulist, plu, price, pricelevel,
                sortorder, finance, onhold, false);

        for (TableDataRefImpl tdref : equaltds) {

            if (tdref.getMainTableData().getCount() <= cancelcount) {
                result.add(tdref);
                cancelcount = cancelcount - tdref.getMainTableData().getCount();
            } else {
                tdref.setCount(appctx, cancelcount);
                result.add(tdref);
                cancelcount = 0;
            }

            if (cancelcount <= 0L) {
                break;
            }
        }

        if (cancelcount > 0) {
            return null;
        }

        return result;

    }

    /**
     * get all the finance entries that are included in the
     * given TableData, except articles that are no vouchers,
     * entries without financetype and virtual finances
     * @param dataref ArrayList<TableDataRefImpl>
     * @return
     */
     @Override
     public ArrayList<TableDataRefImpl> includesFinances(ArrayList<TableDataRefImpl> dataref){

         // Keeps finance-like entries: articles are skipped unless they are vouchers, entries
         // without a finance type are skipped, and finance numbers 22 to 25 are left out as
         // virtual finances.
         ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

         if (dataref != null){

            for(TableDataRefImpl tdref: dataref){
                if(tdref.isArticle() && !tdref.getMainTableData().isVoucher()){
                    continue;
                }
                if(tdref.getMainTableData().getFinanceType() == null){
                    continue;
                }
                //virtual finances
                if((tdref.getMainTableData().getFinanceType().getNumber() == 22)    ||
                   (tdref.getMainTableData().getFinanceType().getNumber() == 23)    ||
                   (tdref.getMainTableData().getFinanceType().getNumber() == 24)    ||
                   (tdref.getMainTableData().getFinanceType().getNumber() == 25))
                {
                    continue;
                }
              
                    result.add(tdref);
            }
         }

        return result;
     }
    /**
     * get the financetype of the first captive supply finance entry
     * @param dataref
     * @return
     */
    @Override
    public FinanceType includesFinanceCaptiveSupply(ArrayList<TableDataRefImpl> dataref){
        
        if (dataref != null){
        	
           // Returns the finance type of the first non-article entry whose type is captive supply,
           // in list order, or null.
           for(TableDataRefImpl tdref: dataref){
               if(!tdref.isArticle() && tdref.getMainTableData()!=null && tdref.getMainTableData().getFinanceType() != null && tdref.getMainTableData().getFinanceType().isCaptiveSupply()){
                   return tdref.getMainTableData().getFinanceType();
               }
           }
        }
       
       return null;
    }
    
    
    
     
    /** Gives the tabledatareferenzId from the last Financetype Subtotal if it exist
     * @param dataref ArrayList<TableDataRefImpl>
     * @return long
     */
     @Override
     public long lastFinanceSubTotalId(ArrayList<TableDataRefImpl> dataref){
         
         //reverse all the financetypes - find the subtotal - and that's it  
         ArrayList<TableDataRefImpl> finances = includesFinances(dataref);
         
         
         if(finances!=null){
	         // Walks the filtered finances from the end, so the most recent subtotal wins; -1
	         // means none was found.
	         for(int i=finances.size()-1;i>=0;i--){
	        	 TableDataRefImpl tdref = finances.get(i);
	        	 if(tdref.isArticle()){
	        		 continue;
	        	 }
	        	 if(tdref.getMainTableData()== null){
	        		 continue;
	        	 }
	        	 if(tdref.getMainTableData().getFinanceType()==null){
	        		 continue;
	        	 }
	        	 if(	tdref.getMainTableData().getFinanceType().isSubTotal()){
	        		 return tdref.getMainTableData().getId();
	        	 }
	         }         
         }

        return -1;
      
     }
     
     /**
     * test if their are any printed items inside
     *
     * @param dataref ArrayList<TableDataRefImpl>
     * @return
     */
     @Override
     public boolean isPrinted(ArrayList<TableDataRefImpl> dataref){

        // True as soon as one entry's main line is printed; null or empty input gives false.
        if (dataref != null){

            for(TableDataRefImpl tdref: dataref){
                if (tdref.getMainTableData() != null &&
                    tdref.getMainTableData().isPrinted()){
                    return true;
                }
            }

        }
        return false;
      
     }

     
    /**
     * splits the field according to given field
     * note that this may only be used, if the field to split
     * is not in a voucher chain
     * @param appctx               ApplicationContext
     * @param data                 TableData[]
     * @param target               TableHeader
     * @param id                   long
     * @param count                long
     * @param insertSourceTableData ArrayList<TableDataRefImpl>
     * @param updateSourceTableData ArrayList<TableDataRefImpl>
     * @return
     */
    @Override
    public boolean splitTableData(ApplicationContext appctx, TableData[] data, TableHeader target, long id, long count,
                                  ArrayList<TableDataRefImpl> insertSourceTableData, ArrayList<TableDataRefImpl> updateSourceTableData) {

        // An id not in data counts as success with nothing moved, so both output lists stay empty.
        TableData td = getTableDataById(data, id);
        
        if (td != null) {

            long updatecount = count;
            
            // BookingManager is fetched from the application's service registry under that name
            // and is used to read the unmodified line counts.
            BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,"BookingManager");
            //Prepair data
            ArrayList<TableDataRefImpl> equaltds = getEqualTableData(appctx, data, id);
            
            //now we check, if the ref items can be also split in equal parts, otherwise the bons afterwards
            //cant be printed.
            
            
            Map<Integer,Long> refs = new HashMap<Integer,Long>();
            Long balancerabatt = 0L;
            for(TableDataRefImpl tdref:equaltds){
            	// Tenders can be split only when every non-captive reference count is a multiple
            	// of the main count. Example: main 3 with tender 6 passes, tender 4 fails.
            	// Captive-supply references are left out of this check.
            	boolean allTenderscanbesplit = true;
            	if(tdref.getRefTableData()!=null){
                    for(TableData ref:tdref.getRefTableData()){
                        
                    	if(ref.getCaptiveSupplyfinanceType()!=null){
                    		balancerabatt += ref.getBalance();
                    		continue;
                    	}
                    	
                    	if((ref.getCount() % tdref.getMainTableData().getCount()) != 0){
                        	allTenderscanbesplit = false;
                        }
                        if(refs.containsKey(ref.getArticle().getNumber())){
                            Long c = refs.get(ref.getArticle().getNumber());
                            c+=ref.getCount();
                            refs.put(ref.getArticle().getNumber(), c);
                        }else{
                        	refs.put(ref.getArticle().getNumber(),ref.getCount());
                        }
                    }
                }
            	// The original line from data supplies the stored count, which can differ from the
            	// entry's count after cancels were applied.
            	TableData orgtd = bm.getTableDataById(data,tdref.getMainTableData().getId());
            	// Partial split: used when tenders split evenly and either the entry holds more
            	// than is still to move or its count differs from the stored one. Otherwise the
            	// whole entry moves.
            	if(allTenderscanbesplit 
            	   && (tdref.getMainTableData().getCount()>updatecount
           		       || orgtd.getCount()!=tdref.getMainTableData().getCount()
            	   )
            	){
            		// If the stored count does not exceed what is to move, the loop stops early
            		// with count left over, and the method then returns false.
            		long newcount = orgtd.getCount() - updatecount; //e.g. 3 - 2 = 1
            		if(newcount<=0) break;
            		
            		if(tdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION){
            			tdref.setCount(appctx, newcount);
            		}else if(allTenderscanbesplit){
            			tdref.setCount(appctx, newcount);
            		}else{
            			return false;
            		}
                    updateSourceTableData.add(tdref);
                    
                    // The moved part becomes a new entry built from the source's main line and
                    // references, carrying the moved count and the target header. It goes to
                    // insertSourceTableData, while the source with the remaining count goes to
                    // updateSourceTableData.
                    TableDataRefImpl targettd = new TableDataRefImpl();
                    targettd.setMainTableData(tdref.getMainTableData());
                    targettd.setRefTableData(tdref.getRefTableData());
                    targettd.setCount(appctx, updatecount);
                    targettd.setTableHeader(target);
                    insertSourceTableData.add(targettd);
            		updatecount=0; 
            		
            	}else{
            		// Whole-entry move: an entry larger than the rest still to move, and not
            		// splittable, makes the split fail. Otherwise the entry is re-headed to the
            		// target and the rest is reduced by its count.
            		if(tdref.getMainTableData().getCount()>updatecount) return false;
            		updatecount=updatecount - tdref.getMainTableData().getCount();
            		tdref.setTableHeader(target);
                	updateSourceTableData.add(tdref);	
            	}
            	if (updatecount <= 0L) {
                    break;
                }
            }

            // The equal entries did not cover the requested count.
            if (updatecount > 0L) {
                return false;
            }

            return true;


        } else {
            return true;
        }

    }
 
     /**
     * get TableDatta by id - the help function
     *
     * @param data TableData[]
     * @param id   long
     * @return
     */
    private TableData getTableDataById(TableData[] data, long id){

        // A null array or a null element ends the search with null instead of throwing.
        try{
            for (TableData td: data){
                if (td.getId() == id){
                    return td;
                }
            }
            return null;
        }catch(NullPointerException e){
            return null;
        }
    }
     
    /** gets TableDataRefImpl item from list with tableid = id 
     * @param result ArrayList<TableDataRefImpl>
     * @param id long
     * @return TableDataRefImpl
     */    
    private TableDataRefImpl getTableDataRefById(ArrayList<TableDataRefImpl> result,long id){
    	// Entries whose main line is null are skipped; the first match wins.
    	for(TableDataRefImpl td:result){
    		if(td.getMainTableData()!=null && td.getMainTableData().getId()==id){
    			return td;
    		}
    	}
    	return null;
    }
    
    
     
    /**
     * get referencelist from the given tdref id
     * @param data TableData[]
     * @param td TableData
     * @return ArrayList<TableData>
     */
    @SneakyThrows
    private ArrayList<TableData> getReferenceList(TableData[] data, TableData td, boolean withcancel, boolean withcaptivesupply) {
       
	    		// Collects every line whose reference id equals td's id, skipping a line that
	    		// references itself. With withcancel, each child is cloned and followed
	    		// recursively, so a chain main → TD1 → TD2 ends up flat in one list. Without it,
	    		// only non-cancel sales lines are kept, plus captive-supply lines when
	    		// withcaptivesupply is set, and nothing is followed deeper.
	    		ArrayList<TableData> result = new ArrayList<TableData>();
	    		for (TableData reftd : data) {
	    			if((reftd==null || reftd.getReferenceId() == null))
	    					continue;
	    					
	    			if (reftd.getReferenceId().longValue() == td.getId()
	    				&& reftd.getId() != td.getId()) {
	    				//cancels are kept here ==>
	    				if (withcancel) {
	    					// Clones are collected so that later count changes and reference id
	    					// rewrites by callers act on copies, not on the lines in data.
	    					TableData main = (TableData) reftd.clone();
	    					result.add(main);
	    					// Between two captive-supply lines the chain is not followed any
	    					// further.
	    					if(reftd.getCaptiveSupplyfinanceType()!=null && td.getCaptiveSupplyfinanceType()!=null){
	    						if(reftd.getFinanceType().isSales() && (	td.getFinanceType().isCancel() || td.getFinanceType().isDirectCancel() )){
	    							//if sales and cancel - then child
	    							result.add((TableData) reftd.clone());
	    						}
	    					}else{
	    						result.addAll(getReferenceList(data, main,withcancel,withcaptivesupply));
	    					}
	    						
	    					
	    				
	    				}else if(withcaptivesupply){
	    					//include all but not cancel
	    					if (!(reftd.getFinanceType().isDirectCancel() || reftd.getFinanceType().isCancel()) && 
	    					    (reftd.getFinanceType().isSales() || reftd.getFinanceType().isCaptiveSupply())) {
		    					result.add((TableData) reftd.clone());
		    				}
			              	
	    				} else {
	    					if (!(reftd.getFinanceType().isDirectCancel() || reftd.getFinanceType().isCancel()) && reftd.getFinanceType().isSales()) {
		    					result.add((TableData) reftd.clone());
		    				}
			              	
	    				}
	
	    			}
	    		}
	    		
	    		/* collect the item/cancel pairs first and remove them afterwards
	    		 */
	    		ArrayList<TableData> idstoignor = new ArrayList<TableData>();
	    		// Pairs each line with another line of the same article number and negated count,
	    		// and removes both. Example: +2 and -2 of article 101 both disappear.
	    		// Captive-supply lines pair only with captive-supply lines of the same captive
	    		// type number; other lines pair only with non-captive lines. A line that has been
	    		// paired cannot pair again.
	    		for(TableData chaintd:result){
	    			boolean isbh = false;
	    			if(idstoignor.contains(chaintd)){
	    				continue;
	    			}
	    			for(TableData cancel:result){
	    				
	    				// A line is never paired with itself (same id), nor with a line already
	    				// used in a pair.
	    				if(chaintd.getId() == cancel.getId() || idstoignor.contains(cancel)){
	    					continue;
	    				}
	    				
	    				isbh = (chaintd.getCaptiveSupplyfinanceType() != null);
	    					
	    				if(cancel.getArticle() != null && (-1*cancel.getCount()) == chaintd.getCount() && cancel.getArticle().getNumber() == chaintd.getArticle().getNumber()){
	    					if(isbh && cancel.getCaptiveSupplyfinanceType() != null){
	    						if(chaintd.getCaptiveSupplyfinanceType().getNumber() == cancel.getCaptiveSupplyfinanceType().getNumber()){
	    							idstoignor.add(chaintd);
	    							idstoignor.add(cancel);
	    							break;
	    						}
	    					}else if(!isbh && cancel.getCaptiveSupplyfinanceType() == null){
	    						//at this point: 
	    						//cancel negates chaintd, so chaintd has been canceled - remove both from list
	    						idstoignor.add(chaintd);
	    						idstoignor.add(cancel);
	    						break;
	    					}	
	    				}	
	    			}
	    		}
	    		for(TableData del:idstoignor){
	    			result.remove(del);
	    		}
	    		
	    		return result;
    }
     
    /**
     * equals TableData items
     * (compares all members for changes)
     * @param td1 TableData
     * @param td2 TableData
     * @return
     */
    @Override
    public boolean equalTableDataItem(TableData td1, TableData td2){

        // Unit prices are compared only when either article's price for its menu card and
        // situation is an open price. A NullPointerException while resolving those prices just
        // skips this check.
        try{
            if (td1.getArticle().getPrice(td1.getMenuCard().getId(), td1.getSituation().getId()).isOpenPrice()  ||
            	td2.getArticle().getPrice(td2.getMenuCard().getId(), td2.getSituation().getId()).isOpenPrice()         ){
            		if(td1.getPricePerUnit() != td2.getPricePerUnit()){
            			return false;
            		}
            }
        }catch(NullPointerException e){
            ;
        }
     
        // Equality then needs the same ids of article, price level, sort order, VAT, finance type,
        // site and situation, plus equal additional information. A null in any of these gives
        // false; counts and amounts are not compared.
        return td1.getArticle() != null && td2.getArticle() != null &&
               td1.getArticle().getId() == td2.getArticle().getId() &&
               td1.getPriceLevel() != null && td2.getPriceLevel() != null &&
               td1.getPriceLevel().getId() == td2.getPriceLevel().getId() &&
               td1.getSortOrder() != null && td2.getSortOrder() != null &&
               td1.getSortOrder().getId() == td2.getSortOrder().getId() &&
               td1.getVat() != null && td2.getVat() != null &&
               td1.getVat().getId() == td2.getVat().getId() &&
               td1.getFinanceType() != null && td2.getFinanceType() != null &&
               td1.getFinanceType().getId() == td2.getFinanceType().getId() &&
               StringUtils.equals(td1.getAdditionalInformation(), td2.getAdditionalInformation()) &&
               td1.getSite() != null && td2.getSite() != null &&
               td1.getSite().getId() == td2.getSite().getId() &&
               td1.getSituation() != null && td2.getSituation() != null &&
               td1.getSituation().getId() == td2.getSituation().getId();
           
    }
     
    /**
     * find the tabledata in the given list, and return it's index
     *
     * @param tdlist ArrayList<TableData>
     * @param td     TableData
     * @return
     */
    private int indexTableData(ArrayList<TableData> tdlist, TableData td){

        // Linear search by equalTableDataItem, not by identity or id; -1 for a null list or no
        // match.
        if (tdlist == null){
            return -1;
        }
        for(int i = 0; i<tdlist.size(); i++){
            if (equalTableDataItem(tdlist.get(i), td)){
                return i;
            }
        }

        return -1;
    }
     
    /**
     * get all equal tableDataRefs that belong together with the main td in that list is the main td itself
     *     
     * @param appctx                       ApplicationContext
     * @param data           TableData[]
     * @param id            long
     * @return ArrayList<TableDataRefImpl>
     */
    @Override
    public ArrayList<TableDataRefImpl> getEqualTableData(ApplicationContext appctx, TableData[] data, long id) {
        
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
        
        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,"BookingManager");
        TableData td = bm.getTableDataById(data, id);
     
        // Only a main line (no reference id) can anchor equality; for a reference line or an
        // unknown id the result is empty.
        if (td != null && td.getReferenceId() == null) {
        	
            ArrayList<TableDataRefImpl> tdrefs = getTableDataRefList(appctx, data, false, false, false);
           	// Every entry, including the requested one, is compared through equalData, which
           	// rebuilds the ref list for each call.
           	for (TableDataRefImpl tdref : tdrefs) {
           		      		
           		if(equalData(appctx, data, id, tdref.getMainTableData().getId())){
    	       		result.add(tdref);	 
           		}
            }
            
            //now remove the cancelled from the count!!!
            for(TableDataRefImpl tdref:result){
            	if((tdref.getMainTableData().getFinanceType().isDirectCancel() || tdref.getMainTableData().getFinanceType().isCancel())){
            		TableDataRefImpl updatetd = getTableDataRefById(result,tdref.getMainTableData().getId());
            		updatetd.setCount(appctx,updatetd.getMainTableData().getCount() - tdref.getMainTableData().getCount());
            	}
            }
            
            return result;
    		
        } else {
            return result;
        }
    }

    /**
     * get all equal tableDataRefs ignore the ones have been printed   
     * @param appctx                       ApplicationContext
     * @param data TableData[]
     * @param tableid            long
     * @param notprinted                   boolean
     * @return ArrayList<TableDataRefImpl>
     */
    private ArrayList<TableDataRefImpl> getEqualTableData(ApplicationContext appctx, TableData[] data,
                                                         long tableid, boolean notprinted) {
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
        BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,"BookingManager");
        TableData td = bm.getTableDataById(data, tableid);
        
        // A reference line cannot anchor a group, so it gets an empty list.
        if(td.getReferenceId()!= null){
        	return result;
        }
        
                
        // The ref list here includes captive-supply reference lines.
        ArrayList<TableDataRefImpl> tdrefs = getTableDataRefList(appctx, data, false, false, true);
        //result should be first...
        TableDataRefImpl originaldr = null;
        for (TableDataRefImpl tdref : tdrefs) {
            if (equalData(appctx, data, tableid, tdref.getMainTableData().getId(), notprinted)) {
            	if(tdref.getMainTableData().getId() ==  tableid){
            		originaldr = tdref;
            	}else{
            		result.add(tdref);
            	}
            }
        }
        if(originaldr != null){
        	result.add(0,originaldr);
        }


        for(TableDataRefImpl tdref:result){
            if((tdref.getMainTableData().getFinanceType().isDirectCancel() || tdref.getMainTableData().getFinanceType().isCancel())){
                    TableDataRefImpl updatetd = getTableDataRefById(result,tdref.getMainTableData().getId());
                    updatetd.setCount(appctx,updatetd.getMainTableData().getCount() - tdref.getMainTableData().getCount());
            }
        }

        return result;
    }

    /**
     * get equal items by plunumber, price, pricelevel and count
     * i.e. if count is 10, get 10 equal items from the booking
     * @param appctx                       ApplicationContext
     * @param data TableData[]
     * @param plulist
     * @param plu Integer
     * @param price Long
     * @param onhold                       boolean
     * @param notprinted                   boolean
     * @return ArrayList<TableDataRefImpl>
     */
    private ArrayList<TableDataRefImpl> getEqualTableData(ApplicationContext appctx, TableData[] data,
                                                         String plulist, Integer plu, Long price, Integer pricelevel,
                                                         Integer sortorder, Integer finance,
                                                         boolean onhold, boolean notprinted) {
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();
        ArrayList<TableDataRefImpl> result4for = new ArrayList<TableDataRefImpl>();
        // result4for is a separate copy of the matches, so removing from result inside the
        // following loop does not disturb that loop's iteration.
        ArrayList<TableDataRefImpl> tdrefs = getTableDataRefList(appctx, data, false, false, true);
        
        for (TableDataRefImpl tdref : tdrefs) {
            
        	if (equalData(appctx, tdref, plulist, plu, price, pricelevel, sortorder, finance, onhold, notprinted)) {
                result.add(tdref);
                result4for.add(tdref);
            }
            
        }
        try{
            for(TableDataRefImpl td: result4for){
                // A cancel-type entry is looked up in result by its own main id, its count is
                // reduced by its own count, and it is dropped when that leaves zero or less. A
                // NullPointerException anywhere in this step makes the method return null.
                if((td.getMainTableData().getFinanceType().isDirectCancel() || td.getMainTableData().getFinanceType().isCancel())){
                	
                	TableDataRefImpl updatetd = getTableDataRefById(result,td.getMainTableData().getId());
                	updatetd.setCount(appctx,updatetd.getMainTableData().getCount() - td.getMainTableData().getCount());
                	if(updatetd.getMainTableData().getCount()<=0){
                		result.remove(updatetd);
                	}
                }
            }
            return result;
        }catch(NullPointerException e){
            return null;
        }
    }
    
    /**
     * 
     * @param result - the current list
     * @param tdref - the item to proof
     * @param ignoreth - ignore the table header -- used for bill print
     * @return
     */
    private TableDataRefImpl getTableDataRef(ArrayList<TableDataRefImpl> result, TableDataRefImpl tdref, boolean ignoreth, boolean doCompressDifTenders) {

        // Linear search for the first entry that equalTableData accepts, which makes compression
        // quadratic in the number of entries.
        for(int i=0;i<result.size();i++){
            if (result.get(i).equalTableData(tdref, ignoreth, doCompressDifTenders)){
                return result.get(i);
            }
        }

        return null;
    }
    
    /**
     * get TableDataRefImpl for monitoring
     */
    @Override
    public ArrayList<TableDataRefImpl> getCompressedTableDataRefListForMonitoring(ApplicationContext appctx, TableData[] data){
    	// Returns the monitoring ref list as built, with no merging step.
    	ArrayList<TableDataRefImpl> tabledata = getTableDataRefListForMonitoring(appctx, data);
    	return tabledata;
    }
     
     
    @Override
    public ArrayList<TableDataRefImpl> getCompressedTableDataRefList(ApplicationContext appctx, ArrayList<TableDataRefImpl> data){
    	// Both flags false: table headers take part in the comparison, and the tender flag goes to
    	// equalTableData as false.
    	return getCompressedTableDataRefList(appctx, data, false, false);
    }

    /**
     *
     * @param appctx                       ApplicationContext
     * @param data                         ArrayList<TableDataRefImpl>
     * @param ignoreth                     boolean      ignore the tableheader - used for bill print
     * @return
     */
    private ArrayList<TableDataRefImpl> getCompressedTableDataRefList(ApplicationContext appctx,
                                                                     ArrayList<TableDataRefImpl> data, boolean ignoreth, boolean doCompressDifTenders){
       
         if (data != null) {


            // The first entry of each group stays in the list and absorbs later equal entries. If
            // the newcomer has the lower main id, the two swap contents so the surviving main line
            // always has the lowest id. Example: the list holds id 12 (count 1) and id 7 (count 2)
            // arrives; the holder takes id 7, adds 1 and ends with count 3.
            ArrayList<TableDataRefImpl> compressed = new ArrayList<TableDataRefImpl>();

            for (TableDataRefImpl tdref : data) {

                TableDataRefImpl compressedtdref = getTableDataRef(compressed, tdref, ignoreth, doCompressDifTenders);

                if (compressedtdref == null) {
                    compressed.add(tdref);
                } else {

                    TableDataRefImpl merged = tdref;
                    if (tdref.getMainTableData().getId() < compressedtdref.getMainTableData().getId()) {
                        merged = new TableDataRefImpl();
                        merged.setMainTableData(compressedtdref.getMainTableData());
                        merged.setRefTableData(compressedtdref.getRefTableData());
                        compressedtdref.setMainTableData(tdref.getMainTableData());
                        compressedtdref.setRefTableData(tdref.getRefTableData());
                    }

                    compressedtdref.addCount(merged.getMainTableData().getCount());
                    compressedtdref.addAmount(merged.getMainTableData().getAmount());
                    compressedtdref.addBalance(merged.getMainTableData().getBalance());

                    // The absorbed entry's references are re-pointed to the surviving main id and
                    // appended to its list.
                    for (TableData reftd : merged.getRefTableData()) {
                        reftd.setReferenceId(compressedtdref.getMainTableData().getId());
                    }
                    compressedtdref.getRefTableData().addAll(merged.getRefTableData());
                }
            }

            // After merging, each entry's reference list is replaced by its compressed form,
            // folding the appended references together.
            for (TableDataRefImpl tdref: compressed){
                tdref.setRefTableData(tdref.getCompressedRefTableData(false));
            }
            
            // Virtual finances are dropped before sorting, so they never affect where other
            // finance entries land.
            compressed = shroudUnwantedFinances(compressed);
            
            return sortFinances(compressed);
        } else {
            return null;
        }
    }
    
    /**
     * remove the virtual finance bookings (finance types 22 to 25) from list
     * @param compressed
     * @return
     */
    private ArrayList<TableDataRefImpl> shroudUnwantedFinances(ArrayList<TableDataRefImpl> compressed){
    	ArrayList<TableDataRefImpl> shrouded = new ArrayList<TableDataRefImpl>();
    	
    	for(TableDataRefImpl ref:compressed){
    		// Only non-article entries (article id 0) with finance numbers 22 to 25 are dropped;
    		// article entries with those numbers stay.
    		if((ref.getMainTableData().getArticle().getId() == 0)
    			&& (ref.getMainTableData().getFinanceType().getNumber()==22
    			|| ref.getMainTableData().getFinanceType().getNumber()==23
    			|| ref.getMainTableData().getFinanceType().getNumber()==24
    			|| ref.getMainTableData().getFinanceType().getNumber()==25)
    		){ 
    			//remove virtual bookings
    			continue;
    		}
    		shrouded.add(ref);
    	}
    	return shrouded;
    }

    /**
     * sort finances by sortorder number
     * @param compressed
     * @return
     */
    private ArrayList<TableDataRefImpl> sortFinances(ArrayList<TableDataRefImpl> compressed) {
    	// Article entries keep their order and come first. Each finance entry (article id 0) is
    	// then placed before the first finance entry with a higher sort number, or with an equal
    	// sort number and a higher finance number; otherwise it is appended. Example: articles A
    	// and B, then F (sort 5) and G (sort 3) give A, B, G, F.
    	ArrayList<TableDataRefImpl> sorted = new ArrayList<TableDataRefImpl>();
    	//only take items
    	for(TableDataRefImpl ref:compressed){
    		if(ref.getMainTableData().getArticle().getId() != 0){
    			sorted.add(ref);
    		}
    	}
    	for(TableDataRefImpl ref:compressed){
    		if(ref.getMainTableData().getArticle().getId() != 0){
    			continue;
    		}
    		boolean added = false;
    		
    		// When no finance entry has been placed yet, the last element is an article, so the
    		// first finance entry is appended directly.
    		if(!sorted.isEmpty() && sorted.get(sorted.size()-1).getMainTableData().getArticle().getId() == 0){
	    		for(TableDataRefImpl tdref:sorted){
	    			if(tdref.getMainTableData().getArticle().getId() != 0){
	    				continue;
	    			}
	    			if (ref.getMainTableData().getFinanceType().getSortNumber() < tdref.getMainTableData().getFinanceType().getSortNumber()){
	    				sorted.add(sorted.indexOf(tdref),ref);
	    				added = true;
	    				break;
	    			}else if (ref.getMainTableData().getFinanceType().getSortNumber() == tdref.getMainTableData().getFinanceType().getSortNumber()){
	    				if(ref.getMainTableData().getFinanceType().getNumber() < tdref.getMainTableData().getFinanceType().getNumber()){
	    					sorted.add(sorted.indexOf(tdref),ref);
	    					added = true;
		    				break;
	    				}
	    			}
	    		}
	    		if(!added){
	    			sorted.add(ref);
	    		}
    		}else{
    			sorted.add(ref);
    		}
    	}
    	return sorted;
    }

    /**
     * @param data ArrayList<TableDataRefImpl>
     * @return
     */
    private ArrayList<TableData> getTableDataList(ArrayList<TableDataRefImpl> data,boolean inverse) {
        // inverse reverses the order of the entries only; each main line is still followed by its
        // references in forward order.
        if (data != null) {
            ArrayList<TableData> result = new ArrayList<TableData>();
            if(inverse){
                for (int i=data.size()-1; i>=0;i--) {
                    TableDataRefImpl tdref = data.get(i);
                    result.add(tdref.getMainTableData());
                    if (tdref.getRefTableData() != null) {
                        for (TableData reftd : tdref.getRefTableData()) {
                            result.add(reftd);
                        }
                    }
                }
            }else{
                for (TableDataRefImpl tdref : data) {
                    result.add(tdref.getMainTableData());
                    if (tdref.getRefTableData() != null) {
                        for (TableData reftd : tdref.getRefTableData()) {
                            result.add(reftd);
                        }
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }
     
    @Override
    public ArrayList<TableDataRefImpl> getTableDataRefList(TableData[] data){

        // Takes no application context and applies no cancel lines: main lines are sorted, and
        // their reference lists are built with cancels followed.
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        //Prepare - remap maintableData to tableData
        for(TableData td: data){
           if(td.getArticle() != null &&
              (td.getArticle().getType() == SalesArticleType.MAIN ||
               td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION ||
               td.getArticle().getType() == SalesArticleType.INFORMATION) && td.getReferenceId()==null){
                TableDataRefImpl newtd = new TableDataRefImpl();
                newtd.setMainTableData(td);
                result.add(newtd);
            }
        }

        //sorting needed!!!
        Collections.sort(result, new Comparator<TableDataRefImpl>() {
            // Order: finance type number, then sort order number, then gross category number, then
            // article number, each compared by subtraction. Example: two items with the same
            // finance and sort order, gross categories 2 and 1, put the category-1 item first.
            @Override
            public int compare(TableDataRefImpl o1, TableDataRefImpl o2) {
               //1. financetype 2. sortorder 3. gross cat 4 artnr
                int ftnr1=o1.getMainTableData().getFinanceType().getNumber();
                int ftnr2=o2.getMainTableData().getFinanceType().getNumber();
                
                int ret = ftnr1-ftnr2;
                if(ret!=0) return ret;
                
                // A missing sort order counts as 0.
                int sornr1=(o1.getMainTableData().getSortOrder()==null?0:o1.getMainTableData().getSortOrder().getNumber());
                int sornr2=(o2.getMainTableData().getSortOrder()==null?0:o2.getMainTableData().getSortOrder().getNumber());
                
                ret = sornr1-sornr2;
                if(ret!=0) return ret;
                
                int gross1=(o1.getMainTableData().getArticle()==null?0:o1.getMainTableData().getArticle().getDetailCategory().getCategory().getGrossCategory().getNumber());
                int gross2=(o2.getMainTableData().getArticle()==null?0:o2.getMainTableData().getArticle().getDetailCategory().getCategory().getGrossCategory().getNumber());
                
                if((gross1-gross2)!=0){
                	return gross1-gross2;
                }
                
                int artnr1=(o1.getMainTableData().getArticle()==null?0:o1.getMainTableData().getArticle().getNumber());
                int artnr2=(o2.getMainTableData().getArticle()==null?0:o2.getMainTableData().getArticle().getNumber());

            	return artnr1-artnr2;
            }
        });

        for(TableDataRefImpl tdref:result){
            tdref.setRefTableData(getReferenceList(data, tdref.getMainTableData(), true, false));
        }
         
        return result;
     }

    //need this for splitting - for the refverz to find refgruppen
    private ArrayList<TableDataRefImpl> getTableDataRefList(ApplicationContext appctx, TableData[] data, boolean inverse, boolean withcancellednotprinted, boolean withcaptivesupply) {
        //Remap all items
        // get all tds which aren't cancels
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        // inverse only reverses the scan order used to build the list; the later cancel steps are
        // the same.
        if (inverse){
            for(int i=data.length-1; i>=0; i--){
                TableData td = data[i];
                if(td.getArticle() != null &&td.getArticle() != null &&(td.getArticle().getType() == SalesArticleType.MAIN  || td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION||  td.getArticle().getType() == SalesArticleType.INFORMATION) && td.getReferenceId()==null){
                    TableDataRefImpl newtd = new TableDataRefImpl();
                    newtd.setMainTableData(td);
                    result.add(newtd);
                }
            }
        }else{
            for(TableData td: data){
            	
                if(td!=null && td.getArticle() != null &&td.getArticle() != null && 
                   (td.getArticle().getType() == SalesArticleType.MAIN || 
                    td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION || 
                    td.getArticle().getType() == SalesArticleType.INFORMATION) && td.getReferenceId()==null){
                    TableDataRefImpl newtd = new TableDataRefImpl();
                    newtd.setMainTableData(td);
                    result.add(newtd);
                }
            }
        }

        for(TableDataRefImpl tdref: result){
        		 // First pass attaches only non-cancel sales references (and captive-supply ones
        		 // when asked), before any cancel is applied.
        		 tdref.setRefTableData(getReferenceList(data, tdref.getMainTableData(), false, withcaptivesupply));
        }

        // Cancel candidates: lines with a reference id whose article is a main type, or a tender
        // with a captive-supply type, and whose finance is cancel, direct cancel, or neither sales
        // nor captive supply. Every referencing line without an article, or with article id 0, is
        // a candidate as well.
        ArrayList<TableDataRefImpl> canceled = new ArrayList<TableDataRefImpl>();

        for(TableData td:data){
            if(td==null) continue;
            if(td.getArticle() != null && td.getArticle().getId() != 0){
                if((td.getArticle().getType() == SalesArticleType.MAIN ||
                    td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION ||
                    td.getArticle().getType() == SalesArticleType.INFORMATION ||
                    (td.getArticle().getType() == SalesArticleType.TENDER && td.getCaptiveSupplyfinanceType()!=null) )    &&
                    td.getReferenceId()!= null &&
                    td.getFinanceType()!=null &&
                    (td.getFinanceType().isDirectCancel() || td.getFinanceType().isCancel() || (!td.getFinanceType().isSales() && !td.getFinanceType().isCaptiveSupply()) )){
                        Long refid = td.getReferenceId();
                       
                        TableData reftd = getTableDataById(data, refid);

                        // When the target line itself references another line, it belongs to a
                        // chain already gathered under the main item; only captive-supply cancels
                        // are kept as entries then.
                        if (reftd != null && reftd.getReferenceId() != null){
					       //this is a voucher - let's check if it's original is a voucherref
					       //Z.B. VoucherCancel
					       //TD1 - refid=main
					       //TD2 - refid=TD1
					       //main => TD1 => TD2 correct
					       //we don't have to handle this - but we need to put the cancel
					       //of the capitvesupply
					       //TD2 must not be handled anymore - it's now in TD1s refgroup
					       if(td.getCaptiveSupplyfinanceType()!= null){
					    	   TableDataRefImpl newtd = new TableDataRefImpl();
					           newtd.setMainTableData(td);
					           canceled.add(newtd);
					       }
					             	
					    }else{
					    		//we have to finde the original one and correct the reftd which has also a reflist...
					            TableDataRefImpl newtd = new TableDataRefImpl();
					            newtd.setMainTableData(td);
					            canceled.add(newtd);
					    }
                }
            }
            if((td.getArticle() == null || td.getArticle().getId() ==0) && td.getReferenceId()!= null){
            	TableDataRefImpl newtd = new TableDataRefImpl();
                newtd.setMainTableData(td);
                canceled.add(newtd);
            	
            }
        }

        for(TableDataRefImpl tdref: canceled){
            // Each cancel entry gets its own reference list with cancels followed.
            tdref.setRefTableData(getReferenceList(data, tdref.getMainTableData(), true,  withcaptivesupply));
        }
        
        
        for(TableDataRefImpl canceledtd:canceled){
        	// A captive-supply cancel first adjusts the matching reference line inside the main
        	// entries, using the magnitude of its count. Example: that line holds 3; a cancel of
        	// -1 leaves 2, while a cancel of -3 removes it.
        	if(canceledtd.getMainTableData().getCaptiveSupplyfinanceType()!= null){
        		//reft must be removed before restoring later count
        		for(TableDataRefImpl td:result){
	        		if(td.getRefTableData()!=null){
	        			TableData del = null;
	        			for(TableData data2:td.getRefTableData()){
	        				if(data2!= null && data2.getId()== canceledtd.getMainTableData().getReferenceId()){
	        					del=data2;	
	        					break;//on main only one porbability
	        				}
	        			}
	        			if(del!=null){
	        				if(canceledtd.getMainTableData().getCount()>0){
	        					
		        				if(del.getCount()<=canceledtd.getMainTableData().getCount()){
		        					td.getRefTableData().remove(del);
		        				}else{
		        					del.setCount(del.getCount() - canceledtd.getMainTableData().getCount());
		        				}
	        				}else{
	    	        			
		        				if(del.getCount()<=-canceledtd.getMainTableData().getCount()){
		        					td.getRefTableData().remove(del);
		        				}else{
		        					del.setCount(del.getCount() + canceledtd.getMainTableData().getCount());
		        				}
		        				
	        				}
	        			}
	        		}
        		}
        	}
        	
        	
        	// Then the main entry the cancel points to is reduced, or removed once the cancel
        	// covers its whole count. Example: main 3 and cancel 1 keep the entry, with setCount
        	// taking both entries; cancel -3 removes it. A referencing line with no article (id 0)
        	// removes its main entry outright.
        	TableDataRefImpl resulttd = getTableDataRefById(result,canceledtd.getMainTableData().getReferenceId());
        	if(resulttd != null){
                if(canceledtd.getMainTableData().getArticle() != null && canceledtd.getMainTableData().getArticle().getId() != 0){
					if(canceledtd.getMainTableData().getCount()>0L){
	                   	if(resulttd.getMainTableData().getCount() <= canceledtd.getMainTableData().getCount()){
	                   		   result.remove(resulttd);
	                    }else{
	                           resulttd.setCount(appctx, resulttd, canceledtd);
	                    }
                   }else{
                	   if(resulttd.getMainTableData().getCount() <= -canceledtd.getMainTableData().getCount()){
   	                   		result.remove(resulttd);
   	                   }else{
   	                	   resulttd.setCount(appctx,resulttd.getMainTableData().getCount() + canceledtd.getMainTableData().getCount());
   	                   }
                   }
                }else{
                		result.remove(resulttd);
                }
        	}
        }
        
        // Unprinted, non-captive cancel lines come back as entries of their own, inserted in id
        // order so they can be shown or printed.
        if (withcancellednotprinted) {
	        for(TableDataRefImpl tdref:canceled){
	        	if(  tdref.getMainTableData().getArticle() != null && tdref.getMainTableData().getArticle().getId() != 0 && tdref.getMainTableData().getFinanceType() != null && tdref.getMainTableData().getFinanceType().isCancel() && !tdref.getMainTableData().isPrinted() && tdref.getMainTableData().getCaptiveSupplyfinanceType()==null){
	        		inserttdref(result,tdref);
	    		}
	    	}
        }        
        
        return result;
    }
 
    /**
     * get all TableDataRefs including all the vouchers for vouchersales 
     * with additional information...
     * (Warning: the cancels will not be included for behalter and tender
     * @param appctx
     * @param data
     * @return
     */
    private ArrayList<TableDataRefImpl> getTableDataRefListForMonitoring(ApplicationContext appctx, TableData[] data) {
        
        // Same steps as getTableDataRefList without flags. Here, though, any non-sales line counts
        // as a cancel candidate, only direct cancels reduce main counts, and every cancel-type
        // article line is added back whether printed or not.
        ArrayList<TableDataRefImpl> result = new ArrayList<TableDataRefImpl>();

        //Prepare - remap maintableData to tableData
        for(TableData td: data){
           if(td!=null && td.getArticle() != null && td.getArticle() != null && 
                           (td.getArticle().getType() == SalesArticleType.MAIN || 
                        	td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION || 
                        	td.getArticle().getType() == SalesArticleType.INFORMATION) 
              && td.getReferenceId() == null
              ){
                TableDataRefImpl newtd = new TableDataRefImpl();
                newtd.setMainTableData(td);
                result.add(newtd);
            }
        }
         
        for(TableDataRefImpl tdref: result){
            // Reference lists are built without cancels and without captive-supply lines.
            tdref.setRefTableData(getReferenceList(data, tdref.getMainTableData(), false, false));
        }

        
        ArrayList<TableDataRefImpl> canceled = new ArrayList<TableDataRefImpl>();

        for(TableData td:data){
            if(td!=null){
	            	
                if(td.getArticle() != null && td.getArticle().getId() != 0 && 
                		(
                          (td.getArticle().getType() == SalesArticleType.MAIN 
                           || td.getArticle().getType() == SalesArticleType.COURSE_COMPILATION 
                           || td.getArticle().getType() == SalesArticleType.INFORMATION
                          )
                           || 
                           	(td.getArticle().getType() == SalesArticleType.TENDER 
                              && td.getCaptiveSupplyfinanceType()!=null)
                       ) &&  
                        td.getReferenceId()!= null &&
                        td.getFinanceType() != null && 
                        (td.getFinanceType().isDirectCancel() 
                        		|| td.getFinanceType().isCancel() 
                        		|| (!td.getFinanceType().isSales())
                        		)){
                        		
                	 Long refid = td.getReferenceId();
                    TableData reftd = refid!=null?getTableDataById(data, refid):null;

                    if(reftd != null && reftd.getReferenceId() != null){
				       //this is a voucher - let's check if it's original is a voucherref
				       //Z.B. VoucherCancel
				       //TD1 - refid=main
				       //TD2 - refid=TD1
				       //main => TD1 => TD2 correct
				       //we don't have to handle this - but we need to put the cancel
				       //of the capitvesupply
				       //TD2 must not be handled anymore - it's now in TD1s refgroup
				       if(td.getCaptiveSupplyfinanceType()!= null){
				    	   TableDataRefImpl newtd = new TableDataRefImpl();
				           newtd.setMainTableData(td);
				           canceled.add(newtd);
				       }
				             	
				    }else{
				    		//we have to finde the original one and correct the reftd which has also a reflist...
				            TableDataRefImpl newtd = new TableDataRefImpl();
				            newtd.setMainTableData(td);
				            canceled.add(newtd);
				    }
                }
                if((td.getArticle() == null || td.getArticle().getId() ==0) && td.getReferenceId()!= null){
                	TableDataRefImpl newtd = new TableDataRefImpl();
                    newtd.setMainTableData(td);
                    canceled.add(newtd);
                	
                }
            }
        }

        for(TableDataRefImpl tdref: canceled){
            tdref.setRefTableData(getReferenceList(data, tdref.getMainTableData(), true, false));
        }
        

        for(TableDataRefImpl canceledtd:canceled){
        	if(canceledtd.getMainTableData().getCaptiveSupplyfinanceType()!= null){
        		//reft must be removed before restoring later count
        		for(TableDataRefImpl td:result){
	        		if(td.getRefTableData()!=null){
	        			TableData del = null;
	        			for(TableData data2:td.getRefTableData()){
	        				if(data2!= null && data2.getId()== canceledtd.getMainTableData().getReferenceId()){
	        					del=data2;	
	        					break;//on main only one porbability
	        				}
	        			}
	        			if(del!=null){
	        				if(canceledtd.getMainTableData().getCount()>0){
	        					
		        				if(del.getCount()<=canceledtd.getMainTableData().getCount()){
		        					td.getRefTableData().remove(del);
		        				}else{
		        					del.setCount(del.getCount() - canceledtd.getMainTableData().getCount());
		        				}
	        				}else{
	    	        			
		        				if(del.getCount()<=-canceledtd.getMainTableData().getCount()){
		        					td.getRefTableData().remove(del);
		        				}else{
		        					del.setCount(del.getCount() + canceledtd.getMainTableData().getCount());
		        				}
		        				
	        				}
	        			}
	        		}
        		}
        	}
        	
        	
        	TableDataRefImpl resulttd = getTableDataRefById(result,canceledtd.getMainTableData().getReferenceId());
        	if(resulttd != null){
                if(canceledtd.getMainTableData().getArticle() != null && canceledtd.getMainTableData().getArticle().getId() != 0){
                   // Plain cancel lines leave the main count untouched here; they only reappear as
                   // separate entries after this loop.
                   if(canceledtd.getMainTableData().getFinanceType()!=null && canceledtd.getMainTableData().getFinanceType().isDirectCancel()){
	                	  if(canceledtd.getMainTableData().getCount()>0L){
		                   	if(resulttd.getMainTableData().getCount() <= canceledtd.getMainTableData().getCount()){
		                   		   result.remove(resulttd);
		                    }else{
		                           resulttd.setCount(appctx, resulttd.getMainTableData().getCount() - canceledtd.getMainTableData().getCount());
		                    }
	                   }else{
	                	   if(resulttd.getMainTableData().getCount() <= -canceledtd.getMainTableData().getCount()){
		                   		result.remove(resulttd);
		                   }else{
		                	   resulttd.setCount(appctx,resulttd.getMainTableData().getCount() + canceledtd.getMainTableData().getCount());
		                   }
	                   }
                	  
                   }
                }else{
                		result.remove(resulttd);
                }
        	}
        }
        
        for(TableDataRefImpl tdref:canceled){
        	if(  tdref.getMainTableData().getArticle() != null 
        			&& tdref.getMainTableData().getArticle().getId() != 0 
        				&& tdref.getMainTableData().getFinanceType() != null 
        					&& tdref.getMainTableData().getFinanceType().isCancel() 
        				
        	){
        		inserttdref(result,tdref);
    		}
    	}

     return result;
    }

     /**
      * insert cancel at right position in list(date order)
      * @param list
      * @param tdref
      */
     private void inserttdref(ArrayList<TableDataRefImpl> list, TableDataRefImpl tdref){
         // Inserts before the first entry with a higher main id, so with ids ascending the new
         // entry keeps id order. Example: 3, 8, 12 plus 10 gives 3, 8, 10, 12; a list not in id
         // order only gets the entry placed before the first higher id.
         long id = tdref.getMainTableData().getId();
         //list sorted!!!! (supposed)
         for(int i=0;i<list.size();i++){
             if(id<list.get(i).getMainTableData().getId()){
                list.add(i,tdref);
                return;
             }
         }
         list.add(tdref);
     }
     
    @Override
    public TableDataRefImpl getCompleteCourse(ApplicationContext appctx, Long salesArticleCourseId) {
    	// The course is read from storage by id; anything that is not a course compilation gives
    	// null.
    	TableData main = TableDataDao.getInstance().read(appctx, salesArticleCourseId);
    	
    	if(main==null || main.getArticle()==null || main.getArticle().getType()!=SalesArticleType.COURSE_COMPILATION) return null;
    
    	// Reads two levels of references, the direct children and their direct children; deeper
    	// lines are not loaded.
    	TableData[] ref = TableDataDao.getInstance().readAllRefid(appctx, salesArticleCourseId);
    	
    	List<TableData> refs = new ArrayList<TableData>();

    	if(ref==null || ref.length==0) return null;
    	
    	refs.addAll(Arrays.asList(ref));
    	for(TableData r:ref){
    		TableData[] ref1 = TableDataDao.getInstance().readAllRefid(appctx, r.getId());
    		if(ref1!=null && ref1.length!=0){
    			refs.addAll(Arrays.asList(ref1));
    		}
    	}
    	// The main line goes first so the builder finds it ahead of its references.
    	refs.add(0,main);
    	
    	// The lines are merged in article mode, and exactly one merged entry must result; anything
    	// else gives null.
    	ArrayList<TableDataRefImpl> allrefs = (ArrayList<TableDataRefImpl>) CompressionManagerImpl.getInstance().getCompressedData4Articles(appctx, refs.toArray(new TableData[refs.size()]));
    	
    	if(allrefs.size() != 1) return null;
    	
    	return allrefs.get(0);		   	
    }
    
}

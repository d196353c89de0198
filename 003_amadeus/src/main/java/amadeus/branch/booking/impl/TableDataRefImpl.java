/*
 * Pairs one main booking record with a list of reference records and keeps them in step as a unit.
 * The setters store clones of what they receive, and clone() builds its copy through those same
 * setters. The count methods rescale amounts and balances in proportion. The propagating setters
 * and reset methods apply one value to the main record and to each reference record. The
 * comparison methods match two units by their main records and by a compressed, summed view of
 * their reference records, and getCalculatedSignature hashes the signature data of all records.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.MasterDataManager;
import amadeus.crm.profile.NaturalPerson;
import amadeus.tools.MathImpl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TableDataRefImpl implements Cloneable {
    /**
     * Null until setMainTableData is called; most methods dereference it without a check, so it
     * must be set first.
     */
    private TableData mainTableData = null;
    /**
     * Null means no reference records; setRefTableData(null) leaves the current list in place
     * rather than clearing it.
     */
    private ArrayList<TableData> refTableData = null;

    public TableDataRefImpl() {}
    
    /**
     * Goes through the setters, so each record is cloned again and the copy shares no record
     * objects with this instance; a null main record makes setMainTableData fail with a
     * NullPointerException.
     */
    public TableDataRefImpl clone() {
    	TableDataRefImpl tdref = new TableDataRefImpl();
    	
    	tdref.setMainTableData(getMainTableData());
    	tdref.setRefTableData(getRefTableData());
    	
    	return tdref;
    }

    public void setMainTableData(TableData data) {
        try {
            // data must be non-null; a NullPointerException or a clone failure is rethrown
            // unchanged by sneakyThrow, without wrapping.
            TableData td = (TableData) data.clone();
            mainTableData = td;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public TableData getMainTableData() {
        return mainTableData;
    }

    public void setRefTableData(ArrayList<TableData> data) {
        try {
            if (data != null) {
            	// the reference data must be copied!
				refTableData = new ArrayList<>();
	            // A fresh list replaces the old one, so the caller's list can change later without
	            // affecting this instance.
	            for(TableData td : data) {
	            	TableData reftd = (TableData) td.clone();
	            	refTableData.add(reftd);
	            }
	        }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the held list itself, not a copy, so changes made by callers change this instance.
     */
    public ArrayList<TableData> getRefTableData() {
        return refTableData;
    }

    /**
     * Sets the main count to the result count minus the canceled count and rescales the main
     * amount and balance. Each canceled reference record is then taken off the first matching
     * reference record here. Example: result count 5 and canceled count 2 give a new count of 3.
     */
    public void setCount(ApplicationContext appctx, TableDataRefImpl resulttd, TableDataRefImpl canceledtd) {
		// The Decimal Places value is the format handed to every MathImpl multiply below.
		MasterDataManager mdm = (MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager");
		String format =  mdm.getMasterDataValue(appctx, "Decimal Places");
        
		// calculate the difference
        long count = resulttd.getMainTableData().getCount() - canceledtd.getMainTableData().getCount();

        // calculate the main part
        long orgcount1 = getMainTableData().getCount();
        // The old count is read before this call because the scaling needs it; an old count of
        // zero makes the division below throw ArithmeticException.
        getMainTableData().setCount(count);
        long orgamount1 = getMainTableData().getAmount();
        // Multiplies before the integer division: old count 4, amount 400 and new count 3 give
        // 3*400/4 = 300.
        getMainTableData().setAmount(count * orgamount1/orgcount1);
        // Balance is amount times price per unit, multiplied under the decimal format, then times
        // the finance type's clearing factor.
        getMainTableData().setBalance(MathImpl.getInstance().multiply(getMainTableData().getAmount(), getMainTableData().getPricePerUnit(), format) * getMainTableData().getFinanceType().getClearingFactor());

        // calculate the referenced part
        List<Long> toignor = new ArrayList<>();
        // toignor holds the ids of reference records already reduced, so a later canceled record
        // cannot reduce the same one twice; todeletefromref collects records whose count reaches
        // zero.
        List<TableData> todeletefromref = new ArrayList<>();
        // Unless both sides have reference lists, only the main part changes.
        if (getRefTableData() != null && canceledtd.getRefTableData() != null) {
        	for (TableData cd : canceledtd.getRefTableData()) {
        		if (cd.getArticle() == null) {
        			continue;
        		}
	            // Only the first reference record that passes every filter and has the same
	            // captive / supply finance type is changed, because of the break below.
	            for (TableData ref : getRefTableData()) {
	                if (toignor.contains(ref.getId())) {
	    				continue;
	    			}
	                // skip empty records and records with a smaller count than the cancelled one
	                if (ref.getCount() == 0 || ref.getCount() < cd.getCount()) {
	    				continue;
	    			}
	                if (ref.getArticle() == null) {
	    				continue;
	    			}
	                // Records are matched by article number, not by article id.
	                if (ref.getArticle().getNumber() != cd.getArticle().getNumber()) {
	    				continue;
	    			}
	        		// The captive / supply finance type is compared by reference; if it differs,
	        		// the search moves on to the next reference record.
	        		if (cd.getCaptiveSupplyfinanceType() == ref.getCaptiveSupplyfinanceType()) {
	                	long countref = ref.getCount() - cd.getCount();
	                	// if the counts are equal the reference record is deleted
	                    if (countref == 0) {
	                        // Removal is deferred because the list is being iterated; removing
	                        // here would throw ConcurrentModificationException.
	                        todeletefromref.add(ref);
	                    }
	                    else {
	                        ref.setCount(countref);
	                        
		                    // reduce the amount also!
		                    long amaountref = ref.getAmount() - cd.getAmount();
		                    // Example: a reference record with count 3 and amount 300 minus a
		                    // canceled count 1 and amount 100 leaves count 2 and amount 200.
		                    ref.setAmount(amaountref);
	                        
		                    ref.setBalance(MathImpl.getInstance().multiply(ref.getAmount(), ref.getPricePerUnit(), format) * ref.getFinanceType().getClearingFactor());
		                    // changed records must be ignored for later matching records from the canceledtd list
	                        toignor.add(ref.getId());
	                    }
	                    break;
	                }
	            }
	            // delete records if the count is now 0!
	            for (TableData del : todeletefromref) {
	                // Runs after each canceled record; removing a record that is already gone has
	                // no effect, so the list can keep growing across passes.
	                refTableData.remove(del);
	            }
	        }
        }
    }

    /**
     * Rescales the main record and every reference record from the old main count to count, so
     * each reference record keeps its ratio to the main record.
     */
    public void setCount(ApplicationContext appctx, long count) {
		MasterDataManager mdm = (MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager");
		String format =  mdm.getMasterDataValue(appctx, "Decimal Places");
        
    	// calculate the main part
        long orgcount= getMainTableData().getCount();
        // The old count is read before it is overwritten; if it is zero, the divisions below throw
        // ArithmeticException.
        getMainTableData().setCount(count);
        long orgamount = getMainTableData().getAmount();
        getMainTableData().setAmount(count * orgamount/orgcount);
        getMainTableData().setBalance(MathImpl.getInstance().multiply(getMainTableData().getAmount(), getMainTableData().getPricePerUnit(), format) * getMainTableData().getFinanceType().getClearingFactor());

        // calculate the referenced part
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                long refcount = td.getCount();
                // Example: old main count 2, reference count 4 and new count 3 give 3*4/2 = 6;
                // integer division truncates uneven results.
                td.setCount(count * refcount/orgcount);
                long refamount = td.getAmount();
                td.setAmount(count * refamount/orgcount);
                td.setBalance(MathImpl.getInstance().multiply(td.getAmount(), td.getPricePerUnit(), format) * td.getFinanceType().getClearingFactor());
            }
        }
    }

    /**
     * Changes only the main record; reference records and the balance are left as they are.
     */
    public void addCount(long count) {
    	getMainTableData().setCount(getMainTableData().getCount() + count);
    }

    public void addAmount(long amount) {
    	getMainTableData().setAmount(getMainTableData().getAmount() + amount);
    }

    public void addBalance(long balance) {
    	getMainTableData().setBalance(getMainTableData().getBalance() + balance);
    }

    public void setTableHeader(TableHeader table) {
        // The same header object is set on the main record and on each reference record.
        getMainTableData().setTableHeader(table);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setTableHeader(table);
            }
        }
    }

    public void setTerminal(Terminal terminal) {
        getMainTableData().setTerminal(terminal);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setTerminal(terminal);
            }
        }
    }

    /**
     * Resets the book date time on the main and reference table data.
     */
    public void resetBookDateTime() {
    	// One Date instance is shared, so all records carry exactly the same timestamp.
    	Date now = new Date();
        getMainTableData().setBookDateTime(now);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setBookDateTime(now);
            }
        }
    }

    /**
     * Resets the event number on the main and reference table data.
     */
    public void resetEventNumber() {
        getMainTableData().setEventNumber(0);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setEventNumber(0);
            }
        }
    }

    /**
     * Resets the print order date on the main and reference table data.
     */
    public void resetPrintAt() {
        getMainTableData().setPrintAt(null);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setPrintAt(null);
            }
        }
    }

    /**
     * Resets the printer status on the main and reference table data.
     */
    public void resetPrinted() {
        // Unlike resetPrintAt, this also clears the printed and print-on-hold flags.
        getMainTableData().setPrintAt(null);
        getMainTableData().setPrinted(false);
        getMainTableData().setPrintOnHold(false);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setPrintAt(null);
                td.setPrinted(false);
                td.setPrintOnHold(false);
            }
        }
    }

    /**
     * Resets the monitoring state on the main and reference table data.
     */
    public void resetMonitoring() {
        getMainTableData().setMonitoringState(null);
        getMainTableData().setMonitoringStateDateTime(null);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setMonitoringState(null);
                td.setMonitoringStateDateTime(null);
            }
        }
    }

     /**
     * Sets the reference id on all reference table data.
     */
    public void setRefId(long refid) {
        // Only the reference records get the id; the main record's reference id is not touched.
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setReferenceId(refid);
            }
        }
    }

    public void setWaiter(Waiter waiter, NaturalPerson person) {
        // Waiter and person are set on the main record and on each reference record alike.
        getMainTableData().setWaiter(waiter, person);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setWaiter(waiter, person);
            }
        }
    }

    public void setMasterWaiter(Waiter waiter, NaturalPerson person) {
        getMainTableData().setMasterWaiter(waiter, person);
        if (getRefTableData() != null) {
            for (TableData td : getRefTableData()) {
                td.setMasterWaiter(waiter, person);
            }
        }
    }

    /**
     * Compares table headers and requires compressed reference lists of the same size, with no
     * relaxed tender matching.
     */
    public boolean equalTableData(TableDataRefImpl tdref) {
        return equalTableData(tdref, false, false);
    }

    /**
     * Compares the main table data by value and then the compressed reference data.
     * The table header comparison is skipped if ignoreTh is true; doCompressDifTenders
     * relaxes the comparison of the reference data.
     */
    public boolean equalTableData(TableDataRefImpl tdref, boolean ignoreTh, boolean doCompressDifTenders) {
    	
    	// check the main table data
        if (getMainTableData() == null && tdref.getMainTableData() == null) {
            // Two units without a main record are equal; if only one is missing, control falls
            // through to the final false.
            return true;
        }
        // The table header ids are compared only when both headers are present.
        if (!(getMainTableData() == null || tdref.getMainTableData() == null)) {
        	
        	// table header comparison is optional!
        	if (!ignoreTh && !(getMainTableData().getTableHeader() == null) && !(tdref.getMainTableData().getTableHeader() == null) &&
        			getMainTableData().getTableHeader().getId() != tdref.getMainTableData().getTableHeader().getId()) 
            {
        	    return false;
            }

			// If either article is null, the article check is skipped; an article id of 0 on this
			// side never matches.
			if (getMainTableData().getArticle() != null && tdref.getMainTableData().getArticle() != null
					&& (getMainTableData().getArticle().getId() == 0
					|| getMainTableData().getArticle().getId() != tdref.getMainTableData().getArticle().getId())) {
				return false;
			}
            // Sort order, VAT and finance type are dereferenced without null checks, so both main
            // records must carry them.
            if (getMainTableData().getPricePerUnit() != tdref.getMainTableData().getPricePerUnit()) {
                return false;
            }
            if (getMainTableData().getSortOrder().getId() != tdref.getMainTableData().getSortOrder().getId()) {
                return false;
            }

            // we must check the vat!
            if (getMainTableData().getVat().getId() != tdref.getMainTableData().getVat().getId()) {
                return false;
            }
            if (getMainTableData().getFinanceType().getId() != tdref.getMainTableData().getFinanceType().getId()) {
                return false;
            }
            // Additional information is compared null-safely by StringUtils.equals, while the
            // cancellation reason is compared by reference.
            if (!StringUtils.equals(getMainTableData().getAdditionalInformation(), tdref.getMainTableData().getAdditionalInformation()) || 
        	  		getMainTableData().getCancellationReason() != tdref.getMainTableData().getCancellationReason()){
            	 return false;
            }
            
            // compare the referenced record; equal course compilation records are summed for the
            // comparison, so a group that holds several equal menus still matches one more
            return equalRefTableData(getCompressedRefTableData(true), getMainTableData().getCount(), tdref.getCompressedRefTableData(true), tdref.getMainTableData().getCount(), doCompressDifTenders);
        }
        return false;
    }

    /**
     * For each record in ref1, searches ref2 for a match; the unit's main counts let records be
     * matched by their count relative to the main record.
     */
    private boolean equalRefTableData(ArrayList<TableData> ref1, long count1, ArrayList<TableData> ref2, long count2, boolean doCompressDifTenders) {
        if (ref1 == null && ref2 == null) {
            return true;
        }
        
        if (ref1 == null || ref2 == null) {
            return false;
        }
        // Strict mode needs equal sizes; relaxed mode allows the lists to differ in size.
        if (!doCompressDifTenders) {
            if (ref1.size() != ref2.size()) {
                return false;
            }
        }
        boolean found = false;
        for (TableData td1 : ref1) {
        	found = false;
            // In relaxed mode found starts true, so an empty ref2 matches every td1.
            if(doCompressDifTenders)
            	found = true;
        	for (TableData td2 : ref2) {
        		
        		// if there is a captive / supply finance type involved on both sides, it must be the same
        		if (td1.getCaptiveSupplyfinanceType() != null && td2.getCaptiveSupplyfinanceType() != null) {
        			if (td1.getCaptiveSupplyfinanceType() != td2.getCaptiveSupplyfinanceType()) {
        				found = false;
        				continue;
        			}
        		}
        		
            	boolean countFirstZero = (td1.getCount() == 0);
            	boolean countSecondZero = (td2.getCount() == 0);
            	// Divides the main count by the record count with integer division. Example: main
            	// 2 with record 2 and main 3 with record 3 both give 1 and match. A zero count on
            	// either side never matches.
            	boolean compareCount = !countFirstZero && !countSecondZero && (count1 / td1.getCount()) == (count2 / td2.getCount());
            	boolean article1Null = (td1.getArticle() == null);
            	boolean article2Null = (td2.getArticle() == null);
            	boolean compareArticleId = !article1Null && !article2Null && (td1.getArticle().getId() == td2.getArticle().getId());

            	if (!StringUtils.equals(td1.getAdditionalInformation(), td2.getAdditionalInformation()) || td1.getVat().getId() != td2.getVat().getId()) {
            		found = false;
                    continue;
                }
            	
                // The record passed the captive type, information and VAT checks; relaxed mode
                // accepts it now, while strict mode also needs the same article id and count
                // ratio.
                found = true;
                if (doCompressDifTenders) {
                	break;
                }
                if (compareArticleId && !countFirstZero && !countSecondZero  &&  !article1Null && !article2Null) {
                	if (compareCount) {
                			break;
            		}
                }
                // Reset so that running out of candidates without a break means no match; a
                // matched td2 stays in ref2 and can match more than one td1.
                found = false;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns null without reference records. Otherwise it returns a new list of clones in which
     * records equal under equalTableDataItem are summed into the first of their kind, leaving
     * refTableData unchanged.
     */
    public ArrayList<TableData> getCompressedRefTableData(boolean forprint) {
    	try {
	        if (refTableData != null) {
	            ArrayList<TableData> result = new ArrayList<>();
	            for (TableData reftd : refTableData) {
	                TableData resulttd = refTableDataContains(result, reftd);
	                // A duplicate was found; the main record's article must then be non-null,
	                // since its type is read.
	                if (resulttd != null) {
	                	// course compilation records without captive / supply finance type are kept separate unless printing
	                	if (getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION && !forprint && reftd.getCaptiveSupplyfinanceType() == null) {
	                		result.add((TableData)reftd.clone());
	                		continue;
	                	}
		                // Sums go into the clone already in result, not into the original record.
		                resulttd.setAmount(resulttd.getAmount() + reftd.getAmount());
		                resulttd.setBalance(resulttd.getBalance() + reftd.getBalance());
		                resulttd.setCount(resulttd.getCount() + reftd.getCount());
	                	if (reftd.getCaptiveSupplyfinanceType() != null ) {
	                		// Example: merged balances 500 and 300 give balance 800, count 1 and
	                		// price per unit 800/1 = 800.
	                		resulttd.setCount(1);
	                		resulttd.setPricePerUnit(resulttd.getBalance() / resulttd.getCount());
	                		resulttd.setCourseUnitPricePrint(resulttd.getCourseUnitPricePrint() + reftd.getCourseUnitPricePrint());
	                	}
		                
	                }
	                else {
	                    result.add((TableData) reftd.clone());
	                }
	            }
	            // remove records with a count of 0
	            for (int i = result.size() -1; i >= 0; i--) {
		            // Walks backwards so that remove(i) does not shift entries not yet visited.
		            TableData item = result.get(i);
	            	if (result.get(i).getCount()  == 0)
	            		result.remove(i);
	            }
	            return result;
	        }
    	} catch (Throwable e) {
			throw sneakyThrow(e);
		}
        return null;
        
    }
    
    /**
     * Both branches require non-null price level, sort order, VAT and finance type and compare the
     * latter three by id; price level is only checked for null.
     */
    private boolean equalTableDataItem(TableData td1, TableData td2) {  
    	
        // With the same captive / supply finance type on both records, neither article id nor
        // price per unit is compared, but the non-null reference ids must be equal. Otherwise
        // article id and price per unit must match; the course definition entry is compared by
        // reference in both cases.
        if (td1.getCaptiveSupplyfinanceType() != null &&
        		td2.getCaptiveSupplyfinanceType() != null &&
        		(td1.getCaptiveSupplyfinanceType().getId() == td2.getCaptiveSupplyfinanceType().getId())) {

			// only the visible fields are checked, not the price per unit
			boolean equal = td1.getArticle() != null && td2.getArticle() != null
					&& td1.getArticle() != null
					&& td1.getReferenceId().longValue() == td2.getReferenceId().longValue()
					&& td1.getPriceLevel() != null && td2.getPriceLevel() != null
					&& td1.getSortOrder() != null && td2.getSortOrder() != null
					&& td1.getSortOrder().getId() == td2.getSortOrder().getId()
					&& td1.getVat() != null && td2.getVat() != null
					&& td1.getVat().getId() == td2.getVat().getId()
					&& td1.getFinanceType() != null && td2.getFinanceType() != null
					&& td1.getFinanceType().getId() == td2.getFinanceType().getId()
					&& StringUtils.equals(td1.getAdditionalInformation(), td2.getAdditionalInformation())
					&& td1.getCoursedefEntry() == td2.getCoursedefEntry();

			return equal;
        } else {
			boolean equal = td1.getArticle() != null && td2.getArticle() != null
					&& td1.getArticle().getId() == td2.getArticle().getId()
					&& td1.getPricePerUnit() == td2.getPricePerUnit()
					&& td1.getPriceLevel() != null && td2.getPriceLevel() != null
					&& td1.getSortOrder() != null && td2.getSortOrder() != null
					&& td1.getSortOrder().getId() == td2.getSortOrder().getId()
					&& td1.getVat() != null && td2.getVat() != null
					&& td1.getVat().getId() == td2.getVat().getId()
					&& td1.getFinanceType() != null && td2.getFinanceType() != null
					&& td1.getFinanceType().getId() == td2.getFinanceType().getId()
					&& StringUtils.equals(td1.getAdditionalInformation(), td2.getAdditionalInformation())
					&& td1.getCoursedefEntry() == td2.getCoursedefEntry();
	
			return equal;
		}

    }
    
    /**
     * Returns the first entry of result equal to reftd, or null if none matches or result is null.
     */
    private TableData refTableDataContains(ArrayList<TableData> result, TableData reftd) {
    	if (result != null) {
	    	for (TableData td : result) {
	    		if (equalTableDataItem(td, reftd)) {
	    			return td;
	    		}
	    	}    		
    	}
    	return null;
    }


    /**
     * Returns the MD5 hex digest of the signature data of the main and all reference records.
     */
    public String getCalculatedSignature() {
        // The main record uses false and the reference records true, joined by "_" in list order,
        // so reordering the reference records changes the signature.
        String calcsig = getMainTableData().getDataForSignature(false);
        
        if (getRefTableData() != null) {
            for (TableData tdref : getRefTableData()) {
                calcsig = calcsig + "_" + tdref.getDataForSignature(true);
            }
        }
     
     	try {
         	MessageDigest algorithm = MessageDigest.getInstance("MD5");
     		algorithm.reset();
     		// getBytes uses the platform default charset, so the digest can differ between
     		// platforms for non-ASCII data.
     		algorithm.update(calcsig.getBytes());
     		byte[] messageDigest = algorithm.digest();
     		 
     		StringBuffer hexString = new StringBuffer();
     		for (byte element : messageDigest) {
     			// The mask maps each byte into 0 to 255: -1 becomes "ff", 10 becomes "a" and is
     			// padded to "0a", so the 16-byte digest yields 32 hex characters.
     			String hex = Integer.toHexString(0xFF & element);
     			if (hex.length() == 1) {
     	               // could use a for loop, but we're only dealing with a single byte
     	               hexString.append('0');
     	           }
     	           hexString.append(hex);
     		}
     		
     		return hexString.toString();
     	} catch (NoSuchAlgorithmException exc) {
     		// If MD5 is unavailable, the stack trace is printed and null is returned instead of a
     		// signature.
     		exc.printStackTrace();
     		return null;
     	}
     	
     }
    
    public boolean isArticle() {
    	// An article id of 0 counts as no article.
    	return getMainTableData() != null && getMainTableData().getArticle() != null && getMainTableData().getArticle().getId() != 0;
    }
   
    /**
	 * Tells whether a record has not been printed. Course compilation articles have more than one
	 * TableData record; for them the last reference record is checked as well.
	 * 
	 * @return true if the main record has not been printed, or for course compilations if the last
	 *         reference record has not been printed
	 */
	public boolean notPrinted() {

		// start with the main record
		if (getMainTableData() != null && (getMainTableData().isPrinted() == false || getMainTableData().getPrintAt() == null)) {
			// The main record counts as unprinted if it is flagged unprinted or has no print time.
			return true;
		}

		// special course compilation treatment
		if (isArticle() && getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {

			// Only the last reference record decides, since each pass overwrites ret; an empty
			// list gives false, and refTableData must be non-null here.
			boolean ret = false;
			for (TableData td : refTableData) {
				ret = (!td.isPrinted() || td.getPrintAt() == null);
			}
			return ret;
		}
		// regular treatment
		return false;		
	}
	
	/**
	 * For course compilations whose main record has been printed, tells whether the last
	 * reference record has not been printed.
	 */
	public boolean isCourseTenderNotPrinted() {
		// special course compilation treatment
		if (isArticle() && getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
			
			// When the main record is unprinted this returns false; notPrinted returns true for
			// that case.
			if (getMainTableData() != null && (getMainTableData().isPrinted() == false || getMainTableData().getPrintAt() == null)) {
				return false;
			}
			
			boolean ret = false;
			// As in notPrinted, the last reference record alone sets the result.
			for (TableData td : refTableData) {
				ret = (!td.isPrinted() || td.getPrintAt() == null);
			}
			return ret;
		}
		// regular treatment
		return false;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so checked throwables pass through
		// without a throws clause. The RuntimeException return type lets callers write throw, so
		// the compiler sees the path end; the method never returns normally.
		throw (T) thrown;
	}

}

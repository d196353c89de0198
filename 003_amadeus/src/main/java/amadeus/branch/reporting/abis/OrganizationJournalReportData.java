/*
 * Holds journal report data for one organization: its id, number and name, plus a static nested
 * per-date container that collects finance category results and single journal entry rows. Callers
 * fill a DateReportData through its add methods, which build the element, append it and return it
 * so the caller can keep setting values on it. The list getters return fresh lists, so adding to
 * or removing from a returned list leaves the stored one unchanged. Dates held in DateReportData,
 * and dates set through JournalEntry setters, are kept as copies.
 */
package amadeus.branch.reporting.abis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Report header for a single organization; it implements ReportData, so it must stay serializable,
 * and every field here is a primitive or a String.
 */
public class OrganizationJournalReportData implements ReportData {

    /**
     * Fixed serialization version; changing it makes data serialized with the old value unreadable
     * by this class.
     */
    private static final long serialVersionUID = 1L;
    
    private int organizationId;
    private int organizationNumber;
    private String organizationName;
    
    /**
     * Sets all three header values at once; there is no no-argument constructor, so every instance
     * starts with an id, number and name.
     */
    public OrganizationJournalReportData(int organizationId, int organizationNumber, String organizationName) {
    	super();
    	this.organizationId = organizationId;
    	this.organizationNumber = organizationNumber;
    	this.organizationName = organizationName;
    }
    
    public int getOrganizationId() {
    	return this.organizationId;
    }
    
    public void setOrganizationId(int organizationId) {
    	this.organizationId = organizationId;
    }
    
    public int getOrganizationNumber() {
    	return this.organizationNumber;
    }
    
    public void setOrganizationNumber(int organizationNumber) {
    	this.organizationNumber = organizationNumber;
    }
    
    public String getOrganizationName() {
    	return this.organizationName;
    }
    
    public void setOrganizationName(String organizationName) {
    	this.organizationName = organizationName;
    }
    
    /**
     * Static nested class, so it holds no reference to an enclosing OrganizationJournalReportData
     * and can be serialized on its own. One instance groups the finance category results and the
     * journal entries under a single date. Both of its lists are final and only grow through the
     * add methods.
     */
    public static class DateReportData implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
    	public DateReportData(Date date) {
    		super();
    		// Copies the Date so that later changes to the caller's object cannot alter the stored
    		// date; a null date stays null.
    		this.date = date != null ? new Date(date.getTime()) : null;
    	}
    	
        /**
         * Finance category results in the order they were added; the element type comes from
         * ChildOrganizationReportData, so this container reuses that class instead of defining its
         * own.
         */
        private final List<ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData> fincatData = new ArrayList<>();
        private Date date;
        
        /**
         * Builds a category entry from id, number and name, appends it and returns that same
         * object. Duplicates are not checked, so calling twice with the same id adds two entries.
         */
        public ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData addFinanceCategoryReportData(int financeCategoryId, int financeCategoryNumber, String financeCategoryName) {
            ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData financeCategoryData = new ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData(financeCategoryId, financeCategoryNumber, financeCategoryName);
            fincatData.add(financeCategoryData);
            return financeCategoryData;
        }

        /**
         * Returns a new list with the same element objects; the list itself is a copy, but
         * changing an element through it changes the stored element too.
         */
        public List<ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData> getFinanceCategoryReportData() {
            List<ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData> list = new ArrayList<>();
            list.addAll(fincatData);
            return list;
        }
        
        /**
         * Returns a copy, so callers cannot change the stored date through the returned object;
         * returns null when no date is set.
         */
        public Date getDate() {
        	return date != null ? new Date(date.getTime()) : null;
        }
        
        /**
         * Stores a copy of the argument, or null when null is passed.
         */
        public void setDate(Date date) {
        	this.date = date != null ? new Date(date.getTime()) : null;
        }
        
        /**
         * Journal rows for this date, kept in the order addJournalEntry was called.
         */
        private final List<JournalEntry> entries = new ArrayList<>();
        
        /**
         * Passes all 32 arguments unchanged to the JournalEntry constructor, in the same order,
         * then appends the entry and returns it. A change to the JournalEntry constructor's
         * parameter list must be made here as well.
         */
        public JournalEntry addJournalEntry(int id, Date bookingdate, Date bookingtime, int terminalId, int terminalNumber, String terminalName, int siteId, int siteNumber, String siteName, int personId, int personNumber, String personName, int masterPersonId, int masterPersonNumber,
                String masterPersonName, int debitorId, int debitorNumber, String debitorName, int financeTypeId, int financeTypeNumber, String financeTypeName,
                int financeCategoryId, int financeCategoryNumber, String financeCategoryName, int articleId, int articleNumber, String articleName, int vatId, int vatNumber, String vatName,
                double pricePerUnit, double count) {
        	JournalEntry entry = new JournalEntry(id, bookingdate, bookingtime, terminalId, terminalNumber, terminalName, siteId, siteNumber, siteName, personId, personNumber, personName, masterPersonId, masterPersonNumber,
                    masterPersonName, debitorId, debitorNumber, debitorName, financeTypeId, financeTypeNumber, financeTypeName,
                    financeCategoryId, financeCategoryNumber, financeCategoryName, articleId, articleNumber, articleName, vatId, vatNumber, vatName,
                    pricePerUnit, count);
        	entries.add(entry);
        	return entry;
        }
        
        /**
         * Same copying rule as getFinanceCategoryReportData: a new list, but the same JournalEntry
         * objects.
         */
        public List<JournalEntry> getJournalEntryData() {
            List<JournalEntry> list = new ArrayList<>();
            list.addAll(entries);
            return list;
        }
        
        /**
         * One journal row. Each related item (terminal, site, person, master person, debitor,
         * finance type, finance category, article, VAT) is carried as an id, a number and a name,
         * followed by the price per unit and the count. The class is serializable and has a
         * no-argument constructor alongside the full one.
         */
        public static class JournalEntry implements Serializable {
        	
            private static final long serialVersionUID = 1L;
            
            private int id;
            
            /**
             * Booking date and booking time are kept in two separate Date fields, each set
             * independently.
             */
            private Date bookingdate;
            
            private Date bookingtime;
            
            private int terminalId;
            
            private int terminalNumber;
            
            private String terminalName;
            
            private int siteId;
            
            private int siteNumber;
            
            private String siteName;
            
            private int personId;
            
            private int personNumber;
            
            private String personName;
            
            private int masterPersonId;
            
            private int masterPersonNumber;
            
            private String masterPersonName;
            
            private int debitorId;
            
            private int debitorNumber;
            
            private String debitorName;
            
            private int financeTypeId;
            
            private int financeTypeNumber;
            
            private String financeTypeName;
            
            private int financeCategoryId;
            
            private int financeCategoryNumber;
            
            private String financeCategoryName;

            private int articleId;
            
            private int articleNumber;
            
            private String articleName;

            private int vatId;
            
            private int vatNumber;
            
            private String vatName;

            /**
             * Stored as double; the aggregation query in ReportOrganization multiplies the
             * journal's price_per_unit and count columns.
             */
            private double pricePerUnit;
            
            private double count;

            /**
             * Assigns each argument to the field of the same name with no checks; nulls and zeros
             * are stored as given.
             */
            public JournalEntry(int id, Date bookingdate, Date bookingtime, int terminalId, int terminalNumber, String terminalName, int siteId, int siteNumber, String siteName, int personId, int personNumber, String personName, int masterPersonId, int masterPersonNumber,
                    String masterPersonName, int debitorId, int debitorNumber, String debitorName, int financeTypeId, int financeTypeNumber, String financeTypeName,
                    int financeCategoryId, int financeCategoryNumber, String financeCategoryName, int articleId, int articleNumber, String articleName, int vatId, int vatNumber, String vatName,
                    double pricePerUnit, double count) {
            	super();
            	this.id = id;
            	// The constructor keeps the two Date arguments as passed, while setBookingdate and
            	// setBookingtime store copies.
            	this.bookingdate = bookingdate;
            	this.bookingtime = bookingtime;
             
            	this.terminalId = terminalId;
            	this.terminalNumber = terminalNumber;
            	this.terminalName = terminalName;
            	this.siteId = siteId;
            	this.siteNumber = siteNumber;
            	this.siteName = siteName;
            	this.personId = personId;
            	this.personNumber = personNumber;
            	this.personName = personName;
            	this.masterPersonId = masterPersonId;
            	this.masterPersonNumber = masterPersonNumber;
            	this.masterPersonName = masterPersonName;
            	this.debitorId = debitorId;
            	this.debitorNumber = debitorNumber;
            	this.debitorName = debitorName;
            	this.financeTypeId = financeTypeId;
            	this.financeTypeNumber = financeTypeNumber;
            	this.financeTypeName = financeTypeName;
            	this.financeCategoryId = financeCategoryId;
            	this.financeCategoryNumber = financeCategoryNumber;
            	this.financeCategoryName = financeCategoryName;
             
            	this.articleId = articleId;
            	this.articleNumber = articleNumber;
            	this.articleName = articleName;
             
            	this.vatId = vatId;
            	this.vatNumber = vatNumber;
            	this.vatName = vatName;
            	
            	this.pricePerUnit = pricePerUnit;
            	this.count = count;
            }
            
            /**
             * Leaves every int and double at 0 and every String and Date at null; values are then
             * filled through the setters.
             */
            public JournalEntry() {}

			public int getId() {
				return id;
			}

			public void setId(int id) {
				this.id = id;
			}

			/**
			 * Returns a copy of the stored date, or null, so callers cannot change the entry
			 * through the result.
			 */
			public Date getBookingdate() {
				return bookingdate != null ? new Date(bookingdate.getTime()) : null;
			}

			/**
			 * Stores a copy of the argument; null clears the field.
			 */
			public void setBookingdate(Date bookingdate) {
				this.bookingdate = bookingdate != null ? new Date(bookingdate.getTime()) : null;
			}

			public Date getBookingtime() {
				return bookingtime != null ? new Date(bookingtime.getTime()) : null;
			}

			public void setBookingtime(Date bookingtime) {
				this.bookingtime = bookingtime != null ? new Date(bookingtime.getTime()) : null;
			}

			public int getTerminalId() {
				return terminalId;
			}

			public void setTerminalId(int terminalId) {
				this.terminalId = terminalId;
			}

			public int getTerminalNumber() {
				return terminalNumber;
			}

			public void setTerminalNumber(int terminalNumber) {
				this.terminalNumber = terminalNumber;
			}

			public String getTerminalName() {
				return terminalName;
			}

			public void setTerminalName(String terminalName) {
				this.terminalName = terminalName;
			}

			public int getSiteId() {
				return siteId;
			}

			public void setSiteId(int siteId) {
				this.siteId = siteId;
			}

			public int getSiteNumber() {
				return siteNumber;
			}

			public void setSiteNumber(int siteNumber) {
				this.siteNumber = siteNumber;
			}

			public String getSiteName() {
				return siteName;
			}

			public void setSiteName(String siteName) {
				this.siteName = siteName;
			}

			public int getPersonId() {
				return personId;
			}

			public void setPersonId(int personId) {
				this.personId = personId;
			}

			public int getPersonNumber() {
				return personNumber;
			}

			public void setPersonNumber(int personNumber) {
				this.personNumber = personNumber;
			}

			public String getPersonName() {
				return personName;
			}

			public void setPersonName(String personName) {
				this.personName = personName;
			}

			public int getMasterPersonId() {
				return masterPersonId;
			}

			public void setMasterPersonId(int masterPersonId) {
				this.masterPersonId = masterPersonId;
			}

			public int getMasterPersonNumber() {
				return masterPersonNumber;
			}

			public void setMasterPersonNumber(int masterPersonNumber) {
				this.masterPersonNumber = masterPersonNumber;
			}

			public String getMasterPersonName() {
				return masterPersonName;
			}

			public void setMasterPersonName(String masterPersonName) {
				this.masterPersonName = masterPersonName;
			}

			public int getDebitorId() {
				return debitorId;
			}

			public void setDebitorId(int debitorId) {
				this.debitorId = debitorId;
			}

			public int getDebitorNumber() {
				return debitorNumber;
			}

			public void setDebitorNumber(int debitorNumber) {
				this.debitorNumber = debitorNumber;
			}

			public String getDebitorName() {
				return debitorName;
			}

			public void setDebitorName(String debitorName) {
				this.debitorName = debitorName;
			}

			public int getFinanceTypeId() {
				return financeTypeId;
			}

			public void setFinanceTypeId(int financeTypeId) {
				this.financeTypeId = financeTypeId;
			}

			public int getFinanceTypeNumber() {
				return financeTypeNumber;
			}

			public void setFinanceTypeNumber(int financeTypeNumber) {
				this.financeTypeNumber = financeTypeNumber;
			}

			public String getFinanceTypeName() {
				return financeTypeName;
			}

			public void setFinanceTypeName(String financeTypeName) {
				this.financeTypeName = financeTypeName;
			}

			public int getFinanceCategoryId() {
				return financeCategoryId;
			}

			public void setFinanceCategoryId(int financeCategoryId) {
				this.financeCategoryId = financeCategoryId;
			}

			public int getFinanceCategoryNumber() {
				return financeCategoryNumber;
			}

			public void setFinanceCategoryNumber(int financeCategoryNumber) {
				this.financeCategoryNumber = financeCategoryNumber;
			}

			public String getFinanceCategoryName() {
				return financeCategoryName;
			}

			public void setFinanceCategoryName(String financeCategoryName) {
				this.financeCategoryName = financeCategoryName;
			}

			public int getArticleId() {
				return articleId;
			}

			public void setArticleId(int articleId) {
				this.articleId = articleId;
			}

			public int getArticleNumber() {
				return articleNumber;
			}

			public void setArticleNumber(int articleNumber) {
				this.articleNumber = articleNumber;
			}

			public String getArticleName() {
				return articleName;
			}

			public void setArticleName(String articleName) {
				this.articleName = articleName;
			}

			public int getVatId() {
				return vatId;
			}

			public void setVatId(int vatId) {
				this.vatId = vatId;
			}

			public int getVatNumber() {
				return vatNumber;
			}

			public void setVatNumber(int vatNumber) {
				this.vatNumber = vatNumber;
			}

			public String getVatName() {
				return vatName;
			}

			public void setVatName(String vatName) {
				this.vatName = vatName;
			}

			/**
			 * Plain accessors for the two numeric values, with no rounding or conversion.
			 */
			public double getPricePerUnit() {
				return pricePerUnit;
			}

			public void setPricePerUnit(double pricePerUnit) {
				this.pricePerUnit = pricePerUnit;
			}

			public double getCount() {
				return count;
			}

			public void setCount(double count) {
				this.count = count;
			}
            
        }
        
    }

}

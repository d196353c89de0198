/*
 * Runs a sales SQL query, turns each result row into an ArticleList item, and merges those items
 * into a map of MainandTendersList entries. Each entry holds a main article together with its
 * tender and rabatt items. The class has two roles. An instance made with the public constructor
 * owns the articles map and runs getData or getDataQuantity. The private row constructor builds
 * the per-row items, whose count and balance fields are then summed in place. Both query methods
 * pass their rows to createStructure, which files each row by its reference columns, so the result
 * depends on the order the rows arrive in.
 */
package amadeus.branch.reporting.tools.article;

import amadeus.branch.Waiter;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleList {
	/**
	 * Sales article number from column 1; the report orders its entries by the main article's
	 * value of this field.
	 */
	private int artNbr;
    public double getBalance() {
		return balance;
	}

	public long getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	/**
	 * Column 0, the finance type number. createStructure treats 1 as an addition and 10 or 11 as a
	 * count reversal; a repeated row with any other value is dropped rather than merged.
	 */
	private int fintype;
    /**
     * Column 2, the row's own article id; tender and main entries are keyed by it.
     */
    private Integer articleId = null;
    /**
     * Column 10. When set on a row that references another row, it marks the row as a rabatt item,
     * and it keys that item inside its entry.
     */
    private Integer captiveNumber = null;
    private double balance;
    private long count;
    private String name;
    /**
     * Column 11, the article id of the row two references up (t2 in the query); used to key
     * reversed rabatt rows.
     */
    private Integer cancelTenderRabattid = null;
    /**
     * Column 4, the article id of the referenced row (t1); it is null when the row references
     * nothing.
     */
    private Integer mainarticleId = null;
    /**
     * The three quantities are set only for rows from the quantity query; they stay null
     * otherwise.
     */
    private Integer quantitycurrent= null;
    private Integer quantitystandard= null;
    private Integer quantitynotification= null;	
    /**
     * Result map keyed by main article id; getData replaces it on every call, while
     * getDataQuantity adds to whatever it already holds.
     */
    private Map<Integer, MainandTendersList> articles = new HashMap<Integer,MainandTendersList>();
	
	
    /**
     * Creates an empty holder whose only job is to run a query; its own count, balance and name
     * keep their default values.
     */
    public ArticleList() {
		super();

	}

	/**
     * Gibt ein Article Objekt 
     * @param appctx
     * @param row
     */
    private ArticleList(ApplicationContext appctx, List<Object>  row){
    	
		// Column positions follow the SELECT list of both queries: 0 finance number, 1 article
		// number, 2 article id, 3 sales article name, 4 referenced article id, 6 row article name,
		// 7 summed count, 9 summed balance.
		fintype = (Integer) row.get(0);
		setArtNbr((Integer) row.get(1));
    	articleId = (Integer) row.get(2);
    	captiveNumber = (Integer) row.get(10);
    	cancelTenderRabattid = (Integer) row.get(11);
        mainarticleId = (Integer) row.get(4);
    	// Rows with a captive value take the name stored on the row itself (column 6); all other
    	// rows take the sales article name (column 3).
    	if(captiveNumber != null){
    		name = (String) row.get(6);
    	}else {
    		name = (String) row.get(3);
    	}
    	// The SUM columns are read as BigDecimal. longValue truncates, so a summed count of 2.5
    	// becomes 2; balance is kept as a double.
    	BigDecimal countValue = (BigDecimal) row.get(7);
    	BigDecimal balanceValue = (BigDecimal) row.get(9);
    	count = countValue.longValue();
    	balance = balanceValue.doubleValue();
    	// Only the quantity query selects 15 columns, so getData's 12-column rows skip this block.
    	// Each quantity is divided by 1000000 with long division, so a stored 2500000 becomes 2.
    	if(row.size()>13) {
        	Long currentQuantity = (Long) row.get(12);
        	Long notificationQuantity = (Long) row.get(13);
        	Long standardQuantity = (Long) row.get(14);
    		quantitycurrent = (int) (currentQuantity.longValue() / 1000000);
    		quantitynotification = (int) (notificationQuantity.longValue() / 1000000);
    		quantitystandard = (int) (standardQuantity.longValue() / 1000000);
    	}
    	
    }
    
    /**
     * Durchlaufen der Listen aus Mainarticle,Tenders,Rabatten,Artikel und befüllung der Maps
     * @param appctx 
     * @param list 
     */
    private void createStructure(ApplicationContext appctx, List<List<Object>> list) {
    	// Rows are handled in result order, and each is sorted into one of three kinds: main
    	// article, rabatt item, or tender. It is then merged into the entry of the main article it
    	// belongs to.
    	for(List<Object> row : list){
    		ArticleList item = new ArticleList(appctx,row);
    			// A row is a main article when it references no row, or when it has no captive
    			// value and references a row of its own article; it is keyed by its own article
    			// id.
    			if(item.mainarticleId == null || ( item.captiveNumber == null && item.mainarticleId.intValue() == item.articleId.intValue()) ){
    				if(articles.containsKey(item.articleId)){
        				MainandTendersList orgart = articles.get(item.articleId);
        				
        				// An entry created earlier for tenders has no main article yet, and one
        				// created for discounts holds a discount as stand-in, so the first
        				// matching row fills it instead of being summed.
        				if(orgart.getMainArticle()==null || orgart.getRabatt().containsValue(orgart.getMainArticle())){
        					orgart.setMainArticle(item);
        				}else {
	        				// Fintype 1 adds count and balance; 10 and 11 subtract count but still
	        				// add the balance as the query returned it. Example: count 3, balance
	        				// 12.0, plus a fintype 10 row with count 2 and balance -8.0, gives
	        				// count 1 and balance 4.0.
	        				switch(item.fintype){
	        					case 1:
	        						orgart.getMainArticle().count += item.count;
	        						orgart.getMainArticle().balance += item.balance;
	        						break;
	        					case 10:
	        					case 11:
	        						orgart.getMainArticle().count -= item.count;
	        						orgart.getMainArticle().balance +=  item.balance;		
	        						break;
	        				}
        				}
        			} else {
        				// This is the first row seen for the article, so the new entry starts with
        				// the empty tender and rabatt maps that MainandTendersList creates.
        				MainandTendersList tenders = new MainandTendersList();
        				tenders.setMainArticle(item);
        				articles.put(item.articleId,tenders);
        			}
    			} 	
    			else if (item.captiveNumber != null) {
    				// A rabatt row with a non-zero fintype is filed under the article two
    				// references up when that id is present; otherwise it is filed under the
    				// article it references directly.
    				Integer mainid = 0;
    				if (item.fintype != 0 && item.cancelTenderRabattid != null){
    				mainid = item.cancelTenderRabattid;
    				}else {
    					mainid = item.mainarticleId;
    				}
	    				if(articles.containsKey(mainid)) {
	    					MainandTendersList orgart = articles.get(mainid);
	    					// Rabatt items are keyed by captive value, so rows with the same
	    					// captive value under one main article collapse into a single item.
	    					if(orgart.getRabatt().containsKey(item.captiveNumber)){
	    						ArticleList rabatt = orgart.getRabatt().get(item.captiveNumber);
	    						switch(item.fintype){
	    						case 1:
	    							// For fintype 1 the count is added only when the row
	    							// references a row of its own article; the balance is added in
	    							// every case.
	    							if(item.mainarticleId.intValue() == item.articleId.intValue()){
	    								rabatt.count += item.count;
		    						}
		    						
		    						rabatt.balance += item.balance;
		    						break;
		    					case 10:
		    					case 11:
		    						// For fintype 10 and 11 the count is subtracted only when the
		    						// article two references up equals the row's own article; the
		    						// balance is always added as is.
		    						if(item.cancelTenderRabattid != null && item.articleId != null && item.cancelTenderRabattid.intValue() == item.articleId.intValue()){
		    							rabatt.count -= item.count;
		    						}
		    						rabatt.balance +=  item.balance;		
		    						break;
	    						}
	    					} else {
		    					// This is the first rabatt item with this captive value under the
		    					// entry, so the row item itself becomes the accumulator for later
		    					// rows.
		    					orgart.getRabatt().put(item.captiveNumber, item);
	    					}
	    				}else {
	    					// The discount row doubles as the main article so the entry has one
	    					// for sorting and reporting; a later real main article row replaces it
	    					// instead of adding to it.
	    					MainandTendersList orgart = new MainandTendersList();
	    					orgart.setRabatt(new HashMap<Integer, ArticleList>());
	    					orgart.getRabatt().put(item.captiveNumber, item);
	    					orgart.setMainArticle(item);
	    					articles.put(mainid, orgart);
	    				}
    			} 
    			else if (articles.containsKey(item.mainarticleId)){
					MainandTendersList orgart = articles.get(item.mainarticleId);
					if(orgart.getTenders().containsKey(item.articleId)){
						ArticleList tenders = orgart.getTenders().get(item.articleId);
						// Uses the same fintype rule as main rows: 1 adds, 10 and 11 subtract the
						// count and add the balance, and any other value is ignored.
						switch(item.fintype){
							case 1:
								tenders.count += item.count;
								tenders.balance += item.balance;
								break;
							case 10:
							case 11:
								tenders.count -= item.count;
								tenders.balance +=  item.balance;	
								break;
						}
					} else {
						orgart.getTenders().put(item.articleId,item);
					}
				} else {
	
					// A tender seen before its main article creates the entry with a null main
					// article; the later main row fills it through the null check in the main
					// branch.
					MainandTendersList orgart = new MainandTendersList();
					orgart.setTenders(new HashMap<Integer, ArticleList>());
					orgart.getTenders().put(item.articleId, item);
					articles.put(item.mainarticleId, orgart);
				}
			}
    	}
	
    
    /**
     * Abfrage der Articles nach Quantity
     * @param appctx
     * @param date
     * @param zcount
     * @param w
     * @return
     */
    public Map<Integer, MainandTendersList> getDataQuantity(ApplicationContext appctx,Date date, Integer zcount, Waiter w){
   		// The waiter filter is a literal id comparison; without a waiter, rows from every waiter
   		// are included.
   		String waiterclaus = "";
   		if( w != null )
   			waiterclaus = " AND t.waiter_id = " + w.getId();
   		
   		
    	/*Hauptabfrage*/
        StringBuilder sql = new StringBuilder();
       
        // Selects getData's twelve columns plus three quantity columns, which makes the row
        // constructor read quantities. The GROUP BY yields one summed row per article number,
        // referenced article, finance number and captive value; the query reads only the live
        // tables and has no date clause.
        sql.append("SELECT fintype.number as finance, salesarticles.number as article, t.article_id as artid, salesarticles.name as name, t1.article_id mainarticle_id, t1.articlename as mainarticle, t.articlename, SUM(t.count) as count, SUM((t.price_per_unit / 1000000) * t.count) as origbalance,SUM(t.balance / 1000000) as balance,  t.captive_supply_fintype_id, t2.article_id, salesarticles.current_quantity, salesarticles.notification_quantity, standard_quantity ");
    	sql.append(" FROM tabledata as t");
    	sql.append(" LEFT JOIN tableheaders ON (tableheaders.id = t.tableheader_id )");
        sql.append(" LEFT JOIN financetypes as fintype ON (fintype.id = t.financetype_id)");
        sql.append(" LEFT JOIN financetypes as captivetype ON (captivetype.id = t.captive_supply_fintype_id) ");
        sql.append(" LEFT JOIN salesarticles ON (salesarticles.id = t.article_id)");
        sql.append(" LEFT JOIN tabledata as t1 ON (t1.id = t.reference_id) ");
        sql.append(" LEFT JOIN tabledata as t2 ON (t2.id = t1.reference_id) ");
        sql.append(" WHERE tableheaders.organization_id = " + appctx.getOrganizationId() + (waiterclaus == null?"":waiterclaus));
        // A row passes if it references nothing, or if its fintype id is 10 or 11. It also passes
        // if its own sales article has quantity control 'Y' and it references a top-level row
        // (article > 0, no reference) on the same header. The CONCAT pairs id and header, so
        // reference 7 on header 3 must match row 7 on header 3.
        sql.append(" AND t.article_id > 0 AND (t.reference_id IS NULL OR t.reference_id IS NOT null AND (CONCAT(t.reference_id,'_',t.tableheader_id) IN (SELECT CONCAT(p.id,'_',p.tableheader_id) ");
        sql.append(" FROM tabledata as p ");
        sql.append(" WHERE salesarticles.quantity_control_active = 'Y' AND p.tableheader_id = t.tableheader_id AND p.article_id > 0 AND p.reference_id IS null) ");
        sql.append(" OR t.financetype_id = 10 OR t.financetype_id = 11) )GROUP BY  article, t1.article_id,finance, t.captive_supply_fintype_id");
        
        List<List<Object>> mainres = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
        
        createStructure(appctx,mainres);
        	
    	// The map is not reset here, so a second call on the same instance merges into the earlier
    	// result; the report code uses a fresh instance each time.
    	return articles;
   }
    
    
    /**
     * Abfrage der Artikel 
     * @param appctx
     * @param date 
     * @param zcount 
     * @param from
     * @param until
     * @param w
     * @return Map<Integer, MainandTendersList>
     */
    public Map<Integer, MainandTendersList> getData(ApplicationContext appctx,Date date, Integer zcount, Date from, Date until, Waiter w){
   		// Starts a fresh map so the returned entries come only from this call's query.
   		articles = new HashMap<Integer,MainandTendersList>();
   		String waiterclaus = "";
   		if( w != null )
   			waiterclaus = " AND t.waiter_id = " + w.getId();
   		
    	// A null date clause selects the live tables; any other value switches to the archive
    	// tables and is added to the WHERE part.
    	String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaderarchive.bookdate", from, until);
    	
   		
    	/*Hauptabfrage*/
        StringBuilder sql = new StringBuilder();
        
        if (dateClause == null){
	        sql.append("SELECT fintype.number as finance, salesarticles.number as article, t.article_id as artid, salesarticles.name as name, t1.article_id mainarticle_id, t1.articlename as mainarticle, t.articlename, SUM(t.count) as count, SUM((t.price_per_unit / 1000000) * t.count) as origbalance,SUM(t.balance / 1000000) as balance,  t.captive_supply_fintype_id, t2.article_id ");
	    	sql.append(" FROM tabledata as t");
	    	sql.append(" LEFT JOIN tableheaders ON (tableheaders.id = t.tableheader_id )");
	        sql.append(" LEFT JOIN financetypes as fintype ON (fintype.id = t.financetype_id)");
	        sql.append(" LEFT JOIN financetypes as captivetype ON (captivetype.id = t.captive_supply_fintype_id) ");
	        sql.append(" LEFT JOIN salesarticles ON (salesarticles.id = t.article_id)");
	        sql.append(" LEFT JOIN tabledata as t1 ON (t1.id = t.reference_id) ");
	        sql.append(" LEFT JOIN tabledata as t2 ON (t2.id = t1.reference_id) ");
	        sql.append(" WHERE tableheaders.organization_id = " + appctx.getOrganizationId() + (waiterclaus == null?"":waiterclaus));
	        // Applies the same row filter as the quantity query, without the quantity control
	        // condition.
	        sql.append(" AND t.article_id > 0 AND (t.reference_id IS NULL OR t.reference_id IS NOT null AND (CONCAT(t.reference_id,'_',t.tableheader_id) IN (SELECT CONCAT(p.id,'_',p.tableheader_id) ");
	        sql.append(" FROM tabledata as p ");
	        sql.append(" WHERE p.tableheader_id = t.tableheader_id AND p.article_id > 0 AND p.reference_id IS null) ");
	        sql.append(" OR t.financetype_id = 10 OR t.financetype_id = 11) )GROUP BY  article, t1.article_id,finance, t.captive_supply_fintype_id");
        } else {
        	sql.append("SELECT fintype.number as finance, salesarticles.number as article, t.article_id as artid, salesarticles.name as name, t1.article_id mainarticle_id, t1.articlename as mainarticle, t.articlename, SUM(t.count) as count, SUM((t.price_per_unit / 1000000) * t.count) as origbalance,SUM(t.balance / 1000000) as balance,  t.captive_supply_fintype_id, t2.article_id ");
            sql.append(" FROM tabledataarchive as t ");
            sql.append(" LEFT JOIN tableheaderarchive USING (tableheaderarchive_id) ");
            sql.append(" LEFT JOIN financetypes as fintype ON (fintype.id = t.financetype_id)");
            sql.append(" LEFT JOIN financetypes as captivetype ON (captivetype.id = t.captive_supply_fintype_id) ");
            sql.append(" LEFT JOIN salesarticles ON (salesarticles.id = t.article_id) ");
            // In the archive, t1 and t2 must also share the archive header of the row that
            // references them, in line with the same-header rule of the subquery.
            sql.append(" LEFT JOIN tabledataarchive as t1 ON (t1.id = t.reference_id) AND (t1.tableheaderarchive_id = t.tableheaderarchive_id) ");
            sql.append(" LEFT JOIN tabledataarchive as t2 ON (t2.id = t1.reference_id) AND (t2.tableheaderarchive_id = t1.tableheaderarchive_id)");
            sql.append(" WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() + (waiterclaus == null?"":waiterclaus) + (dateClause == null?"":" AND " + dateClause));
	        sql.append(" AND t.article_id > 0 AND (t.reference_id IS NULL OR t.reference_id IS NOT null AND (CONCAT(t.reference_id,'_',t.tableheaderarchive_id) IN (SELECT CONCAT(p.id,'_',p.tableheaderarchive_id)");
	    	sql.append(" FROM tabledataarchive as p "); 
	    	sql.append(" WHERE p.tableheaderarchive_id = t.tableheaderarchive_id AND p.article_id > 0 AND p.reference_id IS null) ");
	   		sql.append(" OR t.financetype_id = 10 OR t.financetype_id = 11) ) GROUP BY article,t1.article_id, finance,t.captive_supply_fintype_id");
        }
        
        // Both branches return 12 columns, so the quantity fields stay null for these items.
        List<List<Object>> mainres = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
        
        createStructure(appctx,mainres);
        	
    	return articles;
   }


	public int getArtNbr() {
		return artNbr;
	}


	public void setArtNbr(int artNbr) {
		this.artNbr = artNbr;
	}


	/**
	 * Quantities are whole numbers after the division in the row constructor, and they are null
	 * for items built from getData rows.
	 */
	public Integer getQuantitycurrent() {
		return quantitycurrent;
	}


	public void setQuantitycurrent(Integer quantitycurrent) {
		this.quantitycurrent = quantitycurrent;
	}


	public Integer getQuantitystandard() {
		return quantitystandard;
	}


	public void setQuantitystandard(Integer quantitystandard) {
		this.quantitystandard = quantitystandard;
	}


	public Integer getQuantitynotification() {
		return quantitynotification;
	}


	public void setQuantitynotification(Integer quantitynotification) {
		this.quantitynotification = quantitynotification;
	}

}
